/*
 * Builds a borderless dialog in code: a rounded, translucent black box with a spinner above a
 * white line of text. Callers get one only through the static factory and set its text with the
 * chainable setMessage.
 */
package com.fenvovik.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog: a spinner over a message, shown while a request or upload runs.
 */
public class SFProgrssDialog extends Dialog {

    private final TextView message;

    private SFProgrssDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        // This is 20 dp of padding: on a density-2 screen, 40 px around the box and 20 px above
        // the text.
        int pad = (int) (20 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        box.addView(new ProgressBar(context));
        message = new TextView(context);
        message.setTextColor(0xFFFFFFFF);
        message.setPadding(0, pad / 2, 0, 0);
        box.addView(message);
        setContentView(box);
        // A transparent window background leaves only the rounded box visible, without the
        // platform's dialog frame behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public static SFProgrssDialog createProgrssDialog(Context context) {
        return new SFProgrssDialog(context);
    }

    public SFProgrssDialog setMessage(String text) {
        message.setText(text);
        return this;
    }
}
