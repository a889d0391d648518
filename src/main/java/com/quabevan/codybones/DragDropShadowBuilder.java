package com.quabevan.codybones;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Drag shadow that grips the row near its left-side drag handle and reports the shadow geometry
 * back to the list and the drag listener.
 */
public class DragDropShadowBuilder extends View.DragShadowBuilder {
	DraggingListView listview;
	private static Drawable shadow;
	EntryListViewDragListener mDragListener;
	
	public DragDropShadowBuilder(View v, DraggingListView listview,
			EntryListViewDragListener mDragListener) {
		super(v);
		this.listview=listview;
		this.mDragListener=mDragListener;
	}

	@Override
	public void onProvideShadowMetrics(Point size, Point touch) {
	    super.onProvideShadowMetrics(size, touch);

	    // These are the dimensions of the view.
	    final int width = getView().getWidth();
	    final int height = getView().getHeight();
	  	
	  	// For a 200x50 row the touch point is (20,25).
	  	touch.set(width/10,height/2); // center vertically, toward the left side horizontally (where cell drag 'handle' lies)
    
	  	// tell the drag listener where the touch point sits within the shadow
	  	mDragListener.set_shadowbox_offset(width/10,height/2);
	}


	@Override
	public void onDrawShadow(Canvas canvas) {
		super.onDrawShadow(canvas);
		// The list view receives the clip bounds of the canvas being drawn as the hover cell's
		// current bounds.
		this.listview.set_HoverCellCurrentBounds(canvas.getClipBounds());
	}
}
