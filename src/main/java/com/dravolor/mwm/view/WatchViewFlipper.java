/*
 * Holds the watch pages, one WatchPageView per page index 0 to 3, each filled with the widget
 * instances the content resolver returns for that index, and turns pages on horizontal swipes.
 * load() discards and rebuilds all pages, then redisplays mCurrentPage; it runs in the
 * constructor, on contentObservationStart and whenever the observer sees a relevant change.
 * setCurrentPage, showNext and showPrevious keep mCurrentPage equal to the displayed child. Touch
 * handling records the x of the down and up events in shared fields and judges the gesture in
 * processMotion, which reports completed page turns to the listener.
 */
package com.dravolor.mwm.view;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGV;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.dravolor.core.MetaContract;
import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.widget.AbstractWidgetInstance;
import com.dravolor.widget.resident.BaseWidgetInstance;

import java.util.ArrayList;
import java.util.List;

public class WatchViewFlipper extends ViewFlipper {

    static final String TAG = LogUtils.makeLogTag(WatchViewFlipper.class);

    /**
     * Index of the shown page; it survives reloads because load() reapplies it after rebuilding.
     */
    private int mCurrentPage = 0;
    private Context mContext;
    /**
     * x of the last ACTION_DOWN and ACTION_UP, shared by onInterceptTouchEvent and onTouchEvent.
     */
    float mFirstX;
    float mLastX;
    /**
     * Horizontal travel in pixels below which an up event is not treated as a swipe.
     */
    static final float sMinDistanceForSwipe = 20;

    public WatchViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        LOGD(TAG, "WatchViewFlipper()");
        mContext = context;
        load();
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
        setDisplayedChild(mCurrentPage);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    private void load() {
        // Children are removed first so every reload starts empty and each child's index equals
        // its page index.
        removeAllViews();

        for (int i = 0; i < 4; i++) {

            Cursor instantiatedWidgetCursor = MetaContract.InstantiatedWidgets
                    .query(mContext.getContentResolver(), i);
            EntityIterator iterator = MetaContract.InstantiatedWidgets
                    .newEntityIterator(instantiatedWidgetCursor);

            List<AbstractWidgetInstance> widgets = new ArrayList<AbstractWidgetInstance>();

            while (iterator.hasNext()) {
                Entity entity = iterator.next();

                AbstractWidgetInstance widget = new BaseWidgetInstance(entity);
                widgets.add(widget);
            }
            WatchPageView page = new WatchPageView(mContext, null, i);
            page.setContent(widgets);
            addView(page);

            instantiatedWidgetCursor.close();
        }

        LOGD(TAG, "Current page: " + mCurrentPage);
        setCurrentPage(mCurrentPage); // Restore selected page, but do not notify
                                      // anyone
    }

    /**
     * Posts to the main looper, so load() and its view changes run on the UI thread whatever
     * thread the change was reported on.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler(
            Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // If we get a null URI then the UI needs refreshing.
            if (uri == null) {
                load();
                return;
            }
            // If we get some of these URI events used for internal state they
            // should be ignored.
            if (uri.getPathSegments().contains("bitmap")
                    || uri.getPathSegments().contains("next_update")
                    || uri.getPathSegments().contains("last_update")
                    || uri.getPathSegments().contains("is_color_inverted")) {
                // For a URI with any of these path segments the pages are kept as they are; any
                // other non-null URI rebuilds all four pages.
                return;
            }

            load();
        }

        @Override
        public void onChange(boolean selfChange) {
            // The single-argument callback passes a null URI, so it always triggers a full reload.
            onChange(selfChange, null);
        }

    };

    public void contentObservationStart() {
        // notifyForDescendants is true, so changes to URIs below CONTENT_URI are delivered as
        // well.
        mContext.getContentResolver().registerContentObserver(
                MetaContract.InstantiatedWidgets.CONTENT_URI, true,
                mContentObserver);
        // Changes made since the constructor loaded the pages reached no observer.
        load();
    }

    public void contentObservationStop() {
        // Undoes contentObservationStart; after this no change reloads the pages.
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    private OnPageTurnListener mOnPageTurnListener;

    public void setOnPageTurnListener(OnPageTurnListener listener) {
        mOnPageTurnListener = listener;
    }

    public interface OnPageTurnListener {
        public abstract void onPageTurn(int newPage);
    }

    private boolean isDisplayedChildFirst() {
        return getDisplayedChild() == 0;
    }

    private boolean isDisplayedChildLast() {
        return getDisplayedChild() == getChildCount() - 1;
    }

    @Override
    public void showNext() {
        // ViewFlipper wraps from the last child to the first, so mCurrentPage stays in step only
        // because processMotion never calls this on the last page.
        super.showNext();
        mCurrentPage++;
    }

    @Override
    public void showPrevious() {
        // Likewise processMotion never calls this on the first page, which keeps mCurrentPage from
        // going below 0.
        super.showPrevious();
        mCurrentPage--;
    }

    /**
     * Judges the gesture from mFirstX and mLastX: under 20 pixels it returns false so the touch
     * stays with the children; otherwise it returns true, even when the first or last page blocks
     * the turn. Example: down at 100 and up at 150 give distance 50, left to right, so the
     * previous page slides in from the left and the listener gets the new index.
     */
    private boolean processMotion() {
        boolean intercept = true;

        float distance = Math.abs(mLastX - mFirstX);
        if (distance < sMinDistanceForSwipe) {
            intercept = false;
        } else {
            boolean isLeftToRight = false;
            if (mFirstX < mLastX) {
                isLeftToRight = true;
            }

            LOGV(TAG, "Swipe " + distance + " from "
                    + (isLeftToRight ? "left to right" : "right to left"));

            if (isLeftToRight) {
                if (!isDisplayedChildFirst()) {
                    setInAnimation(getContext(), R.anim.in_from_left);
                    setOutAnimation(getContext(), R.anim.out_to_right);
                    showPrevious();
                    if (mOnPageTurnListener != null) {
                        mOnPageTurnListener.onPageTurn(getCurrentPage());
                    }
                }
            } else {
                if (!isDisplayedChildLast()) {
                    setInAnimation(getContext(), R.anim.in_from_right);
                    setOutAnimation(getContext(), R.anim.out_to_left);
                    showNext();
                    if (mOnPageTurnListener != null) {
                        mOnPageTurnListener.onPageTurn(getCurrentPage());
                    }
                }
            }
        }
        return intercept; // True if the gesture is a swipe
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;

        // Interception can only happen on ACTION_UP, so taps and short drags reach the page
        // children; ACTION_DOWN just records the start x.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFirstX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                mLastX = ev.getX();
                intercept = processMotion();
                break;
        }

        return intercept;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consume = false;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFirstX = ev.getX();
                // Consuming ACTION_DOWN makes Android deliver the rest of the gesture here,
                // including the ACTION_UP that processMotion needs.
                consume = true;
                break;
            case MotionEvent.ACTION_UP:
                mLastX = ev.getX();
                consume = processMotion();
                break;
        }
        return consume;
    }

}
