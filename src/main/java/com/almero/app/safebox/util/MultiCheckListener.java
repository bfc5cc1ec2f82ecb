/*
 * Lets the user drag down or up the check-box column at the right edge of a ListView to set many
 * rows to one checked state in one gesture. onTouch treats a touch as a column touch when its x
 * lies past the screen width minus the check-box width. On ACTION_DOWN it records the start row
 * and picks the target state as the inverse of that row's state. On ACTION_MOVE it applies that
 * state each time the finger leaves the current row's band, also covering rows jumped over, and on
 * ACTION_UP it applies it to the last row. onScrollStateChanged feeds mIsScrolling, which stops a
 * drag from starting during a fling; the other fields carry the gesture from one touch event to
 * the next.
 */
package com.almero.app.safebox.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.almero.app.safebox.R;

public class MultiCheckListener implements View.OnTouchListener, AbsListView.OnScrollListener {

    /**
     * Which way the finger left the current row; DOWN means toward higher adapter positions.
     */
    private enum OUT_OF_BORDER_DIRECTION {
        UP, DOWN
    }

    private ListView mListView;

    private Resources mResources;
    private MultiCheckBehavior mBehavior;

    /**
     * Target state for every row touched by the current drag, fixed on ACTION_DOWN as the inverse
     * of the first row's state.
     */
    private boolean mCheckState;

    private Context mContext;
    /**
     * The x past which a touch counts as being on the check-box column; it is recomputed on every
     * touch.
     */
    private int mListViewScrollRange;
    /**
     * False while a column gesture is running; an ACTION_MOVE that then lands outside the column
     * is turned into ACTION_CANCEL.
     */
    private boolean mScrollable;
    private int mStartItemPosition;
    private int mLayoutDividerSize;

    private int mFirstVisiblePosition;

    private boolean mDragable;
    /**
     * Row the drag currently sits on; it is set on ACTION_DOWN, advanced on each band crossing,
     * and receives mCheckState when the finger leaves it or lifts.
     */
    private int mItemPositionToCheck;
    private OUT_OF_BORDER_DIRECTION mDirection;

    /**
     * Vertical band, in list coordinates, around the current row's view, widened by the divider
     * size on both sides.
     */
    private int mBorderTop;
    private int mBorderBottom;

    private boolean mIsScrolling;

    public MultiCheckListener(Context context, ListView listView, MultiCheckBehavior behavior) {
        mContext = context;
        mListView = listView;
        mScrollable = true;
        mIsScrolling = false;
        mDragable = false;

        mResources = mContext.getResources();
        mBehavior = behavior;

        mLayoutDividerSize = (int) mResources.getDimension(R.dimen.listview_divider_size);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Of the three AbsListView scroll states only SCROLL_STATE_FLING leaves this flag true, so
        // a drag can still start while the list is being touch-scrolled but not while it flings.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            mIsScrolling = false;
        } else {
            mIsScrolling = true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        int checkBoxWidth = (int) mResources.getDimension(R.dimen.listview_checkbox_width);
        int deviceWidth = mResources.getDisplayMetrics().widthPixels;

        // Touches right of this x coordinate fall on the check box column
        mListViewScrollRange = deviceWidth - checkBoxWidth;

        // For example, with a 1080-pixel wide screen and a 150-pixel check-box width the range is
        // 930, so a touch at x = 1000 takes the drag path and one at x = 900 the other path.
        if (event.getX() > mListViewScrollRange) {
            consumed = true;
            mScrollable = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (!mIsScrolling) {
                        mDragable = true;
                        int startYPosition = (int) event.getY();
                        // x is 0 because only the row under the finger matters, not the column;
                        // the result is an adapter position.
                        mStartItemPosition = mListView.pointToPosition(0, startYPosition);

                        if (mStartItemPosition == AdapterView.INVALID_POSITION) break;
                        mFirstVisiblePosition = mListView.getFirstVisiblePosition();
                        if (mFirstVisiblePosition == AdapterView.INVALID_POSITION) break;

                        // getChildAt takes an index among the visible children, so the adapter
                        // position is shifted by the first visible one; position 12 with first
                        // visible 10 is child 2.
                        View view = mListView.getChildAt(mStartItemPosition - mFirstVisiblePosition);
                        if (view == null) break;

                        setBorder(view);

                        view.setPressed(true);
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        if(mBehavior != null){
                            // Inverting the start row's state means a drag that starts on an
                            // unchecked row checks rows and one that starts on a checked row
                            // unchecks them.
                            mCheckState = !mBehavior.getCheckedState(mStartItemPosition);
                        }
                        mItemPositionToCheck = mStartItemPosition;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                    // INVALID_POSITION here means ACTION_DOWN landed off any row or happened
                    // outside the column, so nothing is written.
                    if (mStartItemPosition != AdapterView.INVALID_POSITION) {
                        if(mBehavior != null){
                            mBehavior.setChecked(mItemPositionToCheck, mCheckState, true);
                        }
                        mDragable = false;
                        mScrollable = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE: {

                    if (!mDragable) break;

                    if (mStartItemPosition == AdapterView.INVALID_POSITION) break;

                    int curY = (int) event.getY();

                    mFirstVisiblePosition = mListView.getFirstVisiblePosition();

                    View view = mListView.getChildAt(mItemPositionToCheck - mFirstVisiblePosition);

                    boolean curCheckState = mBehavior.getCheckedState(mItemPositionToCheck);

                    // While the finger stays inside the widened band of the same row, only the
                    // pressed highlight is refreshed and no state is written.
                    if (isInBorder(curY)) {
                        if(curCheckState != mCheckState){
                            view.setPressed(true);
                        }
                        break;
                    }

                    // changeBorder runs before mItemPositionToCheck is advanced, since it reads
                    // the row now under the finger.
                    changeBorder(curY);

                    if(mBehavior != null){
                        // The row being left gets the target state; the row entered gets it only
                        // once the finger leaves that row too or lifts.
                        mBehavior.setChecked(mItemPositionToCheck, mCheckState, true);
                    }

                    int curItemPosition = mListView.pointToPosition(0, curY);
                    if (curItemPosition == AdapterView.INVALID_POSITION) {
                        break;
                    }

                    mDirection = getDirection(curItemPosition);

                    // Also check the items skipped over by a fast drag
                    if(mBehavior != null){
                        // For example, moving from row 3 to row 7 in one event sets rows 4, 5 and
                        // 6 here; moving from row 7 up to row 4 sets 6 and 5.
                        if (mDirection == OUT_OF_BORDER_DIRECTION.DOWN) {
                            if (mItemPositionToCheck != curItemPosition - 1) {
                                for (int i = mItemPositionToCheck + 1; i < curItemPosition; ++i) {
                                    mBehavior.setChecked(i, mCheckState, true);
                                }
                            }
                        } else {
                            if (mItemPositionToCheck != curItemPosition + 1) {
                                for (int i = mItemPositionToCheck - 1; i > curItemPosition; --i) {
                                    mBehavior.setChecked(i, mCheckState, true);
                                }
                            }
                        }
                    }
                    mItemPositionToCheck = curItemPosition;

                }
                break;
            }

        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clearing the start position makes the later ACTION_UP and ACTION_MOVE paths
                    // skip writing any state.
                    mStartItemPosition = AdapterView.INVALID_POSITION;
                    mScrollable = true;
                    if (!mIsScrolling) {
                        // ACTION_DOWN outside the column is consumed only when no fling is under
                        // way; during a fling it falls through and false is returned.
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mDragable = false;
                    mScrollable = true;
                    break;
                
                case MotionEvent.ACTION_MOVE: 
                    mDragable = false;
                    if (!mScrollable) {
                        // Change the action to cancel and let the list view scroll.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    // A drag that slides left out of the column still applies the target state to
                    // the row it was on.
                    if (mStartItemPosition != AdapterView.INVALID_POSITION) {
                        if(mBehavior != null){
                            mBehavior.setChecked(mItemPositionToCheck, mCheckState, true);
                        }
                    }
                    break;
            }

        }
        return consumed;

    }

    public OUT_OF_BORDER_DIRECTION getDirection(int curItemPosition) {
        // Equal positions count as UP.
        if (curItemPosition - mItemPositionToCheck > 0) {
            return OUT_OF_BORDER_DIRECTION.DOWN;
        } else {
            return OUT_OF_BORDER_DIRECTION.UP;
        }
    }

    public boolean isInBorder(int curY) {
        // Bounds are exclusive: for a row from 200 to 300 with a 2-pixel divider the band is 198
        // to 302, and y = 198 is already outside.
        if (mBorderTop < curY && curY < mBorderBottom) {
            return true;
        } else {
            return false;
        }
    }

    public void changeBorder(int y) {
        // Uses the first visible position read earlier in the same ACTION_MOVE; an invalid
        // position gives a negative child index, getChildAt returns null, and the old band is
        // kept.
        int itemPosition = mListView.pointToPosition(0, y);
        View view = mListView.getChildAt(itemPosition - mFirstVisiblePosition);

        if (view == null) {
            return;
        }

        setBorder(view);
    }

    public void setBorder(View view) {
        if (view == null) return;

        int top = view.getTop();
        int bottom = view.getBottom();

        mBorderTop = top - mLayoutDividerSize;
        mBorderBottom = bottom + mLayoutDividerSize;
    }

    /**
     * Mirrors a check change into the ListView's own checked-item state.
     */
    public void onChangedCheckState(int nPos, boolean bChecked){
        setItemChecked(nPos, bChecked);
    }

    protected void setItemChecked(int position, boolean value) {
        if (mListView != null) {
            mListView.setItemChecked(position, value);
        }
    }

}
