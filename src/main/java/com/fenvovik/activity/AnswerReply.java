/*
 * Form where a member enters a title and content and picks a category from a popup list. The popup
 * is rebuilt on every open with four fixed Classify entries, and choosing one only sets
 * answer_classify_text. Submit checks the title, then the content, then posts both with the stored
 * member id. The callback passes SUCCESS, FAIL or ERROR to mHandler, which shows a toast. On
 * success it also sets the flag that makes exit() broadcast MyCenter.LOGINBROAD before finishing.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.PopupWindowAdapter;
import com.fenvovik.bean.Classify;
import com.fenvovik.control.MyTab;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;
import com.fenvovik.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复解答页面
 */
public class AnswerReply extends BaseActivity implements View.OnClickListener {

	private LinearLayout answer_classify;
	private TextView answer_classify_text,answer_title_text,answer_content_text;
	private PopupWindow popupwindow1;
	private MyTab myTab;
	private Button btn;
	private ListView mListView1;// popwindow中的ListView
	private TextView pop_title_tag, pop_nodata;
	private PopupWindowAdapter mPopAdapter;
	private List<Classify> mList;
	
	/**
	 * Handler codes: the server accepted, the server refused with a message, or the request
	 * failed.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
	
	@Override
	protected int setViewId() {
		return R.layout.answer_reply_activity;
	}

	@Override
	protected void findViews() {
		// AndroidWorkaround.assistActivity is applied to the root layout only when a navigation
		// bar is detected.
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		}
		answer_classify=(LinearLayout)findViewById(R.id.answer_classify);
		answer_classify_text=(TextView)findViewById(R.id.answer_classify_text);
		answer_title_text=(TextView)findViewById(R.id.answer_title_text);
		answer_content_text=(TextView)findViewById(R.id.answer_content_text);
		
		myTab=(MyTab)findViewById(R.id.myTab);
		btn=(Button)findViewById(R.id.btn);
		btn.setOnClickListener(this);
	}

	@Override
	protected void initEvent() {
		answer_classify.setOnClickListener(this);
		myTab.setOnClickTab(new MyTab.TopbarClickListener() {
			
			@Override
			public void rightClick() {
				
			}
			
			@Override
			public void leftClick() {
				exit();
			}
		});
	}

	@Override
	protected void initData() {
		// nothingSubmitted turns false only after a successful submit. exit() uses it to decide
		// whether to notify MyCenter.
		nothingSubmitted = true;
		
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.answer_classify://选择分类
			// Tapping the category row toggles the popup: it closes the one showing, or builds a
			// new one and shows it at the bottom.
			if (popupwindow1 != null && popupwindow1.isShowing()) {
				popupwindow1.dismiss();
			} else {
				initmPopupWindowView1down();
				popupwindow1.showAtLocation(
						(View) findViewById(R.id.answer_classify), Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.btn://提交解答按钮
			String sTitle=answer_title_text.getText().toString().trim();
			String sContent=answer_content_text.getText().toString().trim();
			// The title is checked first, so when both fields are empty only the title prompt
			// appears.
			if(StringUtils.isEmpty(sTitle)){
				ToastUtils.show(AnswerReply.this, "请填写标题!");
			}else if(StringUtils.isEmpty(sContent)){
				ToastUtils.show(AnswerReply.this, "请填写内容!");
			}else{
				sendAnswer(sTitle,sContent);
			}
			break;
		}
	}
	
	private void sendAnswer(String title,String content){
		// The member id defaults to an empty string and is sent as-is; this form has no login
		// check.
		String memberId=(String)SpUtils.getParam(AnswerReply.this,"member", "memberId", "");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("rtitle", title);
		map.put("rcontent", content);
		map.put("memberid",memberId);
		HttpUtils.getInstance().post(AnswerReply.this, Commons.AddReplyAnswer, map, true, new CallResult() {
			
			@Override
			public void ResultSuccess(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String isSucess=jsonObject.getString("result");
					Message msg=Message.obtain();
					// "message" is read before "result" is compared, so it is ready for either
					// outcome. A missing key throws JSONException, which is only printed, so no
					// handler message or toast follows.
					msg.obj=jsonObject.getString("message");
					if("1".equals(isSucess)){
						msg.what = SUCCESS;
						mHandler.sendMessage(msg);
					}else{
						msg.what = FAIL;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			
			@Override
			public void ResultFail(String result) {
				mHandler.sendEmptyMessage(ERROR);
			}
		});
		
	}
	
	public void initmPopupWindowView1down() {
		// The list is rebuilt on each open with four entries, ids 1 to 4. With size 4 the
		// pop_nodata branch below is not taken.
		mList=new ArrayList<Classify>();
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
		
		View customView = getLayoutInflater().inflate(R.layout.popview_list, null, false);
		pop_nodata = (TextView) customView.findViewById(R.id.pop_textview);
		pop_title_tag = (TextView) customView.findViewById(R.id.po_textview);
		TextView pop_list_one = (TextView) customView.findViewById(R.id.p_textview);
		TextView tv_cancel = (TextView) customView.findViewById(R.id.tv_cancel);
		View view = customView.findViewById(R.id.view);
		// The cancel label and the overlay view both close the popup.
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupwindow1.dismiss();
				
			}
		});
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
		// 使数据适配器显示数据
		if (mList != null && mList.size() > 0) {
			// With 4 entries nothing changes, because setListViewHeight only caps lists longer
			// than 5.
			setListViewHeight(mListView1, mList.size());
			pop_nodata.setVisibility(View.GONE);
			mPopAdapter = new PopupWindowAdapter(this, mList);
			mListView1.setAdapter(mPopAdapter);
		} else {
			pop_nodata.setVisibility(View.VISIBLE);
		}
		// 设置PopupWindow的View
		popupwindow1 = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT,
				UIHelper.getScreenHeight(this) - UIHelper.getStatusHeight(this));
		// 若果外部想要实现 PopupWindow 以外的区域可点击，需要设置一个背景色 ，但是有些弹窗想显示成比 View
		// 小的浮窗，这时你需要设置以下这个 ColorDrawable
		// 在点击背景的时候 浮窗会自动消失
		popupwindow1.setBackgroundDrawable(new ColorDrawable(0));
		// 要为popupWindow设置一个背景才有效
		// true:设置触摸外面时消失
		popupwindow1.setOutsideTouchable(true);
		// A transparent background with outside touch enabled lets a tap outside close the popup.
		// Focusable lets it take key input, including back.
		popupwindow1.setFocusable(true);
		// 点击item事件
		mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// 当前的position是popupWindow列表弹窗的position
				
				//将选择的栏目设置到主界面板块
				Classify cl=mList.get(position);
				answer_classify_text.setText(cl.getName());
				
				popupwindow1.dismiss();
				
			}
		});
	}

	private void setListViewHeight(ListView listView, int size) {
		// Longer lists are capped at a third of the screen minus 30 px. For example, a 1920 px
		// screen gives 1920/3 - 30 = 610.
		if(size>5){
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = UIHelper.getScreenHeight(this)/3-30;
			listView.setLayoutParams(params);
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// The flag is set before exit() so the broadcast is sent on the way out.
				nothingSubmitted = false;
				ToastUtils.show(AnswerReply.this, "提交成功，等待问题解决！");
				exit();
				break;
			case FAIL:
				ToastUtils.show(AnswerReply.this, msg.obj.toString());
				break;
			case ERROR:
				ToastUtils.show(AnswerReply.this, "访问服务器失败");
				break;
			}
		};
	};
	
	/**
	 * 点击后退按钮
	 */
	@Override
	public void onBackPressed() {
		// exit() runs after the default back handling, so a submitted form still sends its
		// broadcast.
		super.onBackPressed();
		exit();
	}
	boolean nothingSubmitted = true;
	/**
	 * Broadcasts MyCenter.LOGINBROAD only after a successful submit. Both branches finish the
	 * activity.
	 */
	private void exit() {
		if(!nothingSubmitted){
			Intent intent = new Intent();
			intent.setAction(MyCenter.LOGINBROAD);
			sendBroadcast(intent);
			finish();
		}else{
			finish();
		}
		
	}

}
