/*
 * Drives the plug-in's preferences entry point from a separate thread that acts as the host and
 * waits for the call to return. The test thread finds the JavaFX register pane among the showing
 * windows by polling with await, and it reads and operates that pane only on the JavaFX thread
 * through fx. Before the plug-in loads, the preferences root is moved to the temp directory and
 * given a stored company and key, and the shared bridge and receiver are set up once. @Order fixes
 * the sequence because each test leaves registration state for the next, and JUnit runs the
 * unordered tests after the ordered ones. The Swing licence key dialog is reached separately
 * through reflection on Swing's event thread.
 */
package com.nortetix.fmplugin;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.RegisterDialogPane;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.license.client.Registration;

import host.FileMaker;
import host.SupportReceiver;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The chart plug-in's configure dialog from fmxDoAppPreferences, and its licence key entry dialog. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigureDialogTest {
	static PluginBridge bridge;
	/**
	 * Collects the problem reports that the plug-in posts; the tests compare its report count
	 * before and after a submission.
	 */
	static SupportReceiver receiver;

	@BeforeAll
	static void load(@TempDir File dir) throws Exception {
		// The assumption aborts every test in the class when there is no display, and load then
		// stops before the receiver or bridge is created.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the screens need a display");
		receiver = new SupportReceiver(0);
		// This is set before the plug-in loads, so its report URL points at the local receiver.
		System.setProperty("fmkit.reportProblemUrl", receiver.getUrl());
		// a refused key stored by an earlier install, in preferences of this test's own (test 1 sees it; test 2 clears it)
		System.setProperty("java.util.prefs.userRoot", dir.getPath());
		// The userRoot property has to be set before this first Preferences lookup, or the stored
		// values would go to the real user preferences.
		Preferences prefs = Preferences.userNodeForPackage(ChartPlugin.class);
		// The keys carry the plug-in class name as a prefix, matching how they are read back.
		prefs.put(ChartPlugin.class.getName() + "licenseKey", "OLD-KEY");
		prefs.put(ChartPlugin.class.getName() + "companyName", "Old Co");
		// Flushing writes the values to the temp directory before the plug-in loads and reads
		// them.
		prefs.flush();
		bridge = ChartPluginTest.loadPlugin(ChartPlugin.class, dir);
	}

	@AfterAll
	static void stop() {
		// The receiver stays null when the headless assumption aborted load, so there is nothing
		// to stop.
		if (receiver != null) {
			receiver.stop();
		}
	}

	/** Runs work on JavaFX's thread and gives its answer. */
	static <T> T fx(Callable<T> work) throws Exception {
		// FutureTask carries the result back across threads; an exception from the work arrives
		// wrapped in an ExecutionException, and a stall past 10 seconds throws TimeoutException.
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Asks until the answer is not null (JavaFX may not be started yet). */
	static <T> T await(Callable<T> probe) throws Exception {
		// 150 tries with 100 ms between them gives about 15 seconds before the test fails.
		for (int n = 0; n < 150; n++) {
			// Platform.runLater throws IllegalStateException until the JavaFX toolkit has started,
			// so that case counts as not found yet.
			try {
				T found = probe.call();
				if (found != null) {
					return found;
				}
			} catch (IllegalStateException notStarted) {
			}
			Thread.sleep(100);
		}
		// fail never returns normally; its generic return type only lets it stand as this method's
		// result.
		return fail("never came");
	}

	static Thread openPreferences() throws Exception {
		// fmxDoAppPreferences blocks until the dialog closes, so it runs on its own thread, and
		// callers join that thread to learn whether it returned.
		Thread host = new Thread(() -> bridge.fmxDoAppPreferences(false, 1, 1), "FileMaker");
		host.start();
		return host;
	}

	static RegisterDialogPane showingPane() throws Exception {
		// Looks for a node with the dialog-pane style class in each showing window and returns
		// null when no register pane is up, which keeps await polling.
		return fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
				.filter(RegisterDialogPane.class::isInstance).map(RegisterDialogPane.class::cast).findFirst().orElse(null));
	}

	/** Presses a button as the mouse does: armed while it fires, which is how the close handler tells them apart. */
	static void press(RegisterDialogPane pane, String text) throws Exception {
		fx(() -> {
			// The button is found by its ButtonType text; get throws when no button type has that
			// text.
			Button button = (Button) pane.lookupButton(pane.getButtonTypes().stream().filter(t -> t.getText().equals(text)).findFirst().get());
			button.arm();
			button.fire();
			button.disarm();
			return null;
		});
	}

	static void type(RegisterDialogPane pane, String id, String text) throws Exception {
		fx(() -> {
			((TextInputControl) pane.lookup("#" + id)).setText(text);
			return null;
		});
	}

	static String error(RegisterDialogPane pane) throws Exception {
		// Returns null while the error label is hidden, so assertNull means no error is shown.
		return fx(() -> pane.lookup("#errorText").isVisible() ? ((Label) pane.lookup("#errorText")).getText() : null);
	}

	@Test
	@Order(1)
	void storedRefusedKey() throws Exception {
		Thread host = openPreferences();
		RegisterDialogPane pane = await(ConfigureDialogTest::showingPane);
		// The stored company is shown, but the licence type is empty because the stored key was
		// refused.
		assertEquals("Old Co", fx(() -> ((Label) pane.lookup("#registeredToLabel")).getText()));
		assertEquals("", fx(() -> ((Label) pane.lookup("#licenseTypeLabel")).getText()));
		// Expanding the pane reveals the problem report form that holds the email field.
		fx(() -> { pane.setExpanded(true); return null; });
		type(pane, "emailAddress", "ann@example.com");
		press(pane, "Submit Bug Report");
		host.join(10000);
		assertFalse(host.isAlive(), "the problem report goes out");
	}

	/** Types company and key, presses Register, then Cancel. */
	static Thread registerThenCancel(String company, String key) throws Exception {
		Thread host = openPreferences();
		RegisterDialogPane pane = await(ConfigureDialogTest::showingPane);
		type(pane, "registeredToField", company);
		type(pane, "licenseKeyField", key);
		press(pane, "Register");
		press(pane, "Cancel");
		host.join(10000);
		return host;
	}

	@Test
	@Order(2)
	void clearingKeepsTheRefusal() throws Exception {
		// The register form is submitted with both fields emptied and then cancelled.
		registerThenCancel("", "");
		// A plug-in function call afterwards runs the licence check, whose message is read back
		// through chartLastError.
		FileMaker.call(bridge, "chartParam", "legend", 0);
		assertEquals("The network license service is not available, so this license cannot be confirmed.", FileMaker.call(bridge, "chartLastError").toString());
	}

	@Test
	void keyWithoutCompany() throws Exception {
		// A null company goes straight into setText; the test only checks that the preferences
		// call still returns.
		assertFalse(registerThenCancel(null, "ABCD-1234").isAlive(), "fmxDoAppPreferences returns");
	}

	@Test
	@Order(3)
	void preferencesRegisterReportAndCancel() throws Exception {
		Thread host = openPreferences();
		RegisterDialogPane pane = await(ConfigureDialogTest::showingPane);
		// By this point no key is stored any more, so the pane reports the demo licence.
		assertEquals("Demo", fx(() -> ((Label) pane.lookup("#licenseTypeLabel")).getText()));
		assertNull(error(pane));

		type(pane, "registeredToField", "Acme");
		type(pane, "licenseKeyField", "ABCD-1234");
		press(pane, "Register");
		// The error text is also passed as the failure message, so a mismatch shows what was
		// displayed.
		assertTrue(error(pane).contains("no license key format is known"), error(pane));
		// Checking that showingPane returns the same instance shows that the dialog never closed
		// and reopened.
		assertTrue(host.isAlive() && showingPane() == pane, "a refused key keeps the dialog open");

		fx(() -> { pane.setExpanded(true); return null; });
		type(pane, "emailAddress", "ann@example");
		type(pane, "problemDescription", "The pie chart is blank");
		press(pane, "Submit Bug Report");
		assertTrue(error(pane).endsWith("Invalid email address"), error(pane));
		assertTrue(host.isAlive(), "an invalid form keeps the dialog open");
		type(pane, "emailAddress", "ann@example.com");
		// The count taken before submitting is the index of the new report in the receiver's list.
		int before = receiver.getReports().size();
		press(pane, "Submit Bug Report");
		host.join(10000);
		assertFalse(host.isAlive(), "fmxDoAppPreferences returns once the dialog closes");
		Map<String, String> report = receiver.getReports().get(before);
		assertEquals("ann@example.com", report.get("emailAddress"));
		assertEquals("The pie chart is blank", report.get("description"));
		assertEquals(bridge.getThePlugin().getName(), report.get("plugin"));

		// The registration is captured before the second opening so the fields can be compared
		// against it after Cancel.
		Registration registration = ((RegisterablePlugin) bridge.getThePlugin()).getRegistration();
		host = openPreferences();
		RegisterDialogPane second = await(ConfigureDialogTest::showingPane);
		assertNotSame(pane, second, "opens again, on the JavaFX started the first time");
		type(second, "registeredToField", "Other Co");
		type(second, "licenseKeyField", "XYZ");
		press(second, "Cancel");
		host.join(10000);
		assertFalse(host.isAlive());
		// Cancel puts the registration's company and key back into the fields that were typed
		// over.
		assertEquals(registration.getCompanyName(), fx(second::getRegisteredToFieldValue), "cancel restores the fields");
		assertEquals(registration.getLicenseKey(), fx(second::getLicenseKeyFieldValue));
	}

	/** Shows the licence key entry dialog on Swing's thread, fills it and presses the button named by the key. */
	static Object enterKey(Registration registration, String company, String key, String buttonKey) throws Exception {
		// Reflection reaches the non-public method that shows the key entry dialog.
		Method show = RegisterablePlugin.class.getDeclaredMethod("showConfigurationDialog", Registration.class, boolean.class);
		show.setAccessible(true);
		CompletableFuture<Object> answer = new CompletableFuture<>();
		// The dialog is modal, so it is shown with invokeLater; the future completes with the
		// method's result only after a button closes it.
		SwingUtilities.invokeLater(() -> {
			try {
				answer.complete(show.invoke(bridge.getThePlugin(), registration, true));
			} catch (Exception e) {
				answer.completeExceptionally(e);
			}
		});
		// Every AWT window is scanned on the Swing thread, and the last showing JDialog found is
		// kept; the one-element array lets the lambda hand back its result.
		JDialog dialog = await(() -> {
			JDialog[] found = new JDialog[1];
			SwingUtilities.invokeAndWait(() -> {
				for (java.awt.Window each : java.awt.Window.getWindows()) {
					found[0] = each instanceof JDialog && each.isShowing() ? (JDialog) each : found[0];
				}
			});
			return found[0];
		});
		SwingUtilities.invokeAndWait(() -> {
			java.util.List<java.awt.Component> all = new java.util.ArrayList<>();
			collect(dialog, all);
			// The first text field is taken as the company and the second as the key, following
			// the depth-first order that collect produces.
			JTextField[] fields = all.stream().filter(JTextField.class::isInstance).toArray(JTextField[]::new);
			fields[0].setText(company);
			fields[1].setText(key);
			// The button is matched by the look and feel's own text for the given UIManager key,
			// so the lookup works under any locale.
			all.stream().filter(c -> c instanceof AbstractButton && UIManager.getString(buttonKey).equals(((AbstractButton) c).getText()))
					.map(AbstractButton.class::cast).findFirst().get().doClick();
		});
		// This waits for the method's return value, which reports whether the OK button or the
		// Cancel button was pressed.
		return answer.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Walks the component tree depth first, adding each parent before its children.
	 */
	static void collect(java.awt.Container container, java.util.List<java.awt.Component> all) {
		for (java.awt.Component each : container.getComponents()) {
			all.add(each);
			if (each instanceof java.awt.Container) {
				collect((java.awt.Container) each, all);
			}
		}
	}

	@Test
	void licenseKeyEntryDialog() throws Exception {
		// The registration is built here rather than read from the plug-in, so the dialog edits
		// only this object.
		Registration registration = new Registration((byte) 1, (byte) 1, "1.0", (short) 12, new Date(), null);
		registration.setInfo("Old Co", "OLD-KEY");
		// Cancel returns false and leaves the company and key as they were.
		assertEquals(false, enterKey(registration, "Ignored Co", "IGNORED", "OptionPane.cancelButtonText"));
		assertEquals("Old Co", registration.getCompanyName(), "cancel leaves the registration");
		assertEquals(true, enterKey(registration, "New Co", "NEW-KEY", "OptionPane.okButtonText"));
		assertEquals("New Co", registration.getCompanyName());
		assertEquals("NEW-KEY", registration.getLicenseKey());
	}
}
