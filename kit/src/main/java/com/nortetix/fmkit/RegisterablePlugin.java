package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseConflictChecker;
import com.nortetix.license.client.LicenseConflictException;
import com.nortetix.license.client.Registration;
import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;
import com.nortetix.util.PropertiesHolder;

import java.awt.Frame;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.scene.control.DialogEvent;
import javafx.stage.StageStyle;

import javax.swing.JOptionPane;

/**
 * RegisterablePlugin provides the basic implementation of registration for plugins. It assumes two
 * text parameters for the registration: a "Company Name" and a "Registration Key". It provides a
 * "configure" dialog and the "defaultLicenseInfo()" function.
 * 
 */
public abstract class RegisterablePlugin extends NortetixPlugin {
    private static final Logger log = Logger.getLogger(
            RegisterablePlugin.class.getName());

    private final String name;
    private final String shortName;
    private final String productCode;
    private         Registration registration;
    private Preferences prefs = Preferences.userNodeForPackage(getClass());
    protected static final String LICENSE_KEY = "licenseKey";
    protected static final String COMPANY_NAME = "companyName";
    
    /**
     * Whether the configuration dialog shows the license key.
     */
    private                 boolean showLicenseKey = true;
    
    private         Thread      licenseCheckThread;
    private     Boolean     isWPE       = null;
    private         boolean             didReadPrefs    = false;
    private String lastSuccessfulLicenseKey;
    private String lastSuccessfulCompanyName;
    private String fmEnvironment;
    private LicensePluginModel licensePluginModel;

    @SuppressWarnings({"CaughtExceptionImmediatelyRethrown", "ThrowableInitCause"})
    protected RegisterablePlugin() {
        // Locals are used so that the final fields are each assigned exactly once, after either
        // branch; in the fallback branch name, short name and product code stay null.
        String _name = null;
        String _shortName = null;
        String _productCode = null;
        Registration newReg;
        try {
            DeploymentInfo deploymentInfo = DeploymentInfo.getForClass(getClass());
            _name = deploymentInfo.getName();
            _shortName = deploymentInfo.getShortName();
            _productCode = deploymentInfo.getProductCode();

            log.info(_name + " version: " + deploymentInfo.getSummary());
            log.info("Plugin instance ID " + System.identityHashCode(this));

            newReg = new Registration(deploymentInfo);

        } catch (IllegalStateException e) {
            // No deployment.properties -- use the version info and store number
            // supplied by the subclass to keep going...
            log.log(Level.INFO, getClass() + " does not have a deployment.properties file", e);
            // getVersion() here sees a null registration, so subclasses without
            // deployment.properties must override it or the constructor throws.
            VersionInfo info = getVersion();

            newReg = new Registration(info.licenseVersion,
                                            info.licenseVersion,
                                            info.stringVersion,
                                            getStoreNumber(),
                                            info.majorReleaseDate,
                                            info.majorReleaseDate);

        }
        productCode = _productCode;
        shortName = _shortName;
        name = _name;
        registration = newReg;
    }

    @Override
    public String getName() {
        return name;
    }
    
    /**
     * This implementation returns the version information from the registration.
     * Subclasses that need to return something else can override this.
     * 
     * @return the version information for this plugin.
     */
    @Override
    protected VersionInfo getVersion() {
        if (registration == null) {
            throw new IllegalArgumentException("RegisterablePlugin subclasses must either have a deployment.properties file or override the getVersion() function.");
        }
        return new VersionInfo(registration.getMajorVersion(), registration.getMinimumMajorVersion(), registration.getVersionName(),
                registration.getBuildDate() == null ? registration.getMajorReleaseDate() : registration.getBuildDate());
    }
    
    @Override
    public void init(boolean isFirstInstance) {
        super.init(isFirstInstance);
        // Built before the license check because registrationDidChange() passes this string to the
        // network license model.
        fmEnvironment = "<Platform>" +               System.getProperty("os.name") +
                        "</Platform><JavaVersion>" + System.getProperty("java.runtime.version") +
                        "</JavaVersion><Architecture>" + System.getProperty("os.arch") +
                        "</Architecture><Language>" + System.getProperty("user.language") +
                        "</Language><Country>" + System.getProperty("user.country") +
                        "</Country><ApiVersion>" + getPluginBridge().getApiVersion() +
                        "</ApiVersion><AppType>" + getApplicationType() + "</AppType>";
        try {
            log.fine("Checking license key at init");
            // Loads the stored preferences through getRegistration() before the first call; an
            // invalid or missing license is allowed at startup.
            getRegistration().checkLicense();
        } catch (InvalidLicenseException e) {
            //The license may be expired or unset, but that's OK at this point.
        }
        
        try {
            PluginUtils.loadFmkitProperties();
        }
        catch (Exception exception) {
            log.log(Level.WARNING, "Could not load fmkit properties", exception);
        }
    }
    
    /**
     * Returns true if the plugin is used in a FileMaker client, not on the server.
     * If the app type is >= 3, we are not running in a client.
     * 
     * @return true if the plugin is used in a FileMaker client, not on the server.
     */
    public boolean isFMClient () {
        // Application types 3 and above are server or web publishing hosts.
        return getApplicationType() < 3;
    }

    @Override
    public void shutdown() throws IOException {
        // On Windows the model is closed only when running in a client; elsewhere it is always
        // closed if one was created.
        if (licensePluginModel != null && (!Platform.isWin() || isFMClient())) { // skipped on Windows unless running in a client
            log.info("Shutting down LicensePluginModel for product "+getName()+" (product code "+getStoreNumber()+")...");
            // Waits up to 6000 ms for the model to close.
            licensePluginModel.close(6000);
            log.info("LicensePluginModel has been shut down.");
        }
    }

    @Override
    public FMType invokeFunction(PluginFunction whichFunction, Object[] parameters) throws Exception {
        if (isRegistrationRequired(whichFunction))
            try {
                checkLicense();
            } catch (InvalidLicenseException e) {
                // A retryable failure reloads the registration once and checks again; a second
                // failure propagates to the caller.
                if (e.isPossibleToRetry()) {
                    // The last-found license file could have expired or something,
                    // so try reloading license files.
                    registrationDidChange();
                    checkLicense();
                } else
                    throw e;
            }
        try {
            return super.invokeFunction(whichFunction, parameters);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof InvalidLicenseException)
                throw (InvalidLicenseException) e.getCause();
            else
                throw e;
        }
    }
    
    /**
     * Creates the registration dialog used for configuring this plugin.
     */
    @Override
    public final void initConfigureDialog() {
        RegisterDialogPane dialogPane = new RegisterDialogPane(this,getRegistration(),showLicenseKey);
        configureDialog = new RegisterDialog(dialogPane,"Configure "+getName());
        configureDialog.initStyle(StageStyle.UTILITY);

        configureDialog.setOnCloseRequest((DialogEvent event) -> {
                RegisterDialogPane dialogController = (RegisterDialogPane)configureDialog.getDialogPane();
                if (dialogController.isSubmittingBugReport()) {
                    try {
                        dialogController.reportBug();
                        // Each branch that lets the dialog close wakes a thread waiting on this
                        // plugin's monitor; branches that consume the event do not notify.
                        synchronized (this) {
                            notify();
                        }
                    } catch (IllegalArgumentException e) {
                        String errMsg = "An error occurred while completing a bug report";
                        log.log(Level.WARNING, errMsg, e);
                        dialogController.showErrorMessage(errMsg + "\n" + (e.getMessage() != null ? e.getMessage() : e.toString()));
                        // Consuming the close request keeps the dialog open so the user can read
                        // the error and retry.
                        event.consume();
                    } catch (Exception e) {
                        String errMsg = "An error occurred while submitting a bug report";
                        log.log(Level.WARNING, errMsg, e);
                        dialogController.showErrorMessage(errMsg + "\n" + (e.getMessage() != null ? e.getMessage() : e.toString()));
                        event.consume();
                    }
                }
                else if (dialogController.isRegisteringPlugin()) {
                    try {
                        String licenseKey = dialogController.getLicenseKeyFieldValue();
                        String registeredTo = dialogController.getRegisteredToFieldValue();
                        // A null key, or a null or empty company name, clears the stored
                        // registration instead of registering.
                        if (licenseKey == null || registeredTo == null || registeredTo.length() == 0) {
                            clearRegistration();
                        }
                        else {
                            // register() runs before the preferences are written, so a key that
                            // fails its check is never persisted; the InvalidLicenseException
                            // keeps the dialog open through event.consume().
                            register(licenseKey,registeredTo);
                            prefs.put(licenseKeyPrefKey(), licenseKey);
                            prefs.put(companyNamePrefKey(),registeredTo);
                            prefs.sync();
                        }
                        synchronized (this) {
                            notify();
                        }
                    } catch (InvalidLicenseException | BackingStoreException e) {
                        dialogController.showErrorMessage(e.getMessage());
                        event.consume();
                    }
                }
                else {
                    // Closing without registering or reporting restores the fields to the current
                    // registration, so a later open shows the saved values.
                    dialogController.setLicenseKeyFieldValue(getRegistration().getLicenseKey());
                    dialogController.setRegisteredToFieldValue(getRegistration().getCompanyName());
                    synchronized (this) {
                        notify();
                    }
                }
        });
    }
    
    
    /**
     * Called by invokeFunction() to determine whether this plugin is properly licensed.
     * 
     * You can override this method to do your own additional license checking, but if you
     * decide not to call super(), you should at least also call checkWebAccess(),
     * and checkPortfolioAccess()
     * 
     * @throws InvalidLicenseException if this plugin is not properly licensed.
     * 
     */
    protected void checkLicense() throws InvalidLicenseException {
        Registration reg = getRegistration();
        reg.checkLicense();
        checkWebAccess(reg);
        checkPortfolioAccess(reg);
    }

    /**
     * Checks that the reg has access to use on FileMaker Server.
     * 
     * @param reg
     * @throws InvalidLicenseException
     */
    protected void checkWebAccess(Registration reg) throws InvalidLicenseException {
        // Only certain license variants may run on FileMaker Server or the Web Publishing Engine.
        boolean canUseOnWeb;
        // Variants 0, 2, 4 and 5 may run on server and web publishing; every other variant is
        // refused there.
        switch (reg.getLicense().getVariant()) {
            case 0:
            case 2:
            case 4:
            case 5:
                canUseOnWeb = true;
                break;
            default:
                canUseOnWeb = false;
        }
        // Application types 3 and 7 are refused outright for other variants.
        if (!canUseOnWeb
                && ((getApplicationType() == 3) || (getApplicationType() == 7))) {

            throw new InvalidLicenseException("Deployment with FileMaker Server is not allowed " +
                    "with Single-user, Workgroup or Developer licenses. " +
                    "Visit http://www.plugin-vendor.example to upgrade to an Enterprise License.", getRegistration().getLicense());
        }
        
        if (!canUseOnWeb
                && ((getApplicationType() == 4) || (getApplicationType() == 8))) {
            String webLicenseMessage = "Deployment in the Web Publishing Engine is not allowed with "
                    + "Single-user, Workgroup or Developer licenses. "
                    + "Visit http://www.plugin-vendor.example to upgrade to an Enterprise License.";
            // The result is cached for the life of the instance, so the calculation runs at most
            // once; if it fails, nothing is cached and access is denied.
            if (isWPE == null) {
                // Check whether this is a real WPE or an IWP:
                try {
                    PluginContext context = getContext();
                    String appVersion = context.evaluateExpression("Get( ApplicationVersion )").getStringData(context);
                    isWPE = appVersion.contains("Web Publishing Engine");
                } catch (FmCalculationException e) {
                    log.log(Level.WARNING, "Couldn't check whether we're running in WPE - deny access.", e);
                    throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                }
            }
            // Types 4 and 8 are only refused when the application version names the Web Publishing
            // Engine; otherwise access is allowed.
            if (isWPE) {
                throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
            }
        }
    }

    /**
     * Checks that the reg has access to use on a portfolio 
     * 
     * @param reg
     * @throws InvalidLicenseException
     */
    protected void checkPortfolioAccess(Registration reg) throws InvalidLicenseException {
        // Check for Portfolio coverage:
        if (reg.getLicense().isPortfolio() && !coveredByPortfolioLicense())
            throw new InvalidLicenseException("This product is not covered by portfolio licenses", getRegistration().getLicense());
    }
    
    /**
     * Returns true if this plugin is covered by portfolio licenses.
     * RegisterablePlugin assumes that all plugins are covered by portfolios.
     * Plugins that are special cases can override this to return false,
     * which may cause them to require additional licensing.
     */
    public boolean coveredByPortfolioLicense() {
        return true;
    }
    
    /**
     * Override this in sub-classes; this one just shows a dialog box asking for company name
     * and license key.
     * 
     * @param userPrefsRegistration
     * @param showLicenseKey
     * @return true if the user hits "OK" or "Submit", false if they hit "Cancel"
     */
    protected boolean showConfigurationDialog(Registration userPrefsRegistration, boolean showLicenseKey) {
        Frame owner = JOptionPane.getRootFrame();
        return new LicenseKeyEntryDialog(owner, userPrefsRegistration, this).showDialog(showLicenseKey);
    }

    
    /**
     * Returns true if the indicated function should be blocked until the plugin is properly licensed.
     * Pay attention to this if you override invokeFunction().
     */
    protected boolean isRegistrationRequired(PluginFunction whichFunction) {
        String name = whichFunction.getName();
        // Functions whose names end with these suffixes run unlicensed, so users can register, get
        // version and license info, and report problems.
        return !(name.endsWith("Register") ||
                name.endsWith("Version") ||
                name.endsWith("LicenseInfo") ||
                name.endsWith("Error") ||
                name.endsWith("SetErrorCapture") ||
                name.endsWith("ReportProblem"));
    }
    
    public String getShortName() {
        return shortName;
    }
    
    public String getProductCode() {
        return productCode;
    }
    
    /**
     * This implementation gets the store number out of the deployment.properties file. Subclasses
     * that want to return something else can override this.
     * 
     * @return the store number of this plugin.
     */
    @SuppressWarnings({"CaughtExceptionImmediatelyRethrown", "ThrowableInitCause"})
    protected short getStoreNumber() {
        try {
            return DeploymentInfo.getForClass(getClass()).getStoreNumber();
        } catch (Exception e) {
            throw new IllegalArgumentException("RegisterablePlugin subclasses must either have a deployment.properties file or override the getStoreNumber() function.");
        }
    }
    
    /**
     * Sets the company name and license key and checks whether the plugin is properly licensed.
     * 
     * Note that the user won't see the license key in the configuration dialog if you use this.
     * 
     * @throws InvalidLicenseException if the provided name and company are not properly registered.
     */
    protected FMType defaultRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        register(licenseKey, registeredTo);
        // Set after a successful register(), so a rejected default key leaves the dialog showing
        // the key field.
        showLicenseKey = false;
        return successValue();
    }
    
    private void clearRegistration() throws BackingStoreException, InvalidLicenseException {
        // Blanks are stored rather than removed, so getRegistration() later reads empty strings,
        // not null.
        registration.setLicenseKey("");
        registration.setCompanyName("");
        prefs.put(licenseKeyPrefKey(), "");
        prefs.put(companyNamePrefKey(), "");
        prefs.sync();
        registrationDidChange();
        // Rechecks after clearing so the new state is recorded; an InvalidLicenseException keeps
        // the dialog open.
        checkLicense();
    }
    
    private void register(String licenseKey, String registeredTo) throws InvalidLicenseException {
        if (licenseKey == null) {
            throw new InvalidLicenseException("'licenseKey' must not be empty.", licenseKey);
        }
        if (registeredTo == null) {
            throw new InvalidLicenseException("'registeredTo' must not be empty.", licenseKey);
        }
        // Re-entering the exact key and company name that last succeeded skips all checks,
        // including the network and conflict setup done by registrationDidChange().
        if ((lastSuccessfulCompanyName != null && lastSuccessfulCompanyName.equals(registeredTo)) &&
            (lastSuccessfulLicenseKey != null && lastSuccessfulLicenseKey.equals(licenseKey))) {
            log.fine("Already registered with same license information");
        }
        else {
            log.fine("Checking candidate keys - Registering license for registeredTo: "+registeredTo);
            // Called only for its side effect: the first call loads the stored key and company
            // name into the registration, so the candidate below does not race that load later.
            getRegistration();// make sure the stored preferences have been read
            // The candidate is built from this plugin's version data but with no build date, and
            // is checked on its own first so that a bad key throws before the live registration is
            // touched.
            Registration candidate = new Registration(getVersion().licenseVersion,getVersion().minimumLicenseVersion,
                    registration.getVersionName(),
                    registration.getStoreNumber(),getVersion().majorReleaseDate,null);
            candidate.setDemoTimeoutMillis(registration.getDemoTimeoutMillis());
            candidate.setInfo(registeredTo,licenseKey);
            candidate.checkLicense(); // let the caller trap InvalidLicenseException
            
            Registration actualRegistration = getRegistration();
            boolean shouldReplace = ((actualRegistration.getLicense() == null) || (actualRegistration.getLicense().compareTo(candidate.getLicense()) <= 0));
            // The comparison result above is overwritten, so any candidate that passes its own
            // license check replaces the current key and company name.
            shouldReplace = true;
            if (shouldReplace) {
                if (actualRegistration.setInfo(registeredTo, licenseKey))
                    registrationDidChange();
            }
            actualRegistration.checkLicense();
            lastSuccessfulCompanyName = registeredTo;
            lastSuccessfulLicenseKey = licenseKey;
            log.log(Level.INFO, "Successfully registered "+getName()+": "+actualRegistration.getLicenseInfo());
        }
    }
    
    protected FMText defaultLicenseInfo() {
        String info = getName() + " v" + getVersion().stringVersion;
        try {
            // A failed check still returns the name and version, marked unlicensed.
            getRegistration().checkLicense();
            info += "\n" + getRegistration().getLicenseInfo();
        } catch (InvalidLicenseException e) {
            info += "\n*UNLICENSED*";
        }
        return new FMText(getContext(), PluginUtils.convertLineBreaksToFileMaker(info));
    }

    protected void setRegistration(Registration registration) {
        this.registration = registration;
    }

    public Registration getRegistration () {
        // The flag is set before reading so that registrationDidChange(), which calls back into
        // this method, does not read the preferences again.
        if (!didReadPrefs) {
            didReadPrefs = true;
            String licenseKey   = prefs.get(licenseKeyPrefKey(),null);
            String companyName = prefs.get(companyNamePrefKey(), null);
            // setInfo() reports whether anything changed; only then are the license side effects
            // rerun.
            if (registration.setInfo(companyName, licenseKey))
                registrationDidChange();
        }
        return registration;
    }
    
    /** Sets the amount of time after which the plugin will stop working, if it is not unlocked. */
    protected void setDemoTimeoutMillis(long demoTimeoutMillis) {
        registration.setDemoTimeoutMillis(demoTimeoutMillis);
    }

    /**
     * Notifies the plugin that the plugin's registration has changed. This happens when the user
     * enters an identifier and unlock key into the configure dialog, etc.
     */
    protected void registrationDidChange() {
        final Registration newReg = getRegistration();
        try {
            // Returns null if there are no current licenses; checkLicense() then throws the
            // refusal, which is stored below
            if (newReg.getLicense() == null) {
                newReg.checkLicense();
            }
            
            // Variant 8 cannot run on application types 3, 4, 7 or 8 and additionally starts a
            // conflict checker keyed on the order ID bytes.
            if (newReg.getLicense().getVariant() == 8) {
                if ((getApplicationType() == 3) || (getApplicationType() == 4) || (getApplicationType() == 7) || (getApplicationType() == 8))
                    throw new InvalidLicenseException("Cannot run single-user licenses on FileMaker Server, Web Publishing Engine, or Instant Web Publishing", newReg.getLicense());
                newReg.checkLicense();
                checkWebAccess(newReg);
                checkPortfolioAccess(newReg);
                // Only one conflict checker thread runs at a time; the previous one is interrupted
                // before a replacement starts.
                if (licenseCheckThread != null && licenseCheckThread.isAlive()) {
                    log.info("Sending interrupt to License checker thread; will start another one");
                    licenseCheckThread.interrupt();
                }
                try {
                    byte[] pattern = BigInteger.valueOf(newReg.getLicense().getOrderID()).toByteArray();
                    int checkFrequency = 10000; // check every 10 seconds
                    InetAddress randomAddress = InetAddress.getByName("232.53.88.129");
                    // The port is offset by the store number, so different products use different
                    // ports; store number 12 gives port 19442.
                    int randomPort = 19430 + getStoreNumber();
                    final LicenseConflictChecker licenseCheck = new LicenseConflictChecker(pattern, checkFrequency, randomAddress, randomPort, 1, null);
                    licenseCheckThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                licenseCheck.checkForConflicts();
                            } catch (LicenseConflictException e) {
                                //other people are using the same license key
                                RegisterablePlugin.this.registration.storeLicenseError(new InvalidLicenseException("Too many users are using this license key." +
                                    " Please purchase an upgrade at http://plugin-vendor.example/products." +
                                    " You will need to restart FileMaker to use the plugin.",RegisterablePlugin.this.registration.getLicense()));
                            }
                        }
                    }, "License check");
                    log.info("Checking for conflicting license keys...");
                    licenseCheckThread.start();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Could not configure license checking: " + e, e);
                }
            }
            if (newReg.isNetworkLicenseCheckRequired()) {
                String extraInfo = null;
                boolean keepConnectionOpen = true;
                boolean updateFromDatabaseOnEveryRequest = false;
                // This value is not passed on; LicenseParams receives Integer.MAX_VALUE directly.
                int      maxDaysOffline                  = Integer.MAX_VALUE;
                LicenseParams licenseParams = new LicenseParams(newReg,extraInfo, keepConnectionOpen, fmEnvironment,Integer.MAX_VALUE, updateFromDatabaseOnEveryRequest, false, false);
                // Shared node for all plugins, unlike the per-class node used for the key and
                // company name.
                Preferences prefs = Preferences.userRoot().node("com.nortetix.fmkit");
                try {
                    licensePluginModel = LicensePluginModel.getLicensePluginModel(licenseParams,new PropertiesHolder(prefs));
                    licensePluginModel.registrationDidChange();
                    Thread thread = new Thread("License check thread") {
                        @Override
                        public void run() {
                            try {
                                licensePluginModel.checkLicense();
                            } catch (InvalidLicenseException e) {
                                newReg.storeLicenseError(e);
                            }
                        }
                    };
                    thread.start();
                    
                    //Wait briefly for the license check to finish, but if it takes too long don't hang.
                    try {
                        // The join has a timeout so a slow network check cannot hang the caller; a
                        // late result is still stored on the registration by the thread.
                        thread.join(3000);// 3 seconds should do it.
                    } catch (InterruptedException e) {
                        log.log(Level.WARNING, "Will not wait for license check response because the thread was interrupted");
                        // Restores the interrupt flag so callers up the stack can still see it.
                        Thread.currentThread().interrupt();
                    }
                    
                } catch (BackingStoreException e) {
                    log.log(Level.WARNING, "Could not access preferences", e);
                }
            }
        } catch (InvalidLicenseException e) {
            // Every license failure here is recorded on the registration instead of thrown, so the
            // change itself never fails; later checks report it.
            newReg.storeLicenseError(e);
        }
    }    
    
    protected String licenseKeyPrefKey() {
        // The class name prefixes the key so subclasses sharing a package keep separate entries.
        return getClass().getName()+LICENSE_KEY;
    }
    
    protected String companyNamePrefKey() {
        return getClass().getName()+COMPANY_NAME;
    }
    
}
