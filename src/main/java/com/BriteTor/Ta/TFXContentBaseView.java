/*
 * An abstract FrameLayout base that holds a content ID and a file ID set through initialize.
 * initialize always returns true, and setScaleMode does nothing at this level.
 */
package com.BriteTor.Ta;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class TFXContentBaseView extends FrameLayout
{
	private static final String TAG = "TFXContentBaseView";

	private long contentId;
	private long fileId;

	public TFXContentBaseView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public long contentID()			{ return contentId; }
	public long fileID()			{ return fileId; }

	public boolean initialize(long contentID, long fileID)
	{
		this.contentId	= contentID;
		this.fileId		= fileID;

		return true;
	}

	public void setScaleMode(long scaleMode)
	{

	}
}
