/*
 * Opens sudannewspapers.db shipped in the app's assets at version 1; setForcedUpgrade makes older
 * installed copies be replaced rather than migrated.
 */
package com.fendano.sudannewspapers;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class AssetsDBHelper extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "sudannewspapers.db";
    private static final int DATABASE_VERSION = 1;

    public AssetsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setForcedUpgrade();
    }
}
