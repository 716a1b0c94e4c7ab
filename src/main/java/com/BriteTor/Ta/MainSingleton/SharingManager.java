/*
 * Keeps process-wide sharing state: lazily created content and upload managers, and the
 * content/file ID pair open on each of three displays. Displays are numbered 1 to 3 and stored at
 * index displayID - 1; the slots stay null until initOpenContent fills them with (0,0), which
 * SessionInfo's constructor does. The two close methods check only display 1 and ask Main to close
 * it by posting message 38 with "viewNum" set to 1. cleanUnUseShareDocument deletes cached
 * document folders on disk except the current main session's.
 */
package com.BriteTor.Ta.MainSingleton;

import android.content.Context;
import android.util.Log;

import com.BriteTor.Ta.ContentManager;
import com.BriteTor.Ta.ContentUploadManager;
import com.BriteTor.Ta.Functions;
import com.BriteTor.Ta.Utils.Logout;

import java.io.File;
import java.util.HashMap;

public class SharingManager {
    /**
     * The nested holder is initialised by the JVM on the first getInstance call, so exactly one
     * instance is created without explicit locking.
     */
    private static class SharingManagerHolder {
        public static final SharingManager instance = new SharingManager();
    }

    public static SharingManager getInstance() {
        return SharingManagerHolder.instance;
    }

    private final String TAG = "SharingManager";
    private ContentManager mContentManager = null;
    private ContentUploadManager mContentUploadManager = null;

    static public class OpenContentInfo {
        public final long contentID;
        public final long fileID;
        OpenContentInfo(long _contentID, long _fileID) {
            contentID = _contentID;
            fileID = _fileID;
        }
    }
    final private OpenContentInfo[] openContent;


    private SharingManager() {
        openContent = new OpenContentInfo[3];
    }

    public void setContentManager(final ContentManager contentManager) { mContentManager = contentManager; }
    /**
     * Creates a default ContentManager on first use if none was injected with setContentManager.
     */
    public ContentManager getContentManager() {
        if (null == mContentManager) mContentManager = new ContentManager();
        return mContentManager;
    }
    public ContentUploadManager getContentUploadManager() {
        if (null == mContentUploadManager) mContentUploadManager = new ContentUploadManager();
        return mContentUploadManager;
    }

    public void setOpenContent(long contentID, long fileID, int displayID) {
        // Only displayID 1 to 3 are stored. Other values are ignored silently.
        if (displayID < 1 || displayID > 3) return;
        openContent[displayID - 1] = new OpenContentInfo(contentID, fileID);
    }

    /**
     * Returns null for display numbers outside 1 to 3, and also for a valid display before
     * initOpenContent has run.
     */
    public OpenContentInfo getOpenContent(int displayID) {
        if (displayID < 1 || displayID > 3) return null;
        return openContent[displayID-1];
    }

    public void initOpenContent() {
        for (int i = 0; i < 3; i++)
            openContent[i] = new OpenContentInfo(0,0);
    }

    /**
     * A contentID of 0 closes display 1 without any check. Otherwise it returns early when slot 1
     * is empty, or when the stored contentID and fileID both differ from the given ones, so
     * matching just one of the two is enough to close.
     */
    public void closeContentFile(long contentID, long fileID) {
        int displayID = 1;

        OpenContentInfo ocInfo = getOpenContent(displayID);

        if (contentID != 0 && (null == ocInfo || (ocInfo.contentID != contentID && ocInfo.fileID != fileID))) return;

        HashMap<String, Object> info = new HashMap<>();
        info.put("viewNum", displayID);

        com.BriteTor.Ta.Main.getInstance().postMessage(38, info);
    }

    /**
     * Stricter than closeContentFile: a contentID of 0 does nothing, and the stored contentID must
     * match exactly, whatever the file ID.
     */
    public void closeContentFileByContentID(long contentID) {
        if (contentID == 0) return;
        final int displayID = 1;
        final OpenContentInfo ocInfo = getOpenContent(displayID);
        if (null == ocInfo) return;
        if (ocInfo.contentID != contentID) return;

        HashMap<String, Object> info = new HashMap<>();
        info.put("viewNum", displayID);
        com.BriteTor.Ta.Main.getInstance().postMessage(38, info);
    }

    /**
     * First removes the whole temp folder, then looks only at subdirectories of docs; plain files
     * there are left untouched.
     */
    public void cleanUnUseShareDocument(final Context context) {
        Functions.deleteFolder(context.getFilesDir() + "/temp");

        final String docFolderRoot = context.getFilesDir() + "/docs";
        final String currentFolder = context.getFilesDir() + "/docs/" + com.BriteTor.Ta.Main.getInstance().getLauncherParam().mainSessionID(); /* 하위 폴더중 세션아이디를 가진 폴더는 지우지 않는다 */

        try {
            final File[] file = new File(docFolderRoot).listFiles();        /* docs 폴더의 내용물들 얻어오기 */
            if (null == file) return;
            for (File tempFile: file) {
                if (tempFile.isDirectory()) {
                    final String dirPath = tempFile.getAbsolutePath();
                    // A prefix test, so with session ID "12" both docs/12 and a sibling such as
                    // docs/120 are kept.
                    if (dirPath.startsWith(currentFolder)) {
                        Log.d(TAG, "##  NOT DELETE [" + dirPath + "]");
                    } else {
                        Log.d(TAG, "## WILL DELETE [" + dirPath + "]");
                        Functions.deleteFolder(dirPath);
                    }
                }
            }
        } catch (Exception e) {
            Logout.e(TAG, "exception in cleanUnUseShareDocument()", e);
        }
    }

    /**
     * Always true.
     */
    public boolean getUseCSS() { return true; }
}
