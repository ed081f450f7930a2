// Stand-in for the host platform: a progress bar. While started, the client ticks it: each tick fires the
// listeners' onProgress and shows the percentage they set. The runner's wait step and tests tick every started
// bar of the open forms (tickAll).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.standin.Host;

public class ProgressBar extends Control {
    private static final List<ProgressBar> STARTED = new CopyOnWriteArrayList<>();
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        view.updateControlState(key, "started", Boolean.TRUE);
        if (!STARTED.contains(this)) {
            STARTED.add(this);
        }
    }

    public void stop() {
        view.updateControlState(key, "started", Boolean.FALSE);
        STARTED.remove(this);
    }

    public void tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        view.updateControlState(key, "progress", e.getProgress());
    }

    /** Ticks every started bar of an open form once; false when no bar is running. */
    public static boolean tickAll() {
        boolean any = false;
        for (ProgressBar bar : STARTED) {
            if (Host.get().view(bar.view.getPageId()) != bar.view) {
                STARTED.remove(bar);
                continue;
            }
            any = true;
            bar.tick();
        }
        Host.get().runPending();
        return any;
    }
}
