/*
 * Draws a multi-line status string as a green monospace overlay on top of the view when enabled.
 * Callers set the text and toggle visibility, and onDraw paints one row for each newline-separated
 * segment.
 */
package com.BriteTor.Ta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

public class TStatView extends View {
	
	private TextPaint textPaint_ = null;
	private Rect bound_ = null;
	private boolean showStat_ = false;;
	private String statInfo_ = null;		

	public TStatView(Context context) {		
		super(context);
		
		// Captured once from the view's position and size at construction and never recomputed, so
		// the text origin is always 20,120 from this rectangle's corner.
		bound_ = new Rect((int)getX(), 
						  (int)getY(), 
						  (int)(getX() + getWidth()),
						  (int)(getY() + getHeight()));
		
		textPaint_ = new TextPaint();
		textPaint_.setTextSize(40);
		textPaint_.setColor(Color.GREEN);
		textPaint_.setTypeface(Typeface.MONOSPACE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(showStat_) {
			if(statInfo_ != null) {
				int startX = bound_.left + 20;
				int startY = bound_.top + 120;
				String[] lines = statInfo_.split("\n");
				for(String line : lines) {
					canvas.drawText(line, startX, startY, textPaint_ );			
					// Advances by the font's full line height (descent minus ascent) so the rows
					// don't overlap.
					startY = (int)(startY + (textPaint_.descent() - textPaint_.ascent()));
				}
			}			
		}
		super.onDraw(canvas);
	}
	
	/**
	 * Neither setter requests a redraw, so a change appears on the next onDraw.
	 */
	public void showStatInfo(boolean show) {
		showStat_ = show;
	}

	public void setStatInfo(String statInfo) {
		statInfo_ = statInfo;
	}
}
