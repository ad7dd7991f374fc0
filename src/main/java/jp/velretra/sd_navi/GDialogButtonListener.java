/*
 * Sends dialog clicks to one of four static handlers on G, chosen by mode. The four shared static
 * instances cover modes 0 to 3, so callers can reuse them instead of creating new listeners.
 */
package jp.velretra.sd_navi;

import android.content.DialogInterface;

public final class GDialogButtonListener implements DialogInterface.OnClickListener {
    public final static GDialogButtonListener firstButtonListener = new GDialogButtonListener(0);
    public final static GDialogButtonListener secondButtonListener = new GDialogButtonListener(1);
    public final static GDialogButtonListener thirdButtonListener = new GDialogButtonListener(2);
    public final static GDialogButtonListener fourthButtonListener = new GDialogButtonListener(3);
    /**
     * Set once at construction and read on every click to pick the handler.
     */
    public final int mode;

    @Override
	public final void onClick(DialogInterface dialog, int which) {
        switch(mode) {
            case 0:
                G.onMenuItemClick(dialog, which);
                break;

            case 1:
            	G.onYesButtonClick(dialog, which);
            	break;

            case 2:
            	G.onNoButtonClick(dialog, which);
            	break;

            // Mode 3, and any other value outside 0 to 2, reaches this handler.
            default:
            	G.onYnHelpButtonClick(dialog, which);
        }
    }

    public GDialogButtonListener(int a_mode) {
        mode = a_mode;
    }
}
