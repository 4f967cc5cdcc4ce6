/*
 * Shows its children as a horizontally scrollable row: the first x_offset children are parked off
 * screen, and the rest are placed left to right from the left padding. Horizontal drags seen in
 * onInterceptTouchEvent set a target offset counted in whole children. A Handler task started by
 * startRepeatingTask then moves x_offset toward that target every mInterval ms and calls
 * requestLayout after each step. onLayout feeds back one_element_width and x_offset_max, which the
 * next drag uses to turn pixels into children and to clamp the target. onMeasure sizes the view as
 * if the children wrapped into lines.
 */
package dk.zalnonia.telnet;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class layoutwrap2 extends ViewGroup {
    /**
     * Largest measured child height plus vertical_spacing over all visible children, from the last
     * onMeasure; stays 0 until the first measure.
     */
    private int husk=0 ;
    private int mInterval=100;  // how much is the screen updated
    private Handler mHandler=null;  // do we have a timer
   private boolean DEBUG=false;
   private MySessionActivity mother ;
   /**
    * 9999 is a sentinel meaning no ACTION_DOWN has been seen, and ACTION_MOVE is ignored while it
    * holds.
    */
   private float start_x_down=9999;
   /**
    * Offset at the time of the down event, so each drag is measured from where it began and not
    * from the eased position.
    */
   private int start_offset=0;
   /**
    * Width plus horizontal spacing of the last child placed in onLayout; the start value of 1
    * makes a drag before the first layout count raw pixels.
    */
   private float one_element_width=1;
   private int x_offset=0; // how is the current offset
    private int new_x_offset=0; // offset requiered by slide
    /**
     * Upper clamp for the drag target, rewritten by every onLayout.
     */
    private int x_offset_max=200;

    public layoutwrap2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public layoutwrap2(Context context) {
        super(context);
    }

    public final int gethoejde()
    {
    return husk ; // hojde af banneret til 2 linjers
    }


    /**
     * Easing step: x_offset moves a quarter of the remaining gap per tick, and snaps once integer
     * division gives 0, e.g. 0 toward 10 goes 2, 4, 5, 6, 7, then 10.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                if (DEBUG)                    Log.e("layout","timeout "+x_offset+" "+new_x_offset);
                if (x_offset != new_x_offset)
                {
                    int xdiff= (new_x_offset-x_offset)/4;
                    if (xdiff==0)
                        x_offset=new_x_offset ;
                        else
                        x_offset+=xdiff;
                    requestLayout();
                }


            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * The no-argument Handler binds to the calling thread's Looper, so call this from the UI
     * thread; each call runs one step at once and posts its own repeating callback.
     */
    void startRepeatingTask() {
        if (mHandler==null) // only one held
        mHandler = new Handler();
        mStatusChecker.run();
    }

    /**
     * removeCallbacks drops every pending post of the runnable, and clearing mHandler lets the
     * next start create a fresh one.
     */
    void stopRepeatingTask() {
        if (mHandler!=null)
        mHandler.removeCallbacks(mStatusChecker);
        mHandler=null;
    }
    /**
     * Without a mother, an upward drag does not close the banner.
     */
    public final void set_mother(MySessionActivity act)
    {   mother=act ;
    }
    /**
     * Always returns false, so the children keep receiving the gesture while this view only
     * watches it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // Up and cancel are skipped, so start_x_down keeps its value until the next ACTION_DOWN
        // replaces it.
        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
        } else {


            if (DEBUG)        Log.e("layout", "ACTION " + action);

            switch (action) {

                case MotionEvent.ACTION_DOWN: {
                    if (DEBUG)      Log.e("layout", "ACTION_DOWN");
                    start_x_down = ev.getX();
                    start_offset = x_offset;

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (DEBUG)     Log.e("layout", "ACTION_UP");
                    start_x_down=9999 ;

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (DEBUG)        Log.e("layout", "layoutwrap ACTION_MOVE "+ev.getY());

                    if (mother!=null)
                    {
                        // A negative y means the pointer has moved above this view's top edge.
                        if (ev.getY()<0)
                        {
                            mother.close_keybanner();
                        }
                    }
                    if (start_x_down==9999)
                    {; // no down event
                        return false ;
                    }

                    // Any other configured speed keeps the default multiplier of 2.
                    float spped=2 ;
                    if (myconfig.param_banner_speed.equals("Low"))      spped=1;
                    if (myconfig.param_banner_speed.equals("Normal"))      spped=2;
                    if (myconfig.param_banner_speed.equals("High"))      spped=4;
                    
                    // Dragging left gives a positive difference and scrolls forward, e.g. down at
                    // 300, now at 200, Normal speed gives 200 pixels.
                    float xdiff = (start_x_down - ev.getX())*spped;

                    if (DEBUG) Log.e("debugtag","xdiff "+xdiff+"  "+one_element_width) ;
                    // Guards the division below.
                    if (one_element_width==0)
                        return  false ;
                    
                    // The cast truncates toward zero, e.g. 200 pixels over a 50-pixel element adds
                    // 4 to start_offset, while 49 pixels adds nothing.
                    int x_offset_new = start_offset + (int) (xdiff / one_element_width); 
                    if (x_offset_new<0)
                        x_offset_new=0 ;

                    // The upper clamp runs last, so a negative maximum overrides the clamp at 0.
                    if (x_offset_new>x_offset_max)
                        x_offset_new=x_offset_max;

                    new_x_offset=x_offset_new ; // new x offset
                        
                    break;
                }
            }
        }

        return false  ;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
// calculation of view size
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int numChildren = getChildCount();



        int height = getPaddingTop();

        int currentWidth = getPaddingLeft();
        int currentHeight = getPaddingTop();

        boolean newLine = false;
        int lineHeight = 0;

        for (int i = 0; i < numChildren; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Each child may take up to the content width, and height passes through unchanged
                // only when the parent leaves it unspecified.
                child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));

                int childWidth = child.getMeasuredWidth();

                int childHeight = child.getMeasuredHeight()+lp.vertical_spacing;
                // lineHeight is never reset per line, so every wrap advances by the tallest child
                // seen so far.
                lineHeight = Math.max(lineHeight, childHeight);

                // A child that does not fit moves to a new line, e.g. width 300 with 120-pixel
                // children and spacing 1 puts the third child on line two, since 241 plus 120
                // exceeds 300.
                if (currentWidth + childWidth > widthSize) {
                    newLine = true;
                } else {
                    newLine = false;
                }

                if (newLine) {
                    currentWidth = getPaddingLeft();
                    currentHeight += lineHeight;
                }

                currentWidth += childWidth + lp.horizontal_spacing;
            }
        }


        height = currentHeight + lineHeight;

        // Width always takes the full spec size, and the computed height is used only for an
        // unspecified height spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? height + getPaddingBottom() : MeasureSpec.getSize(heightMeasureSpec));
        // Read through gethoejde.
        husk=lineHeight;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default spacing is 1 pixel each way; the children are sized by their measure specs, not
        // by these parameters.
        return new LayoutParams(1, 1);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // onMeasure and onLayout cast every child's parameters to this type, so other types are
        // rejected here.
        return p instanceof LayoutParams;
    }

    /**
     * Non-static inner class, so instances need an enclosing layoutwrap2.
     */
    public class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontal_spacing;
        public final int vertical_spacing;
        /**
         * Constructs a new LayoutParams object
         *
         * @param horizontal_spacing Pixels between items horizontally
         * @param vertical_spacing Pixels between items vertically
         */
        public LayoutParams(int horizontal_spacing, int vertical_spacing) {
            super(0, 0);
            // Both branches store the given spacings unchanged.
            if (myconfig.is_tablet) {
                this.horizontal_spacing = horizontal_spacing;
                this.vertical_spacing = vertical_spacing;
            } else {
                this.horizontal_spacing = horizontal_spacing;
                this.vertical_spacing = vertical_spacing;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int numChildren = getChildCount();


        int left = getPaddingLeft();
        int top = getPaddingTop();

        if (DEBUG) Log.e("layout","onLayout event xoffset = "+x_offset+ " "+numChildren);
        // Index i also counts GONE children when it is compared with x_offset. After the loop,
        // x_offset_max becomes the child count minus four, so drags stop when four children
        // remain; with fewer than four children it is negative.
        for (int i = 0; i < numChildren; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {

                //Set the width of this view
                int childWidth = child.getMeasuredWidth();
                //Set the height of this view
                int childHeight = child.getMeasuredHeight();

                LayoutParams lp = (LayoutParams) child.getLayoutParams();


                // Children before the offset are placed at x 9999, keeping their size, so they
                // fall outside the visible area.
                if (i<x_offset) {
                    // scrolled out: place off screen
                    childWidth = 9999 + childWidth;
                    child.layout(9999,top,childWidth, top + childHeight);
                }
                else
                { // normal layout
                    // Every shown child gets the same top, so children sit in one row here,
                    // whatever lines onMeasure assumed.
                    child.layout(left, top, left + childWidth, top + childHeight);
                    left = left + childWidth + lp.horizontal_spacing;
                    one_element_width=(childWidth + lp.horizontal_spacing) ;

                }
            }
        }
// how many elements are there ?
        x_offset_max=numChildren-4 ;
    }

}
