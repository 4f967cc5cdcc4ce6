/*
 * Keeps a telnet terminal's screen in a ring of rows that also holds scroll-back history. Each
 * cell is a long: the character in the low bits, attribute flags from bit 8 upward, and colour
 * fields above those, while column 0 of each row holds that line's width and height flags. Logical
 * rows 1..HEIGHT are mapped onto ring rows through get_y and scroll_index, so a full-screen scroll
 * only moves the index, while a partial region copies lines. Writes OR in cur_attr, set by the
 * set_attr_* methods, and mark the logical row in d_status so a renderer can redraw it. init must
 * run first, since it allocates the arrays and sets VRAM_MAX_Y.
 */
package dk.zalnonia.telnet;

public class tnvid {
    public final int HEIGHT = 24;
    /**
     * Current column count, clamped by setwidth to MAXWIDTH; the arrays are always sized
     * MAXWIDTH+1, so a width change needs no reallocation.
     */
    public int WIDTH = 80;
    private final int MAXWIDTH = 132;

    public final long DISPLAY_NORMAL = 0;
    /**
     * Attribute flags start at bit 8, so a character below 256 stored in the same long never
     * overlaps them.
     */
    public final long DISPLAY_INCREASED = 0x0100;
    public final long DISPLAY_UNDERSCORE = 0x0200;
    public final long DISPLAY_BLINKING = 0x0400;
    public final long DISPLAY_REVERSE = 0x0800;
    public final long DISPLAY_CURSOR = 0x01000;
    public final long DISPLAY_GRAFIK = 0x02000;
    public final long DISPLAY_PROTECTED = 0x04000;
    public final long DISPLAY_MOUSE_REVERSE = 0x08000;
    public final long HOTSPOT = 0x010000;
    /**
     * Set in init to SCROLL_BUF_SIZE + HEIGHT, which is 400 + 24 = 424 ring rows.
     */
    public int VRAM_MAX_Y;

    // Line flags kept in column 0 of each vram line
    public static final long DISPLAY_DOUBLE_WIDTH = 1L;
    public static final long DISPLAY_DOUBLE_HEIGHT_TOP = 2L;
    public static final long DISPLAY_DOUBLE_HEIGHT_BOTTOM = 4L;

    // Farver. De bliver alle rykket et godt stykke til
    // højre for at sikre muligheden for at holde attributterne med.

    public static final long COLOR_BLACK_FG = 0x0100000000L;
    /**
     * set_attr_color_fg keeps only the bits of these values that fall inside COLOR_FG_MASK.
     */
    public static final long COLOR_WHITE_FG = 0x0000fffffe0000L;
    public static final long COLOR_RED_FG = 0x00ff00000000L;
    public static final long COLOR_GREEN_FG = 0x0000ff000000L;
    public static final long COLOR_BLUE_FG = 0x0000fe0000L;
    public static final long COLOR_MAGENTA_FG = 0x00ff00fe0000L;
    public static final long COLOR_YELLOW_FG = 0x00ffff000000L;
    public static final long COLOR_CYAN_FG = 0x00fffe0000L;

    /**
     * Background values sit in the top bits covered by COLOR_BG_MASK, above the foreground field.
     */
    public static final long COLOR_BLACK_BG = 0x0100000000000000L;
    public static final long COLOR_WHITE_BG = 0xffffff0000000000L;
    public static final long COLOR_RED_BG = 0xff00000000000000L;
    public static final long COLOR_GREEN_BG = 0x00ff000000000000L;
    public static final long COLOR_BLUE_BG = 0x0000ff0000000000L;
    public static final long COLOR_MAGENTA_BG = 0xff00ff0000000000L;
    public static final long COLOR_YELLOW_BG = 0xffff000000000000L;
    public static final long COLOR_CYAN_BG = 0x00ffff0000000000L;

    // Bruges til at filtrere
    public static final long COLOR_BG_MASK = 0xffffff0000000000L;
    public static final long COLOR_FG_MASK = 0x000000fffffe0000L;

    public int SCROLL_BUF_SIZE = 400;
    // default scroll_index is zero
    public int scroll_index = 0;
    public int last_scroll_index = 0;
    public int scroll_index_pp = 0;
    public boolean scroll_back_mode = false;

    private int cxcor = 1, cycor = 1;
    // Definer hvorledes tegnene bliver vist.
    private long cur_attr = 0;

    /**
     * Dirty flags indexed by logical row; 500 entries also cover the VRAM_MAX_Y entries that
     * init_vram sets.
     */
    public boolean[] d_status = new boolean[500];

    /**
     * Indexed as [ring row][column]. Column 0 holds line flags and columns 1..MAXWIDTH hold cells,
     * so index 0 of each dimension is otherwise unused.
     */
    long[][] vram;
    private int[] vram_empty;
    private long[] cvram;
    private MySessionActivity telnet_mother;

    /**
     * Every cell starts as a bare space with no attribute, and column 0 stays 0, meaning single
     * width. Only the visible rows are marked dirty.
     */
    public void init(MySessionActivity m) {
        telnet_mother = m;
        SCROLL_BUF_SIZE = 400;
        VRAM_MAX_Y = SCROLL_BUF_SIZE+HEIGHT;

        int x, y;
        vram = new long[VRAM_MAX_Y + 1][MAXWIDTH + 1];
        for (y = 1; y <= VRAM_MAX_Y; y++)
            for (x = 1; x <= MAXWIDTH; x++)
                vram[y][x] = ' ';

        vram_empty = new int[MAXWIDTH + 1];
        for (x = 1; x <= MAXWIDTH; x++)
            vram_empty[x] = ' ';

        for (y = 1; y <= HEIGHT; y++)
            d_status[y] = true;
        cvram = new long[MAXWIDTH + 1];
    }

    /**
     * Reallocates with the current VRAM_MAX_Y, so init must already have run. It marks every ring
     * row in d_status, not only the visible ones.
     */
    public void init_vram() {
        int x, y;
        vram = new long[VRAM_MAX_Y + 1][MAXWIDTH + 1];
        for (y = 1; y <= VRAM_MAX_Y; y++)
            for (x = 1; x <= MAXWIDTH; x++)
                vram[y][x] = ' ';
        vram_empty = new int[MAXWIDTH + 1];
        for (x = 1; x <= MAXWIDTH; x++)
            vram_empty[x] = ' ';

        for (y = 1; y <= VRAM_MAX_Y; y++) {
            d_status[y] = true;
        }
    }

    /**
     * Maps a logical row to a ring row. For example, with VRAM_MAX_Y 424, scroll_index 420 and
     * logic_y 10, the sum is 430, which wraps to 6.
     */
    int get_y(int logic_y) {
        int y = scroll_index + logic_y;
        if (y > VRAM_MAX_Y)
            y -= VRAM_MAX_Y;
        return y;
    }

    /**
     * A request of 200 is clamped to 132. Only an actual change triggers the redraw, which sets
     * clear_window and calls rewrite_screen twice.
     */
    public void setwidth(int w) {
        int last_wid = WIDTH;
        WIDTH = (w > MAXWIDTH ? MAXWIDTH : w);
        for (int y = 1; y <= HEIGHT; y++)
            d_status[y] = true;

        if (WIDTH!=last_wid) {
            for (int i=0;i<2;i++) {
                telnet_mother.terminal.clear_window = true;
                telnet_mother.terminal.rewrite_screen();
            }
        }
    }

    public boolean get_double_width(int y) {
        return (vram[get_y(y)][0] & DISPLAY_DOUBLE_WIDTH) == DISPLAY_DOUBLE_WIDTH;
    }

    public boolean get_double_height_top(int y) {
        return (vram[get_y(y)][0] & DISPLAY_DOUBLE_HEIGHT_TOP) == DISPLAY_DOUBLE_HEIGHT_TOP;
    }

    public boolean get_double_height_bottom(int y) {
        return (vram[get_y(y)][0] & DISPLAY_DOUBLE_HEIGHT_BOTTOM) == DISPLAY_DOUBLE_HEIGHT_BOTTOM;
    }

    /**
     * Also sets double width and clears the bottom flag, so a row is never marked as both halves.
     */
    public void set_double_height_top(int y) {
        vram[get_y(y)][0] |= DISPLAY_DOUBLE_HEIGHT_TOP | DISPLAY_DOUBLE_WIDTH;
        vram[get_y(y)][0] &= ~DISPLAY_DOUBLE_HEIGHT_BOTTOM;
    }

    public void set_double_height_bottom(int y) {
        vram[get_y(y)][0] |= DISPLAY_DOUBLE_HEIGHT_BOTTOM | DISPLAY_DOUBLE_WIDTH;
        vram[get_y(y)][0] &= ~DISPLAY_DOUBLE_HEIGHT_TOP;
    }

    /**
     * Clears all three line flags together, returning the row to plain single width.
     */
    public void set_single_width(int y) {
        vram[get_y(y)][0] &= ~(DISPLAY_DOUBLE_HEIGHT_TOP | DISPLAY_DOUBLE_HEIGHT_BOTTOM | DISPLAY_DOUBLE_WIDTH);
    }

    public void set_double_width(int y) {
        vram[get_y(y)][0] |= DISPLAY_DOUBLE_WIDTH;
    }

    public void set_attr_normal() {
        cur_attr = DISPLAY_NORMAL;
    }

    public void set_attr_increased(boolean b) {
        if (b)
            cur_attr |= DISPLAY_INCREASED;
        else
            cur_attr &= ~DISPLAY_INCREASED;
    }

    public void set_attr_protected(boolean b) {
        if (b)
            cur_attr |= DISPLAY_PROTECTED;
        else
            cur_attr &= ~DISPLAY_PROTECTED;
    }

    public void set_attr_underscore(boolean b) {
        if (b)
            cur_attr |= DISPLAY_UNDERSCORE;
        else
            cur_attr &= ~DISPLAY_UNDERSCORE;
    }

    public void set_attr_grafik(boolean b) {
        if (b)
            cur_attr |= DISPLAY_GRAFIK;
        else
            cur_attr &= ~DISPLAY_GRAFIK;
    }

    public void set_attr_blinking(boolean b) {
        if (b)
            cur_attr |= DISPLAY_BLINKING;
        else
            cur_attr &= ~DISPLAY_BLINKING;
    }

    public void set_attr_reverse(boolean b) {
        if (b)
            cur_attr |= DISPLAY_REVERSE;
        else
            cur_attr &= ~DISPLAY_REVERSE;
    }

    public long get_attrib() {
        return cur_attr;
    }

    /**
     * Replaces only the foreground field and leaves the attribute flags and background untouched.
     */
    void set_attr_color_fg(long color) {
        this.cur_attr = (this.cur_attr & (~COLOR_FG_MASK)) | (color & COLOR_FG_MASK);
    }

    /**
     * Clears the background field, then ORs in color as given.
     */
    void set_attr_color_bg(long color) {
        this.cur_attr = (this.cur_attr & (~COLOR_BG_MASK)) | color;
    }

    public void put_attrib(long attr) {
        cur_attr = attr;
    }

    /**
     * The cell becomes the character ORed with the current attribute. The dirty flag uses the
     * logical row, not the ring row.
     */
    public void write(int cur, int y, int x) {
        vram[get_y(y)][x] = cur | cur_attr;
        d_status[y] = true;
    }

    /**
     * Cells already stored with DISPLAY_PROTECTED keep their content, yet the row is still marked
     * dirty.
     */
    public void protected_write(char c, int y, int x) {
        if ((vram[get_y(y)][x] & DISPLAY_PROTECTED) != DISPLAY_PROTECTED)
            vram[get_y(y)][x] = c | cur_attr;
        d_status[y] = true;
    }

    /**
     * Shifts cells x..WIDTH-1 right by one and drops the cell at WIDTH. For x=5, cell 79 goes to
     * 80 down to 5 going to 6, and cell 5 keeps its old value for the caller to overwrite.
     */
    public void insertchar(int y, int x) {
        int _y = get_y(y);
        for (int xx = WIDTH; xx > x; xx--)
            vram[_y][xx] = vram[_y][xx - 1];
        d_status[y] = true;
    }

    /**
     * Shifts cells left over x and puts a bare space with no attribute in the last column.
     */
    public void deletechar(int y, int x) {
        int _y = get_y(y);
        for (int xx = x; xx < WIDTH; xx++)
            vram[_y][xx] = vram[_y][xx + 1];
        vram[_y][WIDTH] = ' ';
        d_status[y] = true;
    }

    /**
     * Copies from column 0, so the line flags travel with the text.
     */
    private void copy_line(int dest, int src) {
        int _dest = get_y(dest);
        int _src = get_y(src);
        for (int i = 0; i <= WIDTH; i++)
            vram[_dest][i] = vram[_src][i];
        d_status[dest] = true;
    }

    /**
     * For the whole screen, decrementing the index makes old row 1 become row 2, and the ring row
     * now at logical row 1 is blanked. From index 0 it wraps to 423, and get_y(1) gives 424. In a
     * region, copying bottom-up means each source line is copied before it is overwritten.
     */
    public void scroll_down(int count, int y1, int y2) {
        for (int y = 0; y < count; y++) {
            if (y2 == HEIGHT && y1 == 1) {
                if (--scroll_index < 0)
                    scroll_index = VRAM_MAX_Y - 1;
                fillline(y1, ' ', true);
                for (int c = y1 + 1; c <= y2; c++) {
                    d_status[c] = true;
                }
            } else {
                for (int _y = y2; _y > y1; _y--)
                    copy_line(_y, _y - 1);
                fillline(y1, ' ', true);
            }
        }
    }

    /**
     * For the whole screen, incrementing the index leaves the old top row in the ring as history,
     * and the row that becomes logical HEIGHT is blanked. In a region, copying top-down keeps each
     * source line intact until it is copied.
     */
    public void scroll_up(int count, int y1, int y2) {
        for (int y = 0; y < count; y++) {
            if (y1 == 1 && y2 == HEIGHT) {
                if (++scroll_index >= VRAM_MAX_Y)
                    scroll_index = 0;
                fillline(y2, ' ', true);
                for (int c = y1; c < y2; c++) {
                    d_status[c] = true;
                }
            } else {
                for (int _y = y1; _y < y2; _y++)
                    copy_line(_y, _y + 1);
                fillline(y2, ' ', true);
            }
        }
    }

    /**
     * Stores the bare character without cur_attr, so filled cells lose their attributes and
     * colours.
     */
    public void fillline(int y, char c, boolean clear_flags) {
        int _y = get_y(y);
        for (int x = 1; x <= WIDTH; x++)
            vram[_y][x] = c;

        // clear_flags clears the line flags as well, so the line returns to single width.
        if (clear_flags)
            vram[_y][0] = 0;
        d_status[y] = true;
    }

    public void protected_fillline(int y, char c, boolean clear_flags) {
        int _y = get_y(y);
        for (int x = 1; x <= WIDTH; x++)
            if ((vram[_y][x] & DISPLAY_PROTECTED) != DISPLAY_PROTECTED)
                vram[_y][x] = c;

        if (clear_flags)
            vram[_y][0] = 0;
        d_status[y] = true;
    }

    /**
     * Returns the live ring row, including the column 0 flags, so writes through it change vram
     * directly.
     */
    public long[] read_line(int y) {
        return vram[get_y(y)];
    }

    public long read(int y, int x) {
        return vram[get_y(y)][x];
    }

    public void setscreenmode(boolean b) {
    }

    /**
     * Moves the ring offset with wraparound. For example, with index 2, d=-5 and VRAM_MAX_Y 424,
     * the result is -3 + 424 = 421.
     */
    public void change_scroll(int d) {
        scroll_index += d;
        if (scroll_index < 0)
            scroll_index += VRAM_MAX_Y;
        if (scroll_index >= VRAM_MAX_Y)
            scroll_index -= VRAM_MAX_Y;
    }

}
