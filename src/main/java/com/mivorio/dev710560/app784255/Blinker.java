package com.mivorio.dev710560.app784255;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second from start() until stop(): a paused time's blink. */
public class Blinker {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
