package com.nortetix.fmkit;

import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.laf.WindowsFontPatch;
import com.nortetix.license.client.ExpiredLicenseException;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import sun.awt.EmbeddedFrame;

/** C-style interface between JVM plugin wrapper and C++ plugin */
public class PluginBridge
{
	// plugin/host types
	public static final short FM_PRO = 0;
	public static final short FM_DEVELOPER = 1;
	public static final short FM_RUNTIME = 2;
	public static final short FM_SERVER = 3;
	public static final short FM_WEB = 4;
	public static final short FM_MOBILE = 5;

	// idle types
	public static final short IDLESTATE_IDLE = 0;
	public static final short IDLESTATE_NOTIDLE = 1;
	public static final short IDLESTATE_SCRIPT_PAUSED = 2;
	public static final short IDLESTATE_SCRIPT_RUNNING = 3;
	public static final short IDLESTATE_UNSAFE = 4;
    public static final short SCRIPT_HALT = 0;
    public static final short SCRIPT_EXIT = 1;
    public static final short SCRIPT_RESUME = 2;
    public static final short SCRIPT_PAUSE = 3;

    public static final short VERSION_40 = 11;
    public static final short VERSION_41 = 12;
    public static final short VERSION_50 = 14;
    public static final short VERSION_60 = 17;
    public static final short VERSION_70 = 50;
    public static final short VERSION_80 = 51;

    public static final short BAD_VERSION = -1;
    public static final short DO_NOT_ENABLE = -2;

    public static final short VERSION_CURRENT = VERSION_80;

    public static final short VERSION_MIN = 4; // api-version must be at least this
    public static final short VERSION_MAX = 255; // api-version must be no greater than this
	/**
	 * Each instance is associated with the single plugin object it is managing.
	 */
	private Plugin thePlugin;
	private static PluginBridge sharedInstance;
    private static String pluginClassName;

	/** Bundle path sent originally to sharedInstance. */
	private static String bundlePath;

	/** Version of the plugin library. */
	private static String bridgeVersion;

	/** Plugin file - either the .fmx library (Windows) or bundle (Mac). */
	private static File pluginFile;

	/** The host application's type. */
	private static short applicationType;

	/** Depth of nested event loops. */
	private static AtomicInteger eventLoopDepth = new AtomicInteger();
	
	/** Records where the first context was pushed onto the stack, for debugging re-entrant calls. */
	private Exception lastOperationStackTrace;
	
	private static final Logger log = Logger.getLogger(PluginBridge.class.getName());

	/** The default logging level for our messages. */
	private static final Level DEFAULT_LOG_LEVEL = Level.CONFIG;

    /**
	 * Reference to the main thread, stored when fmxIdle first is called.
	 * This is used by fmxIdle to ignore calls from other threads.
	 */
	private Thread mainThread = null;

    /** The plugin API version for this plugin instance */
	private short apiVersion;

	/** FileMaker's major version, from the version string the host reports at fmxInit. */
	int majorVersion;

	/** The instance ID given to this plugin instance */
	private long instanceID;
	
    /** Whether fmxInit has completed. */
    private boolean hasBeenInitialized = false;

    /** List of functions to register */
	private List<PluginFunction> functionsToRegister;
	/** Map of function IDs to functions */
	private Map<Short, PluginFunction> functionIDMap;
    /** Used to lock state used to invoke FM events */
    private final Object fmInvocationLock = new Object();
	/** Current context stack. The top entry is the context of the call currently being processed. */
	private Stack<PluginContext> currentContextStack = new Stack<PluginContext>();
	
	/** Counts function calls; garbage collection is triggered every 10000 calls. */
	private int callCounter = 0;

	/** Reference to the frontmost window in the host application */
	private static long frontWindowRef = 0;
	
	/** Have we started up AWT? */
	private static boolean isAwtInitialized = false;
	
    /** Platform line separator, as defined in the system properties. */
    static private final String CR = System.getProperty("line.separator");

	/** Log file that we'll write to */
	private static File logFile;

	/**
	 * This is an error that was previously complained about, stored
	 * so that we don't continue to complain about it forever.
	 */
	private Throwable lastErrorComplainedAbout = null;
	
    /** The embedded frame that acts as our modal parent */
	private static EmbeddedFrame embeddedFrame;
	
	/** The jar file representing the plugin */
	private static File pluginJar;

    private PluginBridge(Class<? extends Plugin> thePluginClass)
	{
		// Install our global SecurityManager which cannot be changed.
		try
		{
			System.setSecurityManager(new SecurityManager()
			{
				@Override
				public void checkPermission(Permission perm) {checkPermission(perm, null);}
				@Override
				public void checkPermission(Permission perm, Object context)
				{
					if ("setSecurityManager".equals(perm.getName()))
					{
						String message = "You cannot change the security manager once it is installed by the 360Works plugin library";
						log.info(message);
						throw new SecurityException(message);
					}
				}
			});
			log.info("360Works custom SecurityManager has been installed");
		}
		catch (SecurityException e) {}
		
		try
		{
			// Instantiation failures are only logged, so thePlugin stays null and later calls
			// through it fail; the function list and ID map are still created below.
			thePlugin = thePluginClass.newInstance();
            thePlugin.setPluginBridge(this);
		}
        catch( InstantiationException e)
		{
			log.log(Level.SEVERE, e.toString(), e);
		}
		catch (IllegalAccessException e)
		{
			log.log(Level.SEVERE, e.toString(), e);
		}
		catch (ClassCastException e)
		{
			log.log(Level.SEVERE, e.toString(), e);
		}

		functionsToRegister = new LinkedList<PluginFunction>();
		functionIDMap = new HashMap<Short, PluginFunction>();
	}

	/** Return the shared instance of a plugin bridge for this JVM
	 * @param bundlePathString the bundle path sent by FileMaker
	 * @param bridgeVersion version of plugin library
	 * @param applicationType as defined in Plugin (default: FM_PRO)
	 * @param logpath path to log file to write; pass null to auto-generate a path
     * @throws RuntimeException if a bundlePath is sent that doesn't end in ".fmx" or "Resources"
	 * @return shared instance of plugin bridge
	 */
	public static PluginBridge sharedInstance(String bundlePathString, String bridgeVersion, short applicationType, String logpath)
	{
        // Only the first call builds the bridge; later calls return the existing instance and
        // ignore their arguments, including a new bundle path or log path.
        if (sharedInstance == null)
		{
			PluginBridge.applicationType = applicationType;
			PluginBridge.bundlePath = bundlePathString;
			PluginBridge.bridgeVersion = bridgeVersion;
			initLogging(logpath);

			String pathToJarFile = null;  // real bundlePath may be specified as "bundlePath;pathToJarFile"
			// On Windows, the Bundle path may contain the jar file path as well separated by ";"
			int semicolonIndex = bundlePathString.indexOf(";");
			if (semicolonIndex > 0) {
				pathToJarFile = bundlePathString.substring(semicolonIndex+1);
				bundlePathString = bundlePathString.substring(0, semicolonIndex);
			}

			File bundleFile = new File(bundlePathString);
			if (!bundleFile.exists()) {
				throw new IllegalArgumentException("bundle path does not exist: " + bundleFile.getAbsolutePath());
			}
			try
            {
				// A Resources directory selects the Mac layout and a name ending in ".fmx" the
				// Windows one. The ".fmx" check is case sensitive, unlike the Resources check.
				if (bundleFile.isDirectory() && bundleFile.getName().equalsIgnoreCase("Resources"))
				{
                    initMac(bundleFile);
                }
				else if (bundleFile.getName().endsWith(".fmx"))
				{
					initWindows(bundleFile, pathToJarFile);
				}
				else
				{
					// The message shows the unsplit bundlePath, so it may still include the ";jar"
					// suffix.
					String msg = "Unknown bundlePath format '" + bundlePath + "' -- should end in '.fmx' or 'Resources'.";
					log.log(Level.SEVERE, msg);
					throw new IllegalArgumentException(msg);
				}
				log.log(Level.FINE, "PluginBridge loaded successfully");
			}
			catch (ClassNotFoundException e)
			{
				String msg = "Unable to locate current directory context, or could not load plugin class: " + e.getMessage();
				log.log(Level.SEVERE, msg, e);
				throw new RuntimeException(msg, e);
			}
			catch (Error e)
			{
				log.log(Level.SEVERE, e.toString(), e);
				throw e;
			}
			catch (RuntimeException e)
			{
				log.log(Level.SEVERE, e.toString(), e);
				throw e;
			}
		}
		// This is reached with a null instance only if an init path returned without assigning
		// sharedInstance; exceptions from those paths have already been rethrown.
		if (sharedInstance == null)
		{
			log.log(Level.SEVERE, "PluginBridge initialization failed");
		}
		return sharedInstance;
	}
	
	/** Mac bundle has a JaCK3 dynamic library -- load it, then read the plugin class name
	 * from the manifest of the bundled plugin.jar.
	 * @param bundlePath the Resources directory of the bundle
	 * @throws ClassNotFoundException if the plugin class cannot be loaded
	 */
	private static void initMac(File bundlePath) throws ClassNotFoundException
	{
        log.log(Level.FINE, "Initializing MAC plugin");
		// Paths are relative to Resources: the jar is Resources/Java/plugin.jar and the native
		// library is the sibling Contents/MacOS/JaCK3.
		pluginJar = new File(bundlePath, "Java/plugin.jar");
		File jniLib = new File(bundlePath.getParentFile(), "MacOS/JaCK3");
		String libPath = jniLib.getAbsolutePath();
		log.log(Level.CONFIG, "Loading dynamic library at {0}", libPath);
		// The library must load before the plugin class is touched, because the bridge's native
		// methods bind to it.
		if (!jniLib.exists()) {throw new RuntimeException("jnilib file does not exist at path: " + libPath);}
		// This currently throws an Error if the file is not valid
		System.load(libPath);
		
		log.log(Level.CONFIG, "Loading plugin jar at {0}", pluginJar.getAbsolutePath());
		String className = getPluginClassNameForPluginJar(pluginJar);
		@SuppressWarnings( "unchecked" )
		Class<? extends Plugin> pluginClass = (Class<? extends Plugin>) Class.forName(className);
        sharedInstance = new PluginBridge(pluginClass);
		// Two levels up from Resources is the bundle directory itself, e.g.
		// X.fmplugin/Contents/Resources gives X.fmplugin.
		pluginFile = bundlePath.getParentFile().getParentFile();
	}
	
	/** On Windows, the bundlePath points to the .fmx library and pathToJarFile to the plugin jar.
	 * @param bundlePath the .fmx library
	 * @param pathToJarFile path to the plugin jar
	 * @throws ClassNotFoundException if the plugin class cannot be loaded
	 */
	private static void initWindows(File bundlePath, String pathToJarFile) throws ClassNotFoundException
	{
        log.log(Level.FINE, "Initializing WIN plugin");
		// A bundle path with no ";jar" part leaves pathToJarFile null, and new File(null) throws a
		// NullPointerException here.
		pluginJar = new File(pathToJarFile);
		String sharedLibPath = bundlePath.getAbsolutePath();
		log.log(Level.CONFIG, "Loading dynamic library at {0}", sharedLibPath);
		// This currently throws an Error if the file is not valid
		System.load(sharedLibPath);

		log.log(Level.CONFIG, "Loading plugin jar at {0}", pluginJar.getAbsolutePath());
		String className = getPluginClassNameForPluginJar(pluginJar);
		@SuppressWarnings( "unchecked" )
		Class<? extends Plugin> pluginClass = (Class<? extends Plugin>) Class.forName(className);
        sharedInstance = new PluginBridge(pluginClass);
		pluginFile = bundlePath;
	}

	/** Return the plugin file backing this plugin bridge.
	 * 
	 * @return plugin file, which is either the .fmx library (Windows) or bundle directory (Mac)
	 */
	public static File getPluginFile()
	{
		return pluginFile;
	}
	
	/** Return the plugin JAR file backing this bridge.
	 * 
	 * @return the plugin jar file
	 */
	public static File getPluginJar()
	{
		return pluginJar;
	}

    /**
	 * Read the plugin class name from the jar's manifest; the result is cached.
	 * @param pluginFile the plugin jar file
	 * @return plugin class name, stored as "pluginClassName" or "main-class" in plugin's manifest
	 */
	private static String getPluginClassNameForPluginJar(File pluginFile)
	{
		// The name is cached in a static, so later calls return it without reopening any jar, even
		// when passed a different file. clearSharedInstance resets it.
		if (pluginClassName == null)
		{
	        try
			{
	        	log.log(Level.FINE, "Reading Manifest file to determine plugin className");
	            JarFile pluginJarFile = new JarFile(pluginFile, true);
				try
				{
		            Manifest manifest = pluginJarFile.getManifest();
		            // "pluginClassName" takes precedence over "main-class". A jar without a
		            // manifest makes getManifest return null and fails here with a
		            // NullPointerException rather than the IOException path.
		            pluginClassName = manifest.getMainAttributes().getValue("pluginClassName");
		            if (pluginClassName == null) {pluginClassName = manifest.getMainAttributes().getValue("main-class");}
		        }
	            finally
				{
	                pluginJarFile.close();
	            }
	        }
	        catch (IOException e)
			{
	            String message = "Unable to parse manifest data from " + pluginFile;
	            log.severe(message);
	            throw new RuntimeException(message, e);
	        }
	    }
		log.log(Level.CONFIG, "Loading Plugin class named {0}", pluginClassName);
	    return pluginClassName;
	}

	/** Initialize the plugin right after instantiation
	 * @param apiVersion API version the host supports
	 * @param versionString a string representing the plugin API version
	 * @param instanceID the instance ID of this plugin instance
	 * @param unsafeCalls whether it is unsafe to call FileMaker Host at this point in time
	 * @param cStartScript token to start script
	 * @param cCurrentEnv C++ plugin object
	 * @return VERSION_CURRENT if the plugin was accepted, BAD_VERSION otherwise
	 */
	public short fmxInit(short apiVersion, String versionString, long instanceID, boolean unsafeCalls, long cStartScript, long cCurrentEnv)
	{
		log.finer("fmxInit(" + apiVersion + ", " + applicationType + ", " + versionString + ", " + instanceID + ", " +unsafeCalls+ ", " +cStartScript+ ", " + cCurrentEnv + ")");
		this.apiVersion = apiVersion;
		this.instanceID = instanceID;
		this.majorVersion = versionString.matches("\\D*\\d+.*") ? Integer.parseInt(versionString.replaceAll("^\\D*(\\d+).*$", "$1")) : 0;

		// The fields are stored before the range check, so a rejected version still leaves
		// apiVersion and instanceID set.
		if (apiVersion < VERSION_MIN || apiVersion > VERSION_MAX) {return BAD_VERSION;}
		try
		{
            // Initialize AWT, use Look & Feel suitable for current OS
            if (!isHeadless())
            {
                // On Mac, AWT is started eagerly here. On Windows only the look and feel is set;
                // AWT itself starts lazily in runTask.
                if (PluginUtils.isMac()) {initAwt();}
                else
                {
	                try
	                {
	                    UIManager.setLookAndFeel(new WindowsLookAndFeel());
		                // Apply patched Windows fonts after setting LF, to override default windows values
						new WindowsFontPatch().patch();
					}
                    catch (UnsupportedLookAndFeelException e) {log.warning("Windows Look and Feel is not installed");}
                }
            }

			log.info("Creating shared PluginBridge instance / " + getSystemEnvironment());

			log.config("Initialize " + thePlugin.getName());
			// A context must be on the stack during init because plugin code may call
			// getCurrentContext, which blocks while the stack is empty.
			PluginContext pluginContext = new PluginContext(this, thePlugin, unsafeCalls,
					cStartScript, cCurrentEnv, 0, Thread.currentThread(),null);
			try
			{
				pushContext(pluginContext);
				
				thePlugin.setApplicationType(applicationType);
	
				// Returning BAD_VERSION from inside the try still runs the finally, so the context
				// is popped. hasBeenInitialized stays false and no functions are registered.
				if (!thePlugin.isVersionCompatible(apiVersion, applicationType)) {return BAD_VERSION;}
	
				thePlugin.init(true);

				// scan and queue all functions
				scanFunctions();
				// register them with fm
				registerAllFunctions();
			}
            finally {popContext();}
        }
		catch (RuntimeException e)
		{
			log.log(Level.SEVERE, "Could not initialize plugin", e);
			throw e;
		}
		catch (Error e)
		{
			log.log(Level.SEVERE, "Could not initialize plugin", e);
			throw e;
		}

		// This is set only after a successful registration. Any exception above leaves it false
		// and propagates to the caller.
		hasBeenInitialized = true;
		log.config("Return VERSION_CURRENT: " + VERSION_CURRENT);
		return VERSION_CURRENT;
	}
	
	/** Return a string version of the plugin library version, bundlePath and system properties.
	 * Could be used to validate that we're running the correct plugin library.
	 * @return a string describing the system and the version of the plugin library 
	 */
	public String getSystemEnvironment()
	{
		return "plugin bridge version " + bridgeVersion +  CR +
				"bundlePath: " + bundlePath + CR +
				"jvm version: " + System.getProperty("java.vm.version") + " from " + System.getProperty("java.home") + CR +
				"Operating system info: " + System.getProperty("os.name") + " " + System.getProperty("os.version") +
					" running on " + System.getProperty("os.arch") + " architecture";
	}
	
	/** Return the log file this PluginBridge is writing to.
	 * @return log file
	 */
	public static File getLogFile() {return logFile;}
	
	/** Configure the top-level log handler to emit to the passed-in logfile. If logpath is null, will
	 * write to a unique name in the tmp directory.
	 * @param logpath full path to logfile
	 */
	private static void initLogging(String logpath)
	{
		if (logpath == null)
		{
			try {logFile = File.createTempFile("360PluginLog", ".log");}
			catch (IOException e)
			{
				logFile = new File("/360PluginLog.log");
				log.log(Level.SEVERE, "Could not create a log file. logpath param is null. Will write to " + logFile, e);
			}
		}
		else {logFile = new File(logpath);}
		
		try
		{
			// Set the level for our package. If nobody else has set a level, set to DEFAULT_LOG_LEVEL.
			// This lets a user override the log level easily for the whole package in one step.
			java.util.logging.Logger nortetixLog = LogManager.getLogManager().getLogger("com.nortetix");
			if (nortetixLog == null)
			{
				nortetixLog = java.util.logging.Logger.getLogger("com.nortetix");
				nortetixLog.setLevel(DEFAULT_LOG_LEVEL);
			}
			if (logFile.exists() && !logFile.canWrite()) {log.log(Level.SEVERE, "Cannot write to provided log path: " + logFile);}
			else
			{
				// add a debug file.
				FileHandler fmkitLogHandler = new FileHandler(logFile.getAbsolutePath(), true);
				fmkitLogHandler.setLevel(Level.ALL);
				fmkitLogHandler.setFormatter(new SimpleFormatter());
				java.util.logging.Logger.getLogger("").addHandler(fmkitLogHandler);
				nortetixLog.log(DEFAULT_LOG_LEVEL, "Will write normal log file to " + logFile);
			}
		}
		catch (Throwable t)
		{
			log.log(Level.SEVERE, "Couldn't create fmkit log file.", t);
		}
	}

	/** Called by the host when idle; passes the idle state to the plugin's idle handler on the main thread.
	 * @param idleState the host's idle state
	 * @param unsafeCalls
	 * @param cStartScript filemaker script manager
	 * @param cCurrentEnv current environment
	 */
	public void fmxIdle(short idleState, boolean unsafeCalls, long cStartScript, long cCurrentEnv)
	{
		// idle handlers are not called while calls to the host are unsafe
		if (unsafeCalls) {return;}
		try
		{
			// The main thread is recognised by name, and only the first matching caller is
			// latched. Calls from any other thread are ignored, so a host that never idles on one
			// of these thread names never reaches the idle handler.
			if (mainThread == null &&  // was not set yet, and meets one of conditions
					(Thread.currentThread().getName().equals("AWT-AppKit")
							|| Thread.currentThread().getName().equals("Thread-0")
							|| Thread.currentThread().getName().equals("main")))
			{
				mainThread = Thread.currentThread();
			}

			if (Thread.currentThread() != mainThread) {return;}

			PluginContext context = new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread.currentThread(),null);
			try
			{
				pushContext(context);
				((IdleHandler)thePlugin).doIdle(idleState);
			}
            finally {popContext();}
        }
		catch (Throwable t)
		{
			// Nothing may leak back to the host, so all Throwables are caught.
			log.log(Level.SEVERE, "Uncaught exception in idle handler", t);
		}
	}
	
	/** Called when the plugin shuts down.
	 * @param unsafeCalls
	 * @param cStartScript
	 * @param cCurrentEnv
	 */
	public void fmxShutdown(boolean unsafeCalls, long cStartScript, long cCurrentEnv)
	{
		log.info("Shutting down " + pluginClassName);
		try
		{
			pushContext(new PluginContext(this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread.currentThread(),null));
			thePlugin.shutdown();

			// The array is sized from a snapshot count, so threads started in between may be left
			// out, and unused slots log as null.
			Thread[] activeThreads = new Thread[Thread.activeCount()];
			Thread.enumerate(activeThreads);

			log.info("Shutting down - Active threads: " + Arrays.asList(activeThreads));
		}
		catch (IOException e) {log.log(Level.SEVERE, "Could not shut down plugin", e);}
		catch (RuntimeException e)
		{
			log.log(Level.SEVERE, "Could not shut down plugin", e);
			throw e;
		}
		catch (Error e)
		{
			log.log(Level.SEVERE, "Could not shut down plugin", e);
			throw e;
		}
		finally {popContext();}
		log.config("PluginBridge shutdown finished");
	}

	public void fmxDoAppPreferences(final boolean unsafeCalls, final long cStartScript, final long cCurrentEnv)  
	{
		try
		{
			// Plugins that are not Configurable have no preferences, so the call is a no-op.
			if (!(thePlugin instanceof Configurable)) {return;}
			if (!isHeadless())
			{
				Runnable pluginTask = new Runnable()
				{
					public void run()
					{
						log.log(Level.CONFIG, "Configuring {0}", thePlugin);
						try
						{
							pushContext(new PluginContext(PluginBridge.this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread.currentThread(),null));
							((Configurable) thePlugin).configure();
						}
	                    catch (Throwable t)
	                    {
	                        // Nothing may leak back to the host, so all Throwables are caught.
	                        log.log(Level.SEVERE, "Error occurred while configuring plugin preferences", t);
	                        // The pop in finally still runs after this return.
	                        return;
	                    }
	                    finally {popContext();}
	                }
				};
				// The front window becomes the parent of the preferences dialog
				final long prefsWindow = _getFrontWindowReference();
                log.log(Level.FINE, "Configuring preferences from window " + prefsWindow + " / {0}", _getWindowTitle(prefsWindow));
				runTask(pluginTask, true, prefsWindow);
			}
			else {log.warning("Cannot show preferences in headless mode");}
		}
        catch (Throwable t)
        {
            log.log(Level.SEVERE, "Unexpected exception while displaying preferences", t);
        }
    }

    /** Executes a plugin function
	 * @param functionID zero-based ID of function to execute
	 * @param parameterTokens parameter handles
	 * @param resultHolderCToken result parameter handler
	 * @param unsafeCalls
	 * @param cStartScript
	 * @param cCurrentEnv
	 * @return error code
	 */
	public short doFunction(short functionID, long[] parameterTokens, long resultHolderCToken, boolean unsafeCalls, long cStartScript, long cCurrentEnv)
	{
		// This is a one-element array so the anonymous task can write the result. It stays 0
		// unless an error path overwrites it.
		final short[] result = new short[1];
		final PluginFunction theFunction = functionIDMap.get(functionID);
		try
		{
			// -3 is the error code returned to the host when the ID was never registered.
			if (theFunction == null) {throw new FMException((short) -3, "No function registered for code " + functionID);}
			log.config("=== doFunction " + theFunction.getName() + " called on thread: " + Thread.currentThread().getName() + ", eventLoopDepth is " + eventLoopDepth + " ===");
			log.log(Level.FINER, "{0} will invoke function {1} with {2} arguments", new Object[]{this, theFunction, parameterTokens.length});
			if (log.isLoggable(Level.FINEST)) // potentially expensive operation to calculate this string
			{
				StringBuffer tokens = new StringBuffer("Parameter tokens for call to " + theFunction.getName() + ": ");
				for (int n = 0; n < parameterTokens.length; n++)
				{
					if (n > 0) {tokens.append("; ");}
					tokens.append("[" + n + "]=" + parameterTokens[n]);
				}
				log.finest(tokens.toString());
			}
			final FMData[] rawParameters = new FMData[parameterTokens.length];
			for (int n = 0; n < parameterTokens.length; n++)
			{
				rawParameters[n] = new FMData(parameterTokens[n]);
			}

			final PluginContext pluginContext = new PluginContext(PluginBridge.this, thePlugin, unsafeCalls, cStartScript, cCurrentEnv, 0, Thread.currentThread(), theFunction);
			log.log(Level.FINER, "Created new PluginContext {0}", pluginContext);

			try
			{
				pushContext(pluginContext);
				
				// Only GUI functions with a display get a nested event loop; all others run
				// synchronously on the calling thread.
				final boolean spawnEventLoop = theFunction.isGuiFunction() && !isHeadless();

				// GUI functions run inside a nested event loop; all others run directly on this thread
				Runnable pluginTask = new Runnable()
				{
					public void run()
					{
						log.fine("Executing plugin function " + theFunction.getName() + " on thread " + Thread.currentThread().getName());
						// Plugin code on the AWT thread resolves resources through the bridge's
						// class loader instead of that thread's default one.
						Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
						thePlugin.invokeFunctionNoErrors(theFunction, rawParameters, pluginContext);
						log.log(Level.FINE, "Invocation of {0} successful on thread {1}", new Object[]{theFunction, Thread.currentThread().getName()});

						// The task itself only ever sets success. Failures inside the plugin must
						// surface through getLastError and the context result, because
						// invokeFunctionNoErrors is expected to report them there rather than
						// throw.
						result[0] = 0;
					}
					@Override
					public String toString() {return "Run task for plugin function: " + theFunction;}
				};
				runTask(pluginTask, spawnEventLoop, _getThreadWindowReference());
				if (pluginContext.getFunctionResult() != null)
				{
					log.log(Level.FINE, "Result in main thread " + Thread.currentThread().getName() + ": {0}", pluginContext.getFunctionResult());
					FMData resultHolder = new FMData(resultHolderCToken);
					pluginContext.getFunctionResult().writeToData(resultHolder);
				}
				else {log.log(Level.WARNING, "No result in main thread " + Thread.currentThread().getName() + " for " + theFunction + ". All plugin functions should always return a result!!!");}

				// The same error object is not reported twice in a row. The check is by identity,
				// so a new error with the same text is still shown.
				if (thePlugin.getLastError() != null && thePlugin.getLastError() != lastErrorComplainedAbout && !PluginUtils.isHeadless() && thePlugin.allowErrorDialogs())
				{
					// Show the error for expired licenses, or when a script is running without error capture
					try
					{
						if (thePlugin.getLastError() instanceof ExpiredLicenseException
								|| getCurrentContext().evaluateExpression("Get(ErrorCaptureState)=0 and not isempty(Get(ScriptName))").getLongData() == 1)
						{
							lastErrorComplainedAbout = thePlugin.getLastError();
							final String lastErrorString = thePlugin.getLastErrorString();
							final String title = thePlugin.getName() + " Error";
							// The dialog is deferred to the event thread so that this host call
							// returns without waiting on the user.
							SwingUtilities.invokeLater(new Runnable() {public void run() {JOptionPane.showMessageDialog(null, lastErrorString, title, JOptionPane.ERROR_MESSAGE);}});
						}
					}
					catch (Throwable e) {log.log(Level.SEVERE, "Unable to show error dialog for " + thePlugin.getLastError(), e);}
				}
			}
			finally {popContext();}
			// Every 10000th call forces a GC and resets the counter.
			if (++callCounter == 10000)
			{
				log.fine("Garbage collection");
				System.gc();
				callCounter = 0;
			}
		}
		catch (FMException e)
		{
			log.log(Level.SEVERE, "FMException: " + e.toString(), e);
			// A plugin FMException returns its own error code to the host. Any other Throwable
			// returns -1.
			result[0] = e.getErrorCode();
		}
		catch (Throwable t)
		{
			log.log(Level.SEVERE, "Throwable: " + t.toString(), t);
			// This must never leak to the host.
			result[0] = -1;
		}
		finally
		{
			log.fine("finished doFunction: " + (theFunction != null ? theFunction.getName() : String.valueOf(functionID)));
            synchronized (fmInvocationLock)
			{
                // Native memory is cleared only when no call remains on the stack, so nested calls
                // do not free data an outer call still uses.
                if (currentContextStack.size() == 0) {_clearMemory();}
            }
        }
		return result[0];
	}
	
	/** Executes the passed-in task. If spawnEventLoop is true, will execute the task asynchronously
	 * on the AWT event queue while a nested native event loop runs. Will not return until the task is done.
	 *  
	 * @param task
	 * @param spawnEventLoop
	 * @param currentWindowRef
	 * @throws Exception 
	 */
	private void runTask(final Runnable task, boolean spawnEventLoop, final long currentWindowRef) throws Exception
	{
		if (spawnEventLoop)
		{
			final AtomicBoolean isTaskFinished = new AtomicBoolean(false);
			Runnable guiTask = new Runnable()
			{
				public void run()
				{
					try
					{
						// Only the outermost event loop sets the root frame parent
						if (eventLoopDepth.intValue() == 1) {setRootFrameParent(currentWindowRef);}
						else {log.fine("Don't create root frame parent, because eventLoopDepth is " + eventLoopDepth);}

						log.fine("task.run start: " + task.toString());
						task.run();
						log.fine("task.run stop: " + task.toString());
					}
                    catch (Throwable t) {log.log(Level.SEVERE, "Error while running GUI task: " + task, t);}
                    finally
					{
						log.fine("guiTask finished processing: " + task.toString());
						if (eventLoopDepth.intValue() == 1 && FMFileUtils.isMac) {finishedRootFrame();}
						// The flag must be set before stopping the loop; the loop below re-enters
						// when it sees the loop end with the flag still false.
						isTaskFinished.set(true);
						stopEventLoop();
					}
				}
			};

			// On Windows, disable the host window while the task runs
			if (!FMFileUtils.isMac)
			{
				// The host window is disabled so the user cannot interact with it while a modal
				// plugin task runs. The finally block re-enables it on every exit.
				enableWindow(currentWindowRef, false);
				log.fine("Disabled window " + currentWindowRef + " / " + _getWindowTitle(currentWindowRef) + " / thread ID: " + _getWindowThreadId(currentWindowRef) + " / is child: " + _isChildWindow(currentWindowRef));
			}
			try
			{
				initAwt();

                // The eventLoopDepth allows us to keep track of re-entrant calls.  Each call increments the eventLoopDepth.  In the case
				//  of a recursive FMP call, eventLoopDepth==2 will be reached.  After the second (recursive) event loop finishes, its depth
				// will be decremented, making eventLoopDepth==1.
				int newDepth = eventLoopDepth.incrementAndGet();
                log.fine("eventLoopDepth was incremented to " + newDepth + "; Triggering main startEventLoop() for Runnable: " + task);
				
				// Expecting eventRunLock to be notified when the InvocationEvent is finished being dispatched.
				Object eventRunLock = new Object();
				
				// With catchThrowables set to true, an exception thrown by guiTask is stored on
				// the event and rethrown below instead of escaping on the event thread.
				// eventRunLock is notified once dispatch ends.
				InvocationEvent event = new InvocationEvent(Toolkit.getDefaultToolkit(), guiTask, eventRunLock, true);
				log.fine("Posting plugin task to system event queue: " + task);
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
				
				// Keep pumping events until the task has finished or a nested call is running
				while (true)
				{
					startEventLoop();
					// A depth above 1 means a nested call ended this loop. The outer task may
					// still be pending and is waited for after unwinding.
					if (isTaskFinished.get() || eventLoopDepth.intValue() > 1) {break;}

					log.info("*** Event loop finished before isTaskFinished flag was set; re-entering event loop");
				}
				
				// The guard stops the depth counter from going negative if a nested path already
				// decremented it.
				if (eventLoopDepth.intValue() > 0)
				{
					log.fine("Main event loop finished; current eventLoopDepth is " + eventLoopDepth + "; decrementing eventLoopDepth. Main thread task: " + task);
					eventLoopDepth.decrementAndGet();
				}

				if (FMFileUtils.isMac)
				{
					// Unroll nested event loops
					int extraLoops = 0;
					// Each leftover depth level gets one extra native loop and one decrement. The
					// matching number of stop calls follows, so the native loop nesting returns to
					// even.
					while (eventLoopDepth.intValue() != 0)
					{
						extraLoops++;
						log.fine("(v1) Triggering extra event loop to finish re-entrant calls, extraLoops is now " + extraLoops + " and eventLoopDepth is " + eventLoopDepth);
						startEventLoop();
						newDepth = eventLoopDepth.decrementAndGet();
						log.fine("Decremented eventLoopLock to " + newDepth);
					}

					while (extraLoops > 0)
					{
						log.fine("Stopping extra event loop to unwind re-entrant calls, there are " + extraLoops + " to unwind");
						stopEventLoop();
						extraLoops--;
					}
				}

				if (log.isLoggable(Level.FINE)) {log.fine("<< FINISHED ALL EVENT LOOPS for " + task + "; eventLoopDepth is " + eventLoopDepth + " >>");}
				
				synchronized (eventRunLock)
				{
					while (true)
					{
						if (isTaskFinished.get())
						{
							log.fine("isTaskFinished AtomicBoolean flag is set to true; returning from runTask()");
							break;
						}
						// Waits are 5 seconds at a time with no upper bound; the flag is rechecked
						// after each wake, including spurious ones.
						int timeToWait = 5000;
						eventRunLock.wait(timeToWait);
						log.warning("We have been waiting " + timeToWait + " milliseconds; may be deadlocked. This can be caused if startEventLoop() exits prematurely and stops pumping events. Will continue to wait, but this will probably not release.");
					}
				}
				
				if (event.getException() != null) {throw event.getException();}
			}
			finally
			{
				if (!FMFileUtils.isMac)
				{
					enableWindow(currentWindowRef, true);
					// Re-enabling the window alone would leave the host behind any closed dialog,
					// so it is also brought to the front.
					_setForegroundWindow(currentWindowRef);
					log.fine("Enabled and set foreground window " + currentWindowRef + " / " + _getWindowTitle(currentWindowRef) + " / thread ID: " + _getWindowThreadId(currentWindowRef) + " / is child: " + _isChildWindow(currentWindowRef));
				}
			}
		}
		else {task.run();}
	}

    /** Embedded frames by host window reference. */
    private static Map<Long, EmbeddedFrame> rootFrames = new HashMap<Long, EmbeddedFrame>(2);

    /**
     * Set the root frame parent to the current front window, so that JOptionPane dialogs
     * are parented to the host window.
	 *
     * @param currentWindow current front window, obtained dynamically
     */
    private static void setRootFrameParent(long currentWindow)
	{
        log.fine("FrontWindowRef is " + frontWindowRef + " / Current window is " + currentWindow);
        // On Windows the frame is rebuilt only when the host window has changed. On Mac it is set
        // every time, because finishedRootFrame disposes it after each outer task.
        if ((FMFileUtils.isMac) || (currentWindow != frontWindowRef))
		{
            log.fine("Current window changed from  " + frontWindowRef + "  to " + currentWindow + "; setting root frame parent");

			log.fine(Thread.currentThread() + ": Setting root frame to window " + currentWindow + " / " + _getWindowTitle(currentWindow) +
                    " / thread ID: " + _getWindowThreadId(currentWindow) + " / is child: " + _isChildWindow(currentWindow));

			if (embeddedFrame != null && FMFileUtils.isMac)
			{
                log.warning("*** setRootFrameParent was called when there is already an embeddedFrame! Disposing.");
				finishedRootFrame(); //dispose of it and reset variables
			}
			frontWindowRef = currentWindow;
            try
			{
				// Create (or reuse) a native embedded frame for the host window and use it as JOptionPane's root frame
                if (rootFrames.containsKey(frontWindowRef)){embeddedFrame = rootFrames.get(frontWindowRef);}
                else
				{
					Class<?> nativeFrameClass;
					
					if( FMFileUtils.isMac )
					{
						// These platform-internal frame classes are loaded by name so the code
						// compiles and links on both platforms. Either name may be absent from a
						// given JVM; that failure is caught below.
						nativeFrameClass = Class.forName( "apple.awt.CEmbeddedFrame" );
					}
					else
					{
						nativeFrameClass = Class.forName( "sun.awt.windows.WEmbeddedFrame" );
					}

					Constructor<?> constructor = nativeFrameClass.getConstructor(long.class );
					embeddedFrame = (EmbeddedFrame) constructor.newInstance(frontWindowRef);
					embeddedFrame.pack();
					// setBoundsPrivate is a non-public method on EmbeddedFrame, so it is called
					// reflectively to size and position the frame.
					Method setBoundsMethod = EmbeddedFrame.class.getDeclaredMethod( "setBoundsPrivate", int.class, int.class, int.class, int.class );
					setBoundsMethod.setAccessible( true );
					setBoundsMethod.invoke( embeddedFrame, 300, 300, 0, 0 );
					embeddedFrame.setVisible(true);
					rootFrames.put(frontWindowRef, embeddedFrame);
				}
				JOptionPane.setRootFrame(embeddedFrame);
            }
			catch (Throwable t) {log.log(Level.WARNING, "Could not set the parent for the root frame, modal dialogs will not work correctly", t);}
        }
    }

    public static void finishedRootFrame()
	{
        try
		{
            log.fine("Disposing embeddedFrame");
            // If no frame was ever set, embeddedFrame is null here. The resulting
            // NullPointerException is caught and logged, and the remaining resets are skipped.
            embeddedFrame.dispose();
            rootFrames.remove(frontWindowRef);
            embeddedFrame = null;
            frontWindowRef = 0;
            JOptionPane.setRootFrame(null);
        }
        catch (Throwable t) {log.log(Level.WARNING, "Could not dispose of root frame", t);}
    }

	public static void initAwt()
	{
		if (isAwtInitialized) {return;}

		// On Mac, AWT is started from a separate thread while this thread runs the native event loop
		if (FMFileUtils.isMac)
		{
            log.fine("initAwt called in Java");
			// The Mac AWT startup must run off this thread while this thread pumps the native
			// loop. The helper thread stops the loop when it finishes, even on failure, so
			// startEventLoop below returns.
			Runnable startAwt = new Runnable()
			{
				public void run()
				{
					try
					{
						Toolkit toolkit = Toolkit.getDefaultToolkit();
						toolkit.getSystemEventQueue().peekEvent(); // force init awt
						log.info("Initialized AWT successfully  from " + Thread.currentThread());
					}
					finally {stopEventLoop();}
				}
			};
			Thread awtThread = new Thread(startAwt);
			awtThread.start();
			startEventLoop();
		}
        else
        {
            try
			{
                // The Windows toolkit has to be set up for embedded use before EmbeddedFrame or
                // the event queue is touched. This relies on an internal JDK class and method.
                Class.forName("sun.awt.windows.WToolkit").getMethod("embeddedInit").invoke(null);
				log.info("Initialized AWT successfully from " + Thread.currentThread());
			}
			catch (Exception e) {throw new RuntimeException("Could not initialize AWT", e);}
        }
        // This is set only after success. A failed Windows init throws and is retried on the next
        // call.
        isAwtInitialized = true;
    }


    /** Push a plugin context on the stack, then run any queued FileMaker operations with it.
	 * Logs a warning if the stack already has a plugin context on it.
	 * 
	 * @param pluginContext context to push
	 */
	private void pushContext(PluginContext pluginContext)
	{
		synchronized (fmInvocationLock)
		{
			// A non-empty stack means a nested call. It is allowed and only logged; the new
			// context becomes the top.
			if (currentContextStack.size() > 0)
			{
				List<PluginFunction> previousCalls = new ArrayList<PluginFunction>(currentContextStack.size());
				for (PluginContext context : currentContextStack) {previousCalls.add(context.getWhichFunction());}
				log.log(Level.WARNING, "pushContext called with function (" + pluginContext.getWhichFunction() + ") when stack size is " + currentContextStack.size() + 
						"; this either means it was called re-entrantly, an idle handler was called without waiting for a return from a previous call, or pop was not called from last invocation. " +
                        "Current thread: " + Thread.currentThread().getName() + "\nPrevious calls: " + previousCalls);
				if (log.isLoggable(Level.FINE)) {log.log(Level.FINE, "Here is the first operation on the context stack", lastOperationStackTrace);}
			}
            else if (log.isLoggable(Level.FINE))
			{
				// The capture is recorded only when FINE logging is enabled, so the later dump may
				// be null or stale.
				lastOperationStackTrace = new RuntimeException("First item on context queue is plugin function: " + pluginContext.getWhichFunction());
			}
            currentContextStack.push(pluginContext);
            // This releases threads blocked in getCurrentContext on the empty stack.
            fmInvocationLock.notifyAll();  // wake threads waiting in getCurrentContext
        }

		final LinkedList<FileMakerOperation> queueCopy;
		synchronized (operationQueue)
		{
			// The queue is snapshotted and cleared under its lock, then run outside it, so an
			// operation can enqueue more work without deadlocking. Anything it enqueues waits for
			// the next push.
			queueCopy = new LinkedList<FileMakerOperation>(operationQueue);
			operationQueue.clear();
		}
		for (FileMakerOperation operation : queueCopy)
		{
			try {operation.run(pluginContext);}
			catch (Throwable e) {log.log(Level.SEVERE, "Unexpected error while calling queued FileMakerOperation", e);}
		}
		// Waiters in queueFileMakerOperation recheck contains(). Their operations are gone from
		// the queue whether they succeeded or threw.
		synchronized (operationQueue) {operationQueue.notifyAll();}
	}
	
	/** Pop the current plugin context off the head of the stack.
	 */
	private void popContext()
	{
		synchronized (fmInvocationLock)
		{
			try
			{
				PluginContext context = currentContextStack.pop();
				if (context.getWhichFunction() != null) {log.fine("Popped context for function " + context.getWhichFunction());}
			}
			catch (EmptyStackException e) {log.log(Level.WARNING, "popContext was called with an empty currentContextStack. Current thread: " + Thread.currentThread().getName(), e);}
		}
	}
	
	/** Return the current plugin context from the most-recently called function. This
	 * method will block until a valid context is available!
	 * 
	 * @return the current plugin context, or null if interrupted while waiting
	 */ 
	public PluginContext getCurrentContext()
	{
		try
		{
			PluginContext context;
			synchronized (fmInvocationLock)
			{
				// This waits with no timeout. A caller blocks until some host call pushes a
				// context, or returns null if interrupted.
				while (currentContextStack.isEmpty()) {fmInvocationLock.wait();}
				context = currentContextStack.peek();
			}
			return context;
		}
		catch (InterruptedException e)
		{
            log.log(Level.WARNING, "Plugin was interrupted while waiting for context; returning null", e);
            return null;
		}
	}
	
	private final LinkedList<FileMakerOperation> operationQueue = new LinkedList<FileMakerOperation>();

	/** Run an operation with the current context. If called from another thread than the FileMaker thread, the operation
	 * is queued until the next context is pushed, and this method blocks until it has run.
	 * 
	 * @param runnable filemaker operation to queue
	 * @throws InterruptedException
	 */
	public void queueFileMakerOperation(FileMakerOperation runnable) throws InterruptedException
	{
		PluginContext context = getCurrentContext();
		// If getCurrentContext returned null because of an interrupt, this line throws a
		// NullPointerException.
		if (context.getFilemakerThread() == Thread.currentThread()) {runnable.run(context);}
		else
		{
			synchronized (operationQueue)
			{
				operationQueue.addLast(runnable);
				// This waits until a pushContext on the host thread has drained the queue.
				// Operations are removed by identity check through contains, so queueing the same
				// object twice waits for both copies.
				while (operationQueue.contains(runnable)) {operationQueue.wait();}
			}
		}
	}

	/**
	 * Start the native event loop; returns when the loop is stopped.
	 */
	private static void startEventLoop()
	{
		log.fine("-> Starting event loop from Thread (" + Thread.currentThread().getName() + ")...");
		// The loop is started against the current frontWindowRef, which setRootFrameParent and
		// finishedRootFrame change.
		try {_startEventLoop(frontWindowRef);}
		catch (Error e)
		{
			log.log(Level.WARNING, "Error occurred while starting run loop", e);
			throw e;
		}
		catch (RuntimeException e)
		{
			log.log(Level.WARNING, "RuntimeException occurred while starting run loop", e);
			throw e;
		}
		finally {log.fine("event loop has finished");}
	}
	
	private static native void _startEventLoop(long windowRef);
    private static native void _clearMemory();
	
	private static void stopEventLoop()
	{
		log.fine("<- Stopping event loop from Thread (" + Thread.currentThread() + ")...");
		_stopEventLoop(frontWindowRef);
		log.fine("Event loop is now stopped");
	}
	
	private static native void _stopEventLoop(long windowRef);

	/**
	 * Scan the plugin for instance methods that act as FileMaker functions and queue them for registration.
	 */
	private void scanFunctions()
	{
		log.log(Level.FINE, "{0} scanning functions", this);
		for (Method eachMethod : MethodScanner.findFMFunctions(thePlugin.getClass()))
		{
			// invokeFunction is the dispatch method itself, so it is never exposed as a FileMaker
			// function.
			if (eachMethod.getName().equals("invokeFunction")) {continue;}

            // Despite the StaticFunction name, only instance methods are registered; static ones
            // are skipped.
            if (!Modifier.isStatic(eachMethod.getModifiers()))
			{
				try
				{
					StaticFunction eachFunction = new StaticFunction(eachMethod);

					// prototype stored directly in the FMFunction annotation
					String prototype = "";
					FMFunction annotation = eachFunction.getTargetMethod().getAnnotation(FMFunction.class);
					if (annotation != null) {prototype = annotation.prototype();}
					else
					{
						// otherwise look for a method named <functionName>Prototype
						String prototypeMethodName = eachFunction.getName() + "Prototype";
						try
                        {
							Method prototypeMethod = thePlugin.getClass().getMethod(prototypeMethodName);
                            prototype = (String) prototypeMethod.invoke(thePlugin);
                            log.finer("Found prototype method named " + prototypeMethodName + " which returned " + prototype);
						}
                        catch (NoSuchMethodException e) {log.fine("Couldn't find prototype method: " + prototypeMethodName);}
                        catch (Exception e) {log.log(Level.SEVERE, "Error when trying to invoke the prototype method", e);}
					}

					eachFunction.setPrototype(prototype);

					// The minimum number of arguments is the number of parameters before the first
					// optional bracket ('[' or '{') in the prototype.
					int firstBracketIndex = prototype.indexOf('[');
					
					// '[' takes priority; '{' is only used when no '[' appears anywhere.
					if (firstBracketIndex == -1) {firstBracketIndex = prototype.indexOf('{');}
					if (firstBracketIndex >= 0)
					{
						int minArgs;
						if (prototype.startsWith("[") || prototype.startsWith("{")) {minArgs = 0;}
						else {minArgs = prototype.substring(0, firstBracketIndex).replaceAll("[;\\s]+$", "").split(";").length;}
						eachFunction.setMinArgs(minArgs);
					}

					// customizeFunction returning false leaves the function unregistered.
					if (thePlugin.customizeFunction(eachFunction)) {queueFunction(eachFunction);}
				}
				catch (FMType.UnsupportedTypeConversionException e) {log.log(Level.WARNING, "Can't do conversions for at least one plugin function", e);}
			}
		}
	}

	/**
	 * Queue a function for registration.
	 * @param theFunction function to register
	 */
	private void queueFunction(PluginFunction theFunction)
	{
		functionsToRegister.add(theFunction);
		if (hasBeenInitialized) {}
	}

	/**
	 * Register all functions that are queued for registration.
	 */
	private void registerAllFunctions()
	{
		for (PluginFunction eachFunction : functionsToRegister) {registerFunction(eachFunction);}
	}

	/**
	 * Registers the function with FileMaker, using its name and prototype as the function signature.
	 * A function registered with an ID already in use replaces the earlier one.
	 */
	public void registerFunction(PluginFunction theFunction)
	{
		log.log(Level.FINE, "{0} registering {1}", new Object[]{this, theFunction});

		Short functionId = theFunction.getFunctionID();
		PluginFunction oldFunction = functionIDMap.get(functionId);
		if (oldFunction != null)
		{
			log.warning("*** WARNING: function " + theFunction.getName() + " with ID " + functionId +
					" has already been registered with the function ID for " + oldFunction.getName() +
					". " + theFunction.getName() + " will replace it in the function list.");
		}

		// The map entry is replaced before the native call, so doFunction dispatches to the new
		// function even if native registration fails.
		functionIDMap.put(functionId, theFunction);
		String functionSignature = theFunction.getName();
		// A blank prototype gives a signature of just the name; otherwise it becomes "name( proto
		// )".
		if (theFunction.getPrototype().trim().length() > 0) {functionSignature += "( " + theFunction.getPrototype() + " )";}

		log.fine("Registering function in C++ with params " + thePlugin.getShortId().toString() + ", " + theFunction.getFunctionID() + ", " + bundlePath + ", " + theFunction.getName() +
				", " + functionSignature + ", " + theFunction.getMinArgs() + ", " + theFunction.getMaxArgs() + ", " + theFunction.getFlags());
		_registerFunction(thePlugin.getShortId().toString(), theFunction.getFunctionID(), bundlePath,
				theFunction.getName(), functionSignature, theFunction.getMinArgs(), theFunction.getMaxArgs(), theFunction.getFlags());
	}

	/** Return an array of strings of the clipboard formats that are provided for a set of data. On Windows,
	 * this will be a sequence of integers as strings, and on Mac OS X, it will be a type identifier.
	 * The result is useful to the plugin developer so that he can make a choice
	 * about which data he knows how to interpret.
	 * 
	 * @return a list of strings describing clipboard formats
	 */
	public String[] getClipboardFormats()
	{
		final String[] result;
		if (FMFileUtils.isMac)
		{
			result = (String[]) _getClipboardFormatsMac();
		}
		else
		{
			final int[] formats = _getClipboardFormatsWin();
			result = new String[formats.length];
			for (int i = 0; i < formats.length; i++) {result[i] = String.valueOf(formats[i]);}
		}
		return result;
	}

	/** Use a priority list to choose the most-FileMaker-like format available on the clipboard.
	 * @return a valid FileMaker clipboard type, or null if no FileMaker clipboard type is found
	 */
	public String getBestFileMakerClipboardFormat()
	{
		final String[] preferredFormats;
		if (FMFileUtils.isMac)
		{
			preferredFormats = new String[]{
				"dyn.agk8zuxnykk",
				"dyn.agk8zuxngku",
				"dyn.agk8zuxnqm6",
				"dyn.agk8zuxnxkq",
				"dyn.agk8zuxnxnq",
				"dyn.agk8zuxngm2",
				"com.apple.traditional-mac-plain-text"};
		}
		else
		{
			preferredFormats = new String[]{
				"49633",
				"49616",
				"49547",
				"49670",
				"49662",
				"49677",
				"1"};
		}
		// The formats are checked in priority order and the first one present wins; if none is
		// present the result is null.
		final HashSet<String> availableFormats = new HashSet<String>(Arrays.asList(getClipboardFormats()));
		for (String format : preferredFormats)
		{
			if (availableFormats.contains(format)) {return format;}
		}
		return null;
	}
	
	/** Return clipboard data in the passed-in format.
	 * @param whichFormat clipboard format (numeric string on Windows) that is known to be available
     * @param isFileMaker whether the clipboard data is FileMaker data
	 * @return byte array of raw clipboard data; on Windows the 4-byte FileMaker prefix is removed from FileMaker data
	 */
	public byte[] getClipboardData(String whichFormat, boolean isFileMaker)
	{
		final byte[] result;
		if (FMFileUtils.isMac) {result = _getClipboardDataMac(whichFormat);}
		else
		{
			final byte[] tempResult = _getClipboardData(Integer.valueOf(whichFormat));
			// The prefix is stripped only for FileMaker data in non-"1" formats longer than 4
			// bytes. Data of 4 bytes or fewer is returned unchanged.
			if (isFileMaker && tempResult.length > 4 && !"1".equals(whichFormat))
			{
				// strip the 4-byte FileMaker prefix
				result = new byte[tempResult.length - 4];
				System.arraycopy(tempResult, 4, result, 0, result.length);
			}
			else {result = tempResult;}
		}
		return result;
	}

	/** Place the passed-in data onto the clipboard as the passed-in format.
	 * @param whichFormat clipboard format (numeric string on Windows)
     * @param data field data
     * @param isFileMaker whether field data is intended for FileMaker Pro
	 */
	public void setClipboardData(String whichFormat, byte[] data, boolean isFileMaker)
	{
		if (FMFileUtils.isMac) {_setClipboardDataMac(whichFormat, data);}
		else
		{
			// This mirrors getClipboardData, which strips these 4 bytes, so a set followed by a
			// get returns the original data. Format "1" is written raw.
			if (isFileMaker && !"1".equals(whichFormat))
			{
				// prepend FileMaker's 4-byte prefix: the data's length, little-endian
				byte[] newData = new byte[data.length + 4];
				java.nio.ByteBuffer.wrap(newData).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(data.length);
				System.arraycopy(data, 0, newData, 4, data.length);
				data = newData;
			}
			// Integer.valueOf throws NumberFormatException for a non-numeric Windows format
			// string.
			_setClipboardData(Integer.valueOf(whichFormat), data);
		}
	}
	
	/** Return clipboard formats.
	 */
	private static native int[] _getClipboardFormatsWin();

	/** Return a string array of clipboard formats.
	 */
	private static native Object[] _getClipboardFormatsMac();
	
	private static native byte[] _getClipboardData(int formatId);
	private static native byte[] _getClipboardDataMac(String whichFormat);
	private static native void _setClipboardDataMac(String whichFormat, byte[] data);

	private static native long _getFrontWindowReference();

	/** Return the handle of the window belonging to the current thread. */
	private static native long _getThreadWindowReference();

	/** Wrapper to enable or disable a window. */
	private static void enableWindow(long windowRef, boolean enable) {_enableWindow(windowRef, enable);}
	
	/** Enable or disable a window. */
	private static native void _enableWindow(long windowRef, boolean enable);
	
	/** Attempt to set the foreground window.
	 * @param windowRef
	 * @return
	 */
	private static native boolean _setForegroundWindow(long windowRef);
	
	private static native String _getWindowTitle(long windowRef);
	private static native long _getWindowThreadId(long windowRef);
	private static native boolean _isChildWindow(long windowRef);

	/** Set clipboard data for the passed-in integer format.
	 */
	private static native void _setClipboardData(int formatId, byte[] data);
	private native void _registerFunction(String pluginId, short functionId, String bundle, String functionName,
										  String prototype, int minArgs, int maxArgs, int flags);

	public long getInstanceID() {return instanceID;}
	public Plugin getThePlugin() {return thePlugin;}
	public short getApiVersion() {return apiVersion;}
	public Pipe getPipe() {return Pipe.getInstance();}
	
	/** Test whether the plugin is running headless. You should check
	 * this in plugins before calling any method in AWT or Swing.
	 * @return true if GUI methods cannot be called
	 */
	public boolean isHeadless() {return GraphicsEnvironment.isHeadless();}

	/** Clear the sharedInstance.  */
	static void clearSharedInstance()
	{
		log.log(Level.WARNING, "{0} clearing sharedInstance", sharedInstance);
		// The plugin jar, plugin file and log file statics are kept, so the next sharedInstance
		// call rebuilds the bridge with fresh paths but reuses the old log setup state.
		sharedInstance = null;
        pluginClassName = null;
		bundlePath = null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return "PluginBridge{" +
				"instanceID=" + instanceID +
				'}';
	}
}
