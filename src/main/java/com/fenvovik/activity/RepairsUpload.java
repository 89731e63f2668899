/*
 * Lets a member file a repair request and attach up to nine media files, then uploads each file
 * against the record the server created. The submit button validates title and content and posts
 * them. On success the main-thread handler stores the returned id in rId and queues one upload per
 * selected file on a single-thread executor. Every upload, whether it succeeds, fails or is
 * skipped for a missing file, sends one message of kind 4, which labels its grid cell and bumps
 * iCount. Once iCount equals the file count, the list is cleared and exit closes the screen. The
 * grid adapter and the activity share listPaths.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.MyApplication;
import com.fenvovik.R;
import com.fenvovik.control.MyTab;
import com.fenvovik.control.SFProgrssDialog;
import com.fenvovik.control.mediachooser.MediaChooserConstants;
import com.fenvovik.control.mediachooser.activity.BucketHomeFragmentActivity;
import com.fenvovik.control.mediachooser.util.UploadLogService;
import com.fenvovik.control.mediachooser.util.VideoThumbnail;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.HttpHelper;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.PermissionUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairsUpload extends BaseActivity implements View.OnClickListener  {


    /**
     * Message kinds for mHandler; the handler also uses a bare 4 for per-file upload results, so a
     * new kind must avoid 1 through 4.
     */
    private static final int SUCCESS = 1;
    private static final int FAIL = 2;
    private static final int ERROR = 3;

    private MyTab myTab;
    private EditText title_text,content_text;
    private Button btn;
    private MyApplication myApp;
    /**
     * Id of the repair record created by the server, taken from the "message" field of a
     * successful submit; it stays null until then and is appended to every upload URL.
     */
    private String rId=null;
    /**
     * Receives paths picked in the media chooser under the "lNc_videoSelectedAction" action and
     * merges them into the grid; it and imageBroadcastReceiver are registered in findViews and
     * unregistered in onDestroy.
     */
    BroadcastReceiver videoBroadcastReceiver= new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            List<String> list=intent.getStringArrayListExtra("list");
            setAdapter(list);
        }
    };
    /**
     * Creates the adapter only when none exists; otherwise it appends the new paths, skipping ones
     * already listed, and redraws. Because findViews always builds an adapter over listPaths, the
     * append branch is the one normally taken, so picks land in listPaths itself.
     */
    private void setAdapter(List<String> list) {

        if (adapter == null) {
            adapter = new GridAdapter(RepairsUpload.this, list);
            gridview.setAdapter(adapter);
        } else {
            adapter.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same handling as videoBroadcastReceiver, for the image selection action.
     */
    BroadcastReceiver imageBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            List<String> list=intent.getStringArrayListExtra("list");
            setAdapter(list);
        }
    };
    @Override
    protected void onDestroy() {
        unregisterReceiver(imageBroadcastReceiver);
        unregisterReceiver(videoBroadcastReceiver);
        // shutdown refuses new tasks but lets uploads already queued run to completion.
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    protected int setViewId() {
        return R.layout.repairsupload;
    }

    @Override
    protected void findViews() {
        if (AndroidWorkaround.checkDeviceHasNavigationBar(RepairsUpload.this)){
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }

        gridview= (GridView) findViewById(R.id.gridview);
        btn= (Button) findViewById(R.id.btn);
        title_text= (EditText) findViewById(R.id.title_text);
        content_text= (EditText) findViewById(R.id.content_text);
        myTab= (MyTab) findViewById(R.id.myTab);
        myApp= (MyApplication) getApplication();
        // Caps the attachments at nine: GridAdapter.getCount and the completion check in mHandler
        // both compare against rowNum.
        myApp.rowNum=9;

        gridview = (GridView) findViewById(R.id.gridview);
        listPaths = new ArrayList<>();
        // A transparent selector keeps tapped cells from being highlighted.
        gridview.setSelector(new ColorDrawable(0));
        // listPaths becomes the adapter's backing list, so changes made through either one are
        // seen by both.
        adapter = new GridAdapter(RepairsUpload.this, listPaths);
        gridview.setAdapter(adapter);

        // The action strings must match the ones the media chooser broadcasts with, or picked
        // files never reach the grid.
        IntentFilter videoIntentFilter = new IntentFilter("lNc_videoSelectedAction");
        registerReceiver(videoBroadcastReceiver, videoIntentFilter);
        IntentFilter imageIntentFilter = new IntentFilter("lNc_imageSelectedAction");
        registerReceiver(imageBroadcastReceiver, imageIntentFilter);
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
                exit();
            }
        });

        // Any cell tap, not only the add cell, asks for camera and storage permission and on
        // success opens the media chooser; the answer comes back through
        // onRequestPermissionsResult and permissionsResult.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                PermissionUtils.getInstance().chekPermissions(RepairsUpload.this,
                        new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"}, permissionsResult);
            }
        });

		  /* 长按删除 */
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The position check ignores long-clicks on the trailing add cell, whose position
                // equals listPaths.size().
                if(listPaths!=null&&listPaths.size()>0&&position<listPaths.size()){
                    listPaths.remove(position);
                    adapter.notifyDataSetChanged();
                    // Keeps the chooser's shared selection count in step with the list, so it
                    // matches the files still attached.
                    MediaChooserConstants.SELECTED_MEDIA_COUNT--;
                }
                return true;
            }
        });
        myTab.setOnClickTab(new MyTab.TopbarClickListener() {

            @Override
            public void rightClick() {
            }
            @Override
            public void leftClick() {
                finish();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionUtils, which calls back into permissionsResult.
        PermissionUtils.getInstance().onRequestPermissionsResult(RepairsUpload.this, requestCode, permissions, grantResults);
    }

    /**
     * Callback for the permission request made on a grid tap: pass opens
     * BucketHomeFragmentActivity, forbid shows a toast asking for camera permission.
     */
    PermissionUtils.IPermissionsResult permissionsResult= new PermissionUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            Intent intent = new Intent(RepairsUpload.this, BucketHomeFragmentActivity.class);
            startActivity(intent);
        }

        @Override
        public void forbitPermissons() {
            Toast.makeText(RepairsUpload.this, "请打开相机权限!", Toast.LENGTH_SHORT).show();
        }
    };
    private GridAdapter adapter;
    private List<String> listPaths;
    private GridView gridview;

    @Override
    protected void initData() {
        // Resetting here means a fresh screen starts with no server record and a zero shared media
        // count, even if an earlier visit left them set.
        isFirst=true;
        MediaChooserConstants.SELECTED_MEDIA_COUNT=0;
        // One thread makes uploads run one at a time in list order.
        executorService = Executors.newFixedThreadPool(1);
        // Member id from shared preferences, falling back to an empty string when none is stored.
        memberId= (String) SpUtils.getParam(RepairsUpload.this,"member","memberId","");
    }

    /**
     * Number of per-file results handled so far in the current upload round; reset to zero when
     * the round completes.
     */
    int iCount=0;

    /**
     * Called from mHandler once the repair record exists. For each path it queues an upload, or,
     * if the file has vanished, posts a failure result at once so the completion count still
     * reaches the file total. With no attachments it closes the screen right away, since no result
     * message would ever arrive.
     */
    public void uploadImage() {
        if (listPaths != null && listPaths.size() > 0) {
            for (int i = 0; i < listPaths.size(); i++) {
                //上传报修图片
                final File uploadFile = new File(listPaths.get(i));
                if (uploadFile.exists()) {
                    adapter.uploadFile(i, uploadFile);
                }else{
                    ToastUtils.show(RepairsUpload.this, "文件不存在");
                    Map<String,Object> map=new HashMap<String, Object>();
                    map.put("index",i);
                    map.put("result","0");
                    mHandler.sendMessage(mHandler.obtainMessage(4,map));
                }
            }
        }else{
            exit();
        }
    }

    /**
     * Backs the grid with the list of picked paths plus a trailing add cell while fewer than
     * rowNum are picked. It also owns uploadFile, which runs on the activity's executor and
     * reports back through mHandler.
     */
    public class GridAdapter extends BaseAdapter {
        int mWidth = 0;
        private Context mContext;
        private List<String> mList;

        public GridAdapter(Context context, List<String> list) {
            mContext = context;
            mList = list;
            logService = new UploadLogService(mContext);
        }

        public List<String> getmList() {
            return mList;
        }

        public void setmList(List<String> mList) {
            this.mList = mList;
        }

        /**
         * Appends only paths not already present, so re-sending a selection does not duplicate
         * cells; a null list is ignored.
         */
        public void addAll(List<String> mediaFile) {


            if (mediaFile != null) {
                int count = mediaFile.size();
                for (int i = 0; i < count; i++) {
                    if (!mList.contains(mediaFile.get(i)))
                        mList.add(mediaFile.get(i));
                }
            }
        }

        /**
         * Example with rowNum 9: three paths give four cells, the last being the add cell; nine
         * paths give nine cells and no add cell. A null list shows only the add cell.
         */
        @Override
        public int getCount() {
            if (mList == null) {
                return 1;
            } else if (mList.size() < myApp.rowNum) {
                return mList.size() + 1;
            } else {
                return mList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Screen width is read once per newly inflated cell; recycled cells reuse the
                // value already stored in mWidth.
                mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grida, null);
                holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
                holder.tv_num= (TextView) convertView.findViewById(R.id.num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            // Square cells about a third of the screen wide: on a 1080-pixel-wide screen each side
            // is 1080/3-10 = 350 pixels.
            params.width=mWidth/3-10;
            params.height=mWidth/3-10;
            holder.image.setLayoutParams(params);

            // Upload labels are hidden on every bind; mHandler shows them only on cells that are
            // on screen when a result arrives.
            holder.tv_num.setVisibility(View.GONE);
            // The position just past the last path is the add cell.
            if (position == mList.size()) {
                holder.image.setImageResource(R.mipmap.icon_addpic_unfocused);
            } else {
                if (mList != null && mList.size() > 0) {
                    File mediaFile = new File(mList.get(position));
                    if (mediaFile.exists()) {
                        // Video is detected by these substrings anywhere in the path, not only the
                        // extension; matching files get a thumbnail sized to the cell width
                        // instead of a decoded image.
                        if (mediaFile.getPath().contains("mp4")
                                || mediaFile.getPath().contains("wmv")
                                || mediaFile.getPath().contains("avi")
                                || mediaFile.getPath().contains("3gp")
                                ) {
                            holder.image.setImageBitmap(null);
                            holder.image.setImageBitmap(VideoThumbnail.getVideoThumbnail(mediaFile.getPath(), params.width, params.width, 1));

                        } else {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            // Sample size 2 decodes at half width and half height, a quarter of
                            // the pixels, to keep grid bitmaps small.
                            options.inSampleSize = 2;
                            Bitmap myBitmap = BitmapFactory.decodeFile(
                                    mediaFile.getAbsolutePath(), options);

                            holder.image.setImageBitmap(myBitmap);
                        }
                    }else{
                        // A path whose file no longer exists shows the add icon in its cell.
                        holder.image.setImageResource(R.mipmap.icon_addpic_unfocused);
                    }
                }
            }
            return convertView;
        }

        private static final String CHARSET = "utf-8";
        private static final int TIME_OUT = 10000;
        private UploadLogService logService;
        /**
         * Queues one upload on the shared single-thread executor. The task sends the file to the
         * upload endpoint tagged with the current rId and sends mHandler a message of kind 4
         * carrying the cell index and the server's "result" string. Any exception, including an
         * unparsable reply, is reported as result "0". Call it only after rId is set, as
         * uploadImage does when run from the SUCCESS branch.
         */
        public void uploadFile(final int iIndex, final File uploadFile) {

            executorService
                    .execute(new Runnable() {

                        @Override
                        public void run() {
                            try{
                                String sResult= HttpHelper.getInstance().uploadFile(uploadFile, Commons.ImageUpload+"?type=0&id="+rId);
                                String isSucess = new JSONObject(sResult).getString("result");

                                Map<String,Object> map=new HashMap<String, Object>();
                                map.put("index",iIndex);
                                map.put("result",isSucess);
                                Message msg=mHandler.obtainMessage(4,map);
                                mHandler.sendMessage(msg);
                            }catch(Exception e){
                                e.printStackTrace();
                                Map<String,Object> map=new HashMap<String, Object>();
                                map.put("index",iIndex);
                                map.put("result","0");
                                mHandler.sendMessage(mHandler.obtainMessage(4,map));
                            }
                        }
                    });
        }

        class ViewHolder {
            ImageView image;
            TextView tv_num;
        }
    }

    /**
     * Created on the main thread, so HTTP callbacks and executor tasks all route their UI updates
     * through it onto that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    // isFirst false marks that a record now exists, so exit will broadcast
                    // MyCenter.LOGINBROAD before finishing.
                    isFirst=false;
                    // The server's "message" text is used as the new record's id.
                    rId=msg.obj.toString();
                    ToastUtils.show(RepairsUpload.this,"报修成功");
                    uploadImage();
                    break;
                // Failure and error re-enable the button and close the dialog so the user can
                // submit again.
                case FAIL:
                    btn.setEnabled(true);
                    hideCustomProgressDialog();
                    ToastUtils.show(RepairsUpload.this,msg.obj.toString());
                    break;
                case ERROR:
                    btn.setEnabled(true);
                    hideCustomProgressDialog();
                    ToastUtils.show(RepairsUpload.this,"访问服务器失败");
                    break;
                case 4:
                    // Result of one upload: "1" labels the cell as uploaded, anything else as
                    // failed.
                    Map<String,Object> map= (Map<String, Object>) msg.obj;
                    String sResult= (String) map.get("result");
                    int iIndex= (int) map.get("index");
                    // getChildAt counts only the cells on screen; a cell off screen gets no label.
                    View view=gridview.getChildAt(iIndex-gridview.getFirstVisiblePosition());
                    if(view!=null){
                        TextView tv= (TextView) view.findViewById(R.id.num);
                        tv.setVisibility(View.VISIBLE);
                        if(sResult.equals("1")){
                            tv.setText("上传成功");
                        }else{
                            tv.setText("上传失败");
                        }
                    }
                    iCount++;
                    int iSum;
                    // iSum works out to listPaths.size() either way: below rowNum getCount
                    // includes the add cell, which is subtracted here. Example: 3 files give
                    // getCount 4 and iSum 3; 9 files give getCount 9 and iSum 9.
                    if(listPaths.size()<myApp.rowNum){
                        iSum=adapter.getCount()-1;
                    }else{
                        iSum=adapter.getCount();
                    }
                    // The round ends only when every file has reported. The list is cleared and
                    // the shared count zeroed so a later visit starts empty, and exit closes the
                    // screen.
                    if(iCount==iSum){
                        btn.setEnabled(true);
                        iCount=0;
                        listPaths.clear();
                        adapter.notifyDataSetChanged();
                        MediaChooserConstants.SELECTED_MEDIA_COUNT=0;
                        exit();
                    }
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * True until a repair record has been created on this screen; exit reads it to decide whether
     * to broadcast.
     */
    boolean isFirst=true;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                String sTitle=title_text.getText().toString().trim();
                String sContent=content_text.getText().toString().trim();

                if(StringUtils.isEmpty(sTitle)) {
                    ToastUtils.show(RepairsUpload.this, "请填写标题!");
                }else if(StringUtils.isEmpty(sContent)){
                    ToastUtils.show(RepairsUpload.this, "请填写内容!");
                }else {
                    // Disabling the button and showing a non-cancelable dialog keeps a second tap
                    // from posting a duplicate request while this one is in flight.
                    btn.setEnabled(false);
                    showCustomProgrssDialog(RepairsUpload.this,"正在上传...");
                    Map<String,Object> map=new HashMap<String, Object>();
                    map.put("memberid",memberId);
                    map.put("rtitle",sTitle);
                    map.put("rcontent",sContent);
                    // The callback parses "result" and "message". A "result" of "1" becomes
                    // SUCCESS with the message as payload, any other value becomes FAIL, and a
                    // reply without those JSON keys becomes ERROR.
                    HttpUtils.getInstance().post(RepairsUpload.this, Commons.IAddRepairsToEvaluate, map, false, new CallResult() {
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
                            // A transport failure is reported as ERROR, the same as a malformed
                            // reply.
                            mHandler.sendEmptyMessage(ERROR);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // exit still runs after the default back handling, so the dialog is hidden and, when a
        // record was created, the broadcast is sent.
        super.onBackPressed();
        exit();
    }

    /**
     * Closes the dialog and finishes; after a successful submit (isFirst false) it first
     * broadcasts MyCenter.LOGINBROAD.
     */
    private void exit(){
        hideCustomProgressDialog();
        if(!isFirst) {
            Intent intent=new Intent();
            intent.setAction(MyCenter.LOGINBROAD);
            sendBroadcast(intent);
            finish();
        }else{
            finish();
        }
    }
    private ExecutorService executorService;
    String memberId;


    private SFProgrssDialog m_customProgrssDialog;
    /**
     * Builds the dialog lazily and reuses it until hideCustomProgressDialog drops it;
     * setCancelable(false) stops the back key from dismissing it during a request.
     */
    public void showCustomProgrssDialog(Context context, String message){
        if(m_customProgrssDialog==null){
            m_customProgrssDialog = SFProgrssDialog.createProgrssDialog(context);
        }
        if(m_customProgrssDialog != null){
            m_customProgrssDialog.setMessage(message);
            m_customProgrssDialog.show();
            m_customProgrssDialog.setCancelable(false);
        }
    }

    /**
     * Dismisses only a dialog that is showing and drops the reference, so the next show creates a
     * new one.
     */
    public void hideCustomProgressDialog() {
        if(m_customProgrssDialog!=null&&m_customProgrssDialog.isShowing()){
            m_customProgrssDialog.dismiss();
            m_customProgrssDialog=null;
        }
    }
}
