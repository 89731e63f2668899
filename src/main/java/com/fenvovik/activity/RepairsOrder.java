/*
 * Lets a member quote a price on a repair record and accept the order, or only view the record.
 * The record comes from the "bean" extra; the "isser" extra (default true) chooses between quoting
 * mode and view-only mode. In quoting mode, the screen loads earlier quotes from the price-info
 * endpoint. It pre-fills the price field and fills mList through runnables posted to mHandler,
 * then sends message 4, 5 or 6 to switch between the list and the empty-state text. Pressing the
 * button posts the record id, member id and price to the add-order endpoint. On success, exit()
 * broadcasts MyCenter.LOGINBROAD and finishes.
 */
package com.fenvovik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.MyApplication;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.PriceAdapter;
import com.fenvovik.bean.PriceBean;
import com.fenvovik.bean.RepairsBean;
import com.fenvovik.control.MyTab;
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

public class RepairsOrder extends BaseActivity implements View.OnClickListener{

	
	private MyTab myTab;
	
	
	private MyApplication myApp;
	private Button btn;
	private RepairsBean rb;
	/**
	 * Codes 1–3 report the accept request. Codes 4–6, used only as literals below, report the
	 * price-list load.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
	
	/**
	 * Quote entered by the member, possibly pre-filled from the server's last price.
	 */
	private EditText price;
	
	private LinearLayout operate,bjlist;
	private ListView pricelist;
	private TextView nullprice;
	
	private TextView answer_title_text;//标题
	private TextView answer_content_text;//内容
	
	String memberId;
	/**
	 * False means view-only: no price list, no quote field and no accept button.
	 */
	private boolean isSer=true;
	
	
	/**
	 * Backs mAdapter. It is only created in quoting mode and is only changed inside runnables on
	 * mHandler.
	 */
	private List<PriceBean> mList;
	PriceAdapter mAdapter;
	
	
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case SUCCESS:
				ToastUtils.show(RepairsOrder.this, "接单成功");
				isFirst=false;
				exit();
				break;
			case FAIL:
				ToastUtils.show(RepairsOrder.this, msg.obj.toString());
				break;
				
			case ERROR:
				ToastUtils.show(RepairsOrder.this, "访问服务器失败");
				break;
				
			// List loaded: show the list when it has items, otherwise the "nullprice" text.
			case 4:
				// The runnable that refills mList was posted before this message on the same
				// queue, so mList already holds the new items here.
				if(mList.size()>0){
					pricelist.setVisibility(View.VISIBLE);
					nullprice.setVisibility(View.GONE);
				}else{
					pricelist.setVisibility(View.GONE);
					nullprice.setVisibility(View.VISIBLE);
				}
				mAdapter.notifyDataSetChanged();
				break;
				
			// The server reported failure or the reply could not be parsed; obj is the server
			// message or the fixed text set in the catch block.
			case 5:
				pricelist.setVisibility(View.GONE);
				nullprice.setVisibility(View.VISIBLE);
				
				ToastUtils.show(RepairsOrder.this, msg.obj.toString());
				break;
			// The request itself failed, so the empty state is shown along with a generic toast.
			case 6:
				pricelist.setVisibility(View.GONE);
				nullprice.setVisibility(View.VISIBLE);
				ToastUtils.show(RepairsOrder.this, "访问服务器失败");
				break;
			}
		}
		
	};
	
	@Override
	protected int setViewId() {
		return R.layout.repairsorder;
	}

	@Override
	protected void findViews() {
		if(AndroidWorkaround.checkDeviceHasNavigationBar(this)){
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		}
		
		btn = (Button)findViewById(R.id.btn);
		myTab = (MyTab)findViewById(R.id.myTab);
		myApp = (MyApplication) getApplication();
	
		answer_title_text = (TextView)findViewById(R.id.answer_title_text);
		answer_content_text = (TextView)findViewById(R.id.answer_content_text);
		answer_content_text.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		price = (EditText)findViewById(R.id.price);
		operate = (LinearLayout)findViewById(R.id.operate);
		
		bjlist = (LinearLayout)findViewById(R.id.bjlist);
		pricelist = (ListView)findViewById(R.id.pricelist);
		nullprice = (TextView)findViewById(R.id.nullprice);
		
	}

	@Override
	protected void initEvent() {
		btn.setOnClickListener(this);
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
		isFirst=true;
		memberId = (String) SpUtils.getParam(this, "member", "memberId", "");
		rb = (RepairsBean) getIntent().getSerializableExtra("bean");
		// Defaults to true, so a launch without the extra shows the quoting interface.
		isSer = getIntent().getBooleanExtra("isser", true);
		
		answer_title_text.setText(rb.getrTitle());
		answer_content_text.setText(rb.getrContent());
		// In view-only mode mList and mAdapter stay null and no price request is made.
		if(!isSer){
			bjlist.setVisibility(View.GONE);
			operate.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
		}else{
			mList = new ArrayList<>();
			mAdapter = new PriceAdapter(RepairsOrder.this, mList);
			pricelist.setAdapter(mAdapter);
			
			loadPriceList();
		}
		
	}
	private void loadPriceList() {
		Map<String, Object> map = new HashMap<>();
		String sUrl = Commons.iPriceinfo;
		map.put("memberid", memberId);
		// This request names the repair "repairid", while the accept request below uses "rid".
		map.put("repairid", rb.getrId());

		HttpUtils.getInstance().get(this, sUrl, map, true, new CallResult() {

			@Override
			public void ResultSuccess(String result) {
				
				try {
					JSONObject jsonObject = new JSONObject(result);

					String isSucess = jsonObject.getString("result");
					// Read before the result check, so the field is pre-filled whenever "price" is
					// present and non-empty, even if result is not "1". A reply missing "price"
					// throws and ends as code 5 with the fixed text.
					final String sPrice = jsonObject.getString("price");
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(!StringUtils.isEmpty(sPrice)){
								price.setText(""+sPrice);
							}
						}
					});
					
					Message msg = Message.obtain();
					// "message" is required as well; without it the reply is treated as a parse
					// failure.
					msg.obj = jsonObject.getString("message");// 提示信息
					
					if ("1".equals(isSucess)) {// 成功
						msg.what = 4;
						// "datalist" is read only on success; if it is missing, getString throws
						// and the catch sends code 5. The price pre-fill has already been posted
						// by then.
						String resultJson = jsonObject.getString("datalist");
						final List<PriceBean> list = GsonUtils.GsonToList(resultJson, PriceBean.class);
						// mList is cleared before any new items are added, so a success with an
						// empty or missing list shows the empty state.
						// Changed on the main thread, ahead of the message that tells the adapter.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mList.clear();
								if(list!=null && list.size()>0){
									mList.addAll(list);
								}
							}
						});
						mHandler.sendMessage(msg);
					} else {// 失败
						msg.what = 5;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					Message msg = Message.obtain();
					msg.what = 5;
					msg.obj = "暂无历史报价";
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}

			}

			@Override
			public void ResultFail(String result) {
				// obtainMessage sets both the target handler and what = 6 in one call.
				Message msg = mHandler.obtainMessage(6);
				mHandler.sendMessage(msg);
			}
		}, "正在加载...");

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn://报价接单
			// Trimmed before checking, so input of "  " becomes "" and is rejected without any
			// request.
			String sPrice = price.getText().toString().trim();
			if (StringUtils.isEmpty(sPrice)) {
				ToastUtils.show(RepairsOrder.this, "请填写价格！");
				return;
			}
			
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("rid", rb.getrId());
			map.put("memberid", memberId);
			// Sent as the trimmed text, with no numeric check on the client.
			map.put("price", sPrice);
			HttpUtils.getInstance().post(RepairsOrder.this, Commons.iAddRepairsOrder, map, true, new CallResult() {
				
				@Override
				public void ResultSuccess(String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						
						String isSucess = jsonObject.getString("result");//1 成功
						android.os.Message msg = android.os.Message.obtain();
						msg.obj = jsonObject.getString("message");//提示信息
						if("1".equals(isSucess)){//成功 
							msg.what = SUCCESS;
							mHandler.sendMessage(msg);
						}else{
							msg.what = FAIL;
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
			break;
		default:
			break;
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	/**
	 * Cleared only by a successful accept; exit() reads it.
	 */
	boolean isFirst = true;
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		exit();
	}
	
	/**
	 * Both branches finish. Only a successful accept also broadcasts LOGINBROAD, so that listeners
	 * can refresh.
	 */
	private void exit(){
		if (!isFirst) {
			Intent intent = new Intent();
			intent.setAction(MyCenter.LOGINBROAD);
			sendBroadcast(intent);
			
			finish();
		} else {
			finish();
		}
	}
	
}
