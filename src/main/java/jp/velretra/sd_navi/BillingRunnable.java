/*
 * Runs one of two static Billing routines on a stored Billing instance. Mode 0 runs
 * runUseStartCheck, and any other mode runs checkEndOfSupport.
 */
package jp.velretra.sd_navi;

public final class BillingRunnable implements Runnable {
    @Override
	public final void run() {
        switch(mode) {
            case 0:
                Billing.runUseStartCheck(billing);
                break;

            // Every mode other than 0 lands here, not only 1.
            default:
            	Billing.checkEndOfSupport(billing);
        }
    }

    public BillingRunnable(Billing a_billing, int a_mode) {
        mode = a_mode;
        billing = a_billing;
    }

    public final Billing billing;
	public final int mode;
}
