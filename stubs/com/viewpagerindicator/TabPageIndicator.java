// Stand-in for TabPageIndicator of the ViewPagerIndicator library (com.viewpagerindicator), whose
// published apklib does not build against this SDK. Our own small tab strip, drawn in code (no styles,
// no resources): one text tab per page of the bound ViewPager, titled by the adapter's getPageTitle.
// A tap selects that page, the selected tab follows the pager, and every page event is passed on to
// the listener given to setOnPageChangeListener.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView {

    static final int DEF_TabPaddingDp = 12;
    static final int DEF_SelectedTabBackgroundColor = 0x4033B5E5; // translucent holo blue

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float tabTextSizeSp; // set before the first tabs are built

    // installed on the pager: moves the selection and passes every event on
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (listener != null) { listener.onPageScrolled(position, positionOffset, positionOffsetPixels); }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (listener != null) { listener.onPageSelected(position); }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) { listener.onPageScrollStateChanged(state); }
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view) {
        viewPager = view;
        // support-v4's ViewPager takes only one listener, so we take its place and pass events on
        viewPager.setOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    // rebuilds all tabs from the pager's adapter
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();

        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, adapter.getPageTitle(i));
        }

        selectTab(viewPager.getCurrentItem());
        requestLayout();
    }

    // text size in sp, for the current tabs and all tabs built later
    public void set_TabTextSize(float sizeSp) {
        tabTextSizeSp = sizeSp;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            ((TextView) tabLayout.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSizeSp);
        }
    }

    private void addTab(final int index, CharSequence title) {
        int pad = (int) (DEF_TabPaddingDp * getResources().getDisplayMetrics().density + 0.5f);

        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setPadding(pad, pad / 2, pad, pad / 2);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSizeSp);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(index);
            }
        });

        tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // marks the selected tab (bold on a tinted background) and scrolls it into view
    private void selectTab(int position) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = (i == position);
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setBackgroundColor(selected ? DEF_SelectedTabBackgroundColor : 0);
        }

        final View selectedTab = tabLayout.getChildAt(position);
        if (selectedTab != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
                }
            });
        }
    }
}
