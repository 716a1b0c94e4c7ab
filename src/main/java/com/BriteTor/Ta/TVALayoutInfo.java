/*
 * Holds one user's slot in a video layout: the user code, index, position and size, with no
 * setters. Its hit test counts both edges on each axis, so a slot at x 10 with width 100 covers x
 * from 10 through 110.
 */
package com.BriteTor.Ta;

import android.graphics.Point;

public class TVALayoutInfo {

	private long userCode_;
	private int index_;
	private int x_;
	private int y_;
	private int width_;
	private int height_;
	
	public long userCode() { 
		return userCode_;
	}

	public int index() {
		return index_;
	}
	
	public TVALayoutInfo (long code, int index, int x, int y, int width, int height ) {
		userCode_ = code;
		index_ = index;
		x_ = x;
		y_ = y;
		width_ = width;
		height_ = height;
	}

public boolean hitTest(Point pt) {
		
		if( (x_ > pt.x || pt.x > x_ + width_) || 
			(y_ > pt.y || pt.y > y_ + height_) ) {
			return false;
		}
		return true;
	}
	
		
}
