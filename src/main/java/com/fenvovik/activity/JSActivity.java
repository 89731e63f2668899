/*
 * Shows a static introduction screen from its layout, adjusting the root view when the device has
 * a navigation bar; it wires no events and loads no data.
 */
package com.fenvovik.activity;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.control.MyTab;

//介绍
public class JSActivity extends BaseActivity
{
    private MyTab myTab;

    @Override
    protected int setViewId()
    {
        return R.layout.activity_js;
    }

    @Override
    protected void findViews()
    {
        //判断是否有虚拟键
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this))
        {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }

        myTab = (MyTab)findViewById(R.id.myTab);
    }

    @Override
    protected void initEvent()
    {

    }

    @Override
    protected void initData()
    {

    }
}
