package com.velsatia.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * Chronometer that counts down to its base, a wall-clock time in System.currentTimeMillis() terms.
 * The text is the custom format filled with the time left in whole days, hours, minutes and
 * seconds (arguments 1 to 4, so "%4$02d" is the seconds left). When nothing is left it stops and
 * calls the complete listener once. It ticks on its own; the Chronometer's elapsed-time ticking is
 * never started, so no tick listener is called.
 */
public class CountdownChronometer extends Chronometer {

    private long base;
    private boolean running;
    private String format;
    private OnChronometerTickListener onCompleteListener;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                updateText();
            }
        }
    };

    public CountdownChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBase(long base) {
        this.base = base;
    }

    public void setCustomChronoFormat(String format) {
        this.format = format;
    }

    public void setOnCompleteListener(OnChronometerTickListener listener) {
        this.onCompleteListener = listener;
    }

    @Override
    public void start() {
        running = true;
        removeCallbacks(tickRunnable);
        updateText();
    }

    @Override
    public void stop() {
        running = false;
        removeCallbacks(tickRunnable);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Seconds left are rounded up, so a 30 second countdown shows 30 first and completes on 0.
     */
    private void updateText() {
        long secondsLeft = Math.max(0, (base - System.currentTimeMillis() + 999) / 1000);
        if (format != null) {
            setText(String.format(format, secondsLeft / 86400, secondsLeft / 3600, secondsLeft / 60,
                    secondsLeft));
        }
        if (secondsLeft == 0) {
            stop();
            if (onCompleteListener != null) {
                onCompleteListener.onChronometerTick(this);
            }
        } else {
            postDelayed(tickRunnable, 1000);
        }
    }
}
