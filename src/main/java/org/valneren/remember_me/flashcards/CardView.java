/*
 * Turns a card layout into something the user can drag with a finger and classifies the drag
 * offset into a heading. Each heading change goes to the heading listener, and releasing the card
 * either hands it to the leaving listener with an exit animation or snaps it back to the middle.
 * The state set with the heading listener picks the axis: the question side (0) moves only
 * vertically, the answer side (1) only horizontally, and the finished card (2) not at all. Both
 * listeners must be set before the user touches the card, and the hosting context must be a
 * ZoomActivity. A receiver, registered after the first layout and removed on detach, re-checks the
 * scroll area whenever a zoom broadcast arrives.
 */
package org.valneren.remember_me.flashcards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.view.ZoomActivity;

/**
 * FrameLayout which listens to touches on the screen, enabling the user to slide cards in four directions
 *
 * @see android.widget.FrameLayout
 */
public class CardView extends FrameLayout {
    /**
     * Heading of the card
     */
    public static final int UNDECIDED = 0;
    /**
     * UNDECIDED means the card is being dragged but has not passed a threshold. Every value above
     * CENTER is one of the four directions, and ACTION_UP relies on that order to decide whether
     * the card leaves.
     */
    public static final int CENTER = 1;
    public static final int TOP = 2;
    public static final int RIGHT = 3;
    public static final int BOTTOM = 4;
    public static final int LEFT = 5;
    private OnHeadingChangedListener mOnHeadingChangedListener;
    private OnLeavingListener mOnLeavingListener;
    /**
     * Current heading
     */
    private int mHeading = CENTER;
    /**
     * Offset of the card
     */
    private int mPosX, mPosY;
    /**
     * Last taped point
     */
    private int mLastTouchX, mLastTouchY;
    /**
     * Set once the card is leaving; touches are ignored afterwards
     */
    private boolean mDisabled;
    /**
     * State of the card: 0 question side, 1 answer side, 2 finished
     */
    private int mState;
    /**
     * Broadcast receiver
     */
    private Receiver mReceiver = new Receiver();

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only when the scroller's first child is taller than the scroller itself. A ScrollView
     * with no child counts as not scrollable.
     */
    private boolean canScroll(ScrollView scroller) {
        View child = scroller.getChildAt(0);

        return (child != null)
                && (scroller.getHeight() < child.getHeight());
    }

    /**
     * Retrieves the end animation depending on where the card is hovering
     *
     * @return animation for leaving the screen
     */
    private Animation getEndAnimation() {
        Animation endAnim;

        // Each direction starts from the current absolute offset and moves one parent width or
        // height off screen on its own axis while the other axis returns to 0. The default case
        // snaps back from the offset to (0, 0).
        switch (mHeading) {
            case TOP:
                endAnim = new TranslateAnimation(
                        Animation.ABSOLUTE, mPosX,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.ABSOLUTE, mPosY,
                        Animation.RELATIVE_TO_PARENT, -1.0f);
                break;
            case BOTTOM:
                endAnim = new TranslateAnimation(
                        Animation.ABSOLUTE, mPosX,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.ABSOLUTE, mPosY,
                        Animation.RELATIVE_TO_PARENT, 1.0f);
                break;
            case RIGHT:
                endAnim = new TranslateAnimation(
                        Animation.ABSOLUTE, mPosX,
                        Animation.RELATIVE_TO_PARENT, 1.0f,
                        Animation.ABSOLUTE, mPosY,
                        Animation.RELATIVE_TO_PARENT, 0.0f);
                break;
            case LEFT:
                endAnim = new TranslateAnimation(
                        Animation.ABSOLUTE, mPosX,
                        Animation.RELATIVE_TO_PARENT, -1.0f,
                        Animation.ABSOLUTE, mPosY,
                        Animation.RELATIVE_TO_PARENT, 0.0f);
                break;
            default:
                endAnim = new TranslateAnimation(
                        Animation.ABSOLUTE, mPosX,
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, mPosY,
                        Animation.ABSOLUTE, 0.0f);
                break;
        }

        // The snap-back path in onTouchEvent shortens this to 100 ms.
        endAnim.setDuration(300);
        endAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        endAnim.setFillAfter(true);

        return endAnim;
    }

    /**
     * Method to notify the listener about heading changes
     */
    private void notifyHeadingChanged() {
        // Callers only reach this when the heading has actually changed, so the listener is not
        // spammed during a drag.
        mOnHeadingChangedListener.onHeadingChanged(mHeading);
    }

    private void notifyLeaving() {
        // Set before handing the card off so later touches return false at once. Nothing in this
        // class clears it, so a leaving card stays inert.
        mDisabled = true;
        mOnLeavingListener.onLeaving(mHeading, getEndAnimation());
    }

    /**
     * Shows or hides area for scrolling, based on whether the text can be
     * scrolled
     */
    private void showOrHideScrollArea() {
        ScrollView scroller = findViewById(R.id.scroller);

        // Layouts without a scroller, such as a reference card, are left untouched.
        if (scroller != null) {
            if (canScroll(scroller)) {
                findViewById(R.id.scroll_area).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.scroll_area).setVisibility(View.GONE);
            }
        }
    }

    private void updateHeading() {
        int h = UNDECIDED;

        // mState is compared with CENTER, which equals 1, so left and right are reachable only on
        // the answer side. Horizontal offsets need 100 px and vertical ones 200 px. For example,
        // state 1 with mPosX = -150 gives LEFT, state 0 with mPosY = 250 gives BOTTOM, and mPosY =
        // 150 gives UNDECIDED.
        if (mState == CENTER && mPosX < -100)
            h = LEFT;
        else if (mState == CENTER && mPosX > 100)
            h = RIGHT;
        else if (mPosY < -200)
            h = TOP;
        else if (mPosY > 200)
            h = BOTTOM;

        if (h != mHeading) {
            mHeading = h;
            notifyHeadingChanged();
        }
    }

    private void updatePosition() {
        LayoutParams layout = (FrameLayout.LayoutParams) getLayoutParams();

        // Shifts the frame on all sides by the offset so its size is kept. For example, mPosX =
        // 120 gives a left margin of 120 and a right margin of -120. This commits the drag offset
        // into the layout, where the zero-duration animations only moved it visually.
        layout.topMargin = mPosY;
        layout.rightMargin = -mPosX;
        layout.bottomMargin = -mPosY;
        layout.leftMargin = mPosX;

        setLayoutParams(layout);
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // only as needed
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeGlobalOnLayoutListener(
                                this);
                        showOrHideScrollArea();
                        mReceiver.register();
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        mReceiver.unregister();

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View scrolling = findViewById(R.id.scroll_area);

        // True steals the touch for dragging when there is no scroll area, the area is hidden, or
        // the touch lands left of it. Touches on the visible scroll strip go to the children, so
        // the text can scroll instead.
        return scrolling == null
                || scrolling.getVisibility() == View.GONE
                || ev.getX() < scrolling.getLeft();
    }

    /**
     * Moves the card with the finger; ignored once the card is leaving
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        if (mDisabled)
            return false;

        // ignore touch events while zooming
        if (((ZoomActivity) getContext()).isZooming())
            return false;

        int action = pEvent.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = (int) pEvent.getRawX();
                mLastTouchY = (int) pEvent.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) pEvent.getRawX();
                int y = (int) pEvent.getRawY();
                // When no previous point was recorded (both zero), the move only records its
                // position, so the first delta is not measured from the screen origin.
                if (mLastTouchX != 0 || mLastTouchY != 0) {

                    // answer side moves horizontally, question side vertically
                    int dx = (mState == 1) ? x - mLastTouchX : 0;
                    int dy = (mState == 0) ? y - mLastTouchY : 0;
                    // A zero-duration, fill-after translation moves the card visually without a
                    // relayout. The real offset is kept in mPosX and mPosY.
                    Animation move = new TranslateAnimation(
                            Animation.ABSOLUTE, mPosX, Animation.ABSOLUTE, mPosX
                            + dx, Animation.ABSOLUTE, mPosY,
                            Animation.ABSOLUTE, mPosY + dy);
                    move.setDuration(0);
                    move.setFillAfter(true);

                    startAnimation(move);
                    mPosX += dx;
                    mPosY += dy;

                    // A finished card never changes heading, so its listener gets no highlights.
                    if (mState != 2)
                        updateHeading();
                }
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            case MotionEvent.ACTION_UP:
                // A direction heading makes the card leave. UNDECIDED or CENTER plays the short
                // snap-back and resets the offset.
                if (mHeading > CENTER) {
                    updatePosition();
                    notifyLeaving();
                } else {
                    Animation end = getEndAnimation();
                    end.setDuration(100);
                    startAnimation(end);

                    mPosX = 0;
                    mPosY = 0;
                }

                // The heading returns to CENTER after every release, so the listener can fade its
                // marks. A leaving card has already passed its real heading to onLeaving at this
                // point.
                if (mHeading != CENTER) {
                    mHeading = CENTER;
                    notifyHeadingChanged();
                }
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Sets the heading listener and the state of the card
     */
    public void setOnHeadingChangedListener(OnHeadingChangedListener listener,
                                            int state) {
        // The state chooses the drag axis and whether left or right can be reached. It uses the
        // same values as the state comment above: 0 question, 1 answer, 2 finished.
        mOnHeadingChangedListener = listener;
        mState = state;
    }

    public void setOnLeavingListener(OnLeavingListener listener) {
        mOnLeavingListener = listener;
    }

    /**
     * Receiver to register, unregister and react to zoom broadcasts
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            // Any other action is ignored. Only zoom changes can alter whether the text overflows
            // the scroller.
            if (action.equalsIgnoreCase(Broadcast.ACTION_ZOOMED)) {
                showOrHideScrollArea();
            }
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Broadcast.ACTION_ZOOMED);

            Broadcast.register(this, filter);
        }

        public void unregister() {
            Broadcast.unregister(this);
        }

    }

    public interface OnHeadingChangedListener {
        void onHeadingChanged(int newHeading);
    }

    /**
     * Listener usually called as soon as the user releases touchscreen, after
     * moving a card
     */
    public interface OnLeavingListener {
        /**
         * Receives the heading the card left in and an exit animation that starts from the card's
         * current offset.
         */
        void onLeaving(int heading, Animation animation);
    }

}
