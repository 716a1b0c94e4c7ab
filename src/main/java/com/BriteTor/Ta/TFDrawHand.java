/*
 * Marks where a user is pointing: a hand bitmap is drawn at the start point, with a bar under it
 * filled in the user's colour and outlined in black. Its record holds the shared header, the start
 * point and the user code; readFrom reads back only the header and the point.
 */
package com.BriteTor.Ta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.BriteTor.Ta.Utils.BitmapFactory;

import java.io.FileOutputStream;

public class TFDrawHand extends TFDraw {
    private static final String TAG = "TFDrawHand";

    private Paint mPaintOutLine = new Paint();
    public static TFDrawHand create(int col) {
        TFDrawHand drawHand = new TFDrawHand();
        drawHand.setColor(col);
        // The paints must be built here, because the plain constructor does not build them.
        drawHand.createPaint();
        return drawHand;
    }

    public static TFDrawHand create(ByteBuffer dbuf) {
        TFDrawHand drawHand = new TFDrawHand(dbuf);
        return drawHand;
    }

    private TFDrawHand() {
        super(kTFXDrawShapeHand);
        mFluor = false;
        mBrushSize = 1;
    }

    private TFDrawHand(ByteBuffer dbuf) {
        super(kTFXDrawShapeHand);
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
        // The cast keeps only the low 32 bits of the user code.
        dbuf.Write((int)mUserCode);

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
        }
        catch(Exception e) {

        }
        return createPaint();
    }

    @Override
    public boolean createPaint() {
        super.createPaint();
        mPaint.setStyle(Paint.Style.FILL);
        // A stroke width of 0 makes both paints hairlines. The bar's fill and outline stay opaque
        // whatever fluor is set to.
        mPaint.setStrokeWidth(0);
        mPaint.setAlpha(255);

        mPaintOutLine.setStyle(Paint.Style.STROKE);
        mPaintOutLine.setARGB(255, 0,0,0);
        mPaintOutLine.setStrokeWidth(0);
        mPaintOutLine.setAntiAlias(true);

        return true;
    }

    public void draw(Canvas canvas, double mLeastZoom) {
        final float startX = (float)(mStartPoint.x / mLeastZoom);
        final float startY = (float)(mStartPoint.y / mLeastZoom);
        // The bitmap is decoded again on every draw call.
        Bitmap bitmap = BitmapFactory.decodeResource(Main.getInstance().getResources(), R.drawable.draw_hand);

        canvas.drawBitmap(bitmap, startX, startY, null);

        // Name tag bar under the hand icon, filled with the user's color
        float left, top, right, bottom;
        // For a bitmap of width w and height h, the bar runs in x from startX+5 to startX+w-2 and
        // is 9 pixels tall, ending at startY+h-2. A 40 by 40 icon at (100,100) gives a bar from
        // 105,129 to 138,138.
        left = startX+5;
        top = startY + ((float)bitmap.getHeight()-2) - 9;
        right = left + (float)bitmap.getWidth()-7;
        bottom = startY + (float)bitmap.getHeight()-2;
        RectF drawRect = new RectF(left, top, right, bottom);
        canvas.drawRect(drawRect, mPaint);
        canvas.drawRect(drawRect, mPaintOutLine);
    }

    public boolean isValid() { return true; }
}
