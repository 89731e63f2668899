/*
 * Shows the stored measurement log for one device in a list. The device id arrives as the
 * "DeviceId" intent extra. initData opens the database and makes sure that device's table exists,
 * then loads every row through getlist and DateUtils.toTurn into the list that backs the adapter.
 * A broadcast with UPDATEBROADCAST repeats that load on the main thread. onDestroy unregisters the
 * receiver and then closes the shared database handle.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.MonitorLogAdapter;
import com.fenvovik.bean.EquipDetail;
import com.fenvovik.db.EquipDbHelper;
import com.fenvovik.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class MonitorLogActivity extends BaseActivity{

    /**
     * Any broadcast sent with this action string makes an open log screen reload all rows from its
     * device table.
     */
    public static String UPDATEBROADCAST = "action.update";
    private EquipDbHelper dbHelper;
    private ListView lv_log;
    private List<EquipDetail> detailList;
    private String devideId;
    private MonitorLogAdapter adapter;
    private String sql;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int setViewId() {
        return R.layout.activity_monitorlog;
    }

    @Override
    protected void findViews() {
        if(AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }
        lv_log = (ListView) findViewById(R.id.lv_log);
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initData() {
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(UPDATEBROADCAST);
        registerReceiver(mUPDATEBroadCastReceiver, intentFilter);
        // The caller must supply a "DeviceId" extra; getStringExtra returns null when it is
        // missing, and the replace calls below need a non-null string.
        devideId = getIntent().getStringExtra("DeviceId");

        // This single list instance is handed to the adapter, so later refreshes clear and refill
        // it in place rather than assigning a new list.
        detailList = new ArrayList<>();
        adapter = new MonitorLogAdapter(this,detailList);
        lv_log.setAdapter(adapter);

        dbHelper = new EquipDbHelper(this);
        // db is kept open for the activity's lifetime because getlist and the broadcast refresh
        // both query it; onDestroy closes it.
        db = dbHelper.getWritableDatabase();
        // The table name is the helper's prefix plus the device id with hyphens removed, e.g. id
        // "AB-12-CD" gives tname + "AB12CD"; the create statement below builds the same name.
        sql = "select * from "+EquipDbHelper.tname+devideId.replace("-","");
        // A device with no stored rows has no table yet: it is made empty here.
        db.execSQL("create table if not exists "+EquipDbHelper.tname+devideId.replace("-","")
                +"(dtime text, dvoltage text, drange text, dresistance text, iswarn text, dtem text)");
        detailList.addAll(DateUtils.toTurn(getlist()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads every row of the current device table into beans with all fields kept as strings, then
     * closes the cursor.
     */
    public List<EquipDetail> getlist(){
        List<EquipDetail> equiplist = new ArrayList<>();
        // The query is the "select *" built in initData, so initData must run before any call
        // here.
        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()){
            EquipDetail equipDetail = new EquipDetail();
            // Columns are looked up by name, so the table's column order does not matter.
            String dtime = cursor.getString(cursor.getColumnIndex("dtime"));
            String dvoltage = cursor.getString(cursor.getColumnIndex("dvoltage"));
            String drange = cursor.getString(cursor.getColumnIndex("drange"));
            String dresistance = cursor.getString(cursor.getColumnIndex("dresistance"));
            String iswarn = cursor.getString(cursor.getColumnIndex("iswarn"));
            String dtem = cursor.getString(cursor.getColumnIndex("dtem"));
            equipDetail.setDtime(dtime);
            equipDetail.setDvoltage(dvoltage);
            equipDetail.setDrange(drange);
            equipDetail.setDresistance(dresistance);
            equipDetail.setIswarn(iswarn);
            equipDetail.setDtem(dtem);
            equiplist.add(equipDetail);
        }
        cursor.close();

        return equiplist;
    }
    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the database is closed, so a broadcast arriving
        // during teardown does not start a query on a closed handle.
        unregisterReceiver(mUPDATEBroadCastReceiver);
        db.close();
        super.onDestroy();
    }

    private BroadcastReceiver mUPDATEBroadCastReceiver=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload is queued on the main looper, where the adapter's list may be changed and
            // notifyDataSetChanged called.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    detailList.clear();
                    detailList.addAll(DateUtils.toTurn(getlist()));
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };
}
