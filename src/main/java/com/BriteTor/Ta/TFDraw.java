/*
 * Base for every drawn shape: it holds the style and geometry the shapes share, builds the Android
 * Paint, and packs and unpacks the common header of a shape's binary record. Each shown shape
 * class calls makeHeaderWithSync from its makeData, appends its own geometry, and passes the
 * result to the protected saveTo, which frames it for a file. On load it calls readFrom here
 * first, then reads its geometry in the order it was written. The public saveTo, makeData, isValid
 * and draw here are empty defaults that the shape classes replace.
 */
package com.BriteTor.Ta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.BriteTor.Ta.Converters.BitsByWORD;
import com.BriteTor.Ta.Converters.ConvertColorRef;
import com.BriteTor.Ta.Crypto.SeedXHelperCSS;

import java.io.FileOutputStream;

public class TFDraw {
    /**
     * Shape code, one of the kTFXDrawShape constants. It is set only by the constructor and packed
     * into the low four bits of the header option word, so codes above 15 would not fit.
     */
    protected int	mType;
    protected int	mColor;
	protected boolean mFluor;
    protected int	mBrushSize = 2;

    protected boolean mFill = false;
    /**
     * The setters store the caller's Point object itself, not a copy, so changing that object
     * later moves the shape.
     */
    protected Point mStartPoint = new Point(0,0);
    protected Point mEndPoint = new Point(0,0);

    /**
     * Written to a record only by TFDrawHand, and cast to int there, so only the low 32 bits are
     * stored.
     */
    protected long	mUserCode = 0;
    protected String	mName = "";
	protected Paint		mPaint = new Paint();

    public static final int kTFXDrawShapeNone = -1;
    public static final int kTFXDrawShapeCurve = 1;
    public static final int kTFXDrawShapeLine = 2;
    public static final int kTFXDrawShapeRect = 3;
    public static final int kTFXDrawShapeCircle = 4;
    public static final int kTFXDrawShapeErase = 5;
    public static final int kTFXDrawShapeHand = 6;
    public static final int kTFXDrawShapeText = 7;
    public static final int kTFXDrawShapeArrow = 8;
    public static final int kTFXDrawShapeViewNameTag = 12;
    public static final int kTFXDrawShapeViewMode = 13;
    public static final int kTFXDrawShapeRotate = 15;

    public static final int kTFXDrawDefaultShape = kTFXDrawShapeCurve;
	public static final int kTFXDrawDefaultColor = Color.rgb(0xE5, 0x1A, 0x29);
    public static final int kTFXDrawDefaultBrushSize = 2;

    /**
     * Written at the start of every framed record by the protected saveTo, ahead of the payload
     * length.
     */
    public static final int TFX_DRAW_SAVE_HEADER = 0x7856341F;

    private static final String TAG = "TFDraw";

    public TFDraw(int type) {
        mType = type;
        mColor = kTFXDrawDefaultColor;
        mFluor = false;
        mBrushSize = kTFXDrawDefaultBrushSize;

    }

    public int type() {return mType;}
    public void setColor(int clr) {mColor = clr;}
    public int color() {return mColor;}
	public void setFluor(boolean flag) {mFluor = flag;}
	public boolean fluor() {return mFluor;}
    public void setBrushSize(int size) {mBrushSize = size;}
    public int brushSize() {return mBrushSize;}

    public void setFill(boolean flag) {mFill = flag;}
    public boolean fill() {return mFill;}

    public void setStartPoint(Point p) {mStartPoint = p;}
    public Point  startPoint() {return mStartPoint;}
    public void setEndPoint(Point p) {mEndPoint = p;}
    public Point endPoint() {return mEndPoint;}
    public void setUserCode(long userCode) {mUserCode = userCode;}
    public long userCode() { return mUserCode; }
    public void setUserName(String name) {mName = name;}
    public String userName() {return mName;}


    /**
     * Only eight codes get a name; the view, name tag and rotate codes, and any other code, print
     * as Unknown. The colour prints as hex including alpha, so the default colour gives ffe51a29.
     */
    public String describe() {
        String type;
        if(mType == kTFXDrawShapeCurve) {
            type = "Curve";
        } else if(mType == kTFXDrawShapeLine) {
            type = "Line";
        }else if(mType == kTFXDrawShapeRect) {
            type = "Rect";
        }else if(mType == kTFXDrawShapeCircle) {
            type = "Circle";
        }else if(mType == kTFXDrawShapeErase) {
            type = "Erase";
        }else if(mType == kTFXDrawShapeHand) {
            type = "Hand";
        }else if(mType == kTFXDrawShapeText) {
            type = "Text";
        }else if(mType == kTFXDrawShapeArrow) {
            type = "Arrow";
        }else {
            type = "Unknown";
        }
        return "Draw type : " + type + " color : " + Integer.toHexString(mColor) + " brushSize : " + mBrushSize + "{" + mStartPoint.x + ", " + mStartPoint.y + "} - {" + mEndPoint.x + ", " + mEndPoint.y + "} - " + mName;
    }
	
	/**
	 * Sets up a stroked, anti-aliased paint from the current fields. With fluor on, alpha is
	 * (int)(0.5f*255) = 127; otherwise it is 255. It must run again after the colour, fluor or
	 * brush size changes, because draw uses the paint as it stands. The shape classes call it
	 * first and then change the style.
	 */
	protected boolean createPaint () {
		if(mPaint == null) return false;
		mPaint.setColor(mColor);
		mPaint.setAlpha(mFluor?(int)(0.5f*255):255);
		mPaint.setStrokeWidth(mBrushSize);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

	    return true;
	}

    // Bit layout (start, length): type (0,4), sendToAll (4,1), syncTime (5,1), fluor (6,1), thickness (7,6), fill (13,1)
    public int makeHeaderOption(boolean syncTime, boolean sendToAll) {
        // Thickness has six bits, so under the layout above only brush sizes 0 to 63 keep their
        // value. The whole word uses 14 bits, so it fits the short that makeHeaderWithSync writes.
        int settings = 0;
        settings = BitsByWORD.Set(settings, 0, 4, mType);
        settings = BitsByWORD.Set(settings, 4, 1, sendToAll?1:0);
        settings = BitsByWORD.Set(settings, 5, 1, syncTime?1:0);
        settings = BitsByWORD.Set(settings, 6, 1, mFluor?1:0);
        settings = BitsByWORD.Set(settings, 7, 6, mBrushSize);
        settings = BitsByWORD.Set(settings, 13, 1, mFill?1:0);
        return settings;
    }

    /**
     * The header is written as the option word, then the colour, then the encoded name. readFrom
     * consumes the same three fields in this order, so the two methods must change together.
     */
    public ByteBuffer makeHeaderWithSync(boolean syncTime, boolean sendToAll) {
        ByteBuffer dbuf = new ByteBuffer(512);
        dbuf.WriteReverse((short)makeHeaderOption(syncTime,sendToAll));
        dbuf.Write(ConvertColorRef.FromAndroidColor(mColor));
        SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW(mName, dbuf, true);
        return dbuf;
    }

    public void saveTo(FileOutputStream fos) {

    }

    /**
     * Frames one record as the marker, the payload length and the payload; the buffer capacity is
     * the payload size plus ten for the first two. The length is cast to short, so payloads over
     * 32767 bytes wrap. Write errors are only logged, so the caller cannot tell that a record was
     * lost.
     */
    protected void saveTo(FileOutputStream fos, ByteBuffer data) {
        ByteBuffer dbuf = new ByteBuffer(data.getCurrentWriteIndex()+10);
        dbuf.Write(TFX_DRAW_SAVE_HEADER);
        dbuf.Write((short)data.getCurrentWriteIndex());
        dbuf.Write(data.GetData(), 0, data.getCurrentWriteIndex());

        try{
            fos.write(dbuf.GetData(), 0, dbuf.getCurrentWriteIndex());
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to write draw record", e);
        }
    }

    /**
     * Default reports that the shape cannot be drawn; the shape classes override it.
     */
    public boolean isValid() {
        return false;
    }

    public ByteBuffer makeData() { return null; }

    /**
     * Type bits are not read back, because the subclass constructor fixes mType. A buffer that
     * ends early makes the method return false, and the later fields may keep their previous
     * values.
     */
    protected boolean readFrom(ByteBuffer dbuf) {
        // The option word read here must be the one makeHeaderWithSync wrote. Its sendToAll and
        // syncTime bits are not read back.
        try {
            int settings = dbuf.getWORDReverse();
            mFluor = BitsByWORD.Get(settings, 6, 1) == 1;
            mBrushSize = BitsByWORD.Get(settings, 7, 6);
            mFill = BitsByWORD.Get(settings, 13, 1) == 1;
            mColor = ConvertColorRef.ToAndroidColor(dbuf.GetDWORD());

            mName = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(dbuf);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

	public void draw(Canvas canvas, double mLeastZoom) {
	
	}
}
