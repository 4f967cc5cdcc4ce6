package dk.zalnonia.telnet;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

// Horizontal key banner: lays its children out in a row and scrolls them
// by a whole number of elements when the user drags sideways.
public class layoutwrap extends ViewGroup {

	/**
	 * Height from the last onMeasure, returned by gethoejde.
	 */
	private int husk = 0;
	
	public final int gethoejde()
	{
		return husk; 
	}
	
	
	
	
	// use for timed refresh...
	
	
	 private int mInterval = 100; // refresh interval in milliseconds
	  private Handler mHandler = null;	
	  private boolean DEBUG = false;

	 
	  
	  /**
	   * 9999 means no ACTION_DOWN has been seen yet.
	   */
	  private float start_x_down = 9999;
	  private int  start_offset =0;
	  private float one_element_width=1; // width of 1 element
	  private int x_offset = 0;
	  private int new_x_offset = 0; // new offset
	  private int x_offset_max = 200;   // largest allowed offset, updated in onLayout
	  
	  /**
	   * Every 100 ms, moves x_offset a quarter of the remaining gap toward new_x_offset. Going
	   * from 0 to 8 gives 2, 3, 4, 5, then a snap to 8 once the gap is under 4 and the quarter
	   * truncates to 0.
	   */
	  Runnable mStatusChecker = new Runnable() {
	        @Override 
	        public void run() {
	            try {
	            	
	            	if ( DEBUG ) Log.e("layout","timeout " + x_offset + " " + new_x_offset);
	            	
	            	if ( x_offset != new_x_offset )
	            	{
	            		
	            		int speed = (new_x_offset-x_offset)/4;
	            		if ( speed == 0 ) 
	            			x_offset = new_x_offset;
	            		else
	            			x_offset = x_offset + speed;
	            		
	            		requestLayout();
	            	}
	            } finally {
	                // 100% guarantee that this always happens, even if
	                // your update method throws an exception
	                mHandler.postDelayed(mStatusChecker, mInterval);
	            }
	        }
	    };

	

	    void startRepeatingTask() {
	    	if ( mHandler == null )  mHandler = new Handler();
	    	// The first step runs at once. Each step then reposts itself until stopRepeatingTask.
	    	mStatusChecker.run(); 
	    }

	    void stopRepeatingTask() {
	        if ( mHandler != null ) mHandler.removeCallbacks(mStatusChecker);
	        // Cleared so the next startRepeatingTask creates a fresh Handler.
	        mHandler = null;
	    }

	    
	   public final void set_mother( MySessionActivity m)
		{
		   mother = m;
		   
		}
		
	   private MySessionActivity mother;

	

	public layoutwrap(Context context)
	{
	   super(context);
	}

	public layoutwrap(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    
	   
	}

	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent me) {
		
	    int action = me.getAction();

	    // UP and CANCEL fall into this empty branch, so they change nothing here.
	    if ( action == android.view.MotionEvent.ACTION_CANCEL ||
	    		action  == android.view.MotionEvent.ACTION_UP )
	    {
	    } else {
	    	
	    	if ( DEBUG ) Log.e("layout","ACTION " + action );
	    
			 switch ( action ) {
			   
			         case android.view.MotionEvent.ACTION_DOWN:
			         	if ( DEBUG ) Log.e("layout","ACTION_DOWN");
			   		
			         	start_x_down = me.getX();
			         	start_offset = x_offset;
			         	
			             break;
			         case android.view.MotionEvent.ACTION_MOVE:
			             
			        	 if ( DEBUG ) Log.e("layout","layoutwrap ACTION_MOVE " + me.getY());
			             
			        	 //  close toolbar if we have UP movement
			        	 if ( mother != null )
			        	 {  if ( me.getY() < 0 )  mother.close_keybanner();
			        	 }
			         	
			         	
			         	
			         	// A move with no recorded down has no start point to measure from.
			         	if ( start_x_down == 9999 ) return false;
			            			         	
			         	
			        	 float cfactor = 1.0f;
			        	 
					
							// Factors are Low 1, Normal 2, High 4. Any other value gets 2.
							if (myconfig.param_banner_speed.equals("Low")) {
								cfactor = 1;
							} else
								cfactor = 2.0f;
							
							if (myconfig.param_banner_speed.equals("Normal")) {
								cfactor = 2.0f;
							}
							if (myconfig.param_banner_speed.equals("High")) {
								cfactor = 4.0f;
							}
							
			        	 // Dragging left gives a positive xdiff and scrolls forward. A 150 px drag
			        	 // at Normal is 300 px, which is 3 elements when an element is 100 px
			        	 // wide.
			        	 float xdiff = (start_x_down - me.getX() ) * cfactor;
			        	 
			        	 
			        	 if (DEBUG) Log.e("jan","xdiff " + xdiff + "  " + one_element_width);
			        	 
			        	 
			        	 // one_element_width is set in onLayout. This guards the division below.
			        	 if ( one_element_width == 0 ) return false;
			        	 
			        	 
			                // The cast truncates toward zero, so partial elements are dropped.
			                int elementer = (int)( xdiff / one_element_width );
			                
			                elementer = start_offset + elementer;
			                if ( elementer < 0 ) elementer = 0;
			                // x_offset_max is applied last. With fewer than four children it is
			                // negative, so the result can be negative and every child is then laid
			                // out.
			                if ( elementer > x_offset_max ) elementer = x_offset_max;
			                
			                new_x_offset = elementer;
			                
			                 break;
			         case android.view.MotionEvent.ACTION_UP:
			         	if ( DEBUG ) Log.e("layout","ACTION_UP");
			   		 
			         start_x_down = 9999; // reset
			             break;
			   
			 }   
	    }
	    
	    // Always false, so children keep getting their touches. This view only watches the
	    // gesture.
	    return false;
	}
	
	
	
	
	
	//layout params
	
	public class LayoutParams extends ViewGroup.LayoutParams {

		public final int horizontal_spacing ;
		public final int vertical_spacing ;

		

	     public LayoutParams(int horizontal_spacing, int vertical_spacing) {
	    	
	    	 // Width and height are zero. onMeasure and onLayout use only the spacing fields.
	    	 super(0, 0);
	    	 
			 if ( myconfig.is_tablet ) 
	         {    
	        	 
	                this.horizontal_spacing = horizontal_spacing;
	                this.vertical_spacing = vertical_spacing;
	         }
			 else 
				 {
					 this.horizontal_spacing = horizontal_spacing;
					 this.vertical_spacing = vertical_spacing;
				 }
	         
	    	 
	     }
	}

	

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    //The first thing we do here is calculate the available
	    //size for child views.
	    int widthPadding = getPaddingLeft() + getPaddingRight();
	    int heightPadding = getPaddingTop() + getPaddingBottom();

	    int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
	    int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

	    //The next two variables are used to return the final size
	    int maxChildWidth = 0;
	    int maxChildHeight = 0;

	    int verticalMode = MeasureSpec.getMode(heightMeasureSpec);

	    //Flow logic for determining how many views there are per line
	    int childCount = getChildCount();
	    int horizontalOffset = getPaddingLeft();
	    int verticalOffset   = getPaddingTop();
	    
	    View child;
	    LayoutParams lp;
	    int childWidth;
	    int childHeight;
	    
	    for (int i = 0; i < childCount; i++) {
	        child = getChildAt(i);
	        if (child.getVisibility() == GONE) continue;
	
	        lp = (LayoutParams)child.getLayoutParams();
	        
	        //Measure the child.
	        child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
	        childWidth   = child.getMeasuredWidth();
	        childHeight = child.getMeasuredHeight();
	
	        // The banner height is the tallest child plus its vertical spacing.
	        maxChildHeight = Math.max(maxChildHeight, (childHeight + lp.vertical_spacing));
	
	        //Wrap the layout
	        if (horizontalOffset + childWidth > availableWidth) {
	            horizontalOffset = getPaddingLeft();
	        }
	
	        //Provide a buffer between each view in the flow
	        horizontalOffset += (childWidth + lp.horizontal_spacing);
	    }
	    
	    // The width always takes all available space, whatever the children need.
	    maxChildWidth = availableWidth;
	    
	    setMeasuredDimension(maxChildWidth, maxChildHeight);
	    
	    
	    husk = maxChildHeight; 
	    
	}


	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
	    return new LayoutParams(1, 1);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// onMeasure and onLayout cast every child's params to this class, so only it is accepted.
		if (p instanceof LayoutParams) {
		    return true;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean p_changed, int l, int t, int r, int b) {
	    // Children before x_offset are moved off screen, the rest are placed in a row.

	    int count = getChildCount();

	    //Get some padding
	    int x = getPaddingLeft();
	    int y = getPaddingTop();

	    View child;
	    LayoutParams lp;
	    int width;
	    int height;

	    if ( DEBUG ) Log.e("layout","onLayout event xoffset = " + x_offset + " " + count);
	    
	    
	    
	    
	    for (int i = 0; i < count; i++) {

	        child  = getChildAt(i);
	        
	        if (child.getVisibility() == GONE) continue;

	        width  = child.getMeasuredWidth();
	        height = child.getMeasuredHeight();
	        lp = (LayoutParams)child.getLayoutParams();

	        
	        // Children scrolled past are parked at x 9999, outside the visible row. The rest start
	        // at the left padding.
	        if ( i < x_offset ) 
	        {
	        	 child.layout(9999,y,9999+ width, y + height);
	        }
	        else
	        {
	        
		        //We place the view at the current x, y position
		        child.layout(x, y, x + width, y + height);
		        //Now we need to add horizontal_spacing and the views width to the x-position.
		        //This way, our next view will know where to start.
		        x += (lp.horizontal_spacing + width);
		        // Taken from the last laid-out child, so all keys are assumed to have equal width.
		        one_element_width = (lp.horizontal_spacing + width);
	        }
	        
	        
	    }
	    
	    // Scrolling stops with at least four children still in view.
	    x_offset_max = count - 4;  // hvor mange knaper vil vi lade være sidst
	}

	}
