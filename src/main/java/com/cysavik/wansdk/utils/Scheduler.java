package com.cysavik.wansdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A countdown on the main thread: onStart, then onUpdate(secondsLeft) each second, then onFinish.
 * Starting again cancels the countdown under way.
 */
public class Scheduler {

    public interface OnScheduleListener {
        void onStart();

        void onUpdate(int second);

        void onFinish();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;

    public void start(final int seconds, final OnScheduleListener listener) {
        handler.removeCallbacks(tick);
        listener.onStart();
        tick = new Runnable() {
            int left = seconds;

            @Override
            public void run() {
                left--;
                if (left > 0) {
                    listener.onUpdate(left);
                    handler.postDelayed(this, 1000);
                } else {
                    tick = null;
                    listener.onFinish();
                }
            }
        };
        handler.postDelayed(tick, 1000);
    }

    /** Cancels the countdown under way, if any: its listener hears nothing more. */
    public void stop() {
        handler.removeCallbacks(tick);
        tick = null;
    }
}
