/*
 * The constructor builds the popup's content in code: a column of three full-width text rows made
 * by row, each of which dismisses the popup before acting. The two source rows start activities
 * for a result through the stored activity, so that activity's onActivityResult must tell the
 * request codes apart. onPhoto is independent of the rows and needs a Uri from one of those
 * results.
 */
package com.fenvovik.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvovik.util.Commons;

import java.io.File;

/**
 * Bottom popup for choosing an avatar: take a photo (request 1), pick from the album (request 2) or
 * cancel; onPhoto then starts the crop (request 3) whose bitmap comes back in the "data" extra.
 */
public class MyPopWindow extends PopupWindow {

    /**
     * Kept apart from the Context because results must come back to an Activity through
     * startActivityForResult.
     */
    private final Activity activity;

    public MyPopWindow(Activity activity, Context context) {
        super(context);
        this.activity = activity;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xFFF2F2F2);
        box.addView(row(context, "拍照", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With this extra, the camera writes the full picture to this file in external
                // storage instead of returning it, so the result of request 1 has to be read from
                // that path.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(Environment.getExternalStorageDirectory(), Commons.IMG_FILE_NAME)));
                MyPopWindow.this.activity.startActivityForResult(intent, 1);
            }
        }));
        box.addView(row(context, "从相册选择", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                MyPopWindow.this.activity.startActivityForResult(intent, 2);
            }
        }));
        TextView cancel = row(context, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((LinearLayout.LayoutParams) cancel.getLayoutParams()).topMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
        box.addView(cancel);
        setContentView(box);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background, here fully transparent, is what lets a touch outside dismiss the popup
        // together with setOutsideTouchable.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    private TextView row(Context context, String text, View.OnClickListener listener) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(17);
        tv.setTextColor(0xFF333333);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(0xFFFFFFFF);
        tv.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (50 * context.getResources().getDisplayMetrics().density));
        // The one-pixel gap lets the grey column background show as a divider line between rows.
        lp.bottomMargin = 1;
        tv.setLayoutParams(lp);
        return tv;
    }

    /** Shows the choices along the bottom of the parent's window. */
    public void showPopupWindow(View parent) {
        // The parent only supplies the window; the popup sits at the bottom edge with no offset.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /** Starts cropping the image at uri to outputX by outputY, returned as a bitmap. */
    public void onPhoto(Uri uri, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // An aspect of 1 by 1 gives a square crop, scaled to outputX by outputY pixels.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, 3);
    }
}
