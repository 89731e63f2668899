/*
 * Shows a screen where the user picks a question category from a bottom popup list and sees the
 * chosen name in answer_classify_text. Each tap on answer_classify either closes the open popup or
 * builds a fresh one through initmPopupWindowView1down and shows it. Building fills mList,
 * inflates popview_list, binds a PopupWindowAdapter over mList and sets up dismissal from the
 * cancel text, the blank area, an outside touch or an item pick.
 */
package com.fenvovik.activity;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.PopupWindowAdapter;
import com.fenvovik.bean.Classify;
import com.fenvovik.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 *问答-分类选择
 */
public class AnswerReplyToOperate extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null until the first tap and is replaced by a new instance on every open, so the
     * toggle in onClick only ever sees the latest popup.
     */
    private PopupWindow popupwindow1;
    private PopupWindowAdapter mPopAdapter;
    /**
     * Rebuilt on every open; the item listener indexes it by position, so the adapter must be
     * created over this same list.
     */
    private List<Classify> mList;

    private TextView pop_nodata;
    private TextView pop_title_tag;
    private ListView mListView1;
    //问题分类
    private LinearLayout answer_classify;
    private TextView answer_classify_text;

    @Override
    protected int setViewId() {
        return R.layout.answer_reply_activity_opreate;
    }

    @Override
    protected void findViews() {
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            View rootView = findViewById(R.id.main);
            AndroidWorkaround.assistActivity(rootView);
        }
        answer_classify=(LinearLayout)findViewById(R.id.answer_classify);
        answer_classify_text=(TextView)findViewById(R.id.answer_classify_text);
    }

    @Override
    protected void initEvent() {
        answer_classify.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.answer_classify:
                // The popup must be built before showAtLocation because popupwindow1 is assigned
                // inside initmPopupWindowView1down; it is anchored to the bottom of the window.
                if (popupwindow1 != null && popupwindow1.isShowing()) {
                    popupwindow1.dismiss();
                } else {
                    initmPopupWindowView1down();
                    popupwindow1.showAtLocation((View) findViewById(R.id.answer_classify), Gravity.BOTTOM, 0, 0);
                }
                break;
        }

    }

    public void initmPopupWindowView1down() {
        // Four fixed entries with ids 1 to 4; four is not above five, so setListViewHeight keeps
        // the layout height, and the no-data branch below is not reached with this list.
        mList = new ArrayList<Classify>();

        Classify cl=new Classify();
        cl.setId(1);
        cl.setName("分类1");
        mList.add(cl);
        Classify cl1=new Classify();
        cl1.setId(2);
        cl1.setName("分类2");
        mList.add(cl1);
        Classify cl2=new Classify();
        cl2.setId(3);
        cl2.setName("分类3");
        mList.add(cl2);
        Classify cl3=new Classify();
        cl3.setId(4);
        cl3.setName("分类4");
        mList.add(cl3);
        // 获取自定义布局popview_list的视图
        View customView = getLayoutInflater().inflate(R.layout.popview_list, null, false);
        pop_nodata = (TextView) customView.findViewById(R.id.pop_textview);


        pop_title_tag = (TextView) customView.findViewById(R.id.po_textview);
        TextView pop_list_one = (TextView) customView.findViewById(R.id.p_textview);
        TextView tv_cancel = (TextView) customView.findViewById(R.id.tv_cancel);
        View view = (View) customView.findViewById(R.id.view);
        // These listeners read popupwindow1 when clicked rather than now, so assigning the field
        // further down in this method still works.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow1.dismiss();
            }
        });
        //点击空白区域
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwindow1.dismiss();
            }
        });
        mListView1 = (ListView) customView.findViewById(R.id.list);
        pop_title_tag.setText("请选择问题分类");
        pop_title_tag.setVisibility(View.VISIBLE);
        pop_list_one.setVisibility(View.GONE);
        if (mList != null && mList.size() > 0) {
            setListViewHeight(mListView1,mList.size());
            pop_nodata.setVisibility(View.GONE);
            mPopAdapter = new PopupWindowAdapter(AnswerReplyToOperate.this, mList); //创建适配器
            mListView1.setAdapter(mPopAdapter); //绑定适配器
        } else {
            pop_nodata.setVisibility(View.VISIBLE);
        }

        // 创建PopupWindow实例，宽度铺满，高度为屏幕高度减去状态栏高度
        popupwindow1 = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, UIHelper.getScreenHeight(this) - UIHelper.getStatusHeight(AnswerReplyToOperate.this));
        //点击空白处时，隐藏掉pop窗口
        popupwindow1.setBackgroundDrawable(new ColorDrawable(0));
        popupwindow1.setOutsideTouchable(true);
        popupwindow1.setFocusable(true);
        mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {   //listview点击监听
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Positions map straight onto mList because the adapter wraps that list; only the
                // name is shown and the id is not kept.
                Classify cl = mList.get(position);
                answer_classify_text.setText(cl.getName());
                popupwindow1.dismiss();

            }
        });


    }
    // 条目超过5个时，将ListView高度限制为屏幕高度的三分之一减30
    private void setListViewHeight(ListView listView,int size) {
        // With six or more items the list is capped, for example a 1920 screen gives 1920/3-30 =
        // 610; five or fewer keep the layout height.
        if(size>5) {
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = UIHelper.getScreenHeight(this)/3-30;
            listView.setLayoutParams(layoutParams);
        }
    }
}
