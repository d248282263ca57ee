package com.ibm.rmi.util;

import java.security.PrivilegedAction;

/** Finds the latest user-defined class loader on the calling stack. */
public class JDKClassLoader {
    public interface LoaderRetriever {
        ClassLoader get();
    }

    private static final ClassLoader PLATFORM = ClassLoader.getPlatformClassLoader();

    /** Gives a retriever that walks the stack past the ORB's and the JDK's own frames. */
    public static final PrivilegedAction getLatestLoaderRetrieverAction = new PrivilegedAction() {
        public Object run() {
            final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
            return new LoaderRetriever() {
                public ClassLoader get() {
                    return walker.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(c -> c.getClassLoader() != null && c.getClassLoader() != PLATFORM
                                && !c.getName().matches("(com\\.ibm\\.(rmi|CORBA)|javax\\.rmi|org\\.omg|com\\.sun\\.corba)\\..*"))
                        .map(Class::getClassLoader).findFirst().orElse(null));
                }
            };
        }
    };
}
