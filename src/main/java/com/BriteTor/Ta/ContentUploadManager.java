/*
 * Queues content uploads and sends them to the server one at a time, each as a prepare handshake
 * followed by chunked file data that is driven by server replies. pushUploadFile queues an
 * UploadContentInfo holding one UploadFileInfo, and startUpload takes the head of the queue, which
 * sends an upload-prepare request. The server's content result assigns the content ID and starts
 * the first file. Each file result then either sends another batch of chunks, moves on to the next
 * file, or aborts. When every file is done, the sent files are moved into the content store,
 * registered with the content manager and reported to the listener; a failure aborts the content
 * and the next queued one starts.
 */
package com.BriteTor.Ta;

import android.os.SystemClock;
import android.util.Log;

import com.BriteTor.Ta.Crypto.SeedXHelperCSS;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import com.BriteTor.Ta.MainSingleton.SharingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

public class ContentUploadManager {
    static final String TAG = "ContentUploadManager";

    /**
     * Callbacks for one queued content: onDone fires after the content is stored and posted, and
     * onAborted is called only when the completion step finds no content ID or cannot build the
     * content.
     */
    public interface Listener {
        void onAborted();

        void onDone();
    }

    /**
     * Guards the queue and the assignments of the current entry in reset and nextContentUpload;
     * the protocol handlers read _currentUploadContent without it.
     */
    private final Object _lockUploadContents = new Object();
    private final LinkedList<UploadContentInfo> _uploadContents = new LinkedList<>();
    /**
     * The content being uploaded, at most one at a time; it leaves the queue when it starts.
     */
    private UploadContentInfo _currentUploadContent = null;
    /**
     * Next file ID counter, seeded with a random value from 0 to 999.
     */
    private long _localContentFileID = (long) (Math.random() * 1000);

    /**
     * Drops every queued upload without touching their files, and aborts the current one, which
     * closes its open file and deletes that file's temp copy.
     */
    public void reset() {
        synchronized (_lockUploadContents) {
            _uploadContents.clear();
            if (_currentUploadContent != null) {
                _currentUploadContent.abort();
            }
            _currentUploadContent = null;
        }
    }

    /**
     * Returns the counter and advances it, skipping 0: with the counter at 0, the first pass
     * yields 0 and loops again, so 1 is returned and the counter becomes 2.
     */
    private long generateFileID() {
        long id;
        do {
            id = _localContentFileID;
            ++_localContentFileID;
        } while (id == 0);

        return id;
    }

    /**
     * Exact name match against queued entries only; the content already uploading has left the
     * list, so it is not found here.
     */
    private UploadContentInfo findUploadContentByName(final String contentName) {
        synchronized (_lockUploadContents) {
            for (UploadContentInfo content : _uploadContents) {
                if (content.contentName.compareTo(contentName) == 0) {
                    return content;
                }
            }
            return null;
        }
    }

    /**
     * Queues one content with a single file at page 1 and a fresh file ID, but does not start it,
     * so startUpload must be called afterwards. Unsupported types and names already queued are
     * ignored silently.
     */
    public void pushUploadFile(final byte contentType, final String contentName, final String fileName, final String tempPath, Listener listener) {
        // only these content types can be uploaded
        if (contentType != 1 && contentType != 4 && contentType != 5) {
            return;
        }

        UploadContentInfo currentContent = findUploadContentByName(contentName);
        if (currentContent != null) {
            return;
        }

        currentContent = new UploadContentInfo(contentType, contentName, listener);
        currentContent.addFile(generateFileID(), 1, fileName, tempPath);

        synchronized (_lockUploadContents) {
            _uploadContents.add(currentContent);
        }
    }

    /**
     * Pops the queue head into _currentUploadContent, or clears it when the queue is empty. It
     * then marks the entry prepared, so addFile refuses more files, and has it send the
     * upload-prepare request.
     */
    private void nextContentUpload() {
        Log.e(TAG, "nextContentUpload() 1");
        synchronized (_lockUploadContents) {
            if (_uploadContents.size() > 0) {
                _currentUploadContent = _uploadContents.getFirst();
                _uploadContents.removeFirst();
            } else {
                _currentUploadContent = null;
            }
        }
        if (_currentUploadContent != null) {
            _currentUploadContent.isPrepareFinish = true;
            _currentUploadContent.startUpload();
        }
    }

    /**
     * Starts only when nothing is in flight; while an upload runs, the queue advances from the
     * result handlers instead.
     */
    public void startUpload() {
        Log.e(TAG, "startUpload()");
        if (_currentUploadContent == null) {
            nextContentUpload();
        }
    }

    /**
     * Aborts the current content's open file, tells the server the content is aborted and moves
     * on; the aborted content is dropped, not requeued, and its listener is not called.
     */
    private void sendContentControlSubUploadAbortAndNextContentUpload(final long contentID) {
        Log.e(TAG, "sendContentControlSubUploadAbortAndNextContentUpload()");
        if (_currentUploadContent != null) {
            _currentUploadContent.abort();
        }

        Main.getInstance().sendContentControlSubUploadAbort(contentID);
        nextContentUpload();
    }

    /**
     * Finishes the current content only when the ID matches; on a mismatch nothing is stored, but
     * the queue still advances.
     */
    private void sendContentControlSubUploadCompleteAndNextContentUpload(final long contentID) {
        Log.e(TAG, "sendContentControlSubUploadCompleteAndNextContentUpload()");
        if (_currentUploadContent != null && _currentUploadContent.contentID == contentID) {
            Main.getInstance().sendContentControlSubUploadComplete(contentID);

            // makeContentInfo moves the sent temp files into the content's folder, and it returns
            // null if the folder or any move fails.
            final ContentInfo content = _currentUploadContent.makeContentInfo();
            // Content ID 0 means the server never assigned one, and a null content means it could
            // not be stored, so either is reported as aborted instead of added.
            if (contentID == 0 || content == null) {
                _currentUploadContent.abort();
                if (_currentUploadContent.listener != null) {
                    _currentUploadContent.listener.onAborted();
                }
            } else {
                SharingManager.getInstance().getContentManager().addContent(content);
                // The added content and then its file record are posted as messages 60 and 36.
                Main.getInstance().postMessage(60, content);

                // Looks up the stored file record by the file ID that makeContentInfo set from the
                // first uploaded file.
                final ContentFileInfo contentFileInfo = SharingManager.getInstance().getContentManager().getContentFile(content.contentID(), content.fileID());
                Main.getInstance().postMessage(36, contentFileInfo);

                if (_currentUploadContent.listener != null) {
                    _currentUploadContent.listener.onDone();
                }
            }
        }

        nextContentUpload();
    }

    /**
     * Reply to the upload-prepare request. Result 2 aborts. Otherwise, the first reply for a
     * content with no ID yet stores the server's ID and prepares the first file. A later reply, or
     * one arriving with no current content, aborts instead.
     */
    public void procContentControlSubUploadResult(final long result, final long contentID) {
        if (result == 2) {
            sendContentControlSubUploadAbortAndNextContentUpload(contentID);
        } else if (_currentUploadContent != null && _currentUploadContent.contentID == 0) {
            _currentUploadContent.contentID = contentID;
            int nextFileUploadResult = _currentUploadContent.nextFileUpload();
            // -1 means the first file could not be opened and 100 means the content had no files;
            // either ends the content.
            if (nextFileUploadResult < 0 || nextFileUploadResult == 100) {
                sendContentControlSubUploadAbortAndNextContentUpload(contentID);
            }
        } else {
            sendContentControlSubUploadAbortAndNextContentUpload(contentID);
        }
    }

    /**
     * Reply about one file of the current content. The inner handler returns a negative value on
     * failure, 101 when every file is complete, and 0 while more replies are expected, for example
     * after a chunk batch is sent.
     */
    public void procContentControlSubFileUploadResult(final long result, final long contentID, final long fileID) {
        if (_currentUploadContent != null && _currentUploadContent.contentID == contentID) {
            final int nextResult = _currentUploadContent.procContentControlSubFileUploadResult(result, fileID);
            Log.d(TAG, "procContentControlSubFileUploadResult = " + nextResult);
            if (nextResult < 0) {
                sendContentControlSubUploadAbortAndNextContentUpload(contentID);
            } else if (nextResult >= 100) {
                sendContentControlSubUploadCompleteAndNextContentUpload(contentID);
            }
        } else {
            sendContentControlSubUploadAbortAndNextContentUpload(contentID);
        }
    }

    /**
     * Loads a stored content file as a rescaled image, decrypting it first into a temp PNG when it
     * is stored encrypted. Errors inside the try are logged and yield null.
     */
    public RescaledBitmapParam procGetFileFromPath(final long contentID, final long fileID) {
        Log.e(TAG, "procGetFileFromPath");
        final ContentManager manager = SharingManager.getInstance().getContentManager();
        final ContentInfo contentInfo = manager.getContentByID(contentID);
        final ContentFileInfo contentFileInfo = contentInfo.getFileByID(fileID);
        final String filePath = ContentManager.getContentFilePath(contentFileInfo.contentID(), contentFileInfo.fileID(), false);
        RescaledBitmapParam param = null;
        try {
            if (SeedXHelperCSS.INSTANCE.getSeedXUtil().isEncryptedFile(filePath)) {
                final String tempPath = ContentManager.getBaseTempPath();
                final File tempPathFile = new File(tempPath);
                if (!tempPathFile.exists()) {
                    tempPathFile.mkdirs();
                }
                // The temp file is named from elapsedRealtime and deleted right after loading; if
                // loading throws, the delete is skipped.
                final String resultPath = SeedXHelperCSS.INSTANCE.getSeedXUtil().decryptFile(filePath, tempPath + "/t" + SystemClock.elapsedRealtime() + ".png");
                param = Functions.loadRescaledImageFile(resultPath);
                new File(resultPath).delete();
            } else {
                param = Functions.loadRescaledImageFile(filePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "procGetFileFromPath() error", e);
        }
        return param;
    }

    /**
     * One file being uploaded: its stream, its total size and the bytes sent so far, which is also
     * the offset of the next chunk.
     */
    private static class UploadFileInfo {
        final long fileID;
        final long page;
        final String displayName;
        final String filePath;
        long fileSize = 0;
        boolean abort = false;

        private UploadFileInfo(final long fileID, final long page, final String displayName, final String filePath) {
            this.fileID = fileID;
            this.page = page;
            this.displayName = displayName;
            this.filePath = filePath;
        }

        long sentSize = 0;
        FileInputStream file = null;

        /**
         * Closes the stream if the object is collected while still open.
         */
        @Override
        public void finalize() {
            close();
        }

        /**
         * Opens the stream and records the size. It fails if the file is already open, unreadable
         * or empty, closing the stream in the empty case. Failures are printed, not thrown.
         */
        public boolean open() {
            try {
                if (file != null) {
                    throw new Exception("ALREADY OPEN");
                }

                file = new FileInputStream(filePath);
                fileSize = Functions.GetFileSize(filePath);
                if (fileSize <= 0) {
                    close();
                    throw new Exception("FILE SIZE is 0");
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Can be called repeatedly; if close throws, file stays set.
         */
        public void close() {
            try {
                if (file != null) {
                    file.close();
                }
                file = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Closes the stream and deletes filePath, which holds the temp path passed to
         * pushUploadFile.
         */
        public void abort() {
            abort = true;
            close();
            Functions.DeleteFile(filePath);
        }

        /**
         * Sends one chunk starting at sentSize. Returns -1 if the file is not open, -2 on a read
         * or I/O error, 100 once sentSize reaches fileSize, and 0 otherwise.
         */
        private int sendNextFileData(final long contentID) {
            if (file == null) {
                (new Exception("file is null")).printStackTrace();
                return -1;
            }

            try {
                // Packet fields: subcommand 12, then the content ID, file ID and offset, each
                // narrowed to int, followed by the chunk length and bytes.
                TPacket packet = Main.getInstance().CreateNewPacket((byte) -55);
                {
                    packet.write((byte) 12);
                    packet.write((int) contentID);
                    packet.write((int) fileID);
                    packet.write((int) sentSize);
                    // leave room for the 4-byte length written before the data
                    final long estimatedRead = packet.GetLeftWritableBufferLength() - 4;
                    // The chunk is read straight into the packet buffer past the length slot,
                    // because its length is known only after the read. write(readLength) then
                    // fills the slot, and skipWrite moves past the data already there.
                    final int readLength = file.read(packet.GetBuffer(), packet.GetCurrentWriteIndex() + 4, (int) estimatedRead);
                    if (readLength <= 0) {
                        throw new IOException("READ SIZE is not valid");
                    }
                    sentSize += readLength;
                    packet.write(readLength);
                    packet.skipWrite(readLength);
                }
                packet.MakePacketLength();
                Main.getInstance().sendBufferToCSS(packet);
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }

            // Completion needs sentSize to equal the size measured in open; for example, a
            // 2500-byte file sent in 1000-byte chunks returns 0, 0, then 100.
            if (sentSize == fileSize) {
                return 100;
            }

            return 0;
        }

        /**
         * Sends up to 10 chunks per call and then returns 0, leaving the rest for the next server
         * reply. It stops early on completion, closing the stream, or on an error. For example, a
         * 25-chunk file takes three calls: 10 chunks, 10 chunks, then 5 ending with 100.
         */
        int sendFileData(final long contentID) {
            long loopCount = 0;

            while (true) {
                int result = sendNextFileData(contentID);
                if (result != 0) {
                    if (result == 100) {
                        close();
                    }
                    return result;
                }

                ++loopCount;
                if (loopCount >= 10) {
                    return result;
                }
            }
        }
    }

    /**
     * One queued content: its pending files, the file being sent, the files already sent, and the
     * server-assigned content ID, which is 0 until the first upload result.
     */
    private static class UploadContentInfo {
        private final String contentName;
        private final byte contentType;
        private final Listener listener;
        private boolean isAutoDelete = false;
        /**
         * Set when the content leaves the queue; after that, addFile refuses files and startUpload
         * is allowed to send.
         */
        private boolean isPrepareFinish = false;
        private UploadFileInfo currentUploadFile = null;
        private final Object lockUploadFiles = new Object();
        private final LinkedList<UploadFileInfo> uploadFiles = new LinkedList<>();
        private final LinkedList<UploadFileInfo> uploadedFiles = new LinkedList<>();
        private long contentID = 0;
        /**
         * makeContentInfo returns null when this is set.
         */
        private boolean abort = false;

        UploadContentInfo(final byte contentType, final String contentName, final Listener listener) {
            this.contentName = contentName;
            this.contentType = contentType;
            this.listener = listener;
        }

        /**
         * If collected mid-upload, aborts the in-flight file, which deletes its temp copy.
         */
        @Override
        public void finalize() {
            if (currentUploadFile != null) {
                currentUploadFile.abort();
                currentUploadFile = null;
            }
        }

        /**
         * Refuses files once the content is prepared, and refuses a second file for a page that is
         * already pending; returns whether the file was added.
         */
        boolean addFile(final long fileID, final long page, final String displayName, final String filePath) {
            if (isPrepareFinish) {
                return false;
            }

            synchronized (lockUploadFiles) {
                boolean isExist = false;
                for (final UploadFileInfo uploadFile : uploadFiles) {
                    if (uploadFile.page == page) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    uploadFiles.add(new UploadFileInfo(fileID, page, displayName, filePath));
                }
                return !isExist;
            }
        }

        /**
         * Sends the upload-prepare request with the pending file count, then sets conference mode.
         * Does nothing before preparation or when there are no files.
         */
        void startUpload() {
            Log.e(TAG, "startUpload()");
            if (!isPrepareFinish) {
                return;
            }

            long uploadFileCount = 0;
            synchronized (lockUploadFiles) {
                uploadFileCount = uploadFiles.size();
            }

            if (uploadFileCount == 0) {
                return;
            }

            Main.getInstance().sendContentControlSubUploadPrepare(contentType, contentName, uploadFileCount, false, true, isAutoDelete);
            Main.getInstance().sendMediaControlSubSetConferenceMode((byte) 1);
        }

        /**
         * Moves the finished file to uploadedFiles and takes the next pending one. Returns 100
         * when none remain and -1 if the file cannot be opened; otherwise it sends the
         * file-upload-prepare request and returns 0.
         */
        private int nextFileUpload() {
            synchronized (lockUploadFiles) {
                if (currentUploadFile != null) {
                    uploadedFiles.add(currentUploadFile);
                }

                if (uploadFiles.size() > 0) {
                    currentUploadFile = uploadFiles.getFirst();
                    uploadFiles.removeFirst();
                } else {
                    currentUploadFile = null;
                }
            }

            // complete all files upload!
            if (currentUploadFile == null) {
                return 100;
            }

            // open next file for ready to send
            if (!currentUploadFile.open()) {
                return -1;
            }

            // send file-upload-prepare
            Main.getInstance().sendContentControlSubFileUploadPrepare(contentID, currentUploadFile.fileID, currentUploadFile.page, currentUploadFile.fileSize, (byte) 10, currentUploadFile.displayName);
            return 0;
        }

        /**
         * Sent only while a file is in flight, using the given ID, which may differ from the
         * current file's.
         */
        private void sendContentControlSubFileUploadAbort(final long fileID) {
            if (currentUploadFile != null) {
                Main.getInstance().sendContentControlSubFileUploadAbort(contentID, fileID);
            }
        }

        /**
         * Handles one file reply. A mismatched file ID or results 2 to 5 send a file abort and
         * return -1. Results 1 and 7 send the next batch of chunks. Result 6 confirms the file and
         * starts the next one, returning 101 when all are done. Any other result gives -6.
         */
        private int procContentControlSubFileUploadResult(final long result, final long fileID) {
            if (currentUploadFile == null || currentUploadFile.fileID != fileID
                    || result == 2 || result == 3 || result == 4 || result == 5) {
                sendContentControlSubFileUploadAbort(fileID);
                return -1;
            }

            if (result == 1) {
                // A batch that finishes the file returns 100, which passes through here as 0; the
                // next step comes from a result 6 reply.
                if (currentUploadFile.sendFileData(contentID) < 0) {
                    sendContentControlSubFileUploadAbort(fileID);
                    return -2;
                }
            } else if (result == 6) {
                Main.getInstance().sendContentControlSubFileUploadComplete(contentID, fileID);
                final int uploadResult = nextFileUpload();
                if (uploadResult < 0) {
                    // -4 when the next file cannot be opened; no file abort is sent for it, only
                    // the caller's content abort.
                    return -4;
                } else if (uploadResult == 100) {
                    return 101;
                }
            } else if (result == 7) {
                if (currentUploadFile.sendFileData(contentID) < 0) {
                    sendContentControlSubFileUploadAbort(fileID);
                    return -5;
                }
            } else {
                return -6;
            }

            return 0;
        }

        /**
         * Aborts only the in-flight file; pending and already sent files keep their temp copies.
         */
        public void abort() {
            if (currentUploadFile != null) {
                currentUploadFile.abort();
            }
            currentUploadFile = null;
        }

        /**
         * Builds the stored content record by moving each sent file into the content's folder and
         * adding a file entry for it. Returns null if abort is set, the folder cannot be made, or
         * a move fails.
         */
        ContentInfo makeContentInfo() {
            if (abort) {
                return null;
            }

            int meetingNumber = 0;
            // Inside a breakout room, the content is tagged with the breakout number; in the main
            // session, or without breakout, it stays 0.
            if (BreakoutProtocol.isBreakoutEnable() && !BreakoutProtocol.inMainSession()) {
                meetingNumber = Main.getInstance().getLauncherParam().breakoutNumber();
            }

            final ContentInfo info = ContentInfo.create(contentID, contentName, contentType, meetingNumber);
            info.setFileCount(1);

            if (!Functions.MakeFolder(ContentManager.getContentPath(contentID))) {
                return null;
            }

            synchronized (lockUploadFiles) {
                for (final UploadFileInfo f : uploadedFiles) {
                    final String folder = ContentManager.getContentFilePath(contentID, f.fileID, false);
                    // For types below 7, the record's file ID is the first uploaded file's, and
                    // that ID is later used to look up the file to post.
                    if (contentType < 7) {
                        if (info.fileID() == 0) {
                            info.setFileID(f.fileID);
                        }
                    }

                    if (!Functions.moveFile(f.filePath, folder)) {
                        return null;
                    }

                    // The display name is passed for both name arguments.
                    final ContentFileInfo fileInfo = new ContentFileInfo(contentID, f.fileID, f.displayName, f.displayName, contentType);
                    fileInfo.setDownloadState(2);
                    info.addFile(fileInfo);
                }
            }

            return info;
        }
    }
}
