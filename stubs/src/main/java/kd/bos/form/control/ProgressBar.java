/* Stand-in for the host platform: a progress bar. While started, the client ticks it: after each launcher
 * command the running bars tick (every 100 ms, at most 60 s) until a listener stops them; a changed percent is
 * printed. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private static final List<ProgressBar> RUNNING = new ArrayList<>();
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent = -1;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        state().put("percent", percent);
    }

    public void start() {
        if (!RUNNING.contains(this)) {
            RUNNING.add(this);
        }
    }

    public void stop() {
        RUNNING.remove(this);
    }

    /** Ticks the started bars until they stop. */
    public static void runTicks() throws InterruptedException {
        for (int i = 0; i < 600 && !RUNNING.isEmpty(); i++) {
            for (ProgressBar bar : new ArrayList<>(RUNNING)) {
                ProgressEvent e = new ProgressEvent(bar);
                // a tick whose listener sets nothing keeps the percent shown
                e.setProgress(Math.max(bar.percent, 0));
                for (ProgresssListener l : new ArrayList<>(bar.listeners)) {
                    l.onProgress(e);
                }
                if (e.getProgress() != bar.percent) {
                    bar.setPercent(e.getProgress());
                    host.Runtime.print("  progress " + bar.getKey() + ": " + e.getProgress() + "%");
                }
            }
            if (!RUNNING.isEmpty()) {
                Thread.sleep(100);
            }
        }
        RUNNING.clear();
    }
}
