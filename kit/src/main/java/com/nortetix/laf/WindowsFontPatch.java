package com.nortetix.laf;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/** Replaces the look and feel's default fonts with the system dialog font, at the same style and size. */
public class WindowsFontPatch {
	public void patch() {
		UIDefaults defaults = UIManager.getDefaults();
		for (Enumeration<Object> keys = defaults.keys(); keys.hasMoreElements(); ) {
			Object key = keys.nextElement();
			Object value = defaults.get(key);
			// Plain Font values are left alone. The replacement is again a FontUIResource, so a
			// later look and feel change can replace it.
			if (value instanceof FontUIResource) {
				Font font = (Font) value;
				UIManager.put(key, new FontUIResource(Font.DIALOG, font.getStyle(), font.getSize()));
			}
		}
	}
}
