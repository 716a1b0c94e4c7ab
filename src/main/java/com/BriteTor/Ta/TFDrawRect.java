/*
 * A rectangle drawing element with a stroked outline and an optional fill. Its serialized form is
 * the header from makeHeaderWithSync followed by the start and end coordinates, with no flag byte.
 * readFrom reads those fields back in the same order and then calls createPaint. createPaint sets
 * up two paints: mPaint for the fill and mPaintOutLine for the border. draw always draws the
 * border, and it draws the fill inside it only when mFill is set.
 */
package com.BriteTor.Ta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.FileOutputStream;

public class TFDrawRect extends TFDraw {
	private static final String TAG = "TFDrawRect";
	
    /**
     * The border has its own paint because, when the shape is filled, its color and alpha differ
     * from the fill paint.
     */
    private Paint mPaintOutLine = new Paint();

    private TFDrawRect() {
        super( 3 );
    }

    private TFDrawRect( ByteBuffer b ) {
        super( 3 );
        readFrom( b );
    }

    static public TFDrawRect create( int col, int brushSize, boolean isFluor ) {
        TFDrawRect o = new TFDrawRect();
        o.setColor( col );
        o.setBrushSize( brushSize );
        o.setFluor( isFluor );
        return o;
    }

    static public TFDrawRect create( ByteBuffer b) {
        TFDrawRect o = new TFDrawRect( b );
        return o;
    }

    public void sendTo( long index, boolean undo ) {
    }

    @Override
    public ByteBuffer makeData() {
        ByteBuffer buff = new ByteBuffer( 512 );
        ByteBuffer hb = super.makeHeaderWithSync(false, false);
        buff.Write( hb.GetData(), 0, hb.getCurrentWriteIndex() );
        buff.Write( mStartPoint.x );
        buff.Write( mStartPoint.y );
        buff.Write( mEndPoint.x );
        buff.Write( mEndPoint.y );
        return buff;
    }

    @Override
    protected boolean readFrom( ByteBuffer b ) {
        super.readFrom( b );
        try {
            int postX	= (int)b.GetDWORD();
            int postY	= (int)b.GetDWORD();
            mStartPoint = new Point( postX, postY );

            postX	= (int)b.GetDWORD();
            postY	= (int)b.GetDWORD();
            mEndPoint	= new Point( postX, postY );
        } catch(Exception e) {
        }

        return createPaint();
    }

    public void saveTo(FileOutputStream fos) {
        if(fos == null)
            return;

        super.saveTo( fos, makeData() );
    }
    
    @Override
    protected boolean createPaint() {
        super.createPaint();
        mPaint.setStyle( Paint.Style.FILL );
        mPaint.setColor( mColor );
        mPaint.setAntiAlias( true );
        mPaint.setAlpha( mFluor ? 128 : 255 );

        mPaintOutLine.setStyle( Paint.Style.STROKE );
        // When the shape is filled, the border is the fill color darkened to 80% per channel. For
        // example, red 200 becomes 160, since 200 × 0.8 = 160. A fluorescent border uses alpha
        // 178, so it stays more opaque than the fill.
        if(mFill) {
            int cr = (int)(Color.red(mColor) * 0.8);
            int cg = (int)(Color.green(mColor) * 0.8);
            int cb = (int)(Color.blue(mColor) * 0.8);
            int alpha = mFluor ? 178 : 255;
            int cOutLine = Color.argb(255, cr, cg, cb);
            mPaintOutLine.setColor( cOutLine );
            mPaintOutLine.setAlpha( alpha );
        } else {
            // When the shape is not filled, the border uses the plain color, at the same 128 or
            // 255 alpha as the fill paint.
            mPaintOutLine.setColor( mColor );
            int alpha = mFluor ? 128 : 255;
            mPaintOutLine.setAlpha( alpha );
        }

        mPaintOutLine.setStrokeWidth( mBrushSize );
        mPaintOutLine.setAntiAlias( true );
        return true;
    }

    @Override
    public void draw(Canvas g, double ratio) {
        g.drawRect(new RectF((float)(mStartPoint.x / ratio),
                             (float)(mStartPoint.y / ratio),
                             (float)(mEndPoint.x / ratio),
                             (float)(mEndPoint.y / ratio)),
                   mPaintOutLine);
        if (mFill)
        {
            // n is half the brush size in integer division, so a brush of 5 gives n = 2. The fill
            // is inset by n so that it sits inside the stroke. min and max put the corners in
            // order whichever way the rectangle was dragged. For example, start (100, 80), end
            // (20, 10) and brush 4 give a fill from (22, 12) to (98, 78) before the division by
            // ratio.
            int n = mBrushSize / 2;
            g.drawRect(new RectF((float)( (Math.min(mStartPoint.x, mEndPoint.x) + n) / ratio),
                                 (float)( (Math.min(mStartPoint.y, mEndPoint.y) + n) / ratio),
                                 (float)( (Math.max(mStartPoint.x, mEndPoint.x) - n) / ratio),
                                 (float)( (Math.max(mStartPoint.y, mEndPoint.y) - n) / ratio)),
                       mPaint );
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
