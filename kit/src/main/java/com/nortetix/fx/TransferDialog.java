/*
 * Builds a progress dialog for a transfer from TransferDialog.fxml, using itself as the controller
 * so the progress bar, labels and cancel button are injected into its fields. The stage is created
 * on the JavaFX thread after construction, and show and hide are posted to that thread too.
 * Subclasses supply the cancel handler. When the stage is showing, a native check decides whether
 * the window should be hidden, and once it is shown that decision is applied.
 */
package com.nortetix.fx;

import com.nortetix.Platform;
import com.nortetix.exception.UserCanceledException;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public abstract class TransferDialog {

    public static final Logger log = Logger.getLogger(TransferDialog.class.getName());

    @FXML private ResourceBundle resources;

    @FXML private URL      location;

    @FXML private Pane transferPane;

    @FXML private ProgressBar progressBar;

    @FXML private Label transferLabel;

    @FXML private Button transferCancel;

    @FXML private Label percentLabel;

    private Stage stage;
    private boolean shouldHide = false;

    /**
     * Made reachable from the FXML as an event handler; its body comes from subclasses.
     */
    @FXML
    public abstract void onCancel(MouseEvent event) throws UserCanceledException;

    @FXML
    public void initialize() {

        log.info("Initializing TransferDialog");
        // These checks run only when assertions are enabled; they confirm that FXMLLoader injected
        // each field before calling initialize.
        assert transferPane != null : "fx:id=\"transferPane\" was not injected: check your FXML file 'TransferDialog.fxml'.";
        assert progressBar != null : "fx:id=\"progressBar\" was not injected: check your FXML file 'TransferDialog.fxml'.";
        assert transferLabel != null : "fx:id=\"transferLabel\" was not injected: check your FXML file 'TransferDialog.fxml'.";
        assert transferCancel != null : "fx:id=\"transferCancel\" was not injected: check your FXML file 'TransferDialog.fxml'.";
        assert percentLabel != null : "fx:id=\"percentLabel\" was not injected: check your FXML file 'TransferDialog.fxml'.";

    }

    public TransferDialog() {
        URL        resource = TransferDialog.class.getResource("TransferDialog.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(resource);
        fxmlLoader.setController(this);
        try {
            // Loading happens synchronously, so the fields are injected and initialize has run
            // before the constructor returns.
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        // The stage is built later on the FX thread, so getStage returns null until this runnable
        // has run; runnables posted afterwards, such as the one in show, run after it.
        javafx.application.Platform.runLater(() -> {
            stage = new Stage(Platform.isMac() ? StageStyle.UNIFIED : StageStyle.UTILITY);
            stage.setScene(new Scene(getTransferPane()));
            stage.setOnShowing((event) -> {
                // shouldHide is only read and written on the FX thread, inside these two handlers.
                shouldHide = NativeWindowManager.nativeWindowShouldHide();
                log.info("Should hide native window: " + shouldHide);
            });
            stage.setOnShown((event) -> {
                if (shouldHide) {
                    log.info("Hiding native window");
                    NativeWindowManager.nativeWindowHide(stage);
                } else {
                    log.info("Not hiding native window");
                }
            });
        });
    }


    public void show() {
        javafx.application.Platform.runLater(() -> {
            log.info("Showing TransferDialog");
            stage.show();
        });
    }

    public void hide() {
        javafx.application.Platform.runLater(() -> {
            log.info("Hiding TransferDialog");
            stage.hide();
        });
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Label getTransferLabel() {
        return transferLabel;
    }

    public Label getPercentLabel() {
        return percentLabel;
    }

    public Pane getTransferPane() {
        return transferPane;
    }

    public Stage getStage() {
        return stage;
    }
}
