/*
 * Passes a dialog click, along with its G owner, to G. Mode 0 calls onErrorHelpButtonClick; any
 * other mode calls onErrorCloseButtonClick.
 */
package jp.velretra.sd_navi;

import android.content.DialogInterface;

public final class GDialogClickListener implements DialogInterface.OnClickListener {
    @Override
	public final void onClick(DialogInterface dialog, int which) {
        switch(mode) {
            case 0:
                G.onErrorHelpButtonClick(owner, dialog, which);
                break;

            default:
            	G.onErrorCloseButtonClick(owner, dialog, which);
        }
    }

    public GDialogClickListener(G a_owner, int a_mode) {
        mode = a_mode;
        owner = a_owner;
    }

    public final G owner;
	public final int mode;
}
