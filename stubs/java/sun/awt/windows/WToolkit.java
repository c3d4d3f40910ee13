package sun.awt.windows;

import java.awt.Toolkit;

/**
 * Stand-in for the Windows JDK's AWT toolkit, which only Windows JDKs have. PluginBridge calls
 * embeddedInit() to start AWT inside the host; here it starts this platform's toolkit.
 */
public class WToolkit {
	public static void embeddedInit() {
		Toolkit.getDefaultToolkit();
	}
}
