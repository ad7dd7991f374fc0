/*
 * Filters file names for MyLog, and the type of the owner depends on mode. Mode 0 casts the owner
 * to a String for acceptWithPrefix; any other mode casts it to MyLog for acceptLogFile.
 */
package jp.velretra.sd_navi;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        switch(mode) {
            case 0:
                return MyLog.acceptWithPrefix((String) owner, dir, name);

            default:
            	return MyLog.acceptLogFile((MyLog) owner, dir, name);
        }
    }

    public LogFileFilter(Object a_owner, int a_mode) {
        mode = a_mode;
        owner = a_owner;
    }

    public final Object owner;
	public final int mode;
}
