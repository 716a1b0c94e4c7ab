package com.BriteTor.Ta;

import android.graphics.Rect;

/**
 * 
 * 사용자의 위치 정보를 가진 자료 구조입니다. 
 *
 */
public class TFUserPositionInfo {
	/**
	 * Starts as key 0 with an empty rectangle until the caller fills it.
	 */
	public long		mKey			= 0;
	public Rect		mR				= new Rect(0, 0, 0, 0);
}
