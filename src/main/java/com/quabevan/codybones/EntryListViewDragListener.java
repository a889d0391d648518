/*
 * Drives drag-and-drop reordering for one DraggingListView. A drag is honoured only while the
 * owning fragment reports its list as visible, and only after a long press has stored a source
 * position. The started event sizes the hover box from the source row. Each location event finds
 * the row under the pointer, moves the drop indicator to that row's top or bottom edge, and feeds
 * the box bounds to the list for hover drawing and scrolling. A drop hands the source, target and
 * before/after delta to the fragment, and the ended event clears the highlight and resets the
 * long-press position to -1.
 */
package com.quabevan.codybones;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;

class EntryListViewDragListener implements View.OnDragListener {

    DraggingListView entryListView;
    EntryListFragment entryListFragment;

    int lastLocationPosition;
    /**
     * The row whose background doUnhighlightAtLastPosition sets back to transparent; -1 means
     * none.
     */
    int lastHighlightedPosition;

    /**
     * Set at drag start. doHighlightAtPosition compares against it so the source row is never
     * recorded for a highlight reset.
     */
    int dragSourcePosition;
    int longClickPosition = -1; // set by a long press in this list

    /**
     * Subtracted from the pointer position in get_shadowbox_rect; onDrag itself never assigns it,
     * only set_shadowbox_offset does.
     */
    int shadowbox_offsetx;
    int shadowbox_offsety; // offset in pixels from the touch point => shadowbox upper left

    /**
     * Copied from the source row's width and height at drag start.
     */
    int shadowbox_width;
    int shadowbox_height;

    int shadowbox_left; // last actual position of the shadowbox
    int shadowbox_top;

    // -----------------------------------------------------------------

    EntryListViewDragListener(DraggingListView entryListView, EntryListFragment entryListFragment) {
        this.entryListView = entryListView;
        this.entryListFragment = entryListFragment;
    }

    // -----------------------------------------------------------------

    protected int get_longClickPosition() {
        return longClickPosition;
    }

    protected void set_longClickPosition(int dragPosition) {
        this.longClickPosition = dragPosition;
    }

    EntryListFragment get_entryListFragment() {
        return entryListFragment;
    }

    // -----------------------------------------------------------------
    // main drag/drop
    // -----------------------------------------------------------------

    public boolean doesMatchVisibleListView(View view) {
        return entryListFragment.get_isvisibletouser();
    }

    @Override public boolean onDrag(View view, DragEvent event)
    {
        // True is returned for events this listener does not act on. For ACTION_DRAG_STARTED the
        // platform treats true as interest in the drag, and for ACTION_DROP it reports the value
        // as the drop result; the value is ignored for location, entered and exited events.
        boolean shouldnotconsume = true;

        if (!doesMatchVisibleListView(view)) {
            return shouldnotconsume;
        }

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED: {
                // We only want this to process if we are looking at this listview, and if they startd from longpress only

                int dragPosition = get_longClickPosition();
                // -1 means the drag did not begin with a long press in this list, so none of the
                // drag state is set up.
                if (dragPosition == -1) return shouldnotconsume;

                set_dragSourcePosition(view, dragPosition);
                // Passing a null event centres the drop indicator on the source row.
                updateDropIndicatorPosition(view, dragPosition, null);
                entryListView.set_CellIsMobile(true);
                doStartDisplaySouceItemView(view);

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                // The fragment's plain-text MIME check decides whether this view keeps receiving
                // the drag.
                return processDragStarted(event);
            }

            case DragEvent.ACTION_DRAG_LOCATION: {
                int locationPosition = getItemPositionByEvent(view, event);
                set_lastLocationPosition(locationPosition);
                doHighlightAtPosition(locationPosition, view);

                // The raw pointer position is stored here; get_shadowbox_rect shifts it by the
                // offset to get the box's corner.
                set_shadowbox_pos((int)event.getX(), (int)event.getY());

                updateDropIndicatorPosition(view, locationPosition, event);
                entryListView.set_HoverCellCurrentBounds(get_shadowbox_rect());
                entryListView.set_CellIsMobile(true);
                // The scrolling flag is reset on each move before handleMobileCellScroll runs with
                // the new hover bounds.
                entryListView.set_IsMobileScrolling(false);
                entryListView.handleMobileCellScroll();
                return false;
            }

            case DragEvent.ACTION_DRAG_EXITED: {
                getItemPositionByEvent(view, event);
                doUnhighlightAtLastPosition(view);
                updateDropIndicatorPositionClear();
                return shouldnotconsume;
            }

            case DragEvent.ACTION_DRAG_ENTERED: {
                doStartMovingItemByPosition(get_longClickPosition(), view);
                return false;
            }

            case DragEvent.ACTION_DROP: {

                // pointToPosition gives -1 over gaps between rows or below the last row.
                int locationPosition = getItemPositionByEvent(view, event);
                doUnhighlightAtLastPosition(view);
                doFinishDisplaySouceItemView(view);

                // whether the drop lands before (-1) or after (1) the target item
                int deltapos = calc_deltaposFromEvent(view, event);

                // A drop off any row, or back on the source row, moves nothing and reports false
                // as the drop result. Example: source row 2 dropped on the lower half of row 5
                // calls processDrop with 2, 5 and 1.
                if (locationPosition != -1 && locationPosition != get_longClickPosition()) {
                    return processDrop(event, get_longClickPosition(), locationPosition, deltapos);
                }
                else {
                    return false;
                }
            }

            case DragEvent.ACTION_DRAG_ENDED: {
                // clear any drag-related UI once for this particular view
                doUnhighlightAtLastPosition(view);
                doFinishDisplaySouceItemView(view);
                entryListView.touchEventsCancelled();
                set_longClickPosition(-1); // the next drag needs its own long press
                return shouldnotconsume;
            }

            default: {
                return shouldnotconsume;
            }
        }
    }

    // -----------------------------------------------------------------
    // UI Feedback Methods
    // -----------------------------------------------------------------

    private boolean processDrop(DragEvent event, int dragsourcePosition, int droptargetPosition, int deltapos) {
        return get_entryListFragment().processDrop(event, dragsourcePosition, droptargetPosition, deltapos);
    }

    private boolean processDragStarted(DragEvent event) {
        return get_entryListFragment().processDragStarted(event);
    }

    protected void updateDropIndicatorPosition(View view, int position, DragEvent event) {

        View resultView = getItemViewByPosition(view, position);

        if (position == -1 || resultView == null) {
            updateDropIndicatorPositionClear();
            return;
        }

        int yPosToHookTo = 0;

        // Example: for a row at y 200 with height 60, the indicator is centred at y 230.
        if (event == null || position == get_longClickPosition())
        {
            // we are positioned over the prime center of the item
            yPosToHookTo = (int)(resultView.getY() + resultView.getHeight()/2);
        }
        else {
            // determine if they are lower or higher, so we give hint if this will go after or before
            float evtY_position = (int)event.getY();

            // top + height - height/2 is the row's midpoint, rounded up for odd heights. Example:
            // for a row at y 200 with height 60, the trigger is 230; a pointer at y 215 puts the
            // indicator at 200 (before the row) and one at y 240 puts it at 260 (after the row).
            int yTriggerToDetectAfter = (int)(resultView.getY() + resultView.getHeight() - resultView.getHeight()/2);
            if (evtY_position < yTriggerToDetectAfter) {
                yPosToHookTo = (int)resultView.getY();
            }
            else {
                yPosToHookTo = (int)(resultView.getY() + resultView.getHeight());
            }
        }
        entryListView.setDropIndicatorPosition(0, yPosToHookTo);
    }

    protected void updateDropIndicatorPositionClear() {
        entryListView.clearDropIndicatorPosition();
    }

    public void doStartMovingItemByPosition(int pos, View view) {
    }

    public void doStartDisplaySouceItemView(View view) {
        int pos = get_longClickPosition();
        doStartMovingItemByPosition(pos, view);
    }

    public void doFinishDisplaySouceItemView(View view) {
    }

    // -----------------------------------------------------------------

    public void clear_lastHighlightedPosition() {
        lastHighlightedPosition = -1;
    }

    public void set_lastHighlightedPosition(int pos) {
        lastHighlightedPosition = pos;
    }

    public void set_dragSourcePosition(View view, int pos) {
        dragSourcePosition = pos;
        View itemView = getItemViewByPosition(view, pos);
        if (itemView != null) {
            set_shadowbox_size(itemView.getWidth(), itemView.getHeight());
        }
    }

    public void set_lastLocationPosition(int pos) {
        this.lastLocationPosition = pos;
    }

    public void doHighlightAtPosition(int pos, View view) {

        if (pos != lastHighlightedPosition && lastHighlightedPosition != -1) {
            doUnhighlightAtLastPosition(view);
            set_lastHighlightedPosition(-1);
        }

        // Only the position is recorded here; doUnhighlightAtLastPosition later resets that row's
        // background.
        if (pos != dragSourcePosition) {
            set_lastHighlightedPosition(pos);
        }
        else {
            // if we moved back over our original source spot, let it experience dropindicator feedback, so dont highlight existing one
            clear_lastHighlightedPosition();
        }
    }

    public void doUnhighlightAtLastPosition(View view) {
        // A recorded row scrolled out of view gives a null view and is skipped, but the recorded
        // position is cleared either way.
        if (lastHighlightedPosition != -1) {
            View resultView = getItemViewByPosition(view, lastHighlightedPosition);
            if (resultView != null) {
                int color = Color.TRANSPARENT;
                resultView.setBackgroundColor(color);
            }
        }
        lastHighlightedPosition = -1;
    }

    // -----------------------------------------------------------------

    public int getItemPositionByEvent(View view, DragEvent event) {
        int checkX = (int)event.getX();
        int checkY = (int)event.getY();
        // The event's x and y are local to the view the listener is attached to, which
        // setupDragDrop makes the list itself, so they can be passed straight to pointToPosition.
        int positionInListView = entryListView.pointToPosition(checkX, checkY);

        if (positionInListView == -1) {
            // no item under the touch point
            return -1;
        }
        else {
            return positionInListView;
        }
    }

    public View getItemViewByEvent(View view, DragEvent event) {
        int whereWeAreAt = getItemPositionByEvent(view,event);
        return getItemViewByPosition(view, whereWeAreAt);
    }

    public View getItemViewByPosition(View view, int position) {
        // getChildAt() only indexes the visible children, so convert the adapter position
        // into a child index by deducting the first visible position
        int childLocalIdx = position - entryListView.getFirstVisiblePosition();
        // Example: with first visible position 10, position 13 maps to child 3. An off-screen
        // position or -1 gives an out-of-range index, for which getChildAt returns null.
        return entryListView.getChildAt(childLocalIdx);
    }

    public int calc_deltaposFromEvent(View view, DragEvent event) {
        View resultView = getItemViewByEvent(view, event);
        // Returns 0 when the pointer is not over a row. Otherwise it uses the same midpoint split
        // as updateDropIndicatorPosition, so the drop matches the indicator: -1 for the upper half
        // and 1 for the lower half.
        if (resultView == null) return 0;

        // determine if they are lower or higher, so we give hint if this will go after or before
        int evtY_position = (int)event.getY();
        int yTriggerToDetectAfter = (int)(resultView.getY() + resultView.getHeight() - resultView.getHeight()/2);
        if (evtY_position < yTriggerToDetectAfter) {
            return -1;
        }
        else {
            return 1;
        }
    }

    /////////////////////////////////
    // shadowbox accessors

    public void set_shadowbox_offset(int x, int y) {
        shadowbox_offsetx = x;
        shadowbox_offsety = y;
    }

    public void set_shadowbox_size(int x, int y) {
        shadowbox_width = x;
        shadowbox_height = y;
    }

    public void set_shadowbox_pos(int x, int y) {
        shadowbox_left = x;
        shadowbox_top = y;
    }

    public Rect get_shadowbox_rect() {
        Rect result = new Rect();
        // Example: a pointer at (150, 400), an offset of (20, 30) and a size of 300 by 60 give a
        // rect from (130, 370) to (430, 430).
        int left = shadowbox_left - shadowbox_offsetx;
        int top = shadowbox_top - shadowbox_offsety;
        result.set(left, top, left + shadowbox_width, top + shadowbox_height);
        return result;
    }
}
