/*
 * Compound title bar that inflates a layout with left and right images, a center text and a right
 * text into itself. It reads up to four values from the my_tab styleable and sends clicks to two
 * optional callbacks. Image clicks go to a TopbarClickListener, and the right text goes to a
 * separate TopbarRightText. With no listener set, a left click finishes the hosting Activity, but
 * only when a left image came from XML.
 */
package com.fenvovik.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovik.R;

/**
 * 标题栏：左右图片 + 中间文字 + 右侧文字
 */
public class MyTab extends RelativeLayout{
     
     private TopbarClickListener listener;
     private TopbarRightText topbarRightText;
     private ImageView iv_left;
     private ImageView iv_right;
     private TextView tv;
     private TextView mt_tab_text_right;
     /**
      * Kept for inflation and attribute reading, and cast to Activity when the left image is
      * clicked.
      */
     private Context context;
     /**
      * Set only from XML in setView; it decides whether a left click finishes the Activity when no
      * listener exists.
      */
     private Drawable left_image1;

     public MyTab(Context context) {
          super(context);
          this.context = context;
     }
     
     public MyTab(Context context, AttributeSet attrs) {
          super(context, attrs);
          this.context = context;
          setView(attrs);
     }
     
     public MyTab(Context context, AttributeSet attrs, int defStyleAttr) {
          super(context, attrs, defStyleAttr);
          this.context = context;
          setView(attrs);
     }
     
     private void setView(AttributeSet attrs){
          // With attachToRoot true the returned view is this layout itself, so the lookups below
          // search its new children.
          View view = LayoutInflater.from(context).inflate(R.layout.my_tab, this,true);
          iv_left = (ImageView) view.findViewById(R.id.mt_tab_image_left);
          iv_right = (ImageView) view.findViewById(R.id.mt_tab_image_right);
          tv = (TextView) view.findViewById(R.id.mt_tab_text);
          mt_tab_text_right=(TextView) view.findViewById(R.id.mt_tab_text_right);
          // The indexes are positions in the my_tab styleable array: 0 is the left image, 1 the
          // right image, 2 the right text and 3 the center text. Changing that array changes what
          // each index reads.
          TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.my_tab);
          Drawable left_image=ta.getDrawable(0);
          left_image1 = left_image;
          Drawable right_image=ta.getDrawable(1);
          String text_conter=ta.getString(3);
          String text_right=ta.getString(2);
          // A missing attribute leaves whatever the layout file already set.
          if (left_image != null) {
               iv_left.setImageDrawable(left_image);
          }
          if (right_image != null) {
               iv_right.setImageDrawable(right_image);
          }
          if (text_conter != null) {
               tv.setText(text_conter);
          }
          if (text_right != null) {
               mt_tab_text_right.setText(text_right);
          }
          // Recycled only after the last read, since values must not be read once it is recycled.
          ta.recycle();
          iv_left.setOnClickListener(new OnClickListener(){
               @Override
               public void onClick(View v) {
                    // 未设置监听时，有左侧图片则关闭当前页面
                    if(listener != null){
                         // A set listener takes over completely, so the Activity is not finished.
                         listener.leftClick();
                    }else if (left_image1 != null) {
                    	((Activity)context).finish();
					}
                    
               }
          });
          
          // The right image has no default action and does nothing without a listener.
          iv_right.setOnClickListener(new OnClickListener(){
               @Override
               public void onClick(View v) {
                    if (listener != null) {
                         listener.rightClick();
                    }
               }
          });
          // This uses its own callback from setTopbarRight, independent of setOnClickTab.
          mt_tab_text_right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (topbarRightText != null) {
					topbarRightText.rightTextClick();
				}
			}
		});
     }

     /**
      * 设置文本内容
      */
     public void setText(String text){
          // This overwrites the center text that came from XML.
          tv.setText(text);
     }
     
     /**
      * 获得右边图片（imageview形式）
      */
     public ImageView getRightImageView(){
          // It returns the live view, so callers can change it directly.
          return iv_right;
     }
     
     /**
      * Implementers must provide both methods even if only one side is used.
      */
     public interface TopbarClickListener {
          public void leftClick();
          public void rightClick();
     }
     
     /**
      * 设置监听回调
      */
     public void setOnClickTab(TopbarClickListener listener) {
          // Passing null restores the default left-click behaviour.
          this.listener = listener;
     }
     
     /**
      * 设置右边文字
      */
     public void setRight(String text){
    	 // This changes only the text; its click still goes to the TopbarRightText callback.
    	 mt_tab_text_right.setText(text);
     }
     
     /**
      * 修改右侧按钮图片
      */
     public void setRightImage(int id){
    	 // This replaces the XML right image and does not touch left_image1.
    	 iv_right.setImageResource(id);
     }
     
     /**隐藏掉右侧文字*/
     public void hideRightText(){
    	 // GONE also removes its space from the layout, and the view stays hidden even if setRight
    	 // is called later.
    	 mt_tab_text_right.setVisibility(View.GONE);
     }
     
     /**隐藏掉右侧按钮*/
     public void hideRightImage(){
    	 // A hidden image also stops its clicks from reaching rightClick.
    	 iv_right.setVisibility(View.GONE);
     }

    /**
     * 右边文字点击事件
     */
	public interface TopbarRightText{
    	void rightTextClick();
     }
     public void setTopbarRight(TopbarRightText rightText){
    	 // Passing null turns off the right-text click action.
    	 this.topbarRightText = rightText;
     }
}
