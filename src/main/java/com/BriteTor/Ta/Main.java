package com.BriteTor.Ta;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.MediaCodec.EncodingInfo;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.ManagedByteBuffer;
import com.BriteTor.Ta.socket.NIOUDPSocket;
import com.BriteTor.Ta.socket.TCPSocket;
import com.BriteTor.Ta.socket.TSocket;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Main {
	public static final String TAG = "Main";
	
	private Context		appContext_			= null;
	private MainActivity	activity_			= null;
	
	private TFXSessionCtrlMediaProcDelegate	mediaDelegate_	= null;
	private TFXSessionCtrlDelegate 			delegate_ 		= null;
	
	private final LauncherParameter launcherParam_ = new LauncherParameter();
	private final SessionInfo mSessionInfo = new SessionInfo();
	
	private Handler handler_ = null;
	
	private TSocket socket_[] = new TSocket[kMaxSocket];
	
	public static final int	kDTSSocketID		= 0;
	public static final int	kCSSSocketID		= 1;
	public static final int	kAudioSocketID		= 2;
	public static final int	kMaxSocket			= 3;
	
	private static final int kConnectStatusInit				= 0;
	private static final int kConnectStatusDTSConnecting	= 1;
	private static final int kConnectStatusCSSConnecting	= 2;
	private static final int kConnectStatusDTSReconnecting	= 3;
	private static final int kConnectStatusCSSReconnecting	= 4;
	private static final int kConnectStatusConnected 		= 5;
	
	private boolean isCSSConnectComplete_ = false;
	private int liveSignalSendCountForDTS_ = 0;
	private boolean	isServerVersionCheckFault_ = false;

	public BlockingQueue<ManagedByteBuffer> m_QueueRecv = new ArrayBlockingQueue<ManagedByteBuffer>(300);
	
	private int connectStatus_ = kConnectStatusInit;
	
	private Timer mUDPAudioLiveCheckTimer = null;
	private int mUDPAudioLiveCheckSendCount = 0;
	private int mUDPAudioLiveCheckRecvCount = 0;
	public static final int SEND_LIVE_SIGNAL_PERIOD = 20;
	
	/**
	 * The holder idiom creates the instance on the first getInstance call. JVM class
	 * initialization makes this creation thread-safe.
	 */
	private static class MainHolder {
		public static final Main instance = new Main();
	}
	
	public static Main getInstance() {
		return MainHolder.instance;
	}
	
	public Context getAppContext() {
		return appContext_;
	}

	public MainActivity getActivity() {
		return activity_;
	}
	
	public String getString(int id) {
		return appContext_.getString(id);
	}
	
	public String getString(int id, Object... formatArgs) {
		return appContext_.getString(id, formatArgs);
	}
	
	public Resources getResources() {
		return appContext_.getResources();
	}
	
	public void setMediaDelegate(TFXSessionCtrlMediaProcDelegate delegate) {
		mediaDelegate_ = delegate;
	}
	
	public TFXSessionCtrlMediaProcDelegate getMediaDelegate() {
		return mediaDelegate_;
	}
	
	public void setDelegate(TFXSessionCtrlDelegate delegate) {
		delegate_ = delegate;
	}
	
	public void setLauncherParam(HashMap<String, String> param) {
		launcherParam_.set(param);
	}
	
	public LauncherParameter getLauncherParam() {
		return launcherParam_;
	}
	
	public SessionInfo getSessionInfo() {
		return mSessionInfo;
	}

	public synchronized void setHandler(Handler handler) {
		handler_ = handler;
	}
	
	public void postMessage(int type, Object obj) {
		Message message = new Message();
		message.what = type;
		message.obj = obj;
        // With no handler set, the message is dropped silently.
        if( handler_ != null ) {
        	handler_.sendMessage(message);	
        } 
	}
	
	public void postMessage(int type, int width, int height) {
		Message message = new Message();
		message.what = type;
		message.obj = new MsgParam(width, height); 
        if( handler_ != null ) {
        	handler_.sendMessage(message);	
        } 
	}
	
	public void postMessage(int type, int obj) {
		Message message = new Message();
		message.what = type;
		message.obj = Integer.valueOf(obj); 
        if( handler_ != null ) {
        	handler_.sendMessage(message);	
        } 
	}
	
	public void postMessage(int type) {
        if( handler_ != null ) {
        	handler_.sendEmptyMessage(type);
        }
	}
	
	public TSocket[] getSocket() {
		return socket_;
	}
	
	private void setUsingAudioSocketType(AudioSocketType networkType) {
		if(usingAudioSocketType_ == networkType) {
			return;
		}
		usingAudioSocketType_ = networkType;
		if(mediaDelegate_ != null) {
			mediaDelegate_.changeAudioTransferNetwork(networkType == AudioSocketType.udp);
		}
	}
	
	public TPacket CreateNewPacket(byte command) {
		// TCP packets get a fixed 8192-byte buffer. UDP packets are sized to the session's
		// packetMTU instead.
		TPacket packet = new TPacket(8192);
		packet.MakeHeader(command);
		return packet;
	}
	
	public TPacket CreateNewUDPPacket(byte command) {
		TPacket packet = new TPacket(mSessionInfo.packetMTU);
		packet.MakeHeader(command);
		return packet;
	}
	
	public void sendTo(int socketID, TPacket packet) {
		if(socketID >= Main.kMaxSocket) {
			return;
		}
		
		TSocket socket = socket_[socketID];
		if(socket == null) {
			return;
		}
		
		socket.send(packet.GetBuffer());
	}
	
	public void Send(TPacket packet) {
		// Without an audio socket, every packet goes to DTS. Otherwise, packets of priority 1 go
		// to the audio socket and all others go to DTS.
		if(usingAudioSocketType_ == AudioSocketType.none) {
			sendTo(kDTSSocketID, packet);
			return;
		}
		
		byte command = packet.GetCommand();
		int priority = TSocket.getCommandPriority(command, packet.GetSubCommand());
		
		if(priority==1) {
			sendTo(kAudioSocketID, packet);
			return;
		}
		
		if(command == 8) {
			sendTo(kDTSSocketID, packet);
			return;
		}
		
		sendTo(kDTSSocketID, packet);
	}
	
	public void sendToCSS(TPacket packet) {
		// Packets sent before CSS setup completes are dropped, not queued.
		if(!isCSSConnectComplete_) {
			return;
		} 
		sendTo(kCSSSocketID, packet);
	}

	/**
	 * Skips the isCSSConnectComplete_ check, so the setup packets can go out before setup is
	 * complete.
	 */
	public void sendToInitCSS(TPacket packet) {
		sendTo(kCSSSocketID, packet);
	}
	
	public void sendToDTS(TPacket packet) {
		sendTo(kDTSSocketID, packet);
	}
	
	public void doConferenceConnect() {
		if(launcherParam_ == null) {
			return;
		}
		
		Logout.i(TAG, "Connect conference - session : "+launcherParam_.sessionID()+" "+launcherParam_.sessionName()+" / dts : "+launcherParam_.dtsIP()+":"+launcherParam_.dtsPort());
	
		//먼저 임시 디렉토리에 저장되어 있는 사용하지 않는 파일을 삭제하고 접속한다.
		SharingManager.getInstance().cleanUnUseShareDocument(appContext_);
				
		mSessionInfo.sessionName = launcherParam_.sessionName();
		mSessionInfo.sessionPassword = launcherParam_.sessionPassword();

		mSessionInfo.videoType = 4;
		mSessionInfo.audioType = 1;
		
		// Set before connecting, so a failure inside connectToDTS is reported with the
		// first-connect message.
		connectStatus_ = kConnectStatusDTSConnecting;
		connectToDTS(launcherParam_.dtsIP(), launcherParam_.dtsPort());
	}
	
	public void tryDisconnect() {
		disconnectSession();
		resetSession();
		postMessage(52);
	}
	
	public void tryReconnect(int socketID) {
		disconnectSession();
		resetSession();
		
		postMessage(52);

		connectToDTS();
	}
	
	public void tryReconnect(int socketID, float waitTime) {
		// Converts seconds to milliseconds, so 5.0f becomes 5000.
		long delayMills = (long) (waitTime*1000);
		
		connectStatus_ = kConnectStatusDTSReconnecting;

		{
			HashMap<String, Object> param = new HashMap<String,Object>();
			param.put("show", true);
			param.put("message", getString(R.string.ids_app_0103));
			postMessage(51, param);
		}

		TryReconnectRunnable runnable = new TryReconnectRunnable(this, socketID);
		// Handler() binds to the calling thread's Looper, so this must run on a thread that has
		// one, such as the UI thread.
		Handler reconnectHandler = new Handler();
		reconnectHandler.postDelayed(runnable, delayMills);
	}
	
	private void tryRecoveryConnection(int socketID, int recoveryMessageCode) {
		postMessage(51, null);
		
		// Relies on the order of the status constants. Init, DTSConnecting and CSSConnecting are
		// all below DTSReconnecting and get the first-connect message.
		if(connectStatus_<kConnectStatusDTSReconnecting) {
			String ip = (socketID==kDTSSocketID)?launcherParam_.dtsIP():launcherParam_.cssIP();
			int port = (socketID==kDTSSocketID)?launcherParam_.dtsPort():launcherParam_.cssPort();
			String message = getString(R.string.ids_app_0100, ip, port);
			
			float waitTime = 5.0f;
			
			{
				HashMap<String,Object> param = new HashMap<String,Object>();
				param.put("display_message", message);
				param.put("socketID", socketID);
				param.put("wait_time", waitTime);
				postMessage(50, param);
			}
		} else if(connectStatus_==kConnectStatusDTSReconnecting||connectStatus_==kConnectStatusCSSReconnecting) {
			String ip = (socketID==kDTSSocketID)?launcherParam_.dtsIP():launcherParam_.cssIP();
			int port = (socketID==kDTSSocketID)?launcherParam_.dtsPort():launcherParam_.cssPort();
			
			String message = getString(R.string.ids_app_0102, ip, port);
			
			float waitTime = 5.0f;
			
			{
				HashMap<String,Object> param = new HashMap<String,Object>();
				param.put("display_message", message);
				param.put("socketID", socketID);
				param.put("wait_time", waitTime);
				postMessage(50, param);
			}
		} else  {
			{
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("socketID", socketID);
				param.put("wait_time", 15.0f);
				postMessage(54, param);
			}
		}
	}
	
	public void onConnectSuccess(int socketID) {
		// Only DTS and CSS are handled here. The audio socket reports through its own
		// ConnectionListener.
		if(socketID != kDTSSocketID && socketID != kCSSSocketID) {
			return;
		}
		
		if(socketID == kDTSSocketID) {
			Log.d(TAG, "DTS connect success. ["+
					launcherParam_.dtsIP()+"("+socket_[socketID].remoteIP()+"):"+launcherParam_.dtsPort()+"]");
			
			mSessionInfo.dtsIP = launcherParam_.dtsIP();
			mSessionInfo.dtsPort = launcherParam_.dtsPort();
			
			mSessionInfo.sessionName = launcherParam_.sessionName();
			mSessionInfo.sessionPassword = launcherParam_.sessionPassword();
			
			sendInitDTSSubRequestInfo();
		} else if(socketID == kCSSSocketID) {
			Log.d(TAG, "CSS connect success. ["+
					launcherParam_.cssIP()+"("+socket_[socketID].remoteIP()+"):"+launcherParam_.cssPort()+"]");
			
			mSessionInfo.cssIP = launcherParam_.cssIP();
			mSessionInfo.cssPort = launcherParam_.cssPort();
			
			sendInitCSSSubRequestInfo();
		}
	}
	
	public void onConnectFail(int socketID) {
		if(socketID != kDTSSocketID && socketID != kCSSSocketID) {
			return;
		}
		
		tryRecoveryConnection(socketID, 0);
	}
	
	public void onConnectClosed(int socketID) {
		if(socketID != kDTSSocketID && socketID != kCSSSocketID) {
			return;
		}
		
		if(socketID == kDTSSocketID) {
			disconnectSocket(kDTSSocketID);
		} else {
			disconnectSocket(kCSSSocketID);
			isCSSConnectComplete_ = false;
		}
		
		if(mSessionInfo != null && mSessionInfo.myInfo != null) {
			mSessionInfo.lastContentUserCode = mSessionInfo.userCode4CSS;
		}
		
		// After a server version check fault, a closed socket is not recovered.
		if(isServerVersionCheckFault_) {
			return;
		}
		
		// DTS is recovered only while connected or still connecting to DTS. Closes that arrive in
		// other states are ignored.
		if(socketID==kDTSSocketID && 
				(connectStatus_==kConnectStatusConnected || connectStatus_==kConnectStatusDTSReconnecting||connectStatus_==kConnectStatusDTSConnecting) ) {
			tryRecoveryConnection(socketID, 0);
		}
		if(socketID==kCSSSocketID && 
				(connectStatus_==kConnectStatusConnected || connectStatus_==kConnectStatusCSSReconnecting||connectStatus_==kConnectStatusCSSConnecting) ) {
			tryRecoveryConnection(socketID, 0);
		}
	}
	
	public boolean connectToDTS(String serverIP, int serverPort) {
		try {
			// connectSocket with a Handler overwrites the slot without closing it, so the old
			// socket is closed here first.
			disconnectSocket(kDTSSocketID);
			return connectSocket(true, kDTSSocketID, serverIP, serverPort, m_QueueRecv, handler_);
		} catch(Exception e) {
			e.printStackTrace();
			onConnectFail(kDTSSocketID);
		}
    	return false;
	}
	
	public boolean connectToDTS() {
		return connectToDTS(launcherParam_.dtsIP(), launcherParam_.dtsPort());
	}
	
	public boolean connectToCSS(String serverIP, int serverPort) {
		try {
			// Cleared first so sendToCSS drops packets until the new CSS connection finishes its
			// setup.
			isCSSConnectComplete_ = false;
	    	disconnectSocket(kCSSSocketID);
	    	
	    	// Content state is reset before reconnecting, so nothing from the previous CSS session
	    	// carries over.
	    	SharingManager.getInstance().getContentUploadManager().reset();
	    	if(SharingManager.getInstance().getContentManager()==null) {
	    		SharingManager.getInstance().setContentManager(new ContentManager());
	    	} else {
		    	SharingManager.getInstance().getContentManager().reset();
	    	}
	    	
	    	postMessage(22);
	    	
	    	return connectSocket(true, kCSSSocketID, serverIP, serverPort, m_QueueRecv, handler_);
    	} catch(Exception e) {
    		onConnectFail(kCSSSocketID);
    	}
    	return false;
	}
	
	public boolean connectToCSS() {
		return connectToCSS(launcherParam_.cssIP(), launcherParam_.cssPort());
	}
	
	public void forceShutdownCSS() {
		TSocket socket = socket_[kCSSSocketID];
		if(socket==null) return;
		
		socket.shutdown();
	}
	
	public void forceShutdownDTS() {
		TSocket socket = socket_[kDTSSocketID];
		if(socket==null) return;
		
		socket.shutdown();
	}
	
	public void disconnectSocket(int socketID) {
		if(socketID >= Main.kMaxSocket) {
			return;
		}
		
		if(socketID==kAudioSocketID) {
			// Stops the live check with the audio socket, so no signals are sent on a socket that
			// is gone.
			if(mUDPAudioLiveCheckTimer != null) {
				mUDPAudioLiveCheckTimer.cancel();
				mUDPAudioLiveCheckTimer = null;
			}
		}
		
		TSocket socket = socket_[socketID];
		if(socket != null) {
			socket.disconnect();
			socket_[socketID] = null;
		}
	}
	
	public boolean connectSocket(boolean isTCP, int socketID, String serverIP, int serverPort, BlockingQueue<ManagedByteBuffer> recvQueue, Handler recvHandler) {
		if(socketID >= kMaxSocket) {
			return false;
		}

		// Replaces socket_[socketID] without disconnecting the previous socket. Callers must call
		// disconnectSocket first.
		if(isTCP) {
			socket_[socketID] = new TCPSocket(socketID, recvQueue, recvHandler, packetProcessListener);
		} else {
			socket_[socketID] = new NIOUDPSocket(socketID, recvQueue, recvHandler, packetProcessListener, getAppContext());
		}
		Logout.i(TAG, "##UDPLOG connectSocket1() isTCP = "+isTCP+" socketID =  "+socketID+" / "+serverIP+":"+serverPort);
		return socket_[socketID].connect(serverIP, serverPort);
	}

	/**
	 * Unlike the Handler overload, this one closes any socket already in the slot.
	 */
	public boolean connectSocket(boolean isTCP, int socketID, String serverIP, int serverPort, BlockingQueue<ManagedByteBuffer> recvQueue, TSocket.ConnectionListener listener) {
		if(socketID >= kMaxSocket) {
			return false;
		}
		
		TSocket socket = socket_[socketID];
		if(socket != null) {
			socket.disconnect();
			socket_[socketID] = null;
		}
		
		if(isTCP) {
			socket_[socketID] = new TCPSocket(socketID, recvQueue, listener, packetProcessListener);
		} else {
			socket_[socketID] = new NIOUDPSocket(socketID, recvQueue, listener, packetProcessListener, getAppContext());
		}
		
		Log.i(TAG, "##UDPLOG connectSocket2() isTCP = "+isTCP+" socketID =  "+socketID+" / "+serverIP+":"+serverPort);
		return socket_[socketID].connect(serverIP, serverPort);
	}
	
	private enum AudioSocketType {
		none,
		tcp,
		udp
	}
	
	/**
	 * Not initialized, so it starts as null rather than none. Send checks only for none.
	 */
	private AudioSocketType usingAudioSocketType_;
	
	public boolean connectAudioSocket(final long userCode, final long socketKey, final boolean isTCP, int tcpPort) {
		disconnectSocket(kAudioSocketID);
		
		TSocket.ConnectionListener listener = new TSocket.ConnectionListener() {
			long userCode_ = userCode;
			long socketKey_ = socketKey;
			
			@Override
			public void onConnectSuccess(TSocket socket) {
				Log.d(TAG, "UDPLOG "+(isTCP?"TCP ":"UDP ")+"DTS(Audio) connect success. ["+
						launcherParam_.dtsIP()+"("+socket.remoteIP()+"):"+launcherParam_.dtsPort()+"]");
				if(isTCP) {
					setUsingAudioSocketType(AudioSocketType.tcp);
					sendInitDTSSubAddAudioSocket(userCode_, socketKey_);
				} else {
					setUsingAudioSocketType(AudioSocketType.udp);
					doUDPAudioLiveCheck();
					// Four UDP connect packets are sent at once, in addition to the periodic live
					// signals.
					for(int i=0 ; i<4 ; i++) {
						sendUDPConnect();
					}
				}
			}
			
			@Override
			public void onConnectFail(TSocket socket) {
				// On failure or close, the type goes back to none so that Send routes audio
				// through DTS again.
				if(socket.socketID() == kAudioSocketID) {
					setUsingAudioSocketType(AudioSocketType.none);
					disconnectSocket(kAudioSocketID);
				}
			}
			
			@Override
			public void onConnectClosed(TSocket socket) {
				if(socket.socketID() == kAudioSocketID) {
					setUsingAudioSocketType(AudioSocketType.none);
					disconnectSocket(kAudioSocketID);
				}
			}
		};
		

		// Audio goes to the same host that the DTS socket actually reached. This requires
		// socket_[kDTSSocketID] to be connected first.
		return connectSocket(isTCP, kAudioSocketID, socket_[kDTSSocketID].remoteIP(), tcpPort, m_QueueRecv, listener);
	}
	
	private void doUDPAudioLiveCheck() {
		if(mUDPAudioLiveCheckTimer != null) {
			mUDPAudioLiveCheckTimer.cancel();
			mUDPAudioLiveCheckTimer = null;
		}
		mUDPAudioLiveCheckSendCount = 0;
		mUDPAudioLiveCheckRecvCount = 0;
		
		mUDPAudioLiveCheckTimer = new Timer();
		// Runs every second after a one-second delay. Each run sends one UDP live signal, and
		// every SEND_LIVE_SIGNAL_PERIOD sends it compares how many were sent with how many were
		// answered.
		mUDPAudioLiveCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The check runs before the increment, so it fires on the run after the 20th send.
				// The first run, at count 0, is skipped.
				if(mUDPAudioLiveCheckSendCount != 0 
						&& (mUDPAudioLiveCheckSendCount % SEND_LIVE_SIGNAL_PERIOD) == 0) {
					// The number of unanswered signals out of the last window. With 20 sent and 9
					// answered, the gap of 11 reaches the limit of 10, so audio moves to TCP. With
					// 12 answered, the gap of 8 only resets both counters.
					int dropRate = Math.abs(mUDPAudioLiveCheckSendCount - mUDPAudioLiveCheckRecvCount);
					float maxDropRate = (float)mUDPAudioLiveCheckSendCount * 0.5f;
					if(dropRate >= maxDropRate && mUDPAudioLiveCheckTimer != null) {
						// UDP 패킷 유실이 평균 이상이 되었으므로 TCP에 대해 명령을 전달하여 TCP로 변경한다.
						mUDPAudioLiveCheckTimer.cancel();
						mUDPAudioLiveCheckTimer = null;
						
						sendUserSubRequestAudioDataSocketChange();
						return;
					}
					
					mUDPAudioLiveCheckSendCount = 0;
					mUDPAudioLiveCheckRecvCount = 0;
				}
				
				sendUDPConnect();			// 1초마다 전송
				mUDPAudioLiveCheckSendCount++;
			}
		}, 1000, 1000);
	}
	
	private void onNewUserConnect(TUser user) {
		// A join notice for this client's own user is ignored.
		if(mSessionInfo.userCode == user.code()) {	// from me
			return;
		}
		
		UserManager.getInstance().addUser(user);

		Main.getInstance().postMessage(18);
	}
	
	private final TSocket.PacketProcessListener packetProcessListener = new TSocket.PacketProcessListener() { 
		@Override
		public void onSocketReceive(ManagedByteBuffer aBuf) throws Exception {
			
			TPacket packet = new TPacket(aBuf);
			// Reading starts at offset 4 of the buffer.
			packet.SetReadIndex( (short) 4);
			packet.SetPacketLength2WriteIndex();
			
			try {
				byte command = packet.GetCommand();
				
				// dispatch by command code
				switch (command) {
				case 1:
					procInitDTS(packet);
					break;
				case -56:
					procInitCSS(packet);
					break;
				case 3:
					procUser(packet);
					break;
				case 6:
					procMessage(packet);
					break;
				case 5:
					ProcControl(packet);
					break;
				case 7:
					procMediaControl(packet);
					break;
				case 10:
					if(mediaDelegate_ != null) {
						mediaDelegate_.procMediaVideoFromMPS(packet);
					}
					break;
				case 11:
					if(mediaDelegate_ != null) {
						mediaDelegate_.procMediaAudioFromMPS(packet);
					}
					break;
				case 12:
					procMediaUserVolumeData(packet);
					break;
				case -54:
					procContentList(packet);
					break;
				case -55:
					procContentControl(packet);
					break;
				case 25:
					procStreamCtrl(packet);
					break;
				case 15:
					procSystem(packet);
					break;
				case 50:
					if(mediaDelegate_ != null) {
						mediaDelegate_.procStreamAudio(packet);
					}
					break;
				// A reply to a UDP live signal. It only feeds the drop check in
				// doUDPAudioLiveCheck.
				case 52:
					mUDPAudioLiveCheckRecvCount++;
					break;
				default:
					break;
				}
			} catch(InterruptedException e) {
				throw e;
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	public interface TFXSessionCtrlDelegate {
		public void onChangeAudioOnlyMode(boolean audioOnly);
		public void onChangeAuthority(long eventCode, long friendCode, long state);
		public void onChangeFreeAuthority(boolean ok);
		
		public void shouldReceiveCAMStartRequestBusy(long friend);
		
		public void onNeedUpdateViewLayout();
	}
	
	public interface TFXSessionCtrlMediaProcDelegate {
		public void procStreamAudio(TPacket packet) throws Exception;
		public void procMediaVideoFromMPS(TPacket packet) throws Exception;
		public void procMediaAudioFromMPS(TPacket packet) throws Exception;
		
		public void startMACAudioStream(byte channel, int sampleRate, byte numberChannel, byte bits);
		public void stopMACAudioStream();
		
		public int readFrameCountAndReset();
		
		public float getVrxJitter();
		
		public void shouldReceiveNoUserVoicePlayback(boolean noUserVoice);
		public void setAudioOnly(boolean audioOnly);
		public void changeAudioTransferNetwork(boolean udpNetwork);
		
		public void setEncodingInfo(EncodingInfo info);
		
		public void enableStream(boolean videoEnable, boolean audioEnable);
		public void setMACAudioVolume(float volume);
		
		public void setOriginalVideoSize(int width, int height);
	}

}
