/*
 * Tracks one content file's metadata and drives its download: a prepare result opens the target
 * file, data packets are appended to it, and a complete result closes it. mCurrentState chooses
 * between the main file and its annotation, which decides the file path, whether a size is
 * recorded and whether the size limit applies. When the main file completes and mHasAnnotation is
 * set, the annotation download is started from the same object. writeData's return codes tell the
 * caller about errors, completion and finished block groups.
 */
package com.BriteTor.Ta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContentFileInfo {
	private static final String TAG = "ContentFileInfo";

    public static final byte    kFileTransferBlockCount         = 10;       					//!< 파일 전송 응답시 블럭 카운트 default 값

    //AnnotationState
    public static final int     kTFXContentFileStateInit = 0;
    public static final int     kTFXContentFileStateFile = 1; 		//콘텐츠 최초 다운로드 상태
    public static final int     kTFXContentFileStateAnnotation = 2;				//콘텐츠 annotation 다운로드 상태
    
    //다운로드 상태
    public static final int		kTFXDownloadStateNeedDownload = 0; 
    public static final int		kTFXDownloadStateDownloading  = 1;
    public static final int		kTFXDownloadStateDownloaded   = 2;
    public static final int		kTFXDownloadStateDownloadFail = 3;
    
    //content file transfer
    FileOutputStream mFile = null;
    /**
     * Counts bytes written since openFile; it is compared with mFileSize to detect completion.
     */
    private long     mRecvSize = 0;
    /**
     * Counts blocks written since the last group boundary and goes back to 0 after each
     * kFileTransferBlockCount blocks.
     */
    private long     mBlockCount = 0;
    
	private long   mContentID = 0;
	private long   mFileID    = 0;
	private String mFileName = "";	
	private String mDisplayName = "";		
	private byte   mContentType = 0;
	private int    mDownloadState = 0;
	private int    mCurrentState = 0;
	/**
	 * Set only from a prepare result in the file state, so it stays 0 until then.
	 */
	private long   mFileSize = 0;
	private boolean mHasAnnotation = false;	
	private boolean mNeedRotate = false;	
	private byte mRotate = -1; // a deferred rotate message's value, -1 for none
    
	
	public synchronized void setHasAnnotation(boolean hasAnnotation)
    {
        mHasAnnotation = hasAnnotation;
    }	
	public synchronized boolean hasAnnotation()
    {
        return mHasAnnotation;
    }
	
	
    public ContentFileInfo(long contentID , long fileID  ,String fileName, String displayName,byte type)
    {
    	mContentID = contentID;
        mFileID = fileID;
        mFileName = fileName;
        mDisplayName = displayName;
        mContentType = type;
	}

    public long         contentID()                 { return mContentID;                }
    public long         fileID()                    { return mFileID;                   }
    public String       fileName()                  { return mFileName;                   }
    public String       displayName()               { return mDisplayName;                   }

    public byte         contentType()               { return mContentType;              }

 
    /**
     * Values outside 0 to 3 are ignored and the previous state is kept.
     */
    public void         setDownloadState(int state) {
        if(state >= kTFXDownloadStateNeedDownload && state <= kTFXDownloadStateDownloadFail)
            mDownloadState             = state;
    }
    public int          downloadState()             { return mDownloadState;           }
    
    public int         currentState()             { return mCurrentState;           }
    /**
     * Values outside 0 to 2 are ignored and the previous state is kept.
     */
    public void		setCurrentState(int state){
    	if(state >= kTFXContentFileStateInit && state <= kTFXContentFileStateAnnotation)
    		mCurrentState = state;
    }
    
    public void         setNeedRotate(boolean flag) { mNeedRotate = flag; }
    public boolean      needRotate()                { return mNeedRotate; }
    public void         setRotate(byte rotate)      { mRotate = rotate; }
    public byte         rotate()                    { return mRotate; }
    
    /**
     * An annotationState of 0xFF leaves mHasAnnotation unchanged, 1 sets it and any other value
     * clears it. An empty filename keeps the current name.
     */
    public void        update(String filename, byte annotationState)
    {
    	if(annotationState != (byte)0xFF)
    		mHasAnnotation = (annotationState == 1) ? true : false;
    	
        if(filename.length() != 0)
            mFileName         		= filename;   		
    }  
    
    public void        startDownload(){
    	
        // The state is set before the request goes out, so the later prepare result opens the main
        // file's path.
        mCurrentState   = kTFXContentFileStateFile;
        Main.getInstance().sendContentControlSubFileDownloadRequest(mContentID, mFileID, false, ContentFileInfo.kFileTransferBlockCount);
    	
    }
    public void        startAnnotationDownload(){
        mCurrentState   = kTFXContentFileStateAnnotation;
    
        Main.getInstance().sendContentControlSubFileDownloadRequest(mContentID, mFileID, true, ContentFileInfo.kFileTransferBlockCount);

    }    
    
    public int openFile(String filepath) throws Exception
    {
        // Returns -1 if a file is already open, -2 if it cannot be created, and 0 on success with
        // both counters reset.
        if(mFile != null)
            return -1;

        try {
            mFile = new FileOutputStream(new File(filepath));
        } catch (FileNotFoundException e) {
			e.printStackTrace();
			return -2;
		}

        mRecvSize       = 0;
        mBlockCount     = 0;

        return 0;
    }
    
    public void closeFile()
    {
        if(mFile != null)
        {
            try {
				mFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	mFile = null;
        }
            
        mRecvSize       = 0;
        mBlockCount     = 0;
    }
    
    public boolean isOpen()
    {
        return (mFile != null);
    }
    
    public int writeData( TPacket packet ,long requestSize , long offset   ) throws Exception
    {
        // Returns -1 when no file is open, -2 on any error (after closing the file), 100 when the
        // received total equals mFileSize, 10 after each group of kFileTransferBlockCount blocks,
        // and 0 otherwise.
        if(isOpen() == false)
            return -1;

        if(requestSize == 0 )
        {
            closeFile();
            return -2;
        }

        byte[] buffer = packet.GetBuffer();
        int readPos = packet.GetCurrentReadPos();
        // Rejects a negative size, or one larger than the bytes left after the packet's read
        // position.
        if(requestSize < 0 || buffer == null || readPos < 0 || readPos > buffer.length
                || requestSize > buffer.length - readPos)
        {
            closeFile();
            return -2;
        }

        // The total-size limit applies only to the main file, since annotation downloads never
        // record a size.
        if(mCurrentState == kTFXContentFileStateFile && mRecvSize + requestSize > mFileSize)
        {
            closeFile();
            return -2;
        }
        
        try {
        	mFile.write( buffer , readPos , (int)requestSize);
        	mFile.flush(); //파일 동기 처리
		} catch (Exception e) {
			closeFile();
			return -2;
		}

        mRecvSize += requestSize;
        mBlockCount++;

        // Completion is checked before the block count, so a final block that also ends a group
        // returns 100. With a group of 10, blocks 1 to 9 return 0, and block 10 returns 10 and
        // resets the counter.
        if(mRecvSize == mFileSize)
            return 100;
        
        if(mBlockCount == kFileTransferBlockCount)
        {
        	
            mBlockCount = 0;
            return 10;
        }

        return 0;
    }
    
    public int procContentControlSubFileDownloadResultPrepareSuccess( long size  ) throws Exception
    {
    	// The folder is created before the file is opened. Returns openFile's code, or -2 when no
    	// download has been started (state Init).
    	String	folder = ContentManager.getContentPath(mContentID);
    	
    	Functions.MakeFolder(folder);

    	boolean isAnnotation = false;
    	
    	if(mCurrentState == kTFXContentFileStateAnnotation )
    		isAnnotation = true;
    	
    	String filepath = ContentManager.getContentFilePath(mContentID, mFileID, isAnnotation);
    	
        if(mCurrentState == kTFXContentFileStateFile || mCurrentState == kTFXContentFileStateAnnotation)
        {
            mDownloadState = kTFXDownloadStateDownloading;

            if(mCurrentState == kTFXContentFileStateFile)
                mFileSize = size;

            return openFile(filepath);
        }

        //kError
        return -2;
    }
    
    public int procContentControlSubFileDownloadResultFileComplete()
    {
        closeFile();
        
        // Returns 1 when it chains into the annotation download. That switches the state, so the
        // annotation's own completion returns 0.
        if(mHasAnnotation && mCurrentState == kTFXContentFileStateFile )
        {
            startAnnotationDownload();
            return 1;
        }
        
		return 0;     	
    }
    
    public int procContentControlSubFileData(TPacket packet, long offset , long size ) throws Exception
    {
        return writeData(packet, size , offset);
    }
    
    @Override
    public void finalize()
    {
    }  
  
}
