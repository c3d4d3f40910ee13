/*
 * Prints a text progress bar to System.out, driven by a Swing BoundedRangeModel whose change
 * listener triggers each redraw. Callers advance it through getRangeModel(). Each redraw rewrites
 * the same console line with a carriage return. The line shows the percentage, a 32-cell bar of
 * '=' with a '>' head, and the counts with an estimate from additionalInfo.
 */
package com.nortetix.format;

import java.io.PrintStream;
import java.text.NumberFormat;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AsciiProgressBar {
    private final BoundedRangeModel rangeModel;
    private final PrintStream out = System.out;
    private final StringBuilder statusBar;
    private final NumberFormat nf = NumberFormat.getNumberInstance();
    /**
     * This is the last percentage drawn; the bar is filled from here, so only the newly reached
     * cells are written.
     */
    private int oldPercent;
    /**
     * Zero means not started; it is set on the first change event, so timing counts from the first
     * update, not from construction.
     */
    private long start;
    private SecondsDurationFormatter tdf = new SecondsDurationFormatter(true);
    private long lastUpdate;

    public AsciiProgressBar(int max) {
        // The maximum must be positive, because the percentage is computed by dividing by it.
        this(new DefaultBoundedRangeModel(0, 0, 0, max));
    }

    private AsciiProgressBar(BoundedRangeModel rangeModel) {
        statusBar = new StringBuilder(32);
        for (int i = 0; i < statusBar.capacity(); i++) {
            statusBar.append(' ');
        }
        statusBar.setCharAt(0, '>');
        this.rangeModel = rangeModel;
        this.rangeModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateStatusLine();
            }
        });
    }

    private void updateStatusLine() {
        // Only redraw when the percentage changed or a second has passed.
        long now = System.currentTimeMillis();
        if (start == 0) {
            start = now;
        }
        // 100L keeps the multiplication in long so large values cannot overflow int; value 250 of
        // 1000 gives 25.
        int newPercent = (int) (rangeModel.getValue() * 100L / rangeModel.getMaximum());
        if (newPercent != oldPercent || now > (lastUpdate + 1000)) {
            // There's some change worth reporting.
            int startIndex = (oldPercent * statusBar.capacity()) / 100;
            int endIndex = Math.min(statusBar.capacity(), (newPercent * statusBar.capacity()) / 100);

            for (int index = startIndex; index < endIndex; index++) {
                statusBar.setCharAt(index, '=');
                // The head is not written past the last cell.
                if (index < (statusBar.capacity() - 1)) {
                    statusBar.setCharAt(index + 1, '>');
                }
            }
            oldPercent = newPercent;
            String additionalInfo = additionalInfo();
            String s = String.format("%3d%% [%s] %s ", newPercent, statusBar, (additionalInfo == null) ? "" : additionalInfo);
            // The carriage return makes the new text overwrite the old line; at 100% a newline
            // lets later output start fresh.
            out.print("\r");
            out.print(s);
            if (newPercent == 100) {
                out.print("\n");
            }
            lastUpdate = now;
        }
    }

    /**
     * Subclasses may override this; a null result prints nothing after the bar.
     */
    protected String additionalInfo() {
        String counts = nf.format(getRangeModel().getValue()) + " of " + nf.format(getRangeModel().getMaximum());
        long elapsed = System.currentTimeMillis() - start;
        // At value 0 this becomes Infinity or NaN.
        double millisPerRecord = ((double) elapsed) / rangeModel.getValue();
        double remainingMillis = millisPerRecord * (rangeModel.getMaximum() - rangeModel.getValue());
        String eta;
        // When done, the total elapsed time is shown instead of the estimate. For 500 of 1000
        // after 10000 ms, that is 20 ms per record, and 500 remaining gives 10000 ms, passed as
        // 10.0 seconds.
        boolean isDone = rangeModel.getValue() >= rangeModel.getMaximum();
        if (isDone) {
            eta = "elapsed " + tdf.format(elapsed / 1000);
        } else {
            eta = "eta " + tdf.format(remainingMillis / 1000);
        }
        return counts + " " + eta;
    }

    /**
     * Returns the BoundedRangeModel associated with this AsciiProgressBar.
     *
     * @return the underlying BoundedRangeModel.
     * @see #AsciiProgressBar(javax.swing.BoundedRangeModel)
     * @see #AsciiProgressBar(int)
     */
    public final BoundedRangeModel getRangeModel() {
        return rangeModel;
    }
}
