/*
 * Robolectric tests drive the device list, the add-device screen and three device detail screens,
 * and check their rows, warn labels, colours and the intents each click starts. Each test first
 * sets a login with loggedIn or passes extras, then starts the activity and waits for its data
 * from the test server before asserting. Shared helpers build EquipList rows, send the update
 * broadcast, read row text by rendering adapter views, and pop the next started intent.
 */
package com.fenvovik.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.bean.EquipDetail;
import com.fenvovik.bean.EquipList;
import com.fenvovik.services.PushService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list, adding a device and the three device detail screens, and the warn looks. */
public class DevicesTest extends AppTestBase {

    /**
     * The Robolectric application, used to send broadcasts and to read which services and
     * broadcasts were started or sent.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a list row from did, a name made by prefixing did with a fixed label, and warn as its
     * warn code. The tests use codes 0, 1 and 2, which show the normal or safe, alarm and danger
     * looks.
     */
    private static EquipList device(String did, String warn) {
        EquipList e = new EquipList();
        e.setDid(did);
        e.setDname("监测仪" + did);
        e.setIswarn(warn);
        return e;
    }

    /** Sends what PushService sends: a list under "result" on action.update. */
    private static void push(Serializable list) {
        // waitFor gets a condition that already holds, so it returns after one check; the callers
        // assert right after push and rely on the receiver having run by then.
        app().sendBroadcast(new Intent(EquipListActivity.UPDATEBROADCAST).putExtra("result", list));
        waitFor("the push", () -> true);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Renders a fresh row without a convertView, so each call reflects the adapter's current data
     * rather than what the ListView last laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent assertStarted(Class<?> type) {
        // Pops the next started activity intent and matches it by class name; it is returned so
        // callers can read its extras.
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Member 3's device list, once loaded. */
    private static ListView devices(EquipListActivity a) {
        ListView list = a.findViewById(R.id.equiplist);
        // Every caller logs member 3 in first, and that member has exactly two devices.
        waitFor("the devices", () -> list.getAdapter().getCount() == 2);
        return list;
    }

    @Test
    public void listShowsTheMembersDevicesAndStartsTheAlarmService() {
        loggedIn("3", "0");
        EquipListActivity a = start(EquipListActivity.class);
        ListView list = devices(a);
        assertEquals("一号配电柜监测仪", text(row(list, 0), R.id.tv_name));
        // The first row is normal and the second alarmed, so the list labels each row by its own
        // warn code.
        assertEquals("正常", text(row(list, 0), R.id.tv_warn));
        assertEquals("地点: 二号车间东侧", text(row(list, 1), R.id.tv_place));
        assertEquals("报警", text(row(list, 1), R.id.tv_warn));
        assertEquals(View.GONE, a.findViewById(R.id.ll_noequip).getVisibility());
        // Opening the list also starts PushService.
        assertEquals(PushService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The right title text adds a device; with a member logged in it opens AddEquipActivity,
        // while in the logged-out test it goes to LoginActivity.
        click(a, R.id.mt_tab_text_right);
        assertStarted(AddEquipActivity.class);
    }

    @Test
    public void withoutDevicesOrLoginTheEmptyPanelShowsAndAddAsksForLogin() {
        // Member 1 has no devices, so the list hides and the empty panel shows instead.
        loggedIn("1", "1");
        EquipListActivity staff = start(EquipListActivity.class);
        waitFor("the empty panel", () -> staff.findViewById(R.id.ll_noequip).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, staff.findViewById(R.id.equiplist).getVisibility());
        // An empty member id counts as logged out: a toast asks for login, and both the title
        // button and the empty panel's add link open LoginActivity.
        loggedIn("", "");
        EquipListActivity a = start(EquipListActivity.class);
        waitForToast("请先登录");
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_noequip).getVisibility());
        click(a, R.id.mt_tab_text_right);
        assertStarted(LoginActivity.class);
        click(a, R.id.tv_addequip);
        assertStarted(LoginActivity.class);
    }

    @Test
    public void longPressDeletesTheDeviceAfterAConfirm() {
        loggedIn("3", "0");
        ListView list = devices(start(EquipListActivity.class));
        // Calls the long-click listener directly, which opens the confirm dialog; its positive
        // button confirms the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> list.getAdapter().getCount() == 1);
        assertEquals("编号: FV-1002", text(row(list, 0), R.id.tv_number));
        // A new list activity loads again from the server, which shows the delete reached the
        // server and not only this adapter.
        ListView again = start(EquipListActivity.class).findViewById(R.id.equiplist);
        waitFor("the list from the stand-in", () -> again.getAdapter().getCount() == 1);
        assertEquals("编号: FV-1002", text(row(again, 0), R.id.tv_number));
    }

    @Test
    public void aPushedListIsShownAndItsRowsOpenTheirDetail() {
        loggedIn("3", "0");
        ListView list = devices(start(EquipListActivity.class));
        // The pushed list replaces the loaded one: a single device remains, and its warn code 2
        // shows the danger label.
        push(new ArrayList<>(Arrays.asList(device("FV-1002", "2"))));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("危险", text(row(list, 0), R.id.tv_warn));
        // A row click opens New_EquipDetailActivity2 with the clicked EquipList as a Serializable
        // extra and the member id as a string extra.
        list.performItemClick(row(list, 0), 0, 0);
        Intent detail = assertStarted(New_EquipDetailActivity2.class);
        EquipList shown = (EquipList) detail.getSerializableExtra("equipDetail");
        assertEquals("FV-1002", shown.getDid());
        assertEquals("2", shown.getIswarn());
        assertEquals("3", detail.getStringExtra("memberId"));
    }

    @Test
    public void addingADeviceNeedsItsNumberAndAKnownOne() {
        loggedIn("3", "0");
        AddEquipActivity a = start(AddEquipActivity.class);
        // An empty field toasts a prompt and an unknown number toasts that it does not exist. A
        // known number wrapped in spaces is accepted, so the input is trimmed before the lookup.
        click(a, R.id.tv_submit);
        waitForToast("请输入设备号");
        ((TextView) a.findViewById(R.id.et_equip)).setText("FV-9999");
        click(a, R.id.tv_submit);
        waitForToast("设备编号不存在");
        ((TextView) a.findViewById(R.id.et_equip)).setText(" FV-1003 ");
        click(a, R.id.tv_submit);
        waitForToast("添加成功");
        // A successful add broadcasts EQUIPBROADCAST, then opens RegisterCompleteAvtivity with
        // flag 2 and finishes the add screen.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> EquipListActivity.EQUIPBROADCAST.equals(i.getAction())));
        assertEquals("2", assertStarted(RegisterCompleteAvtivity.class).getStringExtra("flag"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void detailListsTheParametersWithLimitsAndReloadsOnAPush() throws Exception {
        Intent intent = new Intent(app(), New_EquipDetailActivity2.class).putExtra("memberId", "3")
                .putExtra("equipDetail", device("FV-1002", "1"));
        New_EquipDetailActivity2 a = start(New_EquipDetailActivity2.class, intent);
        ListView list = a.findViewById(R.id.listview);
        // The detail screen loads four parameter rows for the device passed in equipDetail.
        waitFor("the parameters", () -> list.getAdapter().getCount() == 4);
        assertEquals("监测仪FV-1002", text(a, R.id.equipName));
        assertEquals("检测时间：2024-05-12T09:00:00", text(a, R.id.time));
        View voltage = row(list, 0);
        assertEquals("电压", text(voltage, R.id.pname));
        assertEquals("251.0V", text(voltage, R.id.pvalue));
        assertEquals("200V", text(voltage, R.id.pmin));
        assertEquals("240V", text(voltage, R.id.pmax));
        // The voltage reading of 251.0 is above its 240V maximum, so its tips icon shows; the
        // second row is within its limits and hides its icon.
        assertEquals(View.VISIBLE, voltage.findViewById(R.id.im_tips).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.im_tips).getVisibility());
        // Stores a 220 voltage reading, which is inside the 200 to 240 range. The push that
        // follows names this device, and the detail reloads and hides the icon.
        DeviceStandIn.report(server.root(), "FV-1002", "220", "4", "50", "35");
        push(new ArrayList<>(Arrays.asList(device("FV-1002", "0"))));
        waitFor("the reload", () -> "220V".equals(text(row(list, 0), R.id.pvalue)));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.im_tips).getVisibility());
        click(a, R.id.setting);
        // The default of true in getBooleanExtra makes the assertion fail if the show extra is
        // missing, not only if it is true.
        assertFalse(assertStarted(SetupActivity.class).getBooleanExtra("show", true));
        click(a, R.id.iv_log);
        assertEquals("FV-1002", assertStarted(MLogActivity.class).getStringExtra("DeviceId"));
    }

    private static void assertLook(New_EquipDetailActivity a, String state, String colour) {
        assertEquals(state, text(a, R.id.tv_state));
        // Masking with 0xffffff drops the alpha byte, so 0xff0442b4 prints as #0442b4.
        int c = ((ColorDrawable) a.findViewById(R.id.rl_background).getBackground()).getColor();
        assertEquals(colour, String.format("#%06x", c & 0xffffff));
    }

    @Test
    public void gridDetailShowsTheSafeLookAndTheParameters() {
        Intent intent = new Intent(app(), New_EquipDetailActivity.class).putExtra("memberId", "3")
                .putExtra("equipDetail", device("FV-1001", "0"));
        New_EquipDetailActivity a = start(New_EquipDetailActivity.class, intent);
        // Warn code 0 gives the safe label on a blue background.
        assertLook(a, "安全", "#0442b4");
        GridView grid = a.findViewById(R.id.glist);
        waitFor("the grid", () -> grid.getAdapter().getCount() == 4);
        // The grid lays out four cells to a row, and its fourth cell, index 3, holds the
        // temperature.
        assertEquals(4, grid.getNumColumns());
        assertEquals("温度", text(grid.getAdapter().getView(3, null, grid), R.id.pname));
        assertEquals("2024-05-12T09:00:00", text(a, R.id.time));
    }

    @Test
    public void warnCodesPickTheAlarmAndDangerLooks() {
        Intent intent = new Intent(app(), New_EquipDetailActivity.class).putExtra("memberId", "3")
                .putExtra("equipDetail", device("FV-1002", "1"));
        New_EquipDetailActivity a = start(New_EquipDetailActivity.class, intent);
        // Code 1 gives the alarm look on red. The pushed list also holds another device, so the
        // screen has to pick out its own did to switch to the danger look.
        assertLook(a, "警报", "#ff1e26");
        push(new ArrayList<>(Arrays.asList(device("FV-1001", "0"), device("FV-1002", "2"))));
        assertLook(a, "危险", "#202020");
    }

    /**
     * A reading for FV-1002 with the given warn code and voltage; the other fields are fixed.
     */
    private static EquipDetail reading(String warn, String voltage) {
        EquipDetail d = new EquipDetail();
        d.setDid("FV-1002");
        d.setDtime("2024-05-12T09:00:00");
        d.setDvoltage(voltage);
        d.setDresistance("4.2");
        d.setDrange("55");
        d.setDtem("38.0");
        d.setIswarn(warn);
        return d;
    }

    @Test
    public void firstFormDetailShowsItsExtrasWarnsAndFollowsPushedReadings() {
        // This detail form takes the name, material and address as separate string extras and
        // takes the reading from equipDetail.
        Intent intent = new Intent(app(), EquipDetailsActivity.class).putExtra("memberId", "3").putExtra("did", "FV-1002")
                .putExtra("dname", "二号配电柜监测仪").putExtra("dmaterials", "铝排").putExtra("daddress", "二号车间")
                .putExtra("equipDetail", reading("1", "251.0"));
        EquipDetailsActivity a = start(EquipDetailsActivity.class, intent);
        assertEquals("二号配电柜监测仪", text(a, R.id.tv_dname));
        assertEquals("铝排", text(a, R.id.tv_dmaterials));
        assertEquals("二号车间", text(a, R.id.tv_daddress));
        // The stored time has a T between date and time, and the screen shows a space there
        // instead.
        assertEquals("时间：2024-05-12 09:00:00", text(a, R.id.tv_time));
        TextView voltage = a.findViewById(R.id.tv_voltage);
        assertEquals("251.0V", voltage.getText().toString());
        // Warn 1 colours the voltage red and shows the spreading alarm view. The pushed reading
        // with warn 0 and an empty voltage then shows two dashes in green and the normal icon.
        assertEquals(0xfffa0202, voltage.getCurrentTextColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.diffuseView).getVisibility());
        push(new ArrayList<>(Arrays.asList(reading("0", ""))));
        assertEquals("--", voltage.getText().toString());
        assertEquals(0xff29b572, voltage.getCurrentTextColor());
        assertEquals(View.GONE, a.findViewById(R.id.diffuseView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_normal).getVisibility());
        // The complete button opens the log for the same device id.
        click(a, R.id.tv_complete);
        assertEquals("FV-1002", assertStarted(MLogActivity.class).getStringExtra("DeviceId"));
    }
}
