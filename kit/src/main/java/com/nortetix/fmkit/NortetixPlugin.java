package com.nortetix.fmkit;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.DialogEvent;
import javafx.stage.StageStyle;

public abstract class NortetixPlugin extends Plugin implements Configurable {

    private static final Logger log = Logger.getLogger(NortetixPlugin.class.getName());


    /**
     * Gets the support URL to use for this plugin.  Returns <code>null</code> by default.
     * @return the support URL, or <code>null</code>
     */
    public String getSupportUrl() {
        return null;
    }


    /**
     * Sends a problem report to the support address that the setting fmkit.reportProblemUrl names
     * (fmkit.properties), as a form post; with includeLogFile, the plug-in's log file goes along.
     * @throws IOException if the report could not be delivered
     */
    public void reportProblem(String emailAddress, String description, String phoneNumber, Integer orderId, String licenseInfo, boolean includeLogFile) throws IOException {
        String address = System.getProperty("fmkit.reportProblemUrl");
        if (address == null) {
            throw new IOException("No support address is set (fmkit.reportProblemUrl)");
        }
        StringBuilder form = new StringBuilder();
        addField(form, "plugin", getName());
        addField(form, "emailAddress", emailAddress);
        addField(form, "phoneNumber", phoneNumber);
        addField(form, "description", description);
        if (orderId != null) {
            addField(form, "orderId", orderId.toString());
        }
        addField(form, "licenseInfo", licenseInfo);
        if (includeLogFile && PluginBridge.getLogFile() != null && PluginBridge.getLogFile().exists()) {
            addField(form, "logFile", new String(Files.readAllBytes(PluginBridge.getLogFile().toPath()), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("The support address " + address + " answered " + status);
        }
        log.info("Problem report sent to " + address);
    }

    /** Adds a field to a form post; a null value is left out. */
    private static void addField(StringBuilder form, String name, String value) throws IOException {
        if (value != null) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    RegisterDialog configureDialog;

    /** Shows the configuration dialog for the plugin
     * @see com.nortetix.fmkit.Configurable#configure()
     */
    @Override
    public void configure() {
        // A JavaFX dialog is built and shown on JavaFX's thread, which is started once and kept up between
        // dialogs; this waits until a close handler of the dialog wakes it.
        try {
            javafx.application.Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // JavaFX is already up from an earlier dialog
        }
        javafx.application.Platform.setImplicitExit(false);
        FutureTask<Void> open = new FutureTask<>(() -> { initConfigureDialog(); showConfigureDialog(); }, null);
        synchronized (this) {
            javafx.application.Platform.runLater(open);
            try {
                open.get();
                wait();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException("Could not show the configure dialog", e);
            }
        }
    }


    /**
     * A new dialog is built on every configure call, replacing the previous one.
     */
    protected void initConfigureDialog() {
        RegisterDialogPane dialogPane = new RegisterDialogPane(this,null, false);
        configureDialog = new RegisterDialog(dialogPane, "Configure "+getName());
        configureDialog.initStyle(StageStyle.UTILITY);
        configureDialog.setOnCloseRequest((DialogEvent event) -> {
            RegisterDialogPane dialogController = (RegisterDialogPane) configureDialog.getDialogPane();
            // If submitting the bug report fails, the event is consumed so the dialog stays open
            // and shows the error. Waiters are notified only when the dialog actually closes.
            if (dialogController.isSubmittingBugReport()) {
                try {
                    dialogController.reportBug();
                    // Wakes any thread waiting on this plugin's monitor for the dialog to close.
                    synchronized (this) {
                        this.notify();
                    }
                } catch (IllegalArgumentException e) {
                    String errMsg = "An error occurred while completing a bug report";
                    log.log(Level.WARNING, errMsg, e);
                    dialogController.showErrorMessage(errMsg+"\n"+(e.getMessage() != null ? e.getMessage() : e.toString()));
                    event.consume();
                } catch (Exception e) {
                    String errMsg = "An error occurred while submitting a bug report";
                    log.log(Level.WARNING, errMsg, e);
                    dialogController.showErrorMessage(errMsg+"\n"+(e.getMessage() != null ? e.getMessage() : e.toString()));
                    event.consume();
                }}else {
                synchronized (this) {
                    this.notify();
                }
            }
        });
    }
 
    /**
     * Requires initConfigureDialog to have run first, otherwise configureDialog is null.
     */
    protected void showConfigureDialog() {
    	log.info("Showing registration dialog");
        configureDialog.show();
    }
}
