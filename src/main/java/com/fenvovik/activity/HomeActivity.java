/*
 * Shows the server's article list page by page, with pull-down refresh and pull-up load-more, and
 * opens a detail screen when an article is tapped. initData reads the cached member data, binds a
 * fresh adapter over mList and starts a first refresh. loadData sends the page number and page
 * size, applies a successful reply to mList on the main thread, then sends message 3 (refresh) or
 * 4 (load more) so the handler notifies the adapter and stops the list's animation. currentPage is
 * shared between the list listener and loadData: the listener sets or raises it before each
 * request, and loadData steps it back when a load-more fails. A receiver registered in findViews
 * and unregistered in onDestroy re-runs initData whenever the login broadcast arrives.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.bumptech.glide.Glide;
import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.ArticleAdapter;
import com.fenvovik.bean.ArticleBean;
import com.fenvovik.control.MyTab;
import com.fenvovik.control.glidetransform.GlideCircleTransform;
import com.fenvovik.control.waterlistview.view.WaterDropListView;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.GsonUtils;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity
{
    private MyTab myTab;
    private WaterDropListView listView;
    /**
     * While true, a finished refresh enables pull-up loading instead of stopping a refresh
     * animation, since the first load is started by initData and not by a pull; initData sets it
     * back to true.
     */
    private boolean isFirst = true; //是否第一次加载数据
    private String sLimit = "";

    private ArticleAdapter mAdapter;
    /**
     * Backing list of mAdapter; rows are added or cleared only inside a Runnable posted to
     * handler, so it changes on the main thread.
     */
    private List<ArticleBean> mList;
    private String memberId = ""; //会员id

    //注册会员刷新广播
    private BroadcastReceiver mLoginBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(MyCenter.LOGINBROAD)) {
                initData();
            }
        }
    };

    //设置分页参数
    private int currentPage = 1;
    private int linesOfPage = 10;
    /**
     * Runs on the main thread and finishes each request: 3 ends a refresh, 4 ends a load-more, 5
     * shows a server error toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 3: //下拉刷新
                    if (!isFirst)
                    {
                        // Later refreshes come from a pull, so the pull animation has to be
                        // stopped.
                        listView.stopRefresh();
                    }
                    else
                    {
                        isFirst = false;
                        // Load-more stays off until the first page has come back, so a pull-up
                        // cannot ask for page 2 before page 1 has arrived.
                        listView.setPullLoadEnable(true);//设置上拉加载可用
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case 4: //上拉加载
                    mAdapter.notifyDataSetChanged();
                    listView.stopLoadMore();
                    break;
                case 5://访问失败
                    ToastUtils.show(HomeActivity.this, "访问服务器失败");
                    break;
            }
        }
    };

    @Override
    protected int setViewId()
    {
        return R.layout.home_activity;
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
        listView = (WaterDropListView)findViewById(R.id.list);

        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyCenter.LOGINBROAD);
        // Has to stay paired with unregisterReceiver in onDestroy, or the receiver leaks after the
        // activity closes.
        registerReceiver(mLoginBroadCastReceiver, intentFilter);
    }

    @Override
    protected void initEvent()
    {
        //点击头像监听
        myTab.setOnClickTab(new MyTab.TopbarClickListener()
        {
            @Override
            public void rightClick()
            {
                // A tap on the avatar does anything only while no member id is cached; a logged-in
                // member's tap is ignored.
                if (StringUtils.isEmpty(memberId))
                {
                    //没有登陆,跳转登陆页面
                    Intent intent = new Intent(HomeActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            }
            @Override
            public void leftClick()
            {
                finish();
            }
        });

        listView.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh always restarts at page 1; the old rows are cleared only when the
                // reply arrives.
                currentPage = 1;
                loadData(true);
            }

            @Override
            public void onLoadMore()
            {
                // Raised before the request; if it fails, loadData lowers it again, so 2 becomes 3
                // and then returns to 2, and the next pull asks for page 3 again.
                currentPage++;
                loadData(false);
            }
        });

        //listview点击监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3)
            {
                try
                {
                    // The click position runs one ahead of mList, so row 1 maps to mList[0]; a
                    // click at position 0 or past the end throws, and the catch ignores it.
                    ArticleBean ab = mList.get(position -1);
                    Intent intent = new Intent(HomeActivity.this,MyHtml.class);
                    intent.putExtra("bean",ab);
                    startActivity(intent);
                } catch (Exception e)
                {

                }
            }
        });
    }

    /**
     * flag true means a refresh (replace the rows, reply as message 3); false means a load-more
     * (append the rows, reply as message 4).
     */
    private void loadData(final boolean flag)
    {
        Map<String, Object> map = new HashMap<>();
        String sUrl = Commons.IArticleList;
        map.put("page", currentPage + "");
        map.put("num", linesOfPage + "");

        HttpUtils.getInstance().get(this, sUrl, map, false, new CallResult()
        {
            @Override
            public void ResultSuccess(String result)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    String isSucess = jsonObject.getString("result");
                    Message msg = Message.obtain();
                    if ("1".equals(isSucess))
                    {
                        // Provisional; the branch below sets the final code.
                        msg.what = 3;
                        String resultJson = jsonObject.getString("datalist");
                        // An empty or null list adds no rows, but a refresh still clears the old
                        // ones.
                        final List<ArticleBean> list = GsonUtils.GsonToList(resultJson, ArticleBean.class);
                        // The list is cleared only once the server answers with result "1". On
                        // failure or a parse error the old rows stay on screen.
                        // Changed on the main thread, ahead of the message that tells the adapter.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (flag)
                                {
                                    mList.clear();
                                }
                                if (list != null && list.size() > 0)
                                {
                                    mList.addAll(list);
                                }
                            }
                        });
                        // post and sendMessage use the same handler queue, so the list change runs
                        // before the adapter is notified.
                        if (flag) //下拉刷新
                        {
                            msg.what = 3;
                            handler.sendMessage(msg);
                        }
                        else //上拉加载
                        {
                            msg.what = 4;
                            handler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        // If the server answers with a result other than "1", the list is left
                        // unchanged and a load-more steps currentPage back.
                        if (flag)
                        {
                            msg.what = 3;
                            handler.sendMessage(msg);
                        }
                        else
                        {
                            currentPage--;
                            msg.what = 4;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (JSONException e)
                {
                    // A reply that is not JSON, or lacks the "result" or "datalist" key, is
                    // handled like a server failure so the list animation still stops.
                    if (flag)
                    {
                        Message msgs = handler.obtainMessage(3);
                        handler.sendMessage(msgs);
                    }
                    else
                    {
                        currentPage--;
                        Message msgs = handler.obtainMessage(4);
                        handler.sendMessage(msgs);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void ResultFail(String result)
            {
                // Transport failure: no rows change; a load-more gives back the page it tried.
                if (flag)
                {
                    Message msg = handler.obtainMessage(3);
                    handler.sendMessage(msg);
                }
                else
                {
                    currentPage--;
                    Message msg = handler.obtainMessage(4);
                    handler.sendMessage(msg);
                }
            }
        }, "");
    }

    @Override
    protected void initData()
    {
        //读取缓存
        memberId = (String)SpUtils.getParam(HomeActivity.this, "member", "memberId", "");
        sLimit = (String)SpUtils.getParam(HomeActivity.this, "member", "limit", "");
        String head = (String)SpUtils.getParam(HomeActivity.this, "member", "head", "");
        if (StringUtils.isEmpty(head))
        {
            // With no cached avatar the default image is shown, cropped to a circle like a
            // downloaded one.
            Glide.with(this).load(R.mipmap.manin).bitmapTransform(new GlideCircleTransform(this)).into(myTab.getRightImageView());
        }
        else
        {
            Glide.with(this).load(head).bitmapTransform(new GlideCircleTransform(this)).into(myTab.getRightImageView());
        }

        // A new list and adapter on every call, so a re-run from the broadcast drops all old rows;
        // load-more stays off until message 3 turns it on.
        mList = new ArrayList<>();
        mAdapter = new ArticleAdapter(this,mList);
        listView.setAdapter(mAdapter);
        listView.setPullLoadEnable(false);
        currentPage = 1;
        isFirst = true;
        mList.clear();
        loadData(true);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Ends the registration made in findViews.
        unregisterReceiver(mLoginBroadCastReceiver);
    }
}
