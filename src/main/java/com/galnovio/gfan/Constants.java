package com.galnovio.gfan;

import android.os.Environment;

/**
 * Places on external storage the market uses.
 */
public class Constants {

    /**
     * Root of external storage (no trailing slash). The market's files live under
     * DATABASE_PATH + "/gfan", and the leftover folders named in the MarketFile database are
     * relative to it.
     */
    public static final String DATABASE_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * The leftover-files database that Session unpacks from the asset MarketFile.zip into
     * DATABASE_PATH + "/gfan" (the archive's entry MarketFile.db).
     */
    public static String mDatabaseFileName = DATABASE_PATH + "/gfan/MarketFile.db";

    /**
     * Where the market's downloads land.
     */
    public static final String DOWNLOAD_PATH = DATABASE_PATH + "/gfan/market";
}
