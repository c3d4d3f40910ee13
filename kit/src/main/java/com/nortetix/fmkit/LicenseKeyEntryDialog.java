package com.nortetix.fmkit;

import com.nortetix.license.client.Registration;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Asks for the company name and licence key of a plug-in; OK puts them on the registration. */
public class LicenseKeyEntryDialog {
	private final Frame owner;
	private final Registration registration;
	private final RegisterablePlugin plugin;
	final JTextField companyNameField = new JTextField(30);
	final JTextField licenseKeyField = new JTextField(30);

	public LicenseKeyEntryDialog(Frame owner, Registration registration, RegisterablePlugin plugin) {
		this.owner = owner;
		this.registration = registration;
		this.plugin = plugin;
	}

	/**
	 * Shows the dialog and waits for the user.
	 * @param showLicenseKey whether the licence key field is shown
	 * @return true on OK, false on Cancel
	 */
	public boolean showDialog(boolean showLicenseKey) {
		// The fields start with the current registration values.
		companyNameField.setText(registration.getCompanyName());
		licenseKeyField.setText(registration.getLicenseKey());
		// Zero rows means any number of rows, in two columns: a label, then its field.
		JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
		panel.add(new JLabel("Company name:"));
		panel.add(companyNameField);
		// When hidden, the licence key field still holds the current key, so setInfo gets it back
		// unchanged.
		if (showLicenseKey) {
			panel.add(new JLabel("License key:"));
			panel.add(licenseKeyField);
		}
		int choice = JOptionPane.showConfirmDialog(owner, panel, "Register " + plugin.getName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Closing the window counts as Cancel; the registration is then left untouched.
		if (choice != JOptionPane.OK_OPTION) {
			return false;
		}
		registration.setInfo(companyNameField.getText(), licenseKeyField.getText());
		return true;
	}
}
