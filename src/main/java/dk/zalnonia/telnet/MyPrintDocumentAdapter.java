/*
 * Prints the terminal screen held in vram as a one-page PDF through Android's print framework.
 * onLayout creates a PrintedPdfDocument for the chosen attributes and reports a single page.
 * onWrite then draws that page, writes it to the destination descriptor, and closes and clears the
 * document, so every onWrite needs an onLayout before it. drawPage picks the largest monospace
 * size that fits the screen grid inside 54-point margins, then draws each cell as a glyph or as
 * line graphics, with any underline. It also records the page orientation in
 * myconfig.print_landscape.
 */
package dk.zalnonia.telnet;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

class MyPrintDocumentAdapter extends android.print.PrintDocumentAdapter {
	/**
	 * Created by onLayout and closed and set to null by onWrite on every path, so it is only
	 * non-null between the two.
	 */
	PrintedPdfDocument mPdfDocument;
	Activity activity;
	tnvid vram;
	
	public MyPrintDocumentAdapter(final Activity c,final tnvid vram) {
		activity = c;
		this.vram = vram;
	}

	@Override
	public void onLayout(final PrintAttributes oldAttributes,
						 final PrintAttributes newAttributes,
						 final CancellationSignal stopSignal,
						 final LayoutResultCallback callback,
						 final Bundle metadata) {
		// The document is replaced before the cancel check, so a cancelled layout still discards
		// the previous one.
		mPdfDocument = new PrintedPdfDocument(activity,
				newAttributes);

		if (stopSignal.isCanceled()) {
            Log.e("TN5250","cancel");
			callback.onLayoutCancelled();
			return;
		}
			PrintDocumentInfo info = new PrintDocumentInfo
					.Builder("print_output.pdf")
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(1)
					.build();
			// Passing true tells the framework the layout changed, so it asks for the content to
			// be written again.
			callback.onLayoutFinished(info, true);
		Log.e("TN5250","onLayout A");
	}

	@Override
	public void onWrite(final PageRange[] pages,
			final ParcelFileDescriptor destination,
			final CancellationSignal stopSignal,
			final WriteResultCallback callback) {
        Log.e("TN5250","onWrite");
		// The page is started before the cancel check, and a cancel closes the document with that
		// page still open.
		PdfDocument.Page page = mPdfDocument.startPage(1);

		if (stopSignal.isCanceled()) {
			callback.onWriteCancelled();
			mPdfDocument.close();
			mPdfDocument = null;
			return;
		}

		drawPage(page);

		mPdfDocument.finishPage(page);

		try {
			mPdfDocument.writeTo(new FileOutputStream(
					destination.getFileDescriptor()));
		} catch (IOException e) {
            Log.e("TN5250","onWrite A");
			callback.onWriteFailed(e.toString());
			return;
		} finally {
			// Runs on success and on failure alike, so the document is already closed when
			// onWriteFinished or onWriteFailed is reported.
			mPdfDocument.close();
			mPdfDocument = null;
		}
		callback.onWriteFinished(pages);
        Log.e("TN5250","onWrite B");
    }


	/**
	 * Draw the page on a PDF canvas.
	 * 
	 * @param page The target page.
     */
	private void drawPage(final PdfDocument.Page page) {
        char[] chars;
        int descent;
        Canvas canvas = page.getCanvas();

        PdfDocument.PageInfo pageInfo = page.getInfo();
        int pageWidth = pageInfo.getPageWidth();
        int pageHeight = pageInfo.getPageHeight();
        // The flag is global and is overwritten on every print, taking its value from the page's
        // shape.
        if (pageWidth > pageHeight) myconfig.print_landscape=true;
        else myconfig.print_landscape=false;

        Log.e("TN5250","drawPage w = "+pageWidth+" h "+pageHeight);

        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setFakeBoldText(true);

        float[] widths = new float[1];
        int flg=1;
        int sz=4;
        int width,height;

        // grow the text size until 80x24 cells plus margins no longer fit, then step back once
        while (flg!=0) {
            paint.setTextSize(sz);
            paint.getTextWidths("W", widths);
            width = (int) (Math.ceil(widths[0]));

            Rect bounds = new Rect();
            // Only the first ten characters are measured. They mix tall and descending glyphs, so
            // the height covers a full line; the 2 adds spacing between rows.
            paint.getTextBounds("Wq!^,.0=}]QQQQ", 0, 10, bounds);
            height = bounds.height()+2;

            // The 108 is two 54-point margins. With a page width of 612 and a vram.WIDTH of 80, a
            // cell must be at most 6 wide, because 6*80+108 = 588 fits and 7*80+108 = 668 does
            // not.
            if((width*vram.WIDTH)+108>pageWidth)flg=0;
            if((height*vram.HEIGHT)+108>pageHeight)flg=0;
            // The loop stops at the first size that overflows and steps back once. If 12 fits and
            // 13 does not, sz ends at 12. If even size 4 overflows, it ends at 3.
            if(flg==0)sz--;
            else sz++;
        }

        // The metrics are measured again because the loop's last measurement was taken at the
        // rejected size sz+1.
        paint.setTextSize(sz);
        Paint.FontMetrics fm = paint.getFontMetrics();
        paint.getTextWidths("W", widths);
        width = (int) (Math.ceil(widths[0]));

        Rect bounds = new Rect();
        paint.getTextBounds("Wq!^,.0=}]QQQQ", 0, 10, bounds);
        height = bounds.height()+2;

        paint.setStrokeWidth(1);

        // The baseline is raised by the descent so that descenders stay inside their row.
        descent=(int)fm.descent;

        // Columns are 1-based, as are the indexes read from read_line's result, so index 0 is left
        // unused.
        chars=new char[vram.WIDTH+1];

        for (int row = 1; row <= vram.HEIGHT; row++) {
            long d[] = vram.read_line(row);
            int i,c;

            for (i=1;i<=vram.WIDTH;i++)
            {
                // The low byte is the character and the higher bits carry attributes such as
                // DISPLAY_GRAFIK and DISPLAY_UNDERSCORE.
                c=(int)(d[i]&0xff);
                chars[i]=(char)c;
                if (c==128) chars[i]=8364; // €
            }

            for(int col=1;col<=vram.WIDTH;col++) {
                long attr=d[col];
                // The colour is reset for each cell, so graphics, text and underline are always
                // black.
                paint.setColor(Color.BLACK);

                // With DISPLAY_GRAFIK, characters 95 to 126 are drawn as cell lines instead of
                // glyphs. x1/x2/x3 are the cell's left, middle and right, and y1/y2/y3 its top,
                // middle and bottom. Characters in that range with no case draw nothing.
                if((attr & vram.DISPLAY_GRAFIK) == vram.DISPLAY_GRAFIK
                        && chars[col]>=95 && chars[col]<127)
                {
                    int x1,x2,x3;
                    int y1,y2,y3;
                    // These coordinates exclude the margin; do_a_line adds 54 to both axes, so the
                    // graphics line up with the text cells.
                    x1=(width*(col-1));
                    x2=(width*(col-1))+(width/2);
                    x3=(width*col);
                    y1=(height*(row-1));
                    y2=(height*(row-1))+(height/2);
                    y3=(height*row);
                    // Corner and junction pieces join half or full lines through the cell centre.
                    // For example, 'l' joins the right half to the lower half, 'n' crosses both
                    // full lines, 'a' fills the cell with one vertical line per unit of width, and
                    // 's' and 'o' rule the bottom and top edges.
                    switch (chars[col]) // special characters
                    {
                        case 'a':
                            for(int x=0;x<width;x++) do_a_line(canvas,paint,54,54,(width*(col-1))+x, (height*(row-1)), (width*(col-1))+x, (height*(row)));
                            break;
                        case 'm':
                            do_a_line(canvas, paint, 54, 54, x2, y1, x2, y2);
                            do_a_line(canvas, paint, 54, 54, x2, y2, x3, y2);
                            break;
                        case 's':
                            do_a_line(canvas, paint, 54, 54, x1, y3-2, x3, y3-2);
                            break;
                        case 'j':
                            do_a_line(canvas, paint, 54, 54, x1, y2, x2, y2);
                            do_a_line(canvas, paint, 54, 54, x2, y1, x2, y2);
                            break;
                        case 'k':
                            do_a_line(canvas, paint, 54, 54, x1, y2, x2, y2);
                            do_a_line(canvas, paint, 54, 54, x2, y2, x2, y3);
                            break;
                        case 'l':
                            do_a_line(canvas, paint, 54, 54, x2, y2, x3, y2);
                            do_a_line(canvas, paint, 54, 54, x2, y2, x2, y3);
                            break;
                        case 't':
                            do_a_line(canvas, paint, 54, 54, x2, y1, x2, y3);
                            do_a_line(canvas, paint, 54, 54, x2, y2, x3, y2);
                            break;
                        case 'u':
                            do_a_line(canvas, paint, 54, 54, x2, y1, x2, y3);
                            do_a_line(canvas, paint, 54, 54, x1, y2, x2, y2);
                            break;
                        case 'v':
                            do_a_line(canvas, paint, 54, 54, x1, y2, x3, y2);
                            do_a_line(canvas, paint, 54, 54, x2, y1, x2, y2);
                            break;
                        case 'w':
                            do_a_line(canvas, paint, 54, 54, x1, y2, x3, y2);
                            do_a_line(canvas, paint, 54, 54, x2, y2, x2, y3);
                            break;
                        case 'x':
                            do_a_line(canvas, paint, 54, 54, x2, y1, x2, y3);
                            break;
                        case 'n':
                            do_a_line(canvas, paint, 54, 54, x1, y2, x3, y2);
                            do_a_line(canvas, paint, 54, 54, x2, y1, x2, y3);
                            break;
                        case 'q':
                        case 'p':
                        case 'r':
                            do_a_line(canvas, paint, 54, 54, x1, y2, x3, y2);
                            break;

                        case 'o':
                            do_a_line(canvas, paint, 54, 54, x1, y1, x3, y1);
                            break;
                    }
                }
                else
                {
                    // This draws the single character at index col. With width 6, height 10 and
                    // descent 2, the cell at column 1, row 1 starts at x 54 and has its baseline
                    // at 54+10-2 = 62.
                    canvas.drawText(chars,col,1, 54+(width*(col-1)), 54+(height*(row))-descent, paint);
                }

                // underline attribute
                if ((attr & vram.DISPLAY_UNDERSCORE) == vram.DISPLAY_UNDERSCORE)
                {
                    // The line sits one unit above the row's bottom and spans the whole cell. It
                    // is drawn after the glyph or the graphics, so graphic cells are underlined
                    // too.
                    canvas.drawLine(54+(width*(col-1)),54+(height*(row))-1,54+(width*(col)),54+(height*(row))-1,paint);
                }

            }
        }
    }

    void do_a_line(Canvas canvas, Paint paint, int x,int y,int x1,int y1,int x2,int y2)
    {
        // Shifts both endpoints by the same offset; each call in this class passes 54, the page
        // margin.
        canvas.drawLine(x1+x,y1+y,x2+x,y2+y,paint);
    }

}
