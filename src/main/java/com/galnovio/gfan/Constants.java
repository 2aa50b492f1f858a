package com.galnovio.gfan;

import android.os.Environment;

/**
 * Places on external storage the market uses.
 */
public class Constants {

    /**
     * Root of external storage (no trailing slash). The market's files live under
     * EXTERNAL_ROOT + "/gfan", and the leftover folders named in the MarketFile database are
     * relative to it.
     */
    public static final String EXTERNAL_ROOT = Environment.getExternalStorageDirectory().getPath();

    /**
     * The leftover-files database that Session unpacks from the asset MarketFile.zip into
     * EXTERNAL_ROOT + "/gfan" (the archive's entry MarketFile.db).
     */
    public static String MARKET_FILE_DB = EXTERNAL_ROOT + "/gfan/MarketFile.db";

    /**
     * Where the market's downloads land.
     */
    public static final String DOWNLOAD_PATH = EXTERNAL_ROOT + "/gfan/market";
}
