/*
 * Drives the account screen. initData reads the stored "member" preferences, and setAreaShow
 * switches between a logged-in layout (avatar, display name, password and optional server entries)
 * and a login prompt, choosing by whether memberId is empty. Two receivers listen for LOGINBROAD
 * and MODIFY and re-run initData, so the screen redraws after a login or a profile edit elsewhere.
 * Clicks are routed through one onClick switch that opens other activities, the dialer, a browser,
 * or a popup that shows a QR image and shares it through a chooser.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.control.glidetransform.GlideCircleTransform;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;

public class MyCenter extends BaseActivity implements View.OnClickListener {

    public static String LOGINBROAD="com.fenvovik.activity.login";//登录的广播
    public static String MODIFY="com.fenvovik.activity.modify";//修改的广播

    /**
     * Holds the most recent QR popup so its close button can dismiss it; each showEwmPop call
     * replaces it.
     */
    PopupWindow signWindow;

    private RelativeLayout rl_ewm,rl_guanwang,rl_qq,rl_call;
    private TextView tv_qq,tv_call,tv_guanwang;
    private ImageView my_head,my_setting,back;
    private TextView my_name;
    private LinearLayout setting_warning,setting_server,modify_pwd,no_login;
    //客服QQ，电话号码，官网地址
    private String QQ = "";
    /**
     * TEL is both shown in tv_call and used to build the "tel:" URI for the dial action; WEB is
     * both shown and opened as a view URI.
     */
    private String TEL = "000-00000000";
    private String WEB = "http://www.vendor.example";

    /**
     * Filled from preferences in initData and read by setAreaShow; a value of "0" shows the server
     * settings entry.
     */
    private String sLimit = "";
    private String memberId="";
    /**
     * Guards the receiver registration, since initData runs again each time a login or modify
     * broadcast arrives.
     */
    private boolean isRegistered = false;

    @Override
    protected int setViewId() {
        return R.layout.activity_my;
    }

    @Override
    protected void findViews() {
        if(AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }
        my_head = (ImageView) findViewById(R.id.my_head);
        my_setting = (ImageView) findViewById(R.id.my_setting);
        my_name = (TextView) findViewById(R.id.my_name);
        no_login = (LinearLayout) findViewById(R.id.no_login);
        setting_warning = (LinearLayout) findViewById(R.id.setting_warning);
        rl_ewm = (RelativeLayout) findViewById(R.id.rl_ewm);
        tv_qq=(TextView) findViewById(R.id.tv_qq);
        tv_call=(TextView) findViewById(R.id.tv_call);
        tv_guanwang=(TextView) findViewById(R.id.tv_guanwang);
        rl_qq= (RelativeLayout)findViewById(R.id.rl_qq);
        rl_call= (RelativeLayout)findViewById(R.id.rl_call);
        rl_guanwang= (RelativeLayout)findViewById(R.id.rl_guanwang);
        setting_server = (LinearLayout) findViewById(R.id.setting_server);
        modify_pwd = (LinearLayout) findViewById(R.id.modify_pwd);
        back = (ImageView) findViewById(R.id.back);
    }

    @Override
    protected void initEvent() {
        my_head.setOnClickListener(this);
        my_setting.setOnClickListener(this);
        my_name.setOnClickListener(this);
        setting_warning.setOnClickListener(this);
        setting_server.setOnClickListener(this);
        modify_pwd.setOnClickListener(this);
        rl_qq.setOnClickListener(this);
        rl_call.setOnClickListener(this);
        rl_guanwang.setOnClickListener(this);
        back.setOnClickListener(this);
        rl_ewm.setOnClickListener(this);
    }

    @Override
    protected void initData() {

        if (!isRegistered) {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(LOGINBROAD);
            mFilter.addAction(MODIFY);
            registerReceiver(mLoginBroadCastReceiver, mFilter);
            // Both receivers get the same filter, each handling both actions, but each one checks the
            // action itself and acts on only one of them. initData runs again on a login or an edit,
            // so they are registered on its first run only.
            registerReceiver(mModifyBroadCastReceiver, mFilter);
            isRegistered = true;
        }

        // Missing keys read back as the "" default, so a user who never logged in gets an empty
        // memberId and the logged-out layout.
        memberId= (String) SpUtils.getParam(MyCenter.this,"member","memberId","");
        sLimit= (String) SpUtils.getParam(MyCenter.this,"member","limit","");
        // memberId and sLimit must both be set before setAreaShow runs, because it reads the
        // sLimit field rather than reading preferences again.
        if(!StringUtils.isEmpty(memberId)) {
            setAreaShow(true);
        }else{
            setAreaShow(false);
        }

        tv_call.setText(TEL);
        tv_guanwang.setText(WEB);
        tv_qq.setText(QQ);
    }
    //根据登录状态来进行相应的UI绘制
    private void setAreaShow(boolean flag) {
        // Both branches set the visibility of every toggled view, so calling this again after a
        // login or logout leaves no view from the earlier state.
        if(flag){

                //设置头像
                String head= (String) SpUtils.getParam(MyCenter.this,"member","head","");
                // With no stored head value the bundled default image is shown; otherwise the
                // stored string is handed to Glide as the image source. Both paths apply the
                // circular transform.
                if(StringUtils.isEmpty(head)){
                    Glide.with(this)
                            .load(R.mipmap.manin)
                            .bitmapTransform(new GlideCircleTransform(MyCenter.this))
                            .into(my_head);
                }else{
                    Glide.with(this)
                            .load(head)
                            .bitmapTransform(new GlideCircleTransform(MyCenter.this))
                            .into(my_head);
                }
                String sUserName= (String) SpUtils.getParam(MyCenter.this,"member","name","");
                String sPhone= (String) SpUtils.getParam(MyCenter.this,"member","phone","");
                String sLogin= (String) SpUtils.getParam(MyCenter.this,"member","username","");
                // Display name falls back in order: stored name, then phone, then login username.
                // With the name empty and a phone stored, the phone is shown; with both empty, the
                // username is shown, and it may itself be empty.
                if(!StringUtils.isEmpty(sUserName)){
                    my_name.setText(sUserName);
                }else{
                    if(!StringUtils.isEmpty(sPhone)){
                        my_name.setText(sPhone);
                    }else{
                        my_name.setText(sLogin);
                    }
                }

            // Only a stored limit of exactly "0" shows the server settings row; any other value,
            // including the empty default, hides it.
            if(sLimit.equals("0")){
                setting_server.setVisibility(View.VISIBLE);
            }else{
                setting_server.setVisibility(View.GONE);
            }

            modify_pwd.setVisibility(View.VISIBLE);
            my_setting.setVisibility(View.VISIBLE);
            no_login.setVisibility(View.GONE);
        } else {
            // Logged-out state: the default avatar and the login prompt text are shown, and every
            // entry that needs an account is hidden.
            Glide.with(this)
                    .load(R.mipmap.manin)
                    .bitmapTransform(new GlideCircleTransform(MyCenter.this))
                    .into(my_head);
            my_name.setText("点击登录");
            my_setting.setVisibility(View.GONE);
            no_login.setVisibility(View.VISIBLE);
            setting_server.setVisibility(View.GONE);
            modify_pwd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // my_head and my_name share one case, as do my_setting and setting_warning. Each pair
        // opens the same target.
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.my_head:
            case R.id.my_name:
                // Uses memberId as last read by initData, so after a login broadcast the avatar
                // tap goes to profile editing instead of the login screen.
                if (!StringUtils.isEmpty(memberId)) {
                    Intent intent = new Intent(MyCenter.this,InformationChange.class);
                    startActivity(intent);
                } else{
                    Intent intent = new Intent(MyCenter.this,LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.my_setting:
            case R.id.setting_warning:
                Intent intent = new Intent(MyCenter.this,SetupActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_server:
                Intent intent2 = new Intent(MyCenter.this,ServersActivity.class);
                startActivity(intent2);
                break;
            case R.id.modify_pwd:
                // The password change reuses the forgot-password activity, telling it apart
                // through the "title" extra and the integer "type" extra of 2.
                Intent intent3 = new Intent(MyCenter.this,ForgetPwdActivity.class);
                intent3.putExtra("title","修改密码");
                intent3.putExtra("type",2);
                startActivity(intent3);
                break;
            case R.id. rl_call:
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse("tel:" +TEL));
                startActivity(dialIntent);
                break;
            case R.id.rl_guanwang:
                Intent webintent = new Intent();
                // The literal action string is the same value as Intent.ACTION_VIEW.
                webintent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(WEB);
                webintent.setData(content_url);
                startActivity(webintent);
                break;
            case R.id.rl_ewm:
                showEwmPop();
                break;
        }
    }
    private BroadcastReceiver mLoginBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each receiver checks the action because both are registered with a filter that
            // matches both actions, so each one gets every broadcast.
            if(action.equals(LOGINBROAD)) {
                initData();
            }
        }
    };

    private BroadcastReceiver mModifyBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(MODIFY)) {
                initData();
            }
        }
    };
    //加载生成的二维码
    private void showEwmPop() {
        // The layout is inflated with no parent because the PopupWindow becomes its container.
        View customView = getLayoutInflater().inflate(R.layout.ewm_activity, null);
        RelativeLayout ll_root = (RelativeLayout) customView.findViewById(R.id.rl);
        ImageView imagecls = (ImageView) customView.findViewById(R.id.close);
        Button fx = (Button) customView.findViewById(R.id.fx);
        // FILL_PARENT in both dimensions makes the popup cover the whole window.
        signWindow = new PopupWindow(customView,
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        // 获取焦点
        signWindow.setFocusable(true);
        // 设置允许在外点击消失
        signWindow.setOutsideTouchable(true);
        // A transparent background drawable is set so the popup's outside-touch and back-key
        // dismissal take effect.
        signWindow.setBackgroundDrawable(new ColorDrawable(0));
        // 显示
        signWindow.showAtLocation(ll_root, Gravity.CENTER,0,0);
        fx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared stream is an android.resource URI pointing at the bundled QR image,
                // so no file is written before sharing.
                String path =getResourcesUri(R.mipmap.app_ewm);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, "分享APP"));
            }
        });
        imagecls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signWindow.dismiss();
            }
        });
    }
    private String getResourcesUri(int id) {
        Resources resources = getResources();
        return ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" +
                resources.getResourcePackageName(id) + "/"  +
                resources.getResourceTypeName(id)  + "/" +
                resources.getResourceEntryName(id) ;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered together in the first initData run, so both are
        // unregistered here.
        unregisterReceiver(mLoginBroadCastReceiver);
        unregisterReceiver(mModifyBroadCastReceiver);
    }
}
