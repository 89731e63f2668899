/*
 * Background service that asks the server for the stored member's devices every 10 seconds, on
 * each start command and on the open-voice broadcast. When the voice preference is on and a device
 * is flagged as warning, it loads and loops an alarm sound. Otherwise it stops the current stream.
 * On each successful response it broadcasts the device list under the update action that
 * EquipListActivity defines. The polling thread, the response callback and the voice receiver
 * share the sound pool and the stream id. onDestroy clears the loop flag before releasing the
 * pool.
 */
package com.fenvovik.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.util.Log;

import com.fenvovik.R;
import com.fenvovik.activity.EquipListActivity;
import com.fenvovik.bean.EquipList;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.GsonUtils;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
    private String memberId;
    /**
     * Id of the playing stream, replaced each time a load completes; stop calls use it, so a stop
     * before any sound has played targets the initial 1.
     */
    private int streamID = 1; //声音播放ID

    /**
     * Polling interval in milliseconds: 10 * 1000 = 10000.
     */
    private final int DELAY_DISPLAY_LENGTH = 10 * 1000; //自动刷新间隔10s
    /**
     * Written by onDestroy on the main thread and read by the polling thread, hence volatile so
     * the loop sees the change.
     */
    private volatile boolean flag = true;

    private SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0); //最多同时播放1个音频流，音频流类型为 AudioManager.STREAM_MUSIC

    /**关闭语音广播*/
    public static String CLOSEVOICEBROADCAST = "action.closevoice";
    /**打开语音广播*/
    public static String OPENVOICEBROADCAST = "action.openvoice";

    private MyThread myThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once at creation and defaults to an empty string; a later change to the stored id
        // is not picked up by this instance.
        memberId = (String) SpUtils.getParam(getApplicationContext(), "member", "memberId", "");

        //接受关闭语音的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CLOSEVOICEBROADCAST);
        intentFilter.addAction(OPENVOICEBROADCAST);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // service.
        registerReceiver(mVOICEBroadCastReceiver, intentFilter);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() { //实时监测音频是否加载完毕，
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Runs after each load finishes. It plays sample id 1 at full volume on both
                // channels, with priority 0, loop -1 (repeat until stopped) and normal rate. The
                // stream id is kept so a later stop can end it.
                streamID = soundPool.play(1, 1f, 1f, 0, -1, 1f); //播放设置的音效id
            }
        });

        myThread = new MyThread();
        myThread.start(); //启动线程

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command fetches at once, without waiting for the next 10-second tick.
        loadData();
        return super.onStartCommand(intent, flags, startId);
    }

    //读取数据
    public void loadData() {
        Map<String, Object> params = new HashMap<>();
        params.put("memberId", memberId);
        HttpUtils.getInstance().get(getApplicationContext(), Commons.ISearchDeviceAndMemberNew, params, false, new CallResult() {
            @Override
            public void ResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A "result" value of "1" marks success; any other value leaves the sound and
                    // the screen untouched.
                    String isSucess = jsonObject.getString("result");

                    // Voice preference, true when never set; it gates every alarm load below.
                    Boolean yuyin=(Boolean)SpUtils.getParam(getApplicationContext(),"voice", "yuyin",true);

                    if ("1".equals(isSucess)) {
                        Log.e("aaaaaaaaa", "aaaaaaaaa");
                        String resultJson = jsonObject.getString("datalist");
                        List<EquipList> detailList = GsonUtils.GsonToList(resultJson, EquipList.class);

                        /*改变标志位，1为关闭音乐，2为打开音乐*/
                        int alarmState=1;
                        // Each warning device triggers another load call; alarmState ends as 2 if at
                        // least one device warns with voice on.
                        for(int i=0;i<detailList.size();i++)
                        {
                            if(yuyin&&detailList.get(i).getIswarn()!=null&& detailList.get(i).getIswarn().equals("1"))
                            {
                                soundPool.load(getApplicationContext(), R.raw.ring, 1);
                                alarmState=2;
                            }
                        }
                        // No device warned or voice is off: stop the looping stream so the alarm
                        // ends once warnings clear.
                        if(alarmState==1)
                            soundPool.stop(streamID);

                        Intent intent = new Intent(EquipListActivity.UPDATEBROADCAST);
                        // The list travels as a Serializable extra under the key "result".
                        intent.putExtra("result",(Serializable) detailList);
                        getApplicationContext().sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void ResultFail(String result) {

            }
        }, "");
    }

    @Override
    public void onDestroy() {
        // Ends the polling loop; the interrupt cuts its current sleep short.
        flag = false;
        myThread.interrupt();
        soundPool.stop(streamID); //停止播放声音
        soundPool.release(); //释放连接实例
        unregisterReceiver(mVOICEBroadCastReceiver);
        super.onDestroy();
    }

    private class MyThread extends Thread {
        @Override
        public void run() {

            // Sleeps first, so this thread's first fetch comes 10 seconds after creation;
            // onStartCommand covers the immediate one.
            while (flag) {
                try {
                    Thread.sleep(DELAY_DISPLAY_LENGTH);
                    loadData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**关闭开关语音的广播*/
    private BroadcastReceiver mVOICEBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            if (mAction.equals(CLOSEVOICEBROADCAST)) {
                // Only stops the current stream; while the voice preference is on, the next poll
                // that finds a warning device loads and plays the sound again.
                soundPool.stop(streamID); //停止播放声音
            }
            if (mAction.equals(OPENVOICEBROADCAST)) {
                // Reopening fetches at once, so a current warning restarts the alarm without
                // waiting for the next poll.
                loadData();
            }
        }
    };

}
