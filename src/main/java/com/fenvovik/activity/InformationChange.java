/*
 * Lets the logged-in member edit their name, company and address, and replace their avatar.
 * initData fills the fields and the avatar from the "member" preferences. Save posts the fields to
 * the server, and mHandler writes them back to preferences only when the reply's result is "1".
 * Tapping the avatar asks for camera and storage permissions, then opens MyPopWindow.
 * onActivityResult handles the camera (1), gallery (2) and crop (3) results; the cropped bitmap is
 * saved to a file and uploaded on a background thread, and the reply returns to mHandler as
 * message 4. Leaving through the back tab or the back key sends the MODIFY broadcast.
 */
package com.fenvovik.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.control.MyPopWindow;
import com.fenvovik.control.MyTab;
import com.fenvovik.control.SFProgrssDialog;
import com.fenvovik.control.glidetransform.GlideCircleTransform;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.FileUtils;
import com.fenvovik.util.HttpHelper;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.ImageFactory;
import com.fenvovik.util.PermissionUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationChange extends BaseActivity implements View.OnClickListener
{
    private MyTab myTab;
    private EditText et_name;
    private EditText et_company;
    private EditText et_company_address;
    private TextView save;
    private ImageView img_head;
    private String memberId;
    /**
     * URI of the camera's fixed output file, built when the camera result arrives and handed to
     * the crop step.
     */
    private Uri ImgUri;
    private MyPopWindow myPopWindow;
    /**
     * Created on first show and set back to null on hide, so the next upload builds a new dialog.
     */
    private SFProgrssDialog m_customProgrssDialog;
    //请求状态码
    private static final int SUCCESS = 1;
    private static final int FAIL = 2;
    private static final int ERROR = 3;
    @Override
    protected int setViewId() { return R.layout.informationchange; }
    @Override
    protected void findViews()
    {
        //判断是否有虚拟键
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this))
        {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }

        et_name = (EditText)findViewById(R.id.et_name);
        et_company = (EditText)findViewById(R.id.et_company);
        et_company_address = (EditText)findViewById(R.id.et_company_address);
        save = (TextView)findViewById(R.id.save);
        img_head = (ImageView)findViewById(R.id.head);
        myTab = (MyTab)findViewById(R.id.myTab);
    }

    /**
     * 显示进度条
     */
    public void showCustomProgrssDialog(Context context, String msg)
    {
        // An existing dialog is reused and only given the new message; it is made non-cancelable
        // so an upload cannot be dismissed by the user.
        if (m_customProgrssDialog == null)
            m_customProgrssDialog = SFProgrssDialog.createProgrssDialog(context);

        if (m_customProgrssDialog != null) {
            m_customProgrssDialog.setMessage(msg);
            m_customProgrssDialog.show();
            m_customProgrssDialog.setCancelable(false);
        }
    }
    /**
     * 隐藏进度条
     */
    public void hideCustomProgressDialog()
    {
        // A dialog that exists but is not showing is kept and reused by the next show.
        if (m_customProgrssDialog != null && m_customProgrssDialog.isShowing())
        {
            m_customProgrssDialog.dismiss();
            m_customProgrssDialog = null;
        }
    }

    @Override
    protected void initEvent()
    {
        save.setOnClickListener(this);
        img_head.setOnClickListener(this);
        myTab.setOnClickTab(new MyTab.TopbarClickListener()
        {
            @Override
            public void rightClick()
            {

            }
            @Override
            public void leftClick()
            {
                Intent intent = new Intent();
                // Tells listeners the member data may have changed before this screen closes.
                intent.setAction(MyCenter.MODIFY);
                sendBroadcast(intent);
                finish();
            }
        });
    }
    @Override
    public void onBackPressed()
    {
        // The super call already finishes the activity; the broadcast is still sent afterward, so
        // it goes out on both exits.
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setAction(MyCenter.MODIFY);
        sendBroadcast(intent);
        finish();
    }
    @Override
    protected void initData()
    {
        //读取缓存中的数据
        memberId = (String)SpUtils.getParam(InformationChange.this, "member", "memberId", "");
        et_name.setText((String)SpUtils.getParam(InformationChange.this,"member","name",""));
        et_company.setText((String)SpUtils.getParam(InformationChange.this,"member","company",""));
        et_company_address.setText((String)SpUtils.getParam(InformationChange.this,"member","address",""));
        String head = (String)SpUtils.getParam(InformationChange.this, "member", "head", "");
        if (StringUtils.isEmpty(head))
        {
            Glide.with(this).load(R.mipmap.manin).bitmapTransform(new GlideCircleTransform(this)).into(img_head);
        }
        else
        {
            Glide.with(this).load(head).bitmapTransform(new GlideCircleTransform(this)).into(img_head);
        }
    }
    /**
     * Called by PermissionUtils after the check; a grant builds a new picker window each time,
     * anchored to the root view.
     */
    PermissionUtils.IPermissionsResult permissionsResult = new PermissionUtils.IPermissionsResult() //拍照权限接口回调
    {
        @Override
        public void passPermissons()
        {
            myPopWindow = new MyPopWindow(InformationChange.this,InformationChange.this);
            myPopWindow.showPopupWindow(findViewById(R.id.main));
        }
        @Override
        public void forbitPermissons()
        {
            Toast.makeText(InformationChange.this, "请打开相机权限!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.save:
                String name = et_name.getText().toString().trim();
                String company = et_company.getText().toString().trim();
                String address = et_company_address.getText().toString().trim();
                // Refused only when all three fields are empty; if any one is filled the save goes
                // ahead, sending the empty ones as "".
                if (StringUtils.isEmpty(name) && StringUtils.isEmpty(company) && StringUtils.isEmpty(address))
                {
                    ToastUtils.show(InformationChange.this, "请完善个人资料!");
                }
                else
                {
                    Map<String,Object> map = new HashMap<>();
                    map.put("mid",memberId);
                    map.put("mname",name);
                    map.put("mcompany",company);
                    map.put("maddress",address);
                    HttpUtils.getInstance().post(InformationChange.this, Commons.IModifyCenter, map, true, new CallResult()
                    {
                        @Override
                        public void ResultSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String isSucess = jsonObject.getString("result");
                                Message msg = Message.obtain();
                                // Read before the result check, so a reply without "message"
                                // throws into the catch below and shows no toast at all.
                                msg.obj = jsonObject.getString("message");
                                if ("1".equals(isSucess)) {
                                    msg.what = SUCCESS;
                                    mHandler.sendMessage(msg);
                                } else {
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
                break;
            case R.id.head:
                //访问相机权限
                PermissionUtils.getInstance().chekPermissions(InformationChange.this,new String[]{ Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionsResult);
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding the permission callback would never run.
        PermissionUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 0 is RESULT_CANCELED, so a cancelled camera, gallery or crop does nothing; any other
        // code is handled.
        if (resultCode != 0)
        {
            // The picker's window is gone when the system has recreated this screen meanwhile.
            if (myPopWindow == null) myPopWindow = new MyPopWindow(this, this);
            if (requestCode == 1) //照相
            {
                if (ImageFactory.hasSdcard())
                {
                    // The camera wrote to this fixed file, so the URI is rebuilt from the same
                    // path and cropped to 300 by 300.
                    File tempFile = new File(Environment.getExternalStorageDirectory(),"member_head_image.png");
                    ImgUri = Uri.fromFile(tempFile);
                    myPopWindow.onPhoto(ImgUri,300,300);
                } else
                {
                    ToastUtils.show(this, "没有SD卡!");
                }
            } else if (requestCode == 2) //相册
            {
                if (data != null)
                {
                    Uri uri = data.getData();
                    // The gallery returns the chosen image's URI, which goes to the same 300 by
                    // 300 crop.
                    myPopWindow.onPhoto(uri,300,300);
                }
            } else if (requestCode == 3) // 直接获取剪切图片
            {
                if (data != null)
                {
                    // The cropped bitmap comes back in the "data" extra. No extras, or a missing or
                    // null extra, ends in the failure toast.
                    Bitmap bitmap = data.getExtras() == null || data.getExtras().get("data") == null?null:(Bitmap)data.getExtras().get("data");
                    if (bitmap != null)
                    {
                        // The bitmap is written to a file first because the upload sends a file,
                        // not a bitmap.
                        String imagePath = FileUtils.saveFile(InformationChange.this,"temphead.png",bitmap);
                        uploadHead(imagePath);
                    }
                    else
                    {
                        ToastUtils.show(this,"获取图片失败!");
                    }
                }
            }
        }
    }
    //上传头像
    private void uploadHead(final String imagePath)
    {
        // Network access is not allowed on the main thread, so the upload runs on its own thread
        // and hands its reply to mHandler for the UI changes.
        showCustomProgrssDialog(InformationChange.this,"正在上传...");
        new Thread(){
            @Override
            public void run() {
                try {
                    // type=1 and the member id are sent as query parameters on the upload URL.
                    String json = HttpHelper.getInstance().uploadFile(new File(imagePath), Commons.ImageUpload + "?type=1&id=" + memberId);
                    Message msg = mHandler.obtainMessage(4,json);
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    // Message 4 without a reply hides the dialog and shows the failure toast.
                    mHandler.sendEmptyMessage(4);
                }
            }
        }.start();
    }
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Stores the field text as it is when the reply arrives, not as it was sent, so an
                // edit made during the request is the one cached.
                case SUCCESS:
                    ToastUtils.show(InformationChange.this,"信息保存成功");
                    SpUtils.setParam(InformationChange.this,"member","name",et_name.getText().toString().trim());
                    SpUtils.setParam(InformationChange.this,"member","company",et_company.getText().toString().trim());
                    SpUtils.setParam(InformationChange.this,"member","address",et_company_address.getText().toString().trim());
                    break;
                case FAIL:
                    // Shows the server's own message text.
                    ToastUtils.show(InformationChange.this, msg.obj.toString());
                    break;
                case ERROR:
                    ToastUtils.show(InformationChange.this,"访问服务器失败");
                    break;
                case 4: //上传头像
                    hideCustomProgressDialog();
                    // A null obj comes from the exception path in uploadHead.
                    if (msg.obj != null)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(""+msg.obj);
                            String isSucess = jsonObject.getString("result");
                            String message = jsonObject.getString("message");
                            // On success, message holds the new avatar's location; it is loaded
                            // into the view and cached as "head" for the other screens.
                            if (isSucess.equals("1"))
                            {
                                //成功,重新设置缓存中数据
                                Glide.with(InformationChange.this).load(message).error(R.mipmap.manin).bitmapTransform(new GlideCircleTransform(InformationChange.this)).into(img_head);
                                SpUtils.setParam(InformationChange.this, "member","head", message);
                            }
                            else
                            {
                                ToastUtils.show(InformationChange.this, "头像上传失败");
                            }
                        } catch (JSONException e)
                        {
                            // An unparseable reply has already hidden the dialog but shows no
                            // toast.
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        ToastUtils.show(InformationChange.this, "头像上传失败");
                    }
                    break;
            }
        }
    };
    //点击其他区域，隐藏键盘
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The activity receives only touches no view has consumed, so a press on empty space hides
        // the keyboard for whichever field has focus.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
