/* Stand-in for the host platform: the client's polling of running progress bars. After each launcher
 * command every started bar is polled (every 50 ms, 20 s at most) until it is stopped; each new percent
 * is printed. */
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.ProgressBar;

public final class Progress {
    private static final List<ProgressBar> RUNNING = new ArrayList<>();
    private static final int MAX_POLLS = 400;

    private Progress() {
    }

    public static void started(ProgressBar bar) {
        if (!RUNNING.contains(bar)) {
            RUNNING.add(bar);
        }
    }

    /** Polls the running bars until each stops. */
    static void poll() throws InterruptedException {
        while (!RUNNING.isEmpty()) {
            ProgressBar bar = RUNNING.get(0);
            int shown = -1;
            for (int i = 0; i < MAX_POLLS && bar.isRunning(); i++) {
                bar.tick();
                if (bar.getPercent() != shown) {
                    shown = bar.getPercent();
                    Runtime.print("  " + bar.getKey() + ": " + shown + "%");
                }
                if (bar.isRunning()) {
                    Thread.sleep(50);
                }
            }
            if (bar.isRunning()) {
                Runtime.print("  " + bar.getKey() + ": still running");
                bar.stop();
            }
            RUNNING.remove(bar);
        }
    }
}
