/*
 * Runs a one-shot timer on an Android Handler, which calls a TimeoutCallback after a delay.
 */
package quadetia;

import android.os.Handler;

class Timeout {
	private Handler handler = new Handler();
	private boolean pending = false;
	private TimeoutCallback callback;

	public boolean isPending() {
		return pending;
	}

	public interface TimeoutCallback {
		void onTimeout();
	}

	void schedule(TimeoutCallback callback, long timeout) {
		this.pending = true;
		this.callback = callback;
		handler.postDelayed(timeoutTask, timeout);
	}

	void cancel() {
		this.pending = false;
		// A null token removes every post on this handler, so any earlier schedule is dropped too.
		handler.removeCallbacksAndMessages(null);
	}

	void clearCallback() {
		this.callback = null;
	}

	private Runnable timeoutTask = new Runnable() {

		@Override
		public void run() {
			// Clears pending before the callback runs, so the callback may schedule again.
			cancel();
			if (callback != null)
				callback.onTimeout();
		}
	};

}
