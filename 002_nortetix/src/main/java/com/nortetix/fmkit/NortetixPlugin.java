package com.nortetix.fmkit;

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


    RegisterDialog configureDialog;

    /** Shows the configuration dialog for the plugin
     * @see com.nortetix.fmkit.Configurable#configure()
     */
    @Override
    public void configure() {
        initConfigureDialog();
        showConfigureDialog();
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
