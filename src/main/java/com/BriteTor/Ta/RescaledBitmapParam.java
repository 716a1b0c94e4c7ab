/*
 * Holds a bitmap together with its width, height and rescale rate, all as public fields.
 */
package com.BriteTor.Ta;

import android.graphics.Bitmap;

public class RescaledBitmapParam
{
	public Bitmap mBitmap = null;
	public int mnWidth = 0;
	public int mnHeight = 0;
	public double dbRescaledRate = 0;					
}
