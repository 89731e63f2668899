/*
 * Shows a paged list of monitoring log entries for one member and device, with pull-to-refresh and
 * pull-to-load-more. loadData asks for page `page` of `num` entries. Its callback parses
 * "datalist" into detailList and posts SUCCESS for a first page or SUCCESS_D for a further page.
 * mHandler then appends detailList to showList, the list the adapter shows. refreshSettings resets
 * page to 1 and empties the list, onLoadMore raises page before requesting, and a failed load-more
 * lowers it again. Load-more is switched on only after the first successful page.
 */
package com.fenvovik.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.MonitorLogAdapter;
import com.fenvovik.bean.EquipDetail;
import com.fenvovik.control.waterlistview.view.WaterDropListView;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.GsonUtils;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监测日志
 */
public class MLogActivity extends BaseActivity {

    private static final int SUCCESS = 1;
    private static final int FAIL = 2;
    private static final int ERROR = 3;
    /**
     * Code for a successful load-more page. SUCCESS is used for a page loaded on start or by
     * refresh.
     */
    private static final int SUCCESS_D = 4;

    /**
     * Stays true until the first SUCCESS, which then enables pull-to-load-more.
     */
    private boolean isFirst = true;
    private WaterDropListView lv_log;

    private MonitorLogAdapter adapter;

    /**
     * Holds only the latest page and is replaced by each successful response. showList collects
     * all pages and is the list given to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<EquipDetail> detailList;
    private List<EquipDetail> showList;
    /**
     * 1-based page number sent with each request. num is the page size.
     */
    private int page = 1;
    private int num = 10;
    private String memberId;
    private String devideId;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    // An empty page leaves the list unchanged, but the refresh indicator is still
                    // stopped.
                    if (detailList.size() > 0) {
                        showList.addAll(detailList);
                        adapter.notifyDataSetChanged();
                    }
                    if (!isFirst) {
                        lv_log.stopRefresh();
                    }else{
                        isFirst = false;
                        lv_log.stopRefresh();
                        lv_log.setPullLoadEnable(true);
                    }
                    break;
                case FAIL:
                    ToastUtils.show(MLogActivity.this, msg.obj.toString());
                    // Both indicators are stopped because the failure may come from either a
                    // refresh or a load-more.
                    lv_log.stopRefresh();
                    lv_log.stopLoadMore();
                    break;
                case ERROR:
                    ToastUtils.show(MLogActivity.this, "访问服务器失败");
                    lv_log.stopRefresh();
                    lv_log.stopLoadMore();
                    break;
                case SUCCESS_D:
                    if (detailList.size() > 0) {
                        showList.addAll(detailList);
                        adapter.notifyDataSetChanged();
                    }
                    // An empty result from load-more adds nothing, and page stays at the requested
                    // number.
                    lv_log.stopLoadMore();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int setViewId() {
        return R.layout.activity_monitorlog;
    }

    @Override
    protected void findViews() {
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }
        lv_log = (WaterDropListView) findViewById(R.id.lv_log);
    }

    @Override
    protected void initEvent() {
        lv_log.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {
            @Override
            public void onRefresh() {
                // The list is cleared before the request, so it stays empty if the refresh fails.
                refreshSettings();
                loadData(false);
            }

            @Override
            public void onLoadMore() {
                // Raised before the request and rolled back by the callback on failure. Example:
                // with pages 1–2 shown, page is 2. A load-more sets it to 3, and if that request
                // fails it returns to 2, so the next load-more asks for 3 again.
                page++;
                loadData(true);
            }
        });
    }

    /**
     * 清空列表并重置页码
     */
    private void refreshSettings() {
        // showList is cleared in place because the adapter holds this same list object.
        showList.clear();
        adapter.notifyDataSetChanged();
        page = 1;
    }

    @Override
    protected void initData() {
        memberId = getIntent().getStringExtra("memberId");
        devideId = getIntent().getStringExtra("DeviceId");

        // Load-more is disabled until the first page arrives; the SUCCESS branch in mHandler turns
        // it on.
        lv_log.setPullLoadEnable(false);

        detailList = new ArrayList<>();
        showList = new ArrayList<>();
        adapter = new MonitorLogAdapter(this, showList);
        lv_log.setAdapter(adapter);
        // On the fresh empty list, this only sets page to 1 before the first request.
        refreshSettings();
        loadData(false);
    }

    /**
     * 获取监测日志数据
     */
    private void loadData(final boolean flag) {
        Map<String, Object> map = new HashMap<>();
        map.put("memberId", memberId);
        map.put("devices", devideId);
        // Page and page size are sent as strings.
        map.put("page", "" + page);
        map.put("num", "" + num);

        HttpUtils.getInstance().get(this, Commons.ISearchDeviceInfoNew, map, false, new CallResult() {
            @Override
            public void ResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String isSucess = jsonObject.getString("result");

                    Message msg = Message.obtain();
                    msg.obj = jsonObject.getString("message");
                    if ("1".equals(isSucess)) {
                        String resultJson = jsonObject.getString("datalist");

                        // Replaces detailList instead of appending to it. mHandler copies its
                        // entries into showList when the message is handled.
                        detailList = GsonUtils.GsonToList(resultJson, EquipDetail.class);

                        if (!flag) {
                            msg.what = SUCCESS;
                        } else {
                            msg.what = SUCCESS_D;
                        }

                        mHandler.sendMessage(msg);

                    } else {
                        msg.what = FAIL;
                        // Only a load-more request rolls the page back. A refresh keeps page at 1.
                        if (flag) page--;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (flag) page--;
                    mHandler.sendEmptyMessage(ERROR);
                }
            }

            @Override
            public void ResultFail(String result) {
                if (flag) page--;
                mHandler.sendEmptyMessage(ERROR);
            }
        }, "");
    }
}
