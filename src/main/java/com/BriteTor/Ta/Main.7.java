package com.BriteTor.Ta;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.BriteTor.Ta.Converters.BitsByDWORD;
import com.BriteTor.Ta.Crypto.RSACrypto;
import com.BriteTor.Ta.Crypto.SeedXHelper;
import com.BriteTor.Ta.MainSingleton.AudioControllerManager;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.PrivateEnvVer1;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.SystemInfo;
import com.BriteTor.Ta.socket.TSocket;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * 통합 제어 메인 클래스 (싱글톤)
 */
public class Main {
    private Context appContext_ = null;
    private final LauncherParameter launcherParam_ = new LauncherParameter();
    private final SessionInfo mSessionInfo = new SessionInfo();
    private TSocket[] socket_ = new TSocket[3];


    private void procSystemSubNetStatusInfo(TPacket ptPacket) throws Exception {
        // 망상태 모니터링 사용자에게 그대로 전달
        byte[] data = ptPacket.GetBuffer();
        for (TUser user : UserManager.getInstance().mNetStatusMonitorUser) {
            // Each net-status monitor user gets one packet holding the raw buffer from offset 5 to
            // the end. An 85-byte packet forwards 80 bytes. If there are no monitor users, nothing
            // is forwarded, but the packet is still parsed below.
            sendMessageSubNetStatusData(user.code(), data, 5, ptPacket.GetPacketLength() - 5);
        }

        // There are twenty 4-byte fields at offsets 0 to 76, so 80 bytes are read. Casting an int
        // to long sign-extends it, so a counter with the top bit set becomes negative rather than
        // a value up to 2^32-1.
        long dwSocketKey = (long) ptPacket.readInt(); //0
        long dwDataSend = (long) ptPacket.readInt(); //4
        long dwDataRecv = (long) ptPacket.readInt(); //8
        long dwDataDrop = (long) ptPacket.readInt(); //12

        long dwInPktHelloCount = (long) ptPacket.readInt(); //16
        long dwInPktDataCount = (long) ptPacket.readInt(); //20
        long dwInPktNotiCount = (long) ptPacket.readInt(); //24
        long dwInPktResponseCount = (long) ptPacket.readInt(); //28
        long dwInPktRequestCount = (long) ptPacket.readInt(); //32

        long dwOutPktHelloCount = (long) ptPacket.readInt(); //36
        long dwOutPktDataCount = (long) ptPacket.readInt(); //40
        long dwOutPktNotiCount = (long) ptPacket.readInt(); //44
        long dwOutPktResponseCount = (long) ptPacket.readInt(); //48
        long dwOutPktRequestCount = (long) ptPacket.readInt(); //52

        long dwPacketStreamInCount = (long) ptPacket.readInt(); //56
        long dwPacketStreamOutCount = (long) ptPacket.readInt(); //60
        long dwPacketStreamInSize = (long) ptPacket.readInt(); //64
        long dwPacketStreamOutSize = (long) ptPacket.readInt(); //68
        long dwPacketClientCount = (long) ptPacket.readInt(); //72
        long dwPacketDTSProcCount = (long) ptPacket.readInt(); //76

        // 항목별 상태 문자열 (이후 사용되지 않음)
        long dwPacketClientCountScaled = (long) (dwPacketClientCount * 0.0015625);
        long dwDataSendScaled = (long) (dwDataSend * 0.0015625);
        long dwOutPktNotiCountScaled = (long) (dwOutPktNotiCount * 0.0015625);
        long dwOutPktRequestCountScaled = (long) (dwOutPktRequestCount * 0.0015625);
        long dwDataDropScaled = (long) (dwDataDrop * 0.0015625);
        String strInPktDataCount = dwInPktDataCount + ",";
        String strInPktNotiCount = (long) (dwInPktNotiCount * 0.0015625) + ",";
        String strInPktResponseCount = dwInPktResponseCount + ",";
        String strInPktRequestCount = (long) (dwInPktRequestCount * 0.0015625) + ",";
        String strOutPktHelloCount = dwOutPktHelloCount + ",";
        String strPacketStreamOutCount = dwPacketStreamOutCount + ",";
        String strPacketStreamInSize = (long) (dwPacketStreamInSize * 0.0015625) + ",";
        String strPacketStreamOutSize = dwPacketStreamOutSize + ",";
        String strPacketClientCount = dwPacketClientCountScaled + ",";
        String strPacketDTSProcCount = dwPacketDTSProcCount + ",";
        String strSocketKey = dwSocketKey + ",";
        String strDataSend = dwDataSendScaled + ",";
        String strDataRecv = dwDataRecv + ",";
        String strDataDrop = dwDataDropScaled + ",";
        String strInPktHelloCount = dwInPktHelloCount + ",";
        String strOutPktDataCount = dwOutPktDataCount + ",";
        String strOutPktNotiCount = dwOutPktNotiCountScaled + ",";
        String strOutPktResponseCount = dwOutPktResponseCount + ",";
        String strOutPktRequestCount = dwOutPktRequestCountScaled + ",";
        String strPacketStreamInCount = dwPacketStreamInCount + ",";
    }


    private void procMediaUserVolumeData(TPacket ptPacket) throws Exception {
        // The count is the signed byte read after skipping 4 bytes and then 1 more. A count byte
        // of 128 to 255 becomes negative as an int, so it returns here just like zero, and no
        // level is reported.
        TPacket ptData = ptPacket.skipRead(4);
        int bTotalSize = (int) (ptData.skipRead(1).readByte());

        if (bTotalSize <= 0)
            return;
        // The first entry seeds the maximum, and the loop starts at 1, so exactly bTotalSize
        // entries are read. Each entry is a DWORD plus one byte, so a count of 3 consumes 15
        // bytes.
        long dwMaxLevelID = ptPacket.readDWORD();
        byte bMaxLevelID = ptPacket.readByte();
        try {
            for (int i = 1; i < bTotalSize; i++) {
                long dwLevelID = ptPacket.readDWORD();
                byte bLevelID = ptPacket.readByte();
                // The comparison is between signed bytes, so a level of 128 or more counts as
                // lower than any level from 0 to 127. Because the test is strict, a tie keeps the
                // earlier entry.
                if (bMaxLevelID < bLevelID) {
                    dwMaxLevelID = dwLevelID;
                    bMaxLevelID = bLevelID;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (AudioControllerManager.getInstance().getAudioListener() != null) {
                // The DWORD id is narrowed to int here, so an id with the top bit set arrives as a
                // negative number.
                AudioControllerManager.getInstance().getAudioListener().onAudioOutputLevelChanged((int) dwMaxLevelID, bMaxLevelID);
            }
        }
    }


    public void sendInitDTSSubRequestInfo() {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 1);
        ptSend.write((byte) 1);
        ptSend.write((byte) 3);
        ptSend.write(com.BriteTor.Ta.T.DTS_SERVER_VERSION);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendInitDTSSubAddAudioSocket(long dwServerKey, long dwSessionID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 1);
        ptSend.write((byte) 4);
        ptSend.write((int) dwServerKey);
        ptSend.write((int) dwSessionID);
        ptSend.MakePacketLength();
        // This packet goes to socket index 2 of the three, not through Send like the other
        // builders.
        sendTo(2, ptSend);
    }


    private void sendUserSubSessionInit() {
        // If socket_[0] is not set, nothing is built or sent.
        if (socket_[0] == null) {
            return;
        }

        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);

        ptSend.write((byte) 1);
        ptSend.write((int) mSessionInfo.DTSServerSocketKey);
        ptSend.write((int) launcherParam_.sessionID());
        ptSend.write((byte) 2);

        Logout.d("Main", "sendUserSubSessionInit(TCmdUserSubSessionInit) userID=" + launcherParam_.userID());

        ptSend.writeA(launcherParam_.userID());

        // The reconnect block is an optional tail that is written only when both conditions hold.
        // Otherwise the packet ends after the user ID.
        if (mSessionInfo.myInfo != null && mSessionInfo.lastUserCode > 0) { //처음접속이 아니면...
            ptSend.write((byte) 0x1); // 재접속 정보
            ptSend.write((int) mSessionInfo.lastUserCode);
            // The code is cleared while the packet is built, before Send. Later calls in this
            // session therefore omit the reconnect block even if this send did not go through.
            mSessionInfo.lastUserCode = 0; //백업카피후 한번만 재접속하는 정보를 주어야 하낟..
        }
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    private void sendUserSubSessionKeyRequest() {
        try {
            // A new key pair is created on every request. If the algorithm is unavailable, nothing
            // is sent and the exception is only printed.
            RSACrypto.CreateKeyPair();
            byte[] aPublicKey = RSACrypto.GetPublicKeyByteArray();
            TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
            ptSend.write((byte) 3);
            ptSend.write(0); //적용가능한 암호화
            ptSend.write((int) launcherParam_.userCode()); //사용자 식별번호
            ptSend.write((int) launcherParam_.sessionID()); //회의 세션 ID
            // The key length is written as a short, so it must stay under 32768 bytes.
            ptSend.WriteWithLength(aPublicKey, (short) aPublicKey.length);
            ptSend.MakePacketLength();
            Send(ptSend);
            Log.i("Main", "[SessionKey] Main::sendUserSubSessionKeyRequest() sessionID = " + launcherParam_.sessionID());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private void sendUserSubInit() {

        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
        ptSend.write((byte) 5);
        ptSend.write((byte) launcherParam_.userType());
        ptSend.write(mSessionInfo.videoType);
        ptSend.write(mSessionInfo.audioType);
        ptSend.writeA(launcherParam_.sessionCheck());

        // The encrypted strings follow the plain fields in a fixed sequence. Reordering any of
        // these writes changes the packet layout.
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringA(launcherParam_.sessionPassword(), ptSend);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(mSessionInfo.displayName, ptSend);

        ptSend.write(mSessionInfo.userOption);
        ptSend.write((int) launcherParam_.userFunc());

        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(launcherParam_.dtsIP(), ptSend);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(launcherParam_.cssIP(), ptSend);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(launcherParam_.partnerID(), ptSend);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(launcherParam_.companyID(), ptSend);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    private void sendUserSubMediaInfoAndMulticastGroup() {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
        ptSend.write((byte) 14);
        ptSend.write(mSessionInfo.enableMulticast()); //멀티캐스팅 가능 여부
        ptSend.write((int) launcherParam_.sessionID());
        ptSend.write((int) launcherParam_.userCode());

        ptSend.write((int) mSessionInfo.multicastGroupKey());
        // Both encoding entries, [0] and [1], are written, so m_EncodingInfo needs at least two.
        // Each entry writes its five fields in this fixed order.
        ptSend.write(mSessionInfo.m_EncodingInfo[0].wWidth);
        ptSend.write(mSessionInfo.m_EncodingInfo[0].wHeight);
        ptSend.write(mSessionInfo.m_EncodingInfo[0].wBitRate);
        ptSend.write(mSessionInfo.m_EncodingInfo[0].wKeyFrame);
        ptSend.write(mSessionInfo.m_EncodingInfo[0].wFramesPerSec);
        ptSend.write(mSessionInfo.m_EncodingInfo[1].wWidth);
        ptSend.write(mSessionInfo.m_EncodingInfo[1].wHeight);
        ptSend.write(mSessionInfo.m_EncodingInfo[1].wBitRate);
        ptSend.write(mSessionInfo.m_EncodingInfo[1].wKeyFrame);
        ptSend.write(mSessionInfo.m_EncodingInfo[1].wFramesPerSec);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendUserSubAuthorityRequest(long dwAuthority, byte bAuthorityOp) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
        ptSend.write((byte) 16);
        ptSend.write((int) mSessionInfo.sessionCode);
        ptSend.write((int) mSessionInfo.userCode);
        ptSend.write(bAuthorityOp);
        ptSend.write((int) dwAuthority); //TTerminalAuthority
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendUserSubRequestAudioDataSocketChange() {
        Log.i("Main", "SEND TCmdUserSubRequestAudioDataSocketChange");
        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
        ptSend.write((byte) 32);
        ptSend.write((int) mSessionInfo.sessionCode);
        ptSend.write((int) mSessionInfo.userCode);
        ptSend.MakePacketLength();
        Send(ptSend);
    }


    public void sendMediaControlSubCAMStartRequest(int pToID, int bCAMSelector) {
        Log.i("Main", "Main::sendMediaControlSubCAMStartRequest()");
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        ptSend.write((byte) 4);

        ptSend.write((int) mSessionInfo.myCode());

        // A target of 0 means the request is addressed to this user's own code. The same rule
        // applies in the CAM stop and video option requests.
        if (pToID == 0) {
            ptSend.write((int) mSessionInfo.myCode());
        } else {
            ptSend.write(pToID);
        }

        ptSend.write((byte) 1);
        ptSend.write((byte) 1);
        ptSend.write((short) TPreset.videoEncodeWidth());
        ptSend.write((short) TPreset.videoEncodeHeight());

        ptSend.write((byte) 1);
        // The codec byte is 102 when OPUS is selected and 101 otherwise.
        ptSend.write((byte) (TPreset.useOPUS() ? 102 : 101));
        ptSend.write((short) 16000);
        ptSend.write((byte) 16);
        ptSend.write((byte) 1);
        ptSend.write(bCAMSelector);
        // The flag is 1 only when video is enabled in the config and the camera permission is not
        // denied. appContext_ must already be set when this runs.
        ptSend.write((byte) ((TConfig.getInstance().isVideoEnabled() == true && (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED)) ? 1 : 0));
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMediaControlSubCAMStopRequest(int nUserId) {
        // The stop packet is always sent. The UI message 43 with start=false is posted only when
        // removing this user leaves the on-air count at 0 and neither share mode is active.
        if (UserManager.getInstance().removeOnAirMap(nUserId) == 0) {
            //스크린쉐어가 안켜져 있어서....삭제된것만 카운트가 0이면
            if (mSessionInfo.isUseMACShare() == false && mSessionInfo.isUseScreenShare() == false) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("start", false);
                postMessage(43, params);
            }
        }
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        ptSend.write((byte) 7);
        ptSend.write((int) mSessionInfo.myCode()); // from

        if (nUserId == 0) {
            ptSend.write((int) mSessionInfo.myCode()); // to
        } else {
            ptSend.write(nUserId); // to
        }
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    private void sendMediaControlSubCAMSupremacy(long pSenderID, long pTargetID, byte bType, long dwCAM) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        ptSend.write((byte) 11);
        ptSend.write((int) pSenderID);
        ptSend.write((int) pTargetID);
        ptSend.write(bType);
        ptSend.write((int) dwCAM);
        // Only type 1 appends the extra trailing byte. For every other type the packet ends with
        // dwCAM, so its length depends on bType.
        if (bType == 1) {
            ptSend.write((byte) 2);
        }
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    private void sendMediaControlSubSetLayout(long pSender, long pTarget, byte bLayout) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        // As an unsigned byte, -94 is 0xA2, which is 162.
        ptSend.write((byte) -94);
        ptSend.write((int) pSender);
        ptSend.write((int) pTarget);
        ptSend.write(bLayout);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMediaControlSubCAMVideoSendOptionChangeRequest(long pUserID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        ptSend.write((byte) 14);
        ptSend.write((int) mSessionInfo.myCode());

        if (pUserID == 0) {
            ptSend.write((int) mSessionInfo.myCode());
        } else {
            ptSend.write((int) pUserID);
        }
        ptSend.write((byte) (TConfig.getInstance().isVideoEnabled() ? 1 : 0));
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    private void sendMessageSubContentsInitRequest() {
        // to supremacy, from my code
        long dwSupremacyID = mSessionInfo.supremacyUserKey();
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 8);
        ptSend.write((int) dwSupremacyID);
        ptSend.write((int) mSessionInfo.myCode());
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubContentsOpen(long dwTargetID, long dwContentID, long dwContentLength, byte bType) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);

        ptSend.write((byte) 9);
        ptSend.write((int) dwTargetID); //long
        ptSend.write((int) mSessionInfo.myCode()); //long  dwUserID
        ptSend.write((int) dwContentID);
        ptSend.write((int) dwContentLength);
        ptSend.write(bType);
        ptSend.write(0); //nHighContent
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubInitEnvFromSupremacy(long dwTargetID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 15);
        ptSend.write((int) dwTargetID);
        ptSend.write((int) mSessionInfo.userCode);

        long dwEnvironment = 0L;
        // Bit 0 is always-on-top, bit 1 is full screen, and bit 2 is view name. With all three
        // true the value is 0b111 = 7. This int is written with writeReverse, unlike the other int
        // fields.
        dwEnvironment = BitsByDWORD.Set(dwEnvironment, 0, 1, mSessionInfo.alwaysOnTop ? 1 : 0);
        dwEnvironment = BitsByDWORD.Set(dwEnvironment, 1, 1, mSessionInfo.isFullScreen ? 1 : 0);
        dwEnvironment = BitsByDWORD.Set(dwEnvironment, 2, 1, mSessionInfo.viewName ? 1 : 0);

        ptSend.write((byte) 1);
        ptSend.writeReverse((int) dwEnvironment);
        ptSend.write((short) mSessionInfo.view1FitMode);
        ptSend.write((int) mSessionInfo.fileSender);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubInitEnvFromPrivate(long dwTargetID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 16);
        ptSend.write((int) dwTargetID);
        ptSend.write((int) mSessionInfo.userCode);
        //PrivateEnvVer1에서 UserInfo의 해당 인자들을 획득하여 설정한다.
        PrivateEnvVer1 sInfo = new PrivateEnvVer1();
        // The environment is cleared explicitly, so the result does not depend on whatever
        // PrivateEnvVer1 starts with.
        sInfo.environment = 0;
        // The bits are set as follows: bit 0 is cam control, bit 2 is draw, bit 3 is hand, bits
        // 4-5 hold the 2-bit mic mute value, and bit 6 is forced to 0. Bit 1 stays 0. For example,
        // cam control plus hand with mic value 2 gives 1 + 8 + 32 = 41. myInfo must be non-null
        // here, because it is dereferenced without a check.
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 0, 1, mSessionInfo.myInfo.camControllable() ? 1 : 0);
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 2, 1, mSessionInfo.myInfo.enableDraw() ? 1 : 0);
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 3, 1, mSessionInfo.myInfo.isHand() ? 1 : 0);
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 4, 2, mSessionInfo.myInfo.getMicMuteRaw());
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 6, 1, 0);

        ptSend.write((byte) 1);
        ptSend.writeReverse((int) sInfo.environment);
        ptSend.MakePacketLength();
        Send(ptSend);
    }



    public void sendMessageSubFileSend(byte bControl, long dwFileContentID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 32);
        // The target field here is always 0.
        ptSend.write((int) 0); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bControl);
        ptSend.write((int) dwFileContentID); //DWORD

        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubShowUserStatus(long dwTargetUserID, byte bStatusType, String wszText) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 31);
        ptSend.write((int) dwTargetUserID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bStatusType);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(wszText, ptSend);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubNetStatusData(long dwTargetUserID, byte[] netStatusData, int index, int size) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 38);
        ptSend.write((int) dwTargetUserID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        // index and size are narrowed to short, so values above 32767 wrap to negative numbers.
        ptSend.write(netStatusData, (short) index, (short) size);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    private void sendResponseAudioVolume(long pCaller) {
        ByteBuffer ptSend = new ByteBuffer(512);

        float audioInputVolume = 0;
        float audioOutputVolume = 0;
        if (AudioControllerManager.getInstance().getAudioInputController() != null) {
            audioInputVolume = AudioControllerManager.getInstance().getAudioInputController().gain();
        }
        if (AudioControllerManager.getInstance().getAudioOutputController() != null) {
            audioOutputVolume = AudioControllerManager.getInstance().getAudioOutputController().gain();

        }
        // The gain is scaled by 100 and truncated, so 0.755 is sent as 75. If a controller is
        // missing, its value is sent as 0.
        ptSend.Write((int) (audioInputVolume * 100));
        ptSend.Write((int) (audioOutputVolume * 100));
        sendMessageSubShowUserInfo(pCaller, (byte) 8, ptSend);
    }

    private void sendResponseUserIP(long pCaller) {
        ByteBuffer ptSend = new ByteBuffer(512);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(mSessionInfo.localIP, ptSend, true);
        sendMessageSubShowUserInfo(pCaller, (byte) 15, ptSend);
    }

    private void sendResponseResourceInfo(long pCaller) {
        // cpu/메모리 사용량 측정은 백그라운드에서 수행
        new AsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... longs) {
                long pCaller = longs[0];
                ByteBuffer ptSend = new ByteBuffer(10);
                // Each reading is sent as a single byte, so values above 255 lose their high bits.
                ptSend.Write((byte) (int) (SystemInfo.cpuUsage()));
                ptSend.Write((byte) (int) (SystemInfo.usedMemory(appContext_, true)));
                sendMessageSubShowUserInfo(pCaller, (byte) 16, ptSend);
                return null;
            }
        }.execute(pCaller, null);
    }


    public void sendMessageSubShowUserInfo(long dwToUserID, byte bInfoKind, ByteBuffer ptPacket) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);

        ptSend.write((byte) 30);
        ptSend.write((int) dwToUserID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bInfoKind);
        // Only the bytes up to the current write index are copied, not the whole buffer capacity.
        // The count is narrowed to short.
        ptSend.write(ptPacket.GetData(), (short) ptPacket.getCurrentWriteIndex());
        ptSend.MakePacketLength();
        Send(ptSend);
    }


    public void sendMessageSubContentsPollData(long dwTargetID, byte bPollControl, boolean byNotice, TFXPollData pPollData) {
        byte[] answers = pPollData.answers();
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 10);
        ptSend.write((int) dwTargetID); //long
        ptSend.write((int) mSessionInfo.userCode); //long

        ptSend.write(bPollControl);
        ptSend.write((byte) (byNotice ? 1 : 0));
        ptSend.write((int) pPollData.elapseTime());
        // The answer bytes are written with their length as a short, followed by the user ID.
        ptSend.write(answers, (short) answers.length);
        ptSend.writeW(pPollData.userID());
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubContentPollControl(long dwTargetID, byte bPollControl, byte bPollOption, boolean byNotice) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 11);
        ptSend.write((int) dwTargetID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bPollControl);
        ptSend.write(bPollOption);

        ptSend.write((byte) (byNotice ? 1 : 0));
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubSetUserMicMute(long userId, long micMuteSettings, int micMuteOffset) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 29);

        ptSend.write((int) userId);
        ptSend.write((int) mSessionInfo.userCode);
        ptSend.write((int) micMuteSettings);
        // Only the low 8 bits of the offset are sent.
        ptSend.write((byte) micMuteOffset);
        ptSend.MakePacketLength();
        Send(ptSend);
    }


    public void sendMessageSubUserChat(String strText, long to) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);

        ptSend.write((byte) 2);
        ptSend.write((int) to); //TToken
        ptSend.write((int) mSessionInfo.userCode);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(strText, ptSend);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubUserQuestion(String strText, long to) {
        // The question packet uses main type 60 with sub type 101, not type 6 as chat does.
        TPacket ptSend = getInstance().CreateNewPacket((byte) 60);
        ptSend.write((byte) 101);
        ptSend.write((int) to); //TToken
        ptSend.write((int) mSessionInfo.userCode);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(strText, ptSend);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubContentsDrawDataToDTS(long dwToken, byte bDrawType, long dwConentID, long dwContentLength, TFDraw draw) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 6);
        ptSend.write((int) dwToken); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write((int) dwConentID);
        ptSend.write((int) dwContentLength);
        ptSend.write(bDrawType);

        if (draw == null) {
            // With no draw data, a single zero short takes the place of the draw payload.
            ptSend.write((short) 0);
        } else {
            ByteBuffer makeData = draw.makeData();
            ptSend.write(makeData.GetData(), (short) makeData.getCurrentWriteIndex());
        }
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    public void sendMessageSubContentsDrawClearToDTS(long dwTargetID, byte bPage) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 7);
        ptSend.write((int) dwTargetID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bPage);
        ptSend.MakePacketLength();
        Send(ptSend);
    }


}
