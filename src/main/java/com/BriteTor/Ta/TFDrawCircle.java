/*
 * Draws an ellipse fitted to the box between the start and end points, optionally filled, built
 * either from style arguments or from a stored record. makeData appends four coordinates after the
 * shared header, and readFrom reads them back in that order before building both paints. draw
 * strokes the outline with mPaintOutLine and, when fill is set, paints the inside with mPaint.
 */
package com.BriteTor.Ta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.FileOutputStream;

public class TFDrawCircle extends TFDraw {
    /**
     * Paint for the ring; mPaint is used only for the fill.
     */
    private Paint mPaintOutLine = new Paint();

    private static final String TAG = "TFDrawCircle";
    public static TFDrawCircle create(int clr, int brushSize, boolean fluor) {
        TFDrawCircle circle = new TFDrawCircle();
        circle.setColor(clr);
        circle.setBrushSize(brushSize);
		circle.setFluor(fluor);
        return circle;
    }

    public static TFDrawCircle create(ByteBuffer dbuf) {
        TFDrawCircle circle = new TFDrawCircle(dbuf);
        return circle;
    }

    private TFDrawCircle() {
        super(kTFXDrawShapeCircle);
    }

    private TFDrawCircle(ByteBuffer dbuf) {
        super(kTFXDrawShapeCircle);
        // Decodes the header and points and prepares both paints, so a loaded circle can be drawn
        // straight away.
        readFrom(dbuf);
    }
    
    public void sendTo(long userCode, boolean bAll) {
    }

    public ByteBuffer makeData() {
        ByteBuffer dbuf = new ByteBuffer(512);
        // Both header flags are false for circles, unlike curves.
        ByteBuffer headerBuf = makeHeaderWithSync(false, false);
        dbuf.Write(headerBuf.GetData(), 0, headerBuf.getCurrentWriteIndex());

        dbuf.Write(mStartPoint.x);
        dbuf.Write(mStartPoint.y);
        dbuf.Write(mEndPoint.x);
        dbuf.Write(mEndPoint.y);

        return dbuf;
    }
    
    public void saveTo(FileOutputStream fos) {
        if(fos == null) return;

        super.saveTo(fos, makeData());
    }

    protected boolean readFrom(ByteBuffer dbuf) {
        // The header result is ignored, so the point reads run even if the header failed. A short
        // buffer leaves the remaining points at their previous values, and createPaint runs in
        // every case.
        super.readFrom(dbuf);
        try {
            int x = (int)dbuf.GetDWORD();
            int y = (int)dbuf.GetDWORD();
            mStartPoint = new Point(x,y);

            x = (int)dbuf.GetDWORD();
            y = (int)dbuf.GetDWORD();
            mEndPoint = new Point(x,y);
        }
        catch(Exception e) {

        }
        return createPaint();
    }

    protected boolean createPaint() {
        // The base settings stay, except that the style becomes FILL and fluor gives an alpha of
        // 128 here.
        super.createPaint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(mFluor ? 128 : 255);

        mPaintOutLine.setStyle(Paint.Style.STROKE);

        if(mFill) {
            // Outline of a filled circle is drawn in a darker shade
            int col = Color.argb(255,
                    (int)(Color.red(mColor) * 0.8),
                    (int)(Color.green(mColor) * 0.8),
                    (int)(Color.blue(mColor) * 0.8));
            // Each channel is scaled by 0.8 and truncated, so the default red of 229 becomes 183.
            // With fluor on, alpha is then reset to 178, which is 0.7f*255 truncated.
            mPaintOutLine.setColor(col);
            mPaintOutLine.setAlpha(mFluor ? (int)(0.7f*255) : 255);
        } else {
            mPaintOutLine.setColor(mColor);
            mPaintOutLine.setAlpha(mFluor ? 128 : 255);
        }

        mPaintOutLine.setStrokeWidth(mBrushSize);
        mPaintOutLine.setAntiAlias(true);

        return true;
    }

    /**
     * Coordinates are divided by mLeastZoom, so at a zoom of 2 a point at 100 is drawn at 50. A
     * zoom of zero gives infinite or NaN coordinates.
     */
    public void draw(Canvas canvas, double mLeastZoom) {
        RectF oval = new RectF(
                (float)(mStartPoint.x / mLeastZoom),
                (float)(mStartPoint.y / mLeastZoom),
                (float)(mEndPoint.x / mLeastZoom),
                (float)(mEndPoint.y / mLeastZoom));
        canvas.drawOval(oval, mPaintOutLine);

        if(mFill) {
            // The fill box is normalised with min and max, so the start may lie right of or below
            // the end. It is shrunk by half the brush so the fill meets the inner edge of the
            // centred stroke; this is integer division, so a brush of 5 gives 2. For example,
            // start (10,10), end (110,60) and brush 4 give a fill from 12,12 to 108,58.
            int halfBrush = mBrushSize/2;
            oval = new RectF(
                    (float)((Math.min(mStartPoint.x, mEndPoint.x) + halfBrush) / mLeastZoom),
                    (float)((Math.min(mStartPoint.y, mEndPoint.y) + halfBrush) / mLeastZoom),
                    (float)((Math.max(mStartPoint.x, mEndPoint.x) - halfBrush) / mLeastZoom),
                    (float)((Math.max(mStartPoint.y, mEndPoint.y) - halfBrush) / mLeastZoom));
            canvas.drawOval(oval, mPaint);
        }
    }

    public boolean isValid() { return true; }
}
