/*
 * Shows a repair record passed in the starting intent under "bean" and lets the member rate it on
 * four bars and write a comment, then posts the evaluation to the server. The submit tap builds a
 * comma-joined score string, and the HTTP callback reports SUCCESS, FAIL or ERROR to mHandler on
 * the main thread. Success, the back key and the top bar's left button each broadcast
 * MyCenter.LOGINBROAD before finishing.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.MyApplication;
import com.fenvovik.R;
import com.fenvovik.bean.RepairsBean;
import com.fenvovik.control.MyTab;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairsUploadOperate extends BaseActivity implements View.OnClickListener  {

    private static final int SUCCESS = 1;
    private static final int FAIL = 2;
    private static final int ERROR = 3;

    private MyTab myTab;
    private EditText answer_content_evaluate;
    private RatingBar rating_tsaz,rating_cppx,rating_xwgf,rating_zzgf;
    private Button btn;
    private MyApplication myApp;
    private RepairsBean rb;
    private TextView answer_title_text,answer_content_text;

    @Override
    protected int setViewId() {
        return R.layout.repairsupload_operate;
    }

    @Override
    protected void findViews() {
        if (AndroidWorkaround.checkDeviceHasNavigationBar(RepairsUploadOperate.this)){
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }

        btn= (Button) findViewById(R.id.btn);
        myTab= (MyTab) findViewById(R.id.myTab);
        myApp= (MyApplication) getApplication();
        answer_title_text=(TextView) findViewById(R.id.answer_title_text);
        answer_content_text=(TextView) findViewById(R.id.answer_content_text);
        // Lets a long repair description scroll inside its TextView.
        answer_content_text.setMovementMethod(ScrollingMovementMethod.getInstance());

        answer_content_evaluate=(EditText) findViewById(R.id.answer_content_evaluate);
        rating_tsaz= (RatingBar)  findViewById(R.id.rating_tsaz);
        rating_cppx= (RatingBar) findViewById(R.id.rating_cppx);
        rating_xwgf= (RatingBar) findViewById(R.id.rating_xwgf);
        rating_zzgf= (RatingBar) findViewById(R.id.rating_zzgf);
    }

    @Override
    protected void initEvent() {
        btn.setOnClickListener(this);
        myTab.setOnClickTab(new MyTab.TopbarClickListener(){
            @Override
            public void rightClick() {

            }
            @Override
            public void leftClick() {
                Intent intent=new Intent();
                intent.setAction(MyCenter.LOGINBROAD);
                sendBroadcast(intent);
                finish();
            }
        });

    }

    @Override
    protected void initData() {
        memberId= (String) SpUtils.getParam(RepairsUploadOperate.this,"member","memberId","");
        // The intent must carry a RepairsBean under "bean"; its title and content fill the two
        // views, so findViews has to have run first.
        rb= (RepairsBean) getIntent().getSerializableExtra("bean");

        answer_title_text.setText(rb.getrTitle());
        answer_content_text.setText(rb.getrContent());

    }


    /**
     * Only SUCCESS closes the screen; FAIL shows the server's message and ERROR a generic
     * server-failure toast, leaving the form open for another try.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    ToastUtils.show(RepairsUploadOperate.this,"评价成功");

                    Intent intent=new Intent();
                    intent.setAction(MyCenter.LOGINBROAD);
                    sendBroadcast(intent);
                    finish();
                    break;
                case FAIL:
                    ToastUtils.show(RepairsUploadOperate.this,msg.obj.toString());
                    break;
                case ERROR:
                    ToastUtils.show(RepairsUploadOperate.this,"访问服务器失败");
                    break;
                default:
                    break;
            }

        }

    };


    String memberId;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                String sEvaluate=answer_content_evaluate.getText().toString().trim();

                // Empty or whitespace-only text is rejected before any request is sent.
                if(StringUtils.isEmpty(sEvaluate)) {
                    ToastUtils.show(RepairsUploadOperate.this, "请填写评价内容！");
                }else {
                    // Ratings are cast to int, dropping any half star: 3.5 becomes 3.
                    int fRate_tsaz= (int) rating_tsaz.getRating();
                    int fRate_cppx= (int) rating_cppx.getRating();
                    int fRate_xwgf= (int) rating_xwgf.getRating();
                    int fRate_zzgf= (int) rating_zzgf.getRating();
                    // Scores are joined in the fixed order tsaz, cppx, xwgf, zzgf; for example 4,
                    // 3, 5 and 2 stars give "4,3,5,2".
                    String fRate=fRate_tsaz+","+fRate_cppx+","+fRate_xwgf+","+fRate_zzgf;
                    Map<String,Object> map=new HashMap<String, Object>();
                    // The evaluation is keyed by the record id from the bean, not by the member.
                    map.put("rid",rb.getrId());
                    map.put("rcontent",sEvaluate);
                    map.put("rscore",""+fRate);
                    // Same reply handling as the repair submit: a "result" of "1" means SUCCESS
                    // with "message" as payload, another value means FAIL, and a reply that won't
                    // parse means ERROR.
                    HttpUtils.getInstance().post(RepairsUploadOperate.this, Commons.IRepairsTo, map, false, new CallResult() {
                        @Override
                        public void ResultSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String isSucess = jsonObject.getString("result");
                                Message msg=Message.obtain();
                                msg.obj=jsonObject.getString("message");
                                if ("1".equals(isSucess)) {
                                    msg.what=SUCCESS;
                                    mHandler.sendMessage(msg);
                                } else {
                                    msg.what=FAIL;
                                    mHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(ERROR);
                            }
                        }

                        @Override
                        public void ResultFail(String result) {
                            mHandler.sendEmptyMessage(ERROR);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The broadcast follows the default back handling, so it goes out even when the user
        // leaves without rating.
        super.onBackPressed();
        Intent intent=new Intent();
        intent.setAction(MyCenter.LOGINBROAD);
        sendBroadcast(intent);
        finish();
    }

    /**
     * 当触摸屏幕的时候，隐藏软键盘
     * @param event
     * @return
     */
    public boolean onTouchEvent(MotionEvent event) {
        //如果点击了屏幕，那么就隐藏软键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Activity.onTouchEvent only receives touches no view consumed, so this hides the
            // keyboard when the user taps empty space. The focus and window token checks skip the
            // input manager when nothing is focused.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
