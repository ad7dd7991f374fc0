/*
 * Forwards a dialog click to OtherCommand, with an owner whose type depends on mode. Mode 0 needs
 * a View for saveSdsConfirmed; any other mode needs a String array for restoreSdsSelected.
 */
package jp.velretra.sd_navi;

import android.content.DialogInterface;
import android.view.View;

public final class OtherCommandClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(mode) {
            case 0:
                OtherCommand.saveSdsConfirmed((View) owner, dialog, which);
                break;

            default:
            	OtherCommand.restoreSdsSelected((String[]) owner, dialog, which);
        }
    }

    public OtherCommandClickListener(Object a_owner, int a_mode) {
        mode = a_mode;
        owner = a_owner;
    }

    public final Object owner;
	public final int mode;
}
