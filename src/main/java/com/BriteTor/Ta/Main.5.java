package com.BriteTor.Ta;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.BriteTor.Ta.Converters.BitsByBYTE;
import com.BriteTor.Ta.Converters.BitsByWORD;
import com.BriteTor.Ta.Converters.ConvertInt;
import com.BriteTor.Ta.Converters.ConvertString;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.MainSingleton.SupremacyEnvVer1;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.MediaCodec.EncodingInfo;
import com.BriteTor.Ta.Utils.Logout;
import java.util.HashMap;

public class Main {
    private final SessionInfo mSessionInfo = new SessionInfo();

    private Context appContext_ = null;

    private TFXSessionCtrlMediaProcDelegate mediaDelegate_ = null;
    private TFXSessionCtrlDelegate          delegate_      = null;

    /**
     * Fields are read in the order the packet carries them. Discarded reads still advance the
     * cursor, so removing or reordering any read misaligns every field after it.
     */
    private void procControlSubInitEnvFromMPS(TPacket p) throws Exception {
        p.readDWORD();
        int iVersion  = p.readWORDReverse();
        SYSTEMTIME st = p.readSYSTEMTIME();

        p.readSYSTEMTIME();

        SYSTEMTIME ed = p.readSYSTEMTIME();

        byte videoLayout    = p.readByte();
        byte videoFrameMode = p.readByte();

        byte[] arIP = new byte[4];
        // If the four address bytes cannot be read, nothing from this packet is applied to the
        // session.
        if (p.Read(arIP, 4) == false) {
            return;
        }

        mSessionInfo.mpsIP   = ConvertString.InAddrByte2String(arIP);
        mSessionInfo.mpsPort = p.readWORD();

        byte iTemp1 = p.readByte();

        int[] arTemp1 = ConvertInt.getBinaryArrayFromByte(iTemp1);

        // Bit 0 of the first flag byte marks a time-limited session. It decides whether the
        // duration below is posted or replaced by 0.
        boolean bTimeLimited = false;
        if (arTemp1[0] == 1) {
            bTimeLimited = true;
        }


        // Unlike the neighbouring single-bit flags, this is read as a two-bit field starting at
        // bit 1.
        mSessionInfo.enableSessionEnd = BitsByBYTE.Get(iTemp1, 1, 2);
        mSessionInfo.enableSessionEndType = arTemp1[6];
        mSessionInfo.allowMicUnMute = arTemp1[7] == 1;

        Logout.d("Main", "세션 종료 = "+mSessionInfo.enableSessionEnd + " 마지막 사용자 체크 = "+mSessionInfo.enableSessionEndType);
        Logout.d("Main", "사용자 음소거 임의 해제 가능 = "+mSessionInfo.allowMicUnMute);

        byte iTemp2 = p.readByte();

        int[] arTemp2 = ConvertInt.getBinaryArrayFromByte(iTemp2);
        mSessionInfo.allowShareAll = arTemp2[0] == 1;
        mSessionInfo.examStart = arTemp2[1] == 1;
        mSessionInfo.largeScaleUserVideo = arTemp2[3] == 1;

        boolean bNoUserVoice = arTemp2[6] == 1;
        if (mediaDelegate_ != null) {
            mediaDelegate_.shouldReceiveNoUserVoicePlayback(bNoUserVoice);
        }

        // Converts milliseconds to seconds. For example, a start of 10:00:00 and an end of
        // 11:30:00 give 5,400,000 ms, which becomes 5400 s.
        long duration = ed.toDate().getTime() - st.toDate().getTime();
        duration /= 1000;

        postMessage(46, (bTimeLimited) ? duration : 0L);

        byte maxVideoNumberDoc = p.readByte();
        byte maxVideoNumberVideo = p.readByte();
        p.readWORD();
        byte videoQuality = p.readByte();

        // The supremacy block follows only when this flag byte is 1. Otherwise the packet goes
        // straight on to the next fields.
        if ((int) p.readByte() == 1) {
            SupremacyEnvVer1 sup = new SupremacyEnvVer1();
            sup.environment = p.readDWORDReverse();
            sup.viewMode = (short) p.readWORD();
            sup.fileSender = p.readDWORD();

            procMessageSubInitEnvFromSupremacyForVer1(sup);
        }

        p.readDWORD();
        p.readByte();
        p.readDWORD();
        long contentID = p.readDWORD();
        long fileID = p.readDWORD();
        int contentType = p.readByte();
        int pageView = p.readByte();

        byte IDRPeriod = p.readByte();
        TPreset.setIDRPeriod(IDRPeriod);

        // This word holds the length of a variable reserved block, so it must be read before that
        // block is skipped.
        int reservedWord1 = p.readWORD();
        p.skipRead(reservedWord1);

        p.skipRead(4);

        mSessionInfo.vrMode = p.readByte();
        // The mask turns the signed byte into the 0..255 range. For example, byte -1 becomes 255.
        getSessionInfo().vrBackgroundColorR = p.readByte() & 0xFF;
        getSessionInfo().vrBackgroundColorG = p.readByte() & 0xFF;
        getSessionInfo().vrBackgroundColorB = p.readByte() & 0xFF;
        Logout.d("Main", "vrMode=" + getSessionInfo().vrMode + ", vrBackgroundColor="
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorR) + "," +
                Integer.toUnsignedString(getSessionInfo().vrBackgroundColorG) + ","
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorB));

        // Despite its name, iVersion is used as a bit set. Each flag below is one bit of it.
        boolean bFreeAuthority    = BitsByWORD.Get(iVersion, 0, 1) == 1;
        boolean bLockVAControl    = BitsByWORD.Get(iVersion, 1, 1) == 1;
        boolean bMicMuteAll       = BitsByWORD.Get(iVersion, 2, 1) == 1;
        boolean bChatEnable       = BitsByWORD.Get(iVersion, 3, 1) == 1;
        boolean bCallEnable       = BitsByWORD.Get(iVersion, 4, 1) == 1;
        boolean bAudioOnlyMode    = BitsByWORD.Get(iVersion, 5, 1) == 1;
        boolean bLockContents     = (BitsByWORD.Get(iVersion, 6, 1) == 1) ? true : false;
        boolean bLockWhiteBoard   = (BitsByWORD.Get(iVersion, 7, 1) == 1) ? true : false;
        boolean bLockCveCam       = (BitsByWORD.Get(iVersion, 8, 1) == 1) ? true : false;
        boolean bForceStartAVCall = (BitsByWORD.Get(iVersion, 9, 1) == 1) ? true : false;
        boolean bAutoVASend       = BitsByWORD.Get(iVersion, 10, 1) == 1;
        boolean bEnableMVASPosChg      = BitsByWORD.Get(iVersion, 11, 1) == 1;
        boolean bIsFixedLayoutMode = BitsByWORD.Get(iVersion, 12, 1) == 1 ? true : false;

        if (!UserManager.getInstance().isNormalUser(0)) {
            // 수퍼바이져면 Free Authority, 발언권 설정못하게 막아야 함
            bFreeAuthority = false;
            bCallEnable = false;
        }

        // autoVASend sets both the stored flag and the AV-on state.
        mSessionInfo.autoVASend = bAutoVASend;

        mSessionInfo.setAvOn(bAutoVASend);
        // The supervisor override above must run before these assignments, or the packet's values
        // would be stored unchanged.
        mSessionInfo.isFreeAuthority = bFreeAuthority;

        if (delegate_ != null) {
            delegate_.onChangeFreeAuthority(bFreeAuthority);
        }

        mSessionInfo.lockVAControl = bLockVAControl;

        setMicMuteAll(bMicMuteAll);
        Logout.d("Main", "[MUTE ALL] ProcControlSubInitEnvFromMPS : mute all : " + bMicMuteAll);

        mSessionInfo.enableChat = bChatEnable;

        // This posts the derived chat state, not the raw flag. Chat counts as enabled only when
        // the 64 (0x40) user function bit is granted and chat is either enabled or this user has
        // share control. It must run after enableChat is set.
        postMessage(4, isChatEnabled());

        setAudioOnly(bAudioOnlyMode);
        mSessionInfo.enableCall = bCallEnable;

        mSessionInfo.enableMVASPosChange = bEnableMVASPosChg;

        mSessionInfo.isFixedLayoutMode = bIsFixedLayoutMode;

        mSessionInfo.videoFrameMode = videoFrameMode;

        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }

        mSessionInfo.videoLayout = videoLayout;
        Logout.d("Main", "ProcControlSubInitEnvFromMPS videoLayout: " + mSessionInfo.videoLayout);

        mSessionInfo.maxVideoNumberDoc = maxVideoNumberDoc;
        mSessionInfo.maxVideoNumberVideo = maxVideoNumberVideo;
        mSessionInfo.videoQuality = videoQuality;

        // Sent only after all session fields from the packet have been applied.
        sendMessageSubInitEnvFromPrivate(0L);

        // The exam message is posted only when the launcher has a non-empty exam URL and the exam
        // start flag is set.
        if (getLauncherParam().examURL() != null && getLauncherParam().examURL().length() > 0 && mSessionInfo.examStart) {
            postMessage(95);
        }

        // A content ID or file ID of 0 means no content is open, so nothing is opened or queued.
        if (contentID != 0 && fileID != 0) {
            SharingManager.getInstance().setOpenContent(contentID, fileID, 1);
            ContentManager m = SharingManager.getInstance().getContentManager();
            ContentFileInfo c = m.getContentFile(contentID, fileID);

            // A file the content manager does not know yet is queued at the front of the download
            // list.
            if (c == null) {
                m.addContentFileToFirstDownloadContentFileArray(contentID, fileID);
            } else {
                // 2: 다운로드 완료, 1: 다운로드 중
                if (c.downloadState() == 2) {
                    HashMap<String, Object> m1 = new HashMap<>();
                    m1.put("type", -1L);
                    m1.put("contentID", contentID);
                    m1.put("fileID", fileID);
                    m1.put("viewNum", 1);

                    Log.d("Main", "procMessageSubContentsOpen post HM_OPEN_CONTENT "+ m1);
                    Main.getInstance().postMessage(37, m1);
                } else if (c.downloadState() != 1) {
                    m.addContentFileToFirstDownloadContentFileArray(contentID, fileID);
                }
            }
        }
    }

    private void procControlSubSetAudioOnly(TPacket p) throws Exception {
        p.skipRead(4); // init code

        p.readDWORD();
        int audioOnly    = p.readByte();

        setAudioOnly(audioOnly != 0);
        Logout.d("Main", "RECV TCmdControlSubSetAudioOnly : " + String.valueOf(audioOnly != 0));

        // Audio Only 모드를 변경했을 때 열려있는 컨텐츠
        procControlSubSetAudioOnlyOpenDoc();
    }

    /**
     * Reposts the content open in view 1, but only if the content manager still knows its content
     * ID. The log below is written either way.
     */
    private void procControlSubSetAudioOnlyOpenDoc() {
        SharingManager.OpenContentInfo openContent = SharingManager.getInstance().getOpenContent(1);
        if (openContent != null) {
            if (SharingManager.getInstance().getContentManager().getContentByID(openContent.contentID) != null) {
                HashMap<String, Object> m1 = new HashMap<>();
                m1.put("contentID", openContent.contentID);
                m1.put("fileID", openContent.fileID);
                m1.put("viewNum", 1);

                getInstance().postMessage(37, m1);
            }
            Log.e("Main", "procControlSubSetAudioOnly -> " + openContent.contentID + ", " + openContent.fileID);
        }
    }

    private void procControlSubAllowShare(TPacket p) throws Exception {
        p.readDWORD();
        p.readDWORD();
        int temp2 = p.readByte();

        Log.d("Main", "RECV TCmdControlSubAllowShare allow = " + temp2);

        mSessionInfo.allowShareAll = temp2 != 0;

        // 공유자료 열기 버튼 refresh
        postMessage(48);
    }

    private void procControlSubSetCallEnable(TPacket p) throws Exception {
        p.skipRead(4); // init code
        long userCode = p.readDWORD();
        int enable  = p.readByte();
        // The change takes effect only when the sending user code has share control. Otherwise the
        // packet is ignored.
        if (mSessionInfo.enableShareControl(userCode)) {
            mSessionInfo.enableCall = enable != 0;
        }
    }

    private boolean isChatEnabled() {
        return (mSessionInfo.checkUserFunc(64L) == 64L)
                && (mSessionInfo.enableChat || mSessionInfo.enableShareControl(0L));
    }
    /**
     * Granted only when user function bit 27 (0x08000000) is set.
     */
    public boolean isDigisonicEnabled() {
        return mSessionInfo.checkUserFunc(134217728L) == 134217728L;
    }
    /**
     * Granted only when user function bit 26 (0x04000000) is set.
     */
    public boolean isVRModeEnabled() {
        return mSessionInfo.checkUserFunc(67108864L) == 67108864L;
    }

    private void procControlSubSetChatEnable(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        int chatLock  = p.readByte();

        mSessionInfo.enableChat = chatLock != 0;
        postMessage(4, isChatEnabled());
    }

    private void procControlSubSetFixedOnAir(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        long fixedOnAirUserCode = p.readDWORD();
        int fixOnOff = p.readByte();

        TUser oOnAir = UserManager.getInstance().getUser(fixedOnAirUserCode);
        if (oOnAir != null) {
            oOnAir.setFixedOnAir(fixOnOff != 0);
        }
    }

    private void procControlSubSetLockOnAir(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        int lockOnAirONOFF = p.readByte();

        mSessionInfo.lockVAControl = (lockOnAirONOFF != 0);
    }

    private void procControlSubSetMicMuteAll(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        boolean muteAll = (p.readByte() != 0);

        // A repeated state is ignored, so setMicMuteAll runs only on an actual change.
        if (mSessionInfo.micMuteAll == muteAll) {
            return;
        }

        setMicMuteAll(muteAll);
    }

    private void procControlSubSessionControl(TPacket p) throws Exception {
        p.skipRead(4);
        long sourceUserCode = p.readDWORD();
        int control = p.readByte();
        p.readDWORD();

        // 1: 세션 강제 종료
        if (control == 1) {
            // For a forced end, the user who issued it gets message 49. Everyone else gets message
            // 45 with the leave text.
            if (sourceUserCode == mSessionInfo.myCode()) {
                getInstance().postMessage(49);
            } else {
                getInstance().postMessage(45, getString(R.string.ids_leave_0006));
            }
        }
    }

    private void procControlSubSetMVASPosChange(TPacket p) throws Exception {
        p.skipRead(4);
        p.readDWORD();
        boolean enable = p.readByte() != 0;

        mSessionInfo.enableMVASPosChange = enable;

        // 상태바 MVAS Position 버튼 Action
        getInstance().postMessage(91);
    }

    private void procControlSubSetConfTime(TPacket p) throws Exception {
        p.skipRead(4);
        p.skipRead(4);
        long duration =  p.readDWORD();
        postMessage(47, duration);
    }

    private void procControlSetAllowMicUnMute(TPacket p) throws Exception {
        p.readDWORD();
        p.readDWORD();
        int temp = p.readByte();

        // Only the value 1 allows unmuting. Any other value, including other non-zero values,
        // disallows it, unlike handlers that test != 0.
        mSessionInfo.allowMicUnMute = temp == 1;
        Logout.d("Main", "procControlSetAllowMicUnMute allowMicUnMute goes to " + mSessionInfo.allowMicUnMute);
    }

    private void procControlSubSetCAMAutoStart(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);

        int autoEnable = p.readByte();
        // As above, only exactly 1 turns auto start on.
        mSessionInfo.autoVASend = autoEnable == 1;
    }

    private void procControlSubSetNoUserVoicePlayback(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        int no_user_voice_playback = p.readByte();

        if (mediaDelegate_ != null)
            mediaDelegate_.shouldReceiveNoUserVoicePlayback((no_user_voice_playback == 1));
    }

    private void procMediaControl(TPacket p) throws Exception {
        // The sub-command is a signed byte, so codes above 0x7F appear as negatives. For example,
        // 0xAE is 174, and 174 - 256 = -82. Unknown codes are ignored without reading the rest of
        // the packet.
        byte subCommand = p.readByte();
        switch (subCommand) {
            case 11: // 0x0B
                procMediaControlSubCAMSupremacy(p);
                break;
            case 5: // 0x05
                procMediaControlSubCAMStartRequestResult(p);
                break;
            case 6: // 0x06
                procMediaControlSubCAMStart(p);
                break;
            case 8: // 0x08
                procMediaControlSubCAMStop(p);
                break;
            case 13: // 0x0D
                procMediaControlSubCAMAutoStartRequest(p);
                break;
            case 15: // 0x0F
                procMediaControlSubCAMVideoSendOptionChange(p);
                break;
            case 3: // 0x03
                procMediaControlSubVideoLayout(p);
                break;
            case -82: // (byte) 0xAE
                procMediaControlSubVRLayoutPosition(p);
                break;
            case -94: // (byte) 0xA2
                procMediaControlSubSetLayout(p);
                break;
            case -93: // (byte) 0xA3
                procMediaControlSubSetVideoFrameMode(p);
                break;
            case -92: // (byte) 0xA4
                procMediaControlSubSetMaxMVASVideoCount(p);
                break;
            case 83: // 0x53
                procMediaControlSubMACStart(p);
                break;
            case 85: // 0x55
                procMediaControlSubMACStop(p);
                break;
            case 86: // 0x56
                procMediaControlSubMACSpkSync(p);
                break;
            case 123: // 0x7B
                procMediaControlSubScrStart(p);
                break;
            case 125: // 0x7D
                procMediaControlSubScrStop(p);
                break;
            default:
                break;
        }
    }
    private void procMediaControlSubCAMStartRequestResult(TPacket p) throws Exception {
        p.skipRead(4);
        long sourceUserCode = p.readDWORD();
        int requestResult = p.readByte();

        TUser oStopUser = UserManager.getInstance().getUser(sourceUserCode);
        // An unknown user code leaves the waiting dialog open.
        if (oStopUser == null) { return; }

        // 영상 대기 다이얼 로그 종료
        Logout.d("Main", "kShowTurnOnOffCameraDialog 1");
        postMessage(11, 0);

        // Only results 6 and 7 show a message. Any other result just closes the dialog.
        if( requestResult == 6) { // VA 시작 실패 안내
            postMessage(19, getString(R.string.meetingCamStartRequestResultPresenterVAFirst));
        } else if( requestResult == 7 ) { // VA 시작 실패 안내
            postMessage(19, getString(R.string.meetingCamStartRequestResultPresenterVAPCOnly));
        }
    }
    private void procMediaControlSubCAMStart(TPacket p) throws Exception {
        Logout.d("Main", "procMediaControlSubCAMStart");

        p.readInt();

        int dwCode = p.readInt();
        int mediaCode = p.readInt();

        p.readInt();
        p.readByte();
        p.readByte();
        int voiceOnOff = p.readByte();

        // Both the sender and the user named by mediaCode must be known. If either is missing, no
        // state changes and no refresh is posted.
        TUser oMediaSender = UserManager.getInstance().getUser(dwCode);

        if (oMediaSender == null) {
            return;
        }

        TUser oReceiver = UserManager.getInstance().getUser(mediaCode);
        if (oReceiver == null) {
            return;
        }

        if (!oMediaSender.onAir()) {
            oMediaSender.setOnAir(true);
        }

        // For this user's own camera, streaming is enabled with the received voice flag and the
        // media type is set to 1. Other senders get media type 5.
        if (dwCode == mSessionInfo.myCode()) {

            if (mediaDelegate_ != null) {
                mediaDelegate_.enableStream((voiceOnOff == 1), true);
            }

            oMediaSender.setMediaType((byte) 1);

            // 켜짐
            postMessage(80, true);

        } else {
            oMediaSender.setMediaType((byte) 5);
        }

        postMessage(18);
    }
    private void procMediaControlSubCAMStop(TPacket p) throws Exception {
        p.skipRead(4);  // init code
        long stopUserCode = p.readDWORD();
        p.skipRead(4);  // mVASecurityId
        p.skipRead(1);  // mine

        TUser oStopUser = UserManager.getInstance().getUser(stopUserCode);
        if (oStopUser == null) {
            return;
        }


        // Stopping this user's own camera disables both streams. For other users, message 92 is
        // posted only in VR mode and only when the stopped user is the presenter or the moderator.
        if (stopUserCode == mSessionInfo.myCode()) {
            if (mediaDelegate_ != null) {
                mediaDelegate_.enableStream(false, false);
            }

            // 꺼짐
            postMessage(80, false);

        } else {
            if (mSessionInfo.isVideoVRMode() || mSessionInfo.isContentsVRMode()) {
                if (mSessionInfo.presenter == stopUserCode || mSessionInfo.moderator == stopUserCode) {
                    // 진행자가 카메라 종료시 버튼으로 복귀
                    postMessage(92);
                }
            }
        }

        // Message 43 with start=false is posted only when removeOnAirMap returns 0 and neither MAC
        // share nor screen share is in use.
        if (UserManager.getInstance().removeOnAirMap(stopUserCode) == 0) {
            if (!mSessionInfo.isUseMACShare() && !mSessionInfo.isUseScreenShare()) {
                HashMap<String, Object> m = new HashMap<>();
                m.put("start", false);
                postMessage(43, m);
            }
        }

        postMessage(18);
    }
    /**
     * Request type 1 asks to start, 0 asks to stop, and 200 sends a start request with target -1.
     * Any other type is ignored. The target and send option are present only for type 1.
     */
    private void procMediaControlSubCAMSupremacy(TPacket p) throws Exception {
        p.readDWORD(); // initcode
        long dwUserCode = p.readDWORD();

        int requestType = (int) p.readByte();
        if (requestType == 1) {  // 시작 요청
            long to = p.readDWORD();
            int vaSendOption = (int) p.readByte();

            // Without the audio permission, the request goes ahead only when the option is not 0,
            // the session is not audio-only, and the camera permission is granted.
            if (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // 오디오 권한이 없으면 오디오만 보내기, 오디오 전용 모드에서는 요청하지 않음
                if (vaSendOption == 0) {
                    return;
                }
                if (mSessionInfo.audioOnlyMode()) {
                    return;
                }
                // 카메라 권한도 없으면 요청하지 않음
                if (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Option 2 keeps the current video setting. Option 1 enables video and 0 disables it.
            if (vaSendOption != 2) {
                // 오디오만 보내기, 카메라 보내기 구분
                TConfig.getInstance().setVideoEnabled(vaSendOption == 1);
            }

            sendMediaControlSubCAMStartRequest((int) dwUserCode, (int) to);
        } else if (requestType == 0) { // 중지 요청
            if (mediaDelegate_ != null)
                mediaDelegate_.enableStream(false, false);

            sendMediaControlSubCAMStopRequest(0);
        } else if (requestType == 200) {
            sendMediaControlSubCAMStartRequest((int) dwUserCode, -1);
        }
    }

    /**
     * Session-level callbacks. Every call site checks delegate_ for null first.
     */
    public interface TFXSessionCtrlDelegate {
        void onChangeFreeAuthority(boolean isFreeAuthority);
        void onChangeAuthority(long beforeAuthority, long afterAuthority, long mycode);
        void onNeedUpdateViewLayout();
        void onChangeAudioOnlyMode(boolean audioOnlyMode);
        void shouldReceiveCAMStartRequestBusy(long dwCode);
    }

    /**
     * Media callbacks. Every call site checks mediaDelegate_ for null first.
     */
    public interface TFXSessionCtrlMediaProcDelegate {
        void procMediaAudioFromMPS(TPacket p) throws Exception;
        void procMediaVideoFromMPS(TPacket p) throws Exception;
        void changeAudioTransferNetwork(boolean network);

        void setEncodingInfo(EncodingInfo i);
        void setOriginalVideoSize(int width, int height);

        void enableStream(boolean speakers, boolean local);
        float getVrxJitter();

        void setAudioOnly(boolean audioOnly);

        void shouldReceiveNoUserVoicePlayback(boolean userVoicePlayback);

        void procStreamAudio(TPacket p) throws Exception;

        void startMACAudioStream(byte byAuCode, int dwStartSample, byte byChannel, byte byBits);
        void stopMACAudioStream();
        void setMACAudioVolume(float level);

        int readFrameCountAndReset();
    }
}
