/*
 * Shows a horizontal pager of pages, each an image loaded with Glide and captioned with its bean's
 * title, plus a row of dots marking the current page. Callers chain the setters and then call
 * show(). show() places and builds the dots from those settings, attaches a fresh adapter and
 * starts a Handler loop that advances one page each interval, wrapping back to the first. Each
 * page change, by timer or swipe, recolours the dots, and detaching from the window stops the
 * loop.
 */
package com.fenvovik.control.banner;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvovik.bean.BannerBean;
import com.fenvovik.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Image banner: pages the beans' images with their titles, shows index dots, turns to the next page
 * every interval while shown and reports taps on a page.
 */
public class BannerM extends FrameLayout {

    /** Index dots at the top centre. */
    public static final int INDEX_POSITION_TOP = 0x100;
    /** Index dots at the bottom centre. */
    public static final int INDEX_POSITION_BOTTOM = 0x101;

    /**
     * Colour of every dot except the one for the current page.
     */
    private static final int DOT_GREY = 0xFFCCCCCC;

    private List<BannerBean> beans = new ArrayList<>();
    private int defaultImageResId;
    private int indexPosition = INDEX_POSITION_BOTTOM;
    private int indexColor = 0xFFFFFFFF;
    /**
     * Seconds between page turns; setIntervalTime keeps this at 1 or more.
     */
    private int intervalTime = 5;
    private OnItemClickListener onItemClickListener;
    private final ViewPager pager;
    private final LinearLayout dots;
    private final Handler handler = new Handler();
    /**
     * Self-reposting runnable that turns to the next page with wrap-around: with 3 beans, page 2
     * goes to (2+1)%3 = 0. It then schedules itself again after intervalTime seconds, and with one
     * bean or none it only reschedules.
     */
    private final Runnable turner = new Runnable() {
        @Override
        public void run() {
            if (beans.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % beans.size());
            }
            // It reposts even when it did not turn the page, so the loop runs until
            // removeCallbacks in show() or onDetachedFromWindow.
            handler.postDelayed(this, intervalTime * 1000L);
        }
    };

    public BannerM(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        int pad = UIHelper.dp2px(getContext(), 8);
        dots.setPadding(pad, pad, pad, pad);
        addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The dots follow the selected page whether it was turned by the timer or by a swipe.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });
    }

    public BannerM setBannerBeanList(List<BannerBean> list) {
        // A null list becomes an empty one, so show() and the adapter can call size() without a
        // check; a non-null list is kept as given.
        beans = list == null ? new ArrayList<BannerBean>() : list;
        return this;
    }

    public BannerM setDefaultImageResId(int resId) {
        defaultImageResId = resId;
        return this;
    }

    /** One of INDEX_POSITION_TOP or INDEX_POSITION_BOTTOM. */
    public BannerM setIndexPosition(int position) {
        indexPosition = position;
        return this;
    }

    public BannerM setIndexColor(int color) {
        indexColor = color;
        return this;
    }

    public BannerM setIntervalTime(int seconds) {
        // Values below 1, including 0 and negatives, become 1, so the timer never posts with a
        // zero delay.
        intervalTime = Math.max(1, seconds);
        return this;
    }

    public BannerM setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    /** Builds the pages and dots from the settings and starts turning the pages. */
    public void show() {
        // These are the FrameLayout params given by addView in the constructor, so their gravity
        // places the whole row of dots.
        LayoutParams lp = (LayoutParams) dots.getLayoutParams();
        // Any value other than INDEX_POSITION_TOP puts the dots at the bottom.
        lp.gravity = (indexPosition == INDEX_POSITION_TOP ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        dots.setLayoutParams(lp);
        // Clearing first lets show() run again without doubling the dots; the loop then adds one 8
        // dp dot with 3 dp side margins per bean.
        dots.removeAllViews();
        int size = UIHelper.dp2px(getContext(), 8), gap = UIHelper.dp2px(getContext(), 3);
        for (int i = 0; i < beans.size(); i++) {
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(size, size);
            dlp.setMargins(gap, 0, gap, 0);
            dots.addView(new View(getContext()), dlp);
        }
        // A new adapter on each call makes the pager rebuild every page from the current beans and
        // settings.
        pager.setAdapter(new BannerAdapter());
        // Colours the dots at once, since no page-selected event arrives for the page already
        // showing.
        updateDots(pager.getCurrentItem());
        // Removing any pending turn first keeps repeated show() calls from running two loops at
        // once.
        handler.removeCallbacks(turner);
        handler.postDelayed(turner, intervalTime * 1000L);
    }

    /**
     * Recolours by index; dot i stands for bean i because show() adds exactly one dot per bean,
     * and each dot gets a new oval drawable.
     */
    private void updateDots(int current) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == current ? indexColor : DOT_GREY);
            dots.getChildAt(i).setBackground(dot);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the handler does not keep posting turns after the view leaves the
        // window.
        handler.removeCallbacks(turner);
        super.onDetachedFromWindow();
    }

    /** One page per bean: its image with its title along the bottom. */
    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            BannerBean bean = beans.get(position);
            FrameLayout page = new FrameLayout(getContext());
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.addView(iv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The default image shows while the picture loads and stays if the load fails.
            Glide.with(getContext()).load(bean.getImageUrl()).placeholder(defaultImageResId)
                    .error(defaultImageResId).into(iv);
            TextView title = new TextView(getContext());
            title.setText(bean.getTitle());
            title.setTextColor(0xFFFFFFFF);
            title.setBackgroundColor(0x66000000);
            title.setSingleLine(true);
            int h = UIHelper.dp2px(getContext(), 10), v = UIHelper.dp2px(getContext(), 4);
            title.setPadding(h, v, h, v);
            // The title sits on the edge opposite the dots so the two do not overlap.
            page.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    indexPosition == INDEX_POSITION_TOP ? Gravity.BOTTOM : Gravity.TOP));
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The position passed on is the bean's index in the list given to
                        // setBannerBeanList.
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
            // The page must be added here and returned; isViewFromObject then matches it by
            // identity, and destroyItem removes this same view.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /** Receives the position of the tapped page's bean. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
