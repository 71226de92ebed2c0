/*
 * Draws a square watch mock-up: a background image showing either a disconnected frame or a watch
 * face, with a WatchViewFlipper of pages placed inside the face and a row of page bulbs below it.
 * The side length comes first from the display width and later from the layout bounds, and every
 * child rectangle is derived from fixed percentages of that side. Both children stay invisible
 * until setConnected(true). Page changes flow both ways: setCurrentPage pushes a page into the
 * flipper, and swipes inside the flipper come back through onPageTurn, which updates the bulbs and
 * forwards to the listener set by setOnPageTurnListener.
 */
package com.dravolor.mwm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravolor.mwm.R;
import com.dravolor.util.LogUtils;
import com.dravolor.util.Utils;

public class WatchView extends ViewGroup implements WatchViewFlipper.OnPageTurnListener {

    private static final String TAG = LogUtils.makeLogTag(WatchView.class);

    private DisplayMetrics mDisplayMetrics;
    private WatchViewFlipper mFlipper;
    private LinearLayout mPageIndicator;
    private Context mContext;
    private boolean mIsConnected = false;
    /**
     * Side length in pixels of the square view; it starts as the display width so onMeasure has a
     * value before the first layout, then onLayout replaces it with the laid-out width.
     */
    int mSize;

    public WatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Place the initial "disconnected" background.
        setBackgroundDrawable(
                decodeBitmap(mContext, R.drawable.watch_frame_not_connected));

        // The default display's metrics are read only to seed mSize from its width.
        mDisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(mDisplayMetrics);

        mSize = mDisplayMetrics.widthPixels;

        // The flipper loads its pages in its own constructor; it and the indicator are added here
        // and stay invisible until setConnected(true).
        mFlipper = new WatchViewFlipper(context, null);
        addView(mFlipper); // Hidden initially
        mFlipper.setVisibility(View.INVISIBLE);

        mPageIndicator = createPageIndicator();
        addView(mPageIndicator); // Hidden initially
        mPageIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Inflates the page_indicator layout into a fresh LinearLayout; setPageIndicatorActive later
     * finds its bulbs by the ids page0 to page3.
     */
    private LinearLayout createPageIndicator() {
        LinearLayout layout = new LinearLayout(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_indicator, layout);
        return layout;
    }

    /**
     * Lights the bulb for a page from 0 to 3 and unlights the other three; any other value leaves
     * all bulbs as they were. Each case sets every bulb, so the result does not depend on which
     * bulb was lit before.
     */
    private void setPageIndicatorActive(int page) {
        switch (page) {
            case 0:
                ImageView bulb = (ImageView) mPageIndicator.findViewById(R.id.page0);
                bulb.setBackgroundResource(R.drawable.bulb_lit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page1);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page2);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page3);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                break;
            case 1:
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page1);
                bulb.setBackgroundResource(R.drawable.bulb_lit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page0);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page2);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page3);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                break;
            case 2:
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page2);
                bulb.setBackgroundResource(R.drawable.bulb_lit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page0);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page1);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page3);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                break;
            case 3:
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page3);
                bulb.setBackgroundResource(R.drawable.bulb_lit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page0);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page1);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                bulb = (ImageView) mPageIndicator.findViewById(R.id.page2);
                bulb.setBackgroundResource(R.drawable.bulb_unlit);
                break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The side is recomputed from the bounds on each layout pass; the flipper is then placed
        // in the face rectangle from getTopLeft and getChildSize, and the indicator is centered
        // horizontally under it.
        mSize = r - Math.abs(l);
        Point p = getTopLeft();
        mFlipper.layout(p.x, p.y, p.x + getChildSize(),
                p.y + getChildSize()); // Place the watch face

        // A spec of 0 means UNSPECIFIED with size 0, so the indicator reports the natural size of
        // its inflated layout; onMeasure never measures it, so this is where its measured size is
        // set.
        mPageIndicator.measure(0, 0); // Compute the size from the xml layout
        // Vertically the indicator is centered a quarter of the way down the gap between the face
        // bottom and the view bottom. With mSize 1000: top-left (170, 180), child size 660, gap
        // 1000 - 180 - 660 = 160, center y = 40 + 840 = 880, center x = 170 + 330 = 500, so a bulb
        // row h pixels tall spans 880 - h/2 - 1 to 880 + h/2 + 1.
        mPageIndicator.layout(
                p.x + getChildSize() / 2 - mPageIndicator.getMeasuredWidth() / 2,
                (mSize - p.y - getChildSize()) / 4 + p.y + getChildSize()
                        - mPageIndicator.getMeasuredHeight() / 2 - 1, // Ad hoc Pixel value
                p.x + getChildSize() / 2 + mPageIndicator.getMeasuredWidth() / 2,
                (mSize - p.y - getChildSize()) / 4 + p.y + getChildSize()
                        + mPageIndicator.getMeasuredHeight() / 2 + 1); // Ad hoc Pixel value
    }

    /**
     * Top-left corner of the face area: 17% of the side across and 18% down, truncated to int;
     * with mSize 1000 this is (170, 180).
     */
    private Point getTopLeft() {
        // The corners in pixels of the rectangle that wraps the watch face image
        // with respect to the watch size
        // TODO there is probably a correct way to do this, fix me!
        Point p = new Point((int) (mSize / 100.0 * 17), (int) (mSize / 100.0 * 18)); // in
                                                                                     // px
        return p;
    }

    /**
     * Bottom-right corner: 83% across and 84% down, so both corners sit one percent further down
     * than across; with mSize 1000 this is (830, 840).
     */
    private Point getBottomRight() {
        // The corners in pixels of the rectangle that wraps the watch face image
        // with respect to the watch size
        // TODO there is probably a correct way to do this, fix me!
        Point p = new Point((int) (float) (mSize / 100.0 * 83),
                (int) (float) (mSize / 100.0 * 84)); // in px
        return p;
    }

    /**
     * Width of the face area, used for both width and height of the flipper so it stays square;
     * with mSize 1000 it is 830 - 170 = 660.
     */
    private int getChildSize() {
        Point pTopLeft = getTopLeft();
        Point pBottomRight = getBottomRight();
        int diff = pBottomRight.x - pTopLeft.x;
        return diff;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always takes an mSize-by-mSize square, then forces the
        // flipper to exactly the face size so its pages match the rectangle onLayout gives it.
        setMeasuredDimension(mSize, mSize);
        mFlipper.measure(
                MeasureSpec.makeMeasureSpec(getChildSize(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getChildSize(), MeasureSpec.EXACTLY));
    }

    /**
     * Acts only when the state changes, so repeated calls do not decode the background again.
     * Connecting swaps in the decoded face background and shows both children; disconnecting
     * restores the frame resource and hides them.
     */
    public void setConnected(boolean connected) {
        if (mIsConnected != connected) {
            mIsConnected = connected;
            // Toggle the background
            if (mIsConnected) {
                setBackgroundDrawable(
                        decodeBitmap(mContext, R.drawable.watch_face_bg));
                mFlipper.setVisibility(View.VISIBLE);
                mPageIndicator.setVisibility(View.VISIBLE);
            } else {
                setBackgroundResource(R.drawable.watch_frame_not_connected);
                mFlipper.setVisibility(View.INVISIBLE);
                mPageIndicator.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Starts the flipper's content observation, which also reloads its pages; pair each call with
     * contentObservationStop.
     */
    public void contentObservationStart() {
        mFlipper.contentObservationStart();

    }

    public void contentObservationStop() {
        mFlipper.contentObservationStop();
    }

    private WatchViewFlipper.OnPageTurnListener mOnPageTurnListener;

    /**
     * Also registers this view as the flipper's listener, so swipes reach onPageTurn only once
     * this has been called.
     */
    public void setOnPageTurnListener(WatchViewFlipper.OnPageTurnListener listener) {
        mOnPageTurnListener = listener;
        // Make sure observe the flipper page changes
        mFlipper.setOnPageTurnListener(this);
    }

    /**
     * Moves to the given page without notifying the listener, because the flipper's setCurrentPage
     * sets the displayed child directly. Any page other than 0 slides in from the right and page 0
     * slides in from the left, matching the flipper's swipe animations.
     */
    public void setCurrentPage(int page) {
        setPageIndicatorActive(page);
        if (page != 0) {
            mFlipper.setInAnimation(mContext, R.anim.in_from_right);
            mFlipper.setOutAnimation(mContext, R.anim.out_to_left);
        } else {
            mFlipper.setInAnimation(mContext, R.anim.in_from_left);
            mFlipper.setOutAnimation(mContext, R.anim.out_to_right);
        }
        mFlipper.setCurrentPage(page);
    }

    @Override
    public void onPageTurn(int newPage) {
        setPageIndicatorActive(newPage);
        mOnPageTurnListener.onPageTurn(newPage);

    }

    /**
     * Decodes a resource in two passes: the bounds-only pass with inJustDecodeBounds returns null
     * and fills just outWidth and outHeight, which go to Utils.resizeBitmap for an inSampleSize;
     * the second pass then decodes the pixels at that sample size. The result is wrapped in a
     * BitmapDrawable built with the context's resources.
     */
    protected static Drawable decodeBitmap(Context context, int resourceId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, opts);
        if (bitmap == null) {
            final int height = opts.outHeight;
            final int width = opts.outWidth;
            opts.inSampleSize = Utils.resizeBitmap(opts, width, height);
            LogUtils.LOGD("MW_MainActivity", "Resize factor is: " + opts.inSampleSize);
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId,
                    opts);
        }
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        return drawable;
    }
}
