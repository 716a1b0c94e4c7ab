/*
 * Keeps the session's content catalogue and runs two queues over it: fetching each content's file
 * list, then downloading its files one at a time. Announced content waits in a FIFO.
 * startContentFileListRecv requests the file list for the head item. As files arrive, a complete
 * item moves into the per-type buckets and the next item is requested. When the FIFO drains,
 * mDownloadReady is set and downloading starts. nextContentFileDownload picks a file, the protocol
 * callbacks feed it results and data, and setCurrentDownloadContentFileStateAndClear finishes it
 * so the next one can start.
 */
package com.BriteTor.Ta;

import android.util.Log;

import com.BriteTor.Ta.Converters.BitsByWORD;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.Utils.CRC32;
import com.BriteTor.Ta.Utils.Logout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class ContentManager {

	private static final String TAG = "ContentManager";
	
	/**
	 * A named subclass lets mContentArray be created as a plain array, since Java forbids creating
	 * arrays of a parameterized type such as ArrayList<ContentInfo>.
	 */
	private static class ContentInfoArray extends ArrayList<ContentInfo> {}
	
	/**
	 * Content types are 1-based: type t lives in bucket t-1, and every type above 7 is folded into
	 * the last bucket (index 6).
	 */
	public static final int kNumberOfContentType = 7;
	/**
	 * File kinds accepted by getContentFilePath; each selects the file-name suffix (none, .tfa or
	 * .tpd).
	 */
	public static final byte kTFXContentFileTypeContent = 0;
	public static final byte kTFXContentFileTypeAnnotation = 1;
	public static final byte kTFXContentFileTypePollData = 2;
	
	/**
	 * Indexed by contentType-1. Every per-type method clamps types above 7 to 7 before indexing.
	 */
	private final ContentInfoArray mContentArray[] = new ContentInfoArray[kNumberOfContentType];;
	
	/**
	 * Content whose file list has not yet been fetched, consumed from the head. Every access
	 * synchronizes on the list itself.
	 */
	private final LinkedList<ContentInfo> mNonFileListContentArray = new LinkedList<ContentInfo>();
	/**
	 * The item whose file list is being received. Null means no request is in flight, which is
	 * what lets startContentFileListRecv begin a new round.
	 */
	private ContentInfo mCurrentFileListRecvContent = null;
	
	/**
	 * Set once the file-list FIFO drains. From then on, queuing a priority file starts a download
	 * at once.
	 */
	private boolean mDownloadReady = false;
	
	/**
	 * The content whose files are being downloaded in order, and the single file in flight. While
	 * that file is non-null, nextContentFileDownload refuses to start another.
	 */
	ContentInfo mCurrentDownloadContent = null;
	ContentFileInfo mCurrentDownloadContentFile = null;
	
	/**
	 * Identifies one file to download ahead of the normal bucket order.
	 */
	class FirstDownloadContentFileInfo {
		
		private long mContentID;
		private long mFileID;
		
		FirstDownloadContentFileInfo(long contentID, long fileID) {
			mContentID = contentID;
			mFileID = fileID;
		}
		
		public long contentID() { return mContentID; }
		public long fileID() { return mFileID; }
	};
	/**
	 * Priority downloads, kept free of duplicate pairs and consumed from the front by
	 * getNextDownloadContentFile.
	 */
	private final ArrayList<FirstDownloadContentFileInfo> mFirstDownloadContentFileArray = new ArrayList<FirstDownloadContentFileInfo>();
	
	private long localUniqueNumber_;
	
	public ContentManager() 
	{
		// Math.random() is in [0,1), so the seed is 0..999. getUniqueNumber increments before
		// returning, so the first value handed out is 1..1000.
		localUniqueNumber_ = (long)(Math.random()*1000);
		for (int i = 0; i < kNumberOfContentType; i++)
			mContentArray[i] = new ContentInfoArray();
	}
	
	/**
	 * Returns the manager to its empty state. It also clears mDownloadReady, so a fresh file-list
	 * round must finish before downloads resume.
	 */
	public void reset()
	{
		Logout.d(TAG, "reset()");
		synchronized(mNonFileListContentArray) {
			mNonFileListContentArray.clear(); 
		}
		mCurrentFileListRecvContent = null;
		
		synchronized(mFirstDownloadContentFileArray) {
			mFirstDownloadContentFileArray.clear(); 
		}
		// The open file is closed before its reference is dropped, so no handle is left behind.
		if (mCurrentDownloadContentFile != null)
			mCurrentDownloadContentFile.closeFile();
		mCurrentDownloadContentFile = null;
		mCurrentDownloadContent = null;
		
		removeAllContent();
		
		mDownloadReady = false;
	}
	
	/**
	 * Synchronized so that concurrent callers never receive the same number.
	 */
	public synchronized long getUniqueNumber() {
		localUniqueNumber_++;
		return localUniqueNumber_;
	}
	
	/**
	 * The per-session root under the app's files directory. Keying it by the session code keeps
	 * each session's documents apart.
	 */
	public static String getBasePath() {
		return Main.getInstance().getAppContext().getFilesDir() + "/docs/" + Main.getInstance().getSessionInfo().cssSessionCode;
	}
	
	public static String getBaseTempPath() {
		return Main.getInstance().getAppContext().getFilesDir() + "/temp/" + Main.getInstance().getSessionInfo().cssSessionCode;
	}
	
	/**
	 * The directory name is the content ID in lowercase hex, e.g. ID 255 gives ".../ff".
	 */
	public static String getContentPath(long contentID) {
		return getBasePath() + "/" + Long.toHexString(contentID);
	}
	
	/**
	 * Example: contentID 255, fileID 16 and the annotation type give "<base>/ff/10.tfa"; the
	 * content type gives "<base>/ff/10". Any other type leaves fn null.
	 */
	public static String getContentFilePath(long contentID, long fileID, byte type) {
		String fn = null;
		switch (type) {
		case kTFXContentFileTypeContent:	// content
			fn = getBasePath() + "/" + Long.toHexString(contentID) + "/" + Long.toHexString(fileID);
			break;
		
		case kTFXContentFileTypeAnnotation:	// annotation
			fn = getBasePath() + "/" + Long.toHexString(contentID) + "/" + Long.toHexString(fileID) + ".tfa";
			break;
			
		case kTFXContentFileTypePollData:	// poll data
			fn = getBasePath() + "/" + Long.toHexString(contentID) + "/" + Long.toHexString(fileID) + ".tpd";
			break;
		}
		return fn;
	}
	
	public static String getContentFilePath(long contentID, long fileID, boolean annotation) {
		String fn = null;
		if (annotation) 
			fn = getContentFilePath(contentID, fileID, kTFXContentFileTypeAnnotation);
		else 
			fn = getContentFilePath(contentID, fileID, kTFXContentFileTypeContent);
		return fn;
	}
	
	/**
	 * Re-adding an ID replaces the old entry and moves the item to the end of its bucket. In the
	 * main session of an enabled breakout, it also posts message 60 with the content and flags the
	 * session as having contents.
	 */
	public void addContent(ContentInfo content) {
		byte contentType = content.contentType();
		if (contentType > 7) 
			contentType = 7;
		
		// The loop breaks right after removing, because continuing to iterate an ArrayList after a
		// structural change throws ConcurrentModificationException.
		for (ContentInfo ci : mContentArray[contentType-1]) {
			if (ci.contentID() == content.contentID()) {
				mContentArray[contentType-1].remove(ci);
				break;
			}
		}
		
		Logout.d(TAG, "addContent() " + content.contentID() + " , " + content.contentName());
		
		mContentArray[contentType-1].add(content);
		
		// Breakout the content added.
		if(BreakoutProtocol.isBreakoutEnable()) {
			if(BreakoutProtocol.inMainSession()) {
				
				Main.getInstance().postMessage(60, content);
				Main.getInstance().getSessionInfo().setContents(true);
			}
		}
	}
	
	public void removeAllContent() {
		Logout.d(TAG, "removeAllContent()");
		for (int i = 0; i < kNumberOfContentType; i++) {
			mContentArray[i].clear();
		}
	}
	
	/**
	 * Message 61 is posted with the content before it is removed from its bucket. The break after
	 * removing serves the same purpose as in addContent.
	 */
	public void removeContentByID(long contentID, byte contentType) {
		if (contentType > 7) 
			contentType = 7;
		
		for (ContentInfo content : mContentArray[contentType-1]) {
			if (content.contentID() == contentID) {
				
				Main.getInstance().postMessage(61, content);
				
				mContentArray[contentType-1].remove(content);
				break;
			}
		}
	}
	
	public void removeContent(ContentInfo content) {
		removeContentByID(content.contentID(), content.contentType());
	}
	
	/**
	 * Expects the content to be present in the bucket for contentType. It drops the whole content
	 * once its last file is gone.
	 */
	public void removeContentAndFileByID(long contentID, long fileID, byte contentType) {
		ContentInfo content = getContentByID(contentID, contentType);
		content.removeFile(fileID);
		if (content.numberOfFile() == 0) {
			removeContentByID(contentID, contentType);
		}
	}
	
	/**
	 * Counts files across all buckets in bucket order and returns the flat position of the file,
	 * or -1 if absent. Example: bucket 0 holds A with 3 files and bucket 1 holds B, whose second
	 * file is wanted; the result is 3 + 1 = 4.
	 */
	public int getContentFileIndexIgnoreContentType(long contentID, long fileID) {
		int index = 0;
		for (int i = 0; i < kNumberOfContentType; i++) {
			for (ContentInfo content : mContentArray[i]) {
				if (content.contentID() == contentID) {
					
					for (int j = 0; j < content.fileCount(); j++) {
						if (content.getFileByIndex(j).fileID() == fileID) {
							return index;
						} else {
							index++;
						}
					}
					
				} else {
					index += content.fileCount();
				}
			}
		}
		return -1;
	}
	
	public ContentInfo getContentByIndex(int index, byte contentType) {
		if (contentType > 7) 
			contentType = 7;
		return mContentArray[contentType-1].get(index);
	}
	
	/**
	 * The inverse of getContentFileIndexIgnoreContentType. Example: with A (3 files) then B (2
	 * files), index 4 fails 3+0>4, sets localIndex to 3, then matches B because 2+3>4, and returns
	 * B's file 4-3 = 1.
	 */
	public ContentFileInfo getContentFileByIndexIgnoreContentType(int index) {
		if (index < 0) 
			return null;
		
		int localIndex = 0;
		for (int i = 0; i < kNumberOfContentType; i++) {
			for (ContentInfo content : mContentArray[i]) {
				if (content.fileCount() + localIndex > index) {
					return content.getFileByIndex(index - localIndex);
				} else {
					localIndex += content.fileCount();
				}
			}
		}
		return null;
	}
	
	public ContentInfo getContentByID(long contentID, byte contentType) {
		if (contentType > 7)
			contentType = 7;
		for (ContentInfo content : mContentArray[contentType-1]) {
			if (content.contentID() == contentID) 
				return content;
		}
		return null;
	}
	
	/**
	 * Searches every bucket in order and returns the first item with the ID, whatever its type.
	 */
	public ContentInfo getContentByID(long contentID) {
		for (int i = 0; i < kNumberOfContentType; i++) {
			for (ContentInfo content : mContentArray[i]) {
				if (content.contentID() == contentID) 
					return content;
			}
		}
		return null;
	}
	
	public ContentFileInfo getContentFile(long contentID, long fileID) {
		ContentInfo content = getContentByID(contentID);
		if (content == null)
			return null;
		else
			return content.getFileByID(fileID);
	}
	
	public int numberOfContent(byte contentType) {
		if (contentType > 7) 
			contentType = 7;
		return mContentArray[contentType-1].size();
	}

	public int numberOfAllContent() {
		int numberOfContent = 0;
		for (int i = 0; i < kNumberOfContentType; i++) {
			numberOfContent += mContentArray[i].size();
		}
		return numberOfContent;
	}
	
	public int numberOfAllFile() {
		int numberOfFile = 0;
		
		return numberOfFile;
	}
	
	/**
	 * Only bucket index 6 is counted, that is type 7 together with every type folded into it.
	 */
	public int numberOfGeneralContent() {
		int number = 0;
		
		for (int i = 0; i < kNumberOfContentType; i++) {
			if (i >= 6)
				number += mContentArray[i].size();
		}
		
		return number;
	}
	
	/**
	 * A repeated ID is moved to the tail rather than queued twice. The session is flagged as
	 * having contents either way.
	 */
	public void addContentToNonFileListContentArray(ContentInfo content) {
		Logout.d(TAG, "addContentToNonFileListContentArray() " + content.contentID() + " , " + content.contentName() + ", BN = " + content.breakoutSessionNumber() );
		synchronized(mNonFileListContentArray) {
			ContentInfo existing = null;
			for (ContentInfo ci : mNonFileListContentArray) {
				if (ci.contentID() == content.contentID()) {
					existing = ci;
					break;
				}
			}
			if( existing != null ) {
				mNonFileListContentArray.remove(existing);
			}
			
			mNonFileListContentArray.addLast(content);
			
			Main.getInstance().getSessionInfo().setContents(true);
		}
	}
	
	public int numberOfNonFileListContent() {
		synchronized(mNonFileListContentArray) {
			return mNonFileListContentArray.size();
		}
	}
	
	/**
	 * Pops the head of the FIFO, or returns null when it is empty.
	 */
	public ContentInfo getNextFileListRecvContent() {
		synchronized(mNonFileListContentArray) {
			ContentInfo content = null;
			if (mNonFileListContentArray.size() != 0) {
				content = mNonFileListContentArray.removeFirst();
			}
			return content;
		}
	}
	
	/**
	 * Does nothing while a file-list request is already in flight or when nothing is queued.
	 * Otherwise it takes the head item and asks the server for its file list.
	 */
	public void startContentFileListRecv() {
		if (mCurrentFileListRecvContent != null) return;
		
		mCurrentFileListRecvContent = getNextFileListRecvContent();
		if (mCurrentFileListRecvContent == null) return;
		
		synchronized(mCurrentFileListRecvContent) {
			Main.getInstance().sendContentListSubFileListRequest(mCurrentFileListRecvContent.contentID());
		}
	}
	
	/**
	 * Files for any ID other than the in-flight item are ignored. When fileCount reaches
	 * numberOfFile, the item is complete: it goes into its bucket and the next queued item is
	 * requested. If nothing is left, downloads are enabled and the first one is started.
	 */
	public void addContentFileToCurrentFileListRecvContent(ContentFileInfo file) {
		Logout.d(TAG, "addContentFileToCurrentFileListRecvContent() " + file.contentID());
		
		if (mCurrentFileListRecvContent == null) return;
		
		synchronized(mCurrentFileListRecvContent) {
			if (mCurrentFileListRecvContent.contentID() != file.contentID()) return;
			
			mCurrentFileListRecvContent.addFile(file);
			// For types other than 7, the item's file ID tracks the most recently added file.
			if(mCurrentFileListRecvContent.contentType() != 7 ) {
				mCurrentFileListRecvContent.setFileID(file.fileID());
			}
			
			if (mCurrentFileListRecvContent.fileCount() == mCurrentFileListRecvContent.numberOfFile()) {
				addContent(mCurrentFileListRecvContent);
				mCurrentFileListRecvContent = getNextFileListRecvContent();
				if (mCurrentFileListRecvContent != null) {
					Main.getInstance().sendContentListSubFileListRequest(mCurrentFileListRecvContent.contentID());
				} else {	// no more content in queue
					mDownloadReady = true;
					SharingManager.getInstance().getContentManager().nextContentFileDownload();	// start download	
				}
			}
		}
	}
	
	/**
	 * Builds the file record from list fields. When a CRC is supplied and the file already on disk
	 * matches it, the record starts in state 1 before going through
	 * addContentFileToCurrentFileListRecvContent.
	 */
	public void addContentFileToCurrentFileListRecvContentByContentID(long contentID, long fileID, String checksum, String fileName, boolean annotation, int crc32) {
	    
	    if(mCurrentFileListRecvContent == null) return ;
	    
	    synchronized(mCurrentFileListRecvContent) {
	    	if(mCurrentFileListRecvContent.contentID() != contentID) return ;
	    	
	    	Logout.d(TAG, "addContentFileToCurrentFileListRecvContentByContentID() " + contentID + "," + fileName);
	    	
	    	ContentFileInfo file = new ContentFileInfo(contentID, fileID, checksum, fileName, mCurrentFileListRecvContent.contentType());
	    	file.setHasAnnotation(annotation);
	    	
	    	//////////////////////////////////////////////////////////////////
	    	//	FILE CRC 체크 SECTION
	    	int nFileCrc = 0;
	    	boolean bCrc = false;
	    	
	    	// A zero crc32 skips the comparison, so the file keeps its initial state.
	    	if( crc32 != 0) {
	    		String fn = ContentManager.getContentFilePath(contentID, fileID, false);
		    	if(fn != null) {
		    		nFileCrc = CRC32.calculateFromFile(fn);
		    		
		    		Logout.d(TAG, "## CONTENT FILE CRC Validation contentid : " + contentID + " , " + Integer.toHexString(crc32) + " >> " + Integer.toHexString(nFileCrc) + " [" + fn + "]");
		    		if(nFileCrc == crc32) bCrc = true;
		    	}
	    	}
	    	
	    	// a local file that already matches the CRC is marked complete
	    	if(bCrc == true) {
	    		// With state 1, nextContentFileDownload starts only the annotation download for
	    		// this file, not the content itself.
	    		file.setCurrentState(1);
	    	}
	    	//////////////////////////////////////////////////////////////////
	    	
	    	addContentFileToCurrentFileListRecvContent(file);
	    }
	}
	
	/**
	 * Duplicate pairs are ignored. Once downloads are enabled, a download is attempted right away;
	 * if another file is in flight, nextContentFileDownload just returns 1 and the queued pair
	 * waits.
	 */
	public void addContentFileToFirstDownloadContentFileArray(long contentID, long fileID) {
		Logout.d(TAG, "addContentFileToFirstDownloadContentFileArray() " + contentID + "," + fileID);
		synchronized(mFirstDownloadContentFileArray) {
			boolean isSame = false;
			for (FirstDownloadContentFileInfo fdcfi : mFirstDownloadContentFileArray) {
				if ((fdcfi.contentID() == contentID) && (fdcfi.fileID() == fileID)) {
					isSame = true;
					break;
				}
			}
			if (!isSame) {
				FirstDownloadContentFileInfo fdcfi = new FirstDownloadContentFileInfo(contentID, fileID);
				mFirstDownloadContentFileArray.add(fdcfi);
			}
		}
		if (mDownloadReady)
			SharingManager.getInstance().getContentManager().nextContentFileDownload();
			
	}
	
	/**
	 * Walks the buckets in order and returns the first content that is not deleted and still needs
	 * downloading. With breakout enabled, the main session takes only breakout number 0 and a
	 * breakout session takes only its own number; e.g. in breakout 3, content tagged 0 is skipped.
	 */
	public ContentInfo getNextDownloadContent() {
		for (int i = 0; i < kNumberOfContentType; i++) {
			synchronized(mContentArray[i]) {
				for (ContentInfo content : mContentArray[i]) {	
					// skip deleted content and content that needs no download
					if (content.isDel() || !content.needDownload())
						continue;
						
						if( BreakoutProtocol.isBreakoutEnable()) {
							
							if( BreakoutProtocol.inMainSession() ) {
								if( content.breakoutSessionNumber() != 0 ) continue;
							}
							
							else {
								if( content.breakoutSessionNumber() != Main.getInstance().getLauncherParam().breakoutNumber() ) continue;
							}
							
							Logout.d(TAG, "getNextDownloadContent() " + content.contentID() + ", " + content.contentName() + " BN = " + content.breakoutSessionNumber() );
							
							return content;
						}
						
						else {
							return content;
						}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Chooses in this order: the front priority entry, then the rest of the current content's
	 * files, then the first file of the next content that needs downloading. A priority entry
	 * whose file no longer resolves is dropped and the normal order continues.
	 */
	public ContentFileInfo getNextDownloadContentFile() {
		
		ContentFileInfo file = null;
		
		synchronized(mFirstDownloadContentFileArray) {
			if (mFirstDownloadContentFileArray.size() != 0) {
				FirstDownloadContentFileInfo fdcfi = mFirstDownloadContentFileArray.remove(0);

				if(fdcfi != null) {
					file = getContentFile(fdcfi.contentID(), fdcfi.fileID());
					if (file != null) {
						file.downloadState();
					}
				}
				
			}
		}
		
		if (file != null) 
			return file;
		
		long contentID = 0;
		if (mCurrentDownloadContent != null) {
			contentID = mCurrentDownloadContent.contentID();
			file = mCurrentDownloadContent.getNextDownloadFile();
			if (file != null) 
				return file;
			mCurrentDownloadContent = null;
		}
		
		// content download complete notify UI
		if (contentID != 0) {
			ContentInfo content = getContentByID(contentID);
			if (content != null) {
				Logout.d(TAG, "### content download complete " + content.contentName() + " " + content.contentID() + "("+Long.toHexString(content.contentID())+") " + content.numberOfFile() + " files ");
				Main.getInstance().postMessage(60, content);
			}
		}
		
		// When the current content has no more files, its completion is posted above and the next
		// candidate content is selected here.
		mCurrentDownloadContent = getNextDownloadContent();
		if (mCurrentDownloadContent == null) 
			return null;
		file = mCurrentDownloadContent.getNextDownloadFile();
		// A selected content that yields no file is not kept as current.
		if (file == null) 
			mCurrentDownloadContent = null;
		return file;
	}
	
	/**
	 * Returns 1 while a file is in flight, 100 when nothing is left, and 0 after starting. State 0
	 * starts the full download; state 1 starts only the annotation download.
	 */
	public int nextContentFileDownload() {
		if (mCurrentDownloadContentFile != null) 
			return 1; // pending
		
		mCurrentDownloadContentFile = getNextDownloadContentFile();
		if (mCurrentDownloadContentFile == null) {
			return 100; // idle (ready)
		} else {
			if (mCurrentDownloadContentFile.currentState() == 0) {
				mCurrentDownloadContentFile.startDownload();
			} else if (mCurrentDownloadContentFile.currentState() == 1) {
				mCurrentDownloadContentFile.startAnnotationDownload();
			}
			return 0;
		}
	}
	
	/**
	 * Maps the in-flight file's state to a final download state. State 1 becomes 2 on success or 3
	 * on failure; state 2 becomes 2 in both cases. A completed file then gets any deferred
	 * rotation written, its content's state is refreshed, and the in-flight slot is cleared.
	 */
	public void setCurrentDownloadContentFileStateAndClear(boolean success) {
		if (mCurrentDownloadContentFile == null) 
			return;
		
		if (mCurrentDownloadContentFile.currentState() == 1) {
			mCurrentDownloadContentFile.setDownloadState(success ? 2 : 3);
		} else if (mCurrentDownloadContentFile.currentState() == 2) {
			mCurrentDownloadContentFile.setDownloadState(2);
		}
		
		if (mCurrentDownloadContentFile.downloadState() == 2) {
			if (mCurrentDownloadContentFile.needRotate()) {
				long contentID = mCurrentDownloadContentFile.contentID();
				long fileID = mCurrentDownloadContentFile.fileID();
				// A rotate message's own value, else the rotation read back from the file.
				byte rotate = mCurrentDownloadContentFile.rotate() >= 0 ? mCurrentDownloadContentFile.rotate() : readRotate(contentID, fileID);
				// Rewrites the file holding only that rotation, then clears the deferral so it is
				// not applied twice.
				writeAnnotations(contentID, fileID, rotate, null);
				mCurrentDownloadContentFile.setNeedRotate(false);
				mCurrentDownloadContentFile.setRotate((byte) -1);
			}
		}
		
		// update download state
		ContentInfo content = getContentByID(mCurrentDownloadContentFile.contentID());
		if (content != null)
			content.updateDownloadState();
		
		// The walked content's completion is posted from getNextDownloadContentFile. This branch
		// covers content that was finished through the priority list.
		if ((content != null) && (mCurrentDownloadContent != content) && (!content.needDownload())) {
			Logout.d(TAG, "### first download content download complete " + content.contentName() + " " + Long.toHexString(content.contentID()) + " " + content.numberOfFile());
			Main.getInstance().postMessage(60, content);
		}
		
		mCurrentDownloadContentFile = null;
	}
	
	/**
	 * Looks the ID up in this order: the item whose list is in flight, the FIFO, then the buckets.
	 * A match is updated in place and message 44 is posted with its ID; unknown IDs are ignored.
	 */
	public void procContentListSubUpdate(long contentID, byte breakout, byte isAccessable, byte isDeleted, String contentName) {
		
		ContentInfo content = null;
		if (mCurrentFileListRecvContent != null) {
			if (mCurrentFileListRecvContent.contentID() == contentID) {
				content = mCurrentFileListRecvContent;
			}
		}
		if (content == null) {
			synchronized(mNonFileListContentArray) {
				for (ContentInfo c : mNonFileListContentArray) {
					if (c.contentID() == contentID) {
						content = c;
						break;
					}
				}
			}
			if (content == null) {
				for (int i = 0; i < kNumberOfContentType; i++) {
					synchronized(mContentArray[i]) {
						for (ContentInfo c : mContentArray[i]) {
							if (c.contentID() == contentID) {
								content = c;
								break;
							}
						}
						if (content != null) {
							break;
						}
					}
				}
			}
		}
		if (content != null) {
			
			Logout.d(TAG, "Content Update >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			Logout.d(TAG, " is_accessable [" + content.isAccessable() + " -> " + isAccessable + "]");
			Logout.d(TAG, " is_delete [" + content.isDel() + " -> " + isDeleted + "]");
			Logout.d(TAG, " content name [" + content.contentName() + " -> " + contentName + "]");
			Logout.d(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

			content.update(contentName, breakout, isAccessable, isDeleted);
			Main.getInstance().postMessage(44, content.contentID() );
		}
	}

	public void procContentListSubFileUpdate(long contentID, long fileID, byte isDeleted, String checksum) {
		// not implemented
	}
	
	/**
	 * A result for any file other than the one in flight is aborted and counted as a failure
	 * before moving on. Code 1 passes the size to the file; code 2 finishes it, and its 0 becomes
	 * 100; code 9 sends an abort but counts as success; any other code fails. Non-negative results
	 * other than 100 leave the file in flight for later packets.
	 */
	public void procContentControlSubFileDownloadResult(long code, long contentID, long fileID, long totalByteSize) throws Exception {
		
		if (mCurrentDownloadContentFile == null) {
			Main.getInstance().sendContentControlSubFileDownloadAbort(contentID, fileID);
			setCurrentDownloadContentFileStateAndClear(false);
			nextContentFileDownload();
			return;
		}
		
		if ((mCurrentDownloadContentFile.contentID() != contentID) ||
				(mCurrentDownloadContentFile.fileID() != fileID)) {
			Main.getInstance().sendContentControlSubFileDownloadAbort(contentID, fileID);
			setCurrentDownloadContentFileStateAndClear(false);
			nextContentFileDownload();
			return;
		}
		
		int result = -1;
		if (code == 0x0001) {
			result = mCurrentDownloadContentFile.procContentControlSubFileDownloadResultPrepareSuccess(totalByteSize);
		} else if (code == 0x0002) {
			result = mCurrentDownloadContentFile.procContentControlSubFileDownloadResultFileComplete();
			if (result == 0)
				result = 100;
		} else if( code == 0x0009) {
			// 그냥 이어서 다운을 받는다.
			Main.getInstance().sendContentControlSubFileDownloadAbort(contentID, fileID);
			result = 100;
		} else {
			Logout.d(TAG, "RECV OTEHER FILE DOWNLOAD RESULT " + code);
			result = -3;	// other error
		}
		
		if (result < 0) {
			Main.getInstance().sendContentControlSubFileDownloadAbort(contentID, fileID);
			setCurrentDownloadContentFileStateAndClear(false);
			nextContentFileDownload();
		} else if (result == 100) {
			setCurrentDownloadContentFileStateAndClear(true);
			
			// If view 1 is showing exactly this file, message 37 is posted with contentID, fileID
			// and viewNum so it can be opened now that it is on disk.
			SharingManager.OpenContentInfo oci = SharingManager.getInstance().getOpenContent(1);
			if (oci != null) {
				if ((oci.contentID == contentID) && (oci.fileID == fileID)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("contentID", contentID);
					map.put("fileID", fileID);
					map.put("viewNum", 1);
					Logout.d(TAG, "procContentControlSubFileDownloadResult pos HM_OPEN_CONTENT " + map);
					Main.getInstance().postMessage(37, map);
				}
			}
			
			nextContentFileDownload();
		}
	}
	
	/**
	 * Passes a data chunk to the in-flight file, with the same mismatch handling as the result
	 * callback. A negative result aborts and moves on, and 100 needs no action. A result of 10
	 * sends download result 3 back for the file, which stays in flight.
	 */
	public void procContentControlSubFileData(long contentID, long fileID, long start, long byteSize, TPacket packet) throws Exception {
		
		if(mCurrentDownloadContentFile == null) {
			Main.getInstance().sendContentControlSubFileDownloadAbort(contentID, fileID);
			setCurrentDownloadContentFileStateAndClear(false);
			nextContentFileDownload();
			return;
		}
		
		if ((mCurrentDownloadContentFile.contentID() != contentID) ||
				(mCurrentDownloadContentFile.fileID() != fileID)) {
			Main.getInstance().sendContentControlSubFileDownloadAbort(contentID, fileID);
			setCurrentDownloadContentFileStateAndClear(false);
			nextContentFileDownload();
			return;
		}
		
		int result = mCurrentDownloadContentFile.procContentControlSubFileData(packet, start, byteSize);
		
		if(result < 0) {
			Main.getInstance().sendContentControlSubFileDownloadAbort(contentID, fileID);
			setCurrentDownloadContentFileStateAndClear(false);
			nextContentFileDownload();
		} else if( result == 100 ) {
			// 성공. 추가적으로 할 일 없음
		} else if( result == 10 ) {
			Main.getInstance().sendContentControlSubFileDownloadResult(contentID, fileID, 3L);
		}
	}
	
	/**
	 * Rotation applies to types 2 and 4 and to every type of 7 or more. Inaccessible content and
	 * fileID 0 are ignored. While the file is mid-download (download state 1, live state 2), the
	 * rotation is kept in the file's info through needRotate instead of written.
	 */
	public void procMessageSubContentsRotate(long contentID, long fileID, byte rotate) {
	    
	    ContentInfo content = getContentByID(contentID);
		if(content == null) return;
		
		if(content.contentType() < 7 ) {
			if( content.contentType() != 2 && content.contentType() != 4 ) {
				return;
			}
		}
		
		if(content.isAccessable() == false ) {
			return;
		}
		
		if(fileID == 0 ) {
			return;
		}
		
		ContentFileInfo file = content.getFileByID(fileID);
		if (file == null) {
			return;
		}
		
		if (file.downloadState() == 1 && file.currentState() == 2) {
			file.setNeedRotate(true);
			file.setRotate(rotate);
		} else {
			// Otherwise the annotation file is replaced by one holding only the rotation record.
			// With rotate 0 it is left empty and hasAnnotation becomes false.
			writeAnnotations(contentID, fileID, rotate, null);
		}
		
	}
	
	/**
	 * Rotation for every file is left to the content itself.
	 */
	public void procMessageSubContentsRotateAll(long contentID, byte rotate) {
		ContentInfo content = getContentByID(contentID);
		if (content == null) 
			return;
		
		content.procMessageSubContentsRotateAll(rotate);
	}
	
	/**
	 * Parses the annotation file record by record. Each record is a marker DWORD, a size WORD and
	 * a reversed field WORD whose low 4 bits give the record type. Type 15 is a rotation record
	 * and fills rotateFlag[0]; any other type is handed to TFDrawFactory. Parsing stops on a wrong
	 * marker, a size of 8192 or more, an exhausted buffer or any exception, and the drawings read
	 * so far are returned.
	 */
	public static ArrayList<TFDraw> readAnnotations(long contentID, long fileID, Integer[] rotateFlag) {
		
		ArrayList<TFDraw> list = new ArrayList<TFDraw>();
		
		// IDs of 0, an unknown file or a file flagged as having no annotation all yield an empty
		// list.
		if ((contentID != 0) && (fileID != 0)) {
			ContentFileInfo file = SharingManager.getInstance().getContentManager().getContentFile(contentID, fileID);
			if (file == null) {
				return list;
			}
			if (!file.hasAnnotation()) {
				Logout.d(TAG,  "[181004] readAnnotations fileInfo.hasAnnotation() == false");
				return list;
			}
			String fp = ContentManager.getContentFilePath(contentID, fileID, true);
			try {
					byte[] buffer = Functions.readFile(fp);
					ByteBuffer bbf = new ByteBuffer(buffer);
					try {
						while (true) {
							long gn = bbf.GetDWORD();
							if ((int) gn != 2018915359) {
								break;
							}
							int size = bbf.GetWORD();
							if (size >= 8192) {
								break;
							}

							int ftp = bbf.getWORDReverse();
							int tp = 0;
							if ((tp = BitsByWORD.Get(ftp, 0, 4)) == 15) {
								// The rotation is the 6-bit field starting at bit 7, mirroring the
								// option word built in writeAnnotations.
								rotateFlag[0] = BitsByWORD.Get(ftp, 7, 6);
								Logout.d(TAG, "[181004] readAnnotations : read rotate " + rotateFlag[0]);
								// The size includes the 2-byte field already read. For a record
								// written by writeAnnotations, 10 - 2 = 8 skips the two trailing
								// marker DWORDs.
								size -= 2;
								bbf.skipRead(size);
							} else {
								bbf.skipRead(-2);	// rollback before the 'field'
								TFDraw draw = TFDrawFactory.createDraw(tp, bbf);
								if (draw != null) 
									list.add(draw);
							}

							if (bbf.getLeftReadBufferLength() == 0) {
								break;
							}
						}
					} catch (Exception e) {
					}
			} catch (Exception e) {
				Log.e(TAG, "ContentManager::readAnnotations() FN : " + fp + ", Error : " + e.toString());
			}
		}
		
		return list;
	}
	
	/**
	 * Rewrites the whole annotation file: it ensures the content directory exists, deletes the old
	 * file, writes a rotation record only when rotate > 0, then has each drawing save itself.
	 * hasAnnotation is set only if the stream closes without an exception.
	 */
	public static void writeAnnotations(long contentID, long fileID, byte rotate, ArrayList<TFDraw> annotations) {
		
		if ((contentID == 0) || (fileID == 0)) 
			return;
		
		ContentFileInfo file = SharingManager.getInstance().getContentManager().getContentFile(contentID, fileID);
		if (file == null) 
			return;
		
		// add writer
		String fp = ContentManager.getContentFilePath(contentID, fileID, true);
		Functions.MakeFolder(ContentManager.getContentPath(contentID));
		Functions.DeleteFile(fp);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(fp));
			boolean hasAnnotation = false;
			if (rotate > 0) {
				
				ByteBuffer bb = new ByteBuffer(512);
				// The option word has type 15 in bits 0..3, zeros in bits 4..6 and the rotation in
				// 6 bits from bit 7, which is the layout readAnnotations and readRotate decode.
				int option = BitsByWORD.Set(0, 0, 4, 15);
				option = BitsByWORD.Set(option, 4, 1, 0);
				option = BitsByWORD.Set(option, 5, 1, 0);
				option = BitsByWORD.Set(option, 6, 1, 0);
				option = BitsByWORD.Set(option, 7, 6, rotate);
				Logout.d(TAG, "[181004] writeAnnotations : option : " + Integer.toHexString(option));
				bb.Write(2018915359);
				// The declared size of 10 covers the 2-byte option word plus the two 4-byte
				// markers that follow it.
				bb.Write((short)10);
				bb.WriteReverse((short)option);
				bb.Write(2018915359);
				bb.Write(2018915359);
				
				fos.write(bb.GetData(), 0, bb.getCurrentWriteIndex());
				hasAnnotation = true;
			}
			if (annotations != null) {
				for (TFDraw draw : annotations) {
					draw.saveTo(fos);
					hasAnnotation = true;
				}
			}
			fos.close();
			file.setHasAnnotation(hasAnnotation);
		} catch (Exception e) {
			Functions.closeQuietly(fos);
		}
	}
	
	/**
	 * Looks only at the first record of the annotation file. It returns 0 when the file is
	 * unknown, flagged as having no annotation, empty, begins with a non-rotation record, or fails
	 * to read.
	 */
	public static byte readRotate(long contentID, long fileID) {
		
		ContentFileInfo file = SharingManager.getInstance().getContentManager().getContentFile(contentID, fileID);
		if (file == null) 
			return 0;
		
		if (!file.hasAnnotation()) 
			return 0;
		
		byte rotate = 0;
		
		String fp = ContentManager.getContentFilePath(contentID, fileID, true);
		
		try {
			if (Functions.GetFileSize(fp) < 1) 
				return 0;
			byte[] buffer = Functions.readFile(fp);
			
			ByteBuffer bbf = new ByteBuffer(buffer);
			if (bbf.getLeftReadBufferLength() >= 1) {
				if( bbf.GetInt() == 2018915359 ) {

					int wdSize = bbf.GetShort();
					if( wdSize < 8192 ) {
						int ftp = bbf.getWORDReverse();
						int tp = 0;
						if ((tp = BitsByWORD.Get(ftp, 0, 4)) == 15) {
							rotate = (byte) BitsByWORD.Get(ftp, 7, 6);
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "ContentManager::readRotate() FN : " + fp + ", Error : " + ex.toString());
		}
		
		return rotate;
	}
	
	/**
	 * Gives a localized name for types 1..6. Type 7 and every type above it yield null.
	 */
	public static String getContentTypeName(byte contentType) {
		if (contentType > 7) 
			return null;
		String name = null;
		if (contentType == 1)name = Main.getInstance().getString(R.string.ids_content_list_0003);
		else if (contentType == 2)name = Main.getInstance().getString(R.string.ids_content_list_0005);
		else if (contentType == 3)name = Main.getInstance().getString(R.string.ids_content_list_0004);
		else if (contentType == 4)name = Main.getInstance().getString(R.string.ids_content_list_0006);
		else if (contentType == 5)name = Main.getInstance().getString(R.string.ids_content_list_0007);
		else if (contentType == 6)name = Main.getInstance().getString(R.string.ids_content_list_0008);
		return name;
	}
	
	/**
	 * Types 1, 2 and 4, and every type above 7, count as images. Type 7 itself does not.
	 */
	public static boolean isImageType(byte contentType) {
		if (contentType > 7) 
			return true;
		if (contentType == 1) 
			return true;
		if (contentType == 2) 
			return true;
		if (contentType == 4) 
			return true;
		return false;
	}
}
