/*
 * Centers a JavaFX window over a rectangle. For example, an owner at x 100 and width 800 with a
 * window width of 200 gives x 400; a null window is ignored.
 */
package com.nortetix.fx;

import java.awt.Rectangle;

import javafx.stage.Window;

public class NortetixFxUtils {

    private NortetixFxUtils() {
    }

    public static void centerWindow(Window window, Rectangle owner) {
        if (window != null) {
            double x = owner.getX() + (owner.getWidth() / 2d) - (window.getWidth() / 2d);
            double y = owner.getY() + (owner.getHeight() / 2d) - (window.getHeight() / 2d);
            window.setX(x);
            window.setY(y);
        }
    }
}
