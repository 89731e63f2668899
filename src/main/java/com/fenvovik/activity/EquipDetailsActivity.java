/*
 * Shows one monitored device's readings and switches the header between a warning look and a
 * normal look. Name, materials and address come from the launching Intent, along with an optional
 * EquipDetail for first display. Afterwards a receiver for UPDATEBROADCAST, registered in initData
 * and unregistered in onDestroy, takes a list of EquipDetail, finds the entry whose did equals
 * DeviceId and redraws through initWarn. The top bar's left button finishes the screen, its right
 * button opens SetupActivity after a delay, and tv_complete opens MLogActivity for this member and
 * device.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.bean.EquipDetail;
import com.fenvovik.control.DiffuseView;
import com.fenvovik.control.MyTab;
import com.fenvovik.util.StringUtils;

import java.util.List;

/**
 * 监测设备详情*
 */
public class EquipDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Action string the receiver listens for; any broadcast with this action reaches the screen
     * only between registration in initData and unregistration in onDestroy.
     */
    public static String UPDATEBROADCAST = "action.update";
    private MyTab myTab;
    private TextView tv_dname, tv_dmaterials, tv_daddress, tv_time, tv_resistance, tv_voltage, tv_range, tv_tem;
    private RelativeLayout tv_complete;
    private String memberId, DeviceId, dname, dmaterials, daddress;
    private LinearLayout ll_top;
    private ImageView iv_normal;
    private List<EquipDetail> detailList;
    private EquipDetail equipDetail;
    private DiffuseView mDiffuseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int setViewId() {
        return R.layout.activity_equipdetails;
    }

    @Override
    protected void findViews() {
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            View rootView = findViewById(R.id.main);
            AndroidWorkaround.assistActivity(rootView);
        }
        myTab = (MyTab) findViewById(R.id.my_tab1);
        ll_top = (LinearLayout) findViewById(R.id.ll_top);
        tv_dname = (TextView) findViewById(R.id.tv_dname);
        tv_dmaterials = (TextView) findViewById(R.id.tv_dmaterials);
        tv_daddress = (TextView) findViewById(R.id.tv_daddress);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_resistance = (TextView) findViewById(R.id.tv_resistance);
        tv_voltage = (TextView) findViewById(R.id.tv_voltage);
        tv_range = (TextView) findViewById(R.id.tv_range);
        tv_tem = (TextView) findViewById(R.id.tv_tem);
        tv_complete = (RelativeLayout) findViewById(R.id.tv_complete);
        iv_normal = (ImageView) findViewById(R.id.iv_normal);
        mDiffuseView = (DiffuseView) findViewById(R.id.diffuseView);
    }

    @Override
    protected void initEvent() {
        tv_complete.setOnClickListener(this);
        myTab.setOnClickTab(new MyTab.TopbarClickListener() {
            // Field of the anonymous listener, shared by its callbacks; rightClick fills it inside
            // the delayed Runnable.
            Intent intent = null;

            @Override
            public void rightClick() {
                // SetupActivity starts 800 ms after the tap; the Handler is bound to the looper of
                // the thread that runs rightClick.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        intent = new Intent(EquipDetailsActivity.this, SetupActivity.class);
                        startActivity(intent);
                    }
                }, 800);
            }

            @Override
            public void leftClick() {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // Registration here must stay paired with unregisterReceiver in onDestroy; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATEBROADCAST);
        registerReceiver(mUPDATEBroadCastReceiver, intentFilter);
        // The incoming device id uses the key "did"; when no "equipDetail" extra is present the
        // reading views keep their layout text until the first matching broadcast.
        memberId = getIntent().getStringExtra("memberId");
        DeviceId = getIntent().getStringExtra("did");
        dname = getIntent().getStringExtra("dname");
        dmaterials = getIntent().getStringExtra("dmaterials");
        daddress = getIntent().getStringExtra("daddress");
        equipDetail = (EquipDetail) getIntent().getSerializableExtra("equipDetail");
        tv_dname.setText(dname);
        tv_dmaterials.setText(dmaterials);
        tv_daddress.setText(daddress);
        if (equipDetail != null) {
            initWarn(equipDetail);
        }
    }

    private BroadcastReceiver mUPDATEBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Posts the work to the main looper so every view update below runs on the UI thread.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the first entry whose did equals DeviceId is applied; if none matches,
                    // the screen is left unchanged.
                    detailList = (List<EquipDetail>) intent.getSerializableExtra("result");
                    for (int i = 0; i < detailList.size(); i++) {
                        if (detailList.get(i).getDid().equals(DeviceId)) {
                            // substring(11) drops the first eleven characters, so a
                            // "yyyy-MM-ddTHH:mm:ss" value shows only "HH:mm:ss"; initWarn then
                            // sets the time, resistance, voltage and range views again, so its
                            // output is what stays visible.
                            tv_time.setText(detailList.get(i).getDtime().substring(11));
                            tv_resistance.setText(detailList.get(i).getDresistance());
                            tv_voltage.setText(detailList.get(i).getDvoltage() + "V");
                            tv_range.setText(detailList.get(i).getDrange());
                            initWarn(detailList.get(i));
                            break;
                        }
                    }
                }
            });
        }
    };

    public void initWarn(EquipDetail equipDetail) {
        // Replacing "T" turns "yyyy-MM-ddTHH:mm:ss" into "yyyy-MM-dd HH:mm:ss" after the label
        // text.
        tv_time.setText("时间：" + equipDetail.getDtime().replace("T", " "));
        tv_tem.setText(equipDetail.getDtem() + "℃");
        // Empty resistance or voltage shows "--"; the "V" suffix is added only when a voltage
        // exists, while range and temperature are shown as given.
        if ((StringUtils.isEmpty(equipDetail.getDresistance()))) {
            tv_resistance.setText("--");
        } else {
            tv_resistance.setText(equipDetail.getDresistance());
        }
        if ((StringUtils.isEmpty(equipDetail.getDvoltage()))) {
            tv_voltage.setText("--");
        } else {
            tv_voltage.setText(equipDetail.getDvoltage() + "V");
        }

        tv_range.setText(equipDetail.getDrange());
        // Only the exact string "1" selects the warning look: red background image, #fa0202
        // readings, static icon hidden and DiffuseView animating; any other value restores the
        // default look and stops the animation so it does not keep running while hidden.
        if (equipDetail.getIswarn().equals("1")) {
            ll_top.setBackgroundResource(R.mipmap.detail_img_bg_red);
            tv_resistance.setTextColor(Color.parseColor("#fa0202"));
            tv_voltage.setTextColor(Color.parseColor("#fa0202"));
            tv_range.setTextColor(Color.parseColor("#fa0202"));
            tv_tem.setTextColor(Color.parseColor("#fa0202"));
            iv_normal.setVisibility(View.GONE);
            mDiffuseView.setVisibility(View.VISIBLE);
            mDiffuseView.start();
        } else {
            ll_top.setBackgroundResource(R.mipmap.detail_img_bg_default);
            tv_resistance.setTextColor(Color.parseColor("#29B572"));
            tv_voltage.setTextColor(Color.parseColor("#29B572"));
            tv_range.setTextColor(Color.parseColor("#29B572"));
            tv_tem.setTextColor(Color.parseColor("#29B572"));
            iv_normal.setVisibility(View.VISIBLE);
            mDiffuseView.setVisibility(View.GONE);
            mDiffuseView.stop();
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {


            case R.id.tv_complete:
                // The log screen receives the device id under the key "DeviceId", not the "did"
                // key this screen reads.
                Intent intent = new Intent(EquipDetailsActivity.this, MLogActivity.class);
                intent.putExtra("memberId", memberId);
                intent.putExtra("DeviceId", DeviceId);
                startActivity(intent);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base class is torn down, pairing with the registration in
        // initData.
        unregisterReceiver(mUPDATEBroadCastReceiver);
        super.onDestroy();
    }

}
