package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.ClassCache;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.JDKClassLoader;
import com.ibm.rmi.util.MPIdentityHashMap;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.management.remote.rmi.RMIConnector;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

public class UtilDelegateImpl implements UtilDelegate {

	private static final String CLASS = UtilDelegateImpl.class.getName();
	private static KeepAlive keepAlive = null; // the keepAlive process

	public UtilDelegateImpl() {
		// Each construction replaces the static delegate, so doPassByReference uses the most
		// recently created instance.
		utilDelegate = this;
	}

	/*******************************************************************************
	 * Maps an <code>org.omg.CORBA.SystemException</code> to a
	 * <code>RemoteException</code>.
	 */
	public final RemoteException mapSystemException(SystemException exception) {

		if (exception instanceof UnknownException) {

			Throwable original = ((UnknownException) exception).originalEx;
			if (original instanceof Error)
				return new ServerError("Error occurred in server thread", (Error) original);

			else if (original instanceof RemoteException)
				return new ServerException("RemoteException occurred in server thread", (Exception) original);

			else if (original instanceof RuntimeException) {
				// The RuntimeException is rethrown unwrapped, as wrapException does.
				// fillInStackTrace replaces the server-side stack trace with this thread's current
				// one.
				original.fillInStackTrace();
				throw (RuntimeException) original;

			} else if (original instanceof Exception)
				return new UnexpectedException("Exception occurred in server thread", (Exception) original);
			else
				return new RemoteException("Throwable occurred in server thread", original);
		}

		String name = exception.getClass().getName();
		String shortName = name.substring(name.lastIndexOf('.') + 1);
		String completed;
		switch (exception.completed.value()) {
		case CompletionStatus._COMPLETED_YES:
			completed = "Yes";
			break;
		case CompletionStatus._COMPLETED_NO:
			completed = "No";
			break;
		default:
			completed = "Maybe";
			break;
		}
		// For example, BAD_PARAM with minor 1330446342 and status 1 gives "CORBA BAD_PARAM
		// 0x4f4d0006 No". A negative minor prints as eight hex digits.
		String detailMessage = "CORBA " + shortName + " 0x" + Integer.toHexString(exception.minor) + " " + completed;

		if (exception instanceof COMM_FAILURE)
			return new MarshalException(detailMessage, exception);
		else if (exception instanceof INV_OBJREF) {
			NoSuchObjectException rex = new NoSuchObjectException(detailMessage);
			rex.detail = exception;
			return rex;
		} else if (exception instanceof NO_PERMISSION)
			return new AccessException(detailMessage, exception);
		else if (exception instanceof MARSHAL)
			return new MarshalException(detailMessage, exception);
		else if (exception instanceof OBJECT_NOT_EXIST) {
			NoSuchObjectException rex = new NoSuchObjectException(detailMessage);
			rex.detail = exception;
			return rex;
		} else if (exception instanceof TRANSACTION_REQUIRED) {
			TransactionRequiredException rex = new TransactionRequiredException(detailMessage);
			rex.detail = exception;
			return rex;
		} else if (exception instanceof TRANSACTION_ROLLEDBACK) {
			TransactionRolledbackException rex = new TransactionRolledbackException(detailMessage);
			rex.detail = exception;
			return rex;
		} else if (exception instanceof INVALID_TRANSACTION) {
			InvalidTransactionException rex = new InvalidTransactionException(detailMessage);
			rex.detail = exception;
			return rex;
		} else if (exception instanceof BAD_PARAM) {
			Exception rex = exception;
			// OMG minor code 6: value not serializable
			if (exception.minor == 1330446342)
				rex = new NotSerializableException(exception.getMessage());
			// BAD_PARAM always becomes a MarshalException. Only minor 6 swaps the cause for a
			// NotSerializableException carrying the CORBA message.
			return new MarshalException(detailMessage, rex);
		} else {
			RemoteException rex = null;
			// Any failure in the subclass hook, except ThreadDeath, is only logged, and the
			// default mapping is used.
			try {
				rex = mapSystemExceptionExtra(detailMessage, exception);
			}
			catch (Throwable x) {
				if (x instanceof ThreadDeath)
					throw (ThreadDeath) x;
				else if (x instanceof Exception)
					ORBRas.orbTrcLogger.exception(4104L, this, "mapSystemException:320",
							(Exception) x);
				else
					ORBRas.orbTrcLogger.trace(4104L, this, "mapSystemException:324",
							x.getMessage(), x);

			}

			if (rex == null)
				rex = new RemoteException(detailMessage, exception);
			else {
				// The original CORBA exception always becomes the detail, overwriting whatever the
				// hook set.
				rex.detail = exception;
			}

			return rex;
		}
	}

	/**
	 * This is a hook for subclasses to map further exception types. Returning null selects a plain
	 * RemoteException.
	 */
	protected RemoteException mapSystemExceptionExtra(String detailMessage, SystemException e) {
		return null;
	}

	/*******************************************************************************
	 * Serialize a java.lang.Object
	 */
	public final void writeAny(OutputStream output, Object obj) {

		if (output instanceof com.ibm.rmi.iiop.CDROutputStream) {

			((com.ibm.rmi.iiop.CDROutputStream) output).writeAnyOpt(obj);

			return;
		}

		// Not something we can optimize, so just use whatever the orb
		// (and its stream) provides.

		org.omg.CORBA.ORB orb = output.orb();

		Any any = orb.create_any();

		// A null obj yields a null stub. That case is written as an Any carrying only a type code,
		// so obj.getClass() below is never reached with null.
		Object stub = Utility.autoConnect(obj, orb, false);

		if (stub == null) { // can be null.

			any.type(TypeCodeImpl.get_primitive_tc(TCKind._tk_abstract_interface));

		} else if (stub instanceof org.omg.CORBA.Object) {

			any.insert_Object((org.omg.CORBA.Object) stub);

		} else if (stub instanceof Serializable) {

			any.insert_Value((Serializable) stub);

		} else
			Utility.throwNotSerializableForCorba(obj.getClass().getName());

		output.write_any(any);
	}

	/*******************************************************************************
	 * Deserialize a java.lang.Object
	 */
	public final Object readAny(InputStream input) {

		if (input instanceof CDRReader) {

			return ((CDRReader) input).readAnyOpt();
		}

		// Not something we can optimize, so just use whatever the orb
		// (and its stream) provides.

		Any any = input.read_any();
		if (any.type().kind().value() == TCKind._tk_objref)
			return any.extract_Object();
		else
			return any.extract_Value();
	}

	/*******************************************************************************
	 * Write a remote object, connecting it to the ORB first if necessary.
	 */
	public void writeRemoteObject(OutputStream output, Object obj) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "writeRemoteObject:448", obj);

		Object stub = Utility.autoConnect(obj, output.orb(), false);
		// The connected result must be a CORBA object, or this cast throws ClassCastException.
		output.write_Object((org.omg.CORBA.Object) stub);

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "writeRemoteObject:456", stub);
	}

	/*******************************************************************************
	 * Write an abstract object, using stubs if necessary.
	 */
	public final void writeAbstractObject(OutputStream output, Object obj) {

		try {
			// If the object is not an exported RMI/IDL implementation, obj keeps its original
			// value. It is then written as a value rather than a reference.
			obj = Utility.autoConnect(obj, output.orb(), false);
		} catch (INV_OBJREF invObjEx) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace(4112L, this, "writeAbstractObject:480",
						"write object is not an exported RMI/IDL implementation");
		}

		((org.omg.CORBA_2_3.portable.OutputStream) output).write_abstract_interface(obj);
	}

	/*******************************************************************************
	 * This method is used to register a target with the runtime in case it has to keep information
	 * about the tie-target mapping.
	 */
	public final void registerTarget(Tie tie, Remote target) {
		Trc.begin2(Trc.clz(tie), Trc.clz(target), CLASS, "registerTarget:499");

		// The per-target lock is shared with unexportObject and getTie. The first registered tie
		// wins, and a later tie for the same target is never given the target.
		synchronized (exportedServants.getLockObject(target)) {
			if (null == exportedServants.get(target)) {
				tie.setTarget(target);
				exportedServants.put(target, tie);
				// Only a stored tie is counted; the 0 to 1 transition starts the keep-alive thread.
				incrementExportedServantsCount();
			}
		}

		Trc.complete(CLASS, "registerTarget:510");
	}

	/**
	 * Exported target to tie mapping.
	 */
	private static MPIdentityHashMap exportedServants = new MPIdentityHashMap(31);

	/**
	 * Number of exported servants
	 */
	private static int exportedServantsCount = 0;

	private static final Object valueToStoredValue(Object value) {
		return (value == null) ? NULL_VALUE : value;
	}

	private static final Object storedValueToValue(Object storedValue) {
		// Identity comparison is enough because valueToStoredValue stores this same constant. A
		// null codebase is stored as this marker because a null read from a FutureEntry means "not
		// yet computed" and would cause the lookup to repeat.
		return (storedValue == NULL_VALUE) ? null : storedValue;
	}

	/*******************************************************************************
	 * Same semantics as matching method in java.rmi.server.UnicastRemoteObject.
	 */
	public final void unexportObject(Remote target) throws NoSuchObjectException {

		Trc.begin1(((target == null) ? null : target.getClass()), CLASS, "unexportObject:532");

		// Get the tie and disconnect the tie from the ORB
		Tie tie = null;
		// These CORBA errors from deactivate are only logged. The tie is already removed from the
		// map, so the unexport still counts as done.
		try {
			synchronized (exportedServants.getLockObject(target)) {
				tie = (Tie) exportedServants.remove(target);
				if (null != tie)
					tie.deactivate();
			}
		} catch (BAD_OPERATION bo) {
			Trc.warn(bo, CLASS, "unexportObject:543");
		} catch (BAD_INV_ORDER bio) {
			Trc.warn(bio, CLASS, "unexportObject:546");
		} catch (OBJ_ADAPTER oa) {
			Trc.warn(oa, CLASS, "unexportObject:549");
		} catch (OBJECT_NOT_EXIST one) {
			Trc.warn(one, CLASS, "unexportObject:552");
		}

		// Without a tie the count is left unchanged, so it stays balanced with registrations.
		if (null == tie) {
			String msg = "Tried to unexport an non-exported object: " + target.getClass() + "@" + System.identityHashCode(target);
			Trc.ffdc(msg, CLASS, "unexportObject:557");
			throw new NoSuchObjectException(msg);
		}

		decrementExportedServantsCount();

		Trc.complete(CLASS, "unexportObject:562");
	}

	// synchronize keep alive thread
	private void incrementExportedServantsCount() {
		// The class lock guards both the count and the keepAlive field. Start and stop are reached
		// only under it.
		synchronized (UtilDelegateImpl.class) {
			exportedServantsCount++;
			if (exportedServantsCount == 1)
				startKeepAliveThread();
		}
	}

	private void decrementExportedServantsCount() {
		synchronized (UtilDelegateImpl.class) {
			exportedServantsCount--;
			// When the last servant is unexported, the keep-alive thread is stopped.
			if (exportedServantsCount == 0)
				stopKeepAliveThread();
		}
	}

	/**
	 * This method is used to lookup a target and its associated tie in case it needs to be saved.
	 */
	public Tie getTie(Remote target) {
		synchronized (exportedServants.getLockObject(target)) {

			return (Tie) exportedServants.get(target);
		}
	}

	/** Creates the proper ValueHandler instance */
	public final ValueHandler createValueHandler() {
		return ValueHandlerPool.createValueHandler();
	}

	private static final Cache codeBaseCache = CacheFactories.PLAIN.create(MapFactories.WEAK);

	public String getCodebase(Class cls) {
		Object codebase = null;

		if (cls != null) {
			Object storedCodebase = codeBaseCache.get(cls);
			// A FutureEntry marks a class whose codebase is not yet cached. Locking on it lets one
			// thread compute the value while others for the same class wait, then see the stored
			// result.
			if (storedCodebase instanceof Cache.FutureEntry) {
				Cache.FutureEntry future = (Cache.FutureEntry) storedCodebase;
				synchronized (future) {
					storedCodebase = future.get();
					if (storedCodebase == null) {
						codebase = JDKBridge.getCodebase(cls);
						// The value returned here, not the locally computed one, is what gets used
						// below.
						storedCodebase = future.get(valueToStoredValue(codebase));
					}
				}
			}
			codebase = storedValueToValue(storedCodebase);
		}
		Trc.info("codebase for ", cls, ": ", codebase, CLASS, "getCodebase:636");
		return (String) codebase;
	}

	public Class loadClass(String name,
	        String codebase,
	        ClassLoader loader
	) throws ClassNotFoundException {

		Trc.begin2(name, codebase, CLASS, "loadClass:656");
		// The lookup order is the latest user-defined loader, then the codebase, then the supplied
		// loader. The codebase is passed as null when useCodebaseOnly() is true.
		Class cls = ClassCache.get(name, latestUserDefinedLoader());

		if (null == cls) {
			cls = ClassCache.get(name, JDKBridge.useCodebaseOnly() ? null : codebase);
			if (null == cls && null != loader)
				cls = ClassCache.get(name, loader);

			// Only when every source fails is ClassNotFoundException thrown.
			if (null == cls)
				throw new ClassNotFoundException(name);
		}

		Trc.complete(cls, CLASS, "loadClass:672");
		return cls;
	}

	/**
	 * The retriever is obtained once, at class initialisation, inside a privileged block.
	 */
	private static JDKClassLoader.LoaderRetriever latestLoaderRetriever = (JDKClassLoader.LoaderRetriever) AccessController.doPrivileged(
			JDKClassLoader.getLatestLoaderRetrieverAction);

	private static ClassLoader latestUserDefinedLoader() {
		return latestLoaderRetriever.get();
	}

	/**
	 * This method determines whether the given stub actually represents a local object. If so, it
	 * returns true.
	 */
	public final boolean isLocal(Stub stub) throws RemoteException {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:707",
					((stub == null) ? null : stub.getClass()));

		// Disable local stubs when used by JMX hack
		try {
			// For the JMX connector's proxy stub class, the stub is reported as not local, so
			// calls take the remote path. If the field lookup failed, the sentinel class matches
			// no stub.
			if (stub.getClass() == JMX_CLASSLOADER_HACK) {
				Trc.info("Disabling local stub for jmx hack", CLASS, "isLocal:713");
				return false;
			}

			boolean isLocal = stub._is_local();
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:722", String.valueOf(isLocal));
			return isLocal;
		} catch (SystemException e) {
			ORBRas.orbTrcLogger.exception(4104L, this, "isLocal:730", e);
			// Util delegates back to the installed delegate, so the mapping above applies.
			throw Util.mapSystemException(e);
		}
	}

	/**
	 * This is a helper method which converts the given Throwable into a RemoteException. If the
	 * Throwable is a RuntimeException it is thrown instead.
	 */
	public final RemoteException wrapException(Throwable obj) {

		if (obj instanceof SystemException) {
			return mapSystemException((SystemException) obj);
		} else if (obj instanceof Error) {
			return new ServerError("Error occurred in server thread", (Error) obj);

		} else if (obj instanceof RemoteException) {
			return new ServerException("RemoteException occurred in server thread", (Exception) obj);

		} else if (obj instanceof RuntimeException) {
			// RuntimeExceptions propagate instead of being wrapped. Other non-Error Throwables
			// keep only their toString text, with no cause.
			throw (RuntimeException) obj;
		} else {
			return new UnexpectedException(obj.toString());
		}
	}

	private boolean isCopyByProxy(org.omg.CORBA.ORB orb) {
		boolean result = false;
		// Copy-by-proxy is true only for this ORB type when a proxy servant invoke is set and
		// flagged typeMismatch. In that case the arguments are passed through uncopied.
		if (orb instanceof com.ibm.rmi.corba.ORB) {
			ServantObject proxyServantInvoke = ((com.ibm.rmi.corba.ORB) orb).getProxyServantInvoke();
			if (proxyServantInvoke != null) {
				result = proxyServantInvoke.typeMismatch;
			}
		}
		return result;
	}

	/**
	 * This method copies the array using the appropriate copy scheme.
	 */
	public final Object[] copyObjects(Object[] obj, org.omg.CORBA.ORB orb) throws RemoteException {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "copyObjects:803");
		// The array and the ORB must be non-null. copyObject below, by contrast, accepts a null
		// obj.
		if (obj == null || orb == null)
			throw new NullPointerException("Null reference encountered in copyObjects (1)");

		Object[] returnvalue = obj;

		if (!isCopyByProxy(orb)) {
			returnvalue = ProxyUtil.copyObjects(obj, orb, null, null, null);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "copyObjects:817");
		return returnvalue;
	}

	/**
	 * This method copies the object using the appropriate copy scheme.
	 */
	public final Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "copyObject:843",
					((obj == null) ? null : obj.getClass()));
		if (orb == null)
			throw new NullPointerException("Null reference encountered in copyObjects (2)");

		Object returnvalue = obj;

		if (!isCopyByProxy(orb)) {
			returnvalue = ProxyUtil.copyObject(obj, orb, null, null);
		}

		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "copyObject:858");
		return returnvalue;
	}

	/**
	 * This method decides whether a specific argument/return value should be passed by reference
	 * (true) or by value (false).
	 */
	protected boolean passByReference(Object obj, org.omg.CORBA.ORB orb) {
		if (orb instanceof com.ibm.rmi.corba.ORB) {
			// The decision depends only on the ORB setting, and obj is not consulted.
			return ((com.ibm.rmi.corba.ORB) orb).noLocalCopies();
		} else
			return false;
	}

	/**
	 * Start the keep alive thread
	 */

	protected void startKeepAliveThread() {

		if (keepAlive == null) {
			// The privileged block stops permission checks at this frame, so the thread is created
			// with this class's permissions rather than the caller's.
			keepAlive = (KeepAlive) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return new KeepAlive();
				}
			});
			keepAlive.start();
		} else
			Trc.ffdc("Keep alive thread already (unexpectedly) active", CLASS, "startKeepAliveThread:913");
	}

	/**
	 * Stop the keep alive thread
	 */

	protected void stopKeepAliveThread() {

		if (keepAlive == null)
			Trc.ffdc("No active keep alive thread found", CLASS, "stopKeepAliveThread:927");
		else {
			keepAlive.quit();
			// Clearing the field lets the next 0 to 1 transition start a fresh thread instead of
			// reporting one as already active.
			keepAlive = null;
		}
	}

	/**
	 * The most recently created delegate instance.
	 */
	private static UtilDelegateImpl utilDelegate = null;

	/*******************************************************************************
	 * Asks the current delegate whether the given object should be passed by reference.
	 */
	public static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
		// Before any delegate exists, values are passed by value.
		if (utilDelegate != null) {
			return utilDelegate.passByReference(obj, orb);
		} else {
			return false;
		}
	}

	/**
	 * Lists the currently exported servants.
	 */
	public String getExportedServantsListing() {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		writer.print("Currently exported servants map:");
		writer.print(exportedServants.toString());

		return stringWriter.toString();
	}

	/**
	 * Marker stored in the codebase cache for a null codebase.
	 */
	private static final String NULL_VALUE = "NULL_VALUE";

	/**
	 * Used as default value when initializing JMX classloader hack static var but the field lookup
	 * has failed.
	 */
	private static final Class JMX_CLASSLOADER_HACK_UNAVAILABLE = new Object() {
	}.getClass();

	/**
	 * The JMX connector's proxy stub class, for which local stubs are disabled.
	 */
	private static final Class JMX_CLASSLOADER_HACK = (Class)
	        AccessController.doPrivileged(new PrivilegedAction() {
		        public Object run() {
			        try {
			        	// The field is private and static, hence setAccessible and get(null). Any
			        	// failure is logged, and the sentinel class is used.
			        	Field field = RMIConnector.class.getDeclaredField("proxyStubClass");
			        	field.setAccessible(true);
				        return field.get(null);
			        } catch (Exception ex) {
				        Trc.ffdc(ex, CLASS, "static initializer");
				        return JMX_CLASSLOADER_HACK_UNAVAILABLE;
			        }
		        }
	        });
}
