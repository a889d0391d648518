package com.quabevan.codybones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

// the entry list: keeps the drag hover state, scrolls while a cell is dragged near an edge,
// draws the drop indicator, and reports its scroll position to the panel
public class DraggingListView extends ListView {

    EPanelFragment panelFragment;

    boolean mCellIsMobile = false;          // a drag is in progress
    boolean mIsMobileScrolling = false;
    Rect mHoverCellCurrentBounds = null;    // bounds of the dragged cell, in list coordinates

    boolean dropIndicatorVisible = false;
    int dropIndicatorX;
    int dropIndicatorY;
    Bitmap dropIndicatorBitmap;

    // -----------------------------------------------------------------

    // inflated from R.layout.fragment_entrylist
    public DraggingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dropIndicatorBitmap = createBitmapForDropIndicator(this);
        setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (panelFragment != null)
                    panelFragment.notifyEmanagerOfScrollPosition(firstVisibleItem, visibleItemCount);
            }
        });
    }

    // -----------------------------------------------------------------
    // accessors
    // -----------------------------------------------------------------

    public void set_panelFragment(EPanelFragment panel) {
        panelFragment = panel;
    }

    public void set_CellIsMobile(boolean mobile) {
        mCellIsMobile = mobile;
    }

    public void set_IsMobileScrolling(boolean scrolling) {
        mIsMobileScrolling = scrolling;
    }

    // both callers pass a rect of their own
    public void set_HoverCellCurrentBounds(Rect r) {
        mHoverCellCurrentBounds = r;
    }

    // -----------------------------------------------------------------
    // drag support
    // -----------------------------------------------------------------

    // scrolls the list a step when the dragged cell touches the top or bottom edge
    public void handleMobileCellScroll() {
        mIsMobileScrolling = false;
        if (!mCellIsMobile || mHoverCellCurrentBounds == null) return;

        int step = Math.max(1, getHeight() / 20);
        if (mHoverCellCurrentBounds.top <= 0 && canScrollVertically(-1)) {
            smoothScrollBy(-step, 0);
            mIsMobileScrolling = true;
        } else if (mHoverCellCurrentBounds.bottom >= getHeight() && canScrollVertically(1)) {
            smoothScrollBy(step, 0);
            mIsMobileScrolling = true;
        }
    }

    // the drag ended (dropped or cancelled): reset everything
    public void touchEventsCancelled() {
        mCellIsMobile = false;
        mIsMobileScrolling = false;
        mHoverCellCurrentBounds = null;
        clearDropIndicatorPosition();
    }

    public void setDropIndicatorPosition(int x, int y) {
        dropIndicatorX = x;
        dropIndicatorY = y;
        dropIndicatorVisible = true;
        invalidate();
    }

    public void clearDropIndicatorPosition() {
        dropIndicatorVisible = false;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dropIndicatorVisible) {
            canvas.drawBitmap(dropIndicatorBitmap, dropIndicatorX, dropIndicatorY - dropIndicatorBitmap.getHeight() / 2, null);
        }
    }

    // small right-pointing triangle (about 8dp x 12dp) marking where a dragged entry will land
    public static Bitmap createBitmapForDropIndicator(View v) {
        float density = v.getResources().getDisplayMetrics().density;
        int w = Math.round(8 * density);
        int h = Math.round(12 * density);

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(w, h / 2f);
        path.lineTo(0, h);
        path.close();
        canvas.drawPath(path, paint);
        return bmp;
    }
}
