/*
 * Shows a paged, pull-to-refresh list of repair records. The stored limit decides the source: "0"
 * loads only this member's records from IRepairsList and keeps the top-bar action for a new
 * report, while any other value loads IRepairsListAll and hides that action. loadData fetches one
 * page, changes mList on the main thread, then sends message 3 (refresh) or 4 (load more) to
 * handler, which redraws the adapter and ends the gesture. A login broadcast reruns initData,
 * which rebuilds the adapter and reloads from page 1. Tapping a row opens a screen chosen from the
 * record's state and review fields.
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

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.RepairsAdapter;
import com.fenvovik.bean.RepairsBean;
import com.fenvovik.control.MyTab;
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

public class RepairsActivity extends BaseActivity{

    private MyTab myTab;
    private WaterDropListView listView;
    private RepairsAdapter mAdapter;
    /**
     * Both are read from the "member" preferences in initData; sLimit defaults to "0" and memberId
     * to empty.
     */
    private String sLimit, memberId;
    /**
     * True until the first list message is handled. That first result enables load-more instead of
     * stopping a refresh gesture.
     */
    private boolean isFirst = true;

    private List<RepairsBean> mList;

    /**
     * Registered in findViews and unregistered in onDestroy. The login broadcast makes initData
     * reread the member and reload the list.
     */
    private BroadcastReceiver mLoginBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(MyCenter.LOGINBROAD)) {
                initData();
            }
        }
    };

    @Override
    protected int setViewId() {
        return R.layout.repairs_activity;
    }

    @Override
    protected void findViews() {
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyCenter.LOGINBROAD);
        registerReceiver(mLoginBroadCastReceiver, intentFilter);
        listView = (WaterDropListView) findViewById(R.id.list);
        myTab = (MyTab) findViewById(R.id.myTab);
    }

    @Override
    protected void initEvent() {
        // With no stored memberId the right text opens login; otherwise it opens the upload
        // screen.
        myTab.setTopbarRight(new MyTab.TopbarRightText() {
            @Override
            public void rightTextClick() {
                if(StringUtils.isEmpty(memberId)){
                    Intent intent = new Intent(RepairsActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(RepairsActivity.this, RepairsUpload.class);
                    startActivity(intent);
                }
            }
        });
        myTab.setOnClickTab(new MyTab.TopbarClickListener() {
            @Override
            public void rightClick() {

            }

            @Override
            public void leftClick() {
                RepairsActivity.this.finish();
            }
        });
        listView.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {

            @Override
            public void onRefresh() {
                // A pull-down restarts from page 1, and the list is replaced when the reply
                // arrives.
                currentPage = 1;
                loadData(true);
            }

            @Override
            public void onLoadMore() {
                // The page counter moves forward before the request is sent; a failed or rejected
                // load-more steps it back in loadData.
                currentPage++;
                loadData(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                try {
                    // The position is shifted by one before indexing mList, so position 1 opens
                    // mList.get(0). An out-of-range index or a null field throws, and the catch
                    // below ignores the tap.
                    RepairsBean rb = mList.get(position - 1);
                    // For limit "0", "已派单" opens RepairsOk, "已完成" together with "未评价" opens
                    // RepairsUploadOperate, and every other state opens RepairsOrder with isser
                    // false. Other limits always open RepairsOrder without isser.
                    if (sLimit.equals("0")) {
                        if (rb.getrState().equals("已派单")) {
                            Intent intent = new Intent(RepairsActivity.this, RepairsOk.class);
                            intent.putExtra("bean", rb);
                            startActivity(intent);
                        } else {
                            if (rb.getrState().equals("已完成") && rb.getrOrder().equals("未评价")) {
                                Intent intent = new Intent(RepairsActivity.this, RepairsUploadOperate.class);
                                intent.putExtra("bean", rb);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(RepairsActivity.this, RepairsOrder.class);
                                intent.putExtra("bean", rb);
                                intent.putExtra("isser", false);
                                startActivity(intent);
                            }
                        }
                    } else {
                        Intent intent = new Intent(RepairsActivity.this, RepairsOrder.class);
                        intent.putExtra("bean", rb);
                        startActivity(intent);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * The page number starts at 1 and is sent with the page size as strings.
     */
    private int currentPage = 1;
    private int linesOfPage = 10;

    /**
     * When flag is true the call is a refresh that replaces the list; when false it appends the
     * next page.
     */
    private void loadData(final boolean flag) {
        String sUrl;
        Map<String, Object> map = new HashMap<String, Object>();
        // The member-only request adds "mid", while the all-records request sends only the paging
        // fields.
        if (sLimit.equals("0")) {
            sUrl = Commons.IRepairsList;
            map.put("mid", memberId);
            map.put("currentPage", currentPage + "");
            map.put("linesOfPage", linesOfPage + "");
        } else {
            sUrl = Commons.IRepairsListAll;
            map.put("currentPage", currentPage + "");
            map.put("linesOfPage", linesOfPage + "");
        }
        HttpUtils.getInstance().get(this, sUrl, map, false,
                new CallResult() {
                    @Override
                    public void ResultSuccess(String result) {
                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            String isSucess = jsonObject.getString("result");
                            Message msg = Message.obtain();
                            if ("1".equals(isSucess)) {
                                msg.what = 3;
                                String resultJson = jsonObject.getString("datalist");
                                final List<RepairsBean> list = GsonUtils.GsonToList(resultJson, RepairsBean.class);
                                // A refresh clears the list only once a reply has arrived, so the
                                // old rows stay visible while it loads.
                                // Changed on the main thread, ahead of the message that tells the adapter.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (flag) {
                                            mList.clear();
                                        }
                                        // A null or empty page adds nothing, so a refresh that
                                        // returns no rows leaves the list empty.
                                        if (list != null && list.size() > 0) {
                                            mList.addAll(list);
                                        }
                                    }
                                });
                                if (flag) {
                                    msg.what = 3;
                                    handler.sendMessage(msg);
                                } else {
                                    msg.what = 4;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                // A rejected reply still sends 3 or 4 so the indicator stops. On
                                // load-more the page is stepped back, so if page 3 fails,
                                // currentPage returns to 2 and the next pull asks for 3 again.
                                if (flag) {
                                    msg.what = 3;
                                    handler.sendMessage(msg);
                                } else {
                                    currentPage--;
                                    msg.what = 4;
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error or missing key is handled like a rejected reply.
                            if (flag) {
                                Message msgs = handler.obtainMessage(3);
                                handler.sendMessage(msgs);
                            }else{
                                currentPage--;
                                Message msgs = handler.obtainMessage(4);
                                handler.sendMessage(msgs);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void ResultFail(String result) {
                        // A failed request is handled the same way, including the page step-back
                        // on load-more.
                        if (flag) {
                            Message msg = handler.obtainMessage(3);
                            handler.sendMessage(msg);
                        } else {
                            currentPage--;
                            Message msg = handler.obtainMessage(4);
                            handler.sendMessage(msg);
                        }
                    }

                }, "");
    }

    @Override
    protected void initData() {
        // Each run rereads the preferences and builds a fresh list and adapter, so a login
        // broadcast starts from an empty list.
        memberId = (String) SpUtils.getParam(this, "member", "memberId", "");
        sLimit = (String) SpUtils.getParam(this, "member", "limit", "0");
        mList = new ArrayList<RepairsBean>();
        mAdapter = new RepairsAdapter(this, mList);
        listView.setAdapter(mAdapter);
        // Load-more stays off until the first list message arrives.
        listView.setPullLoadEnable(false);
        if (!sLimit.equals("0")) {
            myTab.hideRightText();
        }
        currentPage = 1;
        isFirst = true;
        mList.clear();
        // Without a memberId no request is sent, whatever the limit, so the list stays empty and
        // load-more stays off.
        if (!StringUtils.isEmpty(memberId)) {
            loadData(true);
        }

    }

    /**
     * Runs on the main thread. Message 3 ends a refresh, or on the first result enables load-more;
     * message 4 ends load-more. Both redraw the adapter, and 5 only shows a failure toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // The first result comes from initData's own load rather than a pull, so there
                    // is no refresh gesture to stop.
                    if (!isFirst) {
                        listView.stopRefresh();
                    } else {
                        isFirst = false;
                        listView.setPullLoadEnable(true);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    mAdapter.notifyDataSetChanged();
                    listView.stopLoadMore();
                    break;
                case 5:
                    ToastUtils.show(RepairsActivity.this, "访问服务器失败");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in findViews.
        unregisterReceiver(mLoginBroadCastReceiver);
    }

}
