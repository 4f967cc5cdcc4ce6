/*
 * Emulates a VT52/VT100-class terminal on top of the tnvid video memory held in vram. write()
 * feeds host text one character at a time through a state machine kept in stateevent. Printable
 * characters are stored at the 1-based cursor xcor, ycor. Control characters and ESC, CSI, DCS,
 * OSC and VT52 sequences move the cursor, scroll inside the top..bottom region, erase, and set
 * attributes, colors, character sets and modes. Replies meant for the host go into response_data
 * with the response flag set; read() hands them out once, and keypressed() and do_local_edit()
 * append key bytes to the same buffer. init() must run first, because init_all() and the font
 * setup use the vram and session activity it stores.
 */
package dk.zalnonia.telnet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;


public class tnvt {
	
	/**
	 * Control characters recognized in check_normal; the octal literals are the ASCII codes BEL,
	 * BS, HT, LF, CR, SO, SI and ESC.
	 */
	private static final char BELL = '\007';
	private static final char BS = '\010';
	private static final char TAB = '\011';
	private static final char LF = '\012';
	private static final char CR = '\015';
	private static final char CTRLN = '\016';
	private static final char CTRLO = '\017';
	private static final char ESC = '\033';
	
	private static final char LEDON = '\002';
	private static final char LEDOFF = '\001';
	
	/**
	 * Key codes accepted by keypressed(); the same numbers index myconfig.key_array in
	 * get_user_key, which looks up only codes 0..99.
	 */
	public static final int KEY_F1 = 22;
	public static final int KEY_F2 = 23;
	public static final int KEY_F3 = 24;
	public static final int KEY_F4 = 25;
	public static final int KEY_F5 = 26;
	public static final int KEY_F6 = 27;
	public static final int KEY_F7 = 28;
	public static final int KEY_F8 = 29;
	public static final int KEY_F9 = 30;
	public static final int KEY_F10 = 31;
	public static final int KEY_F11 = 32;
	public static final int KEY_F12 = 33;
	public static final int KEY_F13 = 34;
	public static final int KEY_F14 = 35;
	public static final int KEY_F15 = 36;
	public static final int KEY_F16 = 37;
	public static final int KEY_F17 = 38;
	public static final int KEY_F18 = 39;
	public static final int KEY_F19 = 40;
	public static final int KEY_F20 = 41;
	public static final int KEY_ENTER = 46;
	public static final int KEY_PGUP = 49;
	public static final int KEY_PGDN = 50;
	public static final int KEY_UP = 51;
	public static final int KEY_DOWN = 52;
	public static final int KEY_LEFT = 53;
	public static final int KEY_RIGHT = 54;
	public static final int KEY_DELETE = 55;
	public static final int KEY_TAB = 56;
	public static final int KEY_ESC = 57;
	public static final int KEY_DEL = 58;
	public static final int KEY_HOME = 59;
	public static final int KEY_INSERT = 60;
	public static final int KEY_PF1 = 61;
	public static final int KEY_PF2 = 62;
	public static final int KEY_PF3 = 63;
	public static final int KEY_PF4 = 64;
	public static final int KEY_END = 65;
	
	/**
	 * Parser states held in stateevent; write() dispatches each incoming character on the current
	 * state, and each handler sets the next state, in most cases back to STATE_NORMAL.
	 */
	private static final byte STATE_NORMAL = 0;
	private static final byte STATE_ESC = 1;
	private static final byte STATE_ESC_BRACKET = 2;
	private static final byte STATE_FILLSCRN = 3; 
	private static final byte STATE_G0SET = 4;
	private static final byte STATE_G1SET = 5;
	private static final byte STATE_ESC_CURSOR = 6;
	private static final byte STATE_ESC_KEYS = 7;
	private static final byte STATE_UNICODE_1 = 8;
	private static final byte STATE_UNICODE_2 = 9;
	private static final byte STATE_OSC = 10;
		
	/**
	 * Current parser state. It lives in a field and survives between write() calls, so a sequence
	 * split across two strings is still parsed as one.
	 */
	private int stateevent;
	private int psize;
	private int partition;
	/**
	 * Attribute word saved by ESC 7 and put back by ESC 8, together with the cursor, the pending
	 * wrap and the character-set selection.
	 */
	private long saveattrib; 
	/**
	 * Set by '?' inside a CSI sequence; in h and l it selects the DEC private modes, and in J and
	 * K it selects the erase that uses vram's protected_ calls. It is cleared when ESC arrives in
	 * the normal state or when check_normal maps a C1 byte.
	 */
	private boolean questmark;
	/**
	 * Set by '>' inside CSI so that the final 'c' answers with the secondary device attributes
	 * string instead of the primary one.
	 */
	private boolean sec_response_flag;
	/**
	 * Pending wrap: set when a printable lands in the last column while wrapping is on. The next
	 * printable first moves to column 1 of the next row, scrolling the region when on its bottom
	 * row, so a line exactly WIDTH characters long followed by CR LF leaves no empty row. CSI H
	 * and column-width changes cancel it.
	 */
	private boolean secondflag;
	/**
	 * Copy of secondflag kept by ESC 7 for ESC 8.
	 */
	private boolean savesecondflag;
  
	// tabel for the two part screen
	private boolean part0;
	/**
	 * Scroll region rows, 1-based and inclusive. LF, index, reverse index and NEL scroll only rows
	 * top..bottom when the cursor sits on the edge row. Set by CSI r, by the CSI p split and by
	 * partition switches.
	 */
	private int top,bottom;
	private int cur0x,cur0y,cur1x,cur1y; //cursor for the two screen
  
	//some variables to save.
	private int top0,top1,bot0,bot1; 
	/**
	 * Attribute words stored for partition 0 and partition 1 when CSI s switches between them.
	 */
	private long attb0,attb1;
	/**
	 * Pending-wrap flags stored per partition by CSI s.
	 */
	private boolean secf0,secf1;
	private boolean digitflag;
	/**
	 * Insert mode from CSI 4 h and CSI 4 l: each printable first calls vram.insertchar at the
	 * cursor so the rest of the row shifts right.
	 */
	private boolean insert_mode;
	/**
	 * Auto-wrap from CSI ?7 h/l. When false, printables at the last column keep overwriting that
	 * column.
	 */
	private boolean wrapflag;
	private boolean numeric;
	/**
	 * Origin mode from CSI ?6 h/l; when true, the row given to CSI H or f counts from top instead
	 * of row 1.
	 */
	private boolean origin;
	/**
	 * Designated sets for G0 and G1: 0 means ASCII and 0x80 the special graphics set. chrmode
	 * holds the one shifted in by SI or SO, and any nonzero chrmode makes check_normal write with
	 * the graphics attribute.
	 */
	private int g0,g1;
	/**
	 * Copies of g0, g1 and chrmode kept by ESC 7 for ESC 8.
	 */
	private int gemg0,gemg1;
	private int chrmode;
	private int gemchrmode;
	/**
	 * True after SI (G0 in use), false after SO. ESC ( or ESC ) changes chrmode at once only when
	 * it designates the set currently in use.
	 */
	private boolean g0last;
	private boolean ledlegal;
	private boolean led[] = new boolean[6];
	/**
	 * When true (CSI 20 h), the Enter key sends CR LF instead of CR; check_normal does not consult
	 * it for an incoming LF.
	 */
	public boolean new_line_mode;
	/**
	 * Cursor position saved by ESC 7.
	 */
	private int save_xcor;
	private int save_ycor;
	/**
	 * Number of bytes stored in pn for the sequence being parsed.
	 */
	private int pncount;
	/**
	 * Raw parameter bytes of the current CSI (digits and ';') or the two VT52 ESC Y coordinate
	 * bytes. When a twentieth byte would be counted, pncount drops to 0 and the parser leaves the
	 * sequence, so at most 19 bytes reach calc_pn.
	 */
	private byte pn[] = new byte [20];
	/**
	 * Numbers decoded by calc_pn from pn. With at most 19 raw bytes there are at most 19
	 * separators and so at most 20 values, which fits this array.
	 */
	private int pn_real[] = new int [20];
	private int pn_real_count;
	/**
	 * Pending bytes for the host. Escape-sequence replies assign a new array, dropping anything
	 * not yet taken by read(), while keypressed and do_local_edit append to it.
	 */
	private byte response_data[];
	/**
	 * True while response_data holds bytes not yet returned by read().
	 */
	private boolean response;

	/**
	 * Tab stops indexed by column up to 132: 0 marks a stop, 1 means no stop.
	 */
	private byte tab_tabel [] = new byte[133];
	private int lastkey;
	private long lastkeytime;
	/**
	 * Pixel sizes recomputed by make_bmp_and_font. The bmp_ pair spans vram.WIDTH columns by 25
	 * rows; the real_ pair spans 80 columns by 33 rows, which is the size of the shared bitmap.
	 */
	public int bmp_height = 1000;
	public int bmp_width = 1000;
	public int real_bmp_height = 1000;
	public int real_bmp_width = 1000;
	
	/**
	 * Paint used for measuring and drawing; make_bmp_and_font replaces the object, so a reference
	 * taken earlier keeps the old font.
	 */
	public Paint textPaint = new Paint();
	/**
	 * Canvas over myconfig.realbmp, created in make_bmp_and_font.
	 */
	public Canvas mycanvas;
	
	/**
	 * Cell metrics in pixels from the chosen font; charAscent is stored as a positive number.
	 */
	public int charWidth = 0;
	public int charHeight = 0;
	public int charDescent = 0;
	public int charAscent = 2;
	
	/**
	 * Sub-states for the extended colors of SGR 38 (foreground) and 48 (background). 0 is idle, 1
	 * follows 38/48, and 10 waits for a palette index after 5. 100, 101 and 102 wait for red,
	 * green and blue after 2, and the _r, _g, _b fields collect those channels.
	 */
	int fg_color_mode;
	int bg_color_mode;
	int fg_color_mode_r, fg_color_mode_g, fg_color_mode_b;
	int bg_color_mode_r, bg_color_mode_g, bg_color_mode_b;
	   
	/**
	 * Character cells and attributes; every write, erase and scroll goes through it.
	 */
	private tnvid vram;           //Virtual "theVideoRam"
    private final boolean DEBUGUNICODE = false;
	private final boolean DEBUG = false;
	/**
	 * When set by the caller, write() clears it as soon as the cursor reaches column api_wait_x,
	 * row api_wait_y, checked after every character.
	 */
	public boolean api_wait_cursor=false;
	public int api_wait_x=1;
	public int api_wait_y=1;
	/**
	 * Answerback string sent in reply to ENQ (code 5).
	 */
	public String enq_name="vtclient";	

	
	/**
	 * Cursor column and row, 1-based; set_peger caps the column at the row's width.
	 */
	public int xcor = 1;
	public int ycor = 1;

	
	/**
	 * Cursor saved for each screen partition by CSI s and reset by the CSI p split.
	 */
	private int cur0xcor=1;
	private int cur0ycor=1;
	private int cur1xcor=1;
	private int cur1ycor=1;
	/**
	 * True right after DCS until the first byte inside it; that byte must be '0', '1' or ';', or
	 * the DCS is abandoned.
	 */
	private boolean next_dcudk;
	private boolean repeat_flag=true;
	/**
	 * Application cursor mode; when true, keypressed sends ESC O sequences for the arrow and page
	 * keys.
	 */
	private boolean application_flag=false;
	
	/**
	 * VT52 mode, entered by CSI ?2 l and left by ESC <. It changes the meaning of several ESC
	 * finals and the arrow key bytes.
	 */
	private boolean vt52_flag=false;
	/**
	 * Set by ESC < or by CSI 61 " p. While true, ESC SP F/G cannot switch the control width, and
	 * get_user_key does not rewrite ESC [ as the one-byte CSI.
	 */
	private boolean vt100_flag=false;
	/**
	 * Set by '"' in CSI so the final 'p' or 'q' selects conformance level or character protection;
	 * any later parameter byte clears it.
	 */
	private boolean goose_flag=false;
	/**
	 * Set by ESC SP so that the next ESC F or ESC G switches between 7-bit and 8-bit replies.
	 */
	private boolean space_flag=false;
	/**
	 * Set by '!' in CSI so that the final 'p' resets through init_all; parameter bytes clear it.
	 */
	private boolean soft_reset=false;
	
	/**
	 * When true, replies start with the single byte 0x9B instead of ESC [, and keys use 0x8F
	 * instead of ESC O. init_all restores default_bitmode8_flag.
	 */
	private boolean bitmode8_flag=false;
	public boolean default_bitmode8_flag=false;
	
	/**
	 * Local echo flag: CSI 12 l sets it and CSI 12 h clears it.
	 */
	private boolean local_echo=false;
	/**
	 * Cursor visibility from CSI ?25 h/l, read through get_cursor_on.
	 */
	private boolean cursor_on=true;
	
	/**
	 * Previous byte seen inside a DCS string; it is only compared with ESC to find the ESC \
	 * terminator.
	 */
	private	byte last_down_key=65;
	
	private int color = 0x0000;
	
	/**
	 * Session activity used for the font asset, the bell and the ctrl indicator; null until
	 * init().
	 */
	private MySessionActivity telnet_main;
	
	/** Constructor of class */
	public tnvt()
	{
		telnet_main = null;
	}
	
	/** Binds the session and the video memory, resets the emulator and prepares font and bitmap. */
	public boolean init( MySessionActivity telnet_main, tnvid _vram )
	{		
		this.telnet_main=telnet_main;
		this.vram=_vram;
		
		// init_all reads vram.HEIGHT and clears the screen, so both fields must be bound first.
		// The return value is false only when no bitmap could be created.
		init_all();
		return make_bmp_and_font();
	}
	
	/**
	 * Picks a fixed-width font, sizes the cells and creates the shared bitmap. Text size is 24 or
	 * 12 according to myconfig.using_big_font. The bitmap is created only while myconfig.realbmp
	 * is null, so later calls reuse it and only recompute the metrics. Returns false only when
	 * even the 12-point bitmap cannot be allocated.
	 */
	public boolean make_bmp_and_font() {
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.MONOSPACE);
		
		float ww[]={0};
		float wi[]={0};
		textPaint.getTextWidths("W",ww);
		double w=ww[0];
		textPaint.getTextWidths("i",wi);
		double i=wi[0];
		
		
		System.out.println("font test " + w + " " + i);
		// A monospaced face gives the wide 'W' and the narrow 'i' the same advance; a difference
		// means the system face is proportional.
		if(w!=i) {
			  // the system monospace font is not fixed width, use the bundled one
			  Typeface bundled_font = Typeface.createFromAsset(telnet_main.getAssets(), "DroidSansMono.ttf");
			  textPaint.setTypeface(bundled_font);
			  Log.e("fontcheck", "use font DroidSansMono");
		}
		
		textPaint.setFakeBoldText(true);
		if(myconfig.using_big_font) {
		   textPaint.setTextSize(24.0f);
		} else {
		   textPaint.setTextSize(12.0f);
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics ();
		
		float widths[] = {0};
		textPaint.getTextWidths("W",widths);
		
		// Cell width is the rounded-up advance of 'W'. Height spans from the font top to the
		// descent, so no glyph leaves its cell. Android reports ascent as a negative number, hence
		// the sign flip below.
		charWidth = (int) Math.ceil(widths[0]);
		charHeight = (int) Math.ceil(fm.descent - fm.top);
		charDescent = (int) fm.descent;
		charAscent = (int) fm.ascent;
		
		if(charAscent<0) {
			charAscent = -charAscent;
	    }
		
		// For example, with 7 by 15 pixel cells the bitmap is 560 by 495 pixels: 80 columns by 33
		// rows.
		bmp_width=vram.WIDTH*charWidth;
		bmp_height=25*charHeight;
		real_bmp_width=80*charWidth;
		real_bmp_height=33*charHeight;
		

		// Allocation can fail with OutOfMemoryError. The catch retries once at 12 points and turns
		// big font off in myconfig, so later calls do not try the large size again.
		if (myconfig.realbmp == null) {
			try {
				Log.e("telnet", "createBitmap " + real_bmp_width+" "+real_bmp_height*3);
				myconfig.realbmp = Bitmap.createBitmap(real_bmp_width, real_bmp_height, Bitmap.Config.RGB_565);
			} catch(OutOfMemoryError oom) {
				Log.e("telnet", "memory problem zoom "+oom);
				// retry at normal size
				textPaint.setTextSize(12.0f);
				fm = textPaint.getFontMetrics ();
				myconfig.using_big_font=false;
			  
				textPaint.getTextWidths("W",widths);
				
				charWidth = (int) Math.ceil(widths[0]);
				charHeight = (int) Math.ceil(fm.descent - fm.top);
				charDescent = (int) fm.descent;
				charAscent = (int) fm.ascent;
				
				if(charAscent<0) {
					charAscent = -charAscent;
				}
				
				bmp_width=vram.WIDTH*charWidth;
				bmp_height=25*charHeight;
				real_bmp_width=80*charWidth;
				real_bmp_height=33*charHeight;
				Log.e("telnetb", "height "+charHeight+" width "+charWidth+ " w= "+  bmp_width +" h= "+bmp_height );
				try {
					myconfig.realbmp = Bitmap.createBitmap(real_bmp_width, real_bmp_height, Bitmap.Config.RGB_565);
				}
				catch(OutOfMemoryError oom2) {
					// A second failure leaves myconfig.realbmp null and reports false to init().
					Log.e("telnet", "fatal memory problem zoom "+oom2);
					myconfig.realbmp = null;
					return false;
				}

				mycanvas = new Canvas(myconfig.realbmp);
				textPaint.setColor(myconfig.param_color_border);
				if(mycanvas!=null) mycanvas.drawRect(0, 0, real_bmp_width, real_bmp_height,textPaint);
				return true;
			}
		}

		// Paint the bitmap with the border color so areas outside the text cells have a defined
		// color before any text is drawn.
		mycanvas = new Canvas(myconfig.realbmp);
		textPaint.setColor(myconfig.param_color_border);
		if(mycanvas!=null) mycanvas.drawRect(0, 0, real_bmp_width, real_bmp_height*3,textPaint);
		
		return true;
	}
	
	/**
	 * Packs the cursor into one int: column in the low 8 bits, row above them. For example column
	 * 10, row 3 gives 10 + 3*256 = 778; columns up to 132 fit in 8 bits.
	 */
	public int get_peger() {
		return xcor + (ycor << 8);
	}
	
	// keep the cursor inside the line, double width lines have half the columns
	private void set_peger() {
		// Double-width rows show half as many cells, so on an 80-column screen a column of 50
		// becomes 40 there; other rows clamp to vram.WIDTH. Only the upper bound is enforced here.
		if(vram.get_double_width(ycor)) {
			if(xcor>vram.WIDTH/2) xcor=vram.WIDTH/2;
		}
		else if(xcor>vram.WIDTH) {
			xcor=vram.WIDTH;
		}
	}
	
	public boolean get_new_line_mode() { return new_line_mode; }
	public void set_new_line_mode(boolean _new_line_mode) { this.new_line_mode=_new_line_mode; }
	public void set_local_echo(boolean _local_echo) { this.local_echo=_local_echo; }
	public boolean get_local_echo() { return this.local_echo; }
  
	public void set_wrap(boolean wrap) { wrapflag=wrap; }
	public boolean get_wrap() {return wrapflag; }
	public boolean get_cursor_on() { return cursor_on; }
	/**
	 * Hands the pending reply to the caller once and clears the flag; with nothing pending it
	 * returns an empty array, never null. Every later reply or key builds a fresh array, so the
	 * returned one is not changed afterwards by this class.
	 */
	public byte[] read() { 
		if(response) {
			response = false;
    		return(response_data);
    	}else{
    		return new byte[0];
    	}
	}


	
	
	
    /**
     * Feeds each character of str through the state machine and returns whether a reply is waiting
     * for read(). The escape handlers get only the low 8 bits (ibyte), while the normal, UTF-8 and
     * OSC states look at the full char. The api_wait_cursor check runs after every character, so a
     * position passed in the middle of the string still clears it.
     */
    public boolean write (String str) {
    	char cs;
    	int len = str.length();
		for(int i=0;i<len;++i) {
		cs=str.charAt(i);
		byte ibyte=(byte) (cs & 0xff);
    	
    	switch (stateevent) {
			case STATE_NORMAL:
			{
				check_normal(cs);
			}
			break;
    	
			case STATE_ESC:
			{
				check_esc(ibyte);
			}
    		break;
    	
			case STATE_ESC_BRACKET:
			{
				check_escbracket(ibyte);
			}
			break; 
		
			case STATE_FILLSCRN:
			{
				check_fillscrn(ibyte);
			}
			break;
    	
			case STATE_G0SET:
			{
				check_g0set(ibyte);
			}
			break;
    	
			case STATE_G1SET:
			{
				check_g1set(ibyte);
			}
			break;
		
			case STATE_ESC_CURSOR:
			{
				check_esc_cursor(ibyte);
			}
			break;
			
			case STATE_ESC_KEYS:
			{
				check_esc_keys(ibyte);
			}
			break;
			// After the 0xE2 lead byte, a continuation byte in 0x80..0x9F starts a three-byte
			// sequence that is consumed without drawing. Any other byte means the 0xE2 was a plain
			// character. It is drawn first, while the state still reads STATE_UNICODE_1, so
			// check_normal does not take it as a lead byte again. Only then is the state reset and
			// the new byte handled normally.
			case STATE_UNICODE_1:
			{
					
				if((!(cs<128))&&(cs<160)) {
					stateevent=STATE_UNICODE_2;
				} 
				else {
					check_normal(226); // emit the 0xE2 lead byte as a character
					stateevent=STATE_NORMAL;
					check_normal(cs);
				}
			}
			break;
			// Third byte of such a sequence: discarded.
			case STATE_UNICODE_2:
			{
				stateevent=STATE_NORMAL;
			}
			break;
			// Operating system command text is skipped until BEL or ESC \. osc_flag remembers that
			// the previous character was ESC, so a backslash right after it ends the string; an
			// ESC followed by anything else only clears the flag again.
			case STATE_OSC:
			{
			  boolean kill=false;
			  if( (cs=='\\') && osc_flag) {
				  kill=true;
			  }
			  if(cs==BELL) {
				  kill=true;
			  }
			  if(kill) {
			     stateevent=STATE_NORMAL;
			     osc_flag=false;
			  }
		      
			  if(cs==ESC) {
		    	  osc_flag=true;
		      }
			  else {
				  osc_flag=false;
			  }
			}
	    	default:
				break;
    	
    	}
    	
    	if(api_wait_cursor) {
    		if((xcor==api_wait_x)&&(ycor==api_wait_y)) {
    			api_wait_cursor=false;
    		}
    	}
		}
	  return response;
    }
    
    
    
    
    /**
     * True when the previous character inside an OSC string was ESC.
     */
    private boolean osc_flag=false;
	
	/**
	 * Handles one character in the normal state. Negative ibyte values are 8-bit bytes: 0xE2 opens
	 * the UTF-8 states, and the C1 controls 0x9B, 0x90, 0x8D, 0x84 and 0x8F are mapped onto the
	 * matching ESC final through check_esc. Other high bytes are drawn. Codes above 31 are drawn
	 * at the cursor with pending-wrap handling; codes 0..31 are controls.
	 */
	private void check_normal(int thechar) {
		byte ibyte=(byte) thechar;
		
		if(ibyte<0) {
		   // The state test keeps a second 0xE2 from re-entering the UTF-8 state; STATE_UNICODE_1
		   // relies on this to draw a lone 0xE2.
		   if(ibyte==-30) {
			   if(stateevent!=STATE_UNICODE_1) {
				   stateevent=STATE_UNICODE_1;
				   sec_response_flag=false;
				   questmark=false;
				   return;
			   }
		   }
		   else {
			   if(ibyte==-101) { // 9B
				   questmark=false;
				   sec_response_flag=false;
				   check_esc((byte) '[');
				   return;
			   }
			   else if(ibyte==-112){ // 90
				   sec_response_flag=false;
				   questmark=false;
				   check_esc((byte) 'P'); 
				   return;
			   }
			   
			   else if(ibyte==-115){ // 8D
				   sec_response_flag=false;
				   questmark=false;
				   check_esc((byte) 'M');
				   return;
			   }
			   else if(ibyte==-124){ // 84
                   sec_response_flag=false;
				   questmark=false;
			       check_esc((byte) 'D');
			       return;
			   }
			   
			   else if(ibyte==-113){ // 8F
			       sec_response_flag=false;
				   questmark=false;
				   check_esc((byte) 'O');
				   return;
			   }
	   
		   }
		} 
		
		if(thechar>31) 
		{
	
			// Resolve a pending wrap before drawing. Only if the cursor is still in the last
			// column does it move to column 1 of the next row, or scroll top..bottom when on the
			// bottom row. A cursor moved away from the last column just drops the wrap.
			if(secondflag) {
				if(ycor == bottom) {
					if (xcor == vram.WIDTH) {
						xcor = 1;
						vram.scroll_up(1, top, bottom);
					} 
                }else if (xcor == vram.WIDTH) {
			     	xcor = 1;
				    ycor++;
			    } 
			}
			secondflag=false;
			
			// In insert mode the row is opened at the cursor first, so the new character does not
			// overwrite the old one.
			if(insert_mode) {
				vram.insertchar(ycor, xcor);
			}
			// The graphics attribute is switched on only for this one write, so the attribute
			// state for later text stays unchanged.
			if(chrmode != 0) {
				vram.set_attr_grafik(true);
				vram.write(thechar, ycor, xcor);
				vram.set_attr_grafik(false);
			} 
			else { 
				vram.write(thechar, ycor, xcor);
			}

			// At the last column the cursor stays put, and with wrapping on the wrap is deferred
			// through secondflag. For example on an 80-column row, writing at column 80 leaves
			// xcor at 80, and the next printable appears at column 1 of the next row.
			if (xcor < vram.WIDTH) {
				xcor++;
			} 
			else 
			{
				if (wrapflag)
					secondflag = true;
			}
			set_peger();
		} 
	
		else 
		{
			
        	switch(ibyte) 
        	{
    		    // Moves at least one column, then on to the next stop (tab_tabel 0). When no stop
    		    // lies ahead the loop halts at the last column, and the check below steps back
    		    // one. With default stops, column 1 ends at 9, and column 75 on an 80-column row
    		    // ends at 79.
    		    case TAB:
    		        if (xcor < vram.WIDTH) {
    		            xcor++;
    		        }
    		        while ((tab_tabel[xcor] != 0) && (xcor < vram.WIDTH)) {
    		            xcor++;
    		        }
    		        if (tab_tabel[xcor] != 0) {
    		            xcor--;
    		        }
    		        set_peger();
    		        break;
    		    case CR:
    		        xcor = 1;
    		        set_peger();
    		        break;
    		    // Line feed keeps the column. On the region's bottom row the region scrolls up one
    		    // row and the cursor stays.
    		    case LF:
    		        if (ycor == bottom) {
    		            vram.scroll_up(1, top, bottom);
    		        } else {
    		            ycor++;
    		        }
    		        set_peger();
    		        break;
    		    // Backspace stops at column 1 and never moves to the previous row.
    		    case BS:
    		        if (xcor > 1) {
    		            xcor--;
    		            set_peger();
    		        }
    		        break;
    		    // SI shifts in G0 and SO shifts in G1; g0last records which one is active for
    		    // later designations.
    		    case CTRLO:
    		        chrmode = g0;
    		        g0last = true;
    		        break;
    		    case CTRLN:
    		        chrmode = g1;
    		        g0last = false;
    		        break;
    		    case BELL:
    		        telnet_main.mybell(); 
    		        break;
    		    // A new escape starts with fresh private-mode and secondary-reply flags.
    		    case ESC:
    		    	stateevent = STATE_ESC;
				    sec_response_flag=false;
				    questmark=false;
				    break;
    		    // ENQ: the answerback string replaces any pending reply, one byte per char.
    		    case 5:
			        response_data = new byte[enq_name.length()];
					for (int i = 0; i < enq_name.length(); i++) { 
						response_data[i] = (byte) (enq_name.charAt(i));
					}
					response=true;
			        break;
   		    default:
    		        break;
        	}
		}
	
	}  


	/**
	 * Clears all stops, then sets the default stops every 8 columns starting at column 9 (9, 17,
	 * ... 129).
	 */
	private void reset_tab_tabel() {
	   for(int i=0;i<=132;i++) {tab_tabel[i]=1;}
		for(int i=9;i<=132;i+=8) {tab_tabel[i]=0;}
	}

	
	/**
	 * Full reset of cursor, modes, scroll region, partitions, tab stops, attributes and character
	 * sets, clearing every row of vram. It does not change stateevent or the pending reply.
	 */
	public void init_all() {

		fg_color_mode=0;
		bg_color_mode=0;
		
		next_dcudk=false;
		psize=vram.HEIGHT;
		partition=vram.HEIGHT;
		bottom=vram.HEIGHT;
		cur1y=24;
		bot0=vram.HEIGHT;
		bot1=vram.HEIGHT;
		top1=24;
		reset_tab_tabel();
		repeat_flag=true;
		application_flag=false;
		// ycor serves as the loop variable here and is set back to 1 right after.
		for(ycor=1;ycor<=vram.HEIGHT;ycor++) {
			vram.fillline(ycor, ' ', true);
		}
	
	    xcor=1;ycor=1;
		cur0xcor=1;
		cur0ycor=1;
		cur1xcor=1;
		cur1ycor=1;
	
		psize=vram.HEIGHT;
		partition=vram.HEIGHT;
		bottom=vram.HEIGHT;
		cur1y=24;
		bot0=vram.HEIGHT;
		bot1=vram.HEIGHT;
		top1=24;
		vram.set_attr_normal();
		questmark=false;
		sec_response_flag=false;
		secondflag=false;
	
		// tabel for the two part screen
		part0=true;
		top=1;
		top0=1;
		//some variables to save
		attb0=0;
		attb1=0;
		secf0=false;
		secf1=false;
		digitflag=false;
		insert_mode=false;
		wrapflag=true;
		numeric=false;
		origin=false;
		g0=0x00;
		g1=0x01;
		chrmode=0x00;
		g0last=true;
		repeat_flag=true;
		application_flag=false;
		vt52_flag=false;
		goose_flag=false;
		space_flag=false;
		soft_reset=false;
		// The control width returns to the configured default instead of always 7-bit.
		bitmode8_flag=default_bitmode8_flag;
		local_echo=false;
		vt100_flag=false;
		cursor_on=true;

		reset_tab_tabel();
		set_peger();
	}

			
	/**
	 * Consumes the body of a DCS string without acting on it. The first byte after DCS must be
	 * '0', '1' or ';'; otherwise the parser drops back to normal and that byte is not drawn. After
	 * that, every byte is swallowed until ESC followed by '\' ends the string.
	 */
	private void check_esc_keys(byte thebyte) {
		
		if(next_dcudk) {
			if((thebyte!='0')&&(thebyte!='1')&&(thebyte!=';')) {
				stateevent=STATE_NORMAL;
				return;
			}
			else {
				next_dcudk=false;
			}
		}
		
		if(last_down_key==ESC) { 
		  if(thebyte=='\\') {
			stateevent=STATE_NORMAL;
			return;
		  }
		}
		// Keeping the previous byte in a field lets the terminator be found even when ESC and '\'
		// arrive in separate write() calls.
		last_down_key=thebyte;
	}


	/**
	 * Handles the byte after ESC. The state is reset to normal first, so a final with no branch
	 * simply ends the sequence, and branches that need more bytes set a new state. Several finals
	 * mean different things in VT52 mode (vt52_flag) and ANSI mode. Some finals act in only one of
	 * the two modes and fall through with no effect in the other.
	 */
	private void check_esc(byte thebyte) {
	
		stateevent=STATE_NORMAL;
		char cs=(char) thebyte;
		
		switch (cs) 
		{
			
	   		// ESC ESC keeps waiting for a final byte.
	   		case ESC:
	   			stateevent = STATE_ESC;
	   			break;
	   			
	   			
			// Save cursor: attribute word, pending wrap, position, both character-set designations
			// and the current selection.
			case '7':
			    saveattrib = vram.get_attrib();
	   			savesecondflag=secondflag;
	   			save_xcor = xcor;
	   			save_ycor = ycor;
	   			gemg0=g0;
	   			gemg1=g1;
	   			gemchrmode=chrmode;
	   			break;
		
			// Restore what ESC 7 saved, then cap the column for the row's width.
			case '8': 	
	   			vram.put_attrib(saveattrib);
	  			secondflag=savesecondflag;
	  		
	   			xcor = save_xcor;
	   			ycor = save_ycor;
	   			g0=gemg0;
	   			g1=gemg1;
	   			chrmode=gemchrmode;
	   			set_peger();
	   			break;

	   		// In VT52 mode A, B and C move the cursor one step and stop at the screen edge; in
	   		// ANSI mode these finals do nothing.
	   		case 'A':  //Cursor one row up, same coloum
	   		    if(vt52_flag) {
	                ycor--;
           		    if(ycor<1) ycor=1;
           		    set_peger();
           		    return;
	   		    } 
	   			break;
	   			
	   		case 'B':  //Cursor one row down, same coloum
	   		  	if(vt52_flag) {		  
           		    ycor++;
           		    if(ycor>vram.HEIGHT) ycor--;
           		    set_peger();
           		    return;
                }
	   			break;
	   			
	   		case 'C':  //Cursor one coloum to the right
	   		   	if(vt52_flag) {
	   		     	xcor++;
           		    if(xcor>vram.WIDTH) xcor--;
           		    set_peger();
           		    return;
	   		    }
	   			break;		
		
			case 'D': //Cursor one coloum to the left or
			 //   	    movement down with scrolling 
	   		    if(!vt52_flag) {
	   		     	if(ycor==bottom) {
			 			//scroll up
							vram.scroll_up(1,top,bottom);
			 				
			 		} else {
	   		    	  ycor++;
			 	 	}
	   		    }
           		else {
            	
           		    xcor--;
           		    if(xcor<1) xcor=1;
           		     
           		}
           		set_peger();
           		return;
	      		
	      	
	      	// Next line: like index, then column 1.
	      	case ('E'): {
	        	if(ycor==bottom) {
	        		vram.scroll_up(1,top,bottom);
	        	} 
	        	else {
	        		ycor++;
	        	}
	        	xcor=1;
	        	set_peger();
	        	return;
	      	}

            // ESC SP F and ESC SP G choose 7-bit or 8-bit replies; they are ignored in VT52 mode
            // and while vt100_flag is set.
            case 'F':  //ESC SP F: 7 bit controls
            	 if(!vt52_flag) {
            		if(space_flag) {
            			space_flag=false;
            			if(!vt100_flag) {
            	           bitmode8_flag=false;
            	           return;
            			}
            		}
            	}
            	break;
            
            	
            case 'G':  //ESC SP G: 8 bit controls
            	if(!vt52_flag) {
            	    if(space_flag) {
            	    	space_flag=false;
            	    	if(!vt100_flag) {
            	    	   bitmode8_flag=true;
            	    	   return;
            	    	}
            		}
            	}
            	break;
			  
			  
			// In VT52 mode ESC H homes the cursor; in ANSI mode it sets a tab stop at the cursor
			// column.
			case 'H':  //Cursor to 1.1 / Set tab
	   			if(vt52_flag) {
	       		     xcor=1;ycor=1;
	       		     set_peger();
	       		     return;
       			}
	   			tab_tabel[xcor]=0;
	   		    return;
	   		    
	   		    
	   		// VT52 direct addressing: the next two bytes are row and column, read by
	   		// check_esc_cursor.
	   		case 'Y':  //Cursor movement 
   		     	if(vt52_flag) {
           		    stateevent = STATE_ESC_CURSOR;
           		 	pncount = 0;
           		    return;
       			}
            	break;
            	
            // VT52 reverse line feed: on the region's top row the region scrolls down instead of
            // the cursor moving.
            case 'I':
	 		   if(vt52_flag) {
                    if(ycor==top) {
           			   vram.scroll_down(1,top,bottom);
                    } 
                    else {
           			   ycor--;
           		    }
           		    set_peger();
           		    return;
	 		   }
	 		   break;
	
			// VT52 erase to end of screen (J) and to end of line (K), writing blanks from the
			// cursor onward.
			case 'J': 	
				  if(vt52_flag) {
					  for(int i=xcor;i<=vram.WIDTH;i++) {
						  vram.write(' ',ycor,i);
					  }
					  for(int i=ycor+1;i<=vram.HEIGHT;i++) {
						  vram.fillline(i,' ',true);
					  }
				  }
				  break;
				
			case 'K':
				if(vt52_flag) {
					for(int i=xcor;i<=vram.WIDTH;i++) {
						vram.write(' ', ycor, i);
					}
				} 	
				break;
			
			// VT52 identify: replies ESC / Z, replacing any pending reply.
			case 'Z':
				if(vt52_flag) {
					byte out[] = "\033/Z".getBytes();

					response_data = new byte[out.length];
					for(int i=0;i<out.length;++i ) {
						response_data[i]=out[i];
					}
					response = true;
					return;
		
				}
				break;
			
			// Full reset through init_all.
			case 'c': //
                init_all();
                return;
        
                
			// Designate G0 or G1; the set letter arrives in the next byte.
			case '(':  //Set G0
			    stateevent=STATE_G0SET;
			    return;
			    
			case ')':  //Set G1
			    stateevent=STATE_G1SET;
			    return;
			    
			// Leave VT52 mode and force 7-bit replies.
			case '<':  //Set vt100
	   		    vt52_flag=false;
	   		    vt100_flag=true;
	   		    bitmode8_flag=false;
	   		    return;
	   		    
			// Start of a CSI sequence: parameter storage is emptied and the first two values are
			// zeroed.
			case '[': 	//Control sequence
				stateevent=STATE_ESC_BRACKET;
				pncount=0;
				pn_real[0]=0;
				pn_real[1]=0;
				return;
		
			// Keypad modes change only application_flag; the application variant is accepted only
			// when myconfig.param_application_mode allows it.
			case '>':  //Normal Mode
				application_flag=false;
				return;
				
				
			case '=':  //Application Mode
	   			if(myconfig.param_application_mode) {
					application_flag=true;
	   			}
				break;
				
				
			// Reverse index: on the region's top row the region scrolls down, otherwise the cursor
			// moves up.
			case 'M': // Esc M
	   			if(ycor==top) {
	   		    	vram.scroll_down(1,top,bottom);
	   		    } else {
	   		        ycor=ycor-1;
	   		    }
	            set_peger();
	            return;
		
			 
			// DCS: its body is skipped by check_esc_keys.
			case 'P':  //DCS, user defined keys
				next_dcudk=true;
				stateevent=STATE_ESC_KEYS;
				return;
				
				
			// ESC # selects line size or the alignment fill, handled by check_fillscrn.
			case '#': 
				stateevent=STATE_FILLSCRN;
				return;  
	   			
				
			// ESC SP stays in the escape state and marks that a space was seen, for a following F
			// or G.
			case ' ':
                space_flag=true;
                stateevent=STATE_ESC;
                return;
	   		// OSC: text up to BEL or ESC \ is skipped by write().
	   		case ']':
	   	    	stateevent=STATE_OSC;
	   	    	osc_flag=false;
	   			break;
		}
		
	}


	
	/**
	 * Keeps the cursor inside a row that now shows half as many cells.
	 */
	private void make_half(int line) {
		if(xcor>vram.WIDTH/2) xcor=vram.WIDTH/2;
	}
	
	/**
	 * Byte after ESC #: 3 and 4 mark the cursor row as the upper or lower half of double-height
	 * text, 5 sets single width, 6 sets double width, and 8 fills the screen with 'E'. Whatever
	 * the byte, vram.d_status is set for the cursor row, and an ESC starts a new escape.
	 */
	private void check_fillscrn(byte thebyte) {
		
		char cs=(char) thebyte;
		stateevent=STATE_NORMAL;
		
		switch (cs) {
		
		case ('3'):  //double height, top half
			vram.set_double_height_top(ycor);
			make_half(ycor);
			break;
		case ('4'):  //double height, bottom half
			vram.set_double_height_bottom(ycor);
			make_half(ycor);
			break;
		case ('5'):  //single width
			vram.set_single_width(ycor);
			break;
		case ('6'):  //double width
			// Clear any earlier size before setting double width.
			vram.set_single_width(ycor);
			vram.set_double_width(ycor);
			make_half(ycor);
			break;		
		case '8':  //fill the screen with E
			for(int l=1;l<=vram.HEIGHT;l++) {
				vram.fillline(l,'E',false);
			}
			
			vram.d_status[ycor]=true;
			return;
		case ESC:
		    stateevent=STATE_ESC;
		    
		}
	    vram.d_status[ycor]=true;
		
	}
	
	/**
	 * Byte after ESC (: 'A' and 'B' select ASCII (0), and '0' selects the graphics set (0x80).
	 * Unknown bytes return without changing anything. If G0 is the set in use (g0last), chrmode
	 * follows at once so text switches immediately.
	 */
	private void check_g0set(byte thebyte) {
		char cs=(char) thebyte;
		
		stateevent=STATE_NORMAL;
		
		switch (cs) {
		
		case ('B'):  //ANSI - ASCII    
			g0=0x00;
			break;
			
		case ('A'):  //English	
			g0=0x00;
			break;
		
		case ('0'):  //Special Graphic 
		    g0=0x80;  //charakters from 0x80 to 0xff
			break;
			
		case ESC:
		    stateevent=STATE_ESC;
		    break;
		    
		default:
			return;
		
		}
	
		if(g0last) chrmode=g0;
		
	}	
	
	/**
	 * Same as check_g0set for G1; chrmode follows only when SO made G1 the set in use.
	 */
	private void check_g1set(byte thebyte) {
		char cs=(char) thebyte;
		
		stateevent=STATE_NORMAL;
		
		switch (cs) {
		
		case ('B'):  //ANSI - ASCII    
			g1=0x00;
			break;
			
		case ('A'):  //English	
			g1=0x00;
			break;
		
		case ('0'):  //Special Graphic 
		    g1=0x80;  //charakters from 0x80 to 0xff
			break;
			
		case ESC:
		    stateevent=STATE_ESC;
		    break;
		    
		default:
			return;
		
		}
		
		if(!g0last) chrmode=g1;
	}	
	
	/**
	 * Turns the raw bytes in pn into numbers: each ';' closes a value and digits accumulate. The
	 * last value is always stored, so an empty list gives one value 0. For example "12;;5" yields
	 * 12, 0, 5 with pn_real_count 3, and "7" yields 7 with pn_real[1] left at 0.
	 */
	private void calc_pn() {
		pn_real_count=0;
		pn_real[0]=0;
		pn_real[1]=0;
		int tt=0;
		for(int i=0;i<pncount;i++) {
			int te=pn[i];
			if(te==';') {
				pn_real[pn_real_count]=tt;
				pn_real_count++;
				tt=0;
			} 
			else if((te>='0')&&(te <='9')) {
				te-='0';
				// The test keeps 10*tt + te from passing Integer.MAX_VALUE. Once a value is
				// clamped there, further digits keep the test true, so it stays at the maximum.
				if(tt>(Integer.MAX_VALUE-te)/10) tt=Integer.MAX_VALUE;
				else tt=10*tt+te;
			}
		}
		
		pn_real[pn_real_count]=tt;     // save the last pn 
		pn_real_count++;
		
	}
	
	
	/**
	 * Collects the two bytes after VT52 ESC Y. Each is offset by 31, so a space (32) means row or
	 * column 1; for example '%' (37) and '(' (40) place the cursor at row 6, column 9. Results
	 * outside the screen are clamped. An ESC among the bytes abandons the addressing and starts a
	 * new escape.
	 */
	private void check_esc_cursor(byte thebyte) {
		digitflag=false;
		stateevent=STATE_NORMAL;
		//this for esc Y 
		if(thebyte==ESC) {
			stateevent=STATE_ESC;
		    pncount=0;
		    return;
		} 
		
		pn[pncount]=thebyte;
		pncount++;
		if(pncount==1) {   // Y for vt52
			stateevent=STATE_ESC_CURSOR;
			return;
		}
		if(pncount==2) {
			ycor=pn[0]-31;
			xcor=pn[1]-31;
	   		
		    if(ycor>vram.HEIGHT) ycor=vram.HEIGHT;
	   		    if(ycor<=0) ycor =1;
	   		if(xcor>vram.WIDTH) xcor=vram.WIDTH;
	   		    if(xcor<=0) xcor=1;
		    set_peger();
		    pncount=0;
		    return;
		}
		
	}
	
	
	/**
	 * Reset mode (CSI ... l) for every parameter. Without '?': 20 makes Enter send CR only, 12
	 * turns local echo on, 4 ends insert mode. With '?': 6 ends origin mode and homes the cursor,
	 * 7 stops auto-wrap, 5 passes false to vram.setscreenmode, 3 switches to 80 columns and clears
	 * the screen. 2 enters VT52 mode, 1 ends application cursor keys, 8 clears repeat_flag, 25
	 * hides the cursor; other values are ignored.
	 */
	private void check_escbracket_more() {
		calc_pn();
		if(!questmark) {
			for(int i=0;i<pn_real_count;i++) {
				if(pn_real[i]==20) {
					// LF only, no CR LF
					new_line_mode=false;
				}
				
				else if (pn_real[i]==12) {
					local_echo=true;
				}
				
				else if (pn_real[i]==4) {
					insert_mode=false;
				}
				
   			
			}
		}
		else  {
			for(int i=0;i<pn_real_count;i++) {
				if(pn_real[i]==6) { // origins
					origin=false;
					xcor=1;
					ycor=1;
				}
				else if(pn_real[i]==7) {
				    wrapflag=false;
				}
				else if(pn_real[i]==5) {
					vram.setscreenmode(false);
				}
				else if(pn_real[i]==3) {
					secondflag=false;
					vram.setwidth(80);
					for(ycor=1;ycor<=vram.HEIGHT;ycor++) {
						vram.fillline(ycor,' ',false);	
					}
					xcor=1; ycor=1;
				}
				else if(pn_real[i]==2) {
					vt52_flag=true;
				
				}
				else if(pn_real[i]==1) {
				    application_flag=false;	
				}
				else if(pn_real[i]==8) {
			        repeat_flag=false;
				}
				else if(pn_real[i]==25) {
				    cursor_on=false;
				
				}
			}
		}
		
		set_peger();
	}
	
	
	
	/**
	 * Handles each byte of a CSI sequence. The state drops to normal first, so a final byte ends
	 * the sequence. Parameter bytes and the intermediates '?', '>', '!' and '"' set their flag and
	 * put the state back to STATE_ESC_BRACKET. Bytes with no branch end the sequence without
	 * effect. Finals read their numbers through calc_pn, and many treat 0 as 1.
	 */
	private void check_escbracket(byte thebyte) {
		
		digitflag=false;
		stateevent=STATE_NORMAL;
		char cs=(char) thebyte;
		     
		
		
		switch (cs)
		{
		
		// Backspace inside a sequence removes the last stored parameter byte; with none stored it
		// ends the sequence.
		case BS:
			if(pncount>0) {
				stateevent=STATE_ESC_BRACKET;
				pncount--;
			}
			return;
		
		// ESC aborts the sequence and starts a new escape.
		case ESC:
			pncount=0;
		    stateevent=STATE_ESC;
		    return;		
		  
		
		// Device attributes: after '>' the secondary reply is sent, otherwise the primary one. In
		// 8-bit mode the string starts with a '#' placeholder that is then overwritten by 0x9B, so
		// ESC [ turns into one byte. The x and n replies below use the same pattern.
		case 'c': {
			if(sec_response_flag) {
		    	String s="\033[>1;1;0c";
		    	if(bitmode8_flag) {
		    		s="#>1;1;0c";
		    	}
		    	sec_response_flag=false;
		    	
				response_data = new byte[s.length()];
				for(int i=0;i<s.length();i++ ) {
					response_data[i]=(byte) (s.charAt(i));
				}
				if(bitmode8_flag) response_data[0]=(byte) -101;
				
				response = true;
				
		    return;
			}
		    
			String s="\033[?62;1;6c";
			if(bitmode8_flag) {
		    	s="#?62;1;6c";
		    }
			response_data = new byte[s.length()];
			for(int i=0;i<s.length();i++ ) {
				response_data[i]=(byte) (s.charAt(i));
			}
			if(bitmode8_flag) response_data[0]=(byte) -101;
			
			response = true;
			return;
		}
			
			
	    case '!':
				soft_reset=true;
				stateevent=STATE_ESC_BRACKET;
				return;
				
				
		
		case '"':
				goose_flag=true;
				stateevent=STATE_ESC_BRACKET;
				return;
	    
				
		// Terminal parameters report: the first field is 2 when the request parameter is 0 and 3
		// otherwise; the rest of the string is fixed.
		case 'x':
			calc_pn();
			int param = pn_real[0];
			String s0="\033[2;1;1;128;128;1;0x";
			if(param!=0) {
				s0="\033[3;1;1;128;128;1;0x";
			}
			
			if(bitmode8_flag) {
				s0="#2;1;1;128;128;1;0x";
				if(param!=0) {
					s0="#3;1;1;128;128;1;0x";
				}
			}
			
			response_data = new byte[s0.length()];
			for(int i=0;i<s0.length();i++ ) {
				response_data[i]=(byte) (s0.charAt(i));
			}
			if(bitmode8_flag) response_data[0]=(byte) -101;
			
			response = true;
			return;
			
				
		// CSI 2;n y: when n is not 1 the screen is cleared and the cursor homed, and when n is 1 a
		// full reset runs. Other first parameters only clamp the cursor.
		case 'y': 
			calc_pn();
		    if((pn_real[0]==2)){
		    	if(pn_real[1]!=1) {
		    		for(ycor=1;ycor<=vram.HEIGHT;ycor++) {
		    			vram.fillline(ycor,' ',false);	
		    		}
		    		xcor=1; ycor=1;
		    	}
		    	else {
		    	    init_all();
		    	}
		    }
		    
		    set_peger();
		    return;			
		
		
		case '=':   //0x3d
			response_data = new byte[("Not implemented").length()];
			for(int i=0;i<("Not implemented").length();i++ ) {
				response_data[i]=(byte) (("Not implemented").charAt(i));
			}
		    response = true;
		    
	        return;
	    	   
	    	   
		
		// '>' and '?' are intermediates: they mark the sequence and keep the parser collecting.
		case '>':
		    sec_response_flag=true;
		    stateevent=STATE_ESC_BRACKET;
		    return; 		
		    
		
		 
		case '?':  //for *h *l 
			questmark=true;
		    stateevent=STATE_ESC_BRACKET;
		    return;    
		
		
		
		// Parameter bytes cancel a pending '!' or '"', so those count only directly before the
		// final. A '0' is not stored when every byte so far is '0', so "0000" takes one slot and
		// cannot fill the 20-byte buffer; "10" or "0;0" still store every byte.
		case ';':
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			
			soft_reset=false;
			goose_flag=false;
			pn[pncount]=thebyte;
		   
		    // a further '0' after only zeros is not stored
			if(pncount>0) {
			   if(thebyte=='0') {
			      int i=0;
			      for(i=0;i<pncount;i++) {
			           if(pn[i]!='0') break;
			      }
			      if(i==pncount) {
			    	 stateevent=STATE_ESC_BRACKET;
			    	 return;
			      }
			    	   
			   }
		    }
			
			// Reaching the buffer size abandons the sequence, since the state is already normal
			// from the top of the method.
			pncount++;
			if(pncount<pn.length) {
				stateevent=STATE_ESC_BRACKET;
			    digitflag=true;
			}
			else pncount=0;
			return;
		
							 
		// Insert pn blanks at the cursor, default 1; each step shifts the row right and writes a
		// space.
		case '@': //Insert pn space
			
			calc_pn();  	   
			if(pn_real[0]==0) pn_real[0]=1;
		  	for(int i=0;i<pn_real[0];i++) {
		  		vram.insertchar(ycor,xcor);
       			vram.write(' ', ycor, xcor);
		  	}
		  	return;

			  	
		// Cursor up acts only with exactly one parameter. A cursor at or below the region top
		// stops at top, and one above it stops at row 1. For example, row 5 with top 3 and CSI 9 A
		// ends at row 3.
		case 'A':  //Cursor max pn above
			calc_pn(); 	
			if(pn_real_count==1) {
			    int delt=pn_real[0];
			    if(delt==0) delt=1;
	           	if(ycor>=top) {
	            	ycor=ycor-delt;
	            	if(ycor<top) ycor=top;
	           	} else {
	           	    ycor=ycor-delt;
	            	if(ycor<1) ycor=1;
	           	}
	           	set_peger();
	           	return;
		  	}
			return;

			  
		// Cursor down mirrors cursor up with bottom. Comparing the count with the remaining
		// distance, instead of adding first, keeps a count clamped to Integer.MAX_VALUE from
		// overflowing. For example, row 20 with bottom 22 and CSI 5 B gives row 22.
		case 'B':  //Cursor pn down
			calc_pn();
			if(pn_real_count==1) {
				int delt=pn_real[0];
			    if(delt==0) delt=1;
			    if(ycor<=bottom) {
			        if(delt>bottom-ycor) ycor=bottom;
			        else ycor=ycor+delt;
			    } else {
			        if(delt>vram.HEIGHT-ycor) ycor=vram.HEIGHT;
			        else ycor=ycor+delt;
			    }
			    set_peger();
			    return;
			}
			return;
			
		// Cursor right stops at the last column, using the same distance comparison; with more
		// than one parameter the cursor does not move but is still clamped.
		case 'C':  //Cursor pn right
			calc_pn();
			if(pn_real_count==1) {
				int delt=pn_real[0];
				if(delt==0) delt=1;
				if(delt>vram.WIDTH-xcor) xcor=vram.WIDTH;
				else xcor=xcor+delt;
			}
			set_peger();
			return;
			
		// Cursor left stops at column 1.
		case 'D':  //Cursor pn left
			calc_pn();
			if(pn_real_count==1) {
				int delt=pn_real[0];
				if(delt==0) delt=1;
				xcor=xcor-delt;
				if(xcor<1) xcor=1;
			}
			set_peger();
			return;
    	
		// Cursor position: a missing or 0 row means row 1, and a missing or 0 column becomes 1
		// through the clamp. In origin mode the row counts from top, so top 5 and CSI 3;10 H give
		// row 7, column 10. Results are clamped to the whole screen, not the region, and any
		// pending wrap is cancelled.
		case 'H':  //Cursor to line pn1    Column pn2 		   
		case 'f':  //same as up
			calc_pn();
			if(pn_real[0]==0) pn_real[0]=1;
	   		if(origin) ycor=pn_real[0]-1+top;
	   		else ycor=pn_real[0];
		   
		    if(ycor>vram.HEIGHT) ycor=vram.HEIGHT;
	   		if(ycor<1) ycor=1;
	   		xcor=pn_real[1];
	   		if(xcor>vram.WIDTH) xcor=vram.WIDTH;
	   		if(xcor<1) xcor=1;
	   		
	   		set_peger();
		    secondflag=false;
		    return;
		    
		// Erase in display. The current attribute is saved, normal attributes are used for the
		// blanks, and the saved one is restored afterwards. Each parameter is handled in turn: 0
		// erases from the cursor to the end, 1 from the start through the cursor, and 2
		// everything. With '?' the protected_ variants of vram are used.
		case 'J':
			calc_pn();
	   		//set attributes normal; store old attributes
			long lastEraseAttrib = vram.get_attrib();
			vram.set_attr_normal();
			
			for(int n=0;n<pn_real_count;n++) {
				switch (pn_real[n]) {
	    	   	case 0:
	    	   		if(questmark) {
		    			for(int i=xcor;i<=vram.WIDTH;i++) {
	    	            	vram.protected_write(' ',ycor,i);
	    	            }
		    			for(int i=ycor+1;i<=vram.HEIGHT;i++) {
		    				vram.protected_fillline(i,' ',true);   	
	        			}
	    	   		}
	    	   		else {
	    	   			//erase everything between xcor,ycor and the end
	    	   			for(int i=xcor;i<=vram.WIDTH;i++) {
	    	   				vram.write(' ',ycor,i);	
	    	   			}
	    	   		
	    	   			for(int i=ycor+1;i<=vram.HEIGHT;i++) {
	    	   				vram.fillline(i,' ',true);	
	    	   			}
	    	   		}
	    	   		break;
	    	   	case 1:
	    	   	    if(questmark) {
	    	   	    	for(int i=1;i<=xcor;i++) {
     	            	   vram.protected_write(' ',ycor,i);
     	                }
	    	   	    	for(int i=1;i<ycor;i++) {
	    	   	    		vram.protected_fillline(i,' ',true);   	
	    	   	    	}
	    	   	    }
	    	   	    else {
	    	   		    for(int i=1;i<=xcor;i++) {
     	        	        vram.write(' ',ycor,i);
     	                }
		    	   		for(int i=1;i<ycor;i++) {
		    	   			vram.fillline(i,' ',true);	
		    	   		}
	    	   	    }
	    	   		break;
	    	   	case 2:
	    	   		if(questmark) {
		    			for(int i=1;i<=vram.HEIGHT;i++) {
		    				vram.protected_fillline(i,' ',true);   	
	        			}
	    	   		}
	    	   		else {	    	   	    
		    	   		// erase everything between 1,1 and the end
		    	   		for(int i=1;i<=vram.HEIGHT;i++) {
		    	   			vram.fillline(i,' ',true);
		    	   		}
	    	   		}
	    	   		break;
	    		}
			}
			vram.put_attrib(lastEraseAttrib);
		 
		        
			set_peger();
			return;
			
		// Erase in line, with the same attribute handling and parameter meanings as J but limited
		// to the cursor row.
		case 'K': {
			calc_pn();
			//set attributes normal; store old attribs
			long lastEraseAttrib2 = vram.get_attrib();
			vram.set_attr_normal();
			
			for(int n=0;n<pn_real_count;n++) {
			    	   	
			    	   	switch (pn_real[n]) {
			    	   	case 0: { //erase everything from xcor,ycor to the right
			    	   		if(questmark) {
				    			for(int i=xcor;i<=vram.WIDTH;i++) {
			    	            	vram.protected_write(' ',ycor,i);
			    	            }
			    	   		}
			    	   		else {
			    	   			for(int i=xcor;i<=vram.WIDTH;i++) {
			    	   				vram.write(' ',ycor,i);	
			    	   			}    	   			   
			    	   		} 
			    	   		break;
			    	   	}
	    	   	
			    	   	case 1:
			    	   		if(questmark) {
			    	   	    	for(int i=1;i<=xcor;i++) {
		     	            	   vram.protected_write(' ',ycor,i);
		     	                }
			    	   	    }
			    	   	    else {
			    	   		    for(int i=1;i<=xcor;i++) {
		     	        	        vram.write(' ',ycor,i);
		     	                }	    	   			
			    	   	    }
			    	   		break;
	    	   	
			    	   	case 2:
			    	   		if(questmark) {
				    			for(int i=1;i<=vram.WIDTH;i++) {
			    	            	vram.protected_write(' ',ycor,i);
			    	            }
			    	   		}
			    	   		else {
			    	   			vram.fillline(ycor,' ',false);
			    	   		}
			    	   		break;
			    		}
			}
			
		    vram.put_attrib(lastEraseAttrib2);     
			set_peger();
			return;
		}
			
		// Insert lines: scroll_down opens pn blank rows (default 1) at the cursor row. Inside the
		// region, rows move down as far as bottom. Above the region only rows ycor..top-1 move,
		// and below it rows bottom+1..ycor. For example, with region 5..20 and the cursor on row
		// 3, rows 3 and 4 are affected. The cursor goes to column 1.
		case 'L':
			calc_pn();
			int ins_lines = pn_real[0];
			
			if(ins_lines==0) ins_lines = 1;
			
			if(ycor < top) {
    		  vram.scroll_down(ins_lines,ycor,top-1);
    		}
  
			else if(ycor > bottom) {
    		  vram.scroll_down(ins_lines,bottom+1,ycor);
    		}
  
			else {
    		  vram.scroll_down(ins_lines,ycor,bottom);
    		}
  
			xcor=1;
			
			set_peger();
			return;
			
		// Delete lines: the same row ranges as L, scrolled up so the rows below the cursor close
		// the gap.
		case 'M':
			calc_pn();
			int delete_lines = pn_real[0];
			
			if(delete_lines==0) delete_lines = 1;
			
			if(ycor < top) {
    		  vram.scroll_up(delete_lines,ycor,top-1);
    		}
  
			else if(ycor > bottom) {
    		  vram.scroll_up(delete_lines,bottom+1,ycor);
    		}
  
			else {
    		  vram.scroll_up(delete_lines,ycor,bottom);
    		}
  
			xcor=1;
			
			set_peger();
			return;
			
		// Tab clear: 3 removes every stop, and 0 (or no parameter) removes only the stop at the
		// cursor column.
		case 'g': { // clear tab stops
			calc_pn();
			if(pn_real[0]==3) {
				for(int i=1;i<=132;i++) {
					tab_tabel[i]=1;
				}
				return;
			}
			if(pn_real[0]==0) {
				tab_tabel[xcor]=1;
				return;
			}
			return;
		}
       	
       	// Delete pn characters at the cursor, default 1, through vram.deletechar.
       	case 'P':
			 calc_pn();
			 if(pn_real[0]==0) pn_real[0]=1;
			 for(int i=0;i<pn_real[0];i++) {
	         	vram.deletechar(ycor,xcor);
			 }
			 return;    
			
		// Erase pn characters from the cursor with normal attributes, default 1, never past the
		// end of the row. For example, column 78 on an 80-column row with CSI 5 X blanks columns
		// 78 to 80.
		case 'X': {
			 calc_pn();	 
			 //set attributes normal; save old attribute
			 long lastEraseAttrib3 = vram.get_attrib(); 	
			 vram.set_attr_normal();
			 int i=pn_real[0];
			 if(i==0) i=1;
			 int pos=xcor;
			 while((i>0) && (pos<=vram.WIDTH)) {
	        	vram.write(' ',ycor,pos);
	        	i--;
	        	pos++;
			 }
	         vram.put_attrib(lastEraseAttrib3);

			 return;
		}

         		
		// Select graphic rendition for each parameter in order. While neither color sub-state is
		// active, values map to attributes and basic colors, and 38 or 48 open a sub-state. While
		// one is active, the next values are consumed by it, foreground first. For example
		// 38;5;196 sets cube color 196, and 38;2;10;20;30 sets red 10, green 20, blue 30.
		case 'm':
			{
				// 38/48 start the 256 color and rgb modes
					calc_pn();
					for(int i=0;i<pn_real_count;i++) {
						if((fg_color_mode==0)&&(bg_color_mode==0)) {
			    	   		switch (pn_real[i]) {
			    	   		case 0:
			    	   		  //Attributes normal
			    	   			vram.set_attr_normal();
			    	   			fg_color_mode=0;
			    	   			bg_color_mode=0;
			    	   			break;	    	
				    	   	case 1:
				    	   		//Attribute increased
				    	   		vram.set_attr_increased(true);
				    	   		break;
				    	   	case 4:
				    	   		vram.set_attr_underscore(true);
				    	   		break;
				    	   	case 5:
				    	   		//Attribute blinking
				    	   		vram.set_attr_blinking(true);
				    	   		break;
				    	   	case 7:
				    	   		vram.set_attr_reverse(true);
				    	   		break;

				    	   	case 22:
				    	   		//Attribute normal intensity
				    	   		vram.set_attr_increased(false);
				    	   		break;
				    	   	case 24:
				    	   		vram.set_attr_underscore(false);
				    	   		break;
				    	   	case 25:
				    	   		vram.set_attr_blinking(false);
				    	   		break;
				    	   	case 27:
				    	   		vram.set_attr_reverse(false);
				    	   		break;
				    	   		
				    	   	case 30: case 31: case 32: case 33:
				    	   	case 34: case 35: case 36: case 37:
				    	   	case 40: case 41: case 42: case 43:
				    	   	case 44: case 45: case 46: case 47:
				    	   	case 90: case 91: case 92: case 93:
				    	   	case 94: case 95: case 96: case 97:
				    	   	case 100: case 101: case 102: case 103:
				    	   	case 104: case 105: case 106: case 107:
				    	   		do_new_color(pn_real[i]);
				    	   		break;
				    	   	case 38:
				    	   		fg_color_mode=1;
				    	   		break;
				    	   	case 39:
				    	   		vram.set_attr_color_fg(0L);
				    	   		break;
				    	   	case 48:
				    	   		bg_color_mode=1;
				    	   		break;
				    	   	case 49:
				    	   		vram.set_attr_color_bg(0L);
				    	   		break;
			    	   		}			    	   		
						 	
						}  // if2
			    	   	
			    	//  Fore 256 color  	
			    	
			    	   	else if(fg_color_mode!=0) {
			    	   		// Foreground sub-state: 1 reads the selector (5 palette, 2 RGB,
			    	   		// anything else is dropped), 10 reads a palette index, and 100, 101
			    	   		// and 102 read red, green and blue.
			    	   		switch(fg_color_mode) {
			    	   		case( 102 ):
			    	   			fg_color_mode=0;
			    	   			fg_color_mode_b=pn_real[i];
			    	   			// An RGB of 0,0,0 is stored as 1,0,0, so the packed value differs
			    	   			// from 0, the value SGR 39 and 49 store.
			    	   			if((fg_color_mode_r+fg_color_mode_g+fg_color_mode_b)==0){
			    	   			   fg_color_mode_r=1;	
			    	   			}
			    	   			// The 24-bit color is packed as red, green and blue bytes and
			    	   			// shifted into bits 16..39 of the attribute word for the
			    	   			// foreground; the background uses bits 40..63.
			    	   			long c1   = (fg_color_mode_r<<16) + (fg_color_mode_g<<8)+fg_color_mode_b;
			    	   			vram.set_attr_color_fg(c1<<16);
			    	   			break;
			    	   		case( 101 ):
			    	   			fg_color_mode=102;
			    	   			fg_color_mode_g=pn_real[i];
			    	   			break;	
			    	   		case( 100 ):
			    	   			fg_color_mode=101;
			    	   			fg_color_mode_r=pn_real[i];
			    	   			break;	
			    	   		case( 10 ):
			    	   			fg_color_mode=0;
				    	   	    int color_mode_code= pn_real[i];
				    	   	
				    	   	    // Indexes 0..7 and their bright twins 8..15 map to the same eight
				    	   	    // named colors; 16 and above go to set_attr_color_cube.
				    	   	    switch(color_mode_code) {
					    	   		case 0:
					    	   		case 8:
		                	   			vram.set_attr_color_fg(tnvid.COLOR_BLACK_FG);
		                	   			break;	    	
					    	   		case 1:
					    	   		case 9:	
					    	   			vram.set_attr_color_fg(tnvid.COLOR_RED_FG);		            	   			
					    	   			break;
					    	   		case 2:
					    	   		case 10:	
					    	   			vram.set_attr_color_fg(tnvid.COLOR_GREEN_FG);	            	   			
					    	   			break;	
					    	   		case 3:
					    	   		case 11:		
					    	   			vram.set_attr_color_fg(tnvid.COLOR_YELLOW_FG);            	   			
					    	   			break;			    	   	
					    	   		case 4:
					    	   		case 12:	
					    	   			vram.set_attr_color_fg(tnvid.COLOR_BLUE_FG);	            	   			
					    	   			break;	    			    	   
					    	   		case 5:			    	   			
					    	   		case 13:	    	   			
					    	   			vram.set_attr_color_fg(tnvid.COLOR_MAGENTA_FG);            	   			
					    	   			break;					    	   		
					    	   		case 6:				    	   			
					    	   		case 14:	    	   			
					    	   			vram.set_attr_color_fg(tnvid.COLOR_CYAN_FG);            	   			
					    	   			break;					    	   		
					    	   		case 7:					    	   			
					    	   		case 15:	    	   			
					    	   			vram.set_attr_color_fg(tnvid.COLOR_WHITE_FG);            	   			
					    	   			break;					    	   			
					    	   		default:
					    	   		    set_attr_color_cube(color_mode_code,true);
					    	   		    break;
				    	   	    }
			    	   			
			    	   			break;	
			    	   		case( 2 ):
			    	   			fg_color_mode=100;
			    	   			break;
			    	   		case( 1 ):
			    	   			fg_color_mode=0;
				    	   	    int color_mode= pn_real[i];
				    	   	    if(color_mode==5) {
				    	   	      fg_color_mode=10;
				    	   		}
				    	   	    else if(color_mode==2) {
				    	   	      fg_color_mode=100;
				    	   		}
			    	   			break;	
			    	   		default:
			    	   			break;
			    	   		
			    	   	}
			    	   	}
			    	   	
			    	   	
			    	//  BG 256 color 	
			    	   	
			    	   	else if(bg_color_mode!=0) {
			    	   		// Background sub-state, the same steps as the foreground one, with the
			    	   		// color placed 40 bits up.
			    	   		switch(bg_color_mode) {
			    	   		case( 102 ):
			    	   			bg_color_mode=0;
			    	   			bg_color_mode_b=pn_real[i];
			    	   			if((bg_color_mode_r+bg_color_mode_g+bg_color_mode_b)==0){
			    	   			   bg_color_mode_r=1;	
			    	   			}
			    	   			long c1   = (bg_color_mode_r<<16) + (bg_color_mode_g<<8)+bg_color_mode_b;
			    	   			vram.set_attr_color_bg(c1<<40);
			    	   			break;
			    	   		case( 101 ):
			    	   			bg_color_mode=102;
			    	   			bg_color_mode_g=pn_real[i];
			    	   			break;	
			    	   		case( 100 ):
			    	   			bg_color_mode=101;
			    	   			bg_color_mode_r=pn_real[i];
			    	   			break;	
			    	   		case( 10 ):
			    	   			bg_color_mode=0;
				    	   	    int color_mode_code= pn_real[i];
				    	   	    switch(color_mode_code) {
					    	   		case 0:
					    	   		case 8:
		                	   			vram.set_attr_color_bg(tnvid.COLOR_BLACK_BG);
		                	   			break;	    	
					    	   		case 1:
					    	   		case 9:	
					    	   			vram.set_attr_color_bg(tnvid.COLOR_RED_BG);		            	   			
					    	   			break;
					    	   		case 2:
					    	   		case 10:	
					    	   			vram.set_attr_color_bg(tnvid.COLOR_GREEN_BG);	            	   			
					    	   			break;	
					    	   		case 3:
					    	   		case 11:		
					    	   			vram.set_attr_color_bg(tnvid.COLOR_YELLOW_BG);            	   			
					    	   			break;			    	   	
					    	   		case 4:
					    	   		case 12:	
					    	   			vram.set_attr_color_bg(tnvid.COLOR_BLUE_BG);	            	   			
					    	   			break;	    			    	   
					    	   		case 5:			    	   			
					    	   		case 13:	    	   			
					    	   			vram.set_attr_color_bg(tnvid.COLOR_MAGENTA_BG);            	   			
					    	   			break;					    	   		
					    	   		case 6:				    	   			
					    	   		case 14:	    	   			
					    	   			vram.set_attr_color_bg(tnvid.COLOR_CYAN_BG);            	   			
					    	   			break;					    	   		
					    	   		case 7:					    	   			
					    	   		case 15:	    	   			
					    	   			vram.set_attr_color_bg(tnvid.COLOR_WHITE_BG);            	   			
					    	   			break;					    	   			
					    	   		default:
					    	   		    set_attr_color_cube(color_mode_code,false);
					    	   		    break;
				    	   	    }
			    	   			
			    	   			break;	
			    	   		case( 1 ):
			    	   			bg_color_mode=0;
				    	   	    int color_mode= pn_real[i];
				    	   	    if(color_mode==5) {
				    	   	      bg_color_mode=10;
				    	   		}
				    	   	    else if(color_mode==2) {
				    	   	      bg_color_mode=100;
				    	   		}
			    	   			break;	
			    	   		default:
			    	   			break;
			    	   		
			    	   	}
			    	   	}	
					 
			    	   	
			    	   				    	   	
					}
					
					set_peger();
		    
					return;
				}

		// Device status report: 5 answers with the status string ESC [0n, and 6 reports the cursor
		// as row;col, so row 3, column 10 gives ESC [3;10R. 15, 25 and 26 send fixed status
		// strings; other values send nothing.
		case 'n':					
		{
			calc_pn();
										
			switch(pn_real[0]) {   // Device status report
			
			case 5: {
				String s="\033[0n";
				if(bitmode8_flag) {
					s="#0n";
				}
				response_data = new byte[s.length()];
				for(int i=0;i<s.length();i++ ) {
					response_data[i]=(byte) (s.charAt(i));
				}
				if(bitmode8_flag) response_data[0]=(byte) -101;
				
				response = true;
	    		return;
	    	} 	
				
	    	//Report active position
			case 6: {
				    String s2;
				    if(!bitmode8_flag) {
				      s2="\033["+ycor+";"+xcor+"R";
				    }
				    else {
					   s2="#"+ycor+";"+xcor+"R";
				    }
				    response_data = new byte[s2.length()];
					for(int i=0;i<s2.length();i++ ) {
						response_data[i]=(byte) (s2.charAt(i));
					}
					if(bitmode8_flag) response_data[0]=(byte) -101;
					response = true;
					return;	
				}	
			
			case 15:
			case 25:
			case 26: {
					String s3;
					
					if(pn_real[0]==26)  {
						if(!bitmode8_flag) {
							s3="\033[?27;1;0;1n";
						}
						else {
							s3="#?27;1;0;1n";
						}
					}
					
					else if(pn_real[0]==15) {
						if(!bitmode8_flag) {
							s3="\033[?13n";
						}
						else {
							s3="#?13n";
						}	
					}
					else {
						if(!bitmode8_flag) {
							s3="\033[?21n";
						}
						else {
							s3="#?21n";
						}	
					}
					
					response_data = new byte[s3.length()];
					for(int i=0;i<s3.length();i++ ) {
						response_data[i]=(byte) (s3.charAt(i));
					}
					if(bitmode8_flag) response_data[0]=(byte) -101;
					response = true;
					return;
				}
			}
	    	
			return;
		}
	    	   
		
		case 'l':
		{
			check_escbracket_more();
			return;
		}
		
		// Three meanings, chosen by the intermediate. After '"', 61 sets vt100_flag; anything else
		// clears it and picks 7-bit replies when the second parameter is 1, 8-bit otherwise. After
		// '!', a reset runs through init_all. Without either, the screen is split at row pn.
		case 'p':
		{
			if(goose_flag) {
				calc_pn();
				if(pn_real[0]==61) {
					vt100_flag=true;
				}
				else {
					vt100_flag=false;
					if(pn_real[1]==1) {
						bitmode8_flag=false;
					}
					else {
						bitmode8_flag=true;
					}
				}
				goose_flag=false;
				return;
			}
			if(soft_reset) {
				init_all();
				soft_reset=false;
				return;
			}
			// split the screen into two partitions
			calc_pn();
			// Split: 0 is ignored and the row is clamped to the screen height. Partition 0 and the
			// scroll region become rows 1..split, and top1 marks row split+1 as partition 1's
			// start (row 1 when the split is the full height). The cursor goes home.
			int split = pn_real[0];
			if(split==0) return;
			if(split>vram.HEIGHT) split=vram.HEIGHT;
			part0=true;
			cur0xcor=1;
			cur0ycor=1;
			cur1xcor=1;
			cur1ycor=24;
			psize=split;
			partition=split;
			bottom=split;
			bot0=split;
			top1=split+1;
			if(split==vram.HEIGHT) {
				cur1ycor=1;
				top1=1;
			}
			xcor=1;
			ycor=1;
			set_peger();
			return;
		}
		
		// After '"', 1 turns vram's protected attribute on and 0 or 2 turns it off; without '"'
		// this final is ignored.
		case 'q':
			if(goose_flag) {
				calc_pn();
				if(pn_real[0]==1) {
					vram.set_attr_protected(true);
					return;
				}
				if((pn_real[0]==0)||(pn_real[0]==2)) {
					vram.set_attr_protected(false);
				}
				return;
			}
			return;
	    	   
		 // Scroll region: with no parameter or one, the whole screen is used. Zeros count as 1. A
		 // row past the screen, or a bottom not below top, leaves everything unchanged. For
		 // example CSI 5;20 r sets rows 5..20 and puts the cursor at column 1, row 5, while CSI
		 // 20;5 r is ignored.
		 case 'r':
				calc_pn(); // top bottom
			
				if(pn_real_count<=1) {
				    pn_real_count=2;
				    pn_real[0]=1;
				    pn_real[1]=vram.HEIGHT;
				}
				
				if(pn_real_count==1) return;  // if only one pn it must be an error.
				if(pn_real[1]==0) pn_real[1]=1; 
				if(pn_real[0]==0) pn_real[0]=1;
				
				if(pn_real[0]>vram.HEIGHT) return;
				if(pn_real[1]>vram.HEIGHT) return;
				if((pn_real[1]-pn_real[0])<1) return;
				
			    top=pn_real[0];
				bottom=pn_real[1];
		      
				xcor=1;
				ycor=top;
		
				set_peger();
		      
				return;    
	    	   
		// Set mode, the counterpart of l: 20 makes Enter send CR LF, 12 turns local echo off, and
		// 4 starts insert mode. With '?', 6 starts origin mode and moves the cursor to the region
		// top (column unchanged), 7 enables auto-wrap, 5 passes true to setscreenmode, and 3
		// switches to 132 columns and clears. 1 enables application cursor keys if myconfig allows
		// it, 8 sets repeat_flag and 25 shows the cursor.
		case 'h':
			calc_pn();
			if(!questmark) {
				for(int i=0;i<pn_real_count;i++) {
					if(pn_real[i]==20) {
						// remember a LF -> CR LF
						new_line_mode=true;
					}
				
					else if (pn_real[i]==12) {
						local_echo=false;
					}
				
					else if (pn_real[i]==4) {
						insert_mode=true;
					}
   			
   	    		}
			}
			else  {
				for(int i=0;i<pn_real_count;i++) {
				    if(pn_real[i]==6) { // origins
				    	origin=true;
				    	ycor=top;
				    }
				    else if(pn_real[i]==7) {
				        wrapflag=true;
				    }
				    else if(pn_real[i]==5) {
					    vram.setscreenmode(true);
				    }
				    else if(pn_real[i]==3) {
					    secondflag=false;
					    vram.setwidth(132);
					    for(ycor=1;ycor<=vram.HEIGHT;ycor++) {
						    vram.fillline(ycor,' ',false);	
					    }
					    xcor=1; ycor=1;
				    }
				    else if(pn_real[i]==1) {
				        if(myconfig.param_application_mode) {
					        application_flag=true;
				        }
				    }
				    else if(pn_real[i]==8) {
					   repeat_flag=true;
				    }
				    else if(pn_real[i]==25) {
					   cursor_on=true;
				    }
				
				}
			}
		
			set_peger();
			return;   
	    	   
	    	   
		// Switch partition with exactly one parameter: 0 returns to partition 0 and 1 goes to
		// partition 1, and a bare CSI s counts as 0. The leaving partition's cursor, region,
		// attribute and pending wrap are stored and the other's restored. Asking for the active
		// partition does nothing.
		case 's': // switch between the two screen partitions
			
            calc_pn();
            if(pn_real_count==1) {
            	if(pn_real[0]==0) {
            		if(part0) return;
            		cur1xcor=xcor;
            		cur1ycor=ycor;
            		top1=top;
            		bot1=bottom;
            		attb1=vram.get_attrib();
            		secf1=secondflag;
            		
            		part0=true;
            		
            		psize=partition;
            		
            		xcor=cur0xcor;
            		ycor=cur0ycor;
            		set_peger();
            		top=top0;
            		bottom=bot0;
            		vram.put_attrib(attb0);
            		secondflag=secf0;
            		return;
            	
                }
            	
            	if(pn_real[0]==1) {
            		if(!part0) return;
            		cur0xcor=xcor;
            		cur0ycor=ycor;
            		top0=top;
            		bot0=bottom;
            		attb0=vram.get_attrib();  
            		secf0=secondflag;
            		
            		part0=false;
            		// Partition 1 takes the full screen height as psize.
            		psize=vram.HEIGHT;
        	    
            		xcor=cur1xcor;
            		ycor=cur1ycor;
            		set_peger();
            		top=top1;
            		bottom=bot1;
            		vram.put_attrib(attb1);
            		secondflag=secf1;
            		return;
                }
            }
            
            return;
		}
	}
	
	
	// 256 color palette: 16..231 color cube, 232..255 gray ramp
	void set_attr_color_cube(int code, boolean foreground) {
		// Codes 232 and above are grays: (code-232)*4+128 per channel, so 232 gives 128 and 255
		// gives 220.
		if(code>=232) {
			long gray=(code-232)*4+128;
			long rgb=(gray<<16)+(gray<<8)+gray;
			if(foreground) {
				vram.set_attr_color_fg(rgb<<16);
				return;
			}
			vram.set_attr_color_bg(rgb<<40);
			return;
		}
		// Codes 16..231: index = code-16 splits as red*36 + green*6 + blue, each 0..5, and each
		// channel becomes (n+3)*32-1, so 0 maps to 95 and 5 to 255. For example 196 gives index
		// 180: red 5, green 0, blue 0, that is 255, 95, 95.
		int index=code-16;
		int red=index/36;
		int rest=index-red*36;
		int green=rest/6;
		long rgb=((((red+3)*32)-1)<<16)+((((green+3)*32)-1)<<8)+(((rest-green*6+3)*32)-1);
		if(foreground) {
			vram.set_attr_color_fg(rgb<<16);
			return;
		}
		vram.set_attr_color_bg(rgb<<40);
	}
	
	
	void do_new_color(int code) {
		// The 30s and 40s and their bright forms in the 90s and 100s pick the same eight named
		// colors for foreground and background; 39 and 49 store 0.
		switch(code) {
			case 30:
			case 90:
				vram.set_attr_color_fg(tnvid.COLOR_BLACK_FG);
				break;
			case 31:
			case 91:
				vram.set_attr_color_fg(tnvid.COLOR_RED_FG);
				break;
			case 32:
			case 92:
				vram.set_attr_color_fg(tnvid.COLOR_GREEN_FG);
				break;
			case 33:
			case 93:
				vram.set_attr_color_fg(tnvid.COLOR_YELLOW_FG);
				break;
			case 34:
			case 94:
				vram.set_attr_color_fg(tnvid.COLOR_BLUE_FG);
				break;
			case 35:
			case 95:
				vram.set_attr_color_fg(tnvid.COLOR_MAGENTA_FG);
				break;
			case 36:
			case 96:
				vram.set_attr_color_fg(tnvid.COLOR_CYAN_FG);
				break;
			case 37:
			case 97:
				vram.set_attr_color_fg(tnvid.COLOR_WHITE_FG);
				break;
			case 39:
				vram.set_attr_color_fg(0L);
				break;
			case 40:
			case 100:
				vram.set_attr_color_bg(tnvid.COLOR_BLACK_BG);
				break;
			case 41:
			case 101:
				vram.set_attr_color_bg(tnvid.COLOR_RED_BG);
				break;
			case 42:
			case 102:
				vram.set_attr_color_bg(tnvid.COLOR_GREEN_BG);
				break;
			case 43:
			case 103:
				vram.set_attr_color_bg(tnvid.COLOR_YELLOW_BG);
				break;
			case 44:
			case 104:
				vram.set_attr_color_bg(tnvid.COLOR_BLUE_BG);
				break;
			case 45:
			case 105:
				vram.set_attr_color_bg(tnvid.COLOR_MAGENTA_BG);
				break;
			case 46:
			case 106:
				vram.set_attr_color_bg(tnvid.COLOR_CYAN_BG);
				break;
			case 47:
			case 107:
				vram.set_attr_color_bg(tnvid.COLOR_WHITE_BG);
				break;
			case 49:
				vram.set_attr_color_bg(0L);
				break;
			default:
				break;
		}
	}


	/**
	 * Application-mode key: ESC ? x in VT52 mode, the one-byte SS3 0x8F plus x in 8-bit mode, and
	 * ESC O x otherwise. keypressed passes the letters x, r, t, v, s and y, the application-keypad
	 * codes of 8, 2, 4, 6, 3 and 9.
	 */
	private byte[] make_key(byte thechar) {
		if(vt52_flag) {
			return(build_key(3,(byte) ESC,(byte) '?',thechar));
		}	
		if(bitmode8_flag) {
			return(build_key(2,(byte) -113,thechar,(byte) 0));
		}	 
		
		return(build_key(3,(byte) ESC,(byte) 'O',thechar));
	}		
	
	
	/**
	 * VT52 cursor key: ESC plus the letter in VT52 mode; in the other modes it matches make_key.
	 */
	private byte[] make_key2(byte thechar) {
		if(vt52_flag) {
			return(build_key(2,(byte) ESC,thechar,(byte) 0));
		}	
		if(bitmode8_flag) {
			return(build_key(2,(byte) -113,thechar,(byte) 0));
		}
		return(build_key(3,(byte) ESC,(byte) 'O',thechar));
	}		
	
	
	/**
	 * Builds an array of len bytes, 1 to 3, from the given bytes; arguments beyond len are
	 * ignored.
	 */
	private byte[] build_key(int len,byte zero,byte one,byte two) {
		byte [] bc=new byte [len];
		bc[0]=zero;
		if(len>1) {
			bc[1]=one;
		}
		if(len>2) {
			bc[2]=two;
		}
		return(bc);
	}		

	/**
	 * Appends the byte of a key code to the pending response data.
	 * @param keyCode Encoded key.
	 */
	public void do_local_edit(int keyCode) {
		// Key code 8384 is sent as 128. Only the low 8 bits of keyCode survive the cast, so 321
		// becomes 65.
		if(keyCode == 8384) {
			keyCode=128;
		}
		// The byte is appended to an unread reply rather than replacing it, so every key pressed
		// before the next read() is kept.
		if(response) {
			
			int rdcount = response_data.length;
			byte nd[] = new byte[rdcount+1];
			int i;
			for(i=0;i<rdcount;++i) {
				nd[i]=response_data[i];
			}
			nd[i]=(byte) keyCode;
			response_data=nd;
		}else{
			response_data = new byte[1];
			response_data[0]=(byte) keyCode;
			response=true;
		}
	}

	
	/**
	 * Translates a KEY_ code into the bytes to send, adds them to the pending reply and also
	 * returns them. Unknown codes or undefined user keys give null and leave the reply as it was.
	 * Most keys come from the user table via get_user_key; Enter, and the arrow and page keys in
	 * application or VT52 mode, are built here.
	 */
	public byte[] keypressed(int code) {
		byte bytes[] = null;
		switch (code) 
		{
			//Function keys --------------------------------------------
			
			case KEY_HOME:
			    bytes = get_user_key(KEY_HOME); 
					break;
			
			case KEY_INSERT:
				bytes = get_user_key(KEY_INSERT); 
					break;
			
			case KEY_DEL:
				System.out.println("KEY DEL"); 
			    bytes = get_user_key(KEY_DEL); 
					break;
			
			case KEY_END:
				bytes = get_user_key(KEY_END); 
					break;
			
			//Special case ESC
			case KEY_ESC: //
			    bytes = get_user_key(KEY_ESC);
					break;
			
			case KEY_TAB: //
			    bytes = get_user_key(KEY_TAB);
					break;
			
			case KEY_DELETE:
			    bytes = get_user_key(KEY_DELETE);
					break;
		
			case KEY_F1:
			    bytes = get_user_key(KEY_F1);
					break;
			
			case KEY_F2:
			    bytes = get_user_key(KEY_F2);
					break;
			
			case KEY_F3:
			    bytes = get_user_key(KEY_F3);
					break;
			
			case KEY_F4:
			    bytes = get_user_key(KEY_F4);
					break;
			
			case KEY_F5:
			    bytes = get_user_key(KEY_F5);
					break;
			
			case KEY_F6:
			    bytes = get_user_key(KEY_F6);
					break;
			
			case KEY_F7:
			    bytes = get_user_key(KEY_F7);
					break;
			
			case KEY_F8:
			    bytes = get_user_key(KEY_F8);
					break;
			
			case KEY_F9:
			    bytes = get_user_key(KEY_F9);
					break;
			
			case KEY_F10:
			    bytes = get_user_key(KEY_F10);
					break;
			
			case KEY_F11:
			    bytes = get_user_key(KEY_F11);
					break;
			
			case KEY_F12:
			    bytes = get_user_key(KEY_F12);
					break;
			
			case KEY_F13:
			    bytes = get_user_key(KEY_F13);
					break;
			
			case KEY_F14:
			    bytes = get_user_key(KEY_F14);
					break;
			
			case KEY_F15:
			    bytes = get_user_key(KEY_F15);
					break;
			
			case KEY_F16:
			    bytes = get_user_key(KEY_F16);
					break;
			
			case KEY_F17:
			    bytes = get_user_key(KEY_F17);
					break;
			
			case KEY_F18:
			    bytes = get_user_key(KEY_F18);
					break;
			
			case KEY_F19:
			    bytes = get_user_key(KEY_F19);
					break;
			
			case KEY_F20:
			    bytes = get_user_key(KEY_F20);
					break;
			
			case KEY_PF1:
			    bytes = get_user_key(KEY_PF1);
					break;
			
			case KEY_PF2:
			    bytes = get_user_key(KEY_PF2);
					break;
			
			case KEY_PF3:
			    bytes = get_user_key(KEY_PF3);
					break;
			
			case KEY_PF4:
			    bytes = get_user_key(KEY_PF4);
					break;
			
			case KEY_ENTER:
				// Enter follows new_line_mode: CR LF when set, CR alone otherwise.
				if(new_line_mode) {
					bytes = new byte[2];
					bytes[0] = CR;bytes[1] = LF;
				}else{
					bytes = new byte[1];
					bytes[0] = CR;
				}
			    break;
			
			// The VT52 check runs after the application check, so in VT52 mode the VT52 bytes win;
			// with neither mode the user table decides.
			case KEY_UP:
				if(application_flag) {
					bytes = make_key((byte) 'x');
				}	    
				if(vt52_flag) {
					bytes = make_key2((byte) 'A');
				}		
				if(bytes==null)
				    bytes = get_user_key(KEY_UP);
					break;
			
			case KEY_DOWN: {
			   		if(application_flag) {
			   			bytes = make_key((byte) 'r');
			   		}	
			   		if(vt52_flag) {
						bytes = make_key2((byte) 'B');
					}			    
					
				if(bytes==null)
				    bytes = get_user_key(KEY_DOWN);
					break; 
			    }
			case KEY_LEFT:
				if(application_flag) {
					bytes = make_key((byte) 't');
				}	    

				if(vt52_flag) {
					bytes = make_key2((byte) 'D');
				}			    
				if(bytes==null)
				    bytes = get_user_key(KEY_LEFT);
					break;
			
			case KEY_RIGHT:
				if(application_flag) {
					bytes = make_key((byte) 'v');
				}	    

				if(vt52_flag) {
					bytes = make_key2((byte) 'C');
				}			    
				
				if(bytes==null)
				    bytes = get_user_key(KEY_RIGHT);
					break;
			
			// Page keys have no VT52 form; only application mode changes them.
			case KEY_PGDN:
				if(application_flag) {
					bytes = make_key((byte) 's');
				}
				if(bytes==null)
				    bytes = get_user_key(KEY_PGDN);
		    	break;
			
			case KEY_PGUP:
				if(application_flag) {
					bytes = make_key((byte) 'y');
				}
				if(bytes==null)
				    bytes = get_user_key(KEY_PGUP);
				break;
			
			default:
				break;
		}
		
		if (bytes == null) return null;

		int length = bytes.length;
		
		
		//Check if response is null
		if((response) && (response_data != null)) {
			// Appending keeps earlier escape replies or keys that read() has not taken yet;
			// otherwise a new reply is started.
			int rdcount = response_data.length;
			byte nd[] = new byte[rdcount+length];
			int i = 0;
			for(i=0;i<rdcount;++i) {
				nd[i]=response_data[i];
			}
			int k=0;
			while (k<length) {
				nd[i]=bytes[k];
				k++;
				i++;
			}
			response_data=nd;  
		}else{
			response_data = new byte[length];
			for (int i = 0; i < length; i++) {
				response_data[i] = bytes[i];
			}
			response = true;
		}


		return bytes;
	}
	
	
	
	
	
	// user key definition; a backslash starts an octal code of up to 3 digits
	private byte[] get_user_key(int keyz) {
		
		// Only table slots 0..99 are looked up; a missing entry gives null.
		if(keyz<0) return null;
		if(keyz>=100) return null;
		String s=myconfig.key_array[keyz];
		if(s==null) return null;
		// pre is true inside a backslash escape, tmpc holds its octal value and tmpb its digit
		// count. A backslash inside an escape emits the value and opens the next one. Any other
		// non-digit, or a fourth digit, emits the value and is read again as plain text. For
		// example \033[A gives ESC, '[', 'A'. A character below 32 ends the string.
		byte bs[]=new byte[80];
		boolean pre=false;

		int tmpc=0;
		int bscount=0;
		int tmpb=0;
		
		for(int i=0;i<s.length();i++) {
			int ch=s.charAt(i);
			if(ch<32) break;
			
			if(ch=='\\') {
				if(pre) {
					bs[bscount++]=(byte) tmpc;tmpc=0;
					tmpb=0;
				}else{
					pre=true;
				}
			}else if(pre) {
				if((tmpb<3)&&(ch>='0')&&(ch<='7')) {
					tmpc*=8;
					tmpc+=ch-'0';
					tmpb++;
				}else{
					bs[bscount++]=(byte) tmpc;
					pre=false;
					i--;tmpc=0;
					tmpb=0;
				}
			}else{
				bs[bscount++]=(byte) ch;
			}
		}
		
		
		
		// An escape still open at the end is emitted too, so a trailing lone backslash yields a 0
		// byte.
		if(pre) {
			bs[bscount++]=(byte) tmpc;
		}
		
		byte bb[]=new byte[bscount];

		for(int i=0;i<bscount;i++) {
			bb[i]=bs[i];
		}

		// ESC [ becomes the 8 bit CSI
		if ((!vt100_flag)&&(bitmode8_flag)&&(bscount>=2)) {
		    // Applies only when vt100_flag is off and the result has at least two bytes;
		    // everything after ESC [ is copied behind the 0x9B byte, making the result one byte
		    // shorter.
		    if((bb[0]==ESC)&&(bb[1]=='[')) {
		      byte bnew[]=new byte[bscount-1];
		      bnew[0]=(byte) -101;
		      int bnewcount=1;
		      int i=2;
		      while(i<bscount) {
		    	   bnew[bnewcount++]=bb[i++];
		      }
		      return(bnew);
		    }
		}
		
		return(bb);
	}


	/**
	 * Builds the status text: "OFFLINE " when not connected. Otherwise it shows the cursor row and
	 * column after an SSH marker, a lite marker or the host address (empty unless
	 * myconfig.param_show_ip). "  ctrl" is added while the activity is in ctrl mode. For example,
	 * a telnet session with the address hidden and the cursor at row 3, column 10 gives "  3 10".
	 */
	public String getdisp25(boolean isconnected) {
		
		String ip=""; //print ip
		if(myconfig.param_show_ip) ip=myconfig.hostary[myconfig.param_my_session].ip;
		String s="";
		if(!isconnected) {
			s+="OFFLINE ";
			return(s);
		}
		
		if(myconfig.hostary[myconfig.param_my_session].use_ssh) {
			s+="SSH "+ip+"  "+ycor+" "+xcor;
		}
		else if(myconfig.is_lite2) {
			s+="LITE VERSION "+ycor+" "+xcor;
		}else{	
			s+=ip+"  "+ycor+" "+xcor;
		}
		if((telnet_main!=null)&&(telnet_main.ctrl_mode)) {
			s+="  ctrl";
		}
		return(s);
	}
	
	
	
}
