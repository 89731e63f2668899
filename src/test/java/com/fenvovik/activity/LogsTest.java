/*
 * Tests MLogActivity, which pages a device's readings from the server into a WaterDropListView
 * that has a header row and a footer row. It also tests MonitorLogActivity, which reads the
 * readings from a per-device table in the phone's database. Readings are added with
 * DeviceStandIn.report: the first test builds eleven so the footer must fetch a second page, and
 * pulling down reloads only the first page.
 */
package com.fenvovik.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.control.waterlistview.view.WaterDropListView;
import com.fenvovik.db.EquipDbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;

/** The device's readings from the server page by page, and from the phone's database. */
public class LogsTest extends AppTestBase {

    /** The log rows without the list's header and footer. */
    private static int rows(ListView list) {
        // Subtracts the header and the footer, so for example 12 adapter items are 10 log rows.
        return list.getAdapter().getCount() - 2;
    }

    /** The text of view id in log row i (counted after the header). */
    private static String text(ListView list, int i, int id) {
        // Adds one to skip the header.
        return ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(id)).getText().toString();
    }

    private static void touch(ListView list, int action, float y) {
        // Obtains an event at x 10 and the given y; recycle returns it to the pool once the list
        // has handled it.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        list.onTouchEvent(e);
        e.recycle();
    }

    private static void pull(ListView list) {
        // A 400 pixel downward drag from the top, which the list takes as pull-to-refresh.
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, 400);
        touch(list, MotionEvent.ACTION_UP, 400);
    }

    private static WaterDropListView open(String device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MLogActivity.class)
                .putExtra("memberId", "3").putExtra("DeviceId", device);
        return start(MLogActivity.class, intent).findViewById(R.id.lv_log);
    }

    @Test
    public void serverLogComesTenAPageWithWarnLabelsAndRefreshes() throws Exception {
        // Seven 220V readings plus 300V and 250V, added to the device's two earlier readings, make
        // eleven.
        for (int i = 0; i < 7; i++) {
            DeviceStandIn.report(server.root(), "FV-1001", "220", "3", "40", "30");
        }
        DeviceStandIn.report(server.root(), "FV-1001", "300", "3", "40", "30");
        DeviceStandIn.report(server.root(), "FV-1001", "250", "3", "40", "30");
        WaterDropListView list = open("FV-1001");
        waitFor("the first page", () -> rows(list) == 10);
        // Rows come newest first: 250V shows the alarm label, 300V the danger label and 220V
        // normal, so the label follows the voltage band.
        assertEquals("报警", text(list, 0, R.id.tv_warn));
        assertEquals("危险", text(list, 1, R.id.tv_warn));
        assertEquals("正常", text(list, 2, R.id.tv_warn));
        assertEquals("电压: 250V", text(list, 0, R.id.tv_voltage));

        ListAdapter adapter = list.getAdapter();
        // Clicking the footer loads the next page: ten rows plus the one remaining reading make
        // eleven, with the oldest at index 10.
        int footer = adapter.getCount() - 1;
        list.performItemClick(adapter.getView(footer, null, list), footer, 0);
        waitFor("the second page", () -> rows(list) == 11);
        assertEquals("2024-05-12 08:00:00", text(list, 10, R.id.tv_time));

        // A new reading and a pull reload only the first page, so the count drops back to ten with
        // the 210V reading on top.
        DeviceStandIn.report(server.root(), "FV-1001", "210", "3", "40", "30");
        pull(list);
        waitFor("the refreshed first page", () -> rows(list) == 10 && text(list, 0, R.id.tv_voltage).equals("电压: 210V"));
    }

    @Test
    public void aFailedRefreshEndsSoTheLogCanBePulledAgain() throws Exception {
        WaterDropListView list = open("FV-1001");
        // The device starts with two readings.
        waitFor("the log", () -> rows(list) == 2);
        // The failed pull must end its refreshing state; otherwise the pull after the restart
        // would not load.
        stopStandIn();
        pull(list);
        waitForToast("访问服务器失败");
        restartStandIn();
        pull(list);
        waitFor("the refreshed log", () -> rows(list) == 2);
    }

    @Test
    public void phoneLogShowsTheDevicesStoredRowsNewestFirst() {
        SQLiteDatabase db = new EquipDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The table name is tname plus the device id with its dash removed, and every column is
        // text.
        String table = EquipDbHelper.tname + "FV1002";
        db.execSQL("create table " + table + " (dtime text, dvoltage text, drange text, dresistance text, iswarn text, dtem text)");
        String[][] stored = {{"2024-05-12T08:00:00", "230.0", "0"}, {"2024-05-12T09:00:00", "251.0", "1"}};
        for (String[] r : stored) {
            ContentValues v = new ContentValues();
            v.put("dtime", r[0]);
            v.put("dvoltage", r[1]);
            v.put("drange", "50");
            v.put("dresistance", "4.0");
            v.put("iswarn", r[2]);
            v.put("dtem", "35.0");
            db.insert(table, null, v);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitorLogActivity.class).putExtra("DeviceId", "FV-1002");
        ListView list = start(MonitorLogActivity.class, intent).findViewById(R.id.lv_log);
        // Rows come newest first, so the 09:00 reading with warn 1 is row 0 and is labelled alarm.
        assertEquals(2, rows(list));
        assertEquals("2024-05-12 09:00:00", text(list, 0, R.id.tv_time));
        assertEquals("报警", text(list, 0, R.id.tv_warn));
        assertEquals("电压: 230.0V", text(list, 1, R.id.tv_voltage));

        Intent none = new Intent(RuntimeEnvironment.getApplication(), MonitorLogActivity.class).putExtra("DeviceId", "FV-1003");
        // A device without a table shows no rows and no error.
        assertEquals(0, rows(start(MonitorLogActivity.class, none).findViewById(R.id.lv_log)));
    }
}
