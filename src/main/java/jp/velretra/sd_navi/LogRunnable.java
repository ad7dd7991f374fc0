/*
 * Runs MyLog work for a stored instance. Mode 0 calls flush; any other mode calls trimLogs.
 */
package jp.velretra.sd_navi;

public final class LogRunnable implements Runnable {
    @Override
	public final void run() {
        switch(mode) {
            case 0:
                MyLog.flush(log);
                break;

            default:
            	MyLog.trimLogs(log);
        }
    }

    public LogRunnable(MyLog a_log, int a_mode) {
        mode = a_mode;
        log = a_log;
    }

    public final MyLog log;
	public final int mode;
}
