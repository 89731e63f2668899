/*
 * Checks for a newer app version and installs it. getServerVer fetches a JSON manifest, compares
 * its "version" with the installed versionCode, and posts UPDATE_SUCESS or UPDATE_NOT to a handler
 * on the thread that built the object. That handler shows a prompt, and its download button opens
 * a progress dialog and starts a worker thread. The worker streams the APK to disk, posting
 * progress messages and finally DOWN_OVER. The handler then installs the file only if its package
 * name and signatures match the running app. The worker and the handler share the progress value,
 * the cancel flag and the save path as fields.
 */
package com.fenvovik.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvovik.i_interface.CallResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

    /**
     * Percentage written by the download thread just before each DOWN_UPDATE message and read by
     * the handler.
     */
    private int progress;
    private Thread downLoadThread;

    /**
     * Message codes for mHandler; UPDATE_FAIL has no case in its switch, so those messages pass
     * without action.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int UPDATE_SUCESS = 3;
    private static final int UPDATE_NOT = 4;
    private static final int UPDATE_FAIL = 5;

    private Context mContext;
    /**
     * Server version as a number, -1 until getServerVer parses one.
     */
    private double newVerCode = -1;

    private String version = "-1";//服务器获取的版本
    /**
     * APK address taken from the manifest's "url" field; the download thread opens it.
     */
    private String dowmloadAdd="";
    /**
     * Set by the progress dialog's cancel button and checked once per written chunk.
     */
    private boolean interceptFlag = false;
    /**
     * When true, a check that finds no newer version shows an "already latest" dialog; when false
     * it stays silent.
     */
    private boolean update_not = false;
    /**
     * Default path; the download thread rebuilds it from the newApk directory before writing, and
     * installApk reads whatever it holds at that point.
     */
    private String saveFileName = FileUtils.createRootDir()+"newApk/"+ Commons.appName;
    private Dialog noticeDialog;
    private ProgressDialog mDownloadDialog;


    /**
     * 更新过程中操作
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    // Moves the bar to the latest percentage.
                    mDownloadDialog.setProgress(progress);
                    break;
                case DOWN_OVER:
                    try {
                        // installApk reads saveFileName, which the worker set before posting this
                        // message.
                        installApk();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case UPDATE_SUCESS:

                    doNewVersionUpdate();
                    //提示升级
                    break;
                case UPDATE_NOT:
                    if (update_not) {
                        new AlertDialog.Builder(mContext).setTitle("当前已是最新版本").setNegativeButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    }
                    //提示不升级

                    break;
            }
        }
    };


    /**
     * update_not selects whether a no-update result is reported to the user.
     */
    public Update(Context context, boolean update_not) {
        this.mContext = context;
        this.update_not = update_not;
    }

    /**
     * 下载apk
     */
    private Runnable mdownApkRunnable = new Runnable() {

        @Override
        public void run() {
            try {

                //判断sdcard是否可用
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {

                    URL url = new URL(dowmloadAdd);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // getContentLength is -1 when the server sends no length, which makes every
                    // computed percentage negative.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    saveFileName=FileUtils.getFileDirectory("newApk");
                    File file = new File(saveFileName);
                    if (!file.exists()) {
                        // mkdir creates only the last directory level.
                        file.mkdir();
                    }
                    saveFileName+="/"+ Commons.appName;

                    FileOutputStream fos = new FileOutputStream(new File(saveFileName));

                    int count = 0;
                    // Reads in chunks of up to 102400 bytes.
                    byte[] buf = new byte[102400];
                    do {
                        int numread = is.read(buf);
                        // Example with length 250000 and reads of 102400, 102400 and 45200:
                        // progress goes 40, 81, 100. The final read returns -1, so count becomes
                        // 249999 and 99 is posted just before DOWN_OVER.
                        count += numread;
                        progress = (int) (((float) count / length) * 100);
                        //更新进度
                        mHandler.sendEmptyMessage(DOWN_UPDATE);
                        // A read of -1 ends the stream; DOWN_OVER is posted only here, so a
                        // cancelled download is never installed.
                        if (numread <= 0) {
                            //下载完成通知安装
                            mHandler.sendEmptyMessage(DOWN_OVER);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!interceptFlag);//点击取消停止下载

                    fos.close();
                    is.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //取消下载对话框显示
            mDownloadDialog.dismiss();
        }
    };

    /**
     * 下载apk
     */
    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();

    }

    /**
     * 安装apk
     */
    private void installApk() throws IOException {
        // A missing file does nothing and a file that fails the package check is deleted.
        // Otherwise the file is handed to whatever handles the APK MIME type.
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
        } else if (!hasSameSigner(apkfile)) {
            apkfile.delete();
        } else {
            //安装前赋予权限
            apkfile.setReadable(true, false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    /**
     * 检查安装包的包名与签名是否与当前程序一致
     */
    private boolean hasSameSigner(File apk) {
        // Returns false when the archive cannot be parsed, carries no signatures or names a
        // different package.
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element and in order.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 显示软件更新对话框
     */

    private void doNewVersionUpdate() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        builder.setMessage("发现新版本是否更新?");
        // 更新
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog();
            }
        });
        // 稍后更新
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Back cannot dismiss the prompt; the user must pick one of the two buttons.
        builder.setCancelable(false);
        noticeDialog = builder.create();
        noticeDialog.show();
    }


    /**
     * 显示下载进度对话框
     */
    private void showDownloadDialog() {
        // 构造软件下载对话框
        mDownloadDialog = new ProgressDialog(mContext);
        mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadDialog.setTitle("软件版本更新");
        mDownloadDialog.setMessage("正在更新中，请稍候......");
        // A maximum of 100 matches the percentage the worker computes.
        mDownloadDialog.setMax(100);
        mDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sets the cancel flag, which the worker checks after its current chunk; the
                // partial file stays on disk.
                dialog.dismiss();
                // 设置取消状态
                interceptFlag = true;
            }
        });
        // 显示
        mDownloadDialog.show();
        mDownloadDialog.setCancelable(false);
        // 下载文件
        downloadApk();
    }

    /**
     * 获取程序 版本号
     */

    public int getVerCode(Context context) {

        // Stays -1 if the package lookup fails.
        int verCode = -1;

        try {

            String packName = context.getPackageName();

            verCode = context.getPackageManager().getPackageInfo(packName, 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            Log.e("版本号获取异常", e.getMessage());

        }
        return verCode;
    }

    /**
     * 获取程序版本名称
     */
    public String getVerName(Context context) {

        // Stays empty if the lookup fails.
        String verName = "";
        try {

            String packName = context.getPackageName();

            verName = context.getPackageManager().getPackageInfo(packName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return verName;

    }

    /**
     * 获取服务器上的版本号
     */
    public void getServerVer() {
        // No query parameters; the manifest is fetched as is.
        HttpUtils.getInstance().get(mContext, Commons.appUpdate, null, false, new CallResult() {
            @Override
            public void ResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    version = jsonObject.getString("version");
                    dowmloadAdd = jsonObject.getString("url");
                    // An empty version becomes "-1". That parses to -1.0, which never exceeds a
                    // non-negative installed code, so the result is UPDATE_NOT.
                    if (StringUtils.isEmpty(version)) {
                        version = "-1";
                    }

                    double verCode = getVerCode(mContext);

                    newVerCode=Double.valueOf(version);

                    // Example: manifest version "12" and installed code 11 give 12.0 > 11.0, so
                    // the prompt is shown; equal values report no update.
                    if (newVerCode > verCode) {
                        mHandler.sendEmptyMessage(UPDATE_SUCESS);
                    } else {
                        mHandler.sendEmptyMessage(UPDATE_NOT);
                    }

                } catch (JSONException e) {
                    // A missing "version" or "url" key lands here.
                    mHandler.sendEmptyMessage(UPDATE_FAIL);
                    e.printStackTrace();
                }
            }

            @Override
            public void ResultFail(String result) {
                mHandler.sendEmptyMessage(UPDATE_FAIL);
            }
        }, "");

    }
}
