/*
 * Shows a TransferDialog, centres its stage in a screen rectangle, checks that a native window
 * handle is found, then clicks the cancel button with an AWT robot. It expects onCancel to be
 * called with that button as the event source, and finally hides the dialog. FX work goes through
 * fx, and state that settles later is polled through await.
 */
package com.nortetix.fx;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The transfer dialog shown and centred, and a press on its cancel button. */
class TransferDialogTest {

	static <T> T fx(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, then asserts once more, so a probe that is still false
	 * after about 10 seconds fails the test.
	 */
	static void await(Callable<Boolean> probe) throws Exception {
		for (int n = 0; n < 100 && !probe.call(); n++) {
			Thread.sleep(100);
		}
		assertTrue(probe.call());
	}

	@Test
	void showProgressAndCancel() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the screens need a display");
		System.load(System.getProperty("fmhost.library"));
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// as the plug-in does: hiding the last window must not end the FX thread
		Platform.setImplicitExit(false);
		// A copy-on-write list, because the FX thread adds events while the test thread reads
		// them.
		List<MouseEvent> cancels = new CopyOnWriteArrayList<>();
		TransferDialog dialog = new TransferDialog() {
			@Override
			public void onCancel(MouseEvent event) {
				cancels.add(event);
			}
		};
		dialog.show();
		await(() -> fx(() -> dialog.getStage().isShowing()));
		Stage stage = dialog.getStage();

		fx(() -> {
			// Worked through: the rectangle's centre is 100 + 800/2 = 500 across and 50 + 600/2 =
			// 350 down, so the stage's top left lands half its width and height before that point.
			NortetixFxUtils.centerWindow(stage, new Rectangle(100, 50, 800, 600));
			return null;
		});
		assertEquals(500 - stage.getWidth() / 2, stage.getX());
		assertEquals(350 - stage.getHeight() / 2, stage.getY());
		assertNotEquals(0L, fx(() -> NativeWindowManager.getFxWindowHandle(stage)), "the native handle is found through JavaFX's peer");

		// a real click (AWT's robot: JavaFX's scales its coordinates here), once the window is where JavaFX says
		java.awt.Robot robot = new java.awt.Robot();
		// Up to 40 clicks, 250 ms apart, stopping once a cancel is recorded; the button's screen
		// bounds are looked up afresh for each click.
		for (int n = 0; n < 40 && cancels.isEmpty(); n++) {
			Bounds onScreen = fx(() -> dialog.getTransferPane().lookup("#transferCancel").localToScreen(dialog.getTransferPane().lookup("#transferCancel").getBoundsInLocal()));
			robot.mouseMove((int) onScreen.getCenterX(), (int) onScreen.getCenterY());
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(250);
		}
		assertFalse(cancels.isEmpty(), "a press on cancel calls onCancel");
		assertSame(dialog.getTransferPane().lookup("#transferCancel"), cancels.get(0).getSource());

		dialog.hide();
		await(() -> fx(() -> !stage.isShowing()));
	}
}
