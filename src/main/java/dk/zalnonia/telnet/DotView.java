/*
 * Shows a terminal screen held in a cell buffer (vram) and lets the user move around it by touch.
 * localdraw renders each cell's text, colors, attributes, cursor and line graphics onto
 * xvt.mycanvas, plus a status line. onDraw scales part of myconfig.realbmp into the view:
 * zoom_factor is bitmap pixels per view pixel, x_offset and y_offset give the top-left source
 * pixel, and extra_y is a top margin. onTouch turns gestures into panning, pinch zoom, a
 * long-press that moves the top margin, scroll-back steps, taps on function-key labels and
 * clipboard positions, and it also handles physical mouse buttons. Touch code may push zoom and
 * offsets out of range, because check_zoom clamps them on every draw before they are used.
 */
package dk.zalnonia.telnet;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The constructor registers the view as its own touch listener, so every touch goes through
 * onTouch, which returns true and consumes the event.
 */
public class DotView extends View implements View.OnTouchListener {

    public boolean show_keyboard_flag2 = false;
    public int keyboard_height = 0;
    private int last_cursor_y = 0;
    /**
     * localdraw sets this; while it is true, onDraw calls localdraw again before each blit, so
     * every invalidate re-renders all cells and a change in telnet_main.blink_mode shows on the
     * next draw.
     */
    public boolean has_blink = false;

    public boolean clear_window = false;

    // Scroll position of screen
    public int y_offset = 0;
    /**
     * Both offsets are in bitmap pixels and mark the top-left source pixel of the blit; check_zoom
     * pulls them back into 0 up to the bitmap size minus the visible span.
     */
    public int x_offset = 0;

    /**
     * Top margin in view pixels; the blit and the touch-to-cell mapping are both shifted down by
     * it. The long-press drag keeps it within 0..height/2, and check_zoom subtracts it from the
     * height available for the screen.
     */
    public int extra_y = 0;

    /**
     * Bitmap pixels per view pixel, so larger values shrink the text, because the destination
     * rectangle in onDraw is the source size divided by it. The constructor replaces this start
     * value with 5, pinch zoom keeps it at 0.25 or more, and check_zoom lowers it so the view
     * never spans more than the bitmap.
     */
    public float zoom_factor = 8;

    /**
     * Holds from a single-finger down until panning moves an offset by more than 10 pixels; a long
     * press can start dragging the top margin only while it holds.
     */
    private boolean extra_y_mode = false;
    /**
     * Set once a long press starts moving the margin. It stops the tap action on release, makes
     * onDraw paint the R.drawable.opned marker, and is cleared when the finger lifts.
     */
    private boolean extra_y_dragging = false;

    /**
     * Horizontal spare width in view pixels, recomputed in onDraw. Half of it is the left margin
     * of the blit, and the touch code subtracts the same half when mapping a finger to a column.
     */
    private int extra = 0;

    public boolean show_keyboard_flag = false;

    /**
     * Multiplier from finger movement to offset change while panning. The constructor sets 0.5, 1
     * or 2 for the Low, Normal and High scroll speeds; any other setting keeps 20.
     */
    private float speed_hop = 20;

    private float zoom_factor_last = 0;

    /**
     * NONE, DRAG or ZOOM; set on finger down, reset to NONE on finger up, and it decides what
     * ACTION_MOVE does.
     */
    int mode = NONE;

    /**
     * Last finger position seen while panning; each move applies only the change since this point
     * and then moves the point to the finger.
     */
    PointF start = new PointF();
    /**
     * Where the current touch began, in view pixels, used by the tap and long-press distance
     * tests. A pinch sets it to (0,0), so the tap test on release then passes only near the view's
     * top-left corner.
     */
    PointF downstart = new PointF();
    PointF mid = new PointF();

    /**
     * Finger spacing at the previous zoom step; each step scales by the change since then, so the
     * zoom follows the fingers step by step.
     */
    float oldDist = 1f;

    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    /**
     * Event time of the single-finger down, in milliseconds; zero while no press is in progress,
     * which turns off the long-press test.
     */
    long lastdragtime = 0;
    /**
     * Time and bitmap position of the last tap that did not hit a function-key label; a further
     * tap within 450 ms of it is ignored.
     */
    long lastclicktime = 0;
    int lastclickx1 = 0, lastclicky1 = 0;

    /**
     * True between a primary mouse button press that started clipboard mode and its release.
     */
    public boolean real_mouse_left_down = false;
    /**
     * Set when a primary press ends clipboard mode, so the matching up event is consumed without
     * tap handling.
     */
    public boolean ignore_next_mouse_up = false;
    /**
     * Volatile, so a value set on any thread is seen by onDraw, which clears it.
     */
    public volatile boolean paint_update_flag = false;

    /**
     * Destination (r_til) and source (r_fra) rectangles of the blit, kept as fields and reset on
     * each frame so that onDraw allocates no Rect.
     */
    Rect r_til = new Rect(0, 0, 0, 0);
    Rect r_fra = new Rect(0, 0, 0, 0);

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    GestureDetector gestureScanner;

    /**
     * The constructor stores the same svt object in both xvt and vt.
     */
    private tnvt xvt;
    private tnvid vram;
    private tnvt vt;
    private MySessionActivity telnet_main;

    /**
     * Takes the cell buffer and terminal used for all drawing, and the activity that supplies the
     * action bar, clipboard mode, the menu and function keys.
     */
    public DotView(Context context, tnvid svram, tnvt svt, MySessionActivity telnet_main) {
        super(context);
        xvt = svt;
        vram = svram;
        vt = svt;
        this.telnet_main = telnet_main;
        setOnTouchListener(this);

        // Start zoom; check_zoom may lower it on the first draw.
        zoom_factor = 5;

        if (myconfig.param_scroll_speed.equals("Low"))
            speed_hop = .5f;
        if (myconfig.param_scroll_speed.equals("Normal"))
            speed_hop = 1f;
        if (myconfig.param_scroll_speed.equals("High"))
            speed_hop = 2f;

        if (!myconfig.fxx_offset)
            extra_y = 0;
    }

    /**
     * Routes each touch event by its action. A third finger toggles the action bar and two fingers
     * pinch-zoom. One finger pans, long-presses to move the top margin, steps the scroll-back
     * buffer, taps function-key labels, or moves the clipboard position while mouse_active is set.
     * Physical mouse buttons arrive as ACTION_DOWN with a button state.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        WrapMotionEvent wEvent = WrapMotionEvent.wrap(event);

        // Masking drops the pointer index bits, so a down or up of any extra finger matches the
        // pointer cases.
        switch (wEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_POINTER_DOWN:

                // A third or later finger does not start a pinch; it toggles the action bar and
                // leaves mode as it was.
                if (wEvent.getPointerCount() > 2) {

                    ActionBar aB = telnet_main.getActionBar();

                    if (aB.isShowing())
                        aB.hide();
                    else
                        aB.show();

                    return true;

                }

                // Clearing lastdragtime turns off the single-finger long-press test during a
                // pinch.
                lastdragtime = 0;
                oldDist = spacing(wEvent);
                zoom_factor_last = zoom_factor;

                downstart.set(0, 0);

                // With fingers closer than 10 pixels, mode is left unchanged, so no zoom starts.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, wEvent);
                    mode = ZOOM;
                }

                break;

            case MotionEvent.ACTION_DOWN:

                // A secondary button press only opens the right-click menu; the comparison is
                // exact, so a press with other buttons also held falls through.
                if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                    telnet_main.rightclick_menu();
                    return true;
                }

                // A primary press toggles clipboard mode. If mouse mode is already on, it is
                // stopped and the release is swallowed; otherwise clipboard mode starts and the
                // press point is kept for the click test on release.
                if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
                    if (telnet_main.mouse_active) {

                        real_mouse_left_down = false;
                        ignore_next_mouse_up = true;
                        telnet_main.stop_clipboard_mode();

                    } else {

                        real_mouse_left_down = true;
                        telnet_main.start_clipboard_mode(false);
                        downstart.set(wEvent.getX(), wEvent.getY());

                    }

                    return true;
                }

                // With mouse mode on, a finger down moves the clipboard position to the touched
                // cell instead of starting a pan.
                if (telnet_main.mouse_active) {

                    // Maps the finger to a bitmap pixel by removing the margins, scaling by
                    // zoom_factor and adding the offset, then to a 1-based cell. With x 100, extra
                    // 40, zoom_factor 2, x_offset 0 and charWidth 10 this gives (100 - 20) * 2 =
                    // 160, so column 160 / 10 + 1 = 17.
                    int lrx = (int) ((wEvent.getX() - extra / 2) * zoom_factor) + x_offset;
                    int lry = (int) ((wEvent.getY() - extra_y) * zoom_factor) + y_offset;

                    int x1 = lrx / xvt.charWidth + 1;
                    int y1 = lry / xvt.charHeight + 1;


                    // Cells outside 1..132 by 1..27 are consumed with no effect. Integer division
                    // truncates toward zero, so a point up to one cell left of or above the bitmap
                    // still maps to column or row 1.
                    if (x1 < 1 || x1 > 132 || y1 < 1 || y1 > 27)
                        return true;

                    telnet_main.clipboard_newpos(x1, y1);

                    return true;
                }

                // The down time starts the long-press clock, and the saved positions anchor both
                // panning and the tap and long-press distance tests.
                lastdragtime = wEvent.getEventTime();

                savedMatrix.set(matrix);
                start.set(wEvent.getX(), wEvent.getY());
                downstart.set(wEvent.getX(), wEvent.getY());

                mode = DRAG;

                // Every single-finger press may become a top-margin drag until panning clears
                // extra_y_mode.
                extra_y_mode = true;
                extra_y_dragging = false;

                break;

            case MotionEvent.ACTION_UP:

                // Drops the release of a press that ended clipboard mode.
                if (ignore_next_mouse_up) {
                    ignore_next_mouse_up = false;
                    return true;
                }

                // In mouse mode, only the release of a primary press that started clipboard mode
                // goes further; touch releases end here.
                if (telnet_main.mouse_active) {

                    if (!real_mouse_left_down)
                        return true;

                    // If the pointer moved more than 6 pixels on either axis, the press was a drag
                    // and clipboard mode keeps running. A release within 6 pixels is a click: it
                    // ends clipboard mode and then goes on to the tap handling below.
                    if (mydiff(downstart.x, wEvent.getX()) > 6f ||
                            mydiff(downstart.y, wEvent.getY()) > 6f) {
                        real_mouse_left_down = false;
                        return true;
                    }

                    telnet_main.stop_clipboard_mode();

                    real_mouse_left_down = false;

                }
                // fall through

            case MotionEvent.ACTION_POINTER_UP:

                // Reached by an extra finger lifting and, by fall-through, by the last finger
                // lifting; either way the gesture ends and the long-press clock stops.
                ignore_next_mouse_up = false;

                mode = NONE;

                lastdragtime = 0;

                // A release within 16 pixels of the press on both axes counts as a tap. A down at
                // (200,300) and an up at (210,290) give differences of 10 and 10, so that is a
                // tap; an up at (220,300) is not.
                if (mydiff(wEvent.getX(), downstart.x) < 16f && mydiff(wEvent.getY(), downstart.y) < 16f) {

                    int lrx = (int) ((wEvent.getX() - extra / 2) * zoom_factor) + x_offset;
                    int lry = (int) ((wEvent.getY() - extra_y) * zoom_factor) + y_offset;

                    long eventTime = wEvent.getEventTime();

                    // A tap is ignored if it ended a top-margin drag, or if it came less than 450
                    // ms after the last recorded plain tap; lastclicktime 0 means no tap has been
                    // recorded yet.
                    if (!extra_y_dragging && (lastclicktime == 0 || eventTime - lastclicktime >= 450)) {

                        int x1 = lrx / xvt.charWidth + 1;
                        int y1 = lry / xvt.charHeight + 1;

                        if (x1 < 1 || x1 > 132 || y1 < 1 || y1 > 27)
                            return true;

                        // Cell columns run from 1 in line_data, so line_data[x1] is the tapped
                        // cell.
                        long[] line_data = vram.read_line(y1);
                        // cell is part of a function key label: read its number
                        long hotspot = line_data[x1] & vram.HOTSPOT;
                        int fkey = 0;
                        if (hotspot == vram.HOTSPOT) {

                            // Walks left to the first cell without the hotspot bits, stopping at
                            // index 0, so x1 ends one cell before the first cell of the label.
                            for (; x1 > 0; x1--) {
                                hotspot = line_data[x1] & vram.HOTSPOT;
                                if (hotspot != vram.HOTSPOT)
                                    break;
                            }

                            // Reads up to two digits at the second and third cells of the label.
                            // If cells 10 to 12 hold F12, x1 ends at 9, ch2 is '1' and ch3 is '2',
                            // which gives fkey 12. If the third cell is not a digit, fkey stays
                            // the single digit.
                            char ch2 = (char) (line_data[x1 + 2] & 0xff);
                            char ch3 = (char) (line_data[x1 + 3] & 0xff);

                            if (ch2 >= '0' && ch2 <= '9')
                                fkey = ch2 - '0';

                            if (ch3 >= '0' && ch3 <= '9')
                                fkey = fkey * 10 + (ch3 - '0');

                            // The confirmation toast is placed 100 pixels above the finger, but
                            // never higher than y 20.
                            int xup = (int) wEvent.getX();
                            int yup = (int) wEvent.getY() - 100;
                            if (yup < 20)
                                yup = 20;

                            // Numbers 1 to 20 send the matching function key and show its name; 0
                            // or anything above 20 does nothing.
                            switch (fkey) {
                                case 1:
                                    telnet_main.do_function_key(tnvt.KEY_F1, "F1");
                                    telnet_main.do_a_toast("F1", xup, yup);
                                    break;
                                case 2:
                                    telnet_main.do_function_key(tnvt.KEY_F2, "F2");
                                    telnet_main.do_a_toast("F2", xup, yup);
                                    break;
                                case 3:
                                    telnet_main.do_function_key(tnvt.KEY_F3, "F3");
                                    telnet_main.do_a_toast("F3", xup, yup);
                                    break;
                                case 4:
                                    telnet_main.do_function_key(tnvt.KEY_F4, "F4");
                                    telnet_main.do_a_toast("F4", xup, yup);
                                    break;
                                case 5:
                                    telnet_main.do_function_key(tnvt.KEY_F5, "F5");
                                    telnet_main.do_a_toast("F5", xup, yup);
                                    break;
                                case 6:
                                    telnet_main.do_function_key(tnvt.KEY_F6, "F6");
                                    telnet_main.do_a_toast("F6", xup, yup);
                                    break;
                                case 7:
                                    telnet_main.do_function_key(tnvt.KEY_F7, "F7");
                                    telnet_main.do_a_toast("F7", xup, yup);
                                    break;
                                case 8:
                                    telnet_main.do_function_key(tnvt.KEY_F8, "F8");
                                    telnet_main.do_a_toast("F8", xup, yup);
                                    break;
                                case 9:
                                    telnet_main.do_function_key(tnvt.KEY_F9, "F9");
                                    telnet_main.do_a_toast("F9", xup, yup);
                                    break;
                                case 10:
                                    telnet_main.do_function_key(tnvt.KEY_F10, "F10");
                                    telnet_main.do_a_toast("F10", xup, yup);
                                    break;
                                case 11:
                                    telnet_main.do_function_key(tnvt.KEY_F11, "F11");
                                    telnet_main.do_a_toast("F11", xup, yup);
                                    break;
                                case 12:
                                    telnet_main.do_function_key(tnvt.KEY_F12, "F12");
                                    telnet_main.do_a_toast("F12", xup, yup);
                                    break;
                                case 13:
                                    telnet_main.do_function_key(tnvt.KEY_F13, "F13");
                                    telnet_main.do_a_toast("F13", xup, yup);
                                    break;
                                case 14:
                                    telnet_main.do_function_key(tnvt.KEY_F14, "F14");
                                    telnet_main.do_a_toast("F14", xup, yup);
                                    break;
                                case 15:
                                    telnet_main.do_function_key(tnvt.KEY_F15, "F15");
                                    telnet_main.do_a_toast("F15", xup, yup);
                                    break;
                                case 16:
                                    telnet_main.do_function_key(tnvt.KEY_F16, "F16");
                                    telnet_main.do_a_toast("F16", xup, yup);
                                    break;
                                case 17:
                                    telnet_main.do_function_key(tnvt.KEY_F17, "F17");
                                    telnet_main.do_a_toast("F17", xup, yup);
                                    break;
                                case 18:
                                    telnet_main.do_function_key(tnvt.KEY_F18, "F18");
                                    telnet_main.do_a_toast("F18", xup, yup);
                                    break;
                                case 19:
                                    telnet_main.do_function_key(tnvt.KEY_F19, "F19");
                                    telnet_main.do_a_toast("F19", xup, yup);
                                    break;
                                case 20:
                                    telnet_main.do_function_key(tnvt.KEY_F20, "F20");
                                    telnet_main.do_a_toast("F20", xup, yup);
                                    break;
                            }

                        } else {
                            // A tap away from a label only records its bitmap position and time,
                            // which starts the 450 ms window in which the next tap is ignored.
                            lastclickx1 = lrx;
                            lastclicky1 = lry;
                            lastclicktime = eventTime;
                        }
                    }
                }

                // Every gesture end stops the margin drag, and the marker disappears with the
                // redraw.
                extra_y_dragging = false;

                reload_screen();
                break;
            case MotionEvent.ACTION_MOVE:

                // In scroll-back mode, each move event steps one line whatever the distance.
                // Moving the finger down calls change_scroll(-1), which raises scroll_index_pp,
                // and any other motion, including none, calls change_scroll(1). The reference
                // point is reset each time, so the direction follows the latest motion.
                if (vram.scroll_back_mode) {
                    if (wEvent.getY() - downstart.y > 0)
                        change_scroll(-1);
                    else
                        change_scroll(1);
                    // The cells shown change, so the bitmap must be re-rendered and not just
                    // redrawn.
                    rewrite_screen();
                    downstart.y = wEvent.getY();
                    return true;
                }

                // Dragging with mouse mode on moves the clipboard position cell by cell, using the
                // same mapping and bounds as on finger down.
                if (telnet_main.mouse_active) {

                    int lrx = (int) ((wEvent.getX() - extra / 2) * zoom_factor) + x_offset;
                    int lry = (int) ((wEvent.getY() - extra_y) * zoom_factor) + y_offset;

                    int x1 = lrx / xvt.charWidth + 1;
                    int y1 = lry / xvt.charHeight + 1;

                    if (x1 < 1 || x1 > 132 || y1 < 1 || y1 > 27)
                        return true;

                    telnet_main.clipboard_newpos(x1, y1);

                    return true;
                }

                // The long-press test runs only for a single-finger press that has not yet panned
                // more than 10 pixels.
                if (mode == DRAG && lastdragtime != 0 && extra_y_mode) {

                    int height = super.getHeight();

                    long eventTime = wEvent.getEventTime();
                    // long press without moving: drag the top margin instead
                    if (eventTime - lastdragtime > 300 && mydiff(wEvent.getX(), downstart.x) < 20f && mydiff(wEvent.getY(), downstart.y) < 20f) {
                        if (telnet_main.mouse_active) {
                            return true;
                        }
                        // The result of calc_mouse_offset is not used here.
                        calc_mouse_offset((int) (wEvent.getY() * zoom_factor) + y_offset);
                        extra_y_dragging = true;
                        // extra_y follows the finger's vertical movement since the last step, and
                        // downstart moves to the finger each time, so the 20-pixel test keeps
                        // passing while each step stays small. Example: extra_y 50, downstart.y
                        // 400 and the finger at 412 give 62.
                        if (wEvent.getY() > downstart.y)
                            extra_y += (wEvent.getY() - downstart.y);
                        else
                            extra_y -= (downstart.y - wEvent.getY());
                        // Keeps the margin between 0 and half the view height.
                        if (extra_y < 0)
                            extra_y = 0;
                        if (extra_y > height / 2)
                            extra_y = height / 2;
                        downstart.set(wEvent.getX(), wEvent.getY());
                        reload_screen();
                        return true;
                    }
                }

                if (mode == DRAG) {

                    matrix.set(savedMatrix);
                    matrix.postTranslate(wEvent.getX() - start.x, wEvent.getY() - start.y); // create the transformation in the matrix of points
                    int old_x = x_offset;
                    int old_y = y_offset;
                    // Only the movement since the last event is applied, scaled by speed_hop and
                    // inverted so the content follows the finger. With speed_hop 1, a finger
                    // moving 15 pixels right lowers x_offset by 15, and check_zoom later clamps it
                    // at 0.
                    x_offset -= (wEvent.getX() - start.x) * speed_hop;
                    y_offset -= (wEvent.getY() - start.y) * speed_hop;

                    // Once either offset changes by more than 10 pixels, the press counts as a pan
                    // and can no longer become a margin drag, unless that drag has already begun.
                    if (mydiff(x_offset, old_x) > 10 || mydiff(y_offset, old_y) > 10) {
                        if (!extra_y_dragging)
                            extra_y_mode = false;
                    }


                    start.set(wEvent.getX(), wEvent.getY());
                    reload_screen();
                } else if (mode == ZOOM) {
                    float newDist = spacing(wEvent);

                    downstart.set(0, 0);
                    // Zoom is skipped when the fingers are within 10 pixels of each other or a
                    // fixed font size is set.
                    if (newDist > 10f && !myconfig.param_fixedfont) {

                        matrix.set(savedMatrix);

                        // The bitmap point under the view center stays fixed across the step. With
                        // view width 1000, zoom_factor 2 and x_offset 100 the center is 1100; if
                        // zoom becomes 1.5, x_offset becomes 1100 - 750 = 350.
                        double center_x = x_offset + zoom_factor * super.getWidth() / 2d; // remember the center
                        double center_y = y_offset + zoom_factor * super.getHeight() / 2d;

                        // Spreading the fingers lowers zoom_factor and so enlarges the text. Going
                        // from a spacing of 300 to 400 gives a step of -100 / 200 = -0.5.
                        float scale_c = (oldDist - newDist) / 200.0f;

                        zoom_factor += scale_c; // add the delta to current zoom factor.
                        // The floor of 0.25 keeps zoom_factor positive for the divisions by it in
                        // onDraw and check_zoom.
                        if (zoom_factor < 0.25f) {
                            zoom_factor = 0.25f;
                            scale_c = 0.25f;
                        }
                        // The next step is measured from this spacing.
                        oldDist = newDist;

                        int tmp_offsetx = (int) (center_x - zoom_factor * super.getWidth() / 2d); // work out how much to shift the upper left corner to get the new center point
                        int tmp_offsety = (int) (center_y - zoom_factor * super.getHeight() / 2d);

                        x_offset = tmp_offsetx;
                        y_offset = tmp_offsety;

                        reload_screen();

                        reload_screen();
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Turns the fixed font size setting into a zoom factor in tenths, so 15 gives 1.5, and does
     * nothing unless param_fixedfont is set. The offsets move up and left by half the view in
     * bitmap pixels, and check_zoom on the next draw clamps them to the bitmap.
     */
    void change_fixed_zoom() {
        if (myconfig.param_fixedfont) {
            zoom_factor = myconfig.param_fixed_font_size / 10.0f;
            int offsetx = (int) (x_offset - zoom_factor * super.getWidth() / 2d); // work out how much to shift the upper left corner to get the new center point
            int offsety = (int) (y_offset - zoom_factor * super.getHeight() / 2d);
            x_offset = offsetx;
            y_offset = offsety;
            reload_screen();
            reload_screen();
        }
    }

    /**
     * Moves the scroll-back view by sc_amount lines. scroll_index_pp counts the distance from
     * position 0 and must stay in 0..SCROLL_BUF_SIZE-1; a step that would leave that range is
     * ignored entirely. scroll_index moves the opposite way through a ring of VRAM_MAX_Y lines and
     * wraps at both ends. Example: scroll_index 0 with sc_amount -1 gives -1, which wraps to
     * VRAM_MAX_Y - 1, while scroll_index_pp rises by 1.
     */
    void change_scroll(int sc_amount) {

        if ((vram.scroll_index_pp - sc_amount < vram.SCROLL_BUF_SIZE)
                && (vram.scroll_index_pp - sc_amount >= 0)) {
            vram.scroll_index += sc_amount;
            vram.scroll_index_pp -= sc_amount;

            if (vram.scroll_index < 0)
                vram.scroll_index = vram.VRAM_MAX_Y + vram.scroll_index;
            if (vram.scroll_index >= vram.VRAM_MAX_Y)
                vram.scroll_index -= vram.VRAM_MAX_Y;
        }

    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(WrapMotionEvent event) {
        // Uses pointer indexes 0 and 1; differences of 3 and 4 give a spacing of 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, WrapMotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * A new size re-renders the cell bitmap and requests a draw, where check_zoom fits zoom and
     * offsets to the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        rewrite_screen();
    }

    /**
     * Fills the whole view with the border color, so the margins show it, then blits part of
     * myconfig.realbmp. The source runs from the offsets to the bitmap's bottom-right corner. The
     * destination is that size divided by zoom_factor, placed after the left margin extra / 2 and
     * the top margin extra_y.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // With scrollscreen set, the view always starts at the top-left of the bitmap.
        if (myconfig.scrollscreen) {
            x_offset = 0;
            y_offset = 0;
        }

        // After the first localdraw, every draw re-renders the cells before the blit.
        if (has_blink == true)
            localdraw();

        int whole_width = super.getWidth();
        int whole_height = super.getHeight();

        xvt.textPaint.setColor(myconfig.param_color_border);
        canvas.drawRect(0, 0, whole_width, whole_height, xvt.textPaint);

        // Until the bitmap exists, only the border is drawn.
        if (myconfig.realbmp == null)
            return;

        // Zoom and offsets are clamped here, before use.
        check_zoom();

        extra = (int) (whole_width * zoom_factor - xvt.bmp_width);
        // extra is the view width not covered by the scaled bitmap. Width 1080, bmp_width 1600 and
        // zoom_factor 2 give 1080 - 800 = 280, a 140-pixel left margin; a bitmap wider than the
        // view gives 0.
        extra = (int) (whole_width - xvt.bmp_width / zoom_factor);
        if (extra < 0)
            extra = 0;
        // Example: bmp_height 1000, y_offset 200, zoom_factor 2 and extra_y 30 give a destination
        // running from y 30 to 430.
        r_til.set(extra / 2, extra_y, (int) ((xvt.bmp_width - x_offset) / zoom_factor + extra / 2),
                (int) ((xvt.bmp_height - y_offset) / zoom_factor) + extra_y);
        r_fra.set(x_offset, y_offset, xvt.bmp_width, xvt.bmp_height);

        canvas.drawBitmap(myconfig.realbmp, r_fra, r_til, null);

        // While the top margin is being dragged, the R.drawable.opned marker is drawn at (10,10).
        if (extra_y_dragging && !telnet_main.mouse_active)
            canvas.drawBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.opned), 10, 10, null);

        if (paint_update_flag) {
            paint_update_flag = false;
        }

        super.onDraw(canvas);
    }

    /**
     * Fits zoom_factor and the offsets to the usable view height and width, and records the height
     * the drawn screen takes in myconfig.husk_height. From SDK level VANILLA_ICE_CREAM on, the
     * usable height also loses the action bar height and the part of the view below the bottom of
     * the window's visible display frame.
     */
    public void check_zoom() {
        int hidden_height = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            ActionBar aB = telnet_main.getActionBar();
            int bar_height = aB.getHeight();

            Rect visible_frame = new Rect();
            telnet_main.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible_frame);

            int screenHeight = this.getHeight();
            int heightDifference = screenHeight - visible_frame.bottom;

            hidden_height = bar_height + heightDifference;
        }

        float whole_width = super.getWidth();
        float whole_height = this.getHeight() - hidden_height;

        if (x_offset < 0) x_offset = 0;
        if (y_offset < 0) y_offset = 0;

        // In landscape the zoom is capped so that the scaled bitmap is at least as tall as the
        // space below the margin. Example: bmp_height 1000, usable height 600 and extra_y 100 cap
        // zoom_factor at 1000 / 500 = 2; a larger value is cut to 2 and the offsets are reset.
        if (telnet_main.is_landscape && (whole_height - extra_y) * zoom_factor > xvt.bmp_height) {
            zoom_factor = xvt.bmp_height / (whole_height - extra_y);
            x_offset = 0;
            y_offset = 0;
        }

        // In portrait the same cap uses the height when param_pzoom is set without a fixed font;
        // otherwise it uses the width, so the scaled bitmap at least fills the view width.
        if (!telnet_main.is_landscape) {
            if (myconfig.param_pzoom && !myconfig.param_fixedfont) {
                if ((whole_height - extra_y) * zoom_factor > xvt.bmp_height) {
                    zoom_factor = xvt.bmp_height / (whole_height - extra_y);
                    x_offset = 0;
                    y_offset = 0;
                }
            } else {
                if (whole_width * zoom_factor > xvt.bmp_width) {
                    zoom_factor = xvt.bmp_width / whole_width;
                    x_offset = 0;
                    y_offset = 0;
                }
            }
        }

        // Limits the offsets so the visible span stays inside the bitmap. An offset is 0 when the
        // whole bitmap fits on that axis, and otherwise at most the bitmap size minus the visible
        // span. Example: bmp_width 1600, view width 1000 and zoom_factor 1 cap x_offset at 600.
        if (zoom_factor > 0) {
            if ((xvt.bmp_height / zoom_factor) <= (whole_height - extra_y)) y_offset = 0;
            if ((xvt.bmp_width / zoom_factor) <= whole_width) x_offset = 0;

            if (zoom_factor * (whole_height - extra_y) + y_offset > xvt.bmp_height) {
                y_offset = (int) (xvt.bmp_height - zoom_factor * (whole_height - extra_y));
                if (y_offset < 0) y_offset = 0;
            }

            if (zoom_factor * whole_width + x_offset > xvt.bmp_width)
                x_offset = (int) (xvt.bmp_width - zoom_factor * whole_width);

            if (x_offset < 0) x_offset = 0;
            if (y_offset < 0) y_offset = 0;
        }

        // husk_height is the scaled bitmap height plus the top margin; it is left alone while the
        // bitmap height is 0. If it changes while param_portrait_keys is set, reset_bund is called
        // when bund_active is set in portrait.
        int tmp_husk = myconfig.husk_height;
        if (xvt.bmp_height != 0)
            myconfig.husk_height = (int) (xvt.bmp_height / zoom_factor) + extra_y;

        if ((tmp_husk != myconfig.husk_height) && myconfig.param_portrait_keys) {
            if (telnet_main.bund_active && !telnet_main.is_landscape) {
                telnet_main.reset_bund();
            }
        }

    }

    public boolean blink_in_use() {

        long cdata;
        long[] line_data;
        boolean retval = false;

        for (int yi = 1; yi <= vram.HEIGHT; yi++) {

            line_data = vram.read_line(yi);

            for (int xi = 1; xi <= vram.WIDTH; xi++) {
                cdata = line_data[xi];

                // blink attribute
                if ((cdata & vram.DISPLAY_BLINKING) == vram.DISPLAY_BLINKING) {
                    vram.d_status[yi] = true;
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Draws one line in the given color on xvt's canvas; it changes the shared textPaint color, so
     * later draws set their own color.
     */
    void do_a_line(int abmp_usercolor, int ax1, int ay1, int ax2, int ay2) {

        xvt.textPaint.setColor(abmp_usercolor);
        xvt.mycanvas.drawLine(ax1,ay1,ax2,ay2,xvt.textPaint);

    }

    // Maps a code page 1250 byte to its character when the session uses it
    char jandecode(int jcod) {
        char res = (char) jcod;

        // The table is chosen per session through hostary[param_my_session]. When param_1250 is
        // not 1, and for any code below 128, the input comes back unchanged as a char.
        if (myconfig.hostary[myconfig.param_my_session].param_1250 == 1) {

            // Each code from 128 to 255 has its own case; several, such as 129, 131 and 136, give
            // 32, and many codes above 160 give themselves.
            switch (jcod) {

                case 128:
                    res = 8364;
                    break;
                case 129:
                    res = 32;
                    break;
                case 130:
                    res = 8218;
                    break;
                case 131:
                    res = 32;
                    break;
                case 132:
                    res = 8222;
                    break;
                case 133:
                    res = 8230;
                    break;
                case 134:
                    res = 8224;
                    break;
                case 135:
                    res = 8225;
                    break;
                case 136:
                    res = 32;
                    break;
                case 137:
                    res = 8240;
                    break;
                case 138:
                    res = 352;
                    break;
                case 139:
                    res = 8249;
                    break;
                case 140:
                    res = 346;
                    break;
                case 141:
                    res = 356;
                    break;
                case 142:
                    res = 381;
                    break;
                case 143:
                    res = 377;
                    break;
                case 144:
                    res = 32;
                    break;
                case 145:
                    res = 8216;
                    break;
                case 146:
                    res = 8217;
                    break;
                case 147:
                    res = 8220;
                    break;
                case 148:
                    res = 8221;
                    break;
                case 149:
                    res = 8226;
                    break;
                case 150:
                    res = 8211;
                    break;
                case 151:
                    res = 8212;
                    break;
                case 152:
                    res = 32;
                    break;
                case 153:
                    res = 8482;
                    break;
                case 154:
                    res = 353;
                    break;
                case 155:
                    res = 8250;
                    break;
                case 156:
                    res = 347;
                    break;
                case 157:
                    res = 357;
                    break;
                case 158:
                    res = 382;
                    break;
                case 159:
                    res = 378;
                    break;
                case 160:
                    res = 32;
                    break;
                case 161:
                    res = 711;
                    break;
                case 162:
                    res = 728;
                    break;
                case 163:
                    res = 321;
                    break;
                case 164:
                    res = 164;
                    break;
                case 165:
                    res = 260;
                    break;
                case 166:
                    res = 166;
                    break;
                case 167:
                    res = 167;
                    break;
                case 168:
                    res = 168;
                    break;
                case 169:
                    res = 169;
                    break;
                case 170:
                    res = 350;
                    break;
                case 171:
                    res = 171;
                    break;
                case 172:
                    res = 172;
                    break;
                case 173:
                    res = 32;
                    break;
                case 174:
                    res = 174;
                    break;
                case 175:
                    res = 379;
                    break;
                case 176:
                    res = 176;
                    break;
                case 177:
                    res = 177;
                    break;
                case 178:
                    res = 731;
                    break;
                case 179:
                    res = 322;
                    break;
                case 180:
                    res = 180;
                    break;
                case 181:
                    res = 181;
                    break;
                case 182:
                    res = 182;
                    break;
                case 183:
                    res = 183;
                    break;
                case 184:
                    res = 184;
                    break;
                case 185:
                    res = 261;
                    break;
                case 186:
                    res = 351;
                    break;
                case 187:
                    res = 187;
                    break;
                case 188:
                    res = 317;
                    break;
                case 189:
                    res = 733;
                    break;
                case 190:
                    res = 318;
                    break;
                case 191:
                    res = 380;
                    break;
                case 192:
                    res = 340;
                    break;
                case 193:
                    res = 193;
                    break;
                case 194:
                    res = 194;
                    break;
                case 195:
                    res = 258;
                    break;
                case 196:
                    res = 196;
                    break;
                case 197:
                    res = 313;
                    break;
                case 198:
                    res = 262;
                    break;
                case 199:
                    res = 199;
                    break;
                case 200:
                    res = 268;
                    break;
                case 201:
                    res = 201;
                    break;
                case 202:
                    res = 280;
                    break;
                case 203:
                    res = 203;
                    break;
                case 204:
                    res = 282;
                    break;
                case 205:
                    res = 205;
                    break;
                case 206:
                    res = 206;
                    break;
                case 207:
                    res = 270;
                    break;
                case 208:
                    res = 272;
                    break;
                case 209:
                    res = 323;
                    break;
                case 210:
                    res = 327;
                    break;
                case 211:
                    res = 211;
                    break;
                case 212:
                    res = 212;
                    break;
                case 213:
                    res = 336;
                    break;
                case 214:
                    res = 214;
                    break;
                case 215:
                    res = 215;
                    break;
                case 216:
                    res = 344;
                    break;
                case 217:
                    res = 366;
                    break;
                case 218:
                    res = 218;
                    break;
                case 219:
                    res = 368;
                    break;
                case 220:
                    res = 220;
                    break;
                case 221:
                    res = 221;
                    break;
                case 222:
                    res = 354;
                    break;
                case 223:
                    res = 223;
                    break;
                case 224:
                    res = 341;
                    break;
                case 225:
                    res = 225;
                    break;
                case 226:
                    res = 226;
                    break;
                case 227:
                    res = 259;
                    break;
                case 228:
                    res = 228;
                    break;
                case 229:
                    res = 314;
                    break;
                case 230:
                    res = 263;
                    break;
                case 231:
                    res = 231;
                    break;
                case 232:
                    res = 269;
                    break;
                case 233:
                    res = 233;
                    break;
                case 234:
                    res = 281;
                    break;
                case 235:
                    res = 235;
                    break;
                case 236:
                    res = 283;
                    break;
                case 237:
                    res = 237;
                    break;
                case 238:
                    res = 238;
                    break;
                case 239:
                    res = 271;
                    break;
                case 240:
                    res = 273;
                    break;
                case 241:
                    res = 324;
                    break;
                case 242:
                    res = 328;
                    break;
                case 243:
                    res = 243;
                    break;
                case 244:
                    res = 244;
                    break;
                case 245:
                    res = 337;
                    break;
                case 246:
                    res = 246;
                    break;
                case 247:
                    res = 247;
                    break;
                case 248:
                    res = 345;
                    break;
                case 249:
                    res = 367;
                    break;
                case 250:
                    res = 250;
                    break;
                case 251:
                    res = 369;
                    break;
                case 252:
                    res = 252;
                    break;
                case 253:
                    res = 253;
                    break;
                case 254:
                    res = 355;
                    break;
                case 255:
                    res = 729;
                    break;
            }
        }
        return res;

    }

    /**
     * Renders every screen line of vram onto xvt.mycanvas, then the status line. Each line is
     * drawn in runs of cells with equal attributes: first the background, selection, reverse or
     * cursor fill, then the underline, then text or line graphics. The cursor flag sits in its
     * cell only while its line is drawn. If xvt or its canvas is missing, the method returns
     * before drawing anything.
     */
    void localdraw() {

        // From here on, every onDraw calls this method again.
        has_blink = true;

        int wait_next = 0;
        boolean is_cursor_line = false;
        long cdata;
        long[] line_data;
        int current_color;
        int abmp_usercolor;
        // Indexed like the cell columns, 1..WIDTH; index 0 is unused.
        char[] single_char = new char[vram.WIDTH + 1];

        if (xvt == null) {
            return;
        }
        if (xvt.mycanvas == null) {
            return;
        }

        boolean is_blinking;
        int tmp_intensity;
        boolean display_cursor = false;

        telnet_main.load_mouse_area();

        // Every line is marked dirty here, so the skip test in the loop below lets each line
        // through and the whole screen is redrawn over the fresh background.
        for (int yi = 1; yi <= vram.HEIGHT; yi++)
            vram.d_status[yi] = true;
        clear_window = false;

        // The background fill erases the previous frame, including the status line area.
        xvt.textPaint.setColor(myconfig.param_color_bg);
        xvt.mycanvas.drawRect(0, 0, xvt.bmp_width, xvt.bmp_height, xvt.textPaint);

        int ycordep = vt.ycor;
        int xcordep = vt.xcor;


        // display_cursor gates both cursor drawings below.
        if (telnet_main.vt.get_cursor_on())
            display_cursor = true;

        for (int yi = 1; yi <= vram.HEIGHT; yi++) {

            is_cursor_line = false;

            if (!vram.d_status[yi]) {
                if (last_cursor_y != yi && ycordep != yi)
                    continue;
            }

            vram.d_status[yi] = false;

            line_data = vram.read_line(yi);

            // mark the cursor cell while this line is drawn
            if (yi == ycordep) {
                line_data[xcordep] = line_data[xcordep] | vram.DISPLAY_CURSOR;
                // The flag changes the cell's attribute bits, so the cursor cell never joins a run
                // with its neighbours and is drawn on its own.
                is_cursor_line = true;
            }

            wait_next = 0;

            // The first pass turns each cell's low byte into a char through jandecode; a result of
            // 0x80 is replaced by 0x20AC.
            for (int xi = 1; xi <= vram.WIDTH; xi++) {
                cdata = line_data[xi];
                single_char[xi] = (char) (cdata & 0xff);
                char je = jandecode((int) cdata & 0xff);
                if (je == 0x80) je = 0x20AC;
                single_char[xi] = je;
            }

            for (int xi = 1; xi <= vram.WIDTH; xi++) {

                cdata = line_data[xi];

                // text cells with equal attributes are drawn as one run, line graphics one cell at a time
                if ((cdata & vram.DISPLAY_GRAFIK) != vram.DISPLAY_GRAFIK) {

                    // The run counts the following cells whose bits above the low byte equal this
                    // cell's, that is, the same colors and attributes. If cells 5 to 8 match and 9
                    // differs, wait_next is 4, the fills and text cover columns 5 to 8, and the
                    // loop goes on at 9.
                    wait_next = 1;
                    for (int c1 = xi + 1; c1 < vram.WIDTH; c1++) {
                        if ((cdata & ~0xff) != (line_data[c1] & ~0xff))
                            break;
                        else
                            wait_next += 1;
                    }
                } else
                    wait_next = 1;

                // While telnet_main.blink_mode is set, a blinking cell gets the background as its
                // text color, which hides the text. It also gets intensity 1, so the bold color
                // cannot replace that color.
                if ((cdata & vram.DISPLAY_BLINKING) == vram.DISPLAY_BLINKING && telnet_main.blink_mode)
                    is_blinking = true;
                else
                    is_blinking = false;

                if (is_blinking) {
                    abmp_usercolor = myconfig.param_color_bg;
                    tmp_intensity = 1;
                } else {
                    abmp_usercolor = myconfig.param_color_fg;
                    tmp_intensity = 0;
                }

                // current_color ends up as the text color: the background by default, the
                // foreground in the plain branch below, or the fill colors set along the way.
                current_color = myconfig.param_color_bg;

                // color bg
                if (myconfig.param_ansi_color) {
                    if ((cdata & tnvid.COLOR_BG_MASK) != 0) {
                        // The background value sits at bit 40 and up of the cell, and make_nscolor
                        // makes it opaque. Zero means no color, so the default background from the
                        // first fill shows through.
                        current_color = make_nscolor(((cdata & tnvid.COLOR_BG_MASK) >> 40));

                        xvt.textPaint.setColor(current_color);
                        xvt.mycanvas.drawRect((xi - 1) * xvt.charWidth, (yi - 1) * xvt.charHeight, (xi - 1 + wait_next) * xvt.charWidth, yi * xvt.charHeight, xvt.textPaint);
                    }
                }

                // color fg
                if (myconfig.param_ansi_color) {
                    // A nonzero foreground color overrides the default, except in the blink phase,
                    // and also blocks the bold color.
                    if ((cdata & tnvid.COLOR_FG_MASK) != 0 && !is_blinking) {
                        // The foreground value starts at bit 16 of the cell; setting intensity 1
                        // here stops the bold color from replacing it.
                        abmp_usercolor = make_nscolor(((cdata & tnvid.COLOR_FG_MASK) >> 16));
                        tmp_intensity = 1;
                    }
                }

                // bold
                if ((cdata & vram.DISPLAY_INCREASED) == vram.DISPLAY_INCREASED && tmp_intensity == 0)
                    abmp_usercolor = myconfig.param_color_bold;

                // selected
                if ((cdata & vram.DISPLAY_MOUSE_REVERSE) == vram.DISPLAY_MOUSE_REVERSE) {
                    // Selected cells get the selection fill across the whole run, and the text
                    // color is decided below.
                    current_color = myconfig.param_color_select;
                    xvt.textPaint.setColor(current_color);
                    xvt.mycanvas.drawRect((xi - 1) * xvt.charWidth, (yi - 1) * xvt.charHeight, (xi - 1 + wait_next) * xvt.charWidth, yi * xvt.charHeight, xvt.textPaint);
                }


                // inverse: fill with the foreground color and keep the background color for the text
                if ((cdata & vram.DISPLAY_REVERSE) == vram.DISPLAY_REVERSE && (cdata & vram.DISPLAY_CURSOR) == vram.DISPLAY_CURSOR && display_cursor) {

                    // A reverse cell under a shown cursor gets the cursor color as its fill, and
                    // its text keeps current_color, which at this point is the background or
                    // selection color.
                    xvt.textPaint.setColor(myconfig.param_color_cursor);

                    xvt.mycanvas.drawRect((xi - 1) * xvt.charWidth, (yi - 1) * xvt.charHeight, (xi - 1 + wait_next) * xvt.charWidth, yi * xvt.charHeight, xvt.textPaint);

                } else if ((cdata & vram.DISPLAY_REVERSE) == vram.DISPLAY_REVERSE) {

                    // Plain reverse fills the run with the foreground color, and the text is drawn
                    // in current_color, the background or selection color.
                    xvt.textPaint.setColor(abmp_usercolor);
                    xvt.mycanvas.drawRect((xi - 1) * xvt.charWidth, (yi - 1) * xvt.charHeight, (xi - 1 + wait_next) * xvt.charWidth, yi * xvt.charHeight, xvt.textPaint);

                } else {

                    // The normal cursor is a box as tall as the font ascent at the bottom of the
                    // cell, inset 1 pixel on the left and 2 on the right. It is drawn only while
                    // scroll_index_pp is 0, so not while scrolled back.
                    if ((cdata & vram.DISPLAY_CURSOR) == vram.DISPLAY_CURSOR && display_cursor && vram.scroll_index_pp == 0) {

                        xvt.textPaint.setColor(myconfig.param_color_cursor);
                        xvt.mycanvas.drawRect((xi - 1) * xvt.charWidth + 1, yi * xvt.charHeight - xvt.charAscent, xi * xvt.charWidth - 2, yi * xvt.charHeight, xvt.textPaint);

                    }

                    current_color = abmp_usercolor;
                }

                // underline
                if ((cdata & vram.DISPLAY_UNDERSCORE) == vram.DISPLAY_UNDERSCORE) {

                    xvt.textPaint.setColor(current_color);
                    // Drawn one pixel above the cell bottom across the whole run, in the text
                    // color.
                    xvt.mycanvas.drawLine((xi - 1) * xvt.charWidth, yi * xvt.charHeight - 1, (xi - 1 + wait_next) * xvt.charWidth, yi * xvt.charHeight - 1, xvt.textPaint);
                }


                // line graphics
                if ((cdata & vram.DISPLAY_GRAFIK) == vram.DISPLAY_GRAFIK) {
                    // Codes 0x5f to 0x7e are drawn as lines between the cell edges (x1, x3, y1,
                    // y3) and its center (x2, y2). Codes in that range without a case leave the
                    // cell blank, and other graphic cells fall back to text.
                    if (single_char[xi] >= 0x5f && single_char[xi] < 0x7f) {


                        int dx = xvt.charWidth;

                        int x1 = ((xi - 1) * xvt.charWidth);
                        int x2 = x1 + xvt.charWidth / 2;
                        int x3 = xi * xvt.charWidth;

                        int y1 = ((yi - 1) * xvt.charHeight);
                        int y2 = y1 + xvt.charHeight / 2;
                        int y3 = yi * xvt.charHeight;

                        switch (single_char[xi]) {

                            // Fills the cell with one vertical line per pixel column.
                            case 0x61: //a
                                for (int n = 0; n < dx; n++)
                                    do_a_line(current_color, x1 + n, y1, x1 + n, y3);
                                break;

                            case 0x6a: //j
                                do_a_line(current_color, x1, y2, x2, y2);
                                do_a_line(current_color, x2, y1, x2, y2);
                                break;

                            case 0x6b: //k
                                do_a_line(current_color, x1, y2, x2, y2);
                                do_a_line(current_color, x2, y2, x2, y3);
                                break;

                            case 0x6c: //l
                                do_a_line(current_color, x2, y2, x3, y2);
                                do_a_line(current_color, x2, y2, x2, y3);
                                break;

                            case 0x6d: //m
                                do_a_line(current_color, x2, y1, x2, y2);
                                do_a_line(current_color, x2, y2, x3, y2);
                                break;

                            case 0x6e: //n
                                do_a_line(current_color, x1, y2, x3, y2);
                                do_a_line(current_color, x2, y1, x2, y3);
                                break;

                            case 0x74: //t
                                do_a_line(current_color, x2, y1, x2, y3);
                                do_a_line(current_color, x2, y2, x3, y2);
                                break;

                            case 0x75: //u
                                do_a_line(current_color, x2, y1, x2, y3);
                                do_a_line(current_color, x1, y2, x2, y2);
                                break;

                            case 0x76: //v
                                do_a_line(current_color, x1, y2, x3, y2);
                                do_a_line(current_color, x2, y1, x2, y2);
                                break;

                            case 0x77: //w
                                do_a_line(current_color, x1, y2, x3, y2);
                                do_a_line(current_color, x2, y2, x2, y3);
                                break;

                            case 0x78: //x
                                do_a_line(current_color, x2, y1, x2, y3);
                                break;

                            case 0x70:
                            case 0x71:
                            case 0x72: //p q r
                                do_a_line(current_color, x1, y2, x3, y2);
                                break;

                            case 0x6f: //o
                                do_a_line(current_color, x1, y1, x3, y1);
                                break;

                            case 0x73: //s
                                // Drawn two pixels above the cell bottom.
                                do_a_line(current_color, x1, y3 - 2, x3, y3 - 2);
                                break;


                        }

                    } else {
                        xvt.textPaint.setColor(current_color);
                        // Draws wait_next chars starting at single_char[xi], with the baseline at
                        // the cell bottom minus the descent; a graphic cell always has wait_next
                        // 1.
                        xvt.mycanvas.drawText(single_char, xi, wait_next, ((xi - 1) * xvt.charWidth), yi * xvt.charHeight - xvt.charDescent, xvt.textPaint);

                    }
                } else {

                    xvt.textPaint.setColor(current_color);
                    xvt.mycanvas.drawText(single_char, xi, wait_next, ((xi - 1) * xvt.charWidth), yi * xvt.charHeight - xvt.charDescent, xvt.textPaint);


                }

                // Skips the cells already drawn as part of the run; the loop increment then moves
                // to the next run.
                xi += wait_next - 1;
            }

            // The cursor flag is removed again after the line is drawn, so it does not stay in
            // line_data.
            if (is_cursor_line) {
                cdata = line_data[xcordep];
                if ((cdata & vram.DISPLAY_CURSOR) == vram.DISPLAY_CURSOR)
                    line_data[xcordep] = cdata & ~vram.DISPLAY_CURSOR;
            }

        }

        // Recorded for the dirty-line test, which also lets the previous cursor line through so
        // its old cursor is erased.
        last_cursor_y = ycordep;

        // status line below the 24 screen lines
        xvt.textPaint.setColor(Color.RED);
        // status_y is the top of the bitmap's last character row, and the bar starts 4 pixels
        // below it.
        int status_y = xvt.bmp_height - xvt.charHeight;
        xvt.mycanvas.drawRect(0, status_y + 4, xvt.bmp_width, xvt.charHeight + status_y, xvt.textPaint);
        xvt.textPaint.setColor(Color.WHITE);


        // The text baseline is on row 25, one character in from the left.
        xvt.mycanvas.drawText(vt.getdisp25(telnet_main.online), xvt.charWidth, 25 * xvt.charHeight - xvt.charDescent, xvt.textPaint);


        telnet_main.disp25 = false;
    }

    private int calc_mouse_offset(int x) {

        return x;
    }

    /**
     * Re-renders all cells and then requests a draw; use it when cell contents or attributes
     * change. reload_screen only requests a draw, but after the first localdraw, onDraw also
     * re-renders on its own.
     */
    public void rewrite_screen() {

        localdraw();
        invalidate();
    }

    public void reload_screen() {

        invalidate();

    }

    /**
     * Absolute difference of two coordinates; the int overload returns it as a float for the same
     * comparisons.
     */
    private float mydiff(float a1, float b1) {
        if (a1 > b1)
            return a1 - b1;
        return b1 - a1;

    }

    private float mydiff(int a1, int b1) {
        if (a1 > b1)
            return a1 - b1;
        return b1 - a1;

    }

    public void check_cursor() {
    }

    /**
     * The soft keyboard's connection: with param_raw_input it sends each key as it is typed (no
     * suggestions, no word composing); otherwise it hands over whole words.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = myconfig.param_raw_input ? InputType.TYPE_NULL : InputType.TYPE_CLASS_TEXT;
        // Passing false creates a BaseInputConnection that is not a full text editor.
        return new BaseInputConnection(this, false);
    }

    /**
     * Makes a cell color value opaque by forcing the top byte to 0xff while the low 24 bits pass
     * through; 0x00FF00 becomes 0xFF00FF00.
     */
    int make_nscolor(long wcol) {
        return 0xff000000 | (int) wcol;
    }


    private static final String TAG = "Touch";
}
