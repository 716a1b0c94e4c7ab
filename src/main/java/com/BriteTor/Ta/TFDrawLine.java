/*
 * A straight-line drawing element that is built either from a color, brush size and fluorescent
 * flag or from a serialized buffer. It can write itself back out with makeData. makeData appends
 * an arrow flag byte and the start and end coordinates after the header from makeHeaderWithSync.
 * readFrom reads those fields in the same order after super.readFrom has taken the header, then
 * rebuilds the paint. draw maps both end points onto the canvas by dividing them by the ratio.
 */
package com.BriteTor.Ta;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.io.FileOutputStream;

public class TFDrawLine extends TFDraw {
    private static final String TAG = "TFDrawLine";

    private boolean	mArrow = false;

    private TFDrawLine() {
        super( 2 );
    }

    /**
     * readFrom runs inside the constructor, so the object comes back already holding the points
     * and paint stored in b.
     */
    private TFDrawLine( ByteBuffer b ) {
        super( 2 );
        readFrom( b );
    }

    static public TFDrawLine create( int col, int brushSize, boolean isFluor ) {
        TFDrawLine l = new TFDrawLine();
        l.setColor( col );
        l.setBrushSize( brushSize );
        l.setFluor( isFluor );
        return l;
    }

    static public TFDrawLine create( ByteBuffer b) {
        TFDrawLine l = new TFDrawLine( b );
        return l;
    }

    public void sendTo( long index, boolean undo ) {
    }

    @Override
    public ByteBuffer makeData() {
        ByteBuffer buff = new ByteBuffer( 512 );
        ByteBuffer hb = super.makeHeaderWithSync(false , false);
        buff.Write( hb.GetData(), 0, hb.getCurrentWriteIndex() );
        // The field order here must stay the same as the order in readFrom: arrow byte, start x,
        // start y, end x, end y.
        buff.Write( (byte)( mArrow ? 1 : 0 ) );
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
            // Only the byte value 1 counts as true; any other value is read back as false.
            mArrow	= ( b.GetByte() == 1 ? true : false );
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
        mPaint.setStyle( Paint.Style.STROKE );
        mPaint.setColor( mColor );
        mPaint.setAntiAlias( true );
        // A fluorescent line uses alpha 127 of 255, about half opaque, so whatever lies under it
        // stays visible.
        mPaint.setAlpha( mFluor ? 127 : 255 );
        mPaint.setStrokeCap( Paint.Cap.ROUND );
        mPaint.setStrokeWidth( mBrushSize );
        mPaint.setDither( true );
        return true;
    }

    @Override
    public void draw(Canvas g, double ratio) {
        // Example: with ratio 2, a start point of (100, 40) is drawn at (50, 20).
        g.drawLine( (float)( mStartPoint.x / ratio), (float) ( mStartPoint.y / ratio ), (float)( mEndPoint.x / ratio), (float)( mEndPoint.y / ratio ), mPaint );
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
