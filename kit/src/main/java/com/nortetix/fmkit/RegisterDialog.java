/*
 * Wraps a RegisterDialogPane in a JavaFX Dialog whose result is a ButtonType, installing the pane
 * and the window title in the constructor so the dialog can be shown right away.
 */
package com.nortetix.fmkit;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

public class RegisterDialog extends Dialog<ButtonType> {

	public static final Logger log = Logger.getLogger(RegisterDialog.class.getName());

	public RegisterDialog(RegisterDialogPane dialogPane, String title) {
		// Close handlers read this pane back through getDialogPane and cast it to
		// RegisterDialogPane, so the pane set here must stay of that type.
		setDialogPane(dialogPane);
		setTitle(title);
	}

	private Window getStage() {
		try {
			Field dialogField = Dialog.class.getDeclaredField("dialog");
			dialogField.setAccessible(true);
			Object heavyweightDialog = dialogField.get(this);
			Field stageField = heavyweightDialog.getClass().getDeclaredField("stage");
			stageField.setAccessible(true);
			return (Window)stageField.get(heavyweightDialog);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}


}
