/*
 * Serves as a home screen with a rotating banner of four fixed adverts, six text shortcuts and a
 * top bar whose right image shows the member's avatar. Shortcut taps and the top-bar right tap
 * either open a screen directly or first set the shared static MyApplication.iSelectIndex and then
 * start com.fenvovik.MainActivity. The chosen index therefore travels through that static field,
 * not through the intent. Login state (member id, limit and avatar) is read from the "member"
 * preferences in initData, and a registered login broadcast runs initData again. Back must be
 * pressed twice within two seconds to exit.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.MyApplication;
import com.fenvovik.R;
import com.fenvovik.bean.BannerBean;
import com.fenvovik.control.MyTab;
import com.fenvovik.control.banner.BannerM;
import com.fenvovik.control.glidetransform.GlideCircleTransform;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private BannerM banner;
    /**
     * Filled by initADData; the banner and its click listener both use this same list, so a
     * clicked position matches the bean at that index.
     */
    private List<BannerBean> bannerList;
    private static final String url1 = "http://api.partner-b.example/images/app0.jpg";
    private static final String url2 = "http://www.partner-b.example/UpLoadFiles/20141220/2014122009195033.jpg";
    private static final String url3 = "http://www.partner-b.example/UpLoadFiles/20141220/2014122009190641.jpg";
    private static final String url4 = "http://www.partner-c.example/htdocs/3/d/lanpo/resource/banner/7e15018c565292e511e09651e18a6982.jpg";

    private TextView js, bx, yj, lt, zx, wd;
    private MyTab myTab;
    /**
     * Both start empty and are overwritten from preferences by initData; rightClick treats an
     * empty memberId as logged out.
     */
    private String sLimit = "", memberId = "";
    /**
     * Time of the last back press that showed the exit toast; it is 0 until then, so the first
     * press always takes the toast branch.
     */
    private long mExitTime;

    @Override
    protected int setViewId() {
        return R.layout.home_main_activity;
    }

    @Override
    protected void findViews() {
        // Only devices that report a navigation bar get the layout adjustment on the root view.
        if (AndroidWorkaround.checkDeviceHasNavigationBar(MainActivity.this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }
        // Must run before setBannerBeanList below, which would otherwise receive a null list.
        initADData();
        banner = (BannerM) findViewById(R.id.bm_banner);
        myTab = (MyTab) findViewById(R.id.myTab);
        js = (TextView) findViewById(R.id.js);
        bx = (TextView) findViewById(R.id.bx);
        yj = (TextView) findViewById(R.id.yj);
        lt = (TextView) findViewById(R.id.lt);
        zx = (TextView) findViewById(R.id.zx);
        wd = (TextView) findViewById(R.id.wd);

        js.setOnClickListener(this);
        bx.setOnClickListener(this);
        yj.setOnClickListener(this);
        lt.setOnClickListener(this);
        zx.setOnClickListener(this);
        wd.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyCenter.LOGINBROAD);
        // Registered here and unregistered in onDestroy; on the login action the receiver runs
        // initData again, so the avatar and member fields update without recreating the screen.
        registerReceiver(mLoginBroadCastReceiver, intentFilter);
        banner.setBannerBeanList(bannerList)
                .setDefaultImageResId(R.mipmap.my_bg)
                .setIndexPosition(BannerM.INDEX_POSITION_BOTTOM)
                .setIndexColor(getResources().getColor(R.color.colorPrimary))
                .setIntervalTime(5)
                .setOnItemClickListener(new BannerM.OnItemClickListener() {//点击事件监听
                    @Override
                    public void onItemClick(int position) {
                        //加入点击事件
                        BannerBean bb = bannerList.get(position);
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(bb.getLinkUrl());
                        intent.setData(content_url);
                        MainActivity.this.startActivity(intent);
                    }
                }).show();
    }

    private void initADData() {
        // Four entries in display order, each holding a caption, one of the image URL constants
        // and a page address used as the click target.
        bannerList = new ArrayList<>(2);
        BannerBean banner1 = new BannerBean("本平台由示例平台主办", url1, "http://portal.partner-a.example/list.aspx");
        BannerBean banner2 = new BannerBean("示例机构-车间展示", url2, "http://www.partner-b.example/chejian.html");
        BannerBean banner3 = new BannerBean("示例机构-车间展示", url3, "http://www.partner-b.example/chejian.html");
        BannerBean banner4 = new BannerBean("本平台由示例公司协办", url4, "http://www.partner-c.example/");
        bannerList.add(banner1);
        bannerList.add(banner2);
        bannerList.add(banner3);
        bannerList.add(banner4);
    }

    @Override
    protected void initEvent() {
        myTab.setOnClickTab(new MyTab.TopbarClickListener() {
            @Override
            public void leftClick() {

            }

            @Override
            public void rightClick() {
                // A blank memberId sends the user to login; otherwise the tab index depends on
                // limit, where "0" selects 4 and anything else, including an empty value, selects
                // 3.
                Intent intent;
                if (StringUtils.isEmpty(memberId)) {
                    intent = new Intent(MainActivity.this, LoginActivity.class);
                } else {
                    // Fully qualified because it is a different class from this
                    // com.fenvovik.activity.MainActivity.
                    intent = new Intent(MainActivity.this, com.fenvovik.MainActivity.class);
                    if (sLimit.equals("0")) {
                        MyApplication.iSelectIndex = 4;
                    } else {
                        MyApplication.iSelectIndex = 3;
                    }
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initData() {
        // All three values come from the "member" preference file with "" passed as the default.
        memberId = (String) SpUtils.getParam(MainActivity.this, "member", "memberId", "");
        sLimit = (String) SpUtils.getParam(MainActivity.this, "member", "limit", "");
        String head = (String) SpUtils.getParam(this, "member", "head", "");
        // With no stored avatar URL the bundled drawable is used; either way Glide crops the image
        // to a circle and loads it into the top bar's right image view.
        if (StringUtils.isEmpty(head)) {
            Glide.with(this).load(R.mipmap.manin).bitmapTransform(new GlideCircleTransform(this)).into(myTab.getRightImageView());
        } else {
            Glide.with(this).load(head).bitmapTransform(new GlideCircleTransform(this)).into(myTab.getRightImageView());
        }
    }

    private BroadcastReceiver mLoginBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the login action is registered, so this match is the receiver's only path into
            // initData.
            if (action.equals(MyCenter.LOGINBROAD)) {
                initData();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLoginBroadCastReceiver);
    }

    @Override
    public void onClick(View v) {
        // Each case picks a destination; the five that go to com.fenvovik.MainActivity set the tab
        // index first, for example zx sets 0 and lt sets 1.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.js:
                intent = new Intent(this, JSActivity.class);
                break;
            case R.id.bx:
                intent = new Intent(this, com.fenvovik.MainActivity.class);
                MyApplication.iSelectIndex = 2;
                break;
            case R.id.yj:
                intent = new Intent(this, com.fenvovik.MainActivity.class);
                MyApplication.iSelectIndex = 3;
                break;
            case R.id.lt:
                intent = new Intent(this, com.fenvovik.MainActivity.class);
                MyApplication.iSelectIndex = 1;
                break;
            case R.id.zx:
                intent = new Intent(this, com.fenvovik.MainActivity.class);
                MyApplication.iSelectIndex = 0;
                break;
            case R.id.wd:
                intent = new Intent(this, com.fenvovik.MainActivity.class);
                MyApplication.iSelectIndex = 4;
                break;
            default:
                break;
        }
        startActivity(intent);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the down half of a back press is intercepted; other keys and the up event go to
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a press at t=10000 ms shows the toast and records 10000. A second press at
            // 11500 is 1500 ms later, not over 2000, so the app exits. A second press at 13000
            // would show the toast again and reset the time.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                ToastUtils.show(this, "再按一次退出程序");
                mExitTime = System.currentTimeMillis();
            } else {
                MyApplication.getInstance().exit();
            }
            // super is not called for this down event, so the default back handling does not
            // receive it.
            return false;
        }
        return super.dispatchKeyEvent(event);
    }
}
