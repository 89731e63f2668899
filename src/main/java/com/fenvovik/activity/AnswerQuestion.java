/*
 * Shows one question passed in the intent as a serialized AnswerBean under "bean", loads its body
 * text and a paged list of replies, and lets a logged-in member post a reply. Each network
 * callback turns its outcome into a Message code, and mHandler applies it to the views, so
 * loadContent, loadReplyData and the send request all feed one switch. currentPage, isFirst and
 * mList are shared by the pull listener, loadReplyData and the handler. Load-more advances the
 * page before its request, and the failure paths step it back. A posted reply resets paging,
 * reloads the first page and sets the flag that makes exit() broadcast MyCenter.LOGINBROAD.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.AnswerToQuestionAdapter;
import com.fenvovik.bean.AnswerBean;
import com.fenvovik.bean.AnswerToQuestion;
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

/**
 * 回复解答页面 填写内容
 */
public class AnswerQuestion extends BaseActivity implements View.OnClickListener {

	private RelativeLayout noquestion,rl_addquestion;
	private LinearLayout area;//表头
	private EditText et_add;
	private Button send;//发布按钮
	private WaterDropListView listview;
	private List<AnswerToQuestion> mList;//回复内容列表
	private AnswerToQuestionAdapter mAdapter;
	
	private TextView title,content,user,time,anwer_num;
	private ImageView head;
	private MyTab myTab;
	private AnswerBean ab;//回答的题目
	
	private int iType=0;
	/**
	 * One-based page index sent with each reply request. It is advanced before a load-more and
	 * decremented on every load-more failure path, so the next attempt asks for the same page
	 * again.
	 */
	private int currentPage = 1;
	private int linesOfPage = 10;
	/**
	 * Stays true until the first message 3 is handled. While it is true, the handler enables
	 * pull-to-load instead of stopping a refresh.
	 */
	private boolean isFirst = true;
	
	@Override
	protected int setViewId() {
		return R.layout.answer_question_activity;
	}

	@Override
	protected void findViews() {
		noquestion=(RelativeLayout)findViewById(R.id.noquestion);
		rl_addquestion=(RelativeLayout)findViewById(R.id.rl_addquestion);
		area=(LinearLayout)findViewById(R.id.area);
		et_add=(EditText)findViewById(R.id.et_add);
		send=(Button)findViewById(R.id.send);
		listview=(WaterDropListView)findViewById(R.id.listview);
		
		title=(TextView)findViewById(R.id.title);
		content=(TextView)findViewById(R.id.content);
		user=(TextView)findViewById(R.id.user);
		time=(TextView)findViewById(R.id.time);
		anwer_num=(TextView)findViewById(R.id.anwer_num);
		head=(ImageView)findViewById(R.id.head);
		
		myTab=(MyTab)findViewById(R.id.myTab);
	}

	@Override
	protected void initParms() {
		super.initParms();
		setSteepStatusBarColor(true);//设置顶部标题栏为主新
	}

	@Override
	protected void initEvent() {
		send.setOnClickListener(this);
		// Load-more stays off until message 3 turns it on, so onLoadMore cannot fire before the
		// first page has arrived.
		listview.setPullLoadEnable(false);
		mList=new ArrayList<AnswerToQuestion>();
		mAdapter=new AnswerToQuestionAdapter(this, mList);
		listview.setAdapter(mAdapter);
		listview.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {
			
			@Override
			public void onRefresh() {
				currentPage = 1;
				loadReplyData(true);
			}
			
			@Override
			public void onLoadMore() {
				// For example, from page 2 this requests page 3. If that request fails, the
				// callback sets currentPage back to 2.
				currentPage++;
				loadReplyData(false);
			}
		});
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
		// noReplyPosted stays true until a reply is posted successfully (message 7). exit() only
		// sends the MyCenter broadcast when it is false.
		noReplyPosted = true;
		// Every later step reads ab, so if the "bean" extra is missing ab is null and the next
		// line throws.
		ab=(AnswerBean)getIntent().getSerializableExtra("bean");
		iType=getIntent().getIntExtra("type", 0);
		title.setText(ab.getaTitle());
		user.setText(ab.getaReplyer());
		time.setText(StringUtils.StringToDate(ab.getaDate(),"yyyy-MM-dd","MM/dd"));
		
		// An empty date shows a blank time. Otherwise the date is reformatted from yyyy-MM-dd to
		// MM/dd.
		if(StringUtils.isEmpty(ab.getaDate())){
			time.setText("");
		}else{
			time.setText(StringUtils.StringToDate(ab.getaDate(),"yyyy-MM-dd","MM/dd"));
		}
		
		user.setText("发布者："+ab.getaReplyer());
		//头像
		if(StringUtils.isEmpty(ab.getaReplyerHead())){
			Glide.with(this).load(R.mipmap.manin).bitmapTransform(new GlideCircleTransform(this)).into(head);
		}else{
			Glide.with(this).load(ab.getaReplyerHead()).bitmapTransform(new GlideCircleTransform(this)).into(head);
		}
		
		// The body and the reply list are requested independently, so messages 1/2 and 3 can
		// arrive in either order.
		loadContent();
		
		// Marks this as the initial load, so the handler enables load-more rather than stopping a
		// refresh that never started.
		isFirst = true;
		loadReplyData(true);
	}
	
	/**
	 * 获取问题详情
	 */
	private void loadContent(){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("aid", ab.getaId());
		HttpUtils.getInstance().get(this, Commons.IAnswerData, map, false, new CallResult() {
			
			@Override
			public void ResultSuccess(String result) {
				try {
					// Only "result" equal to "1" fills the body from "acontent". Any other value,
					// unreadable JSON or a failed request clears the body through message 2.
					JSONObject jsonObject = new JSONObject(result);
					String isSucess=jsonObject.getString("result");
					Message msg=Message.obtain();
					if("1".equals(isSucess)){
						msg.what=1;
						msg.obj=jsonObject.getString("acontent");
					}else{
						msg.what=2;
					}
					mHandler.sendMessage(msg);
				} catch (JSONException e) {		
					//请求失败
					Message msgs = mHandler.obtainMessage(2);
					mHandler.sendMessage(msgs);
					e.printStackTrace();
				}			
			}
			
			@Override
			public void ResultFail(String result) {
				Message msgs = mHandler.obtainMessage(2);
				mHandler.sendMessage(msgs);
			}
		},"");
	}
	
	/**
	 * 获取答复列表
	 */
	private void loadReplyData(final boolean flag){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("aid",ab.getaId());
		// Paging values are sent as strings, and linesOfPage fixes the page size at 10.
		map.put("currentPage", "" + currentPage);
		map.put("linesOfPage", "" + linesOfPage);
		HttpUtils.getInstance().get(this, Commons.IAnswerToQuestionList, map, false, new CallResult(){

			@Override
			public void ResultSuccess(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String isSucess=jsonObject.getString("result");
					Message msg=Message.obtain();
					if("1".equals(isSucess)){
						msg.what=3;
						// The rows come from the "datalist" string, which GsonUtils parses into
						// AnswerToQuestion objects.
						String resultJson=jsonObject.getString("datalist");
						final List<AnswerToQuestion> list=GsonUtils.GsonToList(resultJson, AnswerToQuestion.class);
						// flag true means first load or refresh, so the old rows are replaced.
						// False means load-more, so rows are appended. An empty or null page
						// leaves the list unchanged.
						// Changed on the main thread, ahead of the message that tells the adapter.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(flag){
									mList.clear();
								}
								if (list != null && list.size() > 0) {
									mList.addAll(list);
								}
							}
						});
						
						// The message is queued on the same handler after the Runnable above, so
						// the adapter is notified only after mList has changed.
						if (flag) {
							msg.what = 3;
							mHandler.sendMessage(msg);
						} else {
							msg.what = 4;
							mHandler.sendMessage(msg);
						}
					}else{
						// On a server refusal, a refresh still sends 3 so its indicator stops and
						// the empty view is updated. A load-more steps the page back and sends 4.
						if (flag) {
							msg.what = 3;
							mHandler.sendMessage(msg);
						} else {
							currentPage--;
							msg.what = 4;
							mHandler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {		
					//请求失败
					if (flag) {  
						// 首次加载或刷新
						Message msgs = mHandler.obtainMessage(3);
						mHandler.sendMessage(msgs);
					} else {
						// 加载更多
						currentPage--;
						Message msgs = mHandler.obtainMessage(4);
						mHandler.sendMessage(msgs);
					}
					
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void ResultFail(String result) {
				// 请求失败
				if (flag) {// 首次加载或刷新
					Message msg = mHandler.obtainMessage(3);
					mHandler.sendMessage(msg);
				} else {// 加载更多
					currentPage--;
					Message msg = mHandler.obtainMessage(4);
					mHandler.sendMessage(msg);
				}
				
			}
			
		},"");
	}
	
	/**
	 * Message codes: 1/2 question body, 3 first page or refresh, 4 load-more, 5 network failure or
	 * unreadable answer on send, 6 server message on send, 7 send succeeded.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: 
				//获取问题详情
				content.setText(msg.obj+"");
				break;
			case 2:
				//获取问题详情
				content.setText("");
				break;
			case 3://第一次请求，刷新
				
				// On the first load no refresh indicator is running, so load-more is enabled here
				// instead of calling stopRefresh.
				if (!isFirst) {
					listview.stopRefresh();
				} else {
					isFirst = false;
					listview.setPullLoadEnable(true);
				}
				mAdapter.notifyDataSetChanged();
				// An empty list shows the noquestion placeholder and hides the header area.
				if(mList!=null&&mList.size()>0){
					noquestion.setVisibility(View.GONE);
					area.setVisibility(View.VISIBLE);
				}else{
					noquestion.setVisibility(View.VISIBLE);
					area.setVisibility(View.GONE);
				}
				break;
			case 4://第二次请求，加载更多
				mAdapter.notifyDataSetChanged();
				listview.stopLoadMore();
				break;
			case 5:
				ToastUtils.show(AnswerQuestion.this, "访问服务器失败");
				break;
			case 6:
				ToastUtils.show(AnswerQuestion.this, msg.obj.toString());
				break;
			case 7:
				// Setting the flag here means a later exit() will send the MyCenter broadcast.
				noReplyPosted = false;
				ToastUtils.show(AnswerQuestion.this, "提交成功!");
				et_add.setText("");
				
				//刷新页面
				currentPage=1;
				// Paging is reset, and mList is cleared and shown empty at once, until
				// loadReplyData refills it from page 1.
				isFirst=true;
				mList.clear();
				mAdapter.notifyDataSetChanged();
				loadReplyData(true);
				break;
			}
		};
	};
	
	/**
	 * 点击后退按钮
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exit();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			// The member id is read from the "member" preferences. An empty id means no login, so
			// LoginActivity opens and the typed text is kept.
			String memberId=(String)SpUtils.getParam(AnswerQuestion.this,"member", "memberId", "");
			if(StringUtils.isEmpty(memberId)){
				Intent intent=new Intent(AnswerQuestion.this,LoginActivity.class);
				startActivity(intent);
			}else{
				//提交
				String sContent=et_add.getText().toString().trim();
				// Trimming makes whitespace-only input count as empty.
				if(StringUtils.isEmpty(sContent)){
					ToastUtils.show(AnswerQuestion.this, "请输入内容！");
				}else{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("aid", ab.getaId());
					map.put("content", sContent);
					map.put("mid",memberId);
					HttpUtils.getInstance().post(AnswerQuestion.this, Commons.IAnswerToQuestion, map, false, new CallResult() {
						
						@Override
						public void ResultSuccess(String result) {
							try {
								// "1" posts message 7. Any other result shows the server's
								// "message" through 6. Unreadable JSON or a failed request posts
								// 5.
								JSONObject jsonObject = new JSONObject(result);
								String isSucess=jsonObject.getString("result");
								Message msg=Message.obtain();
								if("1".equals(isSucess)){
									msg.what=7;
								}else{
									msg.what=6;
									msg.obj=jsonObject.getString("message");
								}
								mHandler.sendMessage(msg);
							} catch (JSONException e) {
												
								Message msgs = mHandler.obtainMessage(5);
								mHandler.sendMessage(msgs);
								e.printStackTrace();
							}			
						}
						
						@Override
						public void ResultFail(String result) {
							Message msgs = mHandler.obtainMessage(5);
							mHandler.sendMessage(msgs);						
						}
					});
				}	
			}		
			break;

		default:
			break;
		}
	}
	
	/**
	 * 点击屏幕时隐藏软键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity only receives touches that no child view consumed. A touch-down there hides
		// the keyboard from whichever view has focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	boolean noReplyPosted = true;
	/**
	 * The broadcast is sent only after a reply was posted in this session. Both branches then
	 * close the activity.
	 */
	private void exit() {
		if(!noReplyPosted){
			Intent intent = new Intent();
			intent.setAction(MyCenter.LOGINBROAD);
			sendBroadcast(intent);
			finish();
		}else{
			finish();
		}
		
	}
}
