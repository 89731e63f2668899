/*
 * Customer-service screen that shows a fixed QQ, phone number and website, opens the dialer from
 * the phone row and a viewer for the website row. Leaving through the back tab or the back key
 * sends the LOGINBROAD broadcast, which makes HomeActivity reload its data.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.control.MyTab;

//客服中心
public class KefuActivity extends BaseActivity implements View.OnClickListener
{
    private TextView tv_qq;
    private TextView tv_call;
    private TextView tv_guanwang;
    private MyTab myTab;
    private RelativeLayout rl_qq;
    private RelativeLayout rl_call;
    private RelativeLayout rl_guanwang;

    /**
     * Fixed contact values shown by initData and used by onClick.
     */
    private String QQ = "";
    private String TEL = "0000-00000000";
    private String WEB = "http://www.company.example";
    @Override
    protected int setViewId()
    {
        return R.layout.activity_kefu;
    }

    @Override
    protected void findViews()
    {
        //判断是否有虚拟键
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this))
        {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }

        tv_qq = (TextView)findViewById(R.id.tv_qq);
        tv_call = (TextView)findViewById(R.id.tv_call);
        tv_guanwang = (TextView)findViewById(R.id.tv_guanwang);

        rl_qq = (RelativeLayout)findViewById(R.id.rl_qq);
        rl_call = (RelativeLayout)findViewById(R.id.rl_call);
        rl_guanwang = (RelativeLayout)findViewById(R.id.rl_guanwang);

        myTab = (MyTab)findViewById(R.id.myTab);
    }

    @Override
    protected void initEvent()
    {
        rl_qq.setOnClickListener(this);
        rl_call.setOnClickListener(this);
        rl_guanwang.setOnClickListener(this);

        myTab.setOnClickTab(new MyTab.TopbarClickListener()
        {
            @Override
            public void rightClick()
            {

            }
            @Override
            public void leftClick()
            {
                Intent intent = new Intent();
                // Same broadcast as a login, so HomeActivity re-runs initData and refreshes its
                // list and avatar.
                intent.setAction(MyCenter.LOGINBROAD);
                sendBroadcast(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setAction(MyCenter.LOGINBROAD);
        // Runs after super.onBackPressed has already finished the activity, so the broadcast goes
        // out on this exit too.
        sendBroadcast(intent);
        finish();
    }

    @Override
    protected void initData()
    {
        tv_call.setText(TEL);
        tv_guanwang.setText(WEB);
        tv_qq.setText(QQ);
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rl_call:
                // ACTION_DIAL only opens the dialer with the number filled in; it places no call
                // and needs no call permission.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + TEL));
                startActivity(dialIntent);
                break;
            case R.id.rl_guanwang:
                Intent intent = new Intent();
                // An http URL with ACTION_VIEW opens whatever app handles it; with no such app,
                // startActivity throws ActivityNotFoundException.
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(WEB);
                intent.setData(content_url);
                startActivity(intent);
                break;
        }
    }
}
