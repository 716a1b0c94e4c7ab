/*
 * Erases a rectangle: a paint in CLEAR mode wipes the canvas pixels inside the box between the
 * start and end points, whatever the paint's colour. Its record has the same layout as the
 * circle's, four coordinates after the header, and it rebuilds its paint after loading.
 */
package com.BriteTor.Ta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.FileOutputStream;

public class TFDrawErase extends TFDraw {
    private static final String TAG = "TFDrawErase";
    public static TFDrawErase create() {
        TFDrawErase circle = new TFDrawErase();
        // The plain constructor does not build the paint, so create() must do it, or draw would
        // use an unconfigured Paint.
        circle.createPaint();
        return circle;
    }

    public static TFDrawErase create(ByteBuffer dbuf) {
        TFDrawErase circle = new TFDrawErase(dbuf);
        return circle;
    }

    private TFDrawErase() {
        super(kTFXDrawShapeErase);
        // Colour and fluor only affect the saved header; CLEAR mode ignores them.
        mColor = Color.TRANSPARENT;
        mFluor = false;
        mBrushSize = 1;
    }

    private TFDrawErase(ByteBuffer dbuf) {
        // Here the colour and brush size come from the record instead of the transparent defaults.
        super(kTFXDrawShapeErase);
        readFrom(dbuf);
    }

    public void sendTo(long userCode, boolean bAll) {
    }

    public ByteBuffer makeData() {
        ByteBuffer dbuf = new ByteBuffer(512);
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
        super.createPaint();
        // Full alpha and FILL style make the whole rectangle clear; in CLEAR mode the colour has
        // no effect.
        mPaint.setAlpha(255);
        mPaint.setStrokeWidth(mBrushSize);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        return true;
    }

    public void draw(Canvas canvas, double mLeastZoom) {
        // The start and end points are used as given, not normalised, and the zoom division works
        // as in the other shapes.
        RectF rect = new RectF(
            (float)(mStartPoint.x / mLeastZoom),
            (float)(mStartPoint.y / mLeastZoom),
            (float)(mEndPoint.x / mLeastZoom),
            (float)(mEndPoint.y / mLeastZoom));
        canvas.drawRect(rect, mPaint);
    }

    public boolean isValid() { return true; }
}
