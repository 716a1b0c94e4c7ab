/*
 * Builds a freehand stroke from points added one at a time and draws it as a polyline with rounded
 * joins, caps and corners. addPoint appends to the list, tracks the last three endpoints and
 * extends mPath. makeData writes the point count and coordinates after the shared header, and
 * readFrom replays them through addPoint. draw does not use mPath; it builds a scaled path from
 * the list on every call.
 */
package com.BriteTor.Ta;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class TFDrawCurve extends TFDraw {
    private ArrayList<Point> mPoints = new ArrayList<Point>();
    /**
     * After points A, B and C are added, mPreviousPreviousPoint is A, mPreviousPoint is B and
     * mEndPoint is C.
     */
    private Point mPreviousPoint, mPreviousPreviousPoint;
    private Path mPath = new Path();

    public static TFDrawCurve create(int clr, int brushSize, boolean fluor) {
        TFDrawCurve drawCurve = new TFDrawCurve();
        drawCurve.setColor(clr);
        drawCurve.setBrushSize(brushSize);
        drawCurve.setFluor(fluor);
        return drawCurve;
    }

    public static TFDrawCurve create(ByteBuffer dbuf) {
        TFDrawCurve drawCurve = new TFDrawCurve(dbuf);
        return drawCurve;
    }

    private static final String TAG = "TFDrawCurve";
    private TFDrawCurve() {
        super(kTFXDrawShapeCurve);
    }
    private TFDrawCurve(ByteBuffer dbuf) {
        super(kTFXDrawShapeCurve);
        readFrom(dbuf);
    }

    public void sendTo(long userCode, boolean bAll) {
    }

    public ByteBuffer makeData() {
        ByteBuffer dbuf = new ByteBuffer(8192);
        // Of the shapes shown, curves are the only ones that set both the syncTime and sendToAll
        // header flags.
        ByteBuffer headerBuf = makeHeaderWithSync(true, true);
        dbuf.Write(headerBuf.GetData(), 0, headerBuf.getCurrentWriteIndex());

        final int count = mPoints.size();
        // The count and the coordinates are cast to short, so values outside -32768..32767 wrap.
        // readFrom reads the count as a WORD and each coordinate as a short.
        dbuf.Write((short) count);
        for(Point pt : mPoints) {
            dbuf.Write((short)pt.x);
            dbuf.Write((short)pt.y);
        }

        return dbuf;
    }

    public void saveTo(FileOutputStream fos) {
        if(fos == null) return;

        super.saveTo(fos, makeData());
    }

    protected boolean readFrom(ByteBuffer dbuf) {
        // Points go through addPoint, so the start point, end point and path are rebuilt just as
        // when the curve is drawn live. A short buffer keeps the points read so far.
        super.readFrom(dbuf);
        try {
            final int count = dbuf.GetWORD();
            for(int i = 0; i < count; i++) {
                Point pt = new Point();
                pt.x = dbuf.GetShort();
                pt.y = dbuf.GetShort();
                addPoint(pt);
            }
        }
        catch(Exception e) {

        }
        return createPaint();
    }

    public void draw(Canvas canvas, double mLeastZoom){
        // A curve with fewer than two points draws nothing.
        if(!isValid()) return;
        Path path = makePath(mLeastZoom);
        if(path != null)
            canvas.drawPath(path, mPaint);
    }

    private Path makePath(double mLeastZoom) {
        Path path = null;
        for(Point point : mPoints) {
            if(path == null) {
                path = new Path();
                path.moveTo((float)(point.x / mLeastZoom), (float)(point.y / mLeastZoom));
            } else {
                path.lineTo((float)(point.x / mLeastZoom), (float)(point.y / mLeastZoom));
            }
        }

        return path;
    }

    protected boolean createPaint () {
        if(mPaint == null) return false;
        mPaint.setColor(mColor);
        // Fluor gives 127 here, against 128 for the circle fill. The corner effect rounds path
        // corners with a radius of 10.
        mPaint.setAlpha(mFluor?127:255);
        mPaint.setStrokeWidth(mBrushSize);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);

        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setPathEffect(new CornerPathEffect(10));
        mPaint.setAntiAlias(true);

        return true;
    }

    public void addPoint(Point point) {
        // The first point also builds the paint and sets the start, previous and end points to
        // itself, so a curve drawn live gets its paint here.
        if(mPoints.size() == 0) {
            createPaint();
            mStartPoint = mPreviousPoint = mEndPoint = point;
            mPath.moveTo(point.x, point.y);
        }

        mPoints.add(point);

        mPreviousPreviousPoint = mPreviousPoint;
        mPreviousPoint = mEndPoint;
        mEndPoint = point;

        mPath.lineTo(point.x, point.y);
    }

    public boolean isValid() {
        if(mPath == null) return false;
        return mPoints.size() >= 2;
    }
}
