/*
 * Gives JavaFX code access to native window operations: bringing the app or a window to the front
 * or back, listening to window events, positioning, hiding and a native file chooser. Some
 * wrappers call their native only on Windows or only on macOS. The natives that take a window
 * first get its native handle, which getFxWindowHandle resolves by reflection through the JavaFX
 * toolkit peer.
 */
package com.nortetix.fx;

import com.nortetix.Platform;
import com.sun.javafx.tk.TKStage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import javafx.stage.Stage;
import javafx.stage.Window;

public class NativeWindowManager {

    public static final Logger log         = Logger.getLogger(NativeWindowManager.class.getName());
    public static       int    NATIVE_WINDOW_BELOW = 0;
    public static       int    NATIVE_WINDOW_ABOVE = 1;

    public static native void _enableWindowListener(long handle);

    public static void enableWindowListener(Window window) {
        if (Platform.isWin()) {
            _enableWindowListener(getFxWindowHandle(window));
        }
    }

    public static native void _nativeAppToFront(boolean force);

    public static void nativeAppToFront(boolean force) {
        if (Platform.isMac()) {
            _nativeAppToFront(force);
        }
    }

    public static void setForegroundWindow(Window window) {
        if (Platform.isWin()) {
            _setForegroundWindow(getFxWindowHandle(window));
        }
    }

    public static native void _setForegroundWindow(long handle);

    public static native void _nativeAppToBack();

    public static void nativeAppToBack() {
        if (Platform.isMac()) {
            _nativeAppToBack();
        }
    }

    public static native void nativeWindowPosition(int x, int y);

    public static native boolean nativeWindowShouldHide();

    public static native String nativeFileChooser(String title, boolean folderMode, boolean multiple, boolean save);

    public static native void nativeWindowSetHidingBehavior();

    /**
     * Unlike the wrappers above, this runs on every platform without a check.
     */
    public static void nativeWindowHide(Stage stage) {
        _nativeWindowHide(getFxWindowHandle(stage));
    }

    private static native void _nativeWindowHide(long handle);

    /** Looks up the native window handle of a JavaFX window through its toolkit peer via reflection. */
    static long getFxWindowHandle(Window window) {
        try {
            Method         tkStageGetter;
            try {
                // getPeer is looked up as a declared method of the class one level above the
                // window's runtime class, which is javafx.stage.Window for a plain Stage.
                tkStageGetter = window.getClass().getSuperclass().getDeclaredMethod("getPeer");
            } catch (NoSuchMethodException e) {
                // If that method is absent, falls back to a public impl_getPeer method on the
                // window's own class.
                tkStageGetter = window.getClass().getMethod("impl_getPeer");
            }
            // Access is forced so that a non-public getter can still be invoked.
            tkStageGetter.setAccessible(true);
            TKStage tkStage = (TKStage) tkStageGetter.invoke(window);
            // getDeclaredMethod finds getPlatformWindow only if it is declared on the peer's own
            // class, not inherited.
            Method  getPlatformWindow = tkStage.getClass().getDeclaredMethod("getPlatformWindow");
            getPlatformWindow.setAccessible(true);
            Object platformWindow = getPlatformWindow.invoke(tkStage);
            Method getNativeHandle = platformWindow.getClass().getMethod("getNativeHandle");
            getNativeHandle.setAccessible(true);
            // The handle comes back boxed and is unboxed to long; reflection failures surface as
            // RuntimeException.
            return (Long) getNativeHandle.invoke(platformWindow);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
