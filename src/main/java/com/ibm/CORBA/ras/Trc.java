/*
 * Formats and writes trace lines through two static loggers: the trace logger, mirrored in ORBRas,
 * and a message logger. Entry, exit and info lines are formatted only when the trace logger is
 * logging. Warnings, FFDC and errors are also formatted when the message logger is logging, and
 * they go to both loggers. Each line has the kind, the thread name and class.method, then the
 * other arguments, with stack frames after any Throwable.
 */
package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.TrcLogger;

/**
 * Static trace entry points. The last two arguments of each call are the class and method; a line
 * goes to the trace logger when it logs, and warn, ffdc and fail go to the message logger too.
 */
public class Trc {
    private static TrcLogger msgLogger = new TrcLogger();

    static {
        // Sets ORBRas.orbTrcLogger at class load, before any trace call reads it.
        logger(new BufferedTrcLogger());
    }

    public static TrcLogger logger() {
        return ORBRas.orbTrcLogger;
    }

    public static void logger(TrcLogger l) {
        ORBRas.orbTrcLogger = l;
        // The flag is sampled only here, so it reflects the logger's state when the logger was
        // set.
        ORBRas.isTrcLogging = l.isLogging();
    }

    public static TrcLogger msgLogger() {
        return msgLogger;
    }

    public static void msgLogger(TrcLogger l) {
        msgLogger = l;
    }

    public static void inApplet(boolean b) {
    }

    public static boolean enabled() {
        return ORBRas.orbTrcLogger.isLogging();
    }

    public static void begin(String cls, String m) {
        write("Entry", false, cls, m);
    }

    public static void begin1(Object o, String cls, String m) {
        write("Entry", false, o, cls, m);
    }

    public static void begin2(Object o1, Object o2, String cls, String m) {
        write("Entry", false, o1, o2, cls, m);
    }

    public static void complete(Object... a) {
        write("Exit", false, a);
    }

    public static void info(Object... a) {
        write("Info", false, a);
    }

    public static void warn(Object... a) {
        write("Warning", true, a);
    }

    public static void ffdc(Object... a) {
        write("FFDC", true, a);
    }

    public static void fail(Object... a) {
        write("Error", true, a);
    }

    private static void write(String kind, boolean message, Object... a) {
        if (!enabled() && !(message && msgLogger.isLogging()))
            return;
        StringBuilder sb = new StringBuilder(kind).append(' ').append(Thread.currentThread().getName()).append(' ')
            .append(a[a.length - 2]).append('.').append(a[a.length - 1]);
        for (int i = 0; i < a.length - 2; i++) {
            sb.append(i == 0 ? " " : "").append(a[i]);
            if (a[i] instanceof Throwable)
                sb.append(' ').append(frames(((Throwable) a[i]).getStackTrace(), 0));
        }
        String line = sb.toString();
        ORBRas.orbTrcLogger.log(line);
        if (message)
            msgLogger.log(line);
    }

    public static String clz(Object o) {
        return o == null ? null : o.getClass().getName();
    }

    public static String str(int i) {
        return Integer.toString(i);
    }

    public static String str(boolean b) {
        return Boolean.toString(b);
    }

    public static String hex(int i) {
        return "0x" + Integer.toHexString(i);
    }

    /** The current stack, from the frame after the last one whose name contains upToFrame. */
    public static String stack(String upToFrame) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        int from = 1;
        for (int i = 0; i < st.length; i++)
            if ((st[i].getClassName() + "." + st[i].getMethodName()).contains(upToFrame))
                from = i;
        return frames(st, from);
    }

    /**
     * Puts each frame on its own line after a newline, tab and "at ", as printStackTrace lays them
     * out.
     */
    private static String frames(StackTraceElement[] st, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < st.length; i++)
            sb.append("\n\tat ").append(st[i]);
        return sb.toString();
    }
}
