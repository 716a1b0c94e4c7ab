/*
 * A text-box drawing element that keeps the text, the bold, italic and underline flags, and two
 * font sizes: mFontSize for display and mFontRealSize, which is always 8 less and is the size
 * stored in data. makeData writes the header, the box corners, an empty encrypted string, a 16-bit
 * style word written byte-reversed, eight zero bytes, and then the encrypted text. readFrom reads
 * these in the same order and adds 8 back to get the display size. draw wraps the text to the
 * width of the box.
 */
package com.BriteTor.Ta;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.BriteTor.Ta.Converters.BitsByWORD;
import com.BriteTor.Ta.Crypto.SeedXHelperCSS;

import java.io.FileOutputStream;

public class TFDrawText extends TFDraw {
	private static final String TAG = "TFDrawText";
	
	private String mText = "";
	//mFontSize: 표시용 글자크기 (mFontRealSize + 8), mFontRealSize: 데이터에 기록되는 글자크기
	private int mFontSize = 10;
	/**
	 * Example: a display size of 12 is stored as 4.
	 */
	private int mFontRealSize = 10;
	private boolean mIsBold = false;
	private boolean mIsItalic = false;
	private boolean mIsUnderline = false;
	
	private TFDrawText() {
        super( 7 );
    }
	private TFDrawText( ByteBuffer b ) {
        super( 7 );
        readFrom( b );
    }
	
	private TFDrawText(String text, int fontSize, boolean isBold, boolean isItalic, boolean isUnderline, int color, boolean isFluor) {
		super( 7 );
		
		mColor = color;
		mFluor = isFluor;
		// The brush size is fixed at 1 here; the font size alone controls how big the text is
		// drawn.
		mBrushSize = 1;
		mText = text;
		mFontSize = fontSize;
		mFontRealSize = fontSize - 8;
		mIsBold = isBold;
		mIsItalic = isItalic;
		mIsUnderline = isUnderline;
	}
	
	/**
	 * Create TFDrawText
	 */
	static public TFDrawText create() {
		return new TFDrawText();
	}

	/**
	 * Create TFDrawText
	 * @param text
	 * @param fontSize
	 * @param isBold
	 * @param isItalic
	 * @param isUnderline
	 * @param color 
	 * @param isFluor
	 */
	static public TFDrawText create(String text, int fontSize, boolean isBold, boolean isItalic, boolean isUnderline, int color, boolean isFluor) {
		return new TFDrawText(text, fontSize, isBold, isItalic, isUnderline, color, isFluor);
	}

	/**
	 * Create TFDrawText
	 * @param text
	 */
	static public TFDrawText create( String text ) {
		// 0xFF000000 is opaque black in ARGB. The size 12 gives a stored real size of 4.
		int color = 0xFF000000;
		return new TFDrawText(text, 12, false, false, false, color, false);
	}
	
	/**
	 * Create TFDrawText
	 * @param b
	 */
	static public TFDrawText create(ByteBuffer b) {
		return new TFDrawText( b );
	}
	
	public void sendTo( long index, boolean undo ) {
	}

	@Override
	public ByteBuffer makeData() {
		ByteBuffer buff = new ByteBuffer( 512 );
		ByteBuffer hb = super.makeHeaderWithSync(false,false);
		buff.Write( hb.GetData(), 0, hb.getCurrentWriteIndex() );
		buff.Write( mStartPoint.x );
		buff.Write( mStartPoint.y );
		buff.Write( mEndPoint.x );
		buff.Write( mEndPoint.y );

		// This placeholder string holds the place that readFrom reads and then discards, so both
		// sides stay in step.
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW( "", buff, true ); // 빈 문자열 (읽을 때 건너뜀)

		// decide lower bits
		int desc = 0;

		desc = BitsByWORD.Set( desc, 0, 1, mIsBold		? 1 : 0 );
		desc = BitsByWORD.Set( desc, 1, 1, mIsItalic	? 1 : 0 );
		desc = BitsByWORD.Set( desc, 2, 1, mIsUnderline	? 1 : 0 );
		// The three style flags take bits 0 to 2, and the stored font size takes 8 bits starting
		// at bit 3.
		desc = BitsByWORD.Set( desc, 3, 8, mFontRealSize);	//실제 글자크기
		buff.WriteReverse( (short)desc );    // 바이트 순서를 뒤집어 기록
		// These eight zero bytes match the eight bytes that readFrom skips.
		buff.Write( new byte[8], 0, 8 );
		
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW( mText, buff, true );
		return buff;
	}
	
	public String describe() {
		return super.describe() + " " + mText;
	}
	
	public void saveTo(FileOutputStream fos) {
		if(fos == null)
			return;
		super.saveTo( fos, makeData() );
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

			/* skip 사용하지 않는 문자열 */
			SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW( b );

			/* read description */
			int desc = b.getWORDReverse();
			mIsBold			= ( BitsByWORD.Get( desc, 0, 1 ) == 1 );
			mIsItalic		= ( BitsByWORD.Get( desc, 1, 1 ) == 1 );
			mIsUnderline	= ( BitsByWORD.Get( desc, 2, 1 ) == 1 );
			mFontRealSize	= BitsByWORD.Get( desc, 3, 8 );
			// The 8 is added back to reverse the subtraction made in the constructor.
			mFontSize = mFontRealSize + 8;

			byte[] skip = new byte[8];
			b.GetBytes(skip);

			/* read Text */
			mText = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW( b );
		}
		catch(Exception e) {
		}

		return createPaint();
	}

	@Override
	public void draw(Canvas g, double ratio) {
		RectF rc = new RectF((float)(mStartPoint.x/ratio), (float)(mStartPoint.y/ratio), (float)(mEndPoint.x/ratio), (float)(mEndPoint.y/ratio));

	    // The background uses mPaint as set up by the superclass createPaint, because this class
	    // does not override createPaint.
	    if(mFill) {
		    g.drawRect(rc, mPaint);
	    }
	    
	    g.save();
	    TextPaint textPaint = new TextPaint();
	    // The text size is not divided by ratio, so zooming moves and resizes the box but not the
	    // glyphs.
	    textPaint.setTextSize(mFontSize);
	    textPaint.setColor(mColor);
	    // The layout wraps lines at the box width, truncated to int. The text can run below the
	    // box bottom, because the height is not limited.
	    StaticLayout sl = new StaticLayout(mText, textPaint, (int)rc.width(), Layout.Alignment.ALIGN_NORMAL,
	            1.0f, 1.0f, false);
	    
	    g.save();
	    
	    // StaticLayout draws from (0, 0), so the canvas is shifted to the top-left of the box
	    // first. The two save calls are matched by the two restore calls.
	    g.translate(rc.left, rc.top);
	    sl.draw(g);
	    
	    g.restore();
	    g.restore();
	}
	

	@Override
	public boolean isValid() {
		return true;
	}
}
