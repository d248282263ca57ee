/*
 * Configures an ORB and serves its settings, and adds the object, type-code and dynamic-invocation
 * operations on top of that configuration. Start-up runs through orbParameters. It builds the
 * plugin registry and interceptor manager, merges properties from the orb.properties files, system
 * properties, init properties and command-line or applet parameters, and parses them into fields.
 * It then creates buffer pools, picks the channel-framework or pluggable transport, and
 * initialises plugins, interceptors and initial references before the state becomes INITIALIZED.
 * Most public operations call checkState first, which rejects calls before start-up and after
 * destruction. Subclasses supply the GIOP client and the CDR input and output stream factories.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.ColocatedOutputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.FragmentObserver;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Base ORB implementation holding the ORB configuration, plugins,
 * initial references and the dynamic invocation support.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements 
            TypeCodeFactory, GIOPVersionProvider
{
    /**
     * Class name passed as the source argument to every trace call in this class.
     */
    private static final String CLASS = ORB.class.getName();
    /**
     * Plugin interface names double as registry keys: the plugin getters below pass these strings
     * to the registry's getInstance, so a plugin is looked up under exactly this class name.
     */
    public static final String LSD_PLUGIN = 
        LSDPlugin.class.getName();
    public static final String PMI_PLUGIN = 
        PMIPlugin.class.getName();
    public static final String WLM_PLUGIN =
        WLMPlugin.class.getName();
    public static final String J2EE_CONTAINER_PLUGIN =
	J2EEContainerPlugin.class.getName();

    //IIOP Threadpool plugin
    private static final String THREADPOOL_PLUGIN = 
        ThreadPool.class.getName();

    //IIOP Transport plugin
    private static final String TRANSPORT_PLUGIN = 
        Transport.class.getName();

    //IIOP Readerpool plugin
    private static final String READERPOOL_PLUGIN = 
        ReaderPool.class.getName();
    
    //IIOP channel plugin
    private static final String IIOPCHANNEL_PLUGIN = 
        IIOPChannelPlugin.class.getName();
    
    //GIOP channel plugin
    private static final String GIOPCHANNEL_PLUGIN = 
        GIOPChannelPlugin.class.getName();
    
    /**
     * Initialised one by one in array order before SECOND_PREREQ_PLUGINS, so the PMI and property
     * manager plugins exist before the subcontract initialiser runs.
     */
    private static final String [] FIRST_PREREQ_PLUGINS = 
        {PMI_PLUGIN, PropertyManager.class.getName()};

    /**
     * Second stage of prerequisite plugins; the subcontract initialiser must run before
     * initializePrereqPlugins registers the default subcontracts and inspects server subcontract
     * 0.
     */
    private static final String [] SECOND_PREREQ_PLUGINS = 
        {
        // Initialize Subcontract Registry
        SubcontractInit.class.getName()
        };
    
    /**
     * Deferred DII requests from send_multiple_requests_deferred. They stay here until
     * get_next_response finds them complete and removes them; poll_next_response only reads the
     * list.
     */
    private Vector              _dynamicRequests;
    /**
     * Wakeup flag for get_next_response. notifyResponse sets it and notifies one waiter, and the
     * waiter resets it before scanning _dynamicRequests again.
     */
    SynchVariable _svResponseReceived;

    /**
     * Parameters and properties specified by the user.
     * Everything is optional.  An unsuccessful parsing of a parameter or
     * property will leave the default value intact.
     */
    protected String ORBInitialHost = null;     // BootstrapHost
    /**
     * Filled by parseProperties from the BootstrapPort property, falling back to
     * defaultInitialServicesPort (2809) when the property is absent.
     */
    protected int ORBInitialPort;               // BootstrapPort
    /**
     * Filled by parseLocalHost (the local address by default). The host part of the first
     * ORBListenEndpoints entry can then replace it.
     */
    protected String ORBServerHost = null;      // LocalHost
    /**
     * Stays 0 until ListenerPort or ORBListenEndpoints supplies a port. Only in that case does the
     * command-line set_parameters initialise the transports straight away.
     */
    protected int ORBServerPort = 0;            // ListenerPort
    /**
     * Filled only by the applet form of set_parameters. defaultBootstrapHost returns it when
     * running in an applet.
     */
    protected String appletHost = null;         // Host is applet codebase
    protected URL appletCodeBase = null;        // URL is applet codebase
    /**
     * Native char code set. parseORBCharEncoding may replace it, and getCodeSetComponentInfo
     * captures it on its first call, so later changes do not reach the cached component.
     */
    protected int charEncoding = com.ibm.rmi.CodeSetComponentInfo.ISO1; 
    /**
     * wcharEncoding and wcharDefault are set together by parseORBWCharDefault when ORBWCharDefault
     * is UCS2 or UTF16; for any other value wcharDefault keeps 0.
     */
    protected int wcharEncoding = 65792;
    protected int wcharDefault = 0;

    /**
     * -1 is also the lower bound handed to the ORBServerId parser, and that parse happens only
     * outside applets.
     */
    private int serverId = -1;
    private String orbId = null;
    private boolean noProprietaryActivation = false;

    /**
     * The three init inputs are kept so readProperties can consult the same sources each time a
     * property manager reads its names; arguments or initApplet are consulted last and win over
     * the others.
     */
    protected String[] arguments = null;        // init(String[])
    protected Properties initProps = null;      // init(Properties)
    protected Applet initApplet = null;         // init(Applet,Properties)
    /**
     * Parsed from BufferSize with a lower bound of 24 bytes.
     */
    protected int bufferSize = 2048;
    /**
     * Starts at the CDRWriter default. orbParameters creates a fragment buffer pool only when the
     * parsed size is positive and differs from that default, so the default size never gets its
     * own pool here.
     */
    protected int fragmentSize = CDRWriter.getDefaultBufferSize();
    /**
     * Follows the same rule as fragmentSize for its own pool. Its parser is given the CDRWriter
     * default size as the lower bound and 8 as the required multiple.
     */
    protected int largeDataBufferSize = fragmentSize;
    /**
     * Capacities passed to the BufferPool constructors for the fragment pool and the large-data
     * pool respectively.
     */
    protected int outputBufferListSize = 100; 
    protected int outputLargeDataBufferListSize = 20; 
    protected boolean useLocateRequest = false;
    /**
     * 0 means no depth was configured. A nonzero value below MIN_SOCKET_QUEUE_DEPTH is parsed
     * again with 50 as its lower bound.
     */
    protected int queueDepth = 0;
    /**
     * Index into {false, true, always} from the DynamicStubs property: useProxyStubs tests for
     * more than 0 and forceProxyStubs for more than 1, so always implies both.
     */
    protected int proxyStubs = 0;
    private boolean alwaysUseOMG4796 = false;
    private boolean useOMG5689 = true;
    private boolean allowUserInterrupt = false;
    /**
     * Both wchar flags are switched on together, and only when DisableOMG3681 parses as true;
     * nothing else in this class sets them.
     */
    private boolean enableWCharSend = false;
    private boolean enableWCharReceive = false;
    private boolean useHarmonyClassLibrary = false;

    /**
     * Created by orbParameters rather than the constructor. Before ORB init these are null, which
     * is why the plugin getters test pluginRegistry for null.
     */
    protected PluginRegistry pluginRegistry;
    protected SubcontractRegistry subcontractRegistry;
    protected InterceptorManager interceptorManager; 

    /**
     * Taken from the ObjectResolver entry of the init properties by the command-line
     * set_parameters. Both register methods throw OBJ_ADAPTER while it is null.
     */
    protected ObjectResolver objectResolver = null;

    // the server port that is set as default when user does not specify port
    static final int defaultInitialServicesPort = 2809;    
    
    protected boolean debug = false;
    /**
     * Chooses which property sources readProperties consults and whether the default bootstrap
     * host is the applet host or the local address.
     */
    protected boolean isRunningInApplet = false;
    
    /**
     * Object that run() waits on.
     */
    protected Object shutdownObj = new Object();

    /**
     * Created in the constructor because start-up stores the services URL and default references
     * in it, and every initial-reference lookup and registration goes through it.
     */
    protected InitialReferenceClient initialReferenceClient;    //Initial Services Client

    /**
     * Type code map, keyed by repository id. The first entry is held in
     * savedId/savedCode until a second one is added.
     */
    private Hashtable typeCodeMap = null;
    /**
     * Only one of the single slot and typeCodeMap holds entries at any time: when setTypeCode
     * creates the map it moves the saved pair into it and clears these two fields.
     */
    private String savedId = null;
    private TypeCodeImpl savedCode = null;

    /**
     * Value factory cache map.  Maps repositoryIds to ValueFactories.
     */
    protected Hashtable valueFactoryCache = new Hashtable();

    /**
     * Thread pool limits. parseThreadPoolSettings keeps tpMinSize no larger than tpMaxSize and
     * restores the previous maximum when a zero maximum is given for a non-growable pool.
     */
    private int tpMaxSize = Integer.MAX_VALUE;
    private int tpMinSize = 1;
    private int tpTimeOut = -1;         // default value to turn it off
    private boolean tpIsGrowable = false;

    // General ORB property parameters
    private int    requestRetriesCount = 1;
    /**
     * The retry delay is in milliseconds. The four timeouts below are held in seconds and
     * converted by their getters, which multiply by 1000.
     */
    private int    requestRetriesDelay = 0;
    private int    requestTimeout = 0;
    private int    locateRequestTimeout = 0;
    private int    fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;
    private int    connectTimeout = 0;
    private boolean clientCallback = false;
    private boolean noLocalInterceptors = false;
    private boolean cbSupported = true;
    /**
     * Cleared when LocalHost or ListenerPort is given. parseListenEndpoints reads them to decide
     * whether it is overriding an explicit value (traced) or a default (silently clearing the
     * flag).
     */
    private boolean usingDefaultLocalHost = true;
    private boolean usingDefaultListenerPort = true;
    private boolean codebaseURLEnabled = false;
    private boolean noLocalCopies = false;
    private boolean serverKeepAlive = false;
    private boolean alwaysSendConnectionContexts = false;
    /**
     * Filled by the static initialiser with true→always and false→once, so the deprecated boolean
     * property can be translated into SendConnectionContexts values.
     */
    private static HashMap sendConnectionContextsMap = null;
    /**
     * Connection limits. lowWaterMark is parsed with the parsed highWaterMark as its upper bound,
     * so the low mark cannot exceed the high one.
     */
    private int connectionMultiplicity = DEFAULT_MULTIPLICITY;
    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;
    private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

    /**
     * Property name prefixes that enable or disable ORB initialisers and plugins. The class name
     * follows the prefix, so INIT_CLASS + "a.B" names initialiser a.B, and a value of false
     * disables it.
     */
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";
    /**
     * Upper bound in seconds for request timeouts. The getters multiply by 1000, and 2147483 ×
     * 1000 = 2147483000 still fits in an int, whose maximum is 2147483647.
     */
    private static final int MAX_TIMEOUT= 2147483;
    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_RETRY_DELAY = 60000;	//1 minute
    private static final int MAX_REQUEST_TIMEOUT = MAX_TIMEOUT;
    private static final int MAX_LOCATE_REQUEST_TIMEOUT = MAX_TIMEOUT;
    /**
     * Fragment and connect timeout limits and default, in seconds: 600 s maximum and 300 s default
     * for fragments, 300 s maximum for connects.
     */
    private static final int MAX_FRAGMENT_TIMEOUT = 600;	//10 minutes
    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300;	//5 minutes
    private static final int MAX_CONNECT_TIMEOUT = 300;	//5 minutes
    private static final int DEFAULT_MULTIPLICITY = 1;
    private static final int DEFAULT_HIGH_WATER_MARK = 240;
    private static final int DEFAULT_LOW_WATER_MARK = 100;
    /**
     * MIN_SOCKET_QUEUE_DEPTH is the floor applied by parseServerSocketQueueDepth to any nonzero
     * queue depth.
     */
    private static final int MIN_HIGH_WATER_MARK = 0;
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    /**
     * Cached plugin lookups. Each checked flag is set once the plugin is found or the ORB has
     * moved past ACTIVE, after which the getter returns the cached value without asking the
     * registry.
     */
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    private WLMPlugin fWLMPlugin;
    private J2EEContainerPlugin j2EEPlugin;
    private boolean checkedPMIPlugin = false;
    private boolean checkedLSDPlugin = false;
    private boolean checkedWLMPlugin = false;
    private boolean checkedJ2EEPlugin = false;
    
    /**
     * Created only when the matching size passes the checks in orbParameters; otherwise they stay
     * null and getBufferPool or getLargeDataBufferPool return null.
     */
    private BufferPool bufferPool;
    private BufferPool largeDataBufferPool;
    
    /**
     * Specifies which form of IOP addressing will
     * be sent in GIOP 1.2 requests.
     */
    private short addressingDisposition = 0;

    /**
     * Code base servants for partners without and with wchar support.
     */
    protected ObjectImpl servantOld = null;
    protected ObjectImpl servantNew = null;

    /**
     * Created lazily by getDisconnectedDelegate and then returned to every caller.
     */
    private DisconnectedDelegate disconnectedDelegate = null;

    /**
     * Whether this ORB acts as a SINO client; defaults to true.
     */
    private boolean isSINOClient = true;
    
    /**
     * Its parser gets 1 as the lower bound and the current value 2 as both upper bound and
     * fallback, so MaxGIOPMinor can only lower it.
     */
    private byte maxGIOPMinor = 2;
    
    /**
     * -1 marks "not yet computed". getPartnerExtended fills it once with flag bits and never
     * recomputes it.
     */
    private short extendedVersionId = -1;	//see getPartnerExtended
    
    /**
     * Service context encapsulating partner version info for transport.
     */
    private ServiceContext partnerVersionCtx = null;
    
    /**
     * Helper object to manage the CFW / pluggable transport decision.
     */
    private final TransportPolicy transportPolicy = new TransportPolicy();
    
    /**
     * Defaults to ALWAYS. In channel-framework mode it is replaced by the IIOP channel plugin's
     * policy, which decides whether a thread pool is created.
     */
    private ORBWorkQueueUsePolicy workQueueUsePolicy
            = ORBWorkQueueUsePolicy.ALWAYS;

    /**
     * Holds trace captured by a buffered logger before the ORB loggers were installed, until
     * traceBufferedTrace replays and clears it.
     */
    private static BufferedTrcLogger traceBuffer = null;

    /**
     * The code set component, created on first use.
     */
    private CodeSetComponentInfo nativeCodeset = null;
    
    /**
     * Root POA for the ORB, created on the first resolve of "RootPOA".
     */
    private POAImpl rootPOA; 

    /**
     * Separate monitors for the thread pool, reader pool and transport setters. Each is a distinct
     * instance made with new, so the three do not share a lock with each other or with
     * Boolean.TRUE.
     */
    private Boolean fThreadPoolKey = new Boolean(true);
    private Boolean fReaderPoolKey = new Boolean(true);
    private Boolean fTransportKey  = new Boolean(true);
    
    /**
     * IIOP ThreadPool plugin
     */
    private ThreadPool fThreadPool = null;

    /**
     * IIOP ReaderPool plugin
     */
    private ReaderPool fReaderPool = null;
   
    /**
     * Indicates that the RasManager has been initialized.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);

    /**
     * The properties known to the ORB property manager.
     */
    protected Properties propList;
    
    /**
     * The property managers, indexed by property name.
     */
    protected Map propManagers;
    
    /**
     * The property manager for the main ORB properties.
     */
    protected BuiltinPropertyManager orbPropMgr;
    
    /**
     * Builds only what must exist before ORB init: the deferred request list, its wakeup flag, the
     * initial reference client and the subcontract registry. The state stays NOTREADY, so
     * checkState rejects most calls until orbParameters runs.
     */
    protected ORB() 
    {
        _dynamicRequests = new Vector();
        _svResponseReceived = new SynchVariable();

        initialReferenceClient = new InitialReferenceClient(this);
        //Create subcontract registry
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB)this);
    }
    
    /**
     * Null until orbParameters creates the registry.
     */
    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }

    /**
     * Return the interceptor manager.
     * 
     * @return an InterceptorManager instance.
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
        // checkState(false) passes in ACTIVE, so initializeInterceptors can use this during
        // start-up; it throws before init, after shutdown (INACTIVE) and after destruction.
        checkState(false);
        return interceptorManager;
    }

    // Returns the interceptor manager without a state check
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManagerWithoutStateCheck() {
        // Use this from code that may run in any ORB state, including NOTREADY and DESTROYED,
        // where the checked variant would throw.
        return interceptorManager;
    }
    /**
     * Return the disconnected delegate, creating it on first use.
     * 
     * @return a DisconnectedDelegate instance.
     */
    public DisconnectedDelegate getDisconnectedDelegate() {
        // Created lazily on first request and reused afterwards.
        if (null == this.disconnectedDelegate) {
            disconnectedDelegate = new DisconnectedDelegate();
        }
        return disconnectedDelegate;
    }

    /**
     * Initialises the named plugins one by one in array order, so a plugin that needs another must
     * be listed after it.
     */
    private void initializePrereqPlugins(String[] plugins) {
        for (int i = 0; i < plugins.length; i++) 
            pluginRegistry.initPlugin(plugins[i]);
    }
    
    /**
     * Initialises the thread pool plugin and installs the registry's instance. setThreadPool
     * throws a NullPointerException if the registry produced none.
     */
    private void initializeThreadPoolPlugin() {
        pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
        setThreadPool((ThreadPool) pluginRegistry.getInstance(THREADPOOL_PLUGIN));       
    }
    
    /**
     * Tells caller if work is performed on a work queue.
     */
    public boolean useWorkQueue() {
        // Only NEVER turns the work queue off; ALWAYS and any other policy keep it on.
        return (workQueueUsePolicy != ORBWorkQueueUsePolicy.NEVER);
    }
    
    /**
     * Runs in this order: core plugins, subcontract initialiser, default subcontracts, optional
     * bootstrap server, then the transport-specific plugins. The transport branch depends on the
     * mode decideTransportMode has already chosen.
     */
    private void initializePrereqPlugins() {
        initializePrereqPlugins(FIRST_PREREQ_PLUGINS);
        initializePrereqPlugins(SECOND_PREREQ_PLUGINS);

        // Register default subcontracts
        getSubcontractRegistry().registerDefaultSubcontracts();
        // Exact class comparison: a bootstrap server is created only when server subcontract 0 is
        // ServerDelegate itself, not a subclass.
        if ( getSubcontractRegistry().getServerSubcontract(0).getClass()
                == ServerDelegate.class ) {
            // Create the BootstrapServer delegate if needed.
            ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
        }

        // Channel-framework mode initialises the GIOP channel before the IIOP channel, reads the
        // work queue policy from the IIOP channel plugin, and creates a thread pool only if that
        // policy uses a work queue; no reader pool or transport plugin is set up on this path.
        if ( useCFW() ) {
            pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);
            pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);
            workQueueUsePolicy = ((IIOPChannelPlugin)
                    getPlugin(IIOPCHANNEL_PLUGIN)).getOrbWorkQueueUsePolicy();
            if (useWorkQueue()) {
                initializeThreadPoolPlugin();
            }
            setTransportMode();
        } else {
            // Instantiate IIOP Thread Pool plugin
            initializeThreadPoolPlugin();
            // Instantiate IIOP Reader Pool plugin
            pluginRegistry.initPlugin(READERPOOL_PLUGIN);  
            setReaderPool((ReaderPool) pluginRegistry.getInstance(READERPOOL_PLUGIN));
            setTransportMode();

            // Instantiate IIOP Transport plugin
            pluginRegistry.initPlugin(TRANSPORT_PLUGIN);   
            setTransport((Transport) pluginRegistry.getInstance(TRANSPORT_PLUGIN));
        }
        Trc.info(pluginRegistry, CLASS, "initializePrereqPlugins:594");
    }
    
    /**
     * Initialises every remaining plugin in the registry once core plugins, interceptors and
     * initial references are in place.
     */
    private void initializePlugins() {
        // Instantiate other plugins
        pluginRegistry.initPlugins();
        Trc.info(pluginRegistry, CLASS, "initializePlugins:603");
    }

    /**
     * CodecFactory and PICurrent are registered first because initialiser post_init code may
     * resolve them. A duplicate name is turned into INTERNAL, which aborts ORB init.
     */
    protected void initializeInterceptors(List interceptorNames) {
        Trc.begin(CLASS, "initializeInterceptors:612");

        // Register the CodecFactory and PICurrent initial references.
        // The PICurrent needs to be set up before post_init on the
        // ORB initializers can be executed.
        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        CurrentImpl currentObject = new CurrentImpl(this);
        try {
            register_initial_reference("CodecFactory", codecFactory);
            register_initial_reference("PICurrent",    currentObject);
        } catch (InvalidName in) {
            Trc.ffdc(in, CLASS, "initializeInterceptors:622");
            throw new INTERNAL("initializeInterceptors:" + in.toString(),
                               1229125016, 
                               CompletionStatus.COMPLETED_NO);
        }

        InterceptorManager manager = 
            (InterceptorManager)getInterceptorManager();

        // runPreInit's result feeds runPostInit, so every pre_init finishes before any post_init
        // starts. initComplete then receives the PICurrent created above.
        manager.runPostInit(manager.runPreInit(interceptorNames));
        manager.initComplete(currentObject);
        Trc.complete(CLASS, "initializeInterceptors:640");
    }
    
    /**
     * Register the DynAnyFactory initial reference.
     */
    private void initializeDynAnyFactory() {
        // Any failure, including a duplicate registration of DynAnyFactory, becomes INTERNAL with
        // completion status NO.
        Trc.begin(CLASS, "initializeDynAnyFactory:650");
        try {
            DynAnyFactoryImpl dynAnyFactory = 
                new DynAnyFactoryImpl(this);
            register_initial_reference("DynAnyFactory", dynAnyFactory);
        } catch ( Exception e ) {
            Trc.ffdc(e, CLASS, "initializeDynAnyFactory:657");
            throw new INTERNAL("initializeDynAnyFactory:" + e.toString(),
                               1229125016, 
                               CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "initializeDynAnyFactory:663");
    } //initializeDynAnyFactory

    /**
     * Creates the root POA and registers the POACurrent and RootPOA
     * initial references, once.
     */
    private synchronized void initializePOA() {
        // Synchronized and guarded by the null test, so concurrent first resolves of RootPOA
        // create one root POA. POACurrent is registered before the root POA is built.
        Trc.begin1(Trc.clz(this.rootPOA), CLASS, "initializePOA:672");
        
        if (this.rootPOA == null) {
            try {
                register_initial_reference("POACurrent", new POACurrent() );
                this.rootPOA = POAImpl.createRootPOA( (com.ibm.rmi.iiop.ORB) this);
                register_initial_reference( "RootPOA", this.rootPOA );
            } catch ( Exception e ) {
                Trc.ffdc(e, CLASS, "initializePOA:683");
                throw new INTERNAL("initializePOA:" + e.toString(),
                       1229125016, 
                       CompletionStatus.COMPLETED_NO);
            }
        }
        
        Trc.complete(Trc.clz(this.rootPOA), CLASS, "initializePOA:689");
    }
    
    /**
     * Set up the RAS loggers, once per process.
     */
    private static void initializeORBRas (String rasManager, boolean isApplet) {   
        // Locks the shared flag so that concurrent first ORBs install the RAS loggers once per
        // process; every later call returns immediately.
        synchronized (ORBRasInitialized) {
            if (ORBRasInitialized.booleanValue()) {
                // Already initialized by an earlier ORB. Do it only once.
                return;
            }
            
            ORBRasManager manager = null;
        
            // Load the user-specified Ras Manager, if possible
            boolean defaultRas = ((rasManager == null) || 
                                          (rasManager.equals(""))); 
            if (!defaultRas) {
                try {
                    manager = 
                        (ORBRasManager) Util.loadClass(rasManager, 
                                                       null, null).newInstance();
                } catch(Exception e) {
                    defaultRas = true;
                    System.err.println("Could not start RAS Manager " + rasManager);
                    e.printStackTrace();
                }
            }
        
            // Use the default Ras Manager
            if (defaultRas) {
                manager = new DefaultORBRasManager();
            }   
            
            // Keep any buffered trace before the loggers are replaced.
            if (Trc.logger() instanceof BufferedTrcLogger ) {
                traceBuffer = (BufferedTrcLogger)Trc.logger();
            }
            // Turn off trace while switching loggers.
            Trc.logger().setLogging( false );
            Trc.msgLogger(manager.createOrbMsgLogger("IBM","JDK","ORB","ORBRas"));
            Trc.logger(manager.createOrbTrcLogger("IBM","JDK","ORB","ORBRas"));
            Trc.inApplet(isApplet);

            // Marks the loggers as installed, so every later ORB in the process keeps them.
            ORBRasInitialized = Boolean.TRUE;
        }
    }

    /**
     * -1 unless ORBServerId was parsed outside an applet.
     */
    protected int getServerId() {
        return serverId;
    }

    protected String getORBId() {
        return this.orbId;
    }
    
    /**
     * Ask the property manager responsible for the named property for
     * its value.
     */
    protected String getProperty (String property) {
        // Routes the lookup to the manager that last registered the name in readProperties. A null
        // or unregistered name returns null without asking any manager.
        if (property != null && propManagers.containsKey(property)) {
            PropertyManager manager = 
                (PropertyManager) propManagers.get(property);
            return manager.getProperty(property);
        }
        return null;
    }
    
    /**
     * Ask the property manager responsible for the named property to
     * set its value.
     */
    public boolean setProperty (String property, String value) {
        // Returns false for a null or unregistered name; otherwise the owning manager decides and
        // reports success.
        if (property != null && propManagers.containsKey(property)) {
            PropertyManager manager = 
                (PropertyManager) propManagers.get(property);
            return manager.setProperty(property, value);
        }
        return false;
    }

    /**
     * Return bootstrap host
     * @return host set by method
     * @see ORB#set_parameters(String[],Properties)
     */
    protected String getBootstrapHost() {
        return ORBInitialHost;
    }
    
    /**
     * Return local host
     * @return host set by method
     * @see ORB#set_parameters(String[],Properties)
     */
    protected String getLocalHost() {
        return ORBServerHost;
    }
    
    /**
     * Return the user-specified localhost string, or null if the default
     * is used.
     */
    public String getUserSpecifiedLocalHost() {
        // Returns null while the host came from defaultLocalHost, so callers can tell a configured
        // host from the derived one.
        return ((usingDefaultLocalHost) ? null : ORBServerHost);
    }
    
    /**
     * Return bootstrap port
     * @return port set by method
     * @see ORB#set_parameters(String[],Properties)
     */
    protected int getBootstrapPort() {
        return ORBInitialPort;
    }

    /**
     * Return initial references URL
     */
    protected URL getInitialReferencesURL() {
        // Reads the services URL held by the initial reference client, which
        // parseInitialReferencesURL may have set.
        return initialReferenceClient.getServicesURL();
    }

    /**
     * Return IIOP listener port.
     * @see ORB#set_parameters(String[],Properties)
     */
    public synchronized int getListenerPort() {
        // Synchronized read of the port from LocalHost, ListenerPort or ORBListenEndpoints
        // parsing; 0 means none was configured.
        return ORBServerPort;
    }
 
    /**
     * Return the thread pool used by the ORB.
     */
    public ThreadPool getThreadPool() {
        
        // Throws a NullPointerException with a message when no pool was installed. That happens,
        // for example, in channel-framework mode when the work queue policy is NEVER, because
        // initializePrereqPlugins then skips the thread pool.
        if (fThreadPool == null) {
            String s = Utility.getMessage("ORB.NullgetThreadPool");
            Trc.fail(s, " useWorkQueue=", Trc.str(useWorkQueue()), CLASS, "getThreadPool:889");
            throw new NullPointerException(s);
        }
          
        synchronized (fThreadPoolKey) {
            return fThreadPool;
        }
        
    }
    
    /**
     * Set the thread pool used by the ORB.
     */
    protected void setThreadPool(ThreadPool pool) {
        
        if (pool == null) {
            String s = Utility.getMessage("ORB.NullsetThreadPool");
            Trc.fail(s, CLASS, "setThreadPool:908");
            throw new NullPointerException(s);
        }
          
        synchronized (fThreadPoolKey) {
            Trc.info("Setting ThreadPool plugin=", pool, CLASS, "setThreadPool:912");

            // Clean up a previous, different pool.
            if (pool != fThreadPool && fThreadPool != null) {
                fThreadPool.cleanup();
            }
            fThreadPool = pool;
        }
    }

    /**
     * Return the reader pool used by the ORB.
     */
    public ReaderPool getReaderPool() {
        
        // Set only on the pluggable-transport path of initializePrereqPlugins; in
        // channel-framework mode this always throws.
        if (fReaderPool == null) {
            String s = Utility.getMessage("ORB.NullgetReaderPool");
            Trc.fail(s, CLASS, "getReaderPool:942");
            throw new NullPointerException(s);
        }
          
        synchronized (fReaderPoolKey) {
            return fReaderPool;
        }
        
    }
    
    /**
     * Set the reader pool used by the ORB.
     */
    private void setReaderPool(ReaderPool pool) {
        
        if (pool == null) {
            String s = Utility.getMessage("ORB.NullsetReaderPool");
            Trc.fail(s, CLASS, "setReaderPool:960");
            throw new NullPointerException(s);
        }
          
        synchronized ( fReaderPoolKey ) {
            Trc.info("Setting reader pool plugin = ", pool, CLASS, "setReaderPool:964");
            fReaderPool = pool;
        }
    }
    
    /**
     * Set the transport used by the ORB.
     */
    protected void setTransport(Transport transport) {
        
        // Stores the plugin inside the TransportManager returned by getTransport rather than in a
        // field of this class.
        if (transport == null) {
            String s = Utility.getMessage("ORB.NullsetTransport");
            Trc.fail(s, CLASS, "setTransport:992");
            throw new NullPointerException(s);
        }
          
        synchronized (fTransportKey) {
            Trc.info("Setting Transport plugin = ", transport, CLASS, "setTransport:997");
            ((TransportManager) getTransport()).setTransport(transport);
        }
    }

    /**
     * Tells caller if the channel framework transport is in use.
     */
    public boolean useCFW() {
        // True only when the transport policy's mode is CFW, as set by parseTransportMode or
        // decideTransportMode.
        return transportPolicy.getMode() == TransportPolicy.CFW;
    }

    /**
     * Looks the plugin up again on every call while the ORB is ACTIVE and none is found. The cache
     * is fixed once a plugin exists or the state is past ACTIVE. Example: a call during start-up
     * returns null without caching, and a call after INITIALIZED caches whatever the registry
     * returns.
     */
    public WLMPlugin getWLMPlugin() {
        if (checkedWLMPlugin)
            return fWLMPlugin;
        int state = checkState(true);
        if (pluginRegistry != null) 
            fWLMPlugin = (WLMPlugin) pluginRegistry.getInstance(WLM_PLUGIN);
        if (fWLMPlugin != null || state > ACTIVE)
            checkedWLMPlugin = true;
        return fWLMPlugin;
    }

    protected ObjectResolver getObjectResolver() {
        return objectResolver;
    }
 
    /**
     * Register objects/servants with the ORB.
     */
    public void register(org.omg.CORBA.Object DIIobject, 
                         Profile profile)
    {
        Trc.begin1(DIIobject.getClass().getName(), CLASS, "register:1080");
       // Refuses to register without an object resolver. Any exception from the subcontract
       // becomes OBJ_ADAPTER with completion status NO.
       if (objectResolver != null)
       {
            try
            {
                // Server subcontract 1 creates the reference with no user key; connect uses
                // subcontract 0 and the transport's profile instead.
                getSubcontractRegistry().getServerSubcontract(1).createObjref(
                    null, DIIobject, profile);
            }
            catch (Exception e)
            {
                Trc.ffdc(e, CLASS, "register:1095");
                throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + e.toString(), 
                                      1229126539, 
                                      CompletionStatus.COMPLETED_NO);
            }            
        Trc.complete("File read successfully", CLASS, "register:1102");
        }
        else
        {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1083");
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 
                                  1229126548, 
                                  CompletionStatus.COMPLETED_NO);
        }
    }
    
    public void register(org.omg.CORBA.Object DIIobject, 
                         byte[] keyAsByteArray, 
                         Profile profile) 
    {
        // Wraps the raw key bytes in a UserKeyImpl and delegates to the UserKey overload.
        register(DIIobject, new UserKeyImpl(keyAsByteArray), profile);
    }
    
    public void register (org.omg.CORBA.Object DIIobject, 
                          UserKey userKey, 
                          Profile profile) 
    {
        Trc.begin1(DIIobject.getClass().getName(), CLASS, "register:1128");
       if (objectResolver != null)
       {
            try
            {
                // Same as the other register, but with the caller's user key passed to subcontract
                // 1.
                getSubcontractRegistry().getServerSubcontract(1).createObjref(
                    userKey, DIIobject, profile);
            }
            catch (Exception e)
            {
                Trc.ffdc(e, CLASS, "register:1144");
                throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server " +
                                      "Subcontract:" + e.toString(), 
                                      1229126540, 
                                      CompletionStatus.COMPLETED_NO);
            }
           Trc.complete(CLASS, "register:1151");
       }
        else
        {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1131");
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 
                                  1229126549, 
                                  CompletionStatus.COMPLETED_NO);
        }
    }
     
    /**
     * Deregisters a servant from the ORB.
     * @param servant the servant to unregister - should be the same argument passed at
     *        register time 
     */
    public void unregister(org.omg.CORBA.Object servant) {
        // Any exception from disconnect, including its own OBJ_ADAPTER, is rewrapped as a new
        // OBJ_ADAPTER with completion status MAYBE.
        try
        {        
            disconnect(servant); 
        }
        catch (Exception e)
        {
            Trc.ffdc(e, CLASS, "unregister:1167");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect " +
                                  "call:" + e.toString(), 
                                  1229126541, 
                                  CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Set parameters from applet.
     */
    protected void set_parameters (Applet applet, Properties props) {   
        // Marks applet mode before parsing, because readProperties and defaultBootstrapHost read
        // isRunningInApplet.
        isRunningInApplet = true;
	initApplet                      = applet;
	initProps                       = props;

	// A null applet leaves appletHost null, so the default bootstrap host in applet mode is then
	// null as well.
	if (applet != null) {
	    appletHost = applet.getCodeBase().getHost();
	    appletCodeBase = applet.getCodeBase();
	}
	
	orbParameters(null, applet, props);
    }
    
    /** 
     * Set parameters from command line arguments. The ORB init
     * is done in "orbParameters".
     */
    protected void set_parameters (String[] pars, Properties props) {
        // The object resolver is read before orbParameters, so it is already available to anything
        // that registers during start-up.
        isRunningInApplet = false;
	arguments = pars;
	initProps = props;
        
        if (props != null)
        {
            objectResolver = 
                (ObjectResolver)props.get("com.ibm.CORBA.ObjectResolver");
        }

        orbParameters(pars, null, props);
	
        // A listener port was specified, so initialize the transports now.
	if (!usingDefaultListenerPort) {
	    getTransport().initTransports();
	}
    }
    
    /**
     * Sets ACTIVE first so checkState-guarded calls made during start-up succeed. Properties are
     * parsed before buffer pools and plugins, which use the parsed values. Interceptors run after
     * DynAnyFactory and the default references, and external plugins run last. INITIALIZED is set
     * only if every step returns.
     */
    private void orbParameters (String[] pars, Applet applet, Properties props) {
        setState(ACTIVE);

        pluginRegistry = new PluginRegistry((com.ibm.CORBA.iiop.ORB)this);
        interceptorManager = new InterceptorManager(this);
        
        // The ORB initializers configured for this ORB.
        ArrayList interceptorNames = new ArrayList();
        
        // The user-defined plugins as configured for this ORB.
        ArrayList pluginNames = new ArrayList();
        
        // propManagers must exist before any readProperties call, which records in it the owning
        // manager of each property name.
        propManagers = new HashMap();
        orbPropMgr = new BuiltinPropertyManager(this);
        propList = orbPropMgr.getProperties();
    
        // Initialiser and plugin names come from the orb.properties files, system properties and
        // init properties, independently of the property-manager parsing that follows.
        extractPlugins(interceptorNames, pluginNames, getSysProps(), props);
        
        parseProperties(propList);
        
        // Instantiate the output buffer pool based on 
        // com.ibm.CORBA.FragmentSize 
        if (fragmentSize > 0 && 
            fragmentSize != CDRWriter.getDefaultBufferSize()) {
            bufferPool = new BufferPool ("fragBufferPool", 
                                         fragmentSize, 
                                         outputBufferListSize);
        }

        // Instantiate the largeDataBufferPool based on
        // com.ibm.CORBA.LargeDataBufferSize.
        if (largeDataBufferSize > 0 && 
            largeDataBufferSize != CDRWriter.getDefaultBufferSize()) {
            Trc.info ("Creating a pool of ", Trc.str(largeDataBufferSize), 
                      "-byte buffers. The capacity of the pool is ", 
                      Trc.str(outputLargeDataBufferListSize), CLASS, "orbParameters:1306");
            largeDataBufferPool = new BufferPool ("LargeDataBufferPool", 
                                                  largeDataBufferSize,
                                                  outputLargeDataBufferListSize);
        }
            
        // Plugins are instantiated before decideTransportMode inspects the registry's unloaded
        // transport and channel plugin lists, and both run before initializePrereqPlugins, whose
        // branch depends on the chosen mode.
        instantiatePlugins(pluginNames);
        decideTransportMode();
        
        // Create CORE plugins
        initializePrereqPlugins();
        
        //
        // Set the default URLs for initial references and initial
        // services.  Must be done after processing the various
        // properties.
        //
        initialReferenceClient.setDefaultRefs(pars);
        // Default references from properties are applied after those from the arguments.
        initialReferenceClient.setDefaultRefsFromProperties(props);
        initializeDynAnyFactory();
        // Interceptors are initialised after DynAnyFactory and the default references are
        // registered.
        initializeInterceptors(interceptorNames);
        
        // Create external plugins
        initializePlugins();
        
        setState(INITIALIZED);
    }

    /**
     * A Transport plugin selects PLUGGABLE, channel plugins alone select CFW, and with none the
     * mode from parseTransportMode (or the policy default) is kept. A Transport plugin together
     * with any channel plugin throws INTERNAL and aborts init.
     */
    private void decideTransportMode ()  {
        List xport = 
            pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);
        List iiopChan = 
            pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
        List giopChan = 
            pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);
        boolean hasTransport = (xport != null);
        boolean hasIiopChannel = (iiopChan != null);
        boolean hasGiopChannel = (giopChan != null);

        if (hasTransport) {
            // A Transport plugin cannot be combined with channel plugins.
            if (hasIiopChannel || hasGiopChannel) {
                StringBuffer buf = new StringBuffer ("Plugin ");
                if (hasIiopChannel) {
                    buf.append (IIOPCHANNEL_PLUGIN);
                    if (hasGiopChannel) {
                        // Index 6 is the space after "Plugin", so inserting 's' there turns
                        // "Plugin " into "Plugins " to match the plural verb "are".
                        buf.insert(6, 's');
                        buf.append (" and ")
                           .append(GIOPCHANNEL_PLUGIN);
                        buf.append(" are ");
                    } else {
                        buf.append(" is ");
                    }
                } else {
                    buf.append(GIOPCHANNEL_PLUGIN)
                       .append(" is ");
                }
                buf.append("not compatible with plugin ")
                   .append(TRANSPORT_PLUGIN)
                   .append(". Review the specified ORB properties ");
                buf.append("to resolve this conflict.");
                String msg = buf.toString();
                Trc.ffdc(msg, CLASS, "decideTransportMode:1377");
                throw new INTERNAL(msg,
                                   1229125016,
                                   CompletionStatus.COMPLETED_NO);
            }
            transportPolicy.setMode(TransportPolicy.PLUGGABLE);
        } else {
            if (hasIiopChannel || hasGiopChannel) {
                transportPolicy.setMode(TransportPolicy.CFW);
            } else {
                // keep the current mode
                transportPolicy.setMode(transportPolicy.getMode());
            }
        }
    }

    private void instantiatePlugins(List pluginNames) {
        pluginRegistry.instantiatePlugins(pluginNames);
        Trc.info(pluginRegistry, CLASS, "instantiatePlugins:1399");
    }
    
    /**
     * Always false, so every "-ORB" option takes the following argument as its value.
     */
    private boolean singleParam(String pname) {
        return false;
    }

    /**
     * Converts each "-ORBx value" pair into two keys: "org.omg.CORBA." + "ORBx", and the second
     * prefix + "x". loadSettings then copies only the names in propnames, so unknown options are
     * dropped.
     */
    private void loadSettingsFromArgs(Properties props, String[] args, String[] propnames) {
	
        if (args == null) {
            return;
        }
        // Convert command line args such as "-ORBfoo bar" to the
	// properties equivalent, such as:
	//     "org.omg.CORBA.ORBfoo", "bar"
	//     "com.ibm.CORBA.foo", "bar"
	Properties orbargs = new Properties();
	for (int i = 0; i < args.length; i++) {
	    if ((args[i] != null) && args[i].startsWith("-ORB")) {
		if (singleParam( args[i])) {
		    orbargs.put("org.omg.CORBA." + args[i].substring(1), 
			        args[i]);
		    orbargs.put("com.ibm.CORBA." + args[i].substring(4), 
			        args[i]);
		} else {
		    // A trailing option with no value, or one followed by null, is ignored and adds
		    // nothing.
		    if (i+1<args.length && args[i+1]!=null) {
		        orbargs.put("org.omg.CORBA." + args[i].substring(1), 
			            args[i+1]);
		        orbargs.put("com.ibm.CORBA." + args[i].substring(4), 
			            args[i+1]);
		        i++;
		    }
		}
	    }
	}
	
        loadSettings(props, orbargs, propnames);
    }
    
    private void loadSettingsFromApplet(Properties props, Applet applet,
                                        String[] propnames, String[] urlpropnames)
    {
	if (applet == null) {
	    return;
	}
	// Only the requested property names are asked of the applet, and only non-null parameters are
	// copied.
	Properties appargs = new Properties();
	for (int i = 0; i < propnames.length; i++) {
	    String val = applet.getParameter(propnames[i]);
	    if (val != null ) {
		appargs.put(propnames[i], val);
	    }
	}
	
	loadSettings (props, appargs, propnames);
	
	// URL properties are resolved relative to the applet document base.
	for (int i = 0; i < urlpropnames.length; i++) {
	    String val = props.getProperty(urlpropnames[i]);
	    if (val != null) {
		try {
		    URL url = new URL(applet.getDocumentBase(), val);
		    props.put(urlpropnames[i],url.toExternalForm());
		} catch ( MalformedURLException t ) {
		    // value is left as given
		}
	    }
	}
    }
    

    // System property calls must be wrapped in a doPrivileged block
    private static String getSystemProperty(final String aProp) {
	// Runs inside doPrivileged so the read works under a security manager that grants this code,
	// but not its callers, property access.
	return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
		return System.getProperty(aProp);
            }
        }
	);
    }
    
    private static Properties getSysProps () {
	return (Properties) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
		return System.getProperties();
            }
        }
	);
    }
    /**
     * Read the named properties from the orb.properties files, the system
     * properties, the ORB.init properties and the command line arguments
     * (or applet parameters), later sources overriding earlier ones.
     * 
     * @param   pmr         The property manager responsible for the names.
     * @param   propertyNames       The property names to be read.
     * @param   urlNames    Names of applet parameters holding URLs.
     */
    protected Properties readProperties(PropertyManager pmr, String[] propertyNames, String [] urlNames) {
        // Registers pmr as the owner of every requested name, then copies values from each source
        // in turn, each later source overwriting earlier ones. Empty or null names return an empty
        // result before the null-manager check.
        Trc.begin1(Trc.clz(pmr), CLASS, "readProperties:1545");

	SourcedProperties p = new SourcedProperties();

	if (propertyNames == null || propertyNames.length == 0)
	    return p;
	
	if (pmr == null ) {
	    throw new BAD_PARAM("PropertyManager is null", 
				1229124129, 
				CompletionStatus.COMPLETED_NO);
	}
	
	// A name already owned by another manager is first reported to that manager through override,
	// then reassigned to pmr, so the most recent reader owns it.
	for (int i = 0, s = propertyNames.length; i < s; i++) {
	    // Tell an existing manager of this property that it is overridden.
	    if (propManagers.containsKey(propertyNames[i])) 
		((PropertyManager)propManagers.get(propertyNames[i])).override(propertyNames[i], pmr);
	    propManagers.put(propertyNames[i], pmr); 
	}

	String filename = System.getProperty("java.home") 
		+ File.separator
		+ "lib"
		+ File.separator
		+ "orb.properties";

	String usrfilename = System.getProperty("user.home") 
		+ File.separator
		+ "orb.properties";

        // The source label recorded with each value names the file, without the "File: " prefix in
        // applet mode.
        if (!isRunningInApplet) {
            p.setDefaultSource("File: "+filename);
        } else {
            p.setDefaultSource(filename);
        }
	loadSettings(p, loadPropsFromFile(filename), propertyNames);
        if (!isRunningInApplet) {
            p.setDefaultSource("File: "+usrfilename);
        } else {
            p.setDefaultSource(usrfilename);
        }
	loadSettings(p, loadPropsFromFile(usrfilename), propertyNames);
	
	// Outside an applet the order is: JRE lib file, user home file, system properties, ORB.init
	// properties, command line. In an applet, system properties and the command line are skipped
	// and applet parameters come last.
	if (!isRunningInApplet) {
            p.setDefaultSource("System properties");
	    loadSettings(p,getSysProps(),propertyNames);
	
	    p.setDefaultSource("ORB.init");
	    loadSettings(p,initProps,propertyNames);
            
            p.setDefaultSource("Command line args");
	    loadSettingsFromArgs(p,arguments,propertyNames);
	} else {
            p.setDefaultSource("ORB.init");
	    loadSettings(p,initProps,propertyNames);

            p.setDefaultSource("Applet parameter");
	    loadSettingsFromApplet(p,initApplet,propertyNames,urlNames);
	}

        // Cleared so values set later through the same object carry no stale source label.
        p.setDefaultSource(null);

        if (Trc.enabled() && orbPropMgr != null) orbPropMgr.traceProperties(p);
        // The noLocalCopies flag is reparsed each time any manager reads properties, but only when
        // that manager's result contains the name.
        checkForSupportedWASProperties(p);
	return p;
    }    
    
    /**
     * Load a properties file; returns empty properties if it is missing
     * or cannot be read.
     */
    private Properties loadPropsFromFile (final String file) {
	// Runs privileged. A missing file yields empty properties, and a read error is traced and also
	// yields whatever was loaded so far; no IOException reaches the caller.
	return (Properties) 
	    AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
		    Trc.info("Looking for file: '", file, "'", CLASS, "loadPropsFromFile:1621");
		    Properties p = new Properties();
		    try {
			File f = new File(file);
			if (! f.exists()) {
			    Trc.info("File '", file, "' not found", CLASS, "loadPropsFromFile:1626");
			} else {
			    // The stream is closed in finally, so a failed load still releases the file.
			    FileInputStream stream = new FileInputStream(f);
			    try {
				p.load(stream);
			    } finally {
				stream.close();
			    }
			    Trc.info("File '", file, "' read successfully", CLASS, "loadPropsFromFile:1638");
			}
		    } catch (IOException e) {
			Trc.warn("File '", file, "' could not be read", CLASS, "loadPropsFromFile:1640");
			Trc.ffdc(e, CLASS, "loadPropsFromFile:1641");
		    }
		    return p;
		}
	    }
	    );
    }
    
    private void loadSettings(Properties props, Properties overrideProps, String[] pnames) {
        loadSettings(props, overrideProps, pnames, null);
    }
    
    /**
     * Copies only names that are both requested and present, so a null overrideProps or a missing
     * name leaves props untouched. namePattern is a full-match regular expression, and null means
     * every name qualifies.
     */
    private void loadSettings(Properties props, Properties overrideProps, String[] pnames, String namePattern) {
	    if (overrideProps == null) {
		return;
	    }
        // Only copy settings for known property names.
        for (int i = 0; i < pnames.length; i++) {
            if (namePattern == null || pnames [i].matches(namePattern)) {
    		    String val = overrideProps.getProperty(pnames[i]);
                if (val != null ) {
                    props.put (pnames [i], val);
                }
            }
        }
    }

    /**
     * Collect the ORB initializer and plugin class names from the
     * orb.properties files and the given properties.
     */
    private void extractPlugins(List interceptorNames, List pluginNames, Properties sysProps, Properties initProps) {
        // Same four sources as readProperties, in rising priority, so a later source can disable
        // an initialiser or plugin that an earlier one added.
        String filename = getSystemProperty("java.home") + File.separator + "lib" + File.separator + "orb.properties";
        String usrfilename = getSystemProperty("user.home") + File.separator + "orb.properties";
        extractPlugins(interceptorNames, pluginNames, loadPropsFromFile(filename));
        extractPlugins(interceptorNames, pluginNames, loadPropsFromFile(usrfilename));
        extractPlugins(interceptorNames, pluginNames, sysProps);
        extractPlugins(interceptorNames, pluginNames, initProps);
    }

    /**
     * A prefixed name with a value of false (any case) removes the class from the list; any other
     * value adds it once. Example: the user file enables a.B and the init properties set a.B to
     * false, so a.B ends up disabled.
     */
    private void extractPlugins(List interceptorNames, List pluginNames, Properties props) {
        if (props == null) return;
        for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
            String propName = (String)en.nextElement();

            // Names equal to the bare prefix leave an empty class name and are ignored.
            if (propName.startsWith(INIT_CLASS)) {
                // remove the prefix to get the ORBInitializer.
                propName = propName.substring(INIT_CLASS.length());

                // check for enable/disable
                boolean enabled = true;
                String status = (String)props.get(INIT_CLASS + propName);
                if (status != null && status.equalsIgnoreCase("false")) {
                    enabled = false;
                }
                if (propName.length() > 0) {
                    if (!enabled) {
                        Trc.info("Disable interceptor: ", propName, CLASS, "extractPlugins:1738");
                        try {
                            interceptorNames.remove(propName);
                        } catch (IllegalArgumentException iae) {
                            Trc.info("interceptor: ", propName, " not on list", CLASS, "extractPlugins:1744");
                        }
                    } else if (!interceptorNames.contains(propName)) {
                        Trc.info("Add interceptor: ", propName, CLASS, "extractPlugins:1750");
                        interceptorNames.add(propName);
                    } else {
                        Trc.warn("Already specified - skipping interceptor: ", propName, CLASS, "extractPlugins:1747");
                    }
                }
            } else if (propName.startsWith(PLUG_CLASS)) {
                propName = propName.substring(PLUG_CLASS.length());
                boolean enabled = true;
                String status = (String)props.get(PLUG_CLASS + propName);
                if (status != null && status.equalsIgnoreCase("false")) {
                    enabled = false;
                }
                if (propName.length() > 0) {
                    if (!enabled) {
                        try {
                            Trc.info("Disable Plugin: ", propName, CLASS, "extractPlugins:1767");
                            pluginNames.remove(propName);
                        } catch (IllegalArgumentException iae) {
                            Trc.info("Plugin ", propName, " not on list", CLASS, "extractPlugins:1772");
                        }
                    } else if (!pluginNames.contains(propName)) {
                        Trc.info("Add Plugin: ", propName, CLASS, "extractPlugins:1778");
                        pluginNames.add(propName);
                    } else {
                        Trc.warn("Already specified - skipping plugin: ", propName, CLASS, "extractPlugins:1775");
                    }
                }
            }
        }
    }

    private void checkForDeprecatedProperty (
			SourcedProperties p,
			String newProp,
			String oldProp) {
	checkForDeprecatedProperty(p, newProp, oldProp, null);
    }

    /**
     * If only the deprecated property is set, copy its value (mapped
     * through valueMap, if given) to the new property; if both are set
     * and differ, trace an error.
     */
    private void checkForDeprecatedProperty (
			SourcedProperties p,
			String newProp,
			String oldProp,
			HashMap valueMap) {
	// A mapped old value takes part only through valueMap. Example: sendCodeSetContext=true with
	// no new property sets SendConnectionContexts=always. With SendConnectionContexts=once also
	// present, the mapped "always" differs, so an error is traced and "once" stays.
	final String methodName = "checkForDeprecatedProperty";
	String newPropValue = p.getProperty(newProp);
	String oldPropValue = p.getProperty(oldProp);
	String realNewValue = null;
	
	if (valueMap != null) {
	    realNewValue = (String) valueMap.get(oldPropValue);
	}

	// An empty new value counts as unset, so the deprecated value can still fill it.
	if (newPropValue != null && !newPropValue.equals("")) {
	    if (oldPropValue != null
		&& !newPropValue.equalsIgnoreCase(realNewValue == null ? oldPropValue : realNewValue)) {
		orbPropMgr.tracePropertyError(
		    oldProp, oldPropValue,
		    newPropValue, p.getSource(oldProp),
		    methodName + ":1847",
		    "Deprecated property '" + oldProp 
			+ "' clashes with " + "property '" + newProp + "' - property " + "ignored.");
	    }
	} else if (oldPropValue != null) {
	    String value;
	    if (valueMap != null) {
		value = realNewValue;
	    } else {
		value = oldPropValue;
	    }
	    // With a valueMap, an old value that has no mapping is rejected with a warning rather than
	    // copied unchanged.
	    if (value == null) {
		Trc.warn("Invalid value (", oldPropValue, ") given for deprecated property ", oldProp, ". The property will not be set.", CLASS, methodName + ":1831");
	    } else {
		// The copied value is labelled with the latest source plus the deprecated name, so trace
		// shows where it really came from.
		BuiltinPropertyManager.setSourcedProperty(p, newProp, value,
			BuiltinPropertyManager.getLatestSource(p) + " (" + oldProp + ": Deprecated)");
	    }
	}
    }

    /**
     * Runs before any of the new names are parsed, so values copied from deprecated properties
     * take part in that parsing.
     */
    private void checkForDeprecatedProperties(SourcedProperties p) {
	checkForDeprecatedProperty(
	    p,
	    "com.ibm.CORBA.BootstrapHost",
	    "org.omg.CORBA.ORBInitialHost");
	
	checkForDeprecatedProperty(
	    p,
	    "com.ibm.CORBA.BootstrapPort",
	    "org.omg.CORBA.ORBInitialPort");

	checkForDeprecatedProperty(
	    p,
	    "com.ibm.CORBA.InitialReferencesURL",
	    "org.omg.CORBA.ORBInitialServices");

	checkForDeprecatedProperty(
	    p,
	    "com.ibm.CORBA.ListenerPort",
	    "com.sun.CORBA.ORBServerPort");

	checkForDeprecatedProperty(
	    p,
	    "com.ibm.CORBA.LocalHost",
	    "com.sun.CORBA.ORBServerHost");

	checkForDeprecatedProperty(
	    p,
	    "com.ibm.CORBA.SendConnectionContexts",
	    "com.ibm.CORBA.sendCodeSetContext",
	    sendConnectionContextsMap);

	checkForDeprecatedProperty(
	    p,
	    "org.omg.CORBA.ORBServerId",
	    "com.ibm.CORBA.ServerId");
    }
    
    /**
     * Note properties that are accepted but not implemented.
     */
    private void checkForUnimplementedProperty (
			Properties p,
			String prop) {
	if (p != null) {
	    if (p.containsKey(prop)) {
		// Only noted through an FFDC entry; the value itself is still parsed later into
		// noProprietaryActivation.
		Trc.ffdc("PLEASE NOTE that '" + prop + "' is currently not implemented and has no effect on ORB behaviour.",
		    CLASS, "checkForUnimplementedProperty:1903");
	    }
	}
    }
    
    private void checkForUnimplementedProperties(Properties p) {
	checkForUnimplementedProperty(p, "org.omg.CORBA.ORBNoProprietaryActivation");
    }
    
    private void checkForSupportedWASProperties(SourcedProperties p) {
	final String methodName = "checkForSupportedWASProperties";
	// Parsed only when present, so an absent property keeps the previous setting instead of
	// tracing a default.
	if (p.containsKey("com.ibm.CORBA.iiop.noLocalCopies")) {
	    noLocalCopies = 
		parseBooleanProperty(
		    noLocalCopies, 
		    "com.ibm.CORBA.iiop.noLocalCopies", 
		    p, 
		    methodName + ":1932");
	}
    }
    
    /**
     * In an applet the bootstrap host defaults to the applet code base host, otherwise to this
     * machine's address.
     */
    private String defaultBootstrapHost() {
        return isRunningInApplet
            ? appletHost
            : defaultLocalHost();
    }
    
    private int defaultBootstrapPort() {
	return defaultInitialServicesPort;
    }

    private String defaultLocalHost() {
	try {
	    // Returns the numeric address, not a host name. Failure to resolve the local host is fatal
	    // to ORB init and raises INTERNAL.
	    return InetAddress.getLocalHost().getHostAddress();
	}
	catch (Exception e) {
	    Trc.ffdc(e, CLASS, "defaultLocalHost:1964");
	    throw new INTERNAL("defaultLocalHost:" + e.toString(), 
			       1229124995,
			       CompletionStatus.COMPLETED_NO);
	}
    }
    
    /**
     * Works on a SourcedProperties view so every trace line can name where a value came from. RAS
     * and debug settings are handled first so the rest of the parsing is traced.
     */
    private void parseProperties (Properties origProps) {
        SourcedProperties p = toSourcedProperties(origProps);
        
        // Set up the RAS manager as early as possible; a RasManager is
        // only used when output does not go to stderr/stdout.
        String prop = p.getProperty("com.ibm.CORBA.Debug.Output");
        String rasMgr = null;
        if (!("stderr".equals(prop) || "stdout".equals(prop))) {
            rasMgr = p.getProperty("com.ibm.CORBA.RasManager");
        }
        initializeORBRas(rasMgr, isRunningInApplet);
        
        // Process debug property and related params
	final String debugProperty = parseDebugProperties(p);
	final String methodName = "parseProperties";

	// Version logging runs after the debug settings and before the buffered trace is flushed.
	Version.logVersions();
	Version.checkVersions();
        
        // traceBuffer is no longer needed
        traceBufferedTrace();

        if (Trc.enabled()) {
            Trc.info("ORB.init call sequence: ", Trc.stack("org.omg.CORBA.ORB.init"), CLASS, "parseProperties:2032");
            checkForUnimplementedProperties(p);
        }
       
        BuiltinPropertyManager.IntParser ip = orbPropMgr.intParser;

        traceDebugProperties(p, debugProperty, methodName + ":2044");

	// Deprecated names are mapped to the new names before those new names are parsed.
	checkForDeprecatedProperties(p);
	
        // General start-up parameters.
        serverKeepAlive = 
	    parseBooleanProperty(
		serverKeepAlive, 
		"com.ibm.CORBA.EnableServerKeepAlive",
		p,
		methodName + ":2053");

	codebaseURLEnabled =
	    parseBooleanProperty(
		codebaseURLEnabled, 
		"com.ibm.CORBA.CodebaseURLEnabled",
		p,
		methodName + ":2056");
	isSINOClient =
	    parseBooleanProperty(
		isSINOClient, 
		"com.ibm.CORBA.SINOClient",
		p,
		methodName + ":2061");
        // Cast to byte after bounded parsing; the range is 1 to the starting value 2.
        maxGIOPMinor = 
        (byte) ip.boundedValueOf(p, "com.ibm.CORBA.MaxGIOPMinor",
                                 1, maxGIOPMinor, maxGIOPMinor, 
                                 methodName + ":2067", false);
        ORBInitialHost 
            = parseStringProperty(p, "com.ibm.CORBA.BootstrapHost", 
                                  defaultBootstrapHost(), 
                                  methodName+":2073");
        ORBInitialPort
            = ip.valueOf(p, "com.ibm.CORBA.BootstrapPort", 
                         defaultBootstrapPort(), 
                         methodName+":2077");

        // InitialReferencesURL is parsed after SINOClient, which decides whether the URL is
        // accepted at all.
        parseLocalHost(p);

        parseListenerPort(p);

        parseInitialReferencesURL(p);

        parseORBCharEncoding(p);
        if (Trc.enabled())
            traceCharEncoding();

        parseORBWCharDefault(p);
	
        clientCallback = 
	    parseBooleanProperty(
		clientCallback, 
		"com.ibm.CORBA.enableClientCallbacks",
		p,
		methodName + ":2091");
        
        useLocateRequest = 
	    parseBooleanProperty(
		useLocateRequest, 
		"com.ibm.CORBA.enableLocateRequest",
		p,
		methodName + ":2095");
        
        noLocalInterceptors = 
	    parseBooleanProperty(
		noLocalInterceptors, 
		"com.ibm.CORBA.NoLocalInterceptors",
		p,
		methodName + ":2099");
        
        bufferSize = 
            ip.boundedValueOf(p, "com.ibm.CORBA.BufferSize",
                              24, Integer.MAX_VALUE, bufferSize,
                              "bytes", methodName+":2103", false);
        // A fragment size of 0 turns off fragmentation
        if ("0".equals(p.getProperty("com.ibm.CORBA.FragmentSize"))) {
            fragmentSize = 0;
        } else {
            // Accepted values must lie between 64 and Integer.MAX_VALUE and be a multiple of 8;
            // otherwise the current size is the fallback.
            fragmentSize = 
                ip.boundedMultipleValueOf(p, "com.ibm.CORBA.FragmentSize",
                                          64, Integer.MAX_VALUE, fragmentSize, 8,
                                          "bytes", methodName+":2112", false);
        }
        
        outputBufferListSize = ip.valueOf(p, "com.ibm.CORBA.MaxBufferPoolSize", 
                                          outputBufferListSize, methodName+":2118");

        // Lower bound is the CDRWriter default, so a smaller large-data buffer than the normal
        // buffer cannot be configured.
        largeDataBufferSize = 
            ip.boundedMultipleValueOf(p, "com.ibm.CORBA.LargeDataBufferSize",
                                      CDRWriter.getDefaultBufferSize(), 
                                      Integer.MAX_VALUE,largeDataBufferSize, 8,
                                      "bytes", methodName+":2125", false);

        outputLargeDataBufferListSize = 
            ip.boundedValueOf(p, "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 
                              1, Integer.MAX_VALUE, outputLargeDataBufferListSize,
                              methodName+":2130", true);

	//
        // Set request retry counts and delays for local retries.
	//
	requestRetriesCount = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.requestRetriesCount",
			      1, MAX_RETRY_COUNT, requestRetriesCount,
			      methodName+":2135", false);
	// Retry count is bounded 1–10 and the delay 0–60000 ms.
	requestRetriesDelay = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.requestRetriesDelay",
			      0, MAX_RETRY_DELAY, requestRetriesDelay,
			      "ms", methodName+":2140", false);

	//
	// Set request, locate and fragment timeouts.
	//
	requestTimeout = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.RequestTimeout", 
			      0, MAX_REQUEST_TIMEOUT, requestTimeout,
			      "s", methodName+":2145", false);
	locateRequestTimeout = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.LocateRequestTimeout",
			      0, MAX_LOCATE_REQUEST_TIMEOUT, locateRequestTimeout,
			      "s", methodName+":2151", false);
	fragmentTimeout = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.FragmentTimeout", 
	                      0, MAX_FRAGMENT_TIMEOUT, fragmentTimeout,
			      "s", methodName+":2157", false);

	connectTimeout = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.ConnectTimeout",
			      0, MAX_CONNECT_TIMEOUT, connectTimeout,
			      "s", methodName+":2162", false);

	// ORBServerId is not parsed in applets, so serverId stays -1 there.
	if (!isRunningInApplet) {
	serverId = 
	    ip.boundedValueOf(p, "org.omg.CORBA.ORBServerId",
			      -1, Integer.MAX_VALUE, serverId,
			      methodName+":2169", true);
	}

	connectionMultiplicity = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.ConnectionMultiplicity",
			      1, Integer.MAX_VALUE, connectionMultiplicity, 
			      methodName+":2175", true);

	highWaterMark = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.MaxOpenConnections",
			      MIN_HIGH_WATER_MARK, Integer.MAX_VALUE, highWaterMark, 
			      methodName+":2181", false);

	// The low mark is bounded by the already-parsed high mark, and its fallback is clamped too.
	// Example: MaxOpenConnections=50 with no MinOpenConnections gives min(100, 50) = 50.
	lowWaterMark = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.MinOpenConnections", 
			      0, highWaterMark, Math.min(lowWaterMark, highWaterMark), 
			      methodName+":2187", false);

	parseServerSocketQueueDepth(p, ip);
	
	addressingDisposition = 
	    (short) ip.boundedValueOf(p, "com.ibm.CORBA.GIOPAddressingDisposition", 
				      0, 0x2, addressingDisposition, 
				      methodName+":2194", true);

	cbSupported = 
	    parseBooleanProperty(
		cbSupported, 
		"com.ibm.CORBA.SendingContextRunTimeSupported", 
		p, 
		methodName+":2199");

	// Unrecognised DynamicStubs values trace an error and give index 0 (false).
	proxyStubs = 
	    parseStringPropertyIndex(
		p, "com.ibm.CORBA.DynamicStubs", 
		new String[] { "false", "true", "always" }, 
		0, false, methodName+":2204");
        
        parseThreadPoolSettings(p,ip);

	tpTimeOut = 
	    ip.boundedValueOf(p, "com.ibm.CORBA.ThreadPool.InactivityTimeout", 
			      -1, Integer.MAX_VALUE, tpTimeOut,
			      "ms", methodName+":2214", false);

	// True only when the value is "always"; "once", absent and invalid all map to once.
	alwaysSendConnectionContexts = 
	    1==parseStringPropertyIndex(p, "com.ibm.CORBA.SendConnectionContexts", 
	                                new String[] {"once", "always"},
	                                0, false, methodName+":2219");

	alwaysUseOMG4796 = 
	    parseBooleanProperty(
		alwaysUseOMG4796,
		"com.ibm.CORBA.AlwaysUseOMG4796",
		p,
		methodName+":2223");

        useOMG5689 = 
        parseBooleanProperty(
                            useOMG5689, 
                            "com.ibm.CORBA.UseOMG5689", 
                            p,
                            methodName+":2227");

        // The mode set here can still be replaced by decideTransportMode when transport or channel
        // plugins are configured.
        parseTransportMode(p); // must occur before transports are set up
            
	allowUserInterrupt = 
	    parseBooleanProperty(
		allowUserInterrupt,
		"com.ibm.CORBA.AllowUserInterrupt",
		p,
		methodName+":2233");

	// Only a true DisableOMG3681 changes anything; false leaves both wchar flags as they were.
	if (parseBooleanProperty(
	         false,
	         "com.ibm.CORBA.DisableOMG3681",
	         p,
	         methodName+":2236")) {
	    enableWCharReceive = true;
	    enableWCharSend = true;
	}

        orbId = parseStringProperty(p, "org.omg.CORBA.ORBId",
				    null, methodName+":2242");

	// Parsed after LocalHost and ListenerPort so the first listen endpoint can override both.
	parseListenEndpoints(p);
        
	noProprietaryActivation = 
	    parseBooleanProperty(
		noProprietaryActivation,
		"org.omg.CORBA.ORBNoProprietaryActivation",
		p,
		methodName+":2248");
        
	useHarmonyClassLibrary = 
	    parseBooleanProperty(
		useHarmonyClassLibrary,
		"com.ibm.CORBA.UseHarmonyClassLibrary",
		p,
		methodName+":2252");

        // Marks CommTrace as dynamic in the sourced properties.
        p.setDynamicProperty("com.ibm.CORBA.CommTrace");
        
        interop.readProperties();

        //Check for unused properties
        traceUnparsedProperties(p);
    }

    /**
     * Wraps plain Properties with an "[unknown]" source label; an existing SourcedProperties is
     * used as is.
     */
    private SourcedProperties toSourcedProperties(Properties p) {
	SourcedProperties sp;
	if (p instanceof SourcedProperties) {
	    sp = (SourcedProperties)p;
	} else {
	    sp = new SourcedProperties(p,"[unknown]");
	}
	return sp;
    }
    
    /**
     * Traces every property present but never read during parsing, which helps spot misspelt
     * names.
     */
    private void traceUnparsedProperties(SourcedProperties p) {
	for (String s : (Set<String>) p.getUnusedProperties()) {
    	    Trc.info("The following property was not parsed during ORB init: ", s, CLASS, "traceUnusedProperties:2294");
	}
    }

    private final String debugPropName = "com.ibm.CORBA.Debug";
    private final String outputPropName = "com.ibm.CORBA.Debug.Output";
    private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";

    /**
     * Parse the debug properties and switch the loggers accordingly.
     * Returns the resulting debug setting for tracing.
     */
    private String parseDebugProperties(SourcedProperties p) {
 	// If trace is already on from an earlier ORB, this ORB turns debug on without changing the
 	// loggers or applying Output and HidePropertyValues.
 	if (Trc.enabled()) {
	    debug = true;
 	    return "true (already enabled by an earlier ORB)";
	}
        
        String debugSetting = Boolean.toString(debug);
        
        // required=true keeps the index parse from tracing an error for boolean values, which the
        // default branch handles instead. "trace" enables only the trace logger, "message" only
        // the message logger, and a true boolean both.
        switch (  
          parseStringPropertyIndex(p, "com.ibm.CORBA.Debug", 
                    new String[] { "trace", "message" }, -1, true, 
                    "parseDebugProperties:2340")
        ) {
            case 0: // trace
                debugSetting = "trace";
                debug = true;
                Trc.logger().setLogging(true);
                Trc.msgLogger().setLogging(false);
                break;
            case 1: // message
                debugSetting = "message";
                debug = true;
                Trc.logger().setLogging(false);
                Trc.msgLogger().setLogging(true);
                break;
            default:
                debug = parseBooleanProperty(debug, "com.ibm.CORBA.Debug", 
                                              p, "parseDebugProperties:2357");            
                if (debug) {
                    debugSetting = "true";
                    Trc.logger().setLogging(true);  
                    Trc.msgLogger().setLogging(true);
                }
        }
        
        // The output destination is applied to both loggers whenever the property is present, even
        // with debug off.
        String prop = p.getProperty(outputPropName);
        if (prop != null) {
            Trc.logger().setLoggingOutput(prop);
            Trc.msgLogger().setLoggingOutput(prop);
        }
            
        // Property values to hide in trace.
        prop = p.getProperty(hpvPropName);
        if (prop != null) {
            StringTokenizer hiddenNames = new StringTokenizer(prop, ",");
            while (hiddenNames.hasMoreElements()) {
                orbPropMgr.addHiddenProperty((String)(hiddenNames.nextElement()));
            }
        }
        
	return debugSetting;
    }

    /**
     * Traces the effective debug setting with its source when set, or as a default; Output and
     * HidePropertyValues are traced only when present.
     */
    private void traceDebugProperties(SourcedProperties p, String debugProp, String location) {
        String propValue = p.getProperty(debugPropName);
        String source = p.getSource(debugPropName);
        if (propValue != null) {
            orbPropMgr.traceProperty(debugPropName, debugProp, 
                    source, location);            
        } else {
            orbPropMgr.traceProperty(debugPropName, debugProp,
                    location);            
        }
        propValue = p.getProperty(outputPropName);
        source = p.getSource(outputPropName);
        if (propValue != null) {
            orbPropMgr.traceProperty(outputPropName, propValue, 
                                     source, location);            
        }
        
        propValue = p.getProperty(hpvPropName);
        source = p.getSource(hpvPropName);
        if (propValue != null) {
            orbPropMgr.traceProperty(hpvPropName, propValue, 
                                     source, location);            
        }
    }
 
    /**
     * Flush and clear the trace buffered before the ORB loggers existed.
     */
    private static synchronized void traceBufferedTrace() {
	// Static and synchronized because the buffer is shared by every ORB. The buffer is replayed
	// only when trace is enabled, and is dropped either way.
	Trc.begin(CLASS, "traceBufferedTrace:2427");
	if (traceBuffer != null ) {
	    if (Trc.enabled()) {
		traceBuffer.traceTo(Trc.logger());
            }
	    traceBuffer.clear(); // discard
	    traceBuffer = null; 
	}
        Trc.complete(CLASS, "traceBufferedTrace:2436");
    }
    
    /**
     * Parse ServerSocketQueueDepth; a non-zero value has a lower limit of 50.
     */
    private void parseServerSocketQueueDepth(SourcedProperties p, BuiltinPropertyManager.IntParser ip)   {
	
        // Example: a depth of 20 is replaced by a second parse bounded at 50, with 20 passed as
        // the fallback; a depth of 0 or of 50 and above is kept.
        queueDepth = 
            ip.valueOf(p, "com.ibm.CORBA.ServerSocketQueueDepth", 
                       queueDepth, "parseServerSocketQueueDepth:2453");
        
	if ((queueDepth != 0) && (queueDepth < MIN_SOCKET_QUEUE_DEPTH)) {
	    
	    queueDepth = 
		ip.boundedValueOf(p, "com.ibm.CORBA.ServerSocketQueueDepth", 
		           MIN_SOCKET_QUEUE_DEPTH, Integer.MAX_VALUE, 
		           queueDepth,
		           "parseServerSocketQueueDepth:2459", 
		           false);
	}
    }
    
    /**
     * Tells caller if Server keep alive has been turned on
     */
    public boolean getServerKeepAlive() {
	
	// Traces the caller's stack on each call when trace is enabled.
	final String methodName = "getServerKeepAlive";
	
	if (Trc.enabled()) 
	    Trc.info("ORB.getServerKeepAlive call stack: ", Trc.stack("ORB.getServerKeepAlive"), CLASS, methodName+":2470");
	return serverKeepAlive;
    }

    /**
     * Parse the thread pool settings.
     */
    private void parseThreadPoolSettings (SourcedProperties p, BuiltinPropertyManager.IntParser ip) {
        // IsGrowable is parsed first because the zero-maximum check below depends on it.
        tpIsGrowable = parseBooleanProperty(tpIsGrowable,
                                            "com.ibm.CORBA.ThreadPool.IsGrowable",
                                            p, "parseThreadPoolSettings:2490");

        int oldValue = tpMaxSize;
        tpMaxSize = ip.boundedValueOf(p, "com.ibm.CORBA.ThreadPool.MaximumSize", 
                                      0, Integer.MAX_VALUE, tpMaxSize, 
                                      "parseThreadPoolSettings:2496", true);
        tpMinSize = ip.boundedValueOf(p, "com.ibm.CORBA.ThreadPool.MinimumSize", 
                                      0, Integer.MAX_VALUE, tpMinSize, 
                                      "parseThreadPoolSettings:2502", true);
        // Example: MaximumSize=0 with IsGrowable=false restores the earlier maximum; with
        // IsGrowable=true the zero stands.
        if (tpMaxSize == 0 && ! tpIsGrowable) {
            tpMaxSize = oldValue;
            Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when " +
                       "com.ibm.CORBA.ThreadPool.IsGrowable" +
                       "is false. Property set to default (" + oldValue + ").",
                     CLASS, "parseThreadPoolSettings:2508");
        }
        // Example: MinimumSize=10 and MaximumSize=5 lower the minimum to 5.
        if (tpMinSize > tpMaxSize) {
            oldValue = tpMinSize;
            tpMinSize = tpMaxSize;            
            Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be " + oldValue +
                     " as this is larger than com.ibm.CORBA.ThreadPool.MaximumSize. " +
                       "Property set to maximum (" + tpMaxSize + ").",
                     CLASS, "parseThreadPoolSettings:2516");
        }
    }

    /**
     * Check for overridden WCharDefault settings. 
     */         
    private void parseORBWCharDefault(SourcedProperties p) {
	// Values other than UCS2 and UTF16 (any case) are ignored without a trace, leaving the
	// defaults.
	final String methodName = "parseORBWCharDefault";

	String propValue = p.getProperty("com.ibm.CORBA.ORBWCharDefault");
        String source = p.getSource("com.ibm.CORBA.ORBWCharDefault");
        
	if (propValue != null) {
	    if (propValue.equalsIgnoreCase("UCS2")) {
		wcharDefault = 65792;
		wcharEncoding = wcharDefault;

                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault",
                        propValue, "UCS2 (Unicode)",
                        source, methodName + ":2535", 
                        "0x" + Integer.toHexString(wcharDefault));
	    } else if (propValue.equalsIgnoreCase("UTF16")) {
		wcharDefault = com.ibm.rmi.CodeSetComponentInfo.UTF16;
		wcharEncoding = wcharDefault;

                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault",
                        propValue, "UTF16",
                        source, methodName + ":2540", 
                        "0x" + Integer.toHexString(wcharDefault));
	    }
	}
    }


    /**
     * Check for an overridden char encoding. Unrecognized values, and the
     * UCS2/UTF16 code sets, fall back to UTF8.
     */
    private void parseORBCharEncoding(SourcedProperties p) {
	// A zero result from the Java-encoding mapping, or a result equal to either wide code set
	// value used by parseORBWCharDefault, is rejected and UTF8 is used instead.
	final String methodName = "parseORBCharEncoding";

	String propValue = p.getProperty("com.ibm.CORBA.ORBCharEncoding");
        String source = p.getSource("com.ibm.CORBA.ORBCharEncoding");
        
	if (propValue != null) {
            charEncoding 
                = CodeSetMapping.mapFromJavaEncoding(propValue);
                
            if ( (charEncoding == 0) 
                 || (charEncoding == 65792) 
                 || (charEncoding == com.ibm.rmi.CodeSetComponentInfo.UTF16) ) {

                orbPropMgr.tracePropertyError(
                    "com.ibm.CORBA.ORBCharEncoding", propValue,
                    "UTF8", source, methodName + ":2563", 
                    "Unrecognized ORBCharEncoding specified");

                charEncoding = com.ibm.rmi.CodeSetComponentInfo.UTF8;
            } else {
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding",
                                         propValue, source, methodName+":2567");                
            }
	} else {
            // With no property, the current native code set is traced under its Java encoding
            // name.
            String ce = CodeSetMapping.mapToJavaEncoding(charEncoding);
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding",
                                     ce, methodName+":2572");
	}
    }
    
    /**
     * Parse the InitialReferencesURL property, if present. It is not
     * compatible with SINOClient=true.
     */
    private void parseInitialReferencesURL(SourcedProperties p) {
	// With SINOClient true, which is the default, a configured URL is reported as an error and not
	// stored.
	final String methodName = "parseInitialReferencesURL";

	String propValue = p.getProperty("com.ibm.CORBA.InitialReferencesURL");
        String source = p.getSource("com.ibm.CORBA.InitialReferencesURL");
        
	if (propValue != null) {
	    if (isSINOClient()){
                orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", 
                             propValue, "", source, 
			     methodName + ":2591", 
			     "not compatible with com.ibm.CORBA.SINOClient=true");
	    } else {
		try {
		    URL serviceURL = new URL(propValue); 
		    initialReferenceClient.setServicesURL(serviceURL);
                    orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL",
                                             propValue, serviceURL.toString(),
                                             source, methodName+":2599");                                             
		} catch (IOException e) {        
                    orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL",
                                             propValue, "n/a",
                                             source, methodName+":2602", "exception - see below");
                                             
		    Trc.ffdc(
		    e,
		    CLASS, methodName + ":2603");
		}
	    }
	}
    }

    /**
     * Parse the TransportMode property, if present. If absent or invalid,
     * the mode is decided from the plugin configuration.
     */
    private void parseTransportMode (SourcedProperties p) {
	// Invalid values keep the current mode and leave the choice to decideTransportMode; an absent
	// property traces the policy default.
	final String methodName = "parseTransportMode";

	String propValue = p.getProperty("com.ibm.CORBA.TransportMode");
        String source = p.getSource("com.ibm.CORBA.TransportMode");
        
        if (propValue != null) {
	    if (propValue.equals(TransportPolicy.CFW.toString())) {
		transportPolicy.setMode(TransportPolicy.CFW);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode",
                                         propValue, source, methodName+":2624");                                         
	    } else if (propValue.equals(TransportPolicy.PLUGGABLE.toString())) {
		transportPolicy.setMode(TransportPolicy.PLUGGABLE);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode",
                                         propValue, source, methodName+":2628");                                         
            } else {
                Trc.ffdc(
                    "Invalid value (" + propValue + 
                    ") given for com.ibm.CORBA.TransportMode - will try to " +
                    "determine mode from plugin initialization.",
                    CLASS, methodName + ":2633");
            }
        } else {
            String msg = TransportPolicy.DEFAULT.toString() +
                         " (subject to plugin initialization)";
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode",
                                     msg, methodName + ":2638");
        }
    }    


    /**
     * Parse the LocalHost property; defaults to the local host address.
     */
    private void parseLocalHost(SourcedProperties p) {
	// Setting LocalHost clears usingDefaultLocalHost, which getUserSpecifiedLocalHost and
	// parseListenEndpoints read.
	final String methodName = "parseLocalHost";

	String localHost = p.getProperty("com.ibm.CORBA.LocalHost");
        String source = p.getSource("com.ibm.CORBA.LocalHost");
        
	if (localHost != null) {
	    ORBServerHost = localHost;
	    usingDefaultLocalHost = false;

            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", localHost, 
                                     ORBServerHost, source, methodName+":2657");                                     
	} else {
            ORBServerHost = defaultLocalHost();
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost,
                                     methodName+":2662");
	}
    }
    
    /**
     * Parse the ListenerPort property; defaults to a system assigned port.
     */
    private void parseListenerPort(SourcedProperties p) {
	// A non-numeric value is traced as an error and leaves port 0 with the default flag still set,
	// so no early transport initialisation happens.
	final String methodName = "parseListenerPort";
        String defaultPort = "system assigned";
        
	String serverPortStr = p.getProperty("com.ibm.CORBA.ListenerPort");
        String source = p.getSource("com.ibm.CORBA.ListenerPort");
        
	if(serverPortStr != null) {
	    try {
		ORBServerPort = Integer.parseInt(serverPortStr);
		usingDefaultListenerPort = false;
                orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort",
                                         serverPortStr,
                                         Integer.toString(ORBServerPort),
                                         source, methodName+":2683");                                         
	    } catch (NumberFormatException e){
                orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort",
                                              serverPortStr, defaultPort,
                                              source, methodName+":2686",
                                              "exception - see below");
		Trc.ffdc(e, CLASS, methodName + ":2687");
	    }
	} else {
            orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", defaultPort,
                                     methodName+":2690");
	}
    }

    /**
     * Parse ORBListenEndpoints. Only the first endpoint is used; its host
     * and port override LocalHost and ListenerPort.
     */
    private void parseListenEndpoints(SourcedProperties p) {
	// Only the first comma-separated endpoint is used; any others are noted and dropped. Example:
	// "h1:900,h2:901" sets host h1 and port 900.
	final String methodName = "parseListenEndpoints";
        final String MULTIPLE_LISTENING_PORTS = 
                     "org.omg.CORBA.ORBListenEndpoints currently only uses the " +
                     "first specified endpoint. All other endpoints will be " +
                     "discarded.";

	String prop = p.getProperty("org.omg.CORBA.ORBListenEndpoints");
        String source = p.getSource("org.omg.CORBA.ORBListenEndpoints");
        
	if (prop != null) {
	    String[] hostports = prop.split(",");
	    
	    if (hostports.length > 1) {
		Trc.ffdc(MULTIPLE_LISTENING_PORTS, CLASS, "parseListenEndpoints2711");
	    }

	    IIOPAddrImpl aHostPort = null;
	    
	    try {
		aHostPort = new IIOPAddrImpl(hostports[0]);
		String host = aHostPort.getHost();

		// An empty or missing host leaves ORBServerHost from LocalHost or the local address.
		if (host != null && !host.equals("")) {
		    ORBServerHost = host;
		    if (!usingDefaultLocalHost) {
                        Trc.ffdc("com.ibm.CORBA.LocalHost was specified as was the host " +
                                 "part of org.omg.CORBA.ORBListenEndpoints. The latter, "+
                                 "CORBA-defined property overrides the former, so " +
                                 "localhost will be set to " + ORBServerHost + "\".",
                                 CLASS, "parseListenEndpoints:2722");
                    } else {
			usingDefaultLocalHost = false;
		    }
		}
		
		// The port changes only when the endpoint gave one explicitly.
		if (! aHostPort.usingDefaultPort()) {
		    ORBServerPort = aHostPort.getPort();
		    if (!usingDefaultListenerPort) {
                        Trc.ffdc("com.ibm.CORBA.ListenerPort was specified as was the port " +
                                 "in org.omg.CORBA.ORBListenEndpoints. The latter, "+
                                 "CORBA-defined property overrides the former, so " +
                                 "the listener port will be set to " +
                                 ORBServerPort + "\".",
                                 CLASS, "parseListenEndpoints:2732");
		    } else {
			usingDefaultListenerPort = false;
		    }
		}
	    }
	    catch (BAD_PARAM e) {
		Trc.ffdc(e, CLASS, "parseListenEndpoints:2739");
	    }
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", prop,
                                     ORBServerHost+":"+ORBServerPort,
                                     source, methodName+":2742",
                                     "ORBServerHost=" + ORBServerHost + ", " +
                                     "ORBServerPort=" + ORBServerPort);                                     
	} else {
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints",
                         "Host = " + ORBServerHost + ", " +
                         "Port = system assigned",
                                     methodName+":2748");
	}
    }

	/**
	 * Trace the native code sets in use.
	 */
    private void traceCharEncoding () {
          // Logged at warning level so the code sets appear even when only messages are enabled.
          Trc.warn(  "ORB Native Codeset (char) = ",
                        CodeSetMapping.mapToJavaEncoding(charEncoding),
                        " (", Trc.hex(charEncoding), ")", CLASS, "traceCharEncoding:2763");
          Trc.warn (  "ORB Native Codeset (wchar) = ",
                        CodeSetMapping.mapToJavaEncoding(wcharEncoding),
                        " (", Trc.hex(wcharEncoding), ")", CLASS, "traceCharEncoding:2766");
    }


    /**
     * Case-insensitive full matches; for example "On" and "ENABLED" are true, "Disable" is false,
     * and "1" matches neither.
     */
    private final String trueValues = "(?i)(true|yes|on|enable|enabled)";
    private final String falseValues = "(?i)(false|no|off|disable|disabled)";
    private static final int maxObjectURLIterations = 2;

    /**
     * Parse a boolean property, accepting several spellings of true and
     * false.
     * 
     * @param value The current value; kept if the property is missing or
     * cannot be read as a boolean.
     * @param name The property name.
     * @return the parsed value, or the current value.
     */ 
    private boolean parseBooleanProperty(
	    boolean value, String name, SourcedProperties props, String where) {

	// An unrecognised value keeps the passed-in value and traces an error; an absent one traces
	// the current value as the default.
	String val = props.getProperty(name);
        String source = props.getSource(name);
	boolean result = value;

	if (val != null) { 
	    if (val.matches(trueValues)) {
		result = true;
                orbPropMgr.traceProperty(name, val, String.valueOf(result), source, where);
	    } else if (val.matches(falseValues)) {
		result = false;
                orbPropMgr.traceProperty(name, val, String.valueOf(result), source, where);
	    } else {
		orbPropMgr.tracePropertyError(name, val, String.valueOf(result), source, where, "value could not be identified as a boolean");
	    }
	} else {
            orbPropMgr.traceProperty(name, String.valueOf(result), where);
	}
	return result;
    }
    
    /**
     * Returns defaultValue, possibly null, when the property is absent.
     */
    String parseStringProperty(SourcedProperties props, String name, 
                                       String defaultValue, String where) {
        String val = props.getProperty(name);
        String source = props.getSource(name);
        
        if (val != null) {
            orbPropMgr.traceProperty(name, val, source, where);
        } else {
            val = defaultValue;
            orbPropMgr.traceProperty(name, defaultValue,  where);           
        }
        return val;
    }
    
    /**
     * Return the index of the first value matching the property value
     * (ignoring case), or defaultIndex if the property is absent or
     * matches none.
     *
     * @param   props   ORB Properties
     * @param   name    Name of the property
     * @param   values  The accepted values
     * @param   defaultIndex    Returned if no value matched
     * @param   required        If true, no error is traced for an
     *                          unmatched value.
     */
    int parseStringPropertyIndex(SourcedProperties props, String name, 
            String[] values, int defaultIndex, boolean required, 
            String where) {
	// Matching ignores case and returns the first match. An unmatched value returns defaultIndex
	// and traces an error unless required is set. An absent property traces the default only when
	// defaultIndex is above 0 and inside the array.
	assert(values != null && values.length > 0);
	
	String val = props.getProperty(name);
        String source =  props.getSource(name);
	String defAsString = "(default)";

	if (defaultIndex > 0 && defaultIndex < values.length) {
	    defAsString = values[defaultIndex];
	}
	
	if (val != null) {
	    for (int i = 0; i < values.length; i++) {
		if (values[i].equalsIgnoreCase(val)) {
		    orbPropMgr.traceProperty(name, val, source, where);
		    return i;
		}
	    }
	    if (! required) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
		    if (i != 0) sb.append (" | ");
		    sb.append(values[i]);
		}
                orbPropMgr.tracePropertyError(name, val, defAsString, 
			source, where,
                        "property should be one of: " + sb.toString());
	    }
	} else {
	    if (!"(default)".equals(defAsString)) {
                orbPropMgr.traceProperty(name, defAsString, where);
	    }
	}
	return defaultIndex;
    }
    
    protected String getORBInitialHost ()    { return ORBInitialHost; }
    
    protected int getORBInitialPort ()      { return ORBInitialPort; }
    
    public int getCharEncoding() {
        return charEncoding;
    }
    
    public int getWCharEncoding() {
        return wcharEncoding;
    }

    public int getWCharDefault() {
	return wcharDefault;
    }

    public String getORBServerHost() {
        return ORBServerHost;
    }
    
    protected int getBufferSize() {
        return bufferSize;
    }
    
    /**
     * Determines if client callbacks are enabled
     */
    public boolean getClientCallback() {
        return clientCallback;
    }    

    protected int getFragmentSize() {
        return fragmentSize;
    }
    
    public BufferPool getBufferPool() {
        return bufferPool;
    }
    
    public BufferPool getLargeDataBufferPool() {
        return largeDataBufferPool;
    }

    public int getLargeDataBufferSize () {
        return largeDataBufferSize;
    }
    
    /*
     * returns the size of the queue for pending connections on the server
     * socket.
     */
    protected int getSocketQueueDepth() {
        return queueDepth;
    }
    
    /**
     * @return true if the user requested proxy stubs
     */
    public boolean useProxyStubs() {
        // true or always both enable proxy stubs.
        return (proxyStubs > 0);
    }

    /**
     * @return true if the user requested that proxy stubs
     * always be used.
     */
    public boolean forceProxyStubs() {
        // Only "always" forces proxy stubs.
        return (proxyStubs > 1);
    }
    
    protected boolean getAlwaysUseOMG4796() {
        return alwaysUseOMG4796;
    }
    
    /**
     * @return true if OMG 5689 is in operation
     */
    public boolean getUseOMG5689() {
    	return useOMG5689;
    }
    
    
    /**
     * Whether user ORB interrupts should be honoured.
     */
    protected boolean getAllowUserInterrupt() {
	return allowUserInterrupt;
    }

    /**
     * @return true if the UseHarmonyClassLibrary property is set to true.
     */
    public boolean getUseHarmonyClassLibrary() {
        return useHarmonyClassLibrary;
    }

    /**
     * Returns the host part of the applet's code base URL.
     */
    protected String getAppletHost () {
        return appletHost;
    }
    
    /**
     * Returns the code base URL of the applet.
     */
    protected URL getAppletCodeBase() {
        return appletCodeBase;
    }
    
    /**
     * Stream creation is left to the subclass's newOutputStream.
     */
    public OutputStream create_output_stream () {
        checkState();
        return newOutputStream();
    } 
    
    /**
     * Builds a colocated stream that reports fragments to the observer and uses the given class
     * loader.
     */
    public org.omg.CORBA_2_3.portable.OutputStream create_colocated_outputstream(
        FragmentObserver fragmentReceiver, ClassLoader appClassLoader) {
        checkState();
        return newOutputStream(fragmentReceiver, appClassLoader);
    }

    /**
     * Packs the ORB major and minor version into one int through PartnerVersionUtil.
     */
    public int getPartnerVersion() {
        return PartnerVersionUtil.pack(
		PartnerVersionUtil.getORB_MAJOR(), 
		PartnerVersionUtil.getORB_MINOR());
    }

    /**
     * Returns the extended partner version flags, computed once.
     */
    public short getPartnerExtended() {
	// Bits are ORed once and cached. Example: cached request contexts plus CFW give 1|2 = 3;
	// adding client callbacks gives 7. Because it is cached, later changes to these settings are
	// not reflected.
	if (extendedVersionId == -1) {
	    extendedVersionId = 0;
	    if (requestContextsAreCached()) {
		extendedVersionId |= 1;
            }
	    if (useCFW()) {
		extendedVersionId |= 2;
            }
	    if (getUseHarmonyClassLibrary()) {
		extendedVersionId |= 0x1000;
            }
	    if (clientCallback) {
                extendedVersionId |= 4;
            }
	}
	return extendedVersionId;
    }
    
    /**
     * Tell caller if request contexts can be cached between requests.
     */
    protected boolean requestContextsAreCached() {
	// False only when the runtime class's package starts with the excluded prefix; every other
	// subclass reports true.
	String name = getClass().getName();
	if (name.startsWith("com.ibm.cics")) {
	    return false;
        } else {
	    return true;
        }
    }
    
    /**
     * Built once. The encapsulation holds the endian flag, the extended flags as a ushort and the
     * packed version as a ulong, and is wrapped in a service context; the stream buffer is
     * released after copying.
     */
    protected ServiceContext getPartnerServiceCtx() {
        if (partnerVersionCtx == null) {
            CDROutputStream cos = newOutputStream();
	    cos.putEndian();
	    cos.write_ushort(getPartnerExtended());
	    cos.write_ulong(getPartnerVersion());
            partnerVersionCtx = new com.ibm.rmi.ServiceContext(
                    1229081874, cos.toByteArray());
            cos.releaseBuffer();
        }
        return partnerVersionCtx;
    }

    /**
     * Returns the native code set component, created on first use.
     */
    protected CodeSetComponentInfo getCodeSetComponentInfo() {
	
        // Created from the encodings current at the first call and reused afterwards.
        if (nativeCodeset == null) {
            nativeCodeset = 
		new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(),
		                                     getWCharEncoding());
        }
        return nativeCodeset;
    }

    protected String[] getArguments() {
        return arguments;
    }

    /**
     * @exception org.omg.CORBA.NO_IMPLEMENT   not implemented
     */        
    public Current get_current() {
        throw new NO_IMPLEMENT("get_current() not implemented", 
                               1229125922, 
                               CompletionStatus.COMPLETED_NO);
    } 

    public int getRequestRetriesCount() {
	return requestRetriesCount;
    }
    
    public int getRequestRetriesDelay() {
	return requestRetriesDelay;
    }
    
    /**
     * Timeout accessors; values are returned in milliseconds.
     */
    public int getRequestTimeout() {
	// Stored in seconds, returned in milliseconds: a 30 s RequestTimeout returns 30000.
	return requestTimeout * 1000;
    }

    public int getLocateRequestTimeout() {
	return locateRequestTimeout * 1000;
    }
    
    public int getFragmentTimeout() {
	return fragmentTimeout * 1000;
    }

    public int getConnectTimeout() {
	return connectTimeout * 1000;
    }
    
    public boolean getLocateRequest() {
	return useLocateRequest;
    }

    public boolean noLocalInterceptors() {
	return noLocalInterceptors;
    }

    public boolean noLocalCopies() {
	return noLocalCopies;
    }

    public boolean getCbSupported() {
	return cbSupported;
    }
    
    public boolean getCodebaseURLEnabled() {
	return codebaseURLEnabled;
    }
   
    public boolean alwaysSendConnectionContexts() {
	return alwaysSendConnectionContexts;
    }
    
    public int getConnectionMultiplicity() {
	return connectionMultiplicity;
    }
    
    public int getHighWaterMark() {
	return highWaterMark;
    }
    
    public int getLowWaterMark() {
	return lowWaterMark;
    }
    
    /**
     * @return the GIOP addressing disposition used in requests.
     */
    public short getAddressingDisposition () {
	return addressingDisposition;
    }

    public void setAddressingDisposition (short newDisp) {
	addressingDisposition = newDisp;
    }
    
    public boolean isSINOClient () {
	return isSINOClient;
    }

    public boolean allowSendingGiop10Wchars() { return enableWCharSend; }
    public boolean allowReceivingGiop10Wchars() { return enableWCharReceive; }

    public byte getMaxGIOPMinor() {
        return maxGIOPMinor;
    }

    public int getThreadPoolMaxSize() {
       return tpMaxSize;
    }
	 
    public int getThreadPoolMinSize() {
	return tpMinSize;
    }

    public long getThreadPoolTimeOut() {
	return tpTimeOut;
    }

    public boolean getThreadPoolIsGrowable() {
	return tpIsGrowable;
    }

    /**
     * DII factory methods check the ORB state first and return this package's implementations
     * bound to this ORB.
     */
    public NVList create_list (int count) {
        checkState();
        return new NVListImpl(this, count);
    }

    public NVList create_operation_list (org.omg.CORBA.Object operation) {
        throw new NO_IMPLEMENT("create_operation_list() not implemented", 
                               1229125924, 
                               CompletionStatus.COMPLETED_NO);
    } 

    public NamedValue create_named_value (String name, Any value, int flags) {
        checkState();
        return new NamedValueImpl(this, name, value, flags);
    }

    public ExceptionList create_exception_list () {
        checkState();
        return new ExceptionListImpl();
    }

    public ContextList create_context_list () {
        checkState();
        return new ContextListImpl(this);
    }

    public Context get_default_context () {
        throw new NO_IMPLEMENT("get_default_context() not implemented", 
                               1229125926, 
                               CompletionStatus.COMPLETED_NO);
    } 

    public Environment create_environment () {
        checkState();
        return new EnvironmentImpl();
    }

    /**
     * Sends the requests one at a time in array order on the calling thread.
     */
    public void send_multiple_requests_oneway (Request[] reqList) {
        checkState();
       	for (int i = 0; i < reqList.length; i++)
       	    reqList[i].send_oneway();
    }

    /**
     * Sends each request on its own thread; responses are collected with
     * poll_next_response and get_next_response.
     */
    public void send_multiple_requests_deferred (Request[] req) {
        // Every request is queued before any thread starts. Each one then runs on a new thread, so
        // the caller returns without waiting.
        checkState();
        for (int i=0; i < req.length; ++i)
            _dynamicRequests.addElement(req[i]);
        for(int i = 0; i < req.length; ++i) {
            AsynchInvoke aInvoke = new AsynchInvoke(this, (RequestImpl)req[i], true);
            Thread thread = new Thread(aInvoke);
            thread.start();
        }
    }
   
    /**
     * Reports whether any queued request has a response, without removing it; an empty queue gives
     * false.
     */
    public boolean poll_next_response () {
        checkState();
        Enumeration e = _dynamicRequests.elements();

        while(e.hasMoreElements()) {
            Request currentRequest = (Request)e.nextElement();
            if (currentRequest.poll_response())
                return true;
        }
        return false;
    }

    /**
     * Waits for and returns the next completed deferred request.
     */
    public Request get_next_response () throws WrongTransaction {

        // Scans under the list lock and returns the first completed request after collecting its
        // response. If none is ready, waits for notifyResponse and scans again. Interrupts are
        // ignored, so with nothing queued this blocks indefinitely.
        checkState();

        while (true) {
            synchronized (_dynamicRequests) {
                Enumeration e = _dynamicRequests.elements();
	        
		while(e.hasMoreElements()) {
		    Request currentRequest = (Request)e.nextElement();
		    if (currentRequest.poll_response()) {
			currentRequest.get_response();
			_dynamicRequests.removeElement(currentRequest);
			return currentRequest;
		    }
		}
			
	    }

	    synchronized (_svResponseReceived) {
		while (!_svResponseReceived.value()) {
		    try {
			_svResponseReceived.wait();
		    } catch (InterruptedException e) {
		    }
		}
		_svResponseReceived.reset();
	    }
	}
    }

    /**
     * Sets the flag before notifying, so a response that arrives before the waiter starts waiting
     * is not missed.
     */
    synchronized void notifyResponse() {
	synchronized (_svResponseReceived) {
	_svResponseReceived.set(); 
	_svResponseReceived.notify();
	}
    }
    
    /**
     * Converts an object to an IOR, connecting it first if needed.
     */
    public IOR objectToIOR (org.omg.CORBA.Object anObject) {	
	
	// Unwraps a DynamicStub, then uses the existing delegate unless it is absent (BAD_OPERATION)
	// or a DisconnectedDelegate. In that case it connects the object through connect or
	// Stub.connect, then marshals the delegate's IOR.
	Trc.begin1(Trc.clz(anObject), CLASS, "objectToIOR:3541");
	
	if (anObject == null) {
	    throw new BAD_PARAM("Cannot create IOR for null object reference",
				1229124117, 
	                        CompletionStatus.COMPLETED_NO);
	}

	ObjectImpl objectImpl;

	if (anObject instanceof DynamicStub) {
	    objectImpl = ((DynamicStub)anObject).getStub();
	} else {
	    objectImpl = (ObjectImpl)anObject;
	}
	
	com.ibm.CORBA.iiop.ClientSubcontract delegate = null;
	try {
	    Delegate d = objectImpl._get_delegate();

            if (!(d instanceof DisconnectedDelegate)) {
	        delegate = (com.ibm.CORBA.iiop.ClientSubcontract)d;
            }
	} catch (BAD_OPERATION e) {
            // not connected, delegate is null
	}

	if (delegate == null) {
	    if (!(objectImpl instanceof Stub)) {	
		connect(anObject);
	    } else {
		try {
		    ((Stub)objectImpl).connect(this);
		} catch (RemoteException e) {
		    // A RemoteException from Stub.connect is only traced; the following delegate lookup
		    // decides whether the call succeeds.
		    Trc.info(e, CLASS, "objectToIOR:3577");
		}
	    }
	    delegate = 
		(com.ibm.CORBA.iiop.ClientSubcontract)objectImpl._get_delegate();
        }

	IOR ior = delegate.marshal();
	Trc.complete(CLASS, "objectToIOR:3588");
	return ior;
    }

    public org.omg.CORBA.Object IORToObject (IOR ior) {
	
	if( ior == null ) {
	    throw new BAD_PARAM("Cannot create object from null IOR",
				1229124139, CompletionStatus.COMPLETED_NO);
	}

	// Wraps the IOR in an IorURL and resolves it against this ORB; a null IOR is rejected with
	// BAD_PARAM.
	return new IorURL( ior, this).resolve(this);
    }


    /**
     * Stringifies an object reference. LocalObjects cannot be stringified.
     */
    public String object_to_string (org.omg.CORBA.Object aObject) {
        // Local objects are rejected with MARSHAL; a null reference yields the stringified null
        // IOR instead of an exception.
        checkState();
        if (aObject != null && aObject instanceof org.omg.CORBA.LocalObject)
            throw new MARSHAL("LocalObjects cannot be externalized with " +
                              "object_to_string",
                              1330446340, 
                              CompletionStatus.COMPLETED_NO);
		
        if (aObject == null)
            // A null reference has its own stringified form
            return com.ibm.rmi.IOR.NULL.stringify(this);
	
        return objectToIOR(aObject).stringify();
    }

    public org.omg.CORBA.Object string_to_object (String aString) {
	
        checkState(false);
	return objectURLToObject(createObjectURL(aString));
    }

    public static ObjectURL createObjectURL(String aString)	{
        return createObjectURL(aString, 0);
    }
    
    /**
     * Parses a corbaloc, corbaname or IOR string. Any other string is
     * treated as a URL whose first line is parsed in turn, up to
     * maxObjectURLIterations levels deep.
     */
    private static ObjectURL createObjectURL (String aReference, int depth) {
	// corbaloc: and corbaname: are matched ignoring case after trimming, IOR: only in upper case.
	// Anything else is fetched as a URL and its first line parsed again one level deeper. Two URL
	// indirections resolve; a third read reaches depth 3, which throws BAD_PARAM.
	Trc.begin2(aReference, Trc.str(depth), CLASS, "createObjectURL:3654");
	
	if (depth > maxObjectURLIterations) {
	    throw new BAD_PARAM("Too many ObjectURL indirections",
				1330446343, 
		CompletionStatus.COMPLETED_NO);
	}
	
	if (aReference == null) {
            throw new BAD_PARAM("String is null",
                       1330446343,
                       CompletionStatus.COMPLETED_NO);
        }
	aReference = aReference.trim();
	if (aReference.length() >= "corbaloc:".length()
	 &&	"corbaloc:".equalsIgnoreCase
	     (aReference.substring(0, "corbaloc:".length()))) {
	    return new Corbaloc(aReference);
	} else if
	    (aReference.length() >= "corbaname:".length()
	      &&  "corbaname:".equalsIgnoreCase
	         (aReference.substring(0, "corbaname:".length()))) {
	    return new Corbaname(aReference);
	}
	else if( aReference.startsWith( "IOR:")) {
	    return new IorURL( aReference);
	}
	
	// Treat the string as a URL to a file containing the
	// object reference string.
	
	URL url;
	
	try {
	    url = new URL( aReference);

	} catch (MalformedURLException e) {
	    Trc.ffdc(e, CLASS, "createObjectURL:3706");
	    throw new BAD_PARAM(aReference + ":" + e.toString(),
				1330446346,
				CompletionStatus.COMPLETED_NO); 
	}
	
	// Read the first line
	String inputLine;
	// Only the first line is read; an empty resource gives null, which the recursive call rejects
	// as BAD_PARAM.
	try (BufferedReader stringIn = new BufferedReader(new InputStreamReader(url.openStream()))) {
	    inputLine = stringIn.readLine();
	} catch(IOException e) {
	    Trc.ffdc(e, CLASS, "createObjectURL:3720");
	    throw new BAD_PARAM(aReference + ":" + e.toString(),
				1330446346, 
				CompletionStatus.COMPLETED_NO); 
	}
	return createObjectURL(inputLine, ++depth);
    }

    public org.omg.CORBA.Object objectURLToObject (ObjectURL anObjectURL) {
	
	checkState();
	
	if( anObjectURL == null ) {
	    throw new BAD_PARAM("Cannot create object from null ObjectURL",
				1229124142, CompletionStatus.COMPLETED_NO);
	}
	
	// Non-IOR references are resolved through the Corbaloc cast.
	if(anObjectURL.isIOR())
	    return((IorURL) anObjectURL).resolve(this);
	
	return((Corbaloc) anObjectURL).resolve(this);
    }

    /**
     * Creates the reference through server subcontract 0 with the transport's server profile; any
     * failure becomes OBJ_ADAPTER.
     */
    public void connect (org.omg.CORBA.Object aObject) {
	Trc.begin1(aObject.getClass().getName(), CLASS, "connect:3757");
	checkState();
	try {
          getSubcontractRegistry().getServerSubcontract(0).createObjref(
              null, aObject, getTransport().getServerIIOPProfile());
	} catch (Exception anException) {
	    Trc.ffdc(anException, CLASS, "connect:3768");
	    throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + anException.toString(), 
	                          1229126543, 
	                          CompletionStatus.COMPLETED_NO);
	}
	Trc.complete(CLASS, "connect:3776");
    }

    /**
     * Connects an object for internal use; without client callbacks this
     * is the same as connect.
     */
    public void internalConnect (org.omg.CORBA.Object aObject) {
	// Without client callbacks this is connect. With them, subcontract 0 gets a null profile
	// instead of the transport's server profile.
	Trc.begin1(aObject.getClass().getName(), CLASS, "internalConnect:3783");
	if (!clientCallback) {
	    connect(aObject); 
	    Trc.complete(CLASS, "internalConnect:3788");
	} else {
	    try {
          getSubcontractRegistry().getServerSubcontract(0).createObjref(
              null,
              aObject,
              null);
	    } catch (Exception anException) {
	        Trc.ffdc(anException, CLASS, "internalConnect:3801");
	        throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + anException.toString(), 
	                              1229126544, 
	                              CompletionStatus.COMPLETED_NO);
	    }
	    Trc.complete("File read successfully", CLASS, "internalConnect:3809");
	}
    }

    /**	
     * Disconnect the object from the ORB.
     */
    public void disconnect (org.omg.CORBA.Object aServant) {
	// Purges the tie's cached stub first. An object without a delegate (BAD_OPERATION) or with a
	// DisconnectedDelegate is treated as already disconnected. Otherwise the server subcontract
	// found from the IOR's object key destroys the reference.
	checkState();
	com.ibm.rmi.util.Utility.purgeStubForTie(aServant);
	try {
	    com.ibm.CORBA.iiop.ClientSubcontract delegate = null;
	    ObjectImpl stub;
	    if (aServant instanceof DynamicStub) {
		stub = ((DynamicStub)aServant).getStub();
	    }
	    else {
		stub = (ObjectImpl)aServant;
	    }
	    Delegate o = stub._get_delegate();
            if (!(o instanceof DisconnectedDelegate)) {
	        delegate = (com.ibm.CORBA.iiop.ClientSubcontract) o;
                ObjectKey oKey = delegate.marshal().getProfile().getObjectKeyObject();
                ServerSubcontract theServerSubcontract = getSubcontractRegistry().getServerSubcontract(oKey);
                if (theServerSubcontract == null) {
                    throw new OBJ_ADAPTER("Couldn't get subcontract for key " + oKey, 1229126534, CompletionStatus.COMPLETED_MAYBE); 
                }
                theServerSubcontract.destroyObjref(aServant);
            }
	} catch (BAD_OPERATION bad) {
            // not connected
	} catch (OBJ_ADAPTER e) {
            // OBJ_ADAPTER is rethrown as is so the generic handler below does not rewrap it.
            throw e;
	} catch (Exception anException) {
	    Trc.ffdc(anException, CLASS, "disconnect:3855");
	    throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + anException.toString(), 
	                          1229126545, 
	                          CompletionStatus.COMPLETED_MAYBE);
	}
    }

    /**
     * Primitive type codes come from TypeCodeImpl's shared table rather than a new instance per
     * call.
     */
    public TypeCode get_primitive_tc (TCKind kind) {
        checkState();
        return TypeCodeImpl.get_primitive_tc(kind);
    }

    public TypeCode create_struct_tc (String id,
				      	       String name,
				      	       StructMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    public TypeCode create_union_tc (String id,
				    	    String name,
				    	    TypeCode discriminator_type,
				    	    UnionMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_union, id, name, discriminator_type, members);
    }

    public TypeCode create_enum_tc (String id,
				    	   String name,
				    	   String[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }

    public TypeCode create_alias_tc (String id,
				     	    String name,
				     	    TypeCode original_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_alias, id, name, original_type);
    }

    public TypeCode create_exception_tc (String id,
				      		String name,
				      		StructMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    public TypeCode create_interface_tc (String id,
				     	    String name) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    public TypeCode create_string_tc (int bound) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    public TypeCode create_wstring_tc (int bound) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }
    public TypeCode create_sequence_tc (int bound,
					   TypeCode element_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, element_type);
    }

    public TypeCode create_recursive_sequence_tc (int bound,
					   int offset) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }
    public TypeCode create_array_tc (int length,
					   	TypeCode element_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
    }
    public TypeCode create_native_tc (String id,
		                              String name) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }

    public TypeCode create_abstract_interface_tc (String id, String name) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    public TypeCode create_fixed_tc (short digits, short scale) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    public TypeCode create_value_tc (String id,
                                     String name,
                                     short type_modifier,
                                     TypeCode concrete_base,
                                     ValueMember[] members) {
        checkState();
        // A missing concrete base is represented by a null TypeCode.
        if (concrete_base == null) {
          // A null concrete base is replaced by a tk_null type code before the value type code is
          // built.
          concrete_base = new TypeCodeImpl(TCKind._tk_null);
        }
        return new TypeCodeImpl(this, TCKind._tk_value,
                                id, name, type_modifier, concrete_base, members);
    }

    public TypeCode create_recursive_tc (String id) {
        checkState();
        return new TypeCodeImpl(this, id);
    }
 
    public TypeCode create_value_box_tc (String id,
                                         String name,
                                         TypeCode boxed_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_value_box, id, name, boxed_type);
    }
    public Any create_any() {
        checkState();
        return new AnyImpl(this);
    }
    // Caches a type code by repository id. The first one is kept in
    // savedId/savedCode; the map is created when a second is added.
    public synchronized void setTypeCode(String id, TypeCodeImpl tc) {
        // Example: the first call stores ("A", tcA) in the single slot. The second call creates a
        // 64-entry map, moves A into it, clears the slot and adds B; every later call goes
        // straight to the map.
        if (typeCodeMap == null) {
            if (savedId == null) {
                savedId = id;
                savedCode = tc;
                return;
            }
            typeCodeMap = new Hashtable(64);
            typeCodeMap.put(savedId, savedCode);
            savedId = null;
            savedCode = null;
        }
            
        typeCodeMap.put(id, tc);
    }
    
    /**
     * Checks the single slot or the map depending on which is in use; an unknown id returns null.
     */
    public TypeCodeImpl getTypeCode(String id) {
        if (typeCodeMap == null) {
            if (savedId == null) {
	        return null;
            } else {
                if (id.equals(savedId)) {
                    return savedCode;
                }
	        return null;
            }
        }
        return (TypeCodeImpl) typeCodeMap.get(id);
    }
 
    /**
     * @return names of the objects available from resolve_initial_references().
     */
    public String[] list_initial_services() {
        checkState();
        return initialReferenceClient.list_initial_services();
    }

    /**
     * Resolve an initial reference; the root POA is created on first use.
     */
    public org.omg.CORBA.Object resolve_initial_references(String identifier) throws InvalidName {
       	// The root POA is created on the first RootPOA resolve, unless the ORB is shutting down,
       	// and its template profile is initialised before the reference lookup.
       	checkState(false);
        if (identifier.equals("RootPOA") && 
            (rootPOA == null && getState() != SHUTDOWN)) {
            initializePOA();
            rootPOA.initializeTemplateProfile();
        }
        return initialReferenceClient.resolve_initial_references(identifier);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier, String[] arguments) throws InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(identifier, arguments);
    }
   
    protected String[] list_initial_services_remote(String[] arguments) {
        return initialReferenceClient.list_initial_services_remote(arguments);
    }

    /**
     * Blocks the calling thread until it is interrupted or shutdownObj
     * is notified.
     */
    public void run() {
        // Returns when shutdownObj is notified or the thread is interrupted; interruption is
        // swallowed.
        checkState();

        synchronized (shutdownObj) {
            try {
               shutdownObj.wait();
            } catch(InterruptedException e) { 
            }
        }

        return;
    }

    public boolean work_pending() {
        throw new NO_IMPLEMENT("work_pending() not implemented", 
                               1229125929, 
                               CompletionStatus.COMPLETED_NO);
    }

    public void perform_work() {
        throw new NO_IMPLEMENT("perform_work() not implemented", 
                               1229125930, 
                               CompletionStatus.COMPLETED_NO);
    }

    /**
     * Null id or factory gives BAD_PARAM. A container plugin, when present, may veto with
     * NO_PERMISSION. Returns the factory previously registered for the id, or null.
     */
    public ValueFactory register_value_factory(String id, ValueFactory factory) {
	if (id == null || factory == null) {
	    throw new BAD_PARAM((id == null ? "repositoryID" : id + ":valueFactory") + " is null",
				1330446337, 
		                CompletionStatus.COMPLETED_NO);
	}
    
	J2EEContainerPlugin j2eePlugin = getJ2EEContainerPlugin();
	try {
	    if (j2eePlugin != null)
		j2eePlugin.checkRegister_value_factory(id);
	} catch (NO_PERMISSION np) {
	    Trc.ffdc(np, CLASS, "register_value_factory:4307");
	    throw np;
       }

	return (ValueFactory) valueFactoryCache.put(id, factory);
    }
 
    /**
     * Unregister a ValueFactory registered through
     * {@link #register_value_factory}.
     *
     * @param id The repository ID used to register the ValueFactory.
     */
    public void unregister_value_factory( String id ) {
	
	if (id == null) {
	    throw new BAD_PARAM("repositoryID is null", 
			    1330446337, 
			    CompletionStatus.COMPLETED_NO);
	}
	
	J2EEContainerPlugin j2eePlugin = getJ2EEContainerPlugin();
	try {
	    if (j2eePlugin != null)
		j2eePlugin.checkUnregister_value_factory(id);
	} catch (NO_PERMISSION np) {
	    Trc.ffdc(np, CLASS, "unregister_value_factory:4339");
	    throw np;
	}

	// Removing an unregistered id throws BAD_PARAM instead of returning quietly.
	if (valueFactoryCache.remove(id) == null)
	    throw new BAD_PARAM(id + " not in value factory cache",
		    1330446337,
		    CompletionStatus.COMPLETED_NO);
    }
   
    /**
     * Looks up a registered value factory, falling back to locating one
     * from the repository id.
     */
    public ValueFactory lookup_value_factory(String id) {

	// Registered factories win; otherwise the factory is located from the repository id, and a
	// MARSHAL from that lookup becomes BAD_PARAM.
	ValueFactory fact = (ValueFactory) valueFactoryCache.get(id);
	if (fact != null)
	    return fact;
    
	try {
	    return com.ibm.rmi.util.Utility.getFactory(null, null, null, id);
	} catch (MARSHAL m) {
	    Trc.ffdc(m, CLASS, "lookup_value_factory:4371");
	    throw new BAD_PARAM(id + ":" +  m.toString(),
		    1330446337, 
		    CompletionStatus.COMPLETED_NO);
	}
    }

    /**
     * Marshals the IOR of the code base servant matching the partner's version.
     */
    protected IOR getServantIOR(PartnerVersion aVersion) {
	return((com.ibm.CORBA.iiop.ClientSubcontract)getCodeBaseServant(aVersion)._get_delegate()).marshal();
    }

    /**
     * Returns the servant instance for the code base object.
     */
    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(PartnerVersion aVersion) {
	// Two servants are cached: one for partners that PartnerVersionUtil says do not use wchar, one
	// for those that do; each is created on first need.
	if (!PartnerVersionUtil.useWChar(aVersion.getPartnerMajor(), aVersion.getPartnerMinor())) { 
	    if (servantOld == null) {
		servantOld = createCodeBaseServant(aVersion);
	    }
	    return servantOld;
	}
	if (servantNew == null) {	     
	    servantNew = createCodeBaseServant(aVersion);
	}
	return servantNew;
    }
    /**
     * Wraps a code base implementation stamped with the partner version in a tie and connects it
     * through internalConnect, so client callback settings apply.
     */
    private ObjectImpl createCodeBaseServant(PartnerVersion aVersion) {

	FVDCodeBaseImpl servant = new FVDCodeBaseImpl();
	servant.setPartnerVersion(aVersion.getPartnerMajor(),
				  aVersion.getPartnerMinor(),
				  aVersion.getPartnerExtended());

	CodeBase_Tie target = new CodeBase_Tie(servant);
	internalConnect(target);

	return target;
    }

    protected void register_initial_reference(String id, org.omg.CORBA.Object obj) 
		throws InvalidName 
    {
	initialReferenceClient.register_initial_reference( id, obj);
    }

    private ConcurrentHashMap policyFactories = new ConcurrentHashMap();

    /**
     * putIfAbsent makes the check and the insert one atomic step, so two registrations for the
     * same type cannot both succeed.
     */
    public void register_policy_factory(int type, PolicyFactory policy_factory) {
        // A BAD_INV_ORDER is thrown if a PolicyFactory already exists
        // for the PolicyType
        final Integer key = new Integer(type);
        if(null != this.policyFactories.putIfAbsent(key, policy_factory)) {
            throw new BAD_INV_ORDER(
                  "A PolicyFactory already exists for PolicyType " + type,
                   1330446348,
                   CompletionStatus.COMPLETED_NO);
        }
    }

    public PolicyFactory get_policy_factory(int type) {
        final Integer key = new Integer(type);
        return (PolicyFactory)this.policyFactories.get(key);
    }

    
    /**
     * Creates a Policy through the PolicyFactory registered for the type.
     * @exception org.omg.CORBA.PolicyError if no PolicyFactory is
     * registered for the type.
     */
    public Policy create_policy(int type, Any val) throws PolicyError {
        // Delegates to the factory registered for the type; an unregistered type throws
        // PolicyError with reason 0.
        checkState();
        final Integer key = new Integer(type);
        PolicyFactory factory = (PolicyFactory)this.policyFactories.get(key);
        if (null == factory) {
            throw new PolicyError("A PolicyFactory does not exist for PolicyType "+ type,
                                   (short) 0);
        }
        return factory.create_policy(type, val);
    }

    private INSRegistry insRegistry = null;
    
    /**
     * Local objects are never published. The registry is created on first use and handed to the
     * subcontract registry before the first service is registered.
     */
    protected void publishINSService(String objName, org.omg.CORBA.Object	obj)	{
        if (!(obj instanceof org.omg.CORBA.LocalObject)) {
            if (insRegistry == null) {
                insRegistry = 
                    new INSRegistry((com.ibm.rmi.iiop.ORB)this);
                ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry())
                    .setINSRegistry(insRegistry);
            }

            insRegistry.registerService(objName, obj);
        }
    }
        
    /**
     * Caches the lookup under the same rule as getWLMPlugin: retried while ACTIVE and nothing
     * found, fixed afterwards.
     */
    public PMIPlugin getPMIServer() {
	if (checkedPMIPlugin)
	    return pmiServer;
	int state = checkState(true);
	if (pluginRegistry != null)
	    pmiServer = (PMIPlugin)pluginRegistry.getInstance(PMI_PLUGIN);
	if (pmiServer != null || state > ACTIVE)
	    checkedPMIPlugin = true;
	return pmiServer;
    }

    public LSDPlugin getLSDPlugin() {
	if (checkedLSDPlugin)
	    return lsdPlugin;
	int state = checkState(true);
	if (pluginRegistry != null)
	    lsdPlugin = (LSDPlugin)pluginRegistry.getInstance(LSD_PLUGIN);
	if (lsdPlugin != null || state > ACTIVE)
	    checkedLSDPlugin = true;
	return lsdPlugin;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin() {
	if (checkedJ2EEPlugin)
	    return j2EEPlugin;
	int state = checkState(true);
	if (pluginRegistry != null)
	    j2EEPlugin = (J2EEContainerPlugin)pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN);
	if (j2EEPlugin != null || state > ACTIVE)
	    checkedJ2EEPlugin = true;
	return j2EEPlugin;
    }

    /**
     * Returns the Plugin instance associated with the given name
     * or null if there is no plugin with the given name.
     */
    public Plugin getPlugin(String name) {
	// Returns null when the registry does not exist or has no plugin under that name.
	checkState();
        Plugin plugin = null;
	if (pluginRegistry != null) {
	    plugin = pluginRegistry.getInstance(name);
	}
        return plugin;
    }

    public Plugin[] getPlugins(String name) {
	checkState();
        Plugin[] plugins = null;
	if (pluginRegistry != null) {
	    plugins = pluginRegistry.getInstances(name);
	}
        return plugins;
    }

    public Plugin[] getPlugins() {
	checkState();
        Plugin[] plugins = null;
	if (pluginRegistry != null) {
	    plugins = pluginRegistry.getInstances();
	}
        return plugins;
    }
    
    /**
     * Per-thread servant for proxy invocation; each thread sees only what it set, until cleared.
     */
    private static ThreadLocal proxyInvoke = new ThreadLocal();
    
    public void setProxyServantInvoke(ServantObject servantObject) {
	proxyInvoke.set(servantObject);
    }
    
    public ServantObject getProxyServantInvoke() {
	return (ServantObject)proxyInvoke.get();
    }
    
    public void clearProxyServantInvoke() {
	proxyInvoke.set(null);
    }
    
    /**
     * State values in lifecycle order. checkState rejects NOTREADY and DESTROYED, allows INACTIVE
     * only on request, and passes ACTIVE, INITIALIZED and SHUTDOWN.
     */
    public static final int NOTREADY = 0;
    public static final int ACTIVE = 1;
    public static final int INITIALIZED = 2;
    public static final int SHUTDOWN = 3;
    public static final int INACTIVE = 4;
    public static final int DESTROYED = 5;

    private int orbState = NOTREADY;

    static {
        // Translation table used by checkForDeprecatedProperties for the deprecated
        // connection-context property.
        sendConnectionContextsMap = new HashMap();
        sendConnectionContextsMap.put("true","always");
        sendConnectionContextsMap.put("false","once");
    }

    public int getState() {
        return orbState;
    }

    protected void setState(int status) {
        orbState = status;
    }
    
    protected void checkState() {
        checkState(false);
    }
    
    /**
     * Throws if the ORB state does not allow an operation; INACTIVE is
     * allowed when allowSpecialState is true.
     */
    protected int checkState(boolean allowSpecialState) {
        
        // Returns the current state so callers such as the plugin getters can test it. Example:
        // checkState(true) on an INACTIVE ORB returns 4, while checkState(false) throws
        // BAD_INV_ORDER.
        int status = getState();

        switch (status) {

            case NOTREADY:
                throw new BAD_INV_ORDER("ORB has not been initialized", 1229123845, CompletionStatus.COMPLETED_NO);
 
            case INACTIVE:
                if (allowSpecialState) {
                    break;
                } else {
                    throw new BAD_INV_ORDER("ORB has been shut down", 1330446340, CompletionStatus.COMPLETED_NO);
                }
 
            case DESTROYED:
                throw new OBJECT_NOT_EXIST("ORB has been destroyed", 1229126692, CompletionStatus.COMPLETED_NO);
            
            default:
                break;
        }
        return status;
    }
    
    public SubcontractRegistry getSubcontractRegistry() {
        return subcontractRegistry;
    }
    

    /**
     * Subclasses supply the GIOP client and every CDR stream constructor used by this class.
     */
    protected abstract ClientGIOP  	getClientGIOP();
    
    protected abstract CDROutputStream newOutputStream();

    protected abstract IIOPOutputStream newOutputStream(Connection conn);

    protected abstract CDROutputStream newOutputStream(int v, int bufferSize);

    protected abstract CDRInputStream newInputStream(byte[] buf, int size);

    protected abstract CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian);
    
    protected abstract CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian,
						     int msgType, int spaceLeft);

    protected abstract CDRInputStream newInputStream(byte[] buf, int size, int msgType, int spaceLeft);

    protected abstract ColocatedOutputStream newOutputStream(FragmentObserver fragment_observer, ClassLoader appClassLoader);
}
