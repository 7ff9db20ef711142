/* Stand-in for the host platform: a progress bar. While it runs, the client polls it: after each
 * launcher command host.Progress raises its progress events until a listener stops it, and prints
 * each new percent. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public void start() {
        running = true;
        host.Progress.started(this);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** One poll of the client: the listeners may move the percent or stop the bar. */
    public void tick() {
        ProgressEvent event = new ProgressEvent(this, percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(event);
        }
        percent = event.getProgress();
    }
}
