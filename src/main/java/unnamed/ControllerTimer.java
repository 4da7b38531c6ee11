/*
 * Calls the given canvas's reFlash once right away and then every 60 000 ms on the timer's own
 * background thread until the timer is cancelled.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class ControllerTimer extends Timer {

    // canvas refreshed by this timer
    public PlayerCanvas controller = null;

    public ControllerTimer(PlayerCanvas parentController) {
        controller = parentController;

        // refresh once a minute
        scheduleAtFixedRate(new TimerTask() {
            public final void run() {
                controller.reFlash();

            }
        }, 0, 60 * 1000);
    }
}
