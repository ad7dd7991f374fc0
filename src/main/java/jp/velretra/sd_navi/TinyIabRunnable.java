/*
 * Runs a TinyIab task. Mode 0 calls restartConnection and any other mode calls runScheduledUpdate;
 * both receive the stored instance.
 */
package jp.velretra.sd_navi;

public final class TinyIabRunnable implements Runnable {
    @Override
	public final void run() {
        switch(mode) {
            case 0:
                TinyIab.restartConnection(iab);
                break;

            default:
            	TinyIab.runScheduledUpdate(iab);
        }
    }

    public TinyIabRunnable(TinyIab a_iab, int a_mode) {
        mode = a_mode;
        iab = a_iab;
    }

    public final TinyIab iab;
	public final int mode;
}
