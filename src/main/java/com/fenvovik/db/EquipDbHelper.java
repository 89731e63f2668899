package com.fenvovik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The phone's database of device readings: one table per device, named tname + the device id without
 * "-" (columns dtime, dvoltage, drange, dresistance, iswarn, dtem), made by whoever stores its rows,
 * or empty by MonitorLogActivity when it is missing.
 */
public class EquipDbHelper extends SQLiteOpenHelper {

    /**
     * Prefix of every device table name; with it a device id "a-b" gives the table equip_ab.
     */
    public static String tname = "equip_";

    public EquipDbHelper(Context context) {
        // Version 1, and onCreate and onUpgrade do nothing, so tables come only from their users
        // and a version change migrates nothing.
        super(context, "equip.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
