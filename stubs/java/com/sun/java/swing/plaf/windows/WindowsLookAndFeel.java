package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stand-in for the JDK's Windows look and feel, which only Windows JDKs have. PluginBridge sets it on the
 * Windows branch, which every OS but Mac OS takes; this one is Swing's cross-platform look and feel.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {
}
