/*
 * Runs a deferred callback on an untyped target. Mode 0 casts it to MyAsyncTask.AsyncRunnable; any
 * other mode casts it to MainActivity, so a mismatch fails in run().
 */
package jp.velretra.sd_navi;

public final class CallbackRunnable implements Runnable {
	@Override
	public final void run() {
		switch(mode) {
		case 0:
			MyAsyncTask.AsyncRunnable.invokeOnPostExecute((MyAsyncTask.AsyncRunnable) target);
			break;

		default:
			MainActivity.clearKeepScreenOn((MainActivity) target);
		}
	}

	public CallbackRunnable(Object a_target, int a_mode) {
		mode = a_mode;
		target = a_target;
	}

	public final Object target;
	public final int mode;
}
