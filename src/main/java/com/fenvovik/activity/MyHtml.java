/*
 * Shows one article in a web view that is created in code. initData reads the ArticleBean passed
 * as the "bean" extra and requests that article's content by its id. A successful response, where
 * "result" is "1", carries aContent, which is posted as message 1 to the handler. The handler
 * hands the base address, the bean and the content to MyWebView.loadUrl.
 */
package com.fenvovik.activity;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.bean.ArticleBean;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHtml extends BaseActivity{
    private RelativeLayout myRel;
    private MyWebView myWeb;
    ArticleBean ab;

    /**
     * Created as a field, so it is bound to the looper of the thread that constructs the activity,
     * and the web view is driven there instead of from the HTTP callback.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    String aContent = (String) msg.obj;

                    myWeb.loadUrl("http://articles.vendor.example/",ab,aContent);//重新构建的H5;
                    break;
            }



        }
    };

    @Override
    protected int setViewId() {
        return R.layout.myhtml;
    }

    @Override
    protected void findViews() {
        myRel=(RelativeLayout) findViewById(R.id.myrel);
        // The web view is created here and added to myRel with MATCH_PARENT in both dimensions, so
        // it fills that layout.
        myWeb=new MyWebView(this);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        myRel.addView(myWeb,lp);
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initData() {

        // ab must be non-null before loadData, which reads its id for the request.
        ab=(ArticleBean) getIntent().getSerializableExtra("bean");
        //根据id查内容
        loadData();

    }
    private void loadData(){



        Map<String, Object> map=new HashMap<>();
        String sUrl= Commons.IArticleData;
        map.put("articleid",ab.getaId());

        HttpUtils.getInstance().get(this, sUrl, map, false, new CallResult() {
            @Override
            public void ResultSuccess(String result) {
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    String isSucess= jsonObject.getString("result");
                    // Any result other than "1", and any JSON that fails to parse, leaves the web
                    // view unloaded; a parse failure is only printed.
                    if("1".equals(isSucess)){
                       String aContent= jsonObject.getString("aContent");

                        Message msg = handler.obtainMessage(1,aContent);
                        handler.sendMessage(msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            @Override
            public void ResultFail(String result) {

            }
        } ,"");



    }


}
