/*
 * Holds one content item's metadata and its list of per-file records, with every list operation
 * locked on that list. Callers create it, then add or remove ContentFileInfo entries keyed by file
 * ID. They poll getNextDownloadFile and call updateDownloadState to recompute the needDownload
 * flag from the files' download states. update applies partial changes in which 0xff leaves a flag
 * alone. procMessageSubContentsRotateAll stores a new rotation and then flags or rewrites each
 * file according to its state.
 */
package com.BriteTor.Ta;

import com.BriteTor.Ta.Utils.Logout;

import java.util.ArrayList;

public class ContentInfo
{
	private static final String TAG = "ContentInfo";

	public static String contentTypeString(byte contentType)
	{
		// Any type at or above General maps to the General name before the switch runs, so 9
		// yields "TFXContentTypeGeneral"; byte is signed, so 0 or any negative value falls to the
		// default text.
		if (contentType >= ContentInfo.TFXContentTypeGeneral)
			return "TFXContentTypeGeneral";
		
		switch (contentType)
		{
		case ContentInfo.TFXContentTypeWhiteBoard:
			return "TFXContentTypeWhiteBoard";
		case ContentInfo.TFXContentTypeScreenCapture:
			return "TFXContentTypeScreenCapture";
		case ContentInfo.TFXContentTypePolling:
			return "TFXContentTypePolling";
		case ContentInfo.TFXContentTypeImages:
			return "TFXContentTypeImages";
		case ContentInfo.TFXContentTypeWebURL:
			return "TFXContentTypeWebURL";
		case ContentInfo.TFXContentTypeMovie:
			return "TFXContentTypeMovie";
		default:
			return "Unsupported Content Type";
		}
	}

	/**
	 * Uses the short constructor, so the result starts with no files, a file count of zero and
	 * needDownload false.
	 */
	public static ContentInfo create(long contentID,
			String contentName, byte contentType, int sessionNumber)
	{
		return new ContentInfo(contentID, contentName, contentType, sessionNumber);
	}

	public static final byte TFXContentTypeWhiteBoard = 1;

	public static final byte TFXContentTypeScreenCapture = 2;

	public static final byte TFXContentTypePolling = 3;

	public static final byte TFXContentTypeImages = 4;

	public static final byte TFXContentTypeWebURL = 5;

	public static final byte TFXContentTypeMovie = 6;

	public static final byte TFXContentTypeGeneral = 7;

	private long mContentID;
	private String mContentName;

	private byte mContentType;
	private long mFileID;
	private long mFileCount;
	private byte mRotate;
	private boolean mNeedDownload;
	private boolean mIsAccessable;
	private boolean mIsDel;

	/**
	 * Also serves as the lock object; every method that touches the list synchronizes on it, while
	 * the scalar fields are read and written without it.
	 */
	private ArrayList<ContentFileInfo> mFileArray = new ArrayList<ContentFileInfo>();
	/**
	 * Counter behind getLocalFileID; the first call returns 1.
	 */
	private long mLocalFileID = 0;
	private int mBreakoutSessionNumber;

	/**
	 * Defaults are accessible, not deleted, rotation 0 and no download needed.
	 */
	public ContentInfo(long contentID,
			String contentName, byte contentType, int breakoutSessionNumber)
	{
		mContentID = contentID;
		mContentName = contentName;
		mContentType = contentType;
		mFileCount = 0;

		mIsAccessable = true;
		mIsDel = false;
		mRotate = 0;

		mNeedDownload = false;
		mBreakoutSessionNumber = breakoutSessionNumber;

		Logout.i(TAG, "Create ContentInfo : [" + mContentID + "] "
				+ mContentName +
				"[T:" + mContentType + 
				"] BN:" + mBreakoutSessionNumber);
	}

	/**
	 * Unlike the short constructor, this one starts with needDownload true; mIsDel keeps Java's
	 * default of false.
	 */
	public ContentInfo(long contentID,
			String contentName, byte contentType, long bFileCount,
			boolean isPublic, boolean isAccessable, byte rotate, int breakoutSessionNumber)
	{
		mContentID = contentID;
		mContentName = contentName;
		mContentType = contentType;
		mFileCount = bFileCount;
		mIsAccessable = isAccessable;
		mRotate = rotate;

		mNeedDownload = true;

		mBreakoutSessionNumber = breakoutSessionNumber;
		Logout.i(TAG, "Create ContentInfo : [" + mContentID + "] "
				+ mContentName +
				"[T:" + mContentType + 
				", P:" + mFileCount + 
				"]");

		Logout.i(TAG, "Create ContentInfo : [" + mContentID + "] " +
				"[N:" + mNeedDownload + 
				", BN:" + mBreakoutSessionNumber + 
				"]");
	}

	/**
	 * Types General and above always report the stored name; other types show the first listed
	 * file's display name, so re-adding that file's ID moves it to the end and changes the name
	 * shown.
	 */
	public String contentName()
	{
		synchronized (mFileArray)
		{
			if (mContentType >= ContentInfo.TFXContentTypeGeneral)
				return mContentName;

			if (mFileArray.size() <= 0)
				return mContentName;

			ContentFileInfo fileInfo = mFileArray.get(0);
			if (fileInfo == null)
				return mContentName;

			return fileInfo.displayName();
		}

	}

	public byte contentType()
	{
		return mContentType;
	}

	public long contentID()
	{
		return mContentID;
	}

	public long fileID()
	{
		return mFileID;
	}

	public void setFileID(long fileID)
	{
		mFileID = fileID;
	}

	public void setFileCount(long fileCount)
	{
		mFileCount = fileCount;
	}

	public long fileCount()
	{
		return mFileCount;
	}

	public boolean isDel()
	{
		return mIsDel;
	}

	public boolean needDownload()
	{
		return mNeedDownload;
	}

	public boolean isAccessable()
	{
		return mIsAccessable;
	}

	public byte rotate()
	{
		return mRotate;
	}

	public int breakoutSessionNumber()
	{
		return mBreakoutSessionNumber;
	}

	public void addFile(ContentFileInfo fileInfo)
	{
		// A file that belongs to another content ID is dropped without notice.
		if (fileInfo.contentID() != mContentID)
			return;

		synchronized (mFileArray)
		{

			// 파일 리스트에서 같은 fileID의 파일이 존재하면 삭제한 후 추가 한다.
			for (ContentFileInfo file_temp : mFileArray)
			{
				// Breaking right after the remove keeps the for-each loop from advancing over a
				// list it has just changed, which would otherwise throw
				// ConcurrentModificationException.
				if (file_temp.fileID() == fileInfo.fileID())
				{
					mFileArray.remove(file_temp);
					break;
				}
			}

			mFileArray.add(fileInfo);
		}
	}

	public void removeAllFile()
	{
		synchronized (mFileArray)
		{
			mFileArray.clear();
		}
	}

	public void removeFile(long fileID)
	{
		synchronized (mFileArray)
		{
			for (ContentFileInfo file_temp : mFileArray)
			{
				if (file_temp.fileID() == fileID)
				{
					mFileArray.remove(file_temp);
					break;
				}
			}
		}
	}

	public ContentFileInfo getFileByIndex(int index)
	{
		synchronized (mFileArray)
		{
			// Throws IndexOutOfBoundsException outside the range 0 to numberOfFile()-1.
			return mFileArray.get(index);
		}
	}
	
	public ContentFileInfo getFileByID(long fileID)
	{
		synchronized (mFileArray)
		{
			for (ContentFileInfo file_temp : mFileArray)
			{
				if (file_temp.fileID() == fileID)
				{
					return file_temp;
				}
			}
			
			return null;
		}
	}

	public long getLocalFileID()
	{
		// The pre-increment is not synchronized, so concurrent callers can receive the same ID.
		return ++mLocalFileID;
	}

	public int numberOfFile()
	{
		synchronized (mFileArray)
		{
			return mFileArray.size();
		}
	}

	/**
	 * Returns the first file in list order whose state is 0, or null when there is none.
	 */
	public ContentFileInfo getNextDownloadFile()
	{
		synchronized (mFileArray)
		{
			for (ContentFileInfo file_temp : mFileArray)
			{
				// 다운로드 상태 0: 아직 다운로드하지 않은 파일
				if (file_temp.downloadState() == 0)
				{
					return file_temp;
				}
			}

			return null;
		}
	}

	public void updateDownloadState()
	{
		boolean needDownload = false;

		synchronized (mFileArray)
		{
			for (ContentFileInfo file_temp : mFileArray)
			{
				if (file_temp.downloadState() == 0)
				{
					needDownload = true;
					break;
				}
			}
		}

		// The flag is written after the lock is released; an empty list sets it to false.
		mNeedDownload = needDownload;
	}

	public void update(String contentName, byte contentType,
			byte isAccessable, byte isDel)
	{
		// 0xff: 값 변경 없음
		if (isAccessable != (byte) 0xff)
			mIsAccessable = (isAccessable != 0);

		if (isDel != (byte) 0xff)
			mIsDel = (isDel != 0);

		// A null or empty name keeps the current one.
		if (contentName != null && contentName.length() != 0)
			mContentName = contentName;
	}

	public void procMessageSubContentsRotateAll(byte rotate)
	{
		mRotate = rotate;
		
		synchronized (mFileArray)
		{
			for (ContentFileInfo file_temp : mFileArray)
			{
				// Files in state 1 with currentState 2 are only flagged to rotate later; files in
				// state 2 have their stored rotation read and written back through ContentManager
				// with null annotations; files in any other state are left unchanged.
				if (file_temp.downloadState() == 1
						&& file_temp.currentState() == 2)
				{
					file_temp.setNeedRotate(true);
				}
				else if (file_temp.downloadState() == 2)
				{
					// 파일 회전 처리
					byte anno_rotate = ContentManager.readRotate(mContentID, file_temp.fileID());
					ContentManager.writeAnnotations(mContentID, file_temp.fileID(), anno_rotate, null);
				}
			}
		}
	}
}
