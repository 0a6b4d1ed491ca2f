/*
 * Supplies default start and progress handlers for unarchiving that only log through one shared
 * static logger, leaving any other callbacks of the interface to subclasses.
 */
package com.torbelor.jhpark.listener;

import com.torbelor.jhpark.utils.Logger;
import com.torbelor.jhpark.utils.archiver.IArchiverListener;

public abstract class ArchiverListener implements IArchiverListener {
    private static Logger logger = Logger.getLogger();

    @Override
    public void onStartArchiver() {
        logger.i("unrar start archiver");
    }

    @Override
    public void onProgressArchiver(int progress, int total) {
        logger.i("unrar archiver progress:" + progress + "---total:" + total);
    }

}
