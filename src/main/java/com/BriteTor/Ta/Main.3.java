package com.BriteTor.Ta;
import android.util.Log;
import com.BriteTor.Ta.Converters.BitsByDWORD;
import com.BriteTor.Ta.MainSingleton.AudioControllerManager;
import com.BriteTor.Ta.MainSingleton.CallPermissionManager;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.PollingManager;
import com.BriteTor.Ta.MainSingleton.PrivateEnvVer1;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.MainSingleton.SupremacyEnvVer1;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.Utils.Logout;
import java.util.HashMap;

/**
 * Handles incoming session packets. Each proc method reads fields in wire order from a TPacket, so
 * reordering, adding or removing a read shifts every later field.
 */
public class Main {

    /**
     * FXSessionCtrl的Delegate
     */
    public interface TFXSessionCtrlDelegate {
        /**
         * Argument order is presenter, then moderator. Callers below pass the previous supremacy
         * key as the third argument.
         */
        void onChangeAuthority(long presenter, long moderator, long supremecy);            /**< 使用者權限變更 */
        void onChangeFreeAuthority(boolean freeAuthority);          /**< 設定使用者自由權限 */
        void onNeedUpdateViewLayout();                              /**< 更新View的Layout,請client 自行實作 */
        void shouldReceiveCAMStartRequestBusy(long initiator);
        void onChangeAudioOnlyMode(boolean isTCamera);
    }
    private TFXSessionCtrlDelegate delegate_ = null;

    private final LauncherParameter launcherParam_ = new LauncherParameter();
    private final SessionInfo mSessionInfo = new SessionInfo();

    private void procUserSubSuccessInDTS(TPacket packet) throws Exception {
        long supplyUserCode = packet.readDWORD();
        mSessionInfo.userCode = supplyUserCode;
        mSessionInfo.maxFixedUserCount = packet.readInt();
        Log.i("Main", "Main::ProcUserSubSuccessInDTS() mSessionInfo.userCode : " + mSessionInfo.userCode);

        // Each WORD is cast to short, so values above 32767 turn negative (40000 becomes -25536).
        // Read order is width, height, bit rate, key frame, fps; the log prints K before B.
        mSessionInfo.m_EncodingInfo[0].wWidth             = (short)packet.readWORD();
        mSessionInfo.m_EncodingInfo[0].wHeight            = (short)packet.readWORD();
        mSessionInfo.m_EncodingInfo[0].wBitRate           = (short)packet.readWORD();
        mSessionInfo.m_EncodingInfo[0].wKeyFrame          = (short)packet.readWORD();
        mSessionInfo.m_EncodingInfo[0].wFramesPerSec      = (short)packet.readWORD();
        Log.i("Main", "Encoding Info [0] = {W : " + mSessionInfo.m_EncodingInfo[0].wWidth +
                ", H : " + mSessionInfo.m_EncodingInfo[0].wHeight +
                ", K : " + mSessionInfo.m_EncodingInfo[0].wKeyFrame +
                ", B : " + mSessionInfo.m_EncodingInfo[0].wBitRate + "Kbps" +
                ", F : " + mSessionInfo.m_EncodingInfo[0].wFramesPerSec + "fps}");
        mSessionInfo.m_EncodingInfo[1].wWidth             = (short)packet.readWORD();
        mSessionInfo.m_EncodingInfo[1].wHeight            = (short)packet.readWORD();
        mSessionInfo.m_EncodingInfo[1].wBitRate           = (short)packet.readWORD();
        mSessionInfo.m_EncodingInfo[1].wKeyFrame          = (short)packet.readWORD();
        mSessionInfo.m_EncodingInfo[1].wFramesPerSec      = (short)packet.readWORD();
        Log.i("Main", "Encoding Info [1] = {W : " + mSessionInfo.m_EncodingInfo[1].wWidth +
                ", H : " + mSessionInfo.m_EncodingInfo[1].wHeight +
                ", K : " + mSessionInfo.m_EncodingInfo[1].wKeyFrame +
                ", B : " + mSessionInfo.m_EncodingInfo[1].wBitRate + "Kbps" +
                ", F : " + mSessionInfo.m_EncodingInfo[1].wFramesPerSec + "fps}");
        // Sent only after userCode is stored above.
        sendInitCSSSubRequestInfo();
    }

    private void procUserSubNewUser(TPacket packet) throws Exception {
        packet.skipRead(4);

        long userCode = packet.readDWORD();
        Log.d("Main", "procUserSubNewUser() new user = " + userCode + " my code = " + mSessionInfo.userCode);
        // The last argument is false only for our own code. For ourselves, registration completes
        // before the connect notification, and 1002 is posted afterwards.
        TUser user = TUser.create(userCode, packet, userCode != mSessionInfo.userCode);
        if (userCode == mSessionInfo.userCode) {
            onRegisterSuccess(user);
            onNewUserConnect(user);
            getInstance().postMessage(1002);
        } else {
            onNewUserConnect(user);
        }
    }

    private void procUserSubExistUser2(TPacket packet) throws Exception {
        // The leading DWORD is read and discarded. The entry count is a single byte.
        packet.readDWORD();
        int count = packet.readByte();
        for (int i = 0; i < count; ++i) {
            int lengthToEnd = packet.readWORD();
            // A zero length stops the whole list, not just this entry. The length is never used to
            // skip ahead, so TUser.create must consume exactly one entry.
            if( lengthToEnd <= 0 )
                return;

            long userCode = packet.readDWORD();

            TUser user = TUser.create(userCode, packet, true);
            UserManager.getInstance().addUser(user);
            getInstance().postMessage(18);
        }
    }

    private void procUserSubDisconnect(TPacket packet) throws Exception {
        packet.skipRead(4);

        long socketKey = packet.readDWORD(); // DTS Control Socket
        // Disconnects for other sessions are ignored.
        if( socketKey != mSessionInfo.sessionCode)
            return;

        // The disconnect list has no count. Codes are read until readDWORD throws at the end of
        // the packet. An exception from onDisconnectUser also ends the loop, so later codes in the
        // same packet are dropped.
        while(true) {
            try {
                onDisconnectUser(packet.readDWORD());
            } catch( Exception e) {
                break;
            }
        }
    }

    private void procUserSubDisconnectOnDTS(TPacket packet) throws Exception {
        packet.skipRead(4);

        long sessionCode = packet.readDWORD(); // DTS Control Socket
        // The DTS socket key is 64 bits wide, unlike the 32-bit session code before it.
        long socketKey = packet.readPtr64(); // DTS Socket

        if( sessionCode != mSessionInfo.sessionCode)
            return;

        onDisconnectDTS(socketKey);
    }

    private void procUserSubRC(TPacket packet) throws Exception {
        mSessionInfo.representClient = true;
    }

    private void procUserSubAuthorityInfo(TPacket packet) throws Exception {
        packet.skipRead(4);

        packet.skipRead(4);  // profile key

        long newModerator = packet.readDWORD(); // 管理者
        long newPresenter = packet.readDWORD(); // presenter
        // Captured before moderator and presenter are updated, so the comparisons below see the
        // previous holder.
        long oldSupremacy = mSessionInfo.supremacyUserKey();
        Logout.d("Main", "oldSupremacy : " + oldSupremacy + " newModerator : " + newModerator + " newPresenter : " + newPresenter );

        boolean bAuthorityChange = false;
        if (mSessionInfo.moderator != newModerator) {
            mSessionInfo.moderator = newModerator;
            bAuthorityChange = true;
        }

        if (mSessionInfo.presenter != newPresenter) {
            mSessionInfo.presenter = newPresenter;
            bAuthorityChange = true;
        }
        if (bAuthorityChange) {

            // The current file sender loses that role when it no longer has share control. If that
            // sender is us, a stop (1, 0) is sent first so others learn of it.
            if (!mSessionInfo.enableShareControl(mSessionInfo.fileSender)) {
                if (mSessionInfo.fileSender == mSessionInfo.userCode) {
                    sendMessageSubFileSend((byte) 1, 0L);
                }
                mSessionInfo.fileSender = 0;
            }
        }

        // Posted on every authority packet, even when nothing changed.
        postMessage(4, isChatEnabled());

        long newSupremacyUserKey = mSessionInfo.supremacyUserKey();

        // 新權限為自身時，將自身環境資訊發送給其它使用者
        if (mSessionInfo.userCode == newSupremacyUserKey){
            // We are the new supremacy user, so our environment is sent to all (target 0).
            sendMessageSubInitEnvFromSupremacy(0L);
            postMessage(26, false);
        }

        // 舊權限為自身時(意即新權限非自身)，移除所有CallPermission的佇列
        if (oldSupremacy != newSupremacyUserKey && oldSupremacy == mSessionInfo.userCode) {
            // CallPermission
            CallPermissionManager.getInstance().removeAllPermissionCall();

            postMessage(26, false);
        }

        // 現在的權限是主持者
        if ( mSessionInfo.enableShareControl(0L) ) {

            // 設定使用者為可以繪圖
            mSessionInfo.myInfo.setEnableDraw(true);

            // 全體靜音且為自動麥克風模式時，開啟麥克風
            if ( mSessionInfo.micMuteAll && TConfig.getInstance().isAutoMic() ) {
                // 取消靜音
                AudioControllerManager.getInstance().getAudioInputController().setMute(false);
                mSessionInfo.myInfo.setMicMuteAll(false);
            }

        }
        // The third argument is the previous supremacy key, not the new one.
        if (delegate_ != null)
            delegate_.onChangeAuthority(newPresenter, newModerator, oldSupremacy);
    }

    private void procUserSubChangeNormalUser(TPacket packet) throws Exception {
        packet.skipRead(4);

        long userCode = packet.readDWORD();
        if (userCode == mSessionInfo.userCode)
            mSessionInfo.myInfo.changeNormalUser();
        else
            onNewUserConnect(TUser.create(userCode, packet, true));
    }


    private void procUserSubRequestAudioDataSocket(TPacket packet) throws Exception {
        long userKey = packet.readDWORD();
        long serverSocketKey = packet.readDWORD();
        if (userKey != mSessionInfo.userCode)
            return;

        // The TCP path checks the server socket key and uses the launcher's DTS port. The UDP
        // handler below takes its port from the packet and does not check the key.
        if (serverSocketKey != mSessionInfo.DTSServerSocketKey )
            return;

        connectAudioSocket(userKey, serverSocketKey, true, launcherParam_.dtsPort());
    }

    private void procUserSubRequestAudioDataUDPSocket(TPacket packet) throws Exception {
        long userKey = packet.readDWORD();
        int port = packet.readWORD();
        long serverSocketKey = packet.readPtr64();

        if (userKey != mSessionInfo.userCode)
            return;

        connectAudioSocket(userKey, serverSocketKey, false, port);
    }

    private void procMessage(TPacket packet) throws Exception {
        int subProtocol = packet.readByte();
        // Unknown sub-protocols fall to default and are ignored.
        switch (subProtocol) {
            case 37: procMessageSubNetStatusRequest(packet); break;
            case 9: procMessageSubContentsOpen(packet); break;
            case 5: procMessageSubContentsClose(packet); break;
            case 6: procMessageSubContentsDrawData(packet); break;
            case 7: procMessageSubContentsDrawClear(packet); break;
            case 10: procMessageSubContentsPollData(packet); break;
            case 11: procMessageSubContentsPollControl(packet); break;
            case 12: procMessageSubContentsRotate(packet); break;
            case 16: procMessageSubInitEnvFromPrivate(packet); break;
            case 15: procMessageSubInitEnvFromSupremacy(packet); break;
            case 8: procMessageSubContentsInitRequest(packet); break;
            case 18: procMessageSubUserKick(packet); break;
            case 2: procMessageSubUserChat(packet); break;
            case 17: procMessageSubCallPermission(packet); break;
            case 24: procMessageSubSetDrawEnable(packet); break;
            case 100: procMessageSubSetUserAllowShare(packet); break;
            case 103: procMessageSubNotification(packet); break;
            case 104: procMessageSubNotificationBefore(packet); break;
            case 101: procMessageSubUserQuestion(packet); break;
            case 102: procMessageSubUserQuestionBefore(packet); break;
            case 30: procMessageSubShowUserInfo(packet); break;
            case 31: procMessageSubShowUserStatus(packet); break;
            case 29: procMessageSubSetUserMicMute(packet); break;
            case 26: procMessageSubSetHand(packet); break;
            case 110: procMessageSubDisplayNotification(packet); break;
            // 14 and 52 share one handler.
            case 14:
            case 52: procMessageSubContentsRotateAll(packet); break;
            case 42: procMessageSubContentsRotateAllRequestForTomms(packet); break;
            case 51: procMessageSubContentsRotateAllResponse(packet); break;
            case 53: procMessageSubContentsRotateAllNotifyRequest(packet); break;
            case 70: procMessageSubCAMStartRequestBusy(packet); break;
            case 40:
            case 41:
                // 40 and 41 are only relayed to CSS by the reporter; everyone else drops them.
                if (mSessionInfo.isCSSReporter)
                    sendToCSS(packet);
                break;
            case 59:
                Logout.d("Main", "procMessage - TCmdMessageSubExamStart");
                BreakoutProtocol.procMessageSubExamStart(packet);
                break;
            case 107:
            case 108:
                BreakoutProtocol.procBreakoutSubMessage(packet);
                break;
            case 106:
                BreakoutProtocol.procBreakoutSubSessionInfo(packet);
                break;
            default:
                break;
        }
    }

    //***************************************************************
    // TCmdMessageSubContentsOpen
    //***************************************************************
    private void procMessageSubContentsOpen(TPacket packet) throws Exception {
        packet.skipRead(4);
        packet.skipRead(4);

        long contentId = packet.readDWORD();
        long fileId = packet.readDWORD();
        byte viewNum = packet.readByte();
        Log.d("Main", "RECV TCmdMessageSubContentsOpen [viewNum:" + viewNum + " content id : " + contentId + " file id : " + fileId);
        // Zero ids carry no content. The init-request reply below sends zeros when view 1 has
        // nothing open.
        if (contentId != 0 && fileId != 0) {
            SharingManager.getInstance().setOpenContent(contentId, fileId, viewNum);

            ContentManager contentManager = SharingManager.getInstance().getContentManager();
            ContentFileInfo contentFileInfo = contentManager.getContentFile(contentId, fileId);
            if (contentFileInfo == null) {
                contentManager.addContentFileToFirstDownloadContentFileArray(contentId, fileId);
            } else {
                Log.d("Main", "procMessageSubContentsOpen downloadState : " + contentFileInfo.downloadState() );
                // 2: 下載完成, 1: 下載中
                if (contentFileInfo.downloadState() == 2) {
                    HashMap<String, Object> arguments = new HashMap<String, Object>();
                    // Stored as a long -1; readers of "type" must unbox a Long.
                    arguments.put("type", (long) -1);
                    arguments.put("contentID", contentId);
                    arguments.put("fileID", fileId);
                    arguments.put("viewNum", (int) viewNum);
                    Log.d("Main", "procMessageSubContentsOpen1 post HM_OPEN_CONTENT " + arguments);
                    getInstance().postMessage(37, arguments);
                } else if (contentFileInfo.downloadState() != 1){
                    contentManager.addContentFileToFirstDownloadContentFileArray(contentId, fileId);
                }
                getInstance().getSessionInfo().setContents(true);
                getInstance().getSessionInfo().setOpenContents(true);
            }

        }
    }

    //***************************************************************
    // TCmdMessageSubContentsClose
    //***************************************************************
    private void procMessageSubContentsClose(TPacket packet) throws Exception {
        packet.skipRead(4);

        long userKey = packet.readDWORD();
        byte viewNum = packet.readByte();

        // A close is honoured only from a user who has share control.
        if (!mSessionInfo.enableShareControl(userKey))
        {
            return;
        }
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("viewNum", (int) viewNum);

        getInstance().postMessage(38, arguments);

        getInstance().getSessionInfo().setContents(false);
        getInstance().getSessionInfo().setOpenContents(false);
    }

    //***************************************************************
    // TCmdMessageSubContentsDrawData
    //***************************************************************
    private void procMessageSubContentsDrawData(TPacket packet)  throws Exception {
        packet.skipRead(4);

        long sender = packet.readDWORD();
        long contentID = packet.readDWORD();
        long fileID = packet.readDWORD();
        byte show = packet.readByte();

        // The CSS relay happens before the show check, so hidden draw data is still forwarded. The
        // supremacy user takes precedence over the reporter.
        if (contentID != 0 && fileID != 0) {
            if (mSessionInfo.isSupremacyUser()) {
                sendMessageSubContentsDrawDataToCSS(contentID, fileID, packet);
            } else if (mSessionInfo.isCSSReporter) {
                sendMessageSubContentsDrawDataNotify(contentID, fileID);
            }
        }


        if( show != 1 )
            return;

        HashMap<String, Object> arguments = new HashMap<String, Object>();
        // Cast to int, so a sender code above 2147483647 wraps negative.
        arguments.put("sender", (int)sender);
        // The packet is passed with its read position just after the show byte.
        arguments.put("buffer", packet);

        postMessage(70, arguments);
    }

    //***************************************************************
    // TCmdMessageSubContentsDrawClear
    //***************************************************************
    private void procMessageSubContentsDrawClear(TPacket packet) throws Exception {
        packet.skipRead(4);

        packet.skipRead(4); // sender
        if (packet.readByte() != 1)
            return;

        // Content and file ids are optional trailing fields, read only when 8 bytes remain. Read
        // failures are swallowed so the clear is still posted.
        if (packet.GetLeftReadableBufferLength() >= 8) {
            try {
                long contentId = packet.readDWORD();
                long fileId = packet.readDWORD();
                if (mSessionInfo.isCSSReporter)
                    sendMessageSubContentsDrawClearNotify(contentId, fileId);
            } catch (Exception e) {

            }
        }

        postMessage(71);
    }

    //***************************************************************
    // TCmdMessageSubContentsInitRequest
    //***************************************************************
    private void procMessageSubContentsInitRequest(TPacket packet) throws Exception {
        packet.skipRead(4);

        long targetMyCode = packet.readDWORD();
        // Only the supremacy user answers, and always for view 1.
        if (mSessionInfo.supremacyUserKey() == mSessionInfo.myCode()) {
            SharingManager.OpenContentInfo open = SharingManager.getInstance().getOpenContent(1);     // 取得View 1開啟的文件
            if (open == null)
                sendMessageSubContentsOpen(targetMyCode, 0L, 0L, (byte) 1);
            else
                sendMessageSubContentsOpen(targetMyCode, open.contentID, open.fileID, (byte) 1);
        }
    }

    //***************************************************************
    // TCmdMessageSubContentsPollData
    //***************************************************************
    private void procMessageSubContentsPollData(TPacket packet) throws Exception {
        packet.skipRead(4); // sender
        long contentId = packet.readDWORD();
        if (packet.readByte() != 1)
            return;

        // Poll data is parsed before the receiver check, so the packet is consumed even with no
        // receiver.
        TFXPollData pollData = TFXPollData.create(packet);
        if (PollingManager.getInstance().getPollingReceiver() != null)
            PollingManager.getInstance().getPollingReceiver().onReceivePollData(contentId, pollData);
    }

    //***************************************************************
    // TCmdMessageSubContentsPollControl
    //***************************************************************
    private void procMessageSubContentsPollControl(TPacket packet) throws Exception {
        packet.skipRead(4); // sender
        long contentId = packet.readDWORD();
        if (packet.readByte() != 1)
            return;

        byte viewMode = packet.readByte();
        byte command = packet.readByte();

        if (PollingManager.getInstance().getPollingReceiver() != null)
            PollingManager.getInstance().getPollingReceiver().onReceivePollControl(contentId, viewMode, command);
    }

    //***************************************************************
    // TCmdMessageSubInitEnvFromSupremacy
    //***************************************************************
    private void procMessageSubInitEnvFromSupremacy(TPacket packet) throws Exception {
        packet.skipRead(4); // version
        packet.skipRead(4); // supremacy User Key

        if (packet.readByte() != 1)
            return;

        SupremacyEnvVer1 env = new SupremacyEnvVer1();
        // This word is read with reversed byte order, unlike the other DWORDs. Bits 0 to 2 hold
        // always-on-top, full-screen and view-name.
        env.environment = packet.readDWORDReverse();
        env.viewMode = (short) packet.readWORD();
        env.fileSender = packet.readDWORD();

        procMessageSubInitEnvFromSupremacyForVer1(env);
    }

    private void procMessageSubInitEnvFromSupremacyForVer1(SupremacyEnvVer1 env) {
        // A null env leaves the session state untouched.
        if (env == null)
            return;

        mSessionInfo.alwaysOnTop = (BitsByDWORD.Get(env.environment, 0, 1) != 0);
        mSessionInfo.isFullScreen = (BitsByDWORD.Get(env.environment, 1, 1) != 0);
        mSessionInfo.viewName = (BitsByDWORD.Get(env.environment, 2, 1) != 0);

        // One view mode is applied to all three views.
        mSessionInfo.view1FitMode = env.viewMode;
        mSessionInfo.view2FitMode = env.viewMode;
        mSessionInfo.view3FitMode = env.viewMode;

        mSessionInfo.fileSender = env.fileSender;

    }

    //***************************************************************
    // TCmdMessageSubContentsRotate
    //***************************************************************
    private void procMessageSubContentsRotate(TPacket packet) throws Exception {
        packet.skipRead(4); // sender
        packet.skipRead(4); // pID

        long contentId = packet.readDWORD();
        long fileId = packet.readDWORD();
        byte degree = packet.readByte();
        if (contentId != 0 && fileId != 0) {

            // cssTime is optional and read only when 4 bytes remain. Its failure does not stop the
            // rotation.
            if (packet.GetLeftReadableBufferLength() >= 4) {
                try {
                    long cssTime = packet.readDWORD(); // cssTime
                    if (mSessionInfo.isCSSReporter)
                        sendMessageSubContentsRotateNotify(contentId, fileId, degree, cssTime);
                } catch (Exception e) { }
            }

            // The content manager is updated for every rotation. The UI is notified only when the
            // rotated file is the one open in view 1.
            SharingManager.getInstance().getContentManager().procMessageSubContentsRotate(contentId, fileId, degree);


            SharingManager.OpenContentInfo open = SharingManager.getInstance().getOpenContent(1);
            if (open != null && contentId == open.contentID && fileId == open.fileID)
            {
                HashMap<String, Object> arguments = new HashMap<String, Object>();
                arguments.put("contentID", contentId);
                arguments.put("fileID", fileId);

                getInstance().postMessage(39, arguments);
            }
        }
    }

    //***************************************************************
    // TCmdMessageSubInitEnvFromPrivate
    //***************************************************************
    private void procMessageSubInitEnvFromPrivate(TPacket packet) throws Exception {
        packet.skipRead(4);

        long userKey = packet.readDWORD();
        // Our own environment is ignored, and so is one from a user not in UserManager.
        if (mSessionInfo.userCode == userKey)
            return;

        TUser user = UserManager.getInstance().getUser(userKey);
        if (user == null)
            return;

        if (packet.readByte() != 1)
            return;

        PrivateEnvVer1 env = new PrivateEnvVer1();
        env.environment = packet.readDWORDReverse();

        procMessageSubInitEnvFromPrivateForVer1(user, env);
    }
}
