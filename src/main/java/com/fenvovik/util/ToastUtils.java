/*
 * Helpers for user feedback. show displays a short toast with a custom layout and replaces any
 * toast this class showed before. showDialog opens a confirm dialog that runs a callback only on
 * the positive button.
 */
package com.fenvovik.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvovik.R;

public class ToastUtils {

    /**
     * Shared across calls so a new show can cancel the previous toast instead of queuing behind
     * it.
     */
    private static Toast mToast = null;


    private static TextView textV;
    @SuppressLint("InflateParams")
    public static void show(Context context, String text) {
        // A fresh view is inflated on each call and given the text, because this custom view
        // replaces the one makeText builds.
        View v = LayoutInflater.from(context).inflate(
                R.layout.toast_layout, null);
        textV = (TextView) v.findViewById(R.id.toast_text);
        textV.setText(text);
        if (mToast == null) {
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            mToast.setView(v);
        } else {
            mToast.cancel();
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            mToast.setView(v);
        }
        mToast.show();

    }


    /**弹出窗口
     */
    public static void showDialog(Context context, String Title, final backInfo mInfo){
        new AlertDialog.Builder(context).setTitle(Title)
                .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mInfo.back();
                    }
                }
                ).setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Callback that showDialog runs when the user confirms; the cancel button closes the dialog
     * without calling it.
     */
    public interface backInfo{
        void back();
    }
}
