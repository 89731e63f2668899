/*
 * Shows a completion message chosen by the intent's "flag" extra. initData sets the same text on
 * the top bar and on the message view: "1" gives registration success, "10" gives password
 * changed, and any other value gives the added text. Tapping submit only closes the screen.
 */
package com.fenvovik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.control.MyTab;

/**
 * 注册成功页面
 */
public class RegisterCompleteAvtivity extends BaseActivity implements
        View.OnClickListener {

    private MyTab myTab;
    private TextView tv_success, tv_submit;
    /**
     * The "1" default holds only until initData replaces it with the intent extra.
     */
    private String flag = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond BaseActivity's own creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int setViewId() {
        return R.layout.activity_registercomplete;
    }

    @Override
    protected void findViews() {
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }
        myTab = (MyTab) findViewById(R.id.myTab);
        tv_success = (TextView) findViewById(R.id.tv_success);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
    }

    @Override
    protected void initEvent() {
        tv_submit.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        flag = getIntent().getStringExtra("flag");
        // The comparisons are exact string matches, so a value such as "01" falls through to the
        // final branch.
        if (flag.equals("1")) {
            myTab.setText("注册成功");
            tv_success.setText("注册成功");
        } else if (flag.equals("10")) {
            myTab.setText("密码修改成功");
            tv_success.setText("密码修改成功");
        } else {
            myTab.setText("添加成功");
            tv_success.setText("添加成功");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                finish();
                break;
            default:
                break;
        }
    }
}
