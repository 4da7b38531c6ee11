package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * class is to calculate the elapsed time fired off in main player and displayed
 * in GUI
 */

public final class PlayTimer extends Timer {
	
	/*
	 * elapsed play time counters. this class schedules itself every 1000
	 * milli secs while playing
	 */
	public int minutes = 0;

	public int seconds = 0;
	
	/**
	 * The first tick fires immediately. Time counts only while state is "playing", and minutes has
	 * no upper bound.
	 */
	public PlayTimer(PlayerCanvas playerCanvas) {
		super();

		// reset before
		minutes = 0;
		seconds = 0;

		scheduleAtFixedRate((new TimerTask() {
			public final void run() {
				// Locks on the timer itself so reset() cannot interleave with the increment and
				// rollover.
				synchronized (PlayTimer.this) {
					if (playerCanvas.state.equals("playing")) {
						
						// increment once each run
						seconds++;

						// roll over after 60 runs
						if (seconds == 60) {
							minutes++;
							seconds = 0;
						}

						// cause GUI to refresh
						playerCanvas.repaint();
					}
				}

			}
		}), 0, 1000);
	}
	
	// reset mins and secs on song change
	public final synchronized void reset() {
		minutes = 0;
		seconds = 0;
	}

}
