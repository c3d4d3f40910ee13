/*
 * A JavaFX dialog pane lets a user register a plug-in license and, in an expandable details area,
 * send a bug report to the plug-in. The constructor loads the same-named FXML with this object as
 * both root and controller, so the @FXML controls are injected and initialize runs before the
 * constructor returns. onInitialize then builds the button bar according to whether the plug-in is
 * a RegisterablePlugin and fills the labels and fields from the Registration. Public methods
 * expose field text, which button is armed, and reportBug, which validates the email address
 * before handing the report to the plug-in.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.Registration;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class RegisterDialogPane extends DialogPane {
	// below all of the @FXML fields are used by JavaFX internally
	// and are assigned by JavaFX to the UI controls (such as text boxes or labels) created
	// by the time the FXMLLoader's load() method returns.
	@FXML
	private ResourceBundle resources;

	@FXML
	private URL location;

	@FXML
	private Label productVersionLabel;

	@FXML
	private Label licenseTypeLabel;

	@FXML
	private Label registeredToLabel;

	@FXML
	private TextField licenseKeyField;

	@FXML
	private TextField registeredToField;

	@FXML
	private TextField emailAddress;

	@FXML
	private TextField phoneNumber;

	@FXML
	private TextArea problemDescription;

	@FXML
	private CheckBox includeLogFile;

	@FXML
	private Label errorText;
	/**
	 * Default logger for this class
	 */
	public final static Logger log = Logger.getLogger(RegisterDialogPane.class.getName());

	/**
	 * These buttons are looked up in onInitialize; registerButton is assigned only when the
	 * plug-in is a RegisterablePlugin and stays null otherwise.
	 */
	private Button questionButton;

	private Button registerButton;

	private Button bugButton;

	private Button cancelButton;

	private NortetixPlugin plugin;

	private Registration registration;

	/**
	 * When false, the license key field starts empty even if the registration holds a key.
	 */
	private boolean displayLicenseKey = false;

	@FXML
	void initialize() {
		// These asserts run only when the JVM has assertions enabled; onInitialize below
		// dereferences these fields either way.
		assert productVersionLabel != null : "fx:id=\"productVersionLabel\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert licenseTypeLabel != null : "fx:id=\"licenseTypeLabel\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert registeredToLabel != null : "fx:id=\"registeredToLabel\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert licenseKeyField != null : "fx:id=\"licenseKeyField\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert registeredToField != null : "fx:id=\"registeredToField\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert emailAddress != null : "fx:id=\"emailAddress\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert phoneNumber != null : "fx:id=\"phoneNumber\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert problemDescription != null : "fx:id=\"problemDescription\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert includeLogFile != null : "fx:id=\"includeLogFile\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		assert errorText != null : "fx:id=\"errorText\" was not injected: check your FXML file 'RegisterDialogController.fxml'.";
		onInitialize();
	}

	/**
	 * The three fields are assigned before loading because load() triggers initialize and then
	 * onInitialize, which read plugin, registration and displayLicenseKey; assigning them
	 * afterwards would leave them unset during setup.
	 */
	RegisterDialogPane(NortetixPlugin plugin, Registration registration, boolean displayLicenseKey) {
		this.plugin = plugin;
		this.registration = registration;
		this.displayLicenseKey = displayLicenseKey;
		// Class.getResource resolves this name relative to the class's own package, so the FXML
		// must sit beside the class.
		String fxmlPath = RegisterDialogPane.class.getSimpleName() + ".fxml";
		URL fxmlUrl = RegisterDialogPane.class.getResource(fxmlPath);
		if (fxmlUrl == null) {
			throw new IllegalStateException(
					"Could not load fxml to generate user interface; no resource exists at " + fxmlPath);
		}

		// Get the default resource bundle
		ResourceBundle resourceBundle = java.util.ResourceBundle
				.getBundle(RegisterDialogPane.class.getCanonicalName());

		// Passing the bundle lets %key references in the FXML resolve; getBundle throws
		// MissingResourceException if no bundle of that name exists.
		FXMLLoader fxmlLoader = new FXMLLoader(fxmlUrl, resourceBundle);
		// With setRoot(this), the FXML must use an fx:root element so its content is built into
		// this pane rather than a new one.
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		// loading calls initialize(), which in turn calls onInitialize()
		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			// The IOException is wrapped in an unchecked exception so the constructor declares no
			// checked exceptions.
			throw new RuntimeException(exception);
		}
	}

	// convenience methods below
	public String getLicenseKeyFieldValue() {
		return licenseKeyField.getText();
	}

	public String getRegisteredToFieldValue() {
		return registeredToField.getText();
	}

	public void setLicenseKeyFieldValue(String value) {
		licenseKeyField.setText(value);
	}

	public void setRegisteredToFieldValue(String value) {
		registeredToField.setText(value);
	}

	public void showErrorMessage(String errorMessage) {
		errorText.setText(errorMessage);
		errorText.setVisible(true);
	}

	/**
	 * Called during setup so the error label starts hidden until showErrorMessage makes it
	 * visible.
	 */
	private void hideErrorMessage() {
		errorText.setText("");
		errorText.setVisible(false);
	} // show and hide

	// event handlers below
	void askQuestion(@SuppressWarnings("unused") ActionEvent event) {
		// Does nothing when there is no support URL or no desktop support; a malformed URL or a
		// browser failure is only logged.
		String supportUrl = plugin.getSupportUrl();

		if (supportUrl != null) { // we have a support resource to display for plug-in
			if (Desktop.isDesktopSupported()) {
				try {					
					Desktop.getDesktop().browse(new URI(supportUrl));
				} catch (IOException | URISyntaxException e) {
					log.log(Level.WARNING, "An error occurred trying to open plug-in support URL in a browser", e);
				}
			}
		}
	}

	/**
	 * Reports the button's armed state, which depends on how it is being pressed, not a stored
	 * dialog result.
	 */
	public boolean isRegisteringPlugin() {
		return registerButton.isArmed();
	}

	public boolean isSubmittingBugReport() {
		return bugButton.isArmed();
	}

	/**
	 * Validates the form, then passes the entered problem report to the plug-in.
	 */
	public void reportBug() throws IOException, IllegalArgumentException {		
		// Validation runs first so an invalid address throws IllegalArgumentException before
		// anything reaches the plug-in.
		validateBugReportForm();		
		if (registration != null) {
			// The order ID is null when the registration carries no License object.
			plugin.reportProblem(emailAddress.getText(), 
					problemDescription.getText(), phoneNumber.getText(),
					registration.getLicense() == null ? null : registration.getLicense().getOrderID(), 
					registration.getLicenseInfo(), includeLogFile.isSelected());
		} else {
			// Without a registration, both the order ID and the license info are passed as null.
			plugin.reportProblem(emailAddress.getText(), 
					problemDescription.getText(), phoneNumber.getText(),
					null,
					null, includeLogFile.isSelected());
		}
	}

	private void onInitialize() {

		// The bug button takes OK_DONE only when there is no Register button; otherwise Register
		// holds OK_DONE and the bug button gets OTHER.
		ButtonType bug = new ButtonType("Submit Bug Report", this.plugin instanceof RegisterablePlugin ? ButtonBar.ButtonData.OTHER : ButtonBar.ButtonData.OK_DONE);
		ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonType ask = new ButtonType("Help", ButtonBar.ButtonData.HELP);

		if (this.plugin instanceof RegisterablePlugin) { // we can register the plug-in
			ButtonType ok = new ButtonType("Register", ButtonBar.ButtonData.OK_DONE);
			// lookupButton only finds a node for a type already in getButtonTypes, so the types
			// are added before the lookups.
			getButtonTypes().addAll(ok, cancel, ask, bug);
			registerButton = (Button) this.lookupButton(ok);			
			ButtonBar.setButtonUniformSize(this.registerButton, false);
		} else { // no register button
			getButtonTypes().addAll(cancel, ask, bug);			
		}

		this.bugButton = (Button) this.lookupButton(bug);
		this.questionButton = (Button) this.lookupButton(ask);
		this.cancelButton = (Button) this.lookupButton(cancel);

		// event handler for Ask/Help button
		questionButton.setOnAction(event -> askQuestion(event));

		// hook up visibility to expanded property
		this.bugButton.visibleProperty().bind(this.expandedProperty());		

		// Turning off uniform sizing lets each button keep its own width instead of matching the
		// widest one.
		ButtonBar.setButtonUniformSize(this.cancelButton, false);
		ButtonBar.setButtonUniformSize(this.questionButton, false);
		ButtonBar.setButtonUniformSize(this.bugButton, false);

		hideErrorMessage();
		// By default, we want certain fields to look empty
		emailAddress.setText("");
		phoneNumber.setText("");
		problemDescription.setText("");

		if (plugin != null) {
			// The Help button is hidden when the plug-in has no support URL, since askQuestion
			// would do nothing then.
			this.questionButton.setVisible(plugin.getSupportUrl() != null);
		}

		// start off collapsed
		setExpanded(false);

		// Log file attachment is selected by default.
		includeLogFile.setSelected(true);
		if (this.plugin instanceof RegisterablePlugin) {
			productVersionLabel.setText(plugin.getVersion().stringVersion);

			if (registration != null) {
				// The license type is blank when the registration has no License.
				licenseTypeLabel.setText(registration.getLicense() == null ? "" : registration.getLicense().getVariantName());
				registeredToField.setText(registration.getCompanyName());
				registeredToLabel.setText(registration.getCompanyName());
				// the license key is only shown when requested
				licenseKeyField.setText(this.displayLicenseKey ? registration.getLicenseKey() : "");
			} else {
				licenseKeyField.setText("");
			}

		} else {
			// Hides the key field's parent container, so every control inside that container
			// disappears along with it.
			licenseKeyField.getParent().setVisible(false);
		} 
	}
	
	
	/**
	 * Replaces DialogPane's default details control with a hyperlink whose text comes from the
	 * bundle keys Dialog.detail.button.more and Dialog.detail.button.less.
	 */
	protected Node createDetailsButton() {
	    Hyperlink detailsButton = new Hyperlink();    
	    ResourceBundle bundle = ResourceBundle.getBundle(RegisterDialogPane.class.getCanonicalName());
	    final String moreText = bundle.getString("Dialog.detail.button.more"); //$NON-NLS-1$;
	    final String lessText = bundle.getString("Dialog.detail.button.less"); //$NON-NLS-1$;
	    final InvalidationListener expanded = observable -> {
	        final boolean isExpanded = isExpanded();
	        detailsButton.setText(isExpanded ? lessText : moreText);
	        detailsButton.getStyleClass().setAll("details-button", isExpanded ? "less" : "more");	
	    };
	    // Invoking the listener once with null sets the initial text and style before any change
	    // to the expanded state.
	    expanded.invalidated(null);
	    expandedProperty().addListener(expanded);
	    // Each click flips the expanded state, which updates this link's text and, through the
	    // binding, the bug button's visibility.
	    detailsButton.setOnAction(ae -> setExpanded(!isExpanded()));
	    return detailsButton;
	}
	
	/**
	 * The pane counts as resizable only while collapsed; after the details link expands it, this
	 * returns false.
	 */
	public boolean isResizable() {
		return !this.isExpanded();
	}
	
	/**
	 * Throws exceptions on any obvious problem.
	 * @throws IllegalArgumentException if there is a form validation error.
	 */
	private void validateBugReportForm() throws IllegalArgumentException {
		
		// A null or empty email address is rejected, while a blank phone number is accepted.
		if ((this.emailAddress.getText() != null) && (this.emailAddress.getText().length() != 0)) {
			// it's okay if phone number is blank but not email address
		} else {
			throw new IllegalArgumentException("You must enter an email address");
		}
		
		// Only checks that both characters appear somewhere: "a@b" fails for lacking ".", while
		// "a.b@c" passes.
		if (!(this.emailAddress.getText().contains("@") && this.emailAddress.getText().contains("."))) {
			throw new IllegalArgumentException("Invalid email address");
		}
		
	}
}
