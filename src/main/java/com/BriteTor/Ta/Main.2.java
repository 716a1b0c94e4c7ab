package com.BriteTor.Ta;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import com.BriteTor.Ta.Crypto.RSACrypto;
import com.BriteTor.Ta.Crypto.SeedXHelper;
import com.BriteTor.Ta.Crypto.SeedXHelperCSS;
import com.BriteTor.Ta.MainSingleton.CallPermissionManager;
import com.BriteTor.Ta.MainSingleton.DialogManager;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.MediaCodec.EncodingInfo;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.socket.TSocket;
import java.util.ArrayList;
import java.util.HashMap;

public class Main {
    public interface TFXSessionCtrlDelegate {
        void onChangeAudioOnlyMode(boolean aAudioOnly);
        void shouldReceiveCAMStartRequestBusy(long aRequestID);
		void onChangeAuthority(long aUserCode, long aRequestID, long aType);
		void onNeedUpdateViewLayout();
        void onChangeFreeAuthority(boolean aIsFreeAuthority);
    }
    public interface TFXSessionCtrlMediaProcDelegate {
        void procStreamAudio(TPacket p) throws Exception;
        void procMediaVideoFromMPS(TPacket p) throws Exception;
        void procMediaAudioFromMPS(TPacket p) throws Exception;
        void changeAudioTransferNetwork(boolean aUsingUDPSession);
        void setEncodingInfo(EncodingInfo info);
        void setMACAudioVolume(float aVolume);
        void startMACAudioStream(byte aExternalID, int aDataLength, byte aAudioUserType,  byte aAudioDataType);
        void stopMACAudioStream();
        void shouldReceiveNoUserVoicePlayback(boolean aIsScreenShare);
        void enableStream(boolean aIsRenderThreadPause, boolean aStart);
        void setAudioOnly(boolean aAudioOnly);
        float getVrxJitter();
        void setOriginalVideoSize(int width, int height);
        int readFrameCountAndReset();
    }
    private enum AudioSocketType {
        none,
        tcp,
        udp
    }
    private final SessionInfo mSessionInfo = new SessionInfo();
    private TFXSessionCtrlDelegate delegate_ = null;
    private TFXSessionCtrlMediaProcDelegate mediaDelegate_ = null;
    private Context appContext_ = null;
	private MainActivity activity_ = null;
    private TSocket[] socket_ = new TSocket[3];
	private final LauncherParameter launcherParam_ = new LauncherParameter();
    private boolean isCSSConnectComplete_ = false;
    private int liveSignalSendCountForDTS_ = 0;
    private boolean isServerVersionCheckFault_ = false;
    private int connectStatus_ = 0;

    private void onRegisterSuccess(TUser aMyUser) {
        Log.d("Main", "Register Success My ID " + mSessionInfo.userID);
        mSessionInfo.myInfo = aMyUser;
        mSessionInfo.isMPSReady = true;
        sendUserSubMediaInfoAndMulticastGroup();

        if (SharingManager.getInstance().getUseCSS()) {
            // A status of 1 becomes 2, any other becomes 4. Without CSS the connect status goes to
            // 5 and the ready message is posted here, since no CSS connect will follow.
            connectStatus_ = connectStatus_ == 1 ? 2 : 4;
            connectToCSS();
        } else {
            connectStatus_ = 5;
            postMessage(51, null);
        }
    }
    public void setActivity(MainActivity aActivity){
        activity_ = aActivity;
    }
    private void onDisconnectUser(long aUserCode) {
        TUser targetUser = UserManager.getInstance().getUser(aUserCode);
        if (targetUser == null) {
            return;
        }

        UserManager.getInstance().removeUser(targetUser);
		UserManager.getInstance().removeOnAirMap(targetUser.code());

        // The user has already left UserManager, but the code stays usable, so session roles held
        // by it are cleared here.
        if (mSessionInfo.fileSender == targetUser.code()) {
			mSessionInfo.fileSender = 0;
        }

        if (mSessionInfo.isModerator(targetUser.code())) {
			mSessionInfo.moderator = 0;
			// When the moderator leaves, this client asks for moderator authority for itself, only
			// if authority is not free and UserManager allows it.
			if(!mSessionInfo.isFreeAuthority && UserManager.getInstance().canProcessAuth(0L)){
				sendUserSubAuthorityRequest(mSessionInfo.userCode, (byte) 1);
			}
        }

        if (mSessionInfo.isPresenter(targetUser.code())) {
			mSessionInfo.presenter = 0;
        }


        Boolean isChangeMAC = false;
        Boolean isChangeScreenShare = false;
        if(mSessionInfo.macUser == targetUser.code()){
			mSessionInfo.macUser = 0;
            isChangeMAC = true;
        }
        if(mSessionInfo.screenShareUser == targetUser.code()){
			mSessionInfo.screenShareUser = 0;
            isChangeScreenShare = true;
        }
        if(isChangeMAC || isChangeScreenShare){
            HashMap aInfo = new HashMap<String, Boolean>();
            aInfo.put("start", UserManager.getInstance().getDisplayUserVideoCount() > 0);
            aInfo.put("noVideo", UserManager.getInstance().getOnAirCount() > 0);
            aInfo.put("mac_start", false);
            postMessage(43, aInfo);
            if(delegate_!=null) {
                delegate_.onNeedUpdateViewLayout();
            }
            if (mediaDelegate_ != null) {
                mediaDelegate_.stopMACAudioStream();
            }
        }

        UserManager.getInstance().removeNetStatusMonitorUser(targetUser);
        // The monitor list may be null after resetSession, so null counts as empty, and an empty
        // list turns net status reporting off.
        if (UserManager.getInstance().mNetStatusMonitorUser == null || UserManager.getInstance().mNetStatusMonitorUser.size() == 0) {
            sendSystemSubNetStatus((byte) 0);
        }

        boolean showDisplayMessage = false;
        int CallPermissionCount = 0;
        CallPermissionCount = CallPermissionManager.getInstance().removePermissionCallByUser(targetUser);
        if (CallPermissionCount != 0) {
            showDisplayMessage = true;
        }
        // Message 26 carries TRUE only when this user had pending call permission requests that
        // were just removed.
        if (showDisplayMessage) {
            postMessage(26, Boolean.TRUE);
        } else {
            postMessage(26, Boolean.FALSE);
        }
    }

    private void onDisconnectDTS(long aDTSID) {
		ArrayList<Long> tempUserList = UserManager.getInstance().getUserOnDTS(aDTSID);

        for(int i = 0; i < tempUserList.size(); i++) {
            onDisconnectUser(tempUserList.get(i));
        }
    }

    public void disconnectSession() {
        // Socket 2 is closed and the audio socket type cleared before sockets 0 and 1. Clearing
        // the CSS flag stops onTimer from sending CSS live signals.
        disconnectSocket(2);
        setUsingAudioSocketType(AudioSocketType.none);
		disconnectSocket(0);
        disconnectSocket(1);
        isCSSConnectComplete_ = false;
    }

    public void onFinish(){
        SharingManager.getInstance().getContentUploadManager().reset();
        if(SharingManager.getInstance().getContentManager() != null){
            SharingManager.getInstance().getContentManager().reset();
            SharingManager.getInstance().setContentManager(null);
        }
        disconnectSession();

        DialogManager.getInstance().OnFinish();
		UserManager.getInstance().mUserMap.clear();
        if(mSessionInfo != null) {
            resetSession();
        }
        CallPermissionManager.getInstance().removeAllPermissionCall();
    }


    public void onTimer() {
        try {
            // Counts every tick but resets only after a DTS live signal is sent, so DTS gets one
            // signal per 20 ticks (20 ticks after a reset), while CSS gets one on every tick once
            // its connection is complete. Any exception ends the tick quietly.
            liveSignalSendCountForDTS_++;
            boolean aEnableReset = false;
			// Only IDs 0 and 1 are routed by sendLiveSignal, so a socket with any other ID gets no
			// signal even when it asks for one.
			for (TSocket aSocket : socket_) {
				if (aSocket == null) continue;
				if (!aSocket.needSendLiveSignal()) continue;
				if( aSocket.isConnected()) {
					// DTS socket: live signal only every 20 ticks
					if(aSocket.socketID() == 0){
						if (liveSignalSendCountForDTS_ < 20) {
							continue;
						}
						aEnableReset = true;
					}
                    // CSS socket: only after the CSS connection is complete
                    else if(aSocket.socketID() == 1){
                        if (false == isCSSConnectComplete_) {
                            continue;
                        }
                    }
					sendLiveSignal(aSocket.socketID());
				}
			}
			// If the DTS socket is down or has no live signal to send, the counter keeps climbing,
			// and the first tick with a connected DTS socket sends right away.
			if ( aEnableReset ) {
				liveSignalSendCountForDTS_ = 0;
			}
        } catch (Exception e) {

        }
    }

    public void doAcceptCall(CallPermissionItem aCallPermissionItem) {

		if(aCallPermissionItem == null) {
			return;
		}
		
		// Only a supremacy user accepts requests, and only from a known, non-VoIP, normal user.
		// Unknown request types are ignored.
		if ( !mSessionInfo.isSupremacyUser() ) {
			return;
		}
		
		TUser aUser = UserManager.getInstance().getUser(aCallPermissionItem.mlRequestID);
		if(aUser == null) {
			return;
		}
		if(aUser.isVoIPUser()) {
			return;
		}
		if(!aUser.isNormalUser()){
			return;
		}
    
    	/* Moderator, Presenter에 등록되어 있는 유저의 경우 그 요청을 접수할 필요가 없다 */ 
    	if ( (int) aCallPermissionItem.mlType == 0 ) {
    		// Camera request: a caller without share control drops a request coming from itself.
    		if(!mSessionInfo.enableShareControl(0L) && aCallPermissionItem.mlRequestID == mSessionInfo.myCode()){
				return;
			}
			sendMediaControlSubCAMSupremacy(aCallPermissionItem.mlRequestID, mSessionInfo.myCode(), (byte) 1, -1L);
    	} else if ((int) aCallPermissionItem.mlType == 1) { 
    		if (mSessionInfo.isModerator(aCallPermissionItem.mlRequestID)) {
				return;
            } else {
                sendUserSubAuthorityRequest(aCallPermissionItem.mlRequestID, (byte) 1);
            }
    	} else if ((int) aCallPermissionItem.mlType == 2) { 
    		if (mSessionInfo.isPresenter(aCallPermissionItem.mlRequestID)) {
				return;
            } else {
                sendUserSubAuthorityRequest(aCallPermissionItem.mlRequestID, (byte) 2);
            }
    	}
		else if ((int) aCallPermissionItem.mlType == 4) {
            if(!mSessionInfo.enableShareControl(0L)){
            	return;
            }
            if(mSessionInfo.enableShareControl(aCallPermissionItem.mlRequestID)){
				return;
            }

            if(aUser.enableDraw()) {
                return;
            }
            aUser.setEnableDraw(true);
			sendMessageSubSetDrawEnable(0L, aCallPermissionItem.mlRequestID, true);
        }
    	
    }
    
    public void init(Context context) {

		// The application context is kept rather than the passed one, so this object never holds
		// an Activity context.
		appContext_ = context.getApplicationContext();
		UserManager.getInstance().setDisplayUserVideoCount(0);
    }

    public void resetSession(){
		synchronized (UserManager.getInstance().mUserMap){
			if(UserManager.getInstance().mUserMap != null){
				UserManager.getInstance().mUserMap.clear();
			}
		}
        if(UserManager.getInstance().mNetStatusMonitorUser != null){
            UserManager.getInstance().mNetStatusMonitorUser.clear();
            // Set to null, not only cleared; readers of this list must check for null.
            UserManager.getInstance().mNetStatusMonitorUser = null;
        }
		UserManager.getInstance().setDisplayUserVideoCount(0);
		synchronized (UserManager.getInstance().getMapOnAirList()) {
			if(UserManager.getInstance().getMapOnAirList() != null) {
				UserManager.getInstance().getMapOnAirList().clear();
			}
		}
		synchronized (UserManager.getInstance().getMapOnAirListLayout()) {
            if(UserManager.getInstance().getMapOnAirListLayout() != null) {
                UserManager.getInstance().getMapOnAirListLayout().clear();
            }
		}
        SharingManager.getInstance().initOpenContent();
        if(mSessionInfo != null){
            if(mSessionInfo.myInfo != null){
                mSessionInfo.myInfo.clearInfo();
            }
            mSessionInfo.moderator = 0;
            mSessionInfo.presenter = 0;
            mSessionInfo.isMPSReady = false;
        }

        postMessage(80, Boolean.valueOf(false));
    }

    public void setMicMuteAll(boolean aMicMuteAll){
        boolean old_mute_all = mSessionInfo.micMuteAll;
        mSessionInfo.micMuteAll = aMicMuteAll;
        if( mSessionInfo.myInfo != null ) {
            int tOldMuteState = mSessionInfo.myInfo.getMicMuteRaw();
            // Users with share control are never muted by mute-all, whatever the flag says.
            if(mSessionInfo.enableShareControl(0L)){
            	mSessionInfo.myInfo.setMicMuteAll(false);
			}else{
            	mSessionInfo.myInfo.setMicMuteAll(aMicMuteAll);
			}
            // Also notifies when a share control user's own state stays the same but the global
            // mute-all flag changed, so the UI can still show the new flag.
            if( tOldMuteState != mSessionInfo.myInfo.getMicMuteRaw()
            		|| (mSessionInfo.enableShareControl(0L) && old_mute_all != aMicMuteAll)){
                Logout.d("Main", "[MUTE DEBUG] mute state change : " + tOldMuteState + " -> " + mSessionInfo.myInfo.getMicMuteRaw());
                Logout.d("Main", "[MUTE DEBUG] mute all state change : " + old_mute_all + " -> " + mSessionInfo.myInfo.getMicMuteAll());
                Main.getInstance().postMessage(42);
            }
        }
    }

    public void setAudioOnly(boolean aAudioOnly) {
		mSessionInfo.audioOnly = aAudioOnly;
		if(mediaDelegate_!=null){
            mediaDelegate_.setAudioOnly(aAudioOnly);
        }
        if(delegate_ != null){
            delegate_.onChangeAudioOnlyMode(aAudioOnly);
        }
    }



    public void sendMessageSubContentsDrawData(long aToUserCode, byte aMode, long aContentID, long aFileID, TFDraw aDraw) {
        sendMessageSubContentsDrawDataToDTS(aToUserCode, aMode, aContentID, aFileID, aDraw);
        // Draw data always goes to DTS, and to CSS only from a supremacy user.
        if (!mSessionInfo.isSupremacyUser()){
            return;
        }
        sendMessageSubContentsDrawDataToCSS(aContentID, aFileID, aDraw);
    }

    public void sendMessageSubContentsDrawClear(long aToUserCode, byte aMode, long aContentID, long aFileID) {
        sendMessageSubContentsDrawClearToDTS(aToUserCode, aMode);
        // Only a clear sent to everyone (user code 0) is mirrored to CSS.
        if(aToUserCode != 0L) {
            return;
        }
        
        sendMessageSubContentsDrawClearToCSS(aContentID, aFileID);
    }
    
    public void eraseAllAnnotation(){
    	if( !SharingManager.getInstance().getUseCSS() ) {
			return;
		}
        // Clears annotations of open content slot 1 for everyone, and does nothing when CSS is
        // off.
        SharingManager.OpenContentInfo aOpenContentInfo = SharingManager.getInstance().getOpenContent(1);
        sendMessageSubContentsDrawClear(0L, (byte) 1, aOpenContentInfo.contentID, aOpenContentInfo.fileID);
    }

    public void sendLiveSignal(int aSocketID) {
        // Live signal is packet type 16 with one zero byte. The length must be set before sending.
        TPacket tPacket = Main.getInstance().CreateNewPacket((byte) 16);
        tPacket.write((byte) 0);
        tPacket.MakePacketLength();

		if(aSocketID == 0) {
			Send(tPacket);
        } else if(aSocketID == 1){
            sendToCSS(tPacket);
        }

    }

    public void changeVideoLayout(int aType) {
    	if(mSessionInfo.audioOnly) return;

        if(!mSessionInfo.enableShareControl(0L)) return;
		int aLayout;
		// Type 0 restores the saved layout, and type 51 saves the current one first. Any other
		// type is a step relative to the current layout.
		if(aType == 0){
            aLayout = (int) mSessionInfo.videoLayoutBefore;
        }else if(aType == 51){
            mSessionInfo.videoLayoutBefore = mSessionInfo.videoLayout;
            aLayout = 51;
        } else {
            // From 101 a step of 1 goes to 0, any other step to 4.
            if(mSessionInfo.videoLayout == 101L){
                if(aType == 1){
                    aLayout = 0;
                }else{
                    aLayout = 4;
                }
            }else {
                // A result outside 0..4 goes to 101, so stepping wraps through 101: 4 + 1 = 5
                // becomes 101, then 101 + 1 becomes 0, and 0 - 1 becomes 101, then 4.
                aLayout = (int) (mSessionInfo.videoLayout + aType);

				if (aLayout < 0 || aLayout > 4) {
					aLayout = 101;
				}
            }
        }
        Logout.d("Main", "[VRMODE] changeVideoLayout() = " + aLayout);
		sendMediaControlSubSetLayout(mSessionInfo.sessionCode, mSessionInfo.myCode(), (byte) aLayout);
    }

    private String makeUserStatus() {
        StringBuilder status = new StringBuilder();
        status.append("\r\n[INFORMATION]\r\n");
        status.append("Session Code\t: " + mSessionInfo.sessionCode + " (" + mSessionInfo.sessionName + ")\r\n");
        // Needs myInfo to be set, since it is dereferenced here and again for userFunc.
        status.append("My Info\t\t: " + mSessionInfo.myID() + "("
                + mSessionInfo.myName() + ") - " + "Local IP:" + mSessionInfo.localIP + "(Remote IP:" + mSessionInfo.remoteIP + ")" + " - " + "Primary Spk : " + ((mSessionInfo.myInfo.fixedOnAir() ? "1" : "0")) + "\r\n");

        status.append("DTS\t\t: " + mSessionInfo.dtsIP + ":" + mSessionInfo.dtsPort + "\r\n");
        status.append("MPS\t\t: " + mSessionInfo.mpsIP + ":" + mSessionInfo.mpsPort + "\r\n");
        status.append("CSS\t\t: " + mSessionInfo.cssIP + ":" + mSessionInfo.cssPort +  "\r\n");

        try {
            // If the package lookup fails, the version line is left out and the report still
            // builds.
            PackageInfo info = this.appContext_.getPackageManager().getPackageInfo(this.appContext_.getPackageName(), 0);
            status.append("Version\t\t: " + info.versionName + "." + info.versionCode + " (android)" + "\r\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String func = "";
        long userFunc = mSessionInfo.myInfo.userFunc();
        // Each set bit adds a name. Only CTRL has no leading slash, so without bit 0x1 the text
        // starts with "/", e.g. 0x6 gives "/Video/Audio".
        if((userFunc & 0x1L) == 0x1L){
            func+="CTRL";
        }
        if((userFunc & 0x2L) == 0x2L){
            func+="/Video";
        }
        if((userFunc & 0x4L) == 0x4L){
            func+="/Audio";
        }
        if((userFunc & 0x8L) == 0x8L){
            func+="/Doc";
        }
        if((userFunc & 0x10L) == 0x10L){
            func+="/MAC";
        }
        if((userFunc & 0x20L) == 0x20L){
            func+="/SCRShare";
        }
        if((userFunc & 0x40L) == 0x40L){
            func+="/Chat";
        }
        if((userFunc & 0x80L) == 0x80L){
            func+="/REC";
        }
        if((userFunc & 0x100L) == 0x100L){
            func+="/SCRCAP";
        }
        if((userFunc & 0x200L) == 0x200L){
            func+="/PRT";
        }
        if((userFunc & 0x400L) == 0x400L){
            func+="/File";
        }
		if((userFunc & 0x8000000L) == 0x8000000L){
			func+="/Digisonic";
		}
		if ((userFunc & 0x4000000L) == 0x4000000L) {
			func+="/VRMode";
		}
        status.append("User Function\t: " + func + "\r\n");
        return status.toString();
    }

    private String makeDeviceInfo() {
        String deviceInfo = "";
        String os_version = "Device Info : " + Build.BRAND + " " + Build.MODEL + " / OS Version : " + Build.VERSION.RELEASE + "\r\n";
        deviceInfo += os_version;
        return deviceInfo;
    }


    private void procInitDTS(TPacket aPacket) throws Exception {
        byte tSubProtocol = aPacket.readByte();
        switch (tSubProtocol) {
            case 2:
                procInitDTSSubResponseInfo(aPacket);
                break;
            default:
                break;
        }
    }

    private void procInitDTSSubResponseInfo(TPacket aPacket) throws Exception {

        // Field order is fixed: version DWORD, key DWORD, server type byte, then the remote IPv4
        // address.
        long aVersion = aPacket.readDWORD();

        long aPrecheck = aPacket.readDWORD();
        byte tServerType = aPacket.readByte();
        // A failed address read is ignored so the version check still runs.
        try {
            
            mSessionInfo.remoteIP = aPacket.readInAddrV4();
            mSessionInfo.localIP  = socket_[0].localIP();
            
        } catch (Exception e) {

        }
        // On a version mismatch the session key is not stored and session init is never sent.
        if (aVersion != T.DTS_SERVER_VERSION) {
            isServerVersionCheckFault_ = true;
            postMessage(53, null);
            return;
        }
        mSessionInfo.DTSServerSocketKey = aPrecheck;

        // Only server type 3 goes on to session init. Other types stop here.
        if (tServerType == 3) {
            sendUserSubSessionInit();
        }
    }

    private void procUser(TPacket aPacket) throws Exception {

        // Unknown sub-protocols are read and dropped.
        byte aSubProtocol = aPacket.readByte();
        switch (aSubProtocol) {

            case 2: //READY
                procUserSubSessionReady(aPacket);
                break;
            case 4:
                procUserSubSessionKeyResponse(aPacket);
                break;
            case 13:
                procUserSubDisconnectOnDTS(aPacket);
                break;
            case 25:
                procUserSubRequestAudioDataSocket(aPacket);
                break;
            case 21:
                procUserSubChangeNormalUser(aPacket);
                break;
            case 8:
                procUserSubSuccessInDTS(aPacket);
                break;
            case 12:
                procUserSubDisconnect(aPacket);
                break;
            case 9:
                procUserSubNewUser(aPacket);
                break;
            case 15:
                procUserSubRC(aPacket);
                break;
            case 29:
                procUserSubRequestAudioDataUDPSocket(aPacket);
                break;
            case 22:
                procUserSubExistUser2(aPacket);
                break;
            case 17:
                procUserSubAuthorityInfo(aPacket);
                break;
            default:
                break;
        }
    }

    private void procUserSubSessionReady(TPacket aPacket) throws Exception {
        // The user code from the packet is stored in the launcher parameters first, and
        // lastUserCode is read back from there.
        launcherParam_.setUserCode(aPacket.readDWORD());
        mSessionInfo.externalCode = launcherParam_.externalID();
        mSessionInfo.sessionCode  = launcherParam_.sessionID();
        // With breakout enabled, CSS uses the main session ID instead of this session's ID.
        mSessionInfo.cssSessionCode = BreakoutProtocol.isBreakoutEnable() ? launcherParam_.mainSessionID() : launcherParam_.sessionID();
        mSessionInfo.userID       = launcherParam_.userID();
        mSessionInfo.displayName  = launcherParam_.userName();
    	mSessionInfo.lastUserCode = launcherParam_.userCode();
        mSessionInfo.host         = launcherParam_.creatorID();
        Log.d("Main", " creator = " + mSessionInfo.host) ;

        sendUserSubSessionKeyRequest();
    }

    private void procUserSubSessionKeyResponse(TPacket aPacket) throws Exception {

        // Two DWORDs (8 bytes) come before the key length WORD.
        aPacket.skipRead(4);
        aPacket.skipRead(4);
        int aSessionKeyLength = aPacket.readWORD();
        // A zero length or a short read leaves both ciphers unset and sends no user init, so login
        // stops here.
        if (aSessionKeyLength == 0) {
            Logout.e("Main", "[SessionKey] Main::ProcUserSubSessionKeyResponse() sessionKeyLength : " + aSessionKeyLength);
            return;
        }
        byte[] aSessionKey = new byte[aSessionKeyLength];

        if (false == aPacket.Read(aSessionKey, aSessionKeyLength)) {
            Logout.e("Main", "[SessionKey] Main::ProcUserSubSessionKeyResponse() read fail." );
            return;
        }
        // Key bytes are reversed in place before RSA decoding.
        RSACrypto.ReverseMemory(aSessionKey);
		byte[] aDecodingSessionKey = RSACrypto.Decoding(aSessionKey);
		Logout.d("Main", "[SessionKey] procUserSubSessionKeyResponse() sessionKey = " + aDecodingSessionKey.length);
		SeedXHelper.INSTANCE.init(aDecodingSessionKey);
        // With breakout enabled the CSS cipher is not set from this key.
        if(!BreakoutProtocol.isBreakoutEnable()){
            SeedXHelperCSS.INSTANCE.init(aDecodingSessionKey);
        }
        // User init is sent only after the cipher has the decoded key.
        sendUserSubInit();
    }


}
