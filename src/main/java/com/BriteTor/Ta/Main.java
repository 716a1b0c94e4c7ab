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
import com.BriteTor.Ta.Models.AudioSocketType;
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import com.BriteTor.Ta.Crypto.RSACrypto;
import com.BriteTor.Ta.Crypto.SeedXHelper;
import com.BriteTor.Ta.Crypto.SeedXHelperCSS;
import com.BriteTor.Ta.MainSingleton.CallPermissionManager;
import com.BriteTor.Ta.MainSingleton.DialogManager;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import java.util.ArrayList;
import com.BriteTor.Ta.Converters.BitsByDWORD;
import com.BriteTor.Ta.MainSingleton.AudioControllerManager;
import com.BriteTor.Ta.MainSingleton.PollingManager;
import com.BriteTor.Ta.MainSingleton.PrivateEnvVer1;
import com.BriteTor.Ta.MainSingleton.SupremacyEnvVer1;
import android.os.SystemClock;
import java.util.List;
import android.Manifest;
import androidx.core.content.ContextCompat;
import com.BriteTor.Ta.Converters.BitsByBYTE;
import com.BriteTor.Ta.Converters.BitsByWORD;
import com.BriteTor.Ta.Converters.ConvertInt;
import com.BriteTor.Ta.Converters.ConvertString;
import android.graphics.Rect;
import android.util.Size;
import com.BriteTor.Ta.MainSingleton.StatInfo;
import com.BriteTor.Ta.Threading.UiBehaviour;
import java.util.Iterator;
import java.util.Map;
import android.os.AsyncTask;
import com.BriteTor.Ta.Utils.SystemInfo;
import java.security.NoSuchAlgorithmException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.BriteTor.Ta.Network.NetworkGateway;
import com.BriteTor.Ta.Parser.JsonValueParser;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Hex;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import org.json.JSONObject;

/**
 * One instance, reached through getInstance, owns the sockets, the session state and the packet
 * handlers. The socket threads call into it through packetProcessListener, while UI code calls the
 * public send and control methods, so the same fields are touched from several threads.
 */
public class Main {
	/**
	 * Tag used for the log calls that pass TAG; many other log calls in this class pass the
	 * literal "Main" instead.
	 */
	public static final String TAG = "Main";
	
	/**
	 * Set by init to the application context; getString, getResources, the permission checks and
	 * the file paths all dereference it, so init must run before any of them.
	 */
	private Context		appContext_			= null;
	/**
	 * Stored by setActivity and handed back by getActivity; nothing else in this class reads it.
	 */
	private MainActivity	activity_			= null;
	
	/**
	 * Receives incoming media packets (commands 10, 11 and 50), stream on/off decisions and MAC
	 * audio control. Most call sites test it for null, so media handling is skipped while it is
	 * unset.
	 */
	private TFXSessionCtrlMediaProcDelegate	mediaDelegate_	= null;
	/**
	 * UI-side callbacks for authority, free-authority, layout and audio-only changes; every call
	 * site checks it for null first.
	 */
	private TFXSessionCtrlDelegate 			delegate_ 		= null;
	
	/**
	 * Final holder of the launch settings; setLauncherParam refills it, the handshake writes the
	 * assigned user code into it, and the reconnect task overwrites the DTS or CSS address in it.
	 */
	private final LauncherParameter launcherParam_ = new LauncherParameter();
	/**
	 * Session-wide state filled in by the handshake and packet handlers and read back by the send
	 * methods; it is final, so resetSession clears fields in it instead of replacing it.
	 */
	private final SessionInfo mSessionInfo = new SessionInfo();
	
	/**
	 * Target of every postMessage call and the receive handler passed to the TCP sockets built by
	 * connectToDTS and connectToCSS; while it is null all posted messages are dropped.
	 */
	private Handler handler_ = null;
	
	/**
	 * Indexed by kDTSSocketID, kCSSSocketID and kAudioSocketID; an entry is null while that
	 * connection is down, which sendTo and the shutdown methods check before use.
	 */
	private TSocket socket_[] = new TSocket[kMaxSocket];
	
	/**
	 * Slot of the main control connection; sendLiveSignal and onTimer also use the bare value 0
	 * for it.
	 */
	public static final int	kDTSSocketID		= 0;
	/**
	 * Slot of the content connection; sendInitCSSSubClientInit and onTimer use the bare value 1
	 * for it.
	 */
	public static final int	kCSSSocketID		= 1;
	/**
	 * Slot of the optional audio connection opened by connectAudioSocket; disconnectSession uses
	 * the bare value 2.
	 */
	public static final int	kAudioSocketID		= 2;
	/**
	 * Array length for socket_ and the upper bound checked by sendTo, disconnectSocket and
	 * connectSocket.
	 */
	public static final int	kMaxSocket			= 3;
	
	/**
	 * Connection progress values; their numeric order matters because tryRecoveryConnection picks
	 * its message by comparing the state with kConnectStatusDTSReconnecting.
	 */
	private static final int kConnectStatusInit				= 0;
	/**
	 * Set by doConferenceConnect before the first DTS connect; onRegisterSuccess turns 1 into 2
	 * when the CSS step follows a first connect.
	 */
	private static final int kConnectStatusDTSConnecting	= 1;
	/**
	 * Entered after registration on a first connect when CSS is in use.
	 */
	private static final int kConnectStatusCSSConnecting	= 2;
	/**
	 * Set by tryReconnect before a delayed reconnect; onRegisterSuccess turns any state other than
	 * 1 into 4.
	 */
	private static final int kConnectStatusDTSReconnecting	= 3;
	/**
	 * Entered after registration during a reconnect when CSS is in use.
	 */
	private static final int kConnectStatusCSSReconnecting	= 4;
	/**
	 * Reached when registration finishes without CSS, or when the CSS session check succeeds.
	 */
	private static final int kConnectStatusConnected 		= 5;
	
	/**
	 * Gate for sendToCSS and for the CSS live signal; set only after the CSS session check
	 * succeeds and cleared on every CSS reconnect or close.
	 */
	private boolean isCSSConnectComplete_ = false;
	/**
	 * Counts onTimer calls so the DTS live signal goes out once every 20 calls.
	 */
	private int liveSignalSendCountForDTS_ = 0;
	/**
	 * Set when a DTS or CSS server reports an unexpected version; onConnectClosed then skips
	 * recovery. Only ever set to true in this class.
	 */
	private boolean	isServerVersionCheckFault_ = false;

	/**
	 * Single receive queue handed to every socket; it holds at most 300 buffers.
	 */
	public BlockingQueue<ManagedByteBuffer> m_QueueRecv = new ArrayBlockingQueue<ManagedByteBuffer>(300);
	
	/**
	 * Holds one of the kConnectStatus values; the handshake steps and onConnectClosed read it to
	 * decide between first connect, reconnect and recovery.
	 */
	private int connectStatus_ = kConnectStatusInit;
	
	/**
	 * Repeating timer built by doUDPAudioLiveCheck; disconnectSocket for the audio slot and the
	 * drop check itself cancel it and set it to null.
	 */
	public Timer mUDPAudioLiveCheckTimer = null;
	/**
	 * Number of UDP probe packets sent since the last check window; written under the Main monitor
	 * by the timer task.
	 */
	public int mUDPAudioLiveCheckSendCount = 0;
	/**
	 * Number of probe replies (incoming command 52) counted under the Main monitor by the packet
	 * listener.
	 */
	public int mUDPAudioLiveCheckRecvCount = 0;
	/**
	 * Window length of the UDP check in timer ticks: the drop rate is judged after each 20 probes.
	 */
	public static final int SEND_LIVE_SIGNAL_PERIOD = 20;
	
	/**
	 * Holder class: the JVM creates the instance the first time MainHolder is touched, and class
	 * initialization makes that creation happen once even if several threads race.
	 */
	private static class MainHolder {
		public static final Main instance = new Main();
	}
	
	/**
	 * Returns the one shared instance; the handlers below also reach it through this call, which
	 * yields the same object as this.
	 */
	public static Main getInstance() {
		return MainHolder.instance;
	}

	/** The same instance for Kotlin callers (Main.instance). */
	public static final Main instance = MainHolder.instance;
	
	/**
	 * Null until init has run.
	 */
	public Context getAppContext() {
		return appContext_;
	}

	public MainActivity getActivity() {
		return activity_;
	}
	
	/**
	 * Resolves a string resource through the application context; throws if init has not run.
	 */
	public String getString(int id) {
		return appContext_.getString(id);
	}
	
	/**
	 * Formats a string resource with the given arguments, e.g. the recovery messages fill in an IP
	 * and port.
	 */
	public String getString(int id, Object... formatArgs) {
		return appContext_.getString(id, formatArgs);
	}
	
	public Resources getResources() {
		return appContext_.getResources();
	}
	
	/**
	 * Replaces any earlier media delegate; null switches media processing off.
	 */
	public void setMediaDelegate(TFXSessionCtrlMediaProcDelegate delegate) {
		mediaDelegate_ = delegate;
	}
	
	public TFXSessionCtrlMediaProcDelegate getMediaDelegate() {
		return mediaDelegate_;
	}
	
	public void setDelegate(TFXSessionCtrlDelegate delegate) {
		delegate_ = delegate;
	}
	
	/**
	 * Copies the launch map into the existing LauncherParameter object instead of replacing it.
	 */
	public void setLauncherParam(HashMap<String, String> param) {
		launcherParam_.set(param);
	}
	
	public LauncherParameter getLauncherParam() {
		return launcherParam_;
	}
	
	public SessionInfo getSessionInfo() {
		return mSessionInfo;
	}

	/**
	 * Synchronized on this instance; the postMessage variants read handler_ without that lock.
	 */
	public synchronized void setHandler(Handler handler) {
		handler_ = handler;
	}
	
	/**
	 * Builds a new Message each time with the type in what and obj as payload; the map-based
	 * callers pass their parameters this way.
	 */
	public void postMessage(int type, Object obj) {
		Message message = new Message();
		message.what = type;
		message.obj = obj;
        // A missing handler drops the message silently instead of queueing it.
        if( handler_ != null ) {
        	handler_.sendMessage(message);	
        } 
	}
	
	/**
	 * Packs width and height into a MsgParam so the receiver gets both in obj.
	 */
	public void postMessage(int type, int width, int height) {
		Message message = new Message();
		message.what = type;
		message.obj = new MsgParam(width, height); 
        if( handler_ != null ) {
        	handler_.sendMessage(message);	
        } 
	}
	
	/**
	 * Boxes the int as an Integer in obj, e.g. postMessage(11, 0) delivers Integer 0.
	 */
	public void postMessage(int type, int obj) {
		Message message = new Message();
		message.what = type;
		message.obj = Integer.valueOf(obj); 
        if( handler_ != null ) {
        	handler_.sendMessage(message);	
        } 
	}
	
	/**
	 * Sends an empty message carrying only the type.
	 */
	public void postMessage(int type) {
        if( handler_ != null ) {
        	handler_.sendEmptyMessage(type);
        }
	}
	
	/**
	 * Returns the live array itself, so callers see sockets as they are replaced or nulled.
	 */
	public TSocket[] getSocket() {
		return socket_;
	}
	
	/**
	 * Notifies the media delegate only when the type really changes, so repeated calls with the
	 * same value cause no network switch.
	 */
	public void setUsingAudioSocketType(AudioSocketType networkType) {
		if(usingAudioSocketType_ == networkType) {
			return;
		}
		// Send reads this value to decide whether the audio socket may carry priority traffic.
		usingAudioSocketType_ = networkType;
		if(mediaDelegate_ != null) {
			// The delegate learns only UDP versus not UDP; both TCP and None report false.
			mediaDelegate_.changeAudioTransferNetwork(networkType == AudioSocketType.Udp);
		}
	}
	
	/**
	 * New packet of the fixed TCP size with the command byte in its header; callers write the
	 * sub-command next and finish with MakePacketLength before sending.
	 */
	public TPacket CreateNewPacket(byte command) {
		TPacket packet = new TPacket(TPacket.T_PACKET_MTU);
		packet.MakeHeader(command);
		return packet;
	}
	
	/**
	 * Same as CreateNewPacket but sized to the session's packetMTU, for traffic that may travel
	 * over UDP.
	 */
	public TPacket CreateNewUDPPacket(byte command) {
		TPacket packet = new TPacket(mSessionInfo.packetMTU);
		packet.MakeHeader(command);
		return packet;
	}
	
	/**
	 * Drops the packet when the ID is out of range or that socket is not connected; nothing
	 * reports the drop to the caller.
	 */
	public void sendTo(int socketID, TPacket packet) {
		if(socketID >= Main.kMaxSocket) {
			return;
		}
		
		TSocket socket = socket_[socketID];
		if(socket == null) {
			return;
		}
		
		// Sends the packet's whole backing buffer; MakePacketLength must already have written the
		// length.
		socket.send(packet.GetBuffer());
	}
	
	/**
	 * Routes outgoing packets: while no audio socket is active everything goes to DTS; once one
	 * is, packets whose command and sub-command have priority 1 go to the audio socket.
	 */
	public void Send(TPacket packet) {
		// Before connectAudioSocket succeeds, or after it fails or closes, the type is None.
		if(usingAudioSocketType_ == AudioSocketType.None) {
			sendTo(kDTSSocketID, packet);
			return;
		}
		
		byte command = packet.GetCommand();
		// TSocket.getCommandPriority decides per command and sub-command which packets count as
		// audio traffic.
		int priority = TSocket.getCommandPriority(command, packet.GetSubCommand());
		
		// Priority-1 packets use the audio slot; sendTo drops them when that slot is null.
		if(priority==1) {
			sendTo(kAudioSocketID, packet);
			return;
		}
		
		// Command 8 and all remaining packets go to the DTS socket.
		if(command == 8) {
			sendTo(kDTSSocketID, packet);
			return;
		}
		
		sendTo(kDTSSocketID, packet);
	}
	
	/**
	 * Drops packets until the CSS session check has succeeded, so nothing but handshake traffic
	 * reaches CSS early.
	 */
	public void sendToCSS(TPacket packet) {
		if(!isCSSConnectComplete_) {
			return;
		} 
		sendTo(kCSSSocketID, packet);
	}

	/**
	 * Bypasses the isCSSConnectComplete_ gate; used only for the CSS handshake packets that must
	 * go out before that flag is set.
	 */
	public void sendToInitCSS(TPacket packet) {
		sendTo(kCSSSocketID, packet);
	}
	
	/**
	 * Sends on the DTS socket directly, skipping Send's priority routing.
	 */
	public void sendToDTS(TPacket packet) {
		sendTo(kDTSSocketID, packet);
	}
	
	/**
	 * Entry point of a session: prepares session fields from the launch settings and opens the DTS
	 * socket, whose success callback starts the handshake.
	 */
	public void doConferenceConnect() {
		// launcherParam_ is final and created with the instance, so this check never stops the
		// call.
		if(launcherParam_ == null) {
			return;
		}
		
		Logout.i(TAG, "Connect conference - session : "+launcherParam_.sessionID()+" "+launcherParam_.sessionName()+" / dts : "+launcherParam_.dtsIP()+":"+launcherParam_.dtsPort());
	
		//먼저 임시 디렉토리에 저장되어 있는 사용하지 않는 파일을 삭제하고 접속한다.
		SharingManager.getInstance().cleanUnUseShareDocument(appContext_);
				
		// Name and password are copied now and again in onConnectSuccess, so both stay current
		// after the launch settings change.
		mSessionInfo.sessionName = launcherParam_.sessionName();
		mSessionInfo.sessionPassword = launcherParam_.sessionPassword();

		// Fixed media types that sendUserSubInit later writes into the user-init packet.
		mSessionInfo.videoType = 4;
		mSessionInfo.audioType = 1;
		
		// Must be set before connecting so onConnectClosed treats a close during this attempt as
		// recoverable and onRegisterSuccess knows this is a first connect.
		connectStatus_ = kConnectStatusDTSConnecting;
		connectToDTS(launcherParam_.dtsIP(), launcherParam_.dtsPort());
	}
	
	/**
	 * Closes all sockets, clears user and session state, then posts message 52 so the UI can
	 * react.
	 */
	public void tryDisconnect() {
		disconnectSession();
		resetSession();
		postMessage(52);
	}
	
	/**
	 * Tears everything down and reconnects DTS at the address now in the launch settings; the
	 * reconnect task calls this after it may have refreshed that address.
	 */
	public void tryReconnect(int socketID) {
		disconnectSession();
		resetSession();
		
		postMessage(52);

		// Only DTS is reconnected here; CSS follows later through onRegisterSuccess.
		connectToDTS();
	}
	
	/**
	 * Schedules a delayed reconnect; e.g. waitTime 5.0 becomes 5000 ms.
	 */
	public void tryReconnect(int socketID, float waitTime) {
		long delayMills = (long) (waitTime*1000);
		
		// Marks the reconnect so later failures choose the reconnecting message and
		// onRegisterSuccess uses state 4 for the CSS step.
		connectStatus_ = kConnectStatusDTSReconnecting;

		{
			// Tells the UI through message 51 to show the reconnecting text.
			HashMap<String, Object> param = new HashMap<String,Object>();
			param.put("show", true);
			param.put("message", getString(R.string.ids_app_0103));
			postMessage(51, param);
		}

		// The runnable first asks the server-info service for a fresh address, then calls
		// tryReconnect(socketID).
		TryReconnectRunnable runnable = new TryReconnectRunnable(this, socketID);
		// new Handler() binds to the calling thread's Looper, so this method must be called on a
		// thread that has one.
		Handler reconnectHandler = new Handler();
		reconnectHandler.postDelayed(runnable, delayMills);
	}
	
	/**
	 * Chooses how the UI is told about a lost or failed connection, depending on how far the
	 * connection had progressed; recoveryMessageCode is not read.
	 */
	private void tryRecoveryConnection(int socketID, int recoveryMessageCode) {
		// Message 51 with null clears the reconnecting display first.
		postMessage(51, null);
		
		// States Init, DTSConnecting and CSSConnecting lie below 3 and take this branch, showing
		// the failure text with the server address and a 5 second wait.
		if(connectStatus_<kConnectStatusDTSReconnecting) {
			String ip = (socketID==kDTSSocketID)?launcherParam_.dtsIP():launcherParam_.cssIP();
			int port = (socketID==kDTSSocketID)?launcherParam_.dtsPort():launcherParam_.cssPort();
			String message = getString(R.string.ids_app_0100, ip, port);
			
			// The UI receives this wait in wait_time and, for message 50, the socket ID,
			// presumably to call tryReconnect(socketID, waitTime).
			float waitTime = 5.0f;
			
			{
				HashMap<String,Object> param = new HashMap<String,Object>();
				param.put("display_message", message);
				param.put("socketID", socketID);
				param.put("wait_time", waitTime);
				postMessage(50, param);
			}
		} else if(connectStatus_==kConnectStatusDTSReconnecting||connectStatus_==kConnectStatusCSSReconnecting) {
			// Reconnecting states use a different text but the same 5 second wait.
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
				// The remaining state, Connected, posts message 54 with a 15 second wait instead
				// of a text.
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("socketID", socketID);
				param.put("wait_time", 15.0f);
				postMessage(54, param);
			}
		}
	}
	
	/**
	 * Starts the protocol handshake for the socket that just connected; the audio socket uses its
	 * own listener and is ignored here.
	 */
	public void onConnectSuccess(int socketID) {
		if(socketID != kDTSSocketID && socketID != kCSSSocketID) {
			return;
		}
		
		// DTS and CSS lead to different first requests; each records the server it actually
		// reached.
		if(socketID == kDTSSocketID) {
			Log.d(TAG, "DTS connect success. ["+
					launcherParam_.dtsIP()+"("+socket_[socketID].remoteIP()+"):"+launcherParam_.dtsPort()+"]");
			
			// The connected DTS address is stored in the session so makeUserStatus can report it.
			mSessionInfo.dtsIP = launcherParam_.dtsIP();
			mSessionInfo.dtsPort = launcherParam_.dtsPort();
			
			mSessionInfo.sessionName = launcherParam_.sessionName();
			mSessionInfo.sessionPassword = launcherParam_.sessionPassword();
			
			// First DTS packet: the server answers with command 1 sub-command 2, handled by
			// procInitDTSSubResponseInfo.
			sendInitDTSSubRequestInfo();
		} else if(socketID == kCSSSocketID) {
			Log.d(TAG, "CSS connect success. ["+
					launcherParam_.cssIP()+"("+socket_[socketID].remoteIP()+"):"+launcherParam_.cssPort()+"]");
			
			mSessionInfo.cssIP = launcherParam_.cssIP();
			mSessionInfo.cssPort = launcherParam_.cssPort();
			
			// First CSS packet; the reply arrives as command -56 sub-command 3 and goes to
			// procInitCSSSubResponseInfo.
			sendInitCSSSubRequestInfo();
		}
	}
	
	/**
	 * Only DTS and CSS failures start recovery; the audio socket handles its own failures.
	 */
	public void onConnectFail(int socketID) {
		if(socketID != kDTSSocketID && socketID != kCSSSocketID) {
			return;
		}
		
		// The second argument is ignored by tryRecoveryConnection.
		tryRecoveryConnection(socketID, 0);
	}
	
	/**
	 * Releases the closed socket and, unless a version mismatch was reported, starts recovery when
	 * the connection was established or being established.
	 */
	public void onConnectClosed(int socketID) {
		if(socketID != kDTSSocketID && socketID != kCSSSocketID) {
			return;
		}
		
		// The slot is nulled so sendTo drops packets for it until a new socket is made.
		if(socketID == kDTSSocketID) {
			disconnectSocket(kDTSSocketID);
		} else {
			disconnectSocket(kCSSSocketID);
			// A closed CSS connection must redo its session check before sendToCSS passes packets
			// again.
			isCSSConnectComplete_ = false;
		}
		
		// Saves this user's CSS code so sendInitCSSSubClientInit can tell CSS this is a reconnect
		// of the same user; mSessionInfo is final and never null here.
		if(mSessionInfo != null && mSessionInfo.myInfo != null) {
			mSessionInfo.lastContentUserCode = mSessionInfo.userCode4CSS;
		}
		
		// After a version mismatch the connection is not retried; the UI was already told through
		// message 53.
		if(isServerVersionCheckFault_) {
			return;
		}
		
		// A DTS close while connecting, reconnecting or connected triggers recovery; a close
		// during the CSS phases does not.
		if(socketID==kDTSSocketID && 
				(connectStatus_==kConnectStatusConnected || connectStatus_==kConnectStatusDTSReconnecting||connectStatus_==kConnectStatusDTSConnecting) ) {
			tryRecoveryConnection(socketID, 0);
		}
		// The same rule for CSS, keyed to the CSS phases and the connected state.
		if(socketID==kCSSSocketID && 
				(connectStatus_==kConnectStatusConnected || connectStatus_==kConnectStatusCSSReconnecting||connectStatus_==kConnectStatusCSSConnecting) ) {
			tryRecoveryConnection(socketID, 0);
		}
	}
	
	/**
	 * Replaces any DTS socket with a new TCP one bound to the shared queue and handler; returns
	 * connect's result, or false after an exception.
	 */
	public boolean connectToDTS(String serverIP, int serverPort) {
		try {
			// Dropping the old socket first keeps a stale connection from delivering into the
			// shared queue.
			disconnectSocket(kDTSSocketID);
			return connectSocket(true, kDTSSocketID, serverIP, serverPort, m_QueueRecv, handler_);
		} catch(Exception e) {
			// An exception here counts as a failed connect and goes through the same recovery
			// path.
			e.printStackTrace();
			onConnectFail(kDTSSocketID);
		}
    	return false;
	}
	
	/**
	 * Reconnects with the DTS address currently in the launch settings, which the reconnect task
	 * may have updated.
	 */
	public boolean connectToDTS() {
		return connectToDTS(launcherParam_.dtsIP(), launcherParam_.dtsPort());
	}
	
	/**
	 * Resets content state and opens a fresh CSS TCP socket; returns connect's result, or false
	 * after an exception.
	 */
	public boolean connectToCSS(String serverIP, int serverPort) {
		try {
			// Cleared first so nothing goes to CSS until the new session check succeeds.
			isCSSConnectComplete_ = false;
	    	disconnectSocket(kCSSSocketID);
	    	
	    	// Pending uploads and the downloaded content list belong to the old CSS session; they
	    	// are reset, and a ContentManager is created when none exists.
	    	SharingManager.getInstance().getContentUploadManager().reset();
	    	if(SharingManager.getInstance().getContentManager()==null) {
	    		SharingManager.getInstance().setContentManager(new ContentManager());
	    	} else {
		    	SharingManager.getInstance().getContentManager().reset();
	    	}
	    	
	    	// Message 22 informs the UI that the content list is being rebuilt.
	    	postMessage(22);
	    	
	    	return connectSocket(true, kCSSSocketID, serverIP, serverPort, m_QueueRecv, handler_);
    	} catch(Exception e) {
    		// The exception itself is not logged here, only routed into recovery.
    		onConnectFail(kCSSSocketID);
    	}
    	return false;
	}
	
	public boolean connectToCSS() {
		return connectToCSS(launcherParam_.cssIP(), launcherParam_.cssPort());
	}
	
	/**
	 * Shuts the CSS socket down without nulling the slot; the socket's close callback then runs
	 * the usual onConnectClosed path.
	 */
	public void forceShutdownCSS() {
		TSocket socket = socket_[kCSSSocketID];
		if(socket==null) return;
		
		socket.shutdown();
	}
	
	/**
	 * Same for DTS.
	 */
	public void forceShutdownDTS() {
		TSocket socket = socket_[kDTSSocketID];
		if(socket==null) return;
		
		socket.shutdown();
	}
	
	/**
	 * Closes and forgets one socket; for the audio slot it also stops the UDP live check so no
	 * probes target a dead socket.
	 */
	public void disconnectSocket(int socketID) {
		if(socketID >= Main.kMaxSocket) {
			return;
		}
		
		// The live-check timer only makes sense while the audio socket exists.
		if(socketID==kAudioSocketID) {
			if(mUDPAudioLiveCheckTimer != null) {
				mUDPAudioLiveCheckTimer.cancel();
				mUDPAudioLiveCheckTimer = null;
			}
		}
		
		// A null slot means nothing to close; calling this twice is harmless.
		TSocket socket = socket_[socketID];
		if(socket != null) {
			socket.disconnect();
			socket_[socketID] = null;
		}
	}
	
	/**
	 * Creates a socket that reports connection events through the given Handler; unlike the
	 * listener overload it does not close an existing socket, so callers call disconnectSocket
	 * first.
	 */
	public boolean connectSocket(boolean isTCP, int socketID, String serverIP, int serverPort, BlockingQueue<ManagedByteBuffer> recvQueue, Handler recvHandler) {
		if(socketID >= kMaxSocket) {
			return false;
		}

		// TCP sockets take only the receive queue, handler and packet listener; UDP sockets also
		// take the application context.
		if(isTCP) {
			socket_[socketID] = new TCPSocket(socketID, recvQueue, recvHandler, packetProcessListener);
		} else {
			socket_[socketID] = new NIOUDPSocket(socketID, recvQueue, recvHandler, packetProcessListener, getAppContext());
		}
		Logout.i(TAG, "##UDPLOG connectSocket1() isTCP = "+isTCP+" socketID =  "+socketID+" / "+serverIP+":"+serverPort);
		// The socket is stored before connect, so a callback fired during connect already finds it
		// in socket_.
		return socket_[socketID].connect(serverIP, serverPort);
	}

	/**
	 * Variant used for the audio socket: events go to a ConnectionListener, and any socket already
	 * in the slot is closed first.
	 */
	public boolean connectSocket(boolean isTCP, int socketID, String serverIP, int serverPort, BlockingQueue<ManagedByteBuffer> recvQueue, TSocket.ConnectionListener listener) {
		if(socketID >= kMaxSocket) {
			return false;
		}
		
		// Disconnecting here keeps two sockets from feeding the shared queue for the same slot.
		TSocket socket = socket_[socketID];
		if(socket != null) {
			socket.disconnect();
			socket_[socketID] = null;
		}
		
		// Both socket kinds share packetProcessListener, so audio replies are decoded like any
		// other packet.
		if(isTCP) {
			socket_[socketID] = new TCPSocket(socketID, recvQueue, listener, packetProcessListener);
		} else {
			socket_[socketID] = new NIOUDPSocket(socketID, recvQueue, listener, packetProcessListener, getAppContext());
		}
		
		Log.i(TAG, "##UDPLOG connectSocket2() isTCP = "+isTCP+" socketID =  "+socketID+" / "+serverIP+":"+serverPort);
		// The return value is connect's result; failures reported later arrive through the
		// listener.
		return socket_[socketID].connect(serverIP, serverPort);
	}
	
	/**
	 * Starts as None, so audio goes through DTS until the server sets up an audio socket.
	 */
	private AudioSocketType usingAudioSocketType_ = AudioSocketType.None;
	
	/**
	 * Opens the dedicated audio connection to the DTS host on the given port; the listener
	 * switches Send's routing when the connection succeeds and back to DTS when it fails or
	 * closes.
	 */
	public boolean connectAudioSocket(final long userCode, final long socketKey, final boolean isTCP, int tcpPort) {
		// Only one audio socket exists at a time; this also stops any running UDP live check.
		disconnectSocket(kAudioSocketID);
		
		// The listener copies the user code and socket key so the TCP path can introduce itself on
		// success.
		TSocket.ConnectionListener listener = new TSocket.ConnectionListener() {
			// Fields copied from the final parameters so the anonymous listener keeps them.
			long userCode_ = userCode;
			long socketKey_ = socketKey;
			
			@Override
			public void onConnectSuccess(TSocket socket) {
				Log.d(TAG, "UDPLOG "+(isTCP?"TCP ":"UDP ")+"DTS(Audio) connect success. ["+
						launcherParam_.dtsIP()+"("+socket.remoteIP()+"):"+launcherParam_.dtsPort()+"]");
				// TCP audio introduces itself with sub-command 4 of command 1 on the new socket;
				// UDP instead starts the live check and sends four probes at once.
				if(isTCP) {
					setUsingAudioSocketType(AudioSocketType.Tcp);
					sendInitDTSSubAddAudioSocket(userCode_, socketKey_);
				} else {
					// The type must be set before probing so Send can route priority traffic to
					// the new socket.
					setUsingAudioSocketType(AudioSocketType.Udp);
					doUDPAudioLiveCheck();
					// Four probes are sent up front; they go out before the first timer tick and
					// are not counted in the send total.
					for(int i=0 ; i<4 ; i++) {
						sendUDPConnect();
					}
				}
			}
			
			@Override
			public void onConnectFail(TSocket socket) {
				// Only the audio socket reverts routing to DTS and clears its slot.
				if(socket.socketID() == kAudioSocketID) {
					setUsingAudioSocketType(AudioSocketType.None);
					disconnectSocket(kAudioSocketID);
				}
			}
			
			@Override
			public void onConnectClosed(TSocket socket) {
				if(socket.socketID() == kAudioSocketID) {
					setUsingAudioSocketType(AudioSocketType.None);
					disconnectSocket(kAudioSocketID);
				}
			}
		};
		

		// The audio socket reaches the same host as the DTS socket, so the DTS socket must already
		// be connected; only the port comes from the caller.
		return connectSocket(isTCP, kAudioSocketID, socket_[kDTSSocketID].remoteIP(), tcpPort, m_QueueRecv, listener);
	}
	
	/**
	 * Probes the UDP audio path once a second and, when too many probes go unanswered, asks the
	 * server to move audio back to TCP.
	 */
	public void doUDPAudioLiveCheck() {
		// Restarting cancels the previous timer so only one probe loop runs.
		if(mUDPAudioLiveCheckTimer != null) {
			mUDPAudioLiveCheckTimer.cancel();
			mUDPAudioLiveCheckTimer = null;
		}
		// Both counts start at zero for each new check.
		mUDPAudioLiveCheckSendCount = 0;
		mUDPAudioLiveCheckRecvCount = 0;
		
		// First run after 1000 ms, then every 1000 ms on the Timer's own thread.
		mUDPAudioLiveCheckTimer = new Timer();
		mUDPAudioLiveCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Locks on Main so the count update matches the packet listener's increment of the
				// reply count, which takes the same lock.
				synchronized (Main.this) {
				// The check runs when the send count is a nonzero multiple of 20; since the counts
				// are reset after each check, that is after every 20 probes.
				if(mUDPAudioLiveCheckSendCount != 0 
						&& (mUDPAudioLiveCheckSendCount % SEND_LIVE_SIGNAL_PERIOD) == 0) {
					// Unanswered probes; abs keeps it nonnegative if more replies are counted than
					// probes sent.
					int dropRate = Math.abs(mUDPAudioLiveCheckSendCount - mUDPAudioLiveCheckRecvCount);
					// Half of the probes sent: for 20 probes the limit is 10.0, so 10 or more
					// missing replies trigger the switch.
					float maxDropRate = (float)mUDPAudioLiveCheckSendCount * 0.5f;
					// Example: 20 sent and 8 received gives 12, which is at least 10, so the timer
					// stops and the change request goes out; 20 sent and 15 received gives 5, so
					// counting restarts.
					if(dropRate >= maxDropRate && mUDPAudioLiveCheckTimer != null) {
						// UDP 패킷 유실이 평균 이상이 되었으므로 TCP에 대해 명령을 전달하여 TCP로 변경한다.
						mUDPAudioLiveCheckTimer.cancel();
						mUDPAudioLiveCheckTimer = null;
						
						// Sent over the control path; the audio socket itself is not closed here.
						sendUserSubRequestAudioDataSocketChange();
						return;
					}
					
					// Counts restart for the next 20-probe window.
					mUDPAudioLiveCheckSendCount = 0;
					mUDPAudioLiveCheckRecvCount = 0;
				}
				
				// Each tick sends one probe and counts it after sending.
				sendUDPConnect();			// 1초마다 전송
				mUDPAudioLiveCheckSendCount++;
				}
			}
		}, 1000, 1000);
	}
	
	/**
	 * Adds a remote user to UserManager and tells the UI; packets about this user itself are
	 * ignored.
	 */
	private void onNewUserConnect(TUser user) {
		// For this user the call returns, so the own TUser is kept only in mSessionInfo.myInfo and
		// not in UserManager.
		if(mSessionInfo.userCode == user.code()) {	// from me
			return;
		}
		
		// The UI hears about user list changes through message 18.
		UserManager.getInstance().addUser(user);

		Main.getInstance().postMessage(18);
	}
	
	/**
	 * Decodes every packet the sockets deliver: positions the read index after the header, then
	 * dispatches on the command byte to the matching proc method.
	 */
	private final TSocket.PacketProcessListener packetProcessListener = new TSocket.PacketProcessListener() { 
		@Override
		public void onSocketReceive(ManagedByteBuffer aBuf) throws Exception {
			
			// Wraps the received buffer without copying it here.
			TPacket packet = new TPacket(aBuf);
			// Reading starts at offset 4, so each handler's first readByte returns its
			// sub-command; bodies start at offset 5, which is why the forwarding methods copy from
			// index 5.
			packet.SetReadIndex( (short) 4);
			// Sets the write index from the length field so the remaining-length checks see only
			// this packet's bytes.
			packet.SetPacketLength2WriteIndex();
			
			try {
				// Commands at or above 128 arrive as negative Java bytes, e.g. 0xC8 is -56.
				byte command = packet.GetCommand();
				
				// dispatch by command code
				switch (command) {
				// Command 1 carries DTS handshake replies.
				case 1:
					procInitDTS(packet);
					break;
				// (byte) 0xC8, the CSS handshake command also used by the CSS send methods.
				case -56:
					procInitCSS(packet);
					break;
				// User join, leave, session and authority traffic.
				case 3:
					procUser(packet);
					break;
				// Message traffic: chat, content, draw, polls, environment.
				case 6:
					procMessage(packet);
					break;
				// Session control settings.
				case 5:
					ProcControl(packet);
					break;
				// Camera, layout, MAC and screen share control.
				case 7:
					procMediaControl(packet);
					break;
				// Video from MPS goes straight to the media delegate.
				case 10:
					if(mediaDelegate_ != null) {
						mediaDelegate_.procMediaVideoFromMPS(packet);
					}
					break;
				// Audio from MPS goes straight to the media delegate.
				case 11:
					if(mediaDelegate_ != null) {
						mediaDelegate_.procMediaAudioFromMPS(packet);
					}
					break;
				// Speaker level reports.
				case 12:
					procMediaUserVolumeData(packet);
					break;
				// (byte) 0xCA, content list traffic.
				case -54:
					procContentList(packet);
					break;
				// (byte) 0xC9, content upload and download traffic.
				case -55:
					procContentControl(packet);
					break;
				// Stream control, currently only receiver reports.
				case 25:
					procStreamCtrl(packet);
					break;
				// System traffic, currently only network status.
				case 15:
					procSystem(packet);
					break;
				// Audio stream data goes to the media delegate.
				case 50:
					if(mediaDelegate_ != null) {
						mediaDelegate_.procStreamAudio(packet);
					}
					break;
				// Reply to a UDP probe sent by sendUDPConnect; counted for the live check.
				case 52:
					synchronized (Main.this) {
						mUDPAudioLiveCheckRecvCount++;
					}
					break;
				default:
					break;
				}
			} catch(InterruptedException e) {
				// Interruption is rethrown so the socket thread can stop; every other exception is
				// printed and the packet dropped.
				throw e;
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
	};

    /**
     * FXSessionCtrl的Delegate
     */
    public interface TFXSessionCtrlDelegate {
        /**
         * Called with the new presenter, the new moderator and the supremacy key from before the
         * change, in that order.
         */
        void onChangeAuthority(long presenter, long moderator, long supremecy);            /**< 使用者權限變更 */
        void onChangeFreeAuthority(boolean freeAuthority);          /**< 設定使用者自由權限 */
        void onNeedUpdateViewLayout();                              /**< 更新View的Layout,請client 自行實作 */
        /**
         * Called from procMessageSubCAMStartRequestBusy with the code read first from that packet.
         */
        void shouldReceiveCAMStartRequestBusy(long initiator);
        /**
         * Called by setAudioOnly with the same flag stored in SessionInfo.audioOnly.
         */
        void onChangeAudioOnlyMode(boolean isTCamera);
    }

    /**
     * Implemented by the media layer; this class feeds it received media packets, tells it when to
     * send or stop streams, and asks it for jitter during receiver reports.
     */
    public interface TFXSessionCtrlMediaProcDelegate {
        /**
         * Called with sendVideo first and sendAudio second; the camera, layout and stop handlers
         * decide the flags.
         */
        void enableStream(boolean sendVideo, boolean sendAudio);

        /**
         * Receives the source size read from a video layout packet before the layout entries are
         * processed.
         */
        void setOriginalVideoSize(int width, int height);
        void procMediaVideoFromMPS(TPacket recvPacket) throws Exception;
        void procMediaAudioFromMPS(TPacket recvPacket) throws Exception;
        void procStreamAudio(TPacket recvPacket) throws Exception;

        /**
         * Read by procReceiverReport and stored in StatInfo as the receive jitter.
         */
        float getVrxJitter();

        /**
         * True only when the new audio socket type is UDP.
         */
        void changeAudioTransferNetwork(boolean useUdp);

        /**
         * Receives codec, sample rate, sample size and channel count taken from a MAC start
         * packet.
         */
        void startMACAudioStream(byte audioCodec, int samplesPerSec, byte bitsPerSample, byte channels);

        void stopMACAudioStream();

        void setMACAudioVolume(float mixVolume);

        void setEncodingInfo(EncodingInfo encInfo);

        int readFrameCountAndReset();
        void setAudioOnly(boolean bAudioOnly);

        /**
         * Receives the no-user-voice flag from the MPS environment packet and from control
         * sub-command 16.
         */
        void shouldReceiveNoUserVoicePlayback(boolean bNoUserVoiceBit);
    }

    /**
     * Runs when the server announces this user: stores the own TUser, marks MPS ready, sends media
     * info, then moves on to CSS or finishes the connection.
     */
    private void onRegisterSuccess(TUser aMyUser) {
        Log.d("Main", "Register Success My ID " + mSessionInfo.userID);
        // myInfo non-null also tells the session-init and CSS-init senders that any later init is
        // a reconnect.
        mSessionInfo.myInfo = aMyUser;
        mSessionInfo.isMPSReady = true;
        // Echoes the encoding profiles received in procUserSubSuccessInDTS.
        sendUserSubMediaInfoAndMulticastGroup();

        // With CSS in use, the state moves from DTS to CSS phase and the CSS socket is opened;
        // without it the session counts as fully connected.
        if (SharingManager.getInstance().getUseCSS()) {
            // 1 (first DTS connect) becomes 2 (first CSS connect); any other state becomes 4 (CSS
            // reconnecting).
            connectStatus_ = connectStatus_ == 1 ? 2 : 4;
            connectToCSS();
        } else {
            // 5 is kConnectStatusConnected; message 51 with null clears the reconnecting display.
            connectStatus_ = 5;
            postMessage(51, null);
        }
    }
    /**
     * Keeps the activity reference returned by getActivity.
     */
    public void setActivity(MainActivity aActivity){
        activity_ = aActivity;
    }
    /**
     * Removes a departed user and undoes every role or share that user held: moderator, presenter,
     * file sender, MAC or screen share, network monitor and pending call requests.
     */
    private void onDisconnectUser(long aUserCode) {
        TUser targetUser = UserManager.getInstance().getUser(aUserCode);
        if (targetUser == null) {
            return;
        }

        // The user leaves both the user list and the on-air map.
        UserManager.getInstance().removeUser(targetUser);
		UserManager.getInstance().removeOnAirMap(targetUser.code());

        // A departed file sender frees the file-send slot.
        if (mSessionInfo.fileSender == targetUser.code()) {
			mSessionInfo.fileSender = 0;
        }

        // When the moderator leaves and authority is not free, this client asks to become
        // moderator itself if UserManager allows it.
        if (mSessionInfo.isModerator(targetUser.code())) {
			mSessionInfo.moderator = 0;
			// Operation 1 is the same value doAcceptCall sends for a moderator request.
			if(!mSessionInfo.isFreeAuthority && UserManager.getInstance().canProcessAuth(0L)){
				sendUserSubAuthorityRequest(mSessionInfo.userCode, (byte) 1);
			}
        }

        // A departed presenter leaves the role empty; no replacement is requested.
        if (mSessionInfo.isPresenter(targetUser.code())) {
			mSessionInfo.presenter = 0;
        }


        // Tracks whether the departed user was sharing, so the UI is refreshed only in that case.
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
        // The UI gets start and noVideo from the remaining camera state, and MAC audio playback
        // stops whichever share ended.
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

        // When no remote user still monitors network status, the server is told to stop (value 0).
        UserManager.getInstance().removeNetStatusMonitorUser(targetUser);
        // The list may be null after resetSession, which counts as empty.
        if (UserManager.getInstance().mNetStatusMonitorUser == null || UserManager.getInstance().mNetStatusMonitorUser.size() == 0) {
            sendSystemSubNetStatus((byte) 0);
        }

        boolean showDisplayMessage = false;
        int CallPermissionCount = 0;
        // Pending call requests from the departed user are dropped; the returned count says
        // whether any existed.
        CallPermissionCount = CallPermissionManager.getInstance().removePermissionCallByUser(targetUser);
        if (CallPermissionCount != 0) {
            showDisplayMessage = true;
        }
        // Message 26 carries TRUE when requests were removed and FALSE otherwise, so the UI can
        // refresh its request list.
        if (showDisplayMessage) {
            postMessage(26, Boolean.TRUE);
        } else {
            postMessage(26, Boolean.FALSE);
        }
    }

    /**
     * A DTS server leaving takes all of its users with it; each goes through onDisconnectUser.
     */
    private void onDisconnectDTS(long aDTSID) {
		ArrayList<Long> tempUserList = UserManager.getInstance().getUserOnDTS(aDTSID);

        // getUserOnDTS returns its own list, so removing users while looping does not disturb the
        // iteration.
        for(int i = 0; i < tempUserList.size(); i++) {
            onDisconnectUser(tempUserList.get(i));
        }
    }

    /**
     * Closes all sockets, the audio one first so Send stops routing to it before DTS goes away.
     */
    public void disconnectSession() {
        // Closing the audio slot also stops the UDP live check.
        disconnectSocket(2);
        setUsingAudioSocketType(AudioSocketType.None);
		disconnectSocket(0);
        disconnectSocket(1);
        isCSSConnectComplete_ = false;
    }

    /**
     * Full teardown when the session screen ends: drops content state, closes the sockets, clears
     * dialogs, users and session fields, and removes pending call requests.
     */
    public void onFinish(){
        // Upload state is reset and the ContentManager discarded; connectToCSS creates a new one
        // when needed.
        SharingManager.getInstance().getContentUploadManager().reset();
        if(SharingManager.getInstance().getContentManager() != null){
            SharingManager.getInstance().getContentManager().reset();
            SharingManager.getInstance().setContentManager(null);
        }
        // Sockets close before the user maps are cleared so no handler repopulates them
        // afterwards.
        disconnectSession();

        // Dialog state is cleared while the user map is cleared here and again inside
        // resetSession.
        DialogManager.getInstance().OnFinish();
		UserManager.getInstance().mUserMap.clear();
        if(mSessionInfo != null) {
            resetSession();
        }
        CallPermissionManager.getInstance().removeAllPermissionCall();
    }


    /**
     * Periodic keep-alive: each connected socket that wants live signals gets one, but DTS only
     * every 20 calls and CSS only after its session check.
     */
    public void onTimer() {
        try {
            // The counter grows on every call and is reset only after a DTS signal is sent, so
            // with one call per second DTS gets a signal every 20 seconds.
            liveSignalSendCountForDTS_++;
            boolean aEnableReset = false;
			// Null slots are skipped so missing connections cost nothing.
			for (TSocket aSocket : socket_) {
				if (aSocket == null) continue;
				// Each socket decides for itself whether it needs keep-alive traffic.
				if (!aSocket.needSendLiveSignal()) continue;
				if( aSocket.isConnected()) {
					// DTS socket: live signal only every 20 ticks
					if(aSocket.socketID() == 0){
						if (liveSignalSendCountForDTS_ < 20) {
							continue;
						}
						// Reset after the loop so other sockets in the same call still see the
						// count.
						aEnableReset = true;
					}
                    // CSS socket: only after the CSS connection is complete
                    else if(aSocket.socketID() == 1){
                        // Before the CSS session check succeeds sendToCSS would drop the signal
                        // anyway.
                        if (false == isCSSConnectComplete_) {
                            continue;
                        }
                    }
					// sendLiveSignal sends only for IDs 0 and 1; for any other ID it builds the
					// packet and sends nothing.
					sendLiveSignal(aSocket.socketID());
				}
			}
			// Restart the 20-call window after a DTS signal.
			if ( aEnableReset ) {
				liveSignalSendCountForDTS_ = 0;
			}
        } catch (Exception e) {

        }
    }

    /**
     * Grants a pending call request from the request list; only the supremacy user acts, and a
     * request is ignored when the user is gone, a VoIP user, not a normal user, or already holds
     * what was asked for.
     */
    public void doAcceptCall(CallPermissionItem aCallPermissionItem) {

		if(aCallPermissionItem == null) {
			return;
		}
		
		// Only the supremacy user may grant requests; other clients return at once.
		if ( !mSessionInfo.isSupremacyUser() ) {
			return;
		}
		
		// The request is matched to a user by its request ID.
		TUser aUser = UserManager.getInstance().getUser(aCallPermissionItem.mlRequestID);
		if(aUser == null) {
			return;
		}
		// VoIP and non-normal users cannot be granted anything here.
		if(aUser.isVoIPUser()) {
			return;
		}
		if(!aUser.isNormalUser()){
			return;
		}
    
    	/* Moderator, Presenter에 등록되어 있는 유저의 경우 그 요청을 접수할 필요가 없다 */ 
    	if ( (int) aCallPermissionItem.mlType == 0 ) {
    		// Type 0 asks for camera: the grant goes out as a CAM supremacy start (type 1) from
    		// this user to the requester, unless this client lacks share control and the request
    		// is its own.
    		if(!mSessionInfo.enableShareControl(0L) && aCallPermissionItem.mlRequestID == mSessionInfo.myCode()){
				return;
			}
			// dwCAM -1 is passed through unchanged; bType 1 also appends the extra byte 2 in
			// sendMediaControlSubCAMSupremacy.
			sendMediaControlSubCAMSupremacy(aCallPermissionItem.mlRequestID, mSessionInfo.myCode(), (byte) 1, -1L);
    	} else if ((int) aCallPermissionItem.mlType == 1) { 
    		// Type 1 asks for moderator; a user who already is moderator gets nothing.
    		if (mSessionInfo.isModerator(aCallPermissionItem.mlRequestID)) {
				return;
            } else {
                // Authority operation 1 is sent with the requester's code.
                sendUserSubAuthorityRequest(aCallPermissionItem.mlRequestID, (byte) 1);
            }
    	} else if ((int) aCallPermissionItem.mlType == 2) { 
    		// Type 2 asks for presenter, sent as authority operation 2.
    		if (mSessionInfo.isPresenter(aCallPermissionItem.mlRequestID)) {
				return;
            } else {
                sendUserSubAuthorityRequest(aCallPermissionItem.mlRequestID, (byte) 2);
            }
    	}
		else if ((int) aCallPermissionItem.mlType == 4) {
            // Type 4 asks for drawing: this client needs share control, and the requester must
            // have neither share control nor drawing yet.
            if(!mSessionInfo.enableShareControl(0L)){
            	return;
            }
            if(mSessionInfo.enableShareControl(aCallPermissionItem.mlRequestID)){
				return;
            }

            if(aUser.enableDraw()) {
                return;
            }
            // The local flag is set first so the user list reflects the grant before the server
            // echoes it.
            aUser.setEnableDraw(true);
			// Target 0 sends the draw-enable message to everyone, naming the requester as the user
			// concerned.
			sendMessageSubSetDrawEnable(0L, aCallPermissionItem.mlRequestID, true);
        }
    	
    }
    
    /**
     * Must be called before any resource lookup, permission check or file path in this class,
     * since those use appContext_.
     */
    public void init(Context context) {

		// The application context is stored rather than the given one, so no activity is held by
		// the shared instance.
		appContext_ = context.getApplicationContext();
		UserManager.getInstance().setDisplayUserVideoCount(0);
    }

    /**
     * Clears per-session user and role state after a disconnect; the socket objects are not
     * touched.
     */
    public void resetSession(){
		// Each collection is cleared under its own lock so threads that lock the same collections
		// do not see it half-cleared.
		synchronized (UserManager.getInstance().mUserMap){
			if(UserManager.getInstance().mUserMap != null){
				UserManager.getInstance().mUserMap.clear();
			}
		}
        // Setting the list to null makes later empty checks treat it as empty;
        // addNetStatusMonitorUser must cope with null.
        if(UserManager.getInstance().mNetStatusMonitorUser != null){
            UserManager.getInstance().mNetStatusMonitorUser.clear();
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
        // Resets the record of which content is open in each view.
        SharingManager.getInstance().initOpenContent();
        if(mSessionInfo != null){
            if(mSessionInfo.myInfo != null){
                mSessionInfo.myInfo.clearInfo();
            }
            // Roles are cleared so the next authority packet counts as a change.
            mSessionInfo.moderator = 0;
            mSessionInfo.presenter = 0;
            mSessionInfo.isMPSReady = false;
        }

        // Message 80 with false tells the UI the own camera is off.
        postMessage(80, Boolean.valueOf(false));
    }

    /**
     * Applies the session-wide mute-all flag to this user and tells the UI through message 42 when
     * anything visible changed.
     */
    public void setMicMuteAll(boolean aMicMuteAll){
        boolean old_mute_all = mSessionInfo.micMuteAll;
        mSessionInfo.micMuteAll = aMicMuteAll;
        if( mSessionInfo.myInfo != null ) {
            int tOldMuteState = mSessionInfo.myInfo.getMicMuteRaw();
            // A user with share control is never muted by mute-all; others follow the session
            // flag.
            if(mSessionInfo.enableShareControl(0L)){
            	mSessionInfo.myInfo.setMicMuteAll(false);
			}else{
            	mSessionInfo.myInfo.setMicMuteAll(aMicMuteAll);
			}
            // Example: a share-control user sees its own raw state unchanged when mute-all
            // toggles, so the second condition is what still triggers the UI refresh.
            if( tOldMuteState != mSessionInfo.myInfo.getMicMuteRaw()
            		|| (mSessionInfo.enableShareControl(0L) && old_mute_all != aMicMuteAll)){
                Logout.d("Main", "[MUTE DEBUG] mute state change : " + tOldMuteState + " -> " + mSessionInfo.myInfo.getMicMuteRaw());
                Logout.d("Main", "[MUTE DEBUG] mute all state change : " + old_mute_all + " -> " + mSessionInfo.myInfo.getMicMuteAll());
                Main.getInstance().postMessage(42);
            }
        }
    }

    /**
     * Stores audio-only mode and tells both delegates; the media delegate adjusts the streams, the
     * session delegate the layout.
     */
    public void setAudioOnly(boolean aAudioOnly) {
		mSessionInfo.audioOnly = aAudioOnly;
		if(mediaDelegate_!=null){
            mediaDelegate_.setAudioOnly(aAudioOnly);
        }
        if(delegate_ != null){
            delegate_.onChangeAudioOnlyMode(aAudioOnly);
        }
    }



    /**
     * Drawing goes to DTS for the other users; only the supremacy user also stores it on CSS so it
     * persists with the content.
     */
    public void sendMessageSubContentsDrawData(long aToUserCode, byte aMode, long aContentID, long aFileID, TFDraw aDraw) {
        sendMessageSubContentsDrawDataToDTS(aToUserCode, aMode, aContentID, aFileID, aDraw);
        if (!mSessionInfo.isSupremacyUser()){
            return;
        }
        sendMessageSubContentsDrawDataToCSS(aContentID, aFileID, aDraw);
    }

    /**
     * Clearing goes to DTS always; CSS is cleared only for a clear aimed at everyone (target 0).
     */
    public void sendMessageSubContentsDrawClear(long aToUserCode, byte aMode, long aContentID, long aFileID) {
        sendMessageSubContentsDrawClearToDTS(aToUserCode, aMode);
        // A nonzero target means a private clear that must not wipe the stored annotation.
        if(aToUserCode != 0L) {
            return;
        }
        
        sendMessageSubContentsDrawClearToCSS(aContentID, aFileID);
    }
    
    /**
     * Clears the drawing on whatever is open in view 1, for everyone; without CSS there is no
     * stored annotation to clear.
     */
    public void eraseAllAnnotation(){
    	if( !SharingManager.getInstance().getUseCSS() ) {
			return;
		}
        // View 1 is the view that the content open and rotate handlers track.
        SharingManager.OpenContentInfo aOpenContentInfo = SharingManager.getInstance().getOpenContent(1);
        if (aOpenContentInfo == null) {
            return;
        }
        sendMessageSubContentsDrawClear(0L, (byte) 1, aOpenContentInfo.contentID, aOpenContentInfo.fileID);
    }

    /**
     * Keep-alive packet: command 16 with a zero byte.
     */
    public void sendLiveSignal(int aSocketID) {
        TPacket tPacket = Main.getInstance().CreateNewPacket((byte) 16);
        tPacket.write((byte) 0);
        tPacket.MakePacketLength();

		// ID 0 goes through Send, which picks the socket by command priority; ID 1 goes through
		// the CSS gate.
		if(aSocketID == 0) {
			Send(tPacket);
        } else if(aSocketID == 1){
            sendToCSS(tPacket);
        }

    }

    /**
     * Computes a new video layout from a relative step or a special value and asks the server to
     * apply it; the local layout changes only when the server's set-layout message comes back.
     */
    public void changeVideoLayout(int aType) {
    	// Audio-only sessions and users without share control cannot change the layout.
    	if(mSessionInfo.audioOnly) return;

        if(!mSessionInfo.enableShareControl(0L)) return;
		int aLayout;
		// 0 restores the layout saved when layout 51 was entered.
		if(aType == 0){
            aLayout = (int) mSessionInfo.videoLayoutBefore;
        }else if(aType == 51){
            mSessionInfo.videoLayoutBefore = mSessionInfo.videoLayout;
            aLayout = 51;
        } else {
            // From layout 101, a step of 1 wraps to 0 and any other step to 4.
            if(mSessionInfo.videoLayout == 101L){
                if(aType == 1){
                    aLayout = 0;
                }else{
                    aLayout = 4;
                }
            }else {
                // Example: layout 3 with step 1 gives 4; layout 4 with step 1 gives 5, which is
                // outside 0 to 4 and becomes 101, so stepping passes through 101 between 4 and 0.
                aLayout = (int) (mSessionInfo.videoLayout + aType);

				if (aLayout < 0 || aLayout > 4) {
					aLayout = 101;
				}
            }
        }
        Logout.d("Main", "[VRMODE] changeVideoLayout() = " + aLayout);
		// Sent with the session code as sender and this user's code as target.
		sendMediaControlSubSetLayout(mSessionInfo.sessionCode, mSessionInfo.myCode(), (byte) aLayout);
    }

    /**
     * Builds the text report returned to a user who asked for this client's status; myInfo must be
     * set, since its fields are read directly.
     */
    private String makeUserStatus() {
        StringBuilder status = new StringBuilder();
        status.append("\r\n[INFORMATION]\r\n");
        status.append("Session Code\t: " + mSessionInfo.sessionCode + " (" + mSessionInfo.sessionName + ")\r\n");
        // Reports both the local IP of the DTS socket and the remote IP the server sent back.
        status.append("My Info\t\t: " + mSessionInfo.myID() + "("
                + mSessionInfo.myName() + ") - " + "Local IP:" + mSessionInfo.localIP + "(Remote IP:" + mSessionInfo.remoteIP + ")" + " - " + "Primary Spk : " + ((mSessionInfo.myInfo.fixedOnAir() ? "1" : "0")) + "\r\n");

        status.append("DTS\t\t: " + mSessionInfo.dtsIP + ":" + mSessionInfo.dtsPort + "\r\n");
        status.append("MPS\t\t: " + mSessionInfo.mpsIP + ":" + mSessionInfo.mpsPort + "\r\n");
        status.append("CSS\t\t: " + mSessionInfo.cssIP + ":" + mSessionInfo.cssPort +  "\r\n");

        // A missing package entry only leaves the version line out.
        try {
            PackageInfo info = this.appContext_.getPackageManager().getPackageInfo(this.appContext_.getPackageName(), 0);
            status.append("Version\t\t: " + info.versionName + "." + info.versionCode + " (android)" + "\r\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String func = "";
        // Each set bit of userFunc adds a label; e.g. 0x45 (bits 0x1, 0x4 and 0x40) gives
        // "CTRL/Audio/Chat", and without bit 0x1 the text starts with a slash, e.g. 0x6 gives
        // "/Video/Audio".
        long userFunc = mSessionInfo.myInfo.userFunc();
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
        // The functions line closes the report; sendMessageSubShowUserStatus encrypts it before
        // sending.
        status.append("User Function\t: " + func + "\r\n");
        return status.toString();
    }

    /**
     * One line with brand, model and OS release, sent along with the status report on request type
     * 3.
     */
    private String makeDeviceInfo() {
        String deviceInfo = "";
        String os_version = "Device Info : " + Build.BRAND + " " + Build.MODEL + " / OS Version : " + Build.VERSION.RELEASE + "\r\n";
        deviceInfo += os_version;
        return deviceInfo;
    }


    /**
     * Command 1 replies; only sub-command 2 is handled.
     */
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

    /**
     * Checks the DTS version, remembers the server socket key and, for server type 3, continues
     * with session init.
     */
    private void procInitDTSSubResponseInfo(TPacket aPacket) throws Exception {

        long aVersion = aPacket.readDWORD();

        long aPrecheck = aPacket.readDWORD();
        byte tServerType = aPacket.readByte();
        // Address fields are best effort: a read failure or missing socket leaves them unset but
        // the handshake goes on.
        try {
            
            mSessionInfo.remoteIP = aPacket.readInAddrV4();
            mSessionInfo.localIP  = socket_[0].localIP();
            
        } catch (Exception e) {

        }
        // A version mismatch stops the handshake, marks the fault so onConnectClosed does not
        // retry, and tells the UI with message 53.
        if (aVersion != T.DTS_SERVER_VERSION) {
            isServerVersionCheckFault_ = true;
            postMessage(53, null);
            return;
        }
        // This key is sent back in session init and checked against TCP audio socket requests.
        mSessionInfo.DTSServerSocketKey = aPrecheck;

        // Only server type 3 continues the handshake from here.
        if (tServerType == 3) {
            sendUserSubSessionInit();
        }
    }

    /**
     * Command 3 replies, dispatched by sub-command.
     */
    private void procUser(TPacket aPacket) throws Exception {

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

    /**
     * Session ready: the server assigns this user's code, then the session fields are copied from
     * the launch settings and the key exchange starts.
     */
    private void procUserSubSessionReady(TPacket aPacket) throws Exception {
        // The code is stored in the launch settings, where the key request and media info packets
        // read it.
        launcherParam_.setUserCode(aPacket.readDWORD());
        mSessionInfo.externalCode = launcherParam_.externalID();
        mSessionInfo.sessionCode  = launcherParam_.sessionID();
        // With breakouts, CSS uses the main session's ID instead of this session's ID.
        mSessionInfo.cssSessionCode = BreakoutProtocol.isBreakoutEnable() ? launcherParam_.mainSessionID() : launcherParam_.sessionID();
        mSessionInfo.userID       = launcherParam_.userID();
        mSessionInfo.displayName  = launcherParam_.userName();
    	// Remembered so sendUserSubSessionInit can announce a reconnect with this code.
    	mSessionInfo.lastUserCode = launcherParam_.userCode();
        mSessionInfo.host         = launcherParam_.creatorID();
        Log.d("Main", " creator = " + mSessionInfo.host) ;

        // Next step: send this client's RSA public key.
        sendUserSubSessionKeyRequest();
    }

    /**
     * Decrypts the session key the server sent with this client's RSA key and initializes the
     * SeedX helpers; the strings in the user init packet depend on that.
     */
    private void procUserSubSessionKeyResponse(TPacket aPacket) throws Exception {

        // Two 4-byte fields are skipped before the key length.
        aPacket.skipRead(4);
        aPacket.skipRead(4);
        int aSessionKeyLength = aPacket.readWORD();
        // A zero length ends the handshake here; nothing more is sent.
        if (aSessionKeyLength == 0) {
            Logout.e("Main", "[SessionKey] Main::ProcUserSubSessionKeyResponse() sessionKeyLength : " + aSessionKeyLength);
            return;
        }
        byte[] aSessionKey = new byte[aSessionKeyLength];

        if (false == aPacket.Read(aSessionKey, aSessionKeyLength)) {
            Logout.e("Main", "[SessionKey] Main::ProcUserSubSessionKeyResponse() read fail." );
            return;
        }
        // Byte order is reversed before RSA decoding.
        RSACrypto.ReverseMemory(aSessionKey);
		byte[] aDecodingSessionKey = RSACrypto.Decoding(aSessionKey);
		Logout.d("Main", "[SessionKey] procUserSubSessionKeyResponse() sessionKey = " + aDecodingSessionKey.length);
		// From here on, encrypted string fields on DTS use this key.
		SeedXHelper.INSTANCE.init(aDecodingSessionKey);
        // Without breakouts CSS shares the DTS key; with breakouts CSS gets its own through
        // procInitCSSSubSessionKeyResponse.
        if(!BreakoutProtocol.isBreakoutEnable()){
            SeedXHelperCSS.INSTANCE.init(aDecodingSessionKey);
        }
        // Must come after the SeedX init because it writes encrypted strings.
        sendUserSubInit();
    }

    /**
     * Login accepted: stores the final user code, the fixed on-air limit and two encoding
     * profiles, then sends the first CSS request.
     */
    private void procUserSubSuccessInDTS(TPacket packet) throws Exception {
        long supplyUserCode = packet.readDWORD();
        mSessionInfo.userCode = supplyUserCode;
        // readInt, not readDWORD, is used for this count.
        mSessionInfo.maxFixedUserCount = packet.readInt();
        Log.i("Main", "Main::ProcUserSubSuccessInDTS() mSessionInfo.userCode : " + mSessionInfo.userCode);

        // Each profile is five WORDs in wire order width, height, bit rate, key frame, frames per
        // second; the short cast turns values above 32767 negative.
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
        // Sent through sendToInitCSS; if the CSS socket is not open yet, sendTo drops it.
        sendInitCSSSubRequestInfo();
    }

    /**
     * New user announcement; an announcement of this user completes registration.
     */
    private void procUserSubNewUser(TPacket packet) throws Exception {
        packet.skipRead(4);

        long userCode = packet.readDWORD();
        Log.d("Main", "procUserSubNewUser() new user = " + userCode + " my code = " + mSessionInfo.userCode);
        // The third argument is false only for the own user.
        TUser user = TUser.create(userCode, packet, userCode != mSessionInfo.userCode);
        // For the own user, registration runs first; onNewUserConnect then returns at once because
        // the code matches.
        if (userCode == mSessionInfo.userCode) {
            onRegisterSuccess(user);
            // Message 1002 follows only for the own announcement.
            onNewUserConnect(user);
            getInstance().postMessage(1002);
        } else {
            onNewUserConnect(user);
        }
    }

    /**
     * Bulk list of users already present; each entry is added and announced to the UI separately.
     */
    private void procUserSubExistUser2(TPacket packet) throws Exception {
        packet.readDWORD();
        // The count is a signed byte, so a value above 127 is negative and the loop does not run.
        int count = packet.readByte();
        for (int i = 0; i < count; ++i) {
            // Each entry starts with its length; a zero length ends the whole list.
            int lengthToEnd = packet.readWORD();
            if( lengthToEnd <= 0 )
                return;

            long userCode = packet.readDWORD();

            // Existing users are never the own user, so the third argument is true.
            TUser user = TUser.create(userCode, packet, true);
            UserManager.getInstance().addUser(user);
            getInstance().postMessage(18);
        }
    }

    /**
     * Disconnect list: when the packet's session code matches, every following DWORD is a departed
     * user's code.
     */
    private void procUserSubDisconnect(TPacket packet) throws Exception {
        packet.skipRead(4);

        long socketKey = packet.readDWORD(); // DTS Control Socket
        // Packets for another session are ignored.
        if( socketKey != mSessionInfo.sessionCode)
            return;

        // The loop ends when a read or a handler throws; reaching the end of the packet is how the
        // list ends.
        while(true) {
            try {
                onDisconnectUser(packet.readDWORD());
            } catch( Exception e) {
                break;
            }
        }
    }

    /**
     * A whole DTS server left; all users on it are removed.
     */
    private void procUserSubDisconnectOnDTS(TPacket packet) throws Exception {
        packet.skipRead(4);

        long sessionCode = packet.readDWORD(); // DTS Control Socket
        // The DTS server key is 64 bits wide, unlike the 32-bit codes.
        long socketKey = packet.readPtr64(); // DTS Socket

        // Only the current session is affected.
        if( sessionCode != mSessionInfo.sessionCode)
            return;

        onDisconnectDTS(socketKey);
    }

    /**
     * Marks this client as a represent client; the packet body is not read.
     */
    private void procUserSubRC(TPacket packet) throws Exception {
        mSessionInfo.representClient = true;
    }

    /**
     * Applies new moderator and presenter codes, revokes file sending that lost its authority,
     * hands the supremacy role to or from this client, and tells the UI and delegate.
     */
    private void procUserSubAuthorityInfo(TPacket packet) throws Exception {
        packet.skipRead(4);

        packet.skipRead(4);  // profile key

        long newModerator = packet.readDWORD(); // 管理者
        long newPresenter = packet.readDWORD(); // presenter
        // Read before the update so a change of supremacy can be detected.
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
        // Only a real change of role can invalidate the file sender.
        if (bAuthorityChange) {

            // If the current file sender lost share control, sending stops; when that is this
            // client it also announces the stop.
            if (!mSessionInfo.enableShareControl(mSessionInfo.fileSender)) {
                if (mSessionInfo.fileSender == mSessionInfo.userCode) {
                    sendMessageSubFileSend((byte) 1, 0L);
                }
                mSessionInfo.fileSender = 0;
            }
        }

        // Chat permission depends on share control, which may just have changed.
        postMessage(4, isChatEnabled());

        // Recomputed after moderator and presenter were updated.
        long newSupremacyUserKey = mSessionInfo.supremacyUserKey();

        // 新權限為自身時，將自身環境資訊發送給其它使用者
        if (mSessionInfo.userCode == newSupremacyUserKey){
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
        // The delegate receives presenter, moderator and the previous supremacy key.
        if (delegate_ != null)
            delegate_.onChangeAuthority(newPresenter, newModerator, oldSupremacy);
    }

    /**
     * A user changed to a normal user: this client updates itself, other users are re-created from
     * the packet and added again.
     */
    private void procUserSubChangeNormalUser(TPacket packet) throws Exception {
        packet.skipRead(4);

        long userCode = packet.readDWORD();
        // The own user changes in place because it is not kept in UserManager.
        if (userCode == mSessionInfo.userCode)
            mSessionInfo.myInfo.changeNormalUser();
        else
            onNewUserConnect(TUser.create(userCode, packet, true));
    }


    /**
     * Server asks for a TCP audio socket; both the user code and the server socket key must match.
     */
    private void procUserSubRequestAudioDataSocket(TPacket packet) throws Exception {
        long userKey = packet.readDWORD();
        long serverSocketKey = packet.readDWORD();
        if (userKey != mSessionInfo.userCode)
            return;

        // The key must equal the one stored from the DTS info reply.
        if (serverSocketKey != mSessionInfo.DTSServerSocketKey )
            return;

        // TCP audio uses the DTS port.
        connectAudioSocket(userKey, serverSocketKey, true, launcherParam_.dtsPort());
    }

    /**
     * Server asks for a UDP audio socket on a given port; only the user code is checked.
     */
    private void procUserSubRequestAudioDataUDPSocket(TPacket packet) throws Exception {
        long userKey = packet.readDWORD();
        int port = packet.readWORD();
        long serverSocketKey = packet.readPtr64();

        if (userKey != mSessionInfo.userCode)
            return;

        // The 64-bit server key is passed along but unused on the UDP path of connectAudioSocket.
        connectAudioSocket(userKey, serverSocketKey, false, port);
    }

    /**
     * Command 6 messages, dispatched by sub-command; several simply forward to CSS or to the
     * breakout handlers.
     */
    private void procMessage(TPacket packet) throws Exception {
        int subProtocol = packet.readByte();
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
            // Sub-commands 14 and 52 both go to the rotate-all handler.
            case 14:
            case 52: procMessageSubContentsRotateAll(packet); break;
            case 42: procMessageSubContentsRotateAllRequestForTomms(packet); break;
            case 51: procMessageSubContentsRotateAllResponse(packet); break;
            case 53: procMessageSubContentsRotateAllNotifyRequest(packet); break;
            case 70: procMessageSubCAMStartRequestBusy(packet); break;
            // Sub-commands 40 and 41 are forwarded unchanged to CSS, but only by the CSS reporter.
            case 40:
            case 41:
                // sendToCSS sends the received buffer as it is.
                if (mSessionInfo.isCSSReporter)
                    sendToCSS(packet);
                break;
            // Exam start is handled by the breakout code.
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
        // Opens shared content in a view: the file is shown at once if already downloaded,
        // otherwise queued for download first.
        packet.skipRead(4);
        packet.skipRead(4);

        long contentId = packet.readDWORD();
        long fileId = packet.readDWORD();
        byte viewNum = packet.readByte();
        Log.d("Main", "RECV TCmdMessageSubContentsOpen [viewNum:" + viewNum + " content id : " + contentId + " file id : " + fileId);
        // A zero content or file ID means nothing is open, and nothing is done.
        if (contentId != 0 && fileId != 0) {
            SharingManager.getInstance().setOpenContent(contentId, fileId, viewNum);

            ContentManager contentManager = SharingManager.getInstance().getContentManager();
            // getContentManager is dereferenced directly; connectToCSS creates the manager before
            // CSS traffic begins.
            ContentFileInfo contentFileInfo = contentManager.getContentFile(contentId, fileId);
            // An unknown file is queued at the front of the download list.
            if (contentFileInfo == null) {
                contentManager.addContentFileToFirstDownloadContentFileArray(contentId, fileId);
            } else {
                Log.d("Main", "procMessageSubContentsOpen downloadState : " + contentFileInfo.downloadState() );
                // 2: 下載完成, 1: 下載中
                if (contentFileInfo.downloadState() == 2) {
                    // Type -1 together with content, file and view is what message 37 carries for
                    // an open.
                    HashMap<String, Object> arguments = new HashMap<String, Object>();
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
        // Closes the content in a view, but only when the sender has share control.
        packet.skipRead(4);

        long userKey = packet.readDWORD();
        byte viewNum = packet.readByte();

        // Closing requests from users without share control are ignored.
        if (!mSessionInfo.enableShareControl(userKey))
        {
            return;
        }
        // Message 38 tells the UI which view to close.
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
        // Drawing from another user: stores it on CSS when this client is the supremacy user,
        // notifies CSS when it is the reporter, and passes the rest of the packet to the UI when
        // it should be shown.
        packet.skipRead(4);

        long sender = packet.readDWORD();
        long contentID = packet.readDWORD();
        long fileID = packet.readDWORD();
        byte show = packet.readByte();

        // Only drawings tied to real content are stored or reported.
        if (contentID != 0 && fileID != 0) {
            // The supremacy user forwards the remaining draw bytes from the current read position.
            if (mSessionInfo.isSupremacyUser()) {
                sendMessageSubContentsDrawDataToCSS(contentID, fileID, packet);
            } else if (mSessionInfo.isCSSReporter) {
                sendMessageSubContentsDrawDataNotify(contentID, fileID);
            }
        }


        // show values other than 1 are not displayed.
        if( show != 1 )
            return;

        // The UI receives the packet itself, positioned after the header fields, and decodes the
        // draw data from there.
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("sender", (int)sender);
        arguments.put("buffer", packet);

        postMessage(70, arguments);
    }

    //***************************************************************
    // TCmdMessageSubContentsDrawClear
    //***************************************************************
    private void procMessageSubContentsDrawClear(TPacket packet) throws Exception {
        // Clears the drawing; the CSS reporter also reports the clear when content and file IDs
        // are present.
        packet.skipRead(4);

        packet.skipRead(4); // sender
        // Only show value 1 continues.
        if (packet.readByte() != 1)
            return;

        // The IDs are optional, so at least 8 bytes must remain before reading them.
        if (packet.GetLeftReadableBufferLength() >= 8) {
            try {
                long contentId = packet.readDWORD();
                long fileId = packet.readDWORD();
                if (mSessionInfo.isCSSReporter)
                    sendMessageSubContentsDrawClearNotify(contentId, fileId);
            } catch (Exception e) {

            }
        }

        // Message 71 clears the drawing in the UI.
        postMessage(71);
    }

    //***************************************************************
    // TCmdMessageSubContentsInitRequest
    //***************************************************************
    private void procMessageSubContentsInitRequest(TPacket packet) throws Exception {
        // A user asks which content is open; only the supremacy user answers, with view 1's
        // content or zeros.
        packet.skipRead(4);

        long targetMyCode = packet.readDWORD();
        // Other clients drop the request.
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
        // Poll answer data, passed on only with version byte 1 and when a poll receiver is
        // registered.
        packet.skipRead(4); // sender
        long contentId = packet.readDWORD();
        // Only version 1 data is parsed.
        if (packet.readByte() != 1)
            return;

        // Parsing happens before the receiver check, so the bytes are consumed either way.
        TFXPollData pollData = TFXPollData.create(packet);
        if (PollingManager.getInstance().getPollingReceiver() != null)
            PollingManager.getInstance().getPollingReceiver().onReceivePollData(contentId, pollData);
    }

    //***************************************************************
    // TCmdMessageSubContentsPollControl
    //***************************************************************
    private void procMessageSubContentsPollControl(TPacket packet) throws Exception {
        // Poll control, passed with view mode and command to the registered receiver.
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
        // Environment from the supremacy user; only version 1 is applied.
        packet.skipRead(4); // version
        packet.skipRead(4); // supremacy User Key

        // Other versions are ignored.
        if (packet.readByte() != 1)
            return;

        // Environment bits are read in reversed byte order, matching writeReverse in
        // sendMessageSubInitEnvFromSupremacy.
        SupremacyEnvVer1 env = new SupremacyEnvVer1();
        env.environment = packet.readDWORDReverse();
        env.viewMode = (short) packet.readWORD();
        env.fileSender = packet.readDWORD();

        procMessageSubInitEnvFromSupremacyForVer1(env);
    }

    /**
     * Applies the supremacy environment; the MPS init packet calls it too when it carries one.
     */
    private void procMessageSubInitEnvFromSupremacyForVer1(SupremacyEnvVer1 env) {
        if (env == null)
            return;

        // Bits 0, 1 and 2 are the same bits sendMessageSubInitEnvFromSupremacy sets for these
        // three flags.
        mSessionInfo.alwaysOnTop = (BitsByDWORD.Get(env.environment, 0, 1) != 0);
        mSessionInfo.isFullScreen = (BitsByDWORD.Get(env.environment, 1, 1) != 0);
        mSessionInfo.viewName = (BitsByDWORD.Get(env.environment, 2, 1) != 0);

        // One fit mode is applied to all three views; the sender writes only view1FitMode.
        mSessionInfo.view1FitMode = env.viewMode;
        mSessionInfo.view2FitMode = env.viewMode;
        mSessionInfo.view3FitMode = env.viewMode;

        // The file sender from the environment replaces the local value.
        mSessionInfo.fileSender = env.fileSender;

    }

    //***************************************************************
    // TCmdMessageSubContentsRotate
    //***************************************************************
    private void procMessageSubContentsRotate(TPacket packet) throws Exception {
        // Rotates one file of a content; the CSS reporter also reports it, and the UI refreshes
        // when that file is open in view 1.
        packet.skipRead(4); // sender
        packet.skipRead(4); // pID

        long contentId = packet.readDWORD();
        long fileId = packet.readDWORD();
        byte degree = packet.readByte();
        // Zero IDs mean no target, and nothing changes.
        if (contentId != 0 && fileId != 0) {

            // The CSS time stamp is optional, so it is read only when 4 bytes remain.
            if (packet.GetLeftReadableBufferLength() >= 4) {
                try {
                    long cssTime = packet.readDWORD(); // cssTime
                    if (mSessionInfo.isCSSReporter)
                        sendMessageSubContentsRotateNotify(contentId, fileId, degree, cssTime);
                } catch (Exception e) { }
            }

            // The content manager records the new rotation for that file.
            SharingManager.getInstance().getContentManager().procMessageSubContentsRotate(contentId, fileId, degree);


            // Only view 1 is checked, so rotations in other views do not refresh the UI.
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
        // Another user's private environment: applied to that user's entry when the user is known
        // and the version is 1.
        packet.skipRead(4);

        long userKey = packet.readDWORD();
        // The own environment is kept locally and ignored here.
        if (mSessionInfo.userCode == userKey)
            return;

        TUser user = UserManager.getInstance().getUser(userKey);
        if (user == null)
            return;

        // Only version 1 is parsed.
        if (packet.readByte() != 1)
            return;

        // Reversed byte order, as written by sendMessageSubInitEnvFromPrivate.
        PrivateEnvVer1 env = new PrivateEnvVer1();
        env.environment = packet.readDWORDReverse();

        procMessageSubInitEnvFromPrivateForVer1(user, env);
    }

  /**
   * Copies camera control, drawing, raised hand, a two-bit mic mute value and share permission
   * from the environment bits into the user.
   */
  private void procMessageSubInitEnvFromPrivateForVer1(TUser user, PrivateEnvVer1 _env) {
    if (_env == null) {
      return;
    }

    // Bits 0, 2, 3 and the two bits from 4 are the same fields sendMessageSubInitEnvFromPrivate
    // writes from myInfo.
    user.setCamControllable(BitsByDWORD.Get(_env.environment, 0, 1) != 0);
    user.setEnableDraw(BitsByDWORD.Get(_env.environment, 2, 1) != 0);
    user.setHand(BitsByDWORD.Get(_env.environment, 3, 1) != 0);
    user.setMicMuteByRaw((int) BitsByDWORD.Get(_env.environment, 4, 2));
    user.setAllowShare(BitsByDWORD.Get(_env.environment, 9, 1) != 0);
  }



  /**
   * Displays a notification text; the time and color fields are read only to advance past them.
   */
  private void procMessageSubDisplayNotification(TPacket packet) throws Exception {
    long dwTime = packet.readDWORD();
    long dwFontRGBA = packet.readDWORD();
    // The text is decrypted with the DTS session key.
    String fontText = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);

    // Message 110 carries only the text.
    Main.getInstance().postMessage(110, fontText);
  }

  /**
   * Chat message: builds a chat item from the sender's known details and posts it with message 40.
   */
  private void procMessageSubUserChat(TPacket packet) throws Exception {
    long oneOnOne = packet.readDWORD();
    long userCode = packet.readDWORD();
    String szChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);

    MainChatItem item = new MainChatItem();

    // Unknown senders get a default name and no ID or code.
    TUser user = UserManager.getInstance().getUser(userCode);
    if (user == null) {
      item.mszName = getString(R.string.ids_chat_0001);
    } else {
      item.mszUserID = user.ID();
      item.mszUserCode = user.code();
      item.mszName = user.displayName();
    }

    item.mszChat = szChat;

    Log.d("Main", "procMessageSubUserChat() " + szChat);

    // Any nonzero one-on-one field marks the item with an asterisk.
    if (oneOnOne != 0) {
      item.mszOneOnOne = "*";
    }

    Main.getInstance().postMessage(40, item);
  }

  /**
   * Question message: needs a nonzero data length, then reads sender ID, name, time and text and
   * posts them with message 84.
   */
  private void procMessageSubUserQuestion(TPacket packet) throws Exception {
    long fromUserCode = packet.readDWORD();
    long MSEC = packet.readDWORD();
    int unicodeDataLen = packet.readWORD();
    // An empty question is dropped.
    if (unicodeDataLen <= 0) {
      return;
    }
    // The ID is plain ANSI text while name and message are encrypted.
    String szID = SeedXHelper.INSTANCE.getSeedXUtil().readStringAnsi(packet);
    String szChatUnicode = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
    // The send time comes from the packet rather than the local clock.
    SYSTEMTIME currentTime = packet.readSYSTEMTIME();
    String szChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);


    MainChatItem item = new MainChatItem();

    item.mszUserID = szID;
    // A missing name falls back to the default chat name.
    if (szChatUnicode == null) {
      item.mszName = getString(R.string.ids_chat_0001);
    } else {
      item.mszName = szChatUnicode;
    }
    item.mszTime = currentTime;
    item.mszChat = szChat;
    Main.getInstance().postMessage(84, item);
  }

  /**
   * Earlier questions in one batch, posted as a list with message 85.
   */
  private void procMessageSubUserQuestionBefore(TPacket packet) throws Exception {
    long dwToUserCode = packet.readDWORD();
    long dwMSEC = packet.readDWORD();
    // Signed byte count: above 127 it is negative and no items are read.
    int nNumOfChat = packet.readByte();

    List<MainChatItem> items = new ArrayList<MainChatItem>();

    // Entries follow the same layout as a single question.
    for (int i = 0; i < nNumOfChat; i++) {
      int unicodeDataLen = packet.readWORD();

      // An empty entry returns before posting, so none of the items read so far are delivered.
      if (unicodeDataLen <= 0) {
        return;
      }

      MainChatItem item = new MainChatItem();

      item.mszUserID = SeedXHelper.INSTANCE.getSeedXUtil().readStringAnsi(packet);
      item.mszName = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
      item.mszTime = packet.readSYSTEMTIME();
      item.mszChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);


      items.add(item);
    }


    // The list is posted as a whole.
    Main.getInstance().postMessage(85, items);
  }
  /**
   * Notification message posted with message 86; a missing time is replaced by the current time.
   */
  private void procMessageSubNotification(TPacket packet) throws Exception {
    long dwReciverCode = packet.readDWORD();
    long dwMSEC = packet.readDWORD();
    int nDataLen = packet.readWORD();
    // Empty notifications are dropped.
    if (nDataLen <= 0) {
      return;
    }
    String szID = SeedXHelper.INSTANCE.getSeedXUtil().readStringAnsi(packet);
    String szName = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
    SYSTEMTIME recvTime = packet.readSYSTEMTIME();
    String szChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);

    MainChatItem item = new MainChatItem();
    item.mszChat = szChat;
    item.mszTime = recvTime;

    // A null time from the packet falls back to the local clock.
    if (item.mszTime == null) {
      item.mszTime = SYSTEMTIME.getCurrentSystemTime();
    }

    Main.getInstance().postMessage(86, item);
  }


  /**
   * Earlier notifications in one batch, posted as a list with message 87.
   */
  private void procMessageSubNotificationBefore(TPacket packet) throws Exception {
    long dwReciverCode = packet.readDWORD();
    long dwMSEC = packet.readDWORD();
    int nNumOfChat = packet.readByte();

    List<MainChatItem> items = new ArrayList<MainChatItem>();

    for (int i = 0; i < nNumOfChat; i++) {
      int unicodeDataLen = packet.readWORD();

      // As with questions, an empty entry drops the whole batch.
      if (unicodeDataLen <= 0) {
        return;
      }

      MainChatItem item = new MainChatItem();

      item.mszUserID = SeedXHelper.INSTANCE.getSeedXUtil().readStringAnsi(packet);
      item.mszName = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
      item.mszTime = packet.readSYSTEMTIME();
      item.mszChat = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet);
      items.add(item);
    }

    Main.getInstance().postMessage(87, items);
  }

  /**
   * Call request from a user; only the supremacy user queues it and tells the UI.
   */
  private void procMessageSubCallPermission(TPacket packet) throws Exception {
    // Other clients ignore requests.
    if (!this.mSessionInfo.isSupremacyUser()) {
      return;
    }

    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte byAuthor = packet.readByte();

    // Requests from unknown users are dropped.
    TUser user = UserManager.getInstance().getUser(dwTartgetCode);

    if (user == null) {
      return;
    }

    // The author byte becomes the request type that doAcceptCall later reads.
    CallPermissionManager.getInstance().addNewPermissionCall(byAuthor, user);
    postMessage(26, Boolean.TRUE);
  }

  /**
   * Sets always-on-top when the sender has share control.
   */
  private void procMessageSubSetAllwaysOnTop(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwSID = packet.readDWORD();
    byte byAlwaysOnTop = packet.readByte();

    // The sender code must have share control.
    if (!this.mSessionInfo.enableShareControl(dwSID)) {
      return;
    }

    this.mSessionInfo.alwaysOnTop = byAlwaysOnTop != 0;
  }

  /**
   * Turns drawing on or off for this client or another user; the UI is refreshed in either case.
   */
  private void procMessageSubSetDrawEnable(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwSID = packet.readDWORD();
    long dwTargetUserCode = packet.readDWORD();
    boolean bEnable = packet.readByte() != 0;


    // Target 0 or this client changes the own flag without checking the sender's authority.
    if (dwTargetUserCode == 0 || dwTargetUserCode == this.mSessionInfo.myCode()) {
      this.mSessionInfo.myInfo.setEnableDraw(bEnable);
    } else {
      //권한 체크
      if (this.mSessionInfo.enableShareControl(dwSID)) {
        // For another target the sender must have share control and the target must be known.
        TUser user = UserManager.getInstance().getUser(dwTargetUserCode);

        if (user != null) {
          user.setEnableDraw(bEnable);
        }
      }
    }

    // Messages 18 and 24 are posted whether or not anything changed.
    postMessage(18);
    postMessage(24);
  }

  /**
   * Sets full screen when the sender has share control.
   */
  private void procMessageSubSetFullScreen(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwSID = packet.readDWORD();
    byte byFullScreen = packet.readByte();

    if (!this.mSessionInfo.enableShareControl(dwSID)) {
      return;
    }

    this.mSessionInfo.isFullScreen = byFullScreen != 0;
  }

  /**
   * Changes whether one user may share; message 48 refreshes the share button.
   */
  private void procMessageSubSetUserAllowShare(TPacket packet) throws Exception {
    // Receiver and sender codes are read to advance past them.
    packet.readDWORD();// dwReciverCode
    packet.readDWORD();// dwUserCode
    long dwTargetUserCode = packet.readDWORD();
    byte byAllowShare =  packet.readByte();
    TUser user = UserManager.getInstance().getUser(dwTargetUserCode);
    if (user == null) {
      return;
    }

    // Any nonzero byte allows sharing.
    user.setAllowShare(byAllowShare != 0);

    postMessage(48);
  }

  /**
   * Raises or lowers a user's hand; no UI message is posted here.
   */
  private void procMessageSubSetHand(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte byAlwaysOnTop = packet.readByte();


    TUser user = UserManager.getInstance().getUser(dwTartgetCode);

    if (user == null) {
      return;
    }

    // Despite the variable's name, the byte is the hand state.
    user.setHand(byAlwaysOnTop != 0);

  }

  //0 : 자동, 1 : 반반, 2 : 커스텀
  private void procMessageSubSetSplitMode(TPacket packet) throws Exception {
    // Split mode 1 fixes a 50 percent split, mode 2 takes the ratio from the packet, and mode 0
    // leaves the ratio unchanged.
    packet.skipRead(4); // dwUserCode
    packet.skipRead(4); // dwSID
    byte byMode = packet.readByte();
    long dwRatio = packet.readDWORD();

    // The ratio is read for every mode but used only for mode 2.
    if (byMode == 1) {
      mSessionInfo.splitRatio = 50;
    } else if (byMode == 2) {
      mSessionInfo.splitRatio = (int) dwRatio;
    }
  }

  /**
   * Sets another user's raw mic mute value and refreshes the UI with message 42.
   */
  private void procMessageSubSetUserMicMute(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    packet.skipRead(4); // dwSID
    long dwTartgetCode = packet.readDWORD();
    byte byAlwaysOnTop = packet.readByte();
    TUser user = UserManager.getInstance().getUser(dwTartgetCode);

    if (user == null) {
      return;
    }

    // The byte is the raw mute value, stored as sent.
    user.setMicMuteByRaw(byAlwaysOnTop);

    Main.getInstance().postMessage(42);
  }

  /**
   * Answers information requests from another user, or applies gain settings sent by that user.
   */
  private void procMessageSubShowUserInfo(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte requestINFO = packet.readByte();

    // Request 0 returns volume, IP and CPU and memory use in three separate replies.
    if (requestINFO == 0) {//0
      sendResponseAudioVolume(dwTartgetCode);
      sendResponseUserIP(dwTartgetCode);
      sendResponseResourceInfo(dwTartgetCode);
    } else if (requestINFO == 12 || requestINFO == 2 || requestINFO == 11) {
      // 처리하지 않음
    } else if (requestINFO == 10) {
      // Gain arrives in hundredths: 75 becomes 0.75 for the output.
      long gain = packet.readDWORD();
      if (AudioControllerManager.getInstance().getAudioOutputController() != null) {
        // The output controller may be missing, in which case the gain is ignored.
        AudioControllerManager.getInstance().getAudioOutputController().setGain(gain / 100f);
      }
    } else if (requestINFO == 9) {
      long gain = packet.readDWORD();
      if (AudioControllerManager.getInstance().getAudioInputController() != null) {
        AudioControllerManager.getInstance().getAudioInputController().setGain(gain / 100f);
      }
    } else if (requestINFO == 14) {
      sendResponseUserIP(dwTartgetCode);
    }



  }

  /**
   * Kick notice: turns the reason code into a message and posts it with message 45.
   */
  private void procMessageSubUserKick(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    packet.skipRead(4); // dwSID
    byte cReason = packet.readByte();
    packet.skipRead(4); // dwLevel

    String szMessage;

    // Reasons 1 to 8 map to fixed strings; anything else uses the general one.
    switch (cReason) {
      case 1:
        szMessage = getString(R.string.ids_app_0401);
        break;
      case 2:
        szMessage = getString(R.string.ids_app_0402);
        break;
      case 3:
        szMessage = getString(R.string.ids_app_0403);
        break;
      case 4:
        szMessage = getString(R.string.ids_app_0404);
        break;
      case 5:
        szMessage = getString(R.string.ids_app_0407);
        break;
      case 6:
        szMessage = getString(R.string.ids_app_0400);
        break;
      case 7:
        szMessage = getString(R.string.ids_app_0405);
        break;
      case 8:
        szMessage = getString(R.string.ids_app_0414);
        break;
      default:
        szMessage = getString(R.string.ids_app_0406);
        break;
    }

    // The UI shows the message for the kick.
    Main.getInstance().postMessage(45, szMessage);
  }

  /**
   * Status request from another user: request 1 returns the status report, request 3 also the
   * device line, both sent as reply type 2.
   */
  private void procMessageSubShowUserStatus(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte cRequestINFO = packet.readByte();

    if (cRequestINFO == 2) {
      // 처리하지 않음
    } else if (cRequestINFO == 1) { //자기 상태 정보 요청
      sendMessageSubShowUserStatus(dwTartgetCode, (byte) 2, makeUserStatus());
    } else if (cRequestINFO == 3) { //자기 상태정보, 디바이스 상태 정보 요청
      sendMessageSubShowUserStatus(dwTartgetCode, (byte) 2, makeUserStatus());
      sendMessageSubShowUserStatus(dwTartgetCode, (byte) 2, makeDeviceInfo());
    }

  }

  /**
   * Another user starts or stops monitoring this client's network status; the server is told only
   * when the list goes from empty to nonempty or back.
   */
  private void procMessageSubNetStatusRequest(TPacket packet) throws Exception {
    packet.skipRead(4); // dwUserCode
    long dwTartgetCode = packet.readDWORD();
    byte byAction = packet.readByte();

    // A request naming this client is ignored.
    if (dwTartgetCode == this.mSessionInfo.userCode) {
      return;
    }

    TUser user = UserManager.getInstance().getUser(dwTartgetCode);

    if (user == null) {
      return;
    }

    // Action 1 adds the monitor; anything else removes it.
    if (byAction == 1) {
      // Checked before adding, so only the first monitor starts reporting.
      boolean bEmpty = UserManager.getInstance().mNetStatusMonitorUser == null || UserManager.getInstance().mNetStatusMonitorUser.size() == 0;

      UserManager.getInstance().addNetStatusMonitorUser(user);

      // Value 1 asks the server for network status reports, which procSystemSubNetStatusInfo
      // forwards to the monitors.
      if (bEmpty) {
        sendSystemSubNetStatus((byte) 1);
      }
    } else {
      // Removal also runs when the user was not in the list.
      UserManager.getInstance().removeNetStatusMonitorUser(user);

      if (UserManager.getInstance().mNetStatusMonitorUser == null || UserManager.getInstance().mNetStatusMonitorUser.size() == 0) {
        sendSystemSubNetStatus((byte) 0);
      }
    }
  }

  /**
   * Relays a rotate-all request to CSS: the values from this packet become the content code,
   * rotation and rotate code of sendMessageSubContentsRotateAllRequest.
   */
  private void procMessageSubContentsRotateAllRequestForTomms(TPacket packet) throws Exception {
    packet.readDWORD();// dwUserCode
    packet.readDWORD();// dwSID
    long dwDataLen = packet.readDWORD();
    long tncUserCode = packet.readDWORD();
    byte tncType = packet.readByte();

    // The data length field is passed as the rotate code.
    sendMessageSubContentsRotateAllRequest(tncUserCode, tncType, dwDataLen);
  }
  /**
   * Rotate-all response: asks DTS to notify, using the elapsed time since boot as the rotate code.
   */
  private void procMessageSubContentsRotateAllResponse(TPacket packet) throws Exception {
    packet.readDWORD();// dwReciverCode
    packet.readDWORD();// dwUserCode
    long tncUserCode = packet.readDWORD();
    byte tncType = packet.readByte();
    // SystemClock.elapsedRealtime is milliseconds since boot; the int cast in the sender keeps its
    // low 32 bits.
    sendMessageSubContentsRotateAllNotifyRequest(tncUserCode, tncType, SystemClock.elapsedRealtime());
  }

  /**
   * Rotate-all notify request; only the CSS reporter passes it to CSS.
   */
  private void procMessageSubContentsRotateAllNotifyRequest(TPacket packet) throws Exception {
    packet.readDWORD();// dwReciverCode
    packet.readDWORD();// dwUserCode
    long dwTime = packet.readDWORD();
    long tncUserCode = packet.readDWORD();
    byte tncType = packet.readByte();

    // Other clients ignore it.
    if (mSessionInfo.isCSSReporter) {
      sendMessageSubContentsRotateAllNotify(tncUserCode, tncType, dwTime);
    }

  }

  /**
   * Camera start was refused because the receiver is busy; the delegate decides what to show.
   */
  private void procMessageSubCAMStartRequestBusy(TPacket packet) throws Exception {
    long dwReciverCode = packet.readDWORD();

    TFXSessionCtrlDelegate delegate = delegate_;
    if (delegate != null) {
      delegate.shouldReceiveCAMStartRequestBusy(dwReciverCode);
    }
  }

  /**
   * Command 5 control packets, dispatched by control ID.
   */
  private void ProcControl(TPacket packet) throws Exception{
    // -------------------------
    byte cControlID = packet.readByte();

    // IDs 30 to 32 belong to the breakout handlers.
    switch (cControlID) {
      case 0: // 초기 환경 설정
        procControlSubInitEnvFromMPS(packet);
        break;
      case 1: // set audio only
        procControlSubSetAudioOnly(packet);
        break;
      case 20: // 전체 권한 설정
        procControlSubAllowShare(packet);
        break;
      case 3: // 채팅 가능 설정
        procControlSubSetChatEnable(packet);
        break;
      case 4: // set fixed on air
        procControlSubSetFixedOnAir(packet);
        break;
      case 5: //set lock on air
        procControlSubSetLockOnAir(packet);
        break;
      case 6: //mic mute All
        procControlSubSetMicMuteAll(packet);
        break;
      case 7:// 세션 컨트롤
        procControlSubSessionControl(packet);
        break;
      case 8:
        procControlSubSetMVASPosChange(packet);
        break;
      case 11: // 회의 시간
        procControlSubSetConfTime(packet);
        break;
      case 14: //micunmute allow
        procControlSetAllowMicUnMute(packet);
        break;
      case 15: // CAM 자동 시작
        procControlSubSetCAMAutoStart(packet);
        break;
      case 16:
        procControlSubSetNoUserVoicePlayback(packet);
        break;
      case 63:
        procControlSubServerRecordingResult(packet);
        break;
      case 64:
        procControlSubServerRecordingResponse(packet);
        break;
      case 65:
        procControlSubTakePictureResponse(packet);
        break;
      case 30: // breakout start
        BreakoutProtocol.procBreakoutSubStart(packet);
        break;
      case 31:// breakout stop
        BreakoutProtocol.procBreakoutSubStop(packet);
        break;
      case 32:// breakout close
        BreakoutProtocol.procBreakoutSubClose(packet);
        break;
      default:
        break;
    }
    // -------------------------
  }

  /**
   * Result of a server recording; message 5001 carries the code with an empty file name.
   */
  private void procControlSubServerRecordingResult(TPacket packet) throws Exception {
    Log.d("Main", "procControlSubServerRecordingResult");
    long dwSeq = packet.readDWORD();
    long dwUserCode = packet.readDWORD();
    byte cType = packet.readByte();
    short ret = (short)packet.readWORD();

    // Only the result code reaches the UI; sequence, user and type are read and dropped.
    postMessage(5001, new ServerRecordingItem(ret, ""));


  }

  /**
   * Recording response with the server's file path, reduced to name and extension for message
   * 5002.
   */
  private void procControlSubServerRecordingResponse(TPacket packet) throws Exception {
    Log.d("Main", "procControlSubServerRecordingResponse");
    long dwSeq = packet.readDWORD();
    long dwUserCode = packet.readDWORD();
    byte cType = packet.readByte();
    short ret = (short)packet.readWORD();
    // The path is a wide string in the packet.
    String filename = packet.ReadW();
    filename = Functions.GetFileNameNameExt(filename);

    postMessage(5002, new ServerRecordingItem(ret, filename));
  }

  /**
   * Picture response with the same layout as the recording response, posted as message 5003.
   */
  private void procControlSubTakePictureResponse(TPacket packet) throws Exception {
    Log.d("Main", "procControlSubTakePictureResponse");
    long dwSeq = packet.readDWORD();
    long dwUserCode = packet.readDWORD();
    byte cType = packet.readByte();
    short ret = (short)packet.readWORD();
    String filename = packet.ReadW();
    filename = Functions.GetFileNameNameExt(filename);
    postMessage(5003, new ServerRecordingItem(ret, filename));
  }

    /**
     * Applies the whole session environment the MPS sends after joining: schedule, layout, MPS
     * address, flag bytes, optional supremacy environment, open content and VR settings, then the
     * feature flags packed into the version WORD.
     */
    private void procControlSubInitEnvFromMPS(TPacket p) throws Exception {
        // The first DWORD is skipped.
        p.readDWORD();
        // Read in reversed order; its bits 0 to 12 are the feature flags applied below.
        int iVersion  = p.readWORDReverse();
        // Start time of the session; the end time is read after a skipped time field.
        SYSTEMTIME st = p.readSYSTEMTIME();

        // This time field is not used.
        p.readSYSTEMTIME();

        SYSTEMTIME ed = p.readSYSTEMTIME();

        byte videoLayout    = p.readByte();
        byte videoFrameMode = p.readByte();

        byte[] arIP = new byte[4];
        // A packet too short for the address stops processing here, before any flags are applied.
        if (p.Read(arIP, 4) == false) {
            return;
        }

        mSessionInfo.mpsIP   = ConvertString.InAddrByte2String(arIP);
        mSessionInfo.mpsPort = p.readWORD();

        // First flag byte: time limit, session end settings and unmute permission.
        byte iTemp1 = p.readByte();

        // Element 0 of this bit array is the time limit flag and elements 6 and 7 the end type and
        // unmute permission.
        int[] arTemp1 = ConvertInt.getBinaryArrayFromByte(iTemp1);

        boolean bTimeLimited = false;
        if (arTemp1[0] == 1) {
            bTimeLimited = true;
        }


        // Two bits starting at bit 1 hold the session end setting.
        mSessionInfo.enableSessionEnd = BitsByBYTE.Get(iTemp1, 1, 2);
        mSessionInfo.enableSessionEndType = arTemp1[6];
        mSessionInfo.allowMicUnMute = arTemp1[7] == 1;

        Logout.d("Main", "세션 종료 = "+mSessionInfo.enableSessionEnd + " 마지막 사용자 체크 = "+mSessionInfo.enableSessionEndType);
        Logout.d("Main", "사용자 음소거 임의 해제 가능 = "+mSessionInfo.allowMicUnMute);

        // Second flag byte: share all, exam start, large-scale video and no-user-voice.
        byte iTemp2 = p.readByte();

        int[] arTemp2 = ConvertInt.getBinaryArrayFromByte(iTemp2);
        mSessionInfo.allowShareAll = arTemp2[0] == 1;
        mSessionInfo.examStart = arTemp2[1] == 1;
        mSessionInfo.largeScaleUserVideo = arTemp2[3] == 1;

        // Element 6 becomes the delegate's no-user-voice flag.
        boolean bNoUserVoice = arTemp2[6] == 1;
        if (mediaDelegate_ != null) {
            mediaDelegate_.shouldReceiveNoUserVoicePlayback(bNoUserVoice);
        }

        // Example: a start and end two hours apart give 7,200,000 ms, stored as 7200 seconds.
        long duration = ed.toDate().getTime() - st.toDate().getTime();
        duration /= 1000;

        // An unlimited session posts 0 instead of the duration.
        postMessage(46, (bTimeLimited) ? duration : 0L);

        // Doc and video counts are kept as signed bytes here, unlike the masked values in
        // procMediaControlSubSetMaxMVASVideoCount.
        byte maxVideoNumberDoc = p.readByte();
        byte maxVideoNumberVideo = p.readByte();
        p.readWORD();
        byte videoQuality = p.readByte();

        // A 1 here means a supremacy environment follows in the same layout as the message
        // version.
        if ((int) p.readByte() == 1) {
            SupremacyEnvVer1 sup = new SupremacyEnvVer1();
            sup.environment = p.readDWORDReverse();
            sup.viewMode = (short) p.readWORD();
            sup.fileSender = p.readDWORD();

            procMessageSubInitEnvFromSupremacyForVer1(sup);
        }

        // These three fields are skipped before the open content IDs.
        p.readDWORD();
        p.readByte();
        p.readDWORD();
        long contentID = p.readDWORD();
        long fileID = p.readDWORD();
        int contentType = p.readByte();
        int pageView = p.readByte();

        // The IDR period goes to TPreset for the encoder.
        byte IDRPeriod = p.readByte();
        TPreset.setIDRPeriod(IDRPeriod);

        // A reserved block of variable length: its length is read first and then that many bytes
        // are skipped.
        int reservedWord1 = p.readWORD();
        p.skipRead(reservedWord1);

        // Four more reserved bytes before the VR fields.
        p.skipRead(4);

        // VR mode as a signed byte; the color bytes below are masked to 0 to 255.
        mSessionInfo.vrMode = p.readByte();
        // Masking turns e.g. byte -1 into 255.
        getSessionInfo().vrBackgroundColorR = p.readByte() & 0xFF;
        getSessionInfo().vrBackgroundColorG = p.readByte() & 0xFF;
        getSessionInfo().vrBackgroundColorB = p.readByte() & 0xFF;
        Logout.d("Main", "vrMode=" + getSessionInfo().vrMode + ", vrBackgroundColor="
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorR) + "," +
                Integer.toUnsignedString(getSessionInfo().vrBackgroundColorG) + ","
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorB));

        // Each flag is one bit of the version WORD, starting at bit 0 for free authority.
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

        // A user who is not normal cannot hold free authority or call permission.
        if (!UserManager.getInstance().isNormalUser(0)) {
            // 수퍼바이져면 Free Authority, 발언권 설정못하게 막아야 함
            bFreeAuthority = false;
            bCallEnable = false;
        }

        mSessionInfo.autoVASend = bAutoVASend;

        // The AV-on state starts as the auto-send setting.
        mSessionInfo.setAvOn(bAutoVASend);
        mSessionInfo.isFreeAuthority = bFreeAuthority;

        if (delegate_ != null) {
            delegate_.onChangeFreeAuthority(bFreeAuthority);
        }

        mSessionInfo.lockVAControl = bLockVAControl;

        // Goes through setMicMuteAll so the own mute state and UI follow the flag.
        setMicMuteAll(bMicMuteAll);
        Logout.d("Main", "[MUTE ALL] ProcControlSubInitEnvFromMPS : mute all : " + bMicMuteAll);

        mSessionInfo.enableChat = bChatEnable;

        // Chat enablement is posted after enableChat is stored.
        postMessage(4, isChatEnabled());

        // Goes through setAudioOnly so both delegates hear about it.
        setAudioOnly(bAudioOnlyMode);
        mSessionInfo.enableCall = bCallEnable;

        mSessionInfo.enableMVASPosChange = bEnableMVASPosChg;

        mSessionInfo.isFixedLayoutMode = bIsFixedLayoutMode;

        mSessionInfo.videoFrameMode = videoFrameMode;

        // Layout refresh comes after the frame mode is stored but before videoLayout is stored.
        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }

        mSessionInfo.videoLayout = videoLayout;
        Logout.d("Main", "ProcControlSubInitEnvFromMPS videoLayout: " + mSessionInfo.videoLayout);

        mSessionInfo.maxVideoNumberDoc = maxVideoNumberDoc;
        mSessionInfo.maxVideoNumberVideo = maxVideoNumberVideo;
        mSessionInfo.videoQuality = videoQuality;

        // Broadcasts this client's private environment; myInfo must already be set, which
        // onRegisterSuccess does.
        sendMessageSubInitEnvFromPrivate(0L);

        // Message 95 starts the exam only when an exam URL exists and the exam flag is on.
        if (getLauncherParam().examURL() != null && getLauncherParam().examURL().length() > 0 && mSessionInfo.examStart) {
            postMessage(95);
        }

        // Content open at join time is shown in view 1, the same way procMessageSubContentsOpen
        // handles it.
        if (contentID != 0 && fileID != 0) {
            SharingManager.getInstance().setOpenContent(contentID, fileID, 1);
            ContentManager m = SharingManager.getInstance().getContentManager();
            ContentFileInfo c = m.getContentFile(contentID, fileID);

            // Unknown files are queued first; downloaded ones open at once; files in progress are
            // left alone.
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

    /**
     * Turns audio-only mode on or off and then reopens any content shown in view 1.
     */
    private void procControlSubSetAudioOnly(TPacket p) throws Exception {
        // Init code, then a DWORD that is read but unused.
        p.skipRead(4); // init code

        p.readDWORD();
        int audioOnly    = p.readByte();

        // Any nonzero byte turns audio-only on.
        setAudioOnly(audioOnly != 0);
        Logout.d("Main", "RECV TCmdControlSubSetAudioOnly : " + String.valueOf(audioOnly != 0));

        // Audio Only 모드를 변경했을 때 열려있는 컨텐츠
        procControlSubSetAudioOnlyOpenDoc();
    }

    /**
     * Re-posts the open message for view 1's content when it is still known, so the view shows it
     * again after the mode change.
     */
    private void procControlSubSetAudioOnlyOpenDoc() {
        SharingManager.OpenContentInfo openContent = SharingManager.getInstance().getOpenContent(1);
        if (openContent != null) {
            // Content that is no longer in the manager is only logged.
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

    /**
     * Allows or forbids sharing for everyone and refreshes the share button.
     */
    private void procControlSubAllowShare(TPacket p) throws Exception {
        p.readDWORD();
        p.readDWORD();
        int temp2 = p.readByte();

        Log.d("Main", "RECV TCmdControlSubAllowShare allow = " + temp2);

        // Any nonzero byte allows sharing.
        mSessionInfo.allowShareAll = temp2 != 0;

        // 공유자료 열기 버튼 refresh
        postMessage(48);
    }

    /**
     * Changes call permission when the sender has share control.
     */
    private void procControlSubSetCallEnable(TPacket p) throws Exception {
        p.skipRead(4); // init code
        long userCode = p.readDWORD();
        int enable  = p.readByte();
        // Requests from users without share control are ignored.
        if (mSessionInfo.enableShareControl(userCode)) {
            mSessionInfo.enableCall = enable != 0;
        }
    }

    /**
     * Chat is available when the user has function bit 64 (0x40, labelled Chat in makeUserStatus)
     * and chat is enabled or the user has share control.
     */
    private boolean isChatEnabled() {
        return (mSessionInfo.checkUserFunc(64L) == 64L)
                && (mSessionInfo.enableChat || mSessionInfo.enableShareControl(0L));
    }
    /**
     * Bit 134217728 is 0x8000000, the bit makeUserStatus labels Digisonic.
     */
    public boolean isDigisonicEnabled() {
        return mSessionInfo.checkUserFunc(134217728L) == 134217728L;
    }
    /**
     * Bit 67108864 is 0x4000000, the bit makeUserStatus labels VRMode.
     */
    public boolean isVRModeEnabled() {
        return mSessionInfo.checkUserFunc(67108864L) == 67108864L;
    }

    /**
     * Enables or disables chat for the session and posts the result for this user.
     */
    private void procControlSubSetChatEnable(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        int chatLock  = p.readByte();

        mSessionInfo.enableChat = chatLock != 0;
        postMessage(4, isChatEnabled());
    }

    /**
     * Fixes or unfixes one user on air; unknown users are ignored.
     */
    private void procControlSubSetFixedOnAir(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        long fixedOnAirUserCode = p.readDWORD();
        int fixOnOff = p.readByte();

        // The flag is set on the UserManager entry; the own user, kept only in myInfo, is not
        // reached through this lookup.
        TUser oOnAir = UserManager.getInstance().getUser(fixedOnAirUserCode);
        if (oOnAir != null) {
            oOnAir.setFixedOnAir(fixOnOff != 0);
        }
    }

    /**
     * Locks or unlocks video-audio control for the session.
     */
    private void procControlSubSetLockOnAir(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        int lockOnAirONOFF = p.readByte();

        mSessionInfo.lockVAControl = (lockOnAirONOFF != 0);
    }

    /**
     * Mute-all change from the server; applied only when it differs from the current flag.
     */
    private void procControlSubSetMicMuteAll(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        boolean muteAll = (p.readByte() != 0);

        // The same value again causes no UI update.
        if (mSessionInfo.micMuteAll == muteAll) {
            return;
        }

        setMicMuteAll(muteAll);
    }

    /**
     * Session control; only control 1 is handled, and the UI reaction depends on who sent it.
     */
    private void procControlSubSessionControl(TPacket p) throws Exception {
        p.skipRead(4);
        long sourceUserCode = p.readDWORD();
        // The last DWORD is read after control to advance past it.
        int control = p.readByte();
        p.readDWORD();

        // 1: 세션 강제 종료
        if (control == 1) {
            // The user who ended the session gets message 49; everyone else gets message 45 with
            // the leave text.
            if (sourceUserCode == mSessionInfo.myCode()) {
                getInstance().postMessage(49);
            } else {
                getInstance().postMessage(45, getString(R.string.ids_leave_0006));
            }
        }
    }

    /**
     * Enables or disables MVAS position changes and tells the UI with message 91.
     */
    private void procControlSubSetMVASPosChange(TPacket p) throws Exception {
        p.skipRead(4);
        p.readDWORD();
        boolean enable = p.readByte() != 0;

        mSessionInfo.enableMVASPosChange = enable;

        // 상태바 MVAS Position 버튼 Action
        getInstance().postMessage(91);
    }

    /**
     * New conference duration, posted with message 47.
     */
    private void procControlSubSetConfTime(TPacket p) throws Exception {
        p.skipRead(4);
        p.skipRead(4);
        // The value is passed on as read, without conversion.
        long duration =  p.readDWORD();
        postMessage(47, duration);
    }

    /**
     * Sets whether users may unmute themselves; only the value 1 allows it.
     */
    private void procControlSetAllowMicUnMute(TPacket p) throws Exception {
        p.readDWORD();
        p.readDWORD();
        int temp = p.readByte();

        // Values other than 1, including 2, mean not allowed.
        mSessionInfo.allowMicUnMute = temp == 1;
        Logout.d("Main", "procControlSetAllowMicUnMute allowMicUnMute goes to " + mSessionInfo.allowMicUnMute);
    }

    /**
     * Turns automatic camera start on only for value 1.
     */
    private void procControlSubSetCAMAutoStart(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);

        int autoEnable = p.readByte();
        mSessionInfo.autoVASend = autoEnable == 1;
    }

    /**
     * Passes the no-user-voice flag to the media delegate when one is set.
     */
    private void procControlSubSetNoUserVoicePlayback(TPacket p) throws Exception {
        p.skipRead(4); // init code
        p.skipRead(4);
        int no_user_voice_playback = p.readByte();

        if (mediaDelegate_ != null)
            mediaDelegate_.shouldReceiveNoUserVoicePlayback((no_user_voice_playback == 1));
    }

    /**
     * Command 7 media control, dispatched by sub-command.
     */
    private void procMediaControl(TPacket p) throws Exception {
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
    /**
     * Result of this client's camera start request: the waiting dialog closes, and results 6 and 7
     * show a reason.
     */
    private void procMediaControlSubCAMStartRequestResult(TPacket p) throws Exception {
        p.skipRead(4);
        long sourceUserCode = p.readDWORD();
        int requestResult = p.readByte();

        TUser oStopUser = UserManager.getInstance().getUser(sourceUserCode);
        if (oStopUser == null) { return; }

        // 영상 대기 다이얼 로그 종료
        Logout.d("Main", "kShowTurnOnOffCameraDialog 1");
        // Message 11 with 0 closes the camera waiting dialog.
        postMessage(11, 0);

        // Other result codes close the dialog without a message.
        if( requestResult == 6) { // VA 시작 실패 안내
            postMessage(19, getString(R.string.meetingCamStartRequestResultPresenterVAFirst));
        } else if( requestResult == 7 ) { // VA 시작 실패 안내
            postMessage(19, getString(R.string.meetingCamStartRequestResultPresenterVAPCOnly));
        }
    }
    /**
     * Camera start for a user: marks the sender on air and, when the sender is this client, starts
     * local streaming.
     */
    private void procMediaControlSubCAMStart(TPacket p) throws Exception {
        Logout.d("Main", "procMediaControlSubCAMStart");

        // The first int is skipped.
        p.readInt();

        // Sender and media target codes are read as signed ints but compared with long codes.
        int dwCode = p.readInt();
        int mediaCode = p.readInt();

        p.readInt();
        p.readByte();
        p.readByte();
        // Two bytes are skipped before the voice flag.
        int voiceOnOff = p.readByte();

        // Both sender and target must be known users.
        TUser oMediaSender = UserManager.getInstance().getUser(dwCode);

        if (oMediaSender == null) {
            return;
        }

        TUser oReceiver = UserManager.getInstance().getUser(mediaCode);
        if (oReceiver == null) {
            return;
        }

        // setOnAir is called only when the user is not already on air.
        if (!oMediaSender.onAir()) {
            oMediaSender.setOnAir(true);
        }

        // For this client the media delegate streams and its media type becomes 1.
        if (dwCode == mSessionInfo.myCode()) {

            if (mediaDelegate_ != null) {
                // voiceOnOff == 1 is passed as the first argument and audio is always on.
                mediaDelegate_.enableStream((voiceOnOff == 1), true);
            }

            // Media type 1 marks the own stream; remote streams get 5, the same values
            // procMediaControlSubVideoLayout assigns.
            oMediaSender.setMediaType((byte) 1);

            // 켜짐
            postMessage(80, true);

        } else {
            // Remote senders are marked with media type 5.
            oMediaSender.setMediaType((byte) 5);
        }

        // The user list is refreshed in both cases.
        postMessage(18);
    }
    /**
     * Camera stop for a user: stops local streaming for this client, restores VR controls when the
     * presenter or moderator stops, and updates the on-air list.
     */
    private void procMediaControlSubCAMStop(TPacket p) throws Exception {
        p.skipRead(4);  // init code
        long stopUserCode = p.readDWORD();
        p.skipRead(4);  // mVASecurityId
        p.skipRead(1);  // mine

        TUser oStopUser = UserManager.getInstance().getUser(stopUserCode);
        if (oStopUser == null) {
            return;
        }


        // For this client both video and audio stop and the UI is told the camera is off.
        if (stopUserCode == mSessionInfo.myCode()) {
            if (mediaDelegate_ != null) {
                mediaDelegate_.enableStream(false, false);
            }

            // 꺼짐
            postMessage(80, false);

        } else {
            // In VR modes a stop by the presenter or moderator brings back the VR buttons with
            // message 92.
            if (mSessionInfo.isVideoVRMode() || mSessionInfo.isContentsVRMode()) {
                if (mSessionInfo.presenter == stopUserCode || mSessionInfo.moderator == stopUserCode) {
                    // 진행자가 카메라 종료시 버튼으로 복귀
                    postMessage(92);
                }
            }
        }

        // A return of 0 from removeOnAirMap together with no MAC or screen share tells the UI that
        // no video is playing.
        if (UserManager.getInstance().removeOnAirMap(stopUserCode) == 0) {
            if (!mSessionInfo.isUseMACShare() && !mSessionInfo.isUseScreenShare()) {
                HashMap<String, Object> m = new HashMap<>();
                m.put("start", false);
                postMessage(43, m);
            }
        }

        // The user list is refreshed in all cases where the user is known.
        postMessage(18);
    }
    /**
     * Camera command from the supremacy user: start, stop, or a forced start, with permission
     * checks before a start.
     */
    private void procMediaControlSubCAMSupremacy(TPacket p) throws Exception {
        p.readDWORD(); // initcode
        long dwUserCode = p.readDWORD();

        // Masked to 0 to 255 so the value 200 can be compared; byte -56 becomes 200.
        int requestType = p.readByte() & 0xFF;
        // Type 1 is a start request and carries a target and a send option.
        if (requestType == 1) {  // 시작 요청
            long to = p.readDWORD();
            int vaSendOption = (int) p.readByte();

            // Without microphone permission, a start goes ahead only as video: option 0 stops,
            // audio-only mode stops, and missing camera permission stops.
            if (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // 오디오 권한이 없으면 오디오만 보내기, 오디오 전용 모드에서는 요청하지 않음
                if (vaSendOption == 0) {
                    return;
                }
                // Audio-only mode without a microphone has nothing to send.
                if (mSessionInfo.audioOnlyMode()) {
                    return;
                }
                // 카메라 권한도 없으면 요청하지 않음
                if (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Option 2 keeps the current video setting; 1 enables video, 0 disables it.
            if (vaSendOption != 2) {
                // 오디오만 보내기, 카메라 보내기 구분
                TConfig.getInstance().setVideoEnabled(vaSendOption == 1);
            }

            // The supremacy user's code goes in the to field and the packet's target in the camera
            // selector.
            sendMediaControlSubCAMStartRequest((int) dwUserCode, (int) to);
        } else if (requestType == 0) { // 중지 요청
            // A stop shuts both streams locally before the stop request goes out.
            if (mediaDelegate_ != null)
                mediaDelegate_.enableStream(false, false);

            // 0 makes sendMediaControlSubCAMStopRequest use this client's own code.
            sendMediaControlSubCAMStopRequest(0);
        } else if (requestType == 200) {
            sendMediaControlSubCAMStartRequest((int) dwUserCode, -1);
        }
    }

    /**
     * For each axis, checks whether the video is larger than the display area and, if so, keeps
     * the full video dimension, otherwise 0; a width smaller than the height is then widened to
     * 16:9.
     */
    public Size getBestEncodingSize(int videoWidth, int videoHeight, int displayWidth, int displayHeight) {
        // Each axis keeps the video size only where the video exceeds the display area.
        final int maxFactor = 20;

        // Stays 0 when the video fits in the display width.
        int unitWidth = 0;
        int x=1;
        // Example: video width 1280 and display 640: step 1 gives 1280 > 640, so the width is
        // kept; step 2 gives 640, not greater, so the loop stops with 1280.
        for (x =1;x<maxFactor;x++) {
            int temp = videoWidth/x;
            if (temp > displayWidth) {
                unitWidth = videoWidth;
            }
            else {
                break;
            }
        }

        // The same test for the height.
        int unitHeight = 0;
        int y=1;
        for (y =1;y<maxFactor;y++) {
            int temp = videoHeight/y;
            if (temp > displayHeight) {
                unitHeight = videoHeight;
            }
            else {
                break;
            }
        }

        // Example: portrait video 720 by 1280 in a 360 by 640 area gives 720 and 1280, and the
        // width becomes 1280 / 9 * 16 = 142 * 16 = 2272, since the division is integer.
        if (unitWidth < unitHeight) {
            unitWidth = unitHeight/9*16;
        }

        Size size = new Size(unitWidth, unitHeight);
        return size;
    }

    /**
     * Rebuilds the on-air list and positions from the MPS layout: records every slot, updates each
     * known user's rectangle and send flags, turns off users no longer in the layout, and tells
     * the UI whether any video is playing.
     */
    private void procMediaControlSubVideoLayout(TPacket recvPacket) throws Exception {

        // The size field is skipped; the number of slots follows.
        recvPacket.skipRead(4); // dwSubSize

        // The number of slots in the layout.
        long mediaLayoutCode = 0;
        mediaLayoutCode = recvPacket.readDWORD();

        int xpos, ypos, width, height;

        int originalVideoWidth = recvPacket.readWORD();
        int originalVideoHeight = recvPacket.readWORD();
        Log.d("Main","procMediaControlSubVideoLayout() width : "  + originalVideoWidth + ", height : "  + originalVideoHeight);

        // The delegate gets the source size before the slots are read.
        if (mediaDelegate_ != null) mediaDelegate_.setOriginalVideoSize(originalVideoWidth, originalVideoHeight);

        // The layout list, layout map and on-air count are rebuilt from scratch for each packet.
        UserManager.getInstance().getArrayLayoutInfo().clear();
        UserManager.getInstance().getMapOnAirListLayout().clear();
        UserManager.getInstance().setOnAirCount(0);
        int currentPlayingVideoCount = 0;
        // Each slot is a code, an option byte and four WORDs for position and size.
        for (int i=0; i<mediaLayoutCode; i++) {
            long code = recvPacket.readDWORD();
            byte option = recvPacket.readByte();
            xpos = recvPacket.readWORD();
            ypos = recvPacket.readWORD();
            width = recvPacket.readWORD();
            height = recvPacket.readWORD();
            // The slot index is the list's size before adding, so indexes run 0, 1, 2 in packet
            // order.
            int count = UserManager.getInstance().getArrayLayoutInfo().size();
            UserManager.getInstance().getArrayLayoutInfo().add(new TVALayoutInfo(code, count, xpos, ypos, width, height));

            // A slot counts as showing video only when it has a size and option bit 2 is set.
            byte videoOnAir = 0;
            if (width > 0 && height > 0) {
                videoOnAir = (byte) ((option & 2) == 2 ? 1 : 0);
            }

            // Code 0 marks an empty slot: recorded in the layout list but not applied to any user.
            if (code != 0L) {

                // For this client's slot, the encoding size is set to the slot size; the best size
                // is computed only for the log.
                if (code == getInstance().mSessionInfo.userCode) {
                    Logout.d("Main", "procMediaControlSubVideoLayout() playWidth : " + width + ", playHeight : " + height);
                    // getBestEncodingSize is called with the original video size and the slot
                    // size.
                    Size size = getBestEncodingSize(originalVideoWidth, originalVideoHeight, width, height);
                    Logout.d("Main","getBestEncodingSize() size : " + size.getWidth() + ", " + size.getHeight());
                    // Both the origin area and encoding size take the slot's width and height.
                    getInstance().mSessionInfo.setOriginMyMpsAreaSize(width, height);
                    getInstance().mSessionInfo.setEncodingSize(width, height);

                    getInstance().postMessage(4013);
                }

                // Option bit 1 carries audio and bit 0x10 carries video sending.
                byte useAudio = (byte) (option & 1);
                byte sendVideo = (byte) (option & 0x10);

                // Every slot showing video increases the on-air count.
                if (videoOnAir > 0) {
                    UserManager.getInstance().increaseOnAirCount();
                }

                // Only slots that show video and send it count as playing.
                if (videoOnAir > 0 && sendVideo > 0) {
                    currentPlayingVideoCount++;
                }


                // Users already on air are reused; others are looked up and given a media type.
                TUser user = UserManager.getInstance().getMapOnAirList().get(code);
                // The own user comes from myInfo because it is not kept in UserManager.
                if (user == null) {
                    if (code == mSessionInfo.myCode()) {
                        user = mSessionInfo.myInfo;
                        user.setMediaType((byte) 1);
                    }
                    else {
                        user = UserManager.getInstance().getUser(code);
                        if (user == null) {
                            // Unknown users are skipped, after their slot was already recorded and
                            // counted.
                            continue;
                        }
                        user.setMediaType((byte) 5);
                    }
                    // New users join the on-air map before their position is set.
                    UserManager.getInstance().addOnAirMap(user);
                }

                // Message 81 says this client's own slot is in the layout.
                if (code == mSessionInfo.myCode()) {
                    postMessage(81);
                }

                Log.d("Main","procMediaControlSubVideoLayout() userID: " + user.ID() + " mediaType : " + (int) user.mediaType() +
                        " useVideo : " + videoOnAir + " useAudio : " + useAudio + " sendVideo : " + sendVideo);
                // The slot becomes a Rect from left, top, right and bottom; e.g. x 10, y 20, size
                // 320 by 240 gives right 330 and bottom 260.
                user.setVideoPos(new Rect(xpos, ypos, xpos+width, ypos+height));
                // Only the own stream (media type 1) drives the media delegate.
                if (user.mediaType() == 1 && mediaDelegate_ != null) {
                    // While the app is in the background the stream flags are not changed.
                    if (TApplication.Companion.isMainInBackground() == false)
                        mediaDelegate_.enableStream(sendVideo != 0, useAudio != 0);
                }
                // The user's send flag follows option bit 0x10.
                user.setVideoSendOption(sendVideo != 0);

                // The layout map collects exactly the users placed in this layout.
                UserManager.getInstance().getMapOnAirListLayout().put(user.code(), user);

            }
        }

        // Users in the previous on-air map but not in the new layout are marked off air.
        Iterator iterator = UserManager.getInstance().getMapOnAirList().entrySet().iterator();
        while(iterator.hasNext() == true) {

            Map.Entry<Long, TUser> entry = (Map.Entry<Long, TUser>)(iterator.next());

            TUser user = entry.getValue();

            if (user == null) {
                continue;
            }

            // Matching is by user code.
            TUser layoutUser = UserManager.getInstance().getMapOnAirListLayout().get(user.code());

            // Such users lose their on-air mark.
            if (layoutUser == null) {
                user.setOnAir(false);
            }

        }

        // The previous on-air map is replaced by this layout's users.
        UserManager.getInstance().getMapOnAirList().clear();
        UserManager.getInstance().getMapOnAirList().putAll(UserManager.getInstance().getMapOnAirListLayout());

        // Example: before 0 videos and now 2 posts start true; before 3 and now 0, with no MAC or
        // screen share, posts start false with noVideo true when some slot still has video on air.
        if (UserManager.getInstance().getDisplayUserVideoCount() == 0 && currentPlayingVideoCount != 0) {
            HashMap<String, Boolean> map = new HashMap<>();
            map.put("start", true);
            postMessage(43, map);
        } else if (currentPlayingVideoCount <= 0 && !mSessionInfo.isUseMACShare() && !mSessionInfo.isUseScreenShare()) {
            HashMap<String, Boolean> map = new HashMap<>();
            map.put("start", false);
            if (UserManager.getInstance().getOnAirCount() > 0) {
                map.put("noVideo", true);
            } else {
                map.put("noVideo", false);
            }
            postMessage(43, map);
        }
        // Stores the number playing now, which the next packet compares against.
        UserManager.getInstance().setDisplayUserVideoCount(currentPlayingVideoCount);
    }

    /**
     * A user changed whether it sends video; the own stream and the playing count follow.
     */
    private void procMediaControlSubCAMVideoSendOptionChange(TPacket recvPacket) throws Exception {
        recvPacket.readDWORD();
        long code= recvPacket.readDWORD();
        recvPacket.readDWORD();
        byte videoSendOption = recvPacket.readByte();

        Log.d("Main", "## RECV procMediaControlSubCAMVideoSendOptionChange()");

        TUser findUser = UserManager.getInstance().getUser(code);
        if (findUser == null)
            return;
        // Only options 0 and 1 are valid.
        if (videoSendOption != 0 && videoSendOption != 1) {
            return;
        }

        // For this client, the stream and stored video setting follow, and message 82 is posted,
        // only when a media delegate is set.
        if (code == mSessionInfo.myCode()) {
            if (mediaDelegate_ != null) {
                mediaDelegate_.enableStream(videoSendOption==1, true);
                TConfig.getInstance().setVideoEnabled(videoSendOption==1);
                postMessage(82);
            }
        }


        // The on-air entry's flag follows the new option.
        TUser user = UserManager.getInstance().getMapOnAirList().get(code);
        if (user != null) {
            user.setVideoSendOption((videoSendOption == 1));
        }

        // The on-air count and playing count are recomputed from the on-air map.
        int currentPlayingCount = 0;
        UserManager.getInstance().setOnAirCount(0);
        Iterator iterator = UserManager.getInstance().getMapOnAirList().entrySet().iterator();
        while(iterator.hasNext() == true) {
            Map.Entry<Long, TUser> entry = (Map.Entry<Long, TUser>)(iterator.next());

            user = entry.getValue();

            // Every on-air user counts, whether or not it sends video.
            UserManager.getInstance().increaseOnAirCount();
            // Only users sending video count as playing.
            if (user.videoSendOption()) {
                currentPlayingCount++;
            }
        }
        // No video playing and nothing shared: the UI hides video, with noVideo telling whether
        // anyone is still on air.
        if (currentPlayingCount <= 0 && !mSessionInfo.isUseMACShare() && !mSessionInfo.isUseScreenShare()) {
            HashMap<String, Boolean> map = new HashMap<>();
            map.put("start", false);
            if (UserManager.getInstance().getOnAirCount() > 0) {
                map.put("noVideo", true);
            } else {
                map.put("noVideo", false);
            }
            postMessage(43, map);
        }
        // From no video to some video: the UI shows video.
        if (UserManager.getInstance().getDisplayUserVideoCount() == 0 && currentPlayingCount != 0) {
            HashMap<String, Boolean> map = new HashMap<>();
            map.put("start", true);
            postMessage(43, map);
        }
        // The new playing count is stored for the next comparison.
        UserManager.getInstance().setDisplayUserVideoCount(currentPlayingCount);
    }

    /**
     * Server asks to start this client's camera automatically; it is skipped when both camera and
     * microphone permissions are missing.
     */
    private void procMediaControlSubCAMAutoStartRequest(TPacket recvPacket) throws Exception {
        // The request goes ahead when either permission is granted.
        if (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext_, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        long recvCode;
        recvCode = recvPacket.readDWORD();

        Log.d("Main", "## RECV TCmdMediaControlSubCAMAutoStart - recv: " + Long.toHexString(recvCode));

        TUser findUser = UserManager.getInstance().getUser(recvCode);

        if (findUser == null) {
            return;
        }

        // Only a user not yet on air gets the start request, after the waiting dialog opens.
        if (findUser.onAir() == false) {
            postMessage(11, 1);
            // The start request is dispatched through UiBehaviour with the argument 3000, using 0
            // for this client and selector -1.
            UiBehaviour.instanceOf(new Runnable() {
                @Override
                public void run() {
                    sendMediaControlSubCAMStartRequest(0, -1);
                }
            }).dispatch(3000);

        }
    }

    /**
     * MAC share start: stores the sharer and audio format, shows the video area when video is
     * enabled, and starts audio playback when audio is enabled.
     */
    private void procMediaControlSubMACStart(TPacket recvPacket) throws Exception {

        long requestCode = recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();

        byte videoEnable = recvPacket.readByte();
        byte videoCodec = recvPacket.readByte();
        int videoWidth = recvPacket.readWORD();
        int videoHeight = recvPacket.readWORD();
        byte audioEnable = recvPacket.readByte();
        byte audioCodec = recvPacket.readByte();
        int samplePerSecond = recvPacket.readWORD();
        byte bitsPerSample = recvPacket.readByte();
        byte channels = recvPacket.readByte();
        int videoAverageBytesPerSecond = recvPacket.readWORD();
        int videoTargetBitrate = recvPacket.readWORD();

        Logout.d("Main", "## RECV TCmdMediaControlSubMACStart" +
                " - recv: " + Long.toHexString(requestCode) + " / set: " + Long.toHexString(targetCode) +
                " / video {" +
                "enable: " + videoEnable +
                ", codec: " + videoCodec +
                ", size: [" + videoWidth + ", " + videoHeight + "]" +
                ", frame: " + videoAverageBytesPerSecond +
                ", bitrate: " + videoTargetBitrate +
                "} / " +
                "audio {" +
                "enable: " + audioEnable +
                ", codec: " + audioCodec +
                ", samplesPerSec: " + samplePerSecond +
                ", bitsPerSample: " + bitsPerSample +
                ", channels: " + channels +
                "}");

        // macUser is later matched by MAC stop, speaker sync and user disconnect.
        mSessionInfo.macUser = targetCode;
        mSessionInfo.macAudioCodec = audioCodec;
        mSessionInfo.macSamplesPerSec = samplePerSecond;
        mSessionInfo.macBitsPerSample = bitsPerSample;
        mSessionInfo.macChannels = channels;
        mSessionInfo.macVideoEnable = videoEnable;

        Log.d("Main", "mSessionInfo.macVideoEnable:" + (int) mSessionInfo.macVideoEnable);

        // A nonzero video flag shows the share area with mac_start true.
        if (mSessionInfo.macVideoEnable != 0) {
            HashMap<String, Boolean> map = new HashMap<>();
            map.put("start", true);
            map.put("noVideo", false);
            map.put("mac_start", true);
            postMessage(43, map);
            if (delegate_ != null)
                delegate_.onNeedUpdateViewLayout();
        }
        // Audio playback starts with the format read from the packet.
        if (audioEnable != 0) {
            mediaDelegate_.startMACAudioStream(audioCodec, samplePerSecond, bitsPerSample, channels);
        }
    }

    /**
     * MAC share stop; applies only when the user in the image field is known and the target
     * matches the current sharer.
     */
    private void procMediaControlSubMACStop(TPacket recvPacket) throws Exception {
        long requestCode = recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();
        long imageId = recvPacket.readDWORD();

        Log.d("Main", "## RECV TCmdMediaControlSubMACStop - recv: " + Long.toHexString(requestCode) +
                " / set: " + Long.toHexString(targetCode) +
                " / request: " + Long.toHexString(imageId));

        // The third DWORD must name a known user.
        TUser fineUser = UserManager.getInstance().getUser(imageId);
        if (fineUser == null) {
            return;
        }
        // Stops for another sharer are ignored.
        if (mSessionInfo.macUser != targetCode) {
            return;
        }

        // Clears the share and shows camera video again if any is playing.
        mSessionInfo.macUser = 0;
        mSessionInfo.macVideoEnable = 0;
        HashMap<String, Boolean> map = new HashMap<>();
        map.put("start",  (UserManager.getInstance().getDisplayUserVideoCount() > 0)?true:false);
        map.put("noVideo", (UserManager.getInstance().getOnAirCount() > 0)?true:false);
        map.put("mac_start", false);
        postMessage(43, map);
        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }

        // MAC audio playback stops once the share is cleared.
        mediaDelegate_.stopMACAudioStream();
    }

    /**
     * Sets MAC playback volume for the current sharer; e.g. 80 becomes 0.8.
     */
    private void procMediaControlSubMACSpkSync(TPacket recvPacket) throws Exception {
        long requestCode = recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();
        long volume = recvPacket.readDWORD();

        // Only the current sharer's volume is applied.
        if (mSessionInfo.macUser != targetCode) {
            return;
        }

        mediaDelegate_.setMACAudioVolume(volume / 100.0f);
    }

    /**
     * Screen share start; ignored while another screen share is active.
     */
    private void procMediaControlSubScrStart(TPacket recvPacket) throws Exception {
        long requestCode = recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();
        int frameRate = recvPacket.readWORD();
        int targetBitrate = recvPacket.readWORD();
        int imageWidth = recvPacket.readWORD();
        int imageHeight = recvPacket.readWORD();

        Log.d("Main", "## RECV TCmdMediaControlSubScrStart" +
                " - recv: " + Long.toHexString(requestCode) +
                " / set: " + Long.toHexString(targetCode) +
                " / {" +
                "size: [" + imageWidth + ", " + imageHeight + "]" +
                ", " +
                "frame: " + frameRate +
                ", " +
                "bitrate: " + targetBitrate +
                "}"
        );

        // A nonzero screenShareUser means a share is already active.
        if (mSessionInfo.screenShareUser != 0) {
            return;
        }
        // screenShareUser is matched later by screen share stop and user disconnect.
        mSessionInfo.screenShareUser = targetCode;
        HashMap<String, Boolean> map = new HashMap<>();
        map.put("start", true);
        map.put("noVideo", false);
        map.put("mac_start", true);
        postMessage(43, map);
        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }
    }

    /**
     * Screen share stop; applies only when the requesting user is known and the target matches the
     * current sharer.
     */
    private void procMediaControlSubScrStop(TPacket recvPacket) throws Exception {

        // The first DWORD is skipped; target comes before request in this packet.
        recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();
        long requestCode = recvPacket.readDWORD();


        // The requesting user must be known.
        TUser fineUser = UserManager.getInstance().getUser(requestCode);
        if (fineUser == null) {
            return;
        }
        // Stops for a different sharer are ignored.
        if (mSessionInfo.screenShareUser != targetCode) {
            return;
        }

        // The video area returns to camera state, as in the MAC stop.
        mSessionInfo.screenShareUser = 0;
        HashMap<String, Boolean> map = new HashMap<>();
        map.put("start",  (UserManager.getInstance().getDisplayUserVideoCount() > 0)?true:false);
        map.put("noVideo", (UserManager.getInstance().getOnAirCount() > 0)?true:false);
        map.put("mac_start", false);
        postMessage(43, map);
        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }
    }

    /**
     * Applies a layout chosen by a user with share control, plus optional MVAS counts and VR
     * settings, and tells the UI.
     */
    private void procMediaControlSubSetLayout(TPacket recvPacket) throws Exception {

        // The previous layout is kept to detect entering or leaving layout 51.
        long mode = getSessionInfo().videoLayout;

        recvPacket.skipRead(4); // size
        recvPacket.skipRead(4); // authority

        // The layout byte is signed, so values above 127 become negative.
        getSessionInfo().videoLayout = recvPacket.readByte();

        // MVAS counts are optional and present only when bytes remain.
        if (recvPacket.GetLeftReadableBufferLength() > 0) {
            // MVAS 공유
            getSessionInfo().maxVideoNumberDoc= recvPacket.readByte();
            // Stored as signed bytes.
            getSessionInfo().maxVideoNumberVideo = recvPacket.readByte();
        }

        // VR fields are optional too and follow the MVAS counts.
        if (recvPacket.GetLeftReadableBufferLength() > 0) {
            // VR mode
            getSessionInfo().vrMode = recvPacket.readByte();
            // Masked so the colors lie between 0 and 255.
            getSessionInfo().vrBackgroundColorR = recvPacket.readByte() & 0xff;
            getSessionInfo().vrBackgroundColorG = recvPacket.readByte() & 0xff;
            getSessionInfo().vrBackgroundColorB = recvPacket.readByte() & 0xff;

            Logout.d("Main",
                    "vrMode=" + getSessionInfo().vrMode + ", vrBackgroundColor="
                    + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorR) + ","
                    + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorG) + ","
                    + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorB));
        }

        // layout 51 is the VR layout
        if (getSessionInfo().videoLayout != 51L) {
            // VR mode is cleared whenever the new layout is not 51, even when VR fields were sent.
            getSessionInfo().vrMode = 0;
        }

        Logout.d("Main",
                "vrMode=" + getSessionInfo().vrMode + ", vrBackgroundColor="
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorR) + ","
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorG) + ","
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorB));

        Logout.d("Main", "[VRMODE] procMediaControlSubSetLayout() mode = " + getSessionInfo().videoLayout);


        // Message 118 is posted on entering or leaving layout 51, and only when isTomskAvailable
        // is true.
        if ((getSessionInfo().videoLayout == 51L || mode == 51L) && TConfig.getInstance().isTomskAvailable()) {
            postMessage(118);
        }
        // Message 83 refreshes the layout controls in every case.
        postMessage(83);

        Logout.d("Main","[VRMODE] procMediaControlSubSetLayout() videoLayout = "
                + mSessionInfo.videoLayout);
    }

    /**
     * Sets the video frame mode when the sender has share control and the mode is 1 or 2.
     */
    private void procMediaControlSubSetVideoFrameMode(TPacket recvPacket) throws Exception {
        recvPacket.skipRead(4); // size
        long authority = recvPacket.readDWORD(); // authority

        byte videoFrameMode = recvPacket.readByte();

        Logout.d("Main", "[VRMODE] procMediaControlSubSetVideoFrameMode() mode = " + (int) videoFrameMode);

        // Users without share control cannot change it.
        if (!mSessionInfo.enableShareControl(authority)) {
            return;
        }

        // Other values are ignored.
        if (videoFrameMode != 2 &&
                videoFrameMode != 1) {
            return;
        }

        // The layout is refreshed after storing the new mode.
        mSessionInfo.videoFrameMode = videoFrameMode;
        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }
    }

    /**
     * New maximum video counts and quality from the server, stored unsigned.
     */
    private void procMediaControlSubSetMaxMVASVideoCount(TPacket recvPacket) throws  Exception {

        recvPacket.readDWORD(); // size
        recvPacket.readDWORD(); // authority
        recvPacket.readByte();  // reserved
        byte maxVideoNumberDoc = recvPacket.readByte();
        byte maxVideoNumberVideo = recvPacket.readByte();
        byte videoQuality = recvPacket.readByte();

        // Masking keeps counts unsigned: byte -1 becomes 255.
        mSessionInfo.maxVideoNumberDoc = (int) maxVideoNumberDoc & 0xFF;
        mSessionInfo.maxVideoNumberVideo = maxVideoNumberVideo & 0xFF;
        mSessionInfo.videoQuality = videoQuality & 0xFF;

        Log.i("Main.SPINNER", "--> procMediaControlSubSetMaxMVASVideoCount() " +
                "maxVideoNumberDoc=" + mSessionInfo.maxVideoNumberDoc +
                ", maxVideoNumberVideo=" + mSessionInfo.maxVideoNumberVideo);

        // Message 83 refreshes the spinner controls.
        postMessage(83);
    }

    /**
     * Stream control; only sub-command 1, the receiver report, is handled.
     */
    private void procStreamCtrl(TPacket recvPacket) throws Exception {

        byte subCommand = recvPacket.readByte();

        switch(subCommand) {
            case 1: // receiver report
                procReceiverReport(recvPacket);
                break;
            default :
                break;
        }
    }

    /**
     * Receiver report for this client's stream: stores counters and jitter, and a round-trip time
     * from the echoed capture time.
     */
    private void procReceiverReport(TPacket recvPacket) throws Exception {
        long userCode = recvPacket.readDWORD();
        long currentTimestamp = recvPacket.readDWORD();
        // Reports for other users are ignored.
        if (userCode != mSessionInfo.myCode())
            return ;
        // Packet counts and jitter are read in this order and stored one by one.
        StatInfo.getInstance().setVrxCumPacketsAtRemote(recvPacket.readDWORD());
        StatInfo.getInstance().setVtxCumLostPackets(recvPacket.readDWORD());
        StatInfo.getInstance().seVtxCumDelayPackets(recvPacket.readDWORD());
        StatInfo.getInstance().setVtxJitter(recvPacket.readDWORD());
        // Round trip is the current capture time minus the echoed time; e.g. 1500 minus 1420 gives
        // 80.
        StatInfo.getInstance().setRttAppToMps(AudioControllerManager.getInstance().GetCurrentCaptureTime() - currentTimestamp);
        // The local receive jitter comes from the media delegate.
        StatInfo.getInstance().setRrxJitter((long)mediaDelegate_.getVrxJitter());
    }

    /**
     * System messages; only sub-command 2, network status, is handled.
     */
    private void procSystem(TPacket recvPacket)  throws Exception {

        byte subCommand = recvPacket.readByte();

        switch(subCommand) {
            case 2: // subnet status info
                procSystemSubNetStatusInfo(recvPacket);
                break;
            default :
                break;
        }
    }


    /**
     * Forwards network status data to each monitoring user, then reads the counters.
     */
    private void procSystemSubNetStatusInfo(TPacket ptPacket) throws Exception {
        // 망상태 모니터링 사용자에게 그대로 전달
        byte[] data = ptPacket.GetBuffer();
        // The body from index 5 to the end of the packet is sent unchanged to each monitor.
        for (TUser user : UserManager.getInstance().mNetStatusMonitorUser) {
            sendMessageSubNetStatusData(user.code(), data, 5, ptPacket.GetPacketLength() - 5);
        }

        // The counters are 4-byte ints read in the order noted on each line.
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


    /**
     * Finds the loudest speaker among the level entries and reports it to the audio listener.
     */
    private void procMediaUserVolumeData(TPacket ptPacket) throws Exception {
        // skipRead returns a packet; the chained calls skip 4 bytes and then 1 before reading the
        // entry count.
        TPacket ptData = ptPacket.skipRead(4);
        // The total is a signed byte, so more than 127 entries read as negative and nothing is
        // reported.
        int bTotalSize = (int) (ptData.skipRead(1).readByte());

        // No entries, no report.
        if (bTotalSize <= 0)
            return;
        // The first entry seeds the maximum; the loop starts at 1 to read the rest.
        long dwMaxLevelID = ptPacket.readDWORD();
        byte bMaxLevelID = ptPacket.readByte();
        try {
            // Example: entries (A,5), (B,9), (C,3) with a total of 3 leave B with 9 as the
            // maximum.
            for (int i = 1; i < bTotalSize; i++) {
                long dwLevelID = ptPacket.readDWORD();
                byte bLevelID = ptPacket.readByte();
                // Levels are compared as signed Java bytes.
                if (bMaxLevelID < bLevelID) {
                    dwMaxLevelID = dwLevelID;
                    bMaxLevelID = bLevelID;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The listener is called even after a read fails, with the maximum found so far.
            if (AudioControllerManager.getInstance().getAudioListener() != null) {
                AudioControllerManager.getInstance().getAudioListener().onAudioOutputLevelChanged((int) dwMaxLevelID, bMaxLevelID);
            }
        }
    }


    /**
     * First DTS packet: command 1 sub-command 1 with the client type 3 and the expected server
     * version.
     */
    public void sendInitDTSSubRequestInfo() {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 1);
        ptSend.write((byte) 1);
        ptSend.write((byte) 3);
        ptSend.write(com.BriteTor.Ta.T.DTS_SERVER_VERSION);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Introduces the new TCP audio socket to DTS with the two codes the server gave; sent straight
     * on the audio socket.
     */
    public void sendInitDTSSubAddAudioSocket(long dwServerKey, long dwSessionID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 1);
        ptSend.write((byte) 4);
        ptSend.write((int) dwServerKey);
        ptSend.write((int) dwSessionID);
        ptSend.MakePacketLength();
        // Socket 2 is the audio socket, bypassing Send.
        sendTo(2, ptSend);
    }


    /**
     * Session init on DTS: server key, session, client marker 2 and user ID, plus the previous
     * user code on a reconnect.
     */
    private void sendUserSubSessionInit() {
        // Without a DTS socket there is nothing to send on.
        if (socket_[0] == null) {
            return;
        }

        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);

        ptSend.write((byte) 1);
        ptSend.write((int) mSessionInfo.DTSServerSocketKey);
        ptSend.write((int) launcherParam_.sessionID());
        ptSend.write((byte) 2);

        Logout.d("Main", "sendUserSubSessionInit(TCmdUserSubSessionInit) userID=" + launcherParam_.userID());

        // The user ID is written as plain ANSI text.
        ptSend.writeA(launcherParam_.userID());

        // A reconnect is recognized by a kept myInfo and a positive previous code; the code is
        // sent once and then cleared.
        if (mSessionInfo.myInfo != null && mSessionInfo.lastUserCode > 0) { //처음접속이 아니면...
            ptSend.write((byte) 0x1); // 재접속 정보
            ptSend.write((int) mSessionInfo.lastUserCode);
            mSessionInfo.lastUserCode = 0; //백업카피후 한번만 재접속하는 정보를 주어야 하낟..
        }
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Creates a new RSA key pair and sends its public key with the user code and session ID, so
     * the server can encrypt the session key for this client.
     */
    private void sendUserSubSessionKeyRequest() {
        try {
            // A new key pair is made for each request.
            RSACrypto.CreateKeyPair();
            byte[] aPublicKey = RSACrypto.GetPublicKeyByteArray();
            TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
            ptSend.write((byte) 3);
            ptSend.write(0); //적용가능한 암호화
            ptSend.write((int) launcherParam_.userCode()); //사용자 식별번호
            ptSend.write((int) launcherParam_.sessionID()); //회의 세션 ID
            // The key is written with a length prefix.
            ptSend.WriteWithLength(aPublicKey, (short) aPublicKey.length);
            ptSend.MakePacketLength();
            Send(ptSend);
            Log.i("Main", "[SessionKey] Main::sendUserSubSessionKeyRequest() sessionID = " + launcherParam_.sessionID());
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm stops the handshake here, since no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * User init: user type, media types, session check, encrypted password and display name,
     * options, function bits and encrypted server and partner fields.
     */
    private void sendUserSubInit() {

        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
        ptSend.write((byte) 5);
        ptSend.write((byte) launcherParam_.userType());
        ptSend.write(mSessionInfo.videoType);
        ptSend.write(mSessionInfo.audioType);
        // The session check string is plain ANSI.
        ptSend.writeA(launcherParam_.sessionCheck());

        // The encrypted writes need SeedXHelper initialized by the session key response.
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringA(launcherParam_.sessionPassword(), ptSend);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(mSessionInfo.displayName, ptSend);

        // User option and function bits follow the encrypted name.
        ptSend.write(mSessionInfo.userOption);
        ptSend.write((int) launcherParam_.userFunc());

        // The server addresses and IDs from the launch settings are sent encrypted.
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(launcherParam_.dtsIP(), ptSend);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(launcherParam_.cssIP(), ptSend);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(launcherParam_.partnerID(), ptSend);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(launcherParam_.companyID(), ptSend);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Media info: multicast support, session, user, multicast group and both encoding profiles.
     */
    private void sendUserSubMediaInfoAndMulticastGroup() {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
        ptSend.write((byte) 14);
        // The multicast flag comes from the session.
        ptSend.write(mSessionInfo.enableMulticast()); //멀티캐스팅 가능 여부
        ptSend.write((int) launcherParam_.sessionID());
        ptSend.write((int) launcherParam_.userCode());

        ptSend.write((int) mSessionInfo.multicastGroupKey());
        // The two profiles are written back in the same order they were read in
        // procUserSubSuccessInDTS.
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

    /**
     * Requests an authority operation for a user; operation 1 is used for moderator and 2 for
     * presenter in this class.
     */
    public void sendUserSubAuthorityRequest(long dwAuthority, byte bAuthorityOp) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
        ptSend.write((byte) 16);
        ptSend.write((int) mSessionInfo.sessionCode);
        ptSend.write((int) mSessionInfo.userCode);
        // The operation byte precedes the target code.
        ptSend.write(bAuthorityOp);
        ptSend.write((int) dwAuthority); //TTerminalAuthority
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Asks the server to move audio off the UDP socket; sent when the live check finds too many
     * lost probes.
     */
    public void sendUserSubRequestAudioDataSocketChange() {
        Log.i("Main", "SEND TCmdUserSubRequestAudioDataSocketChange");
        TPacket ptSend = getInstance().CreateNewPacket((byte) 3);
        ptSend.write((byte) 32);
        ptSend.write((int) mSessionInfo.sessionCode);
        ptSend.write((int) mSessionInfo.userCode);
        ptSend.MakePacketLength();
        Send(ptSend);
    }


    /**
     * Requests a camera start from this client to a target, describing the video size and fixed
     * audio format; 0 as target means this client.
     */
    public void sendMediaControlSubCAMStartRequest(int pToID, int bCAMSelector) {
        Log.i("Main", "Main::sendMediaControlSubCAMStartRequest()");
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        ptSend.write((byte) 4);

        ptSend.write((int) mSessionInfo.myCode());

        // 0 is replaced by this client's own code.
        if (pToID == 0) {
            ptSend.write((int) mSessionInfo.myCode());
        } else {
            ptSend.write(pToID);
        }

        // Video enabled and codec byte 1.
        ptSend.write((byte) 1);
        ptSend.write((byte) 1);
        // Video size from the encoder preset.
        ptSend.write((short) TPreset.videoEncodeWidth());
        ptSend.write((short) TPreset.videoEncodeHeight());

        // Audio enabled, codec 102 with OPUS and 101 otherwise, 16000 Hz, 16 bits, 1 channel.
        ptSend.write((byte) 1);
        ptSend.write((byte) (TPreset.useOPUS() ? 102 : 101));
        ptSend.write((short) 16000);
        ptSend.write((byte) 16);
        ptSend.write((byte) 1);
        // The camera selector is written as a full int.
        ptSend.write(bCAMSelector);
        // Video is announced only when enabled in the config and the camera permission is not
        // denied.
        ptSend.write((byte) ((TConfig.getInstance().isVideoEnabled() == true && (ContextCompat.checkSelfPermission(appContext_, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED)) ? 1 : 0));
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Requests a camera stop: removes the user locally first and hides video when nothing else
     * plays, then sends the request; 0 means this client.
     */
    public void sendMediaControlSubCAMStopRequest(int nUserId) {
        // The on-air map is updated before the server answers, and the UI hides video when the map
        // is empty and nothing is shared.
        if (UserManager.getInstance().removeOnAirMap(nUserId) == 0) {
            //스크린쉐어가 안켜져 있어서....삭제된것만 카운트가 0이면
            if (mSessionInfo.isUseMACShare() == false && mSessionInfo.isUseScreenShare() == false) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("start", false);
                postMessage(43, params);
            }
        }
        // Stop request from this client to the target.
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

    /**
     * Camera command from the supremacy user to a target; type 1 adds a trailing byte 2.
     */
    private void sendMediaControlSubCAMSupremacy(long pSenderID, long pTargetID, byte bType, long dwCAM) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        ptSend.write((byte) 11);
        ptSend.write((int) pSenderID);
        ptSend.write((int) pTargetID);
        ptSend.write(bType);
        ptSend.write((int) dwCAM);
        // Only start requests carry the extra byte.
        if (bType == 1) {
            ptSend.write((byte) 2);
        }
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Layout request sent as sub-command -94 (0xA2), the same sub-command
     * procMediaControlSubSetLayout handles.
     */
    private void sendMediaControlSubSetLayout(long pSender, long pTarget, byte bLayout) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        // -94 is (byte) 0xA2.
        ptSend.write((byte) -94);
        ptSend.write((int) pSender);
        ptSend.write((int) pTarget);
        ptSend.write(bLayout);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Tells the server whether this client now sends video, from the config; 0 means this client.
     */
    public void sendMediaControlSubCAMVideoSendOptionChangeRequest(long pUserID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 7);
        ptSend.write((byte) 14);
        ptSend.write((int) mSessionInfo.myCode());

        if (pUserID == 0) {
            ptSend.write((int) mSessionInfo.myCode());
        } else {
            ptSend.write((int) pUserID);
        }
        // Sends 1 when video is enabled.
        ptSend.write((byte) (TConfig.getInstance().isVideoEnabled() ? 1 : 0));
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Asks the supremacy user which content is open.
     */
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

    /**
     * Tells a user which content and file to open in a view; the third argument is the file ID
     * when called from procMessageSubContentsInitRequest.
     */
    public void sendMessageSubContentsOpen(long dwTargetID, long dwContentID, long dwContentLength, byte bType) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);

        ptSend.write((byte) 9);
        ptSend.write((int) dwTargetID); //long
        ptSend.write((int) mSessionInfo.myCode()); //long  dwUserID
        ptSend.write((int) dwContentID);
        // Although named a length, this field carries the file ID in that call.
        ptSend.write((int) dwContentLength);
        ptSend.write(bType);
        // A trailing zero int for the high content field.
        ptSend.write(0); //nHighContent
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Sends this client's supremacy environment: three flag bits, view 1 fit mode and the file
     * sender.
     */
    public void sendMessageSubInitEnvFromSupremacy(long dwTargetID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 15);
        ptSend.write((int) dwTargetID);
        ptSend.write((int) mSessionInfo.userCode);

        // Bits 0, 1 and 2 match what procMessageSubInitEnvFromSupremacyForVer1 reads back.
        long dwEnvironment = 0L;
        dwEnvironment = BitsByDWORD.Set(dwEnvironment, 0, 1, mSessionInfo.alwaysOnTop ? 1 : 0);
        dwEnvironment = BitsByDWORD.Set(dwEnvironment, 1, 1, mSessionInfo.isFullScreen ? 1 : 0);
        dwEnvironment = BitsByDWORD.Set(dwEnvironment, 2, 1, mSessionInfo.viewName ? 1 : 0);

        // Version 1 of the environment.
        ptSend.write((byte) 1);
        // Reversed byte order, matching readDWORDReverse on the receiver.
        ptSend.writeReverse((int) dwEnvironment);
        // Only view 1's fit mode is sent; the receiver applies it to all three views.
        ptSend.write((short) mSessionInfo.view1FitMode);
        ptSend.write((int) mSessionInfo.fileSender);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Sends this client's private environment to a user (0 for everyone): camera control, drawing,
     * hand and two mic mute bits; myInfo must be set.
     */
    public void sendMessageSubInitEnvFromPrivate(long dwTargetID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 16);
        ptSend.write((int) dwTargetID);
        ptSend.write((int) mSessionInfo.userCode);
        //PrivateEnvVer1에서 UserInfo의 해당 인자들을 획득하여 설정한다.
        PrivateEnvVer1 sInfo = new PrivateEnvVer1();
        // Every bit starts cleared.
        sInfo.environment = 0;
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 0, 1, mSessionInfo.myInfo.camControllable() ? 1 : 0);
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 2, 1, mSessionInfo.myInfo.enableDraw() ? 1 : 0);
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 3, 1, mSessionInfo.myInfo.isHand() ? 1 : 0);
        // The raw mute value takes two bits starting at bit 4.
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 4, 2, mSessionInfo.myInfo.getMicMuteRaw());
        // Bit 6 is always written as 0.
        sInfo.environment = BitsByDWORD.Set(sInfo.environment, 6, 1, 0);

        ptSend.write((byte) 1);
        ptSend.writeReverse((int) sInfo.environment);
        ptSend.MakePacketLength();
        Send(ptSend);
    }



    /**
     * File send control from this client with a file content ID; procUserSubAuthorityInfo sends
     * control 1 with ID 0 when this client loses the right.
     */
    public void sendMessageSubFileSend(byte bControl, long dwFileContentID) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        // Target 0 comes first.
        ptSend.write((byte) 32);
        ptSend.write((int) 0); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bControl);
        ptSend.write((int) dwFileContentID); //DWORD

        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Sends an encrypted status text to a user; used for the status report and device line.
     */
    public void sendMessageSubShowUserStatus(long dwTargetUserID, byte bStatusType, String wszText) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 31);
        ptSend.write((int) dwTargetUserID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bStatusType);
        // The text is encrypted with the DTS session key.
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(wszText, ptSend);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Forwards part of a network status packet to a monitoring user.
     */
    public void sendMessageSubNetStatusData(long dwTargetUserID, byte[] netStatusData, int index, int size) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 38);
        ptSend.write((int) dwTargetUserID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        // Writes size bytes starting at index.
        ptSend.write(netStatusData, (short) index, (short) size);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Reports input and output gain in hundredths, e.g. 0.75 becomes 75; a missing controller
     * reports 0.
     */
    private void sendResponseAudioVolume(long pCaller) {
        // Temporary buffer that sendMessageSubShowUserInfo copies from.
        ByteBuffer ptSend = new ByteBuffer(512);

        // Stays 0 when a controller is absent.
        float audioInputVolume = 0;
        float audioOutputVolume = 0;
        if (AudioControllerManager.getInstance().getAudioInputController() != null) {
            audioInputVolume = AudioControllerManager.getInstance().getAudioInputController().gain();
        }
        if (AudioControllerManager.getInstance().getAudioOutputController() != null) {
            audioOutputVolume = AudioControllerManager.getInstance().getAudioOutputController().gain();

        }
        // procMessageSubShowUserInfo divides by 100 again when gains are set.
        ptSend.Write((int) (audioInputVolume * 100));
        ptSend.Write((int) (audioOutputVolume * 100));
        sendMessageSubShowUserInfo(pCaller, (byte) 8, ptSend);
    }

    /**
     * Reports the local IP, encrypted, as info kind 15.
     */
    private void sendResponseUserIP(long pCaller) {
        ByteBuffer ptSend = new ByteBuffer(512);
        // The extra true changes how the string is written into the ByteBuffer.
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(mSessionInfo.localIP, ptSend, true);
        sendMessageSubShowUserInfo(pCaller, (byte) 15, ptSend);
    }

    /**
     * Measures CPU and memory in the background and reports both, one byte each, as info kind 16.
     */
    private void sendResponseResourceInfo(long pCaller) {
        // cpu/메모리 사용량 측정은 백그라운드에서 수행
        new AsyncTask<Long, Void, Void>() {
            // Runs on an AsyncTask thread; the send goes out from that thread.
            @Override
            protected Void doInBackground(Long... longs) {
                // The caller code arrives as the first task argument.
                long pCaller = longs[0];
                ByteBuffer ptSend = new ByteBuffer(10);
                // Each value is cut to one byte, so values above 127 become negative bytes.
                ptSend.Write((byte) (int) (SystemInfo.cpuUsage()));
                // usedMemory takes the application context.
                ptSend.Write((byte) (int) (SystemInfo.usedMemory(appContext_, true)));
                sendMessageSubShowUserInfo(pCaller, (byte) 16, ptSend);
                return null;
            }
        }.execute(pCaller, null);
    }


    /**
     * Wraps a ByteBuffer's written bytes in a show-info message of the given kind.
     */
    public void sendMessageSubShowUserInfo(long dwToUserID, byte bInfoKind, ByteBuffer ptPacket) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);

        ptSend.write((byte) 30);
        ptSend.write((int) dwToUserID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bInfoKind);
        // Copies only the part written so far.
        ptSend.write(ptPacket.GetData(), (short) ptPacket.getCurrentWriteIndex());
        ptSend.MakePacketLength();
        Send(ptSend);
    }


    /**
     * Poll answers with control, notice flag, elapsed time and answer bytes, followed by the user
     * ID as a wide string.
     */
    public void sendMessageSubContentsPollData(long dwTargetID, byte bPollControl, boolean byNotice, TFXPollData pPollData) {
        byte[] answers = pPollData.answers();
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 10);
        ptSend.write((int) dwTargetID); //long
        ptSend.write((int) mSessionInfo.userCode); //long

        ptSend.write(bPollControl);
        ptSend.write((byte) (byNotice ? 1 : 0));
        ptSend.write((int) pPollData.elapseTime());
        // Answers are written with their length.
        ptSend.write(answers, (short) answers.length);
        // The user ID is written plainly, not encrypted.
        ptSend.writeW(pPollData.userID());
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Poll control with option and notice flag.
     */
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

    /**
     * Mute setting for a user, with the offset as a single byte.
     */
    public void sendMessageSubSetUserMicMute(long userId, long micMuteSettings, int micMuteOffset) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 29);

        ptSend.write((int) userId);
        ptSend.write((int) mSessionInfo.userCode);
        ptSend.write((int) micMuteSettings);
        ptSend.write((byte) micMuteOffset);
        ptSend.MakePacketLength();
        Send(ptSend);
    }


    /**
     * Chat text to one user or, with target 0, presumably to everyone; the text is encrypted.
     */
    public void sendMessageSubUserChat(String strText, long to) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);

        ptSend.write((byte) 2);
        ptSend.write((int) to); //TToken
        ptSend.write((int) mSessionInfo.userCode);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(strText, ptSend);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Question text, encrypted like chat; it is sent under command 60, while incoming questions
     * arrive as sub-command 101 of command 6.
     */
    public void sendMessageSubUserQuestion(String strText, long to) {
        // Command 60 with sub-command 101.
        TPacket ptSend = getInstance().CreateNewPacket((byte) 60);
        ptSend.write((byte) 101);
        ptSend.write((int) to); //TToken
        ptSend.write((int) mSessionInfo.userCode);
        SeedXHelper.INSTANCE.getSeedXUtil().writeEncStringW(strText, ptSend);
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Drawing sent over DTS with content, file and draw type; a null draw sends a zero short
     * instead of data.
     */
    public void sendMessageSubContentsDrawDataToDTS(long dwToken, byte bDrawType, long dwConentID, long dwContentLength, TFDraw draw) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 6);
        ptSend.write((int) dwToken); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write((int) dwConentID);
        ptSend.write((int) dwContentLength);
        ptSend.write(bDrawType);

        // Null draw data writes only a zero short.
        if (draw == null) {
            ptSend.write((short) 0);
        } else {
            // The draw's bytes are copied up to its write index.
            ByteBuffer makeData = draw.makeData();
            ptSend.write(makeData.GetData(), (short) makeData.getCurrentWriteIndex());
        }
        ptSend.MakePacketLength();
        Send(ptSend);
    }

    /**
     * Clears the drawing for a target (0 for everyone) on a page.
     */
    public void sendMessageSubContentsDrawClearToDTS(long dwTargetID, byte bPage) {
        TPacket ptSend = getInstance().CreateNewPacket((byte) 6);
        ptSend.write((byte) 7);
        ptSend.write((int) dwTargetID); //long
        ptSend.write((int) mSessionInfo.userCode); //long
        ptSend.write(bPage);
        ptSend.MakePacketLength();
        Send(ptSend);
    }
	

	/**
	 * Call request to a user with the request type byte.
	 */
	public void sendMessageSubCallPermission(long toCode, byte call)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 6);
		packet.write((byte) 17);
		packet.write((int)toCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write(call);
		packet.MakePacketLength();
		Send(packet);
	}
	
	/**
	 * Turns drawing on or off for a target; a toCode of 0 sends it to everyone.
	 */
	public void sendMessageSubSetDrawEnable(long toCode, long targetUserCode, boolean enable)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 6);
		packet.write((byte) 24);
		packet.write((int)toCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((int)targetUserCode);
		packet.write((byte) (enable ? 0x01 : 0x00));
		packet.MakePacketLength();
		
		Send(packet);
	}
	
	/**
	 * Closes the content in a view for everyone.
	 */
	public void sendMessageSubContentsClose(int registerID)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 6);
		packet.write((byte) 5);
		// Target 0 addresses everyone.
		packet.write(0);
		packet.write((int)mSessionInfo.userCode);
		// The view number is written as one byte.
		packet.write((byte)registerID);
		packet.MakePacketLength();
		
		Send(packet);
	}
	

	/**
	 * Content list update sent through DTS, carrying CSS codes and flags; the name is encrypted
	 * with the CSS key.
	 */
	public void sendMessageSubContentListUpdate(long cssClientCode, byte isCSSReporter, byte isOnUser, byte isFromScreenCapture, String registeredUserName)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 6);

		packet.write((byte) 41);
		packet.write(0);
		packet.write(0);
		// The CSS server key stored during the CSS handshake.
		packet.write((int)mSessionInfo.CSSServerSocketKey);
		// Requires a ContentManager, which connectToCSS creates.
		packet.write((int)SharingManager.getInstance().getContentManager().getUniqueNumber());
		packet.write((int)cssClientCode);	//CSSClientCode_
		packet.write(isCSSReporter);
		packet.write(isOnUser);
		packet.write(isFromScreenCapture);
		
		// Uses the CSS helper's key even though the packet goes through Send.
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW(registeredUserName, packet);
		
		packet.MakePacketLength();
		
		Send(packet);
	}
	
	/**
	 * Starts (1) or stops (0) network status reports from the server.
	 */
	public void sendSystemSubNetStatus(byte isAlive)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 15);
		packet.write((byte) 1);
		packet.write(isAlive);
		packet.MakePacketLength();
		Send(packet);
	}

	/**
	 * Moves a camera to a slot index.
	 */
	public void sendMediaControlSubCAMChangePosByIndex(long toCode, int userindex)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		packet.write((byte) 10);
		packet.write((int)mSessionInfo.userCode);
		packet.write((int)toCode);
		packet.write(userindex);
		packet.MakePacketLength();
		Send(packet);			
	}
		
	/**
	 * Swaps a camera with another user's position.
	 */
	public void sendMediaControlSubCAMChangePos(long toCode, long fromCode)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		packet.write((byte) 9);
		packet.write((int)mSessionInfo.userCode);
		packet.write((int)toCode);
		packet.write((int)fromCode);		
		packet.MakePacketLength();
		Send(packet);
	}	
		

	/**
	 * Conference mode sent as sub-command -93, the same sub-command as incoming video frame mode.
	 */
	public void sendMediaControlSubSetConferenceMode(byte confMode)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		// -93 is (byte) 0xA3.
		packet.write((byte) -93);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write(confMode);
		packet.MakePacketLength();
		Send(packet);
	}


	/**
	 * Asks for a key frame with sub-command -95 (0xA1).
	 */
	public void sendMediaControlSubVideoKeyFrameRequest()
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		// -95 is (byte) 0xA1.
		packet.write((byte) -95);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.MakePacketLength();
		Send(packet);
	}



	/**
	 * Audio-only request; the server answers with control sub-command 1, handled by
	 * procControlSubSetAudioOnly.
	 */
	public void sendControlSubSetAudioOnly(boolean onOff)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
		packet.write((byte) 1);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((byte) (onOff ? 0x01 : 0x00));
		packet.MakePacketLength();
		Send(packet);
	}
	

	/**
	 * Mute-all request; the answer comes back as control 6.
	 */
	public void sendControlSubSetMicMuteAll(boolean onOff)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);

		packet.write((byte) 6);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((byte) (onOff ? 0x01 : 0x00));
		packet.MakePacketLength();
		Send(packet);
	}

	
	/**
	 * MVAS position change request; the answer comes back as control 8.
	 */
	public void sendControlSubSetMVASPosChange(boolean onOff)
	{
		TPacket pack = Main.getInstance().CreateNewPacket((byte) 5);

		pack.write((byte) 8);
		pack.write((int)mSessionInfo.sessionCode);
		pack.write((int)mSessionInfo.userCode);
		pack.write((byte)(onOff ? 0x01 : 0x00));
		pack.MakePacketLength();
		Send(pack);
	}




	/**
	 * Share-all request; the answer comes back as control 20.
	 */
	public void sendControlSubAllowShare(boolean onOff)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
		packet.write((byte) 20);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		packet.write((byte) (onOff ? 0x01 : 0x00));
		packet.MakePacketLength();
		Send(packet);
	}
				

	/**
	 * Sends new MVAS counts while keeping the current layout; the answer comes back as sub-command
	 * -92.
	 */
	public void sendMediaControlSubSetMaxMVASVideoCount( int maxMVASVideoCount, int maxTwoVideoCount, int maxRealVideoCount)
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 7);
		packet.write((byte) -92);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		
		packet.write((byte)mSessionInfo.videoLayout);			//최대 Video수만 변경하는 작업이므로 자신의 레이아웃은 경신하지 않고 동기화된 정보만 POST한다.
		
		packet.write((byte)maxMVASVideoCount);
		packet.write((byte)maxTwoVideoCount);
		packet.write((byte)maxRealVideoCount);
		packet.MakePacketLength();
		Send(packet);
						
		Log.d("MainSetting.SPINNER", "SEND TCmdMediaControlSubSetMaxMVASVideoCount videoLayout: " + mSessionInfo.videoLayout + " maxVideoNumDoc: " + maxMVASVideoCount + " maxVideoNumVideo: " + maxTwoVideoCount + " videoQuality: " + maxRealVideoCount);
	}


	/**
	 * Asks the server to drop a user's video for this client.
	 */
	public void sendFastControlSubClientRequestDnUserVideoDrop(long droppedCode)
	{
		// Command 24 sub-command 4.
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 24);
		packet.write((byte) 4);
		packet.write((int)mSessionInfo.userCode);
		packet.write((int)droppedCode);
		packet.MakePacketLength();
		Send(packet);
	}
	
	/**
	 * Sets whether this client's video data is sent; the flag is an int.
	 */
	public void sendFastControlSubSetVideoDataSend(int flag) 
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 24);
		packet.write((byte) 6);
		packet.write((int)mSessionInfo.userCode);
		packet.write(flag);
		packet.MakePacketLength();
		Send(packet); 
	}


	/**
	 * UDP probe: command 52 with a zero byte; replies counted by the packet listener feed the live
	 * check.
	 */
	public void sendUDPConnect() 
	{
		// The same command number the packet listener counts as a probe reply.
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 52);
		packet.write((byte) 0);
		packet.MakePacketLength();
		Send(packet); 
	}
		

	/**
	 * Ends the session for everyone: session control 7 with value 1, the value
	 * procControlSubSessionControl treats as a forced end.
	 */
	public void sendControlSubSessionClose()
	{
		TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
		packet.write((byte) 7);
		packet.write((int)mSessionInfo.sessionCode);
		packet.write((int)mSessionInfo.userCode);
		// Control value 1.
		packet.write((byte)0x01);
		packet.MakePacketLength();
		Send(packet);
	}



    // recording request
    public void sendControlSubStartRecording(String filePath)
    {
        TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
        packet.write((byte) 60);
        packet.write((int)mSessionInfo.sessionCode);
        packet.write((int)mSessionInfo.userCode);
        // The recording path goes out as a wide string; the server answers with sub-commands 63
        // and 64.
        packet.writeW(filePath);
        packet.MakePacketLength();
        Send(packet);
    }


    /**
     * Stops a server recording.
     */
    public void sendControlSubStopRecording()
    {
        TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
        packet.write((byte) 61);
        packet.write((int)mSessionInfo.sessionCode);
        packet.write((int)mSessionInfo.userCode);
        packet.MakePacketLength();
        Send(packet);
    }


    /**
     * Takes a picture on the server; the answer comes back as sub-command 65.
     */
    public void sendControlSubTakePicture(String savePath)
    {
        TPacket packet = Main.getInstance().CreateNewPacket((byte) 5);
        packet.write((byte) 62);
        packet.write((int)mSessionInfo.sessionCode);
        packet.write((int)mSessionInfo.userCode);
        packet.writeW(savePath);
        packet.MakePacketLength();
        Send(packet);
    }


    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Packet Process Function //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    
    
	private void procInitCSS(TPacket packet) throws Exception
	{
		byte cmdSub = packet.readByte();
		// Sub-commands 3, 5, 9 and 7 are the CSS handshake replies, handled in the order the
		// server sends them.
		if(cmdSub == 3)
		{
			procInitCSSSubResponseInfo(packet);
		}

		else if(cmdSub == 5)
		{
			procInitCSSSubConnectSuccess(packet);
		}

		else if(cmdSub == 9)
		{
			procInitCSSSubSessionCheckResult(packet);
		}
		
		else if(cmdSub == 7)
		{
			procInitCSSSubSessionKeyResponse(packet);
		}
	}
	
	
	/**
	 * First CSS reply: checks the major version, stores the CSS server key and continues with a
	 * key request under breakouts or straight with client init.
	 */
	private void procInitCSSSubResponseInfo(TPacket packet) throws Exception
	{		
		// The minor version field carries the CSS server socket key.
		long majorVersion =	packet.readDWORD();
		long minorVersion =	packet.readDWORD();
		
		// A different major version stops the CSS handshake and blocks recovery, like the DTS
		// check.
		if(majorVersion != 65537L)
		{
			isServerVersionCheckFault_ = true;
			postMessage(53, null);
		}
		else
		{
			// Sent again in client init and in content list updates.
			mSessionInfo.CSSServerSocketKey = minorVersion;
			
			// With breakouts CSS needs its own session key before client init.
			if(BreakoutProtocol.isBreakoutEnable())
			{
				sendInitCSSSubSessionKeyRequest();
			}
			else
			{
				sendInitCSSSubClientInit();
			}
		}
	}
	
	
	
	/**
	 * CSS accepted the client: stores this client's CSS code and reporter flag, then sends the
	 * session check.
	 */
	private void procInitCSSSubConnectSuccess(TPacket packet) throws Exception
	{
		// The code later filters upload results and is saved for reconnects.
		long SessionUserCode = packet.readDWORD();
		packet.readByte();		//vmode
		
		// The reporter byte is optional.
		if(packet.GetLeftReadableBufferLength() > 0)
		{
			byte isReporter = packet.readByte();
			mSessionInfo.isCSSReporter = (isReporter != 0x00);
			
			Logout.d("Main", "[Breakout] procInitCSSSubConnectSuccess() CSS Reporter : " + (mSessionInfo.isCSSReporter ? "YES" : "NO"));
		}
		
		// Stored before the session check so replies can be matched.
		mSessionInfo.userCode4CSS = SessionUserCode;		
		
		// Next step: encrypted session check.
		sendInitCSSSubSessionCheck();
	}
	
	
	/**
	 * CSS session key reply under breakouts: decrypts the key with the RSA pair and initializes
	 * the CSS SeedX helper before client init.
	 */
	private void procInitCSSSubSessionKeyResponse(TPacket packet) throws Exception
	{
		Logout.i("Main", "[Breakout] Main::procInitCSSSubSessionKeyResponse() Packet Length : " + packet.GetPacketLength());

		// The key arrives with a WORD length prefix.
		int length = packet.readWORD();
		// A zero length stops the CSS handshake.
		if (length == 0)
			return;
		
		byte[] encKey = new byte[length];
	
		if (!packet.Read(encKey, length))
		{
			Logout.e("Main", "[Breakout] Main::procInitCSSSubSessionKeyResponse() read fail.");
			return;
		}
	
		// endian decoding.
		RSACrypto.ReverseMemory(encKey);
	
		// rsa decoding.
		byte[] decKey = RSACrypto.Decoding(encKey);
	
		// save StdCommunication seed key.
		SeedXHelperCSS.INSTANCE.init(decKey);
	
		// Client init follows once the CSS key is ready.
		sendInitCSSSubClientInit();
	}
	
	
	/**
	 * Final CSS step: when the session check passes, CSS counts as complete, the session becomes
	 * connected, and the content list is requested.
	 */
	private void procInitCSSSubSessionCheckResult(TPacket packet) throws Exception
    {
        // A false result leaves the CSS gate closed.
        boolean exist = packet.readBOOL();

        if (exist == true)
        {
            Logout.i("Main", "[Breakout] Main::procInitCSSSubSessionCheckResult() check = " + exist);

            // Opens the gate for sendToCSS and the CSS live signal.
            isCSSConnectComplete_ = true;
    		connectStatus_ = 5;
            
            postMessage(51, null);

            // The first request that passes the gate.
            sendContentListSubListRequest();
        }
    }
	
	
	
    /**
     * Content list traffic, dispatched by sub-command.
     */
    private void procContentList(TPacket packet) throws Exception
    {
		// Unhandled sub-commands are ignored.
		byte cmdSub = packet.readByte();
		
		if(cmdSub == 2)
		{					
			procContentListSubContentItem(packet);
		}
	
		else if(cmdSub == 4)
		{
			procContentListSubFileItem(packet);
		}
	
		else if(cmdSub == 5)
		{
			procContentListSubAdd(packet);
		}
	
		else if(cmdSub == 6)
		{
			procContentListSubUpdate(packet);
		}
	
		else if(cmdSub == 7)
		{                        
			procContentListSubFileUpdate(packet);
		}	
	
		else if(cmdSub == 8)
		{
			procContentListSubAddOnFly(packet);
		}

		else if(cmdSub == 10)
		{
			procContentListSubContentListUpdate(packet);
		}	
    }
    
    
    /**
     * Public entry to the content item handler.
     */
    public void getProcContentListSubContentItem(TPacket packet) throws Exception {
    	procContentListSubContentItem(packet);
    }
	
	/**
	 * One content item from the list; when as many items have arrived as the packet announces, the
	 * file lists are requested.
	 */
	private void procContentListSubContentItem(TPacket packet) throws Exception
	{		
		// The total number of items, repeated in each item packet.
		long contentItemCount = packet.readDWORD();
		if(contentItemCount == 0)
		{
			Log.d("Main", "procContentListSubContentItem() item count == 0");
			return;
		}
		
		// One 4-byte field is skipped.
		packet.skipRead(4);		//isSet, serverCode
	
		long contentID = packet.readDWORD();
		byte contentType = packet.readByte();
	
		long adderCode = packet.readDWORD();
		byte hasAcannotation = packet.readByte();
		byte isLink  = packet.readByte();
		String title = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);	
	
		// Rotation of the whole content item.
		byte rotate = packet.readByte();			////rotate : 0(Rotate0); 1(Rotate90); 2(Rotate180); 3(Rotate270) of Content Item
	
		// Breakout control bits default to 0.
		byte brkOutCtrlBits = 0;
		boolean addContent = true;
		// The breakout flag byte is read only with breakouts on.
		if(BreakoutProtocol.isBreakoutEnable())
		{
			// 반출 제어 Flag (없거나 범위를 벗어나면 0)
			if ( packet.GetLeftReadableBufferLength() >= 1 )
			{
				// Values below 0 or above 10 become 0.
				brkOutCtrlBits = packet.readByte();
				// Example: 12 becomes 0, 3 stays 3.
				if ( brkOutCtrlBits < 0 || brkOutCtrlBits > 10 )
					brkOutCtrlBits = 0;
			}
			
			// With breakout status 4, items carrying control bits are left out of the list.
			if ( brkOutCtrlBits != 0 && getInstance().getLauncherParam().breakoutStatus() == 4 )
				addContent = false;
		}
	
		Log.d("Main", "procContentListSubContentItem() ContentItem " + contentID + " "
					+ title + " rotated = " + rotate + " breakout = "+ brkOutCtrlBits);
	
		// The list is collected in the ContentManager.
		ContentManager con_mgr = SharingManager.getInstance().getContentManager();
		if ( addContent )
		{
			// Boolean fields are any nonzero byte.
			con_mgr.addContentToNonFileListContentArray(new ContentInfo(contentID, title, contentType, adderCode,
					(hasAcannotation != 0x00), (isLink != 0x00), rotate, brkOutCtrlBits ));
			
			getInstance().getSessionInfo().setContents(addContent);
		}
	
		// Example: with a count of 3, the third added item starts the file list download.
		if(contentItemCount == con_mgr.numberOfNonFileListContent())
			con_mgr.startContentFileListRecv();
	}
	
	
	/**
	 * One file of a content, added to the content whose file list is being received.
	 */
	private void procContentListSubFileItem(TPacket packet) throws Exception
	{
		// A zero count means no file follows.
		if(packet.readDWORD() == 0) return;
	
		packet.skipRead(4);		//isSet, serverCode
	
		long contentID = packet.readDWORD();
		long fileID = packet.readDWORD();		
		
		packet.skipRead(4);		//contentServerCode
		byte hasAnnotation = packet.readByte();
		packet.skipRead(4);		//annotationServerCode
		
		String name = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
		String id = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
		// The CRC is optional and stays 0 when missing.
		int crc = 0;
		
		// An exception while reading the CRC is logged and ignored.
		try {
			crc = (int) packet.readDWORD();
		} catch (Exception e) {
			Log.d("Main", "RECV TCmdContentListSubFileItem crc field read fail.");
		}
		
	
		Log.d("Main", "RECV FileItem contentID = " + contentID + ", fileID = " + fileID + ", fileName = " + name
					+ ", hasAnnotation = " + hasAnnotation);
	
		// The file joins the content currently receiving its file list.
		SharingManager.getInstance().getContentManager().addContentFileToCurrentFileListRecvContentByContentID(contentID, fileID,
																												   name, id, hasAnnotation == 0x01, crc);
	}
	
	
	/**
	 * A new content added during the session; duplicates are ignored, and the file list is
	 * requested at once.
	 */
	private void procContentListSubAdd(TPacket packet) throws Exception
	{
		packet.skipRead(4);		//Set
		packet.skipRead(4);
	
		long contentID = packet.readDWORD();
		byte contentType = packet.readByte();
	
		long adderCode = packet.readDWORD();
		byte hasAnnotation = packet.readByte();
		byte isLink  = packet.readByte();
		String title = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
		// Breakout control bits as in the list handler.
		byte brkOutCtrlBits = 0;
		if(BreakoutProtocol.isBreakoutEnable())
		{
			if ( packet.GetLeftReadableBufferLength() >= 1 )
			{
				brkOutCtrlBits = packet.readByte();
				if ( brkOutCtrlBits < 0 || brkOutCtrlBits > 10 )
					brkOutCtrlBits = 0;
			}
			
			// With status 4, flagged content is dropped entirely.
			if ( brkOutCtrlBits != 0 && getInstance().getLauncherParam().breakoutStatus() == 4 )
				return;
		}
	
	
		// The manager already holds the full list.
		ContentManager conMgr = SharingManager.getInstance().getContentManager();
	
		// A content already known is not added again.
		if(conMgr.getContentByID(contentID) != null) return;			//이미 있는 컨텐츠는 무시.
	
		// New content starts without rotation.
		ContentInfo co = new ContentInfo(contentID, title, contentType, adderCode,
										 (hasAnnotation != 0x00), (isLink != 0x00), (byte) 0, brkOutCtrlBits);
	
		conMgr.addContentToNonFileListContentArray(co);
		// The file list of the new content is requested.
		conMgr.startContentFileListRecv();
	}
	
	
	/**
	 * Updates a content page's rotation, annotation and image path.
	 */
	private void procContentListSubUpdate(TPacket packet) throws Exception
	{
		packet.skipRead(4);		//Set, ClientCode skip
		packet.skipRead(4);
	
		long contentID = packet.readDWORD();
		byte page = packet.readByte();
		
		byte rotate = packet.readByte();
		byte annotation = packet.readByte();
	
		String imgPath = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
	
		// The content manager applies the update.
		SharingManager.getInstance().getContentManager().procContentListSubUpdate(contentID, page, rotate, annotation, imgPath);	
	}
	
	
	/**
	 * Updates one file's rotation and image path.
	 */
	private void procContentListSubFileUpdate(TPacket packet) throws Exception
	{
		packet.skipRead(4);		//Set, ClientCode skip
		packet.skipRead(4);
	
		long contentID = packet.readDWORD();
		long fileID = packet.readDWORD();
		
		byte rotate = packet.readByte();
		String imgPath = SeedXHelperCSS.INSTANCE.getSeedXUtil().readEncStringW(packet);
	
		SharingManager.getInstance().getContentManager().procContentListSubFileUpdate(contentID, fileID, rotate, imgPath);
	}
	
	
	/**
	 * Content added on the fly: its body is forwarded through DTS as message sub-command 40.
	 */
	private void procContentListSubAddOnFly(TPacket packet) throws Exception
	{	
		Logout.d("Main", "RECV TCmdContentListSubAddOnFly and SEND TCmdMessageSubCSSAddList");
	
		// A new message packet wraps the body.
		TPacket pP = Main.getInstance().CreateNewPacket((byte) 6);
		pP.write((byte) 40);
		// Copies from index 5, the first byte after the sub-command.
		pP.write(packet.GetBuffer(), (short) 5, (short) (packet.GetPacketLength() - 5));			//SerCode부터 쏘는것임
		pP.MakePacketLength();
		Send(pP);
	}
	
	
	/**
	 * The content list changed on CSS: the UI is told with message 21 and the whole list is
	 * requested again.
	 */
	private void procContentListSubContentListUpdate(TPacket packet) throws Exception 
	{
		Logout.d("Main", "RECV TCmdContentListSubContentListUpdate (\ucee8\ud150\uce20 \ubaa9\ub85d \uac31\uc2e0)");
	
		// The UI marks the list as changing.
		postMessage(21);
	
		// The list is fetched again from the start.
		sendContentListSubListRequest();
	}
	
	
	/**
	 * Content control traffic, dispatched by sub-command.
	 */
	private void procContentControl(TPacket packet) throws Exception
	{
		byte cmdSub = packet.readByte();
		if(cmdSub == 8)
		{
			procContentControlSubFileUploadResult(packet);
		}
	
		else if(cmdSub == 4)
		{
			procContentControlSubUploadResult(packet);
		}
	
		else if(cmdSub == 12)
		{
			procContentControlSubFileData(packet);
		}
	
		else if(cmdSub == 10)
		{
			procContentControlSubFileDownloadResult(packet);
		}
	
		else if(cmdSub == 16)
		{
			procContentControlSubCSSReporterNotify(packet);
		}
	}
	
	
	
	
	/**
	 * Upload result for a content; ignored unless it names this client's CSS code.
	 */
	private void procContentControlSubUploadResult(TPacket packet) throws Exception
	{
		long requestCode = packet.readDWORD();
		packet.skipRead(4);
		long errorCode = packet.readDWORD();
		long contentID = packet.readDWORD();
	
		// Results for other clients are dropped.
		if(requestCode != mSessionInfo.userCode4CSS) return;
	
		SharingManager.getInstance().getContentUploadManager().procContentControlSubUploadResult(errorCode, contentID);
	}
	
	
	/**
	 * Upload result for one file, with the same code filter.
	 */
	private void procContentControlSubFileUploadResult(TPacket packet) throws Exception
	{
		long requestCode = packet.readDWORD();
		long contentID = packet.readDWORD();
		long fileID = packet.readDWORD();
		long errorCode = packet.readDWORD();
	
		// Only this client's uploads.
		if(requestCode != mSessionInfo.userCode4CSS) return;
	
		SharingManager.getInstance().getContentUploadManager().procContentControlSubFileUploadResult(errorCode, contentID, fileID);
	}
	
	
	/**
	 * Download result; the volume field is present only for error code 1.
	 */
	private void procContentControlSubFileDownloadResult(TPacket packet) throws Exception
	{
		long requestCode = packet.readDWORD();
		long contentID = packet.readDWORD();
		long fileID = packet.readDWORD();
		
		long errorCode = packet.readDWORD();
		// With a different code the volume is 0.
		long volume = (errorCode == 1 ? packet.readDWORD() : 0);
		
		Logout.d("Main", "RECV TCCS_FILE_DOWNLOAD_RESULT " + contentID + " " + fileID + " " + errorCode);
	
		// Filtered by CSS session code instead of the client code.
		if(requestCode != mSessionInfo.cssSessionCode) return;
	
		SharingManager.getInstance().getContentManager().procContentControlSubFileDownloadResult(errorCode, contentID, fileID, volume);		
	}
	
	
	/**
	 * File data chunk; the content manager reads the data from the packet after the four header
	 * fields.
	 */
	private void procContentControlSubFileData(TPacket pP) throws Exception
	{
		long requestCode = pP.readDWORD();
		long contentID = pP.readDWORD();
		long fileSize = pP.readDWORD();
		long volume = pP.readDWORD();
	
		// The packet is passed on positioned after the fields read here.
		SharingManager.getInstance().getContentManager().procContentControlSubFileData(requestCode, contentID, fileSize, volume, pP);
	}
	
	
	/**
	 * CSS changed the reporter; only the flag is kept.
	 */
	private void procContentControlSubCSSReporterNotify(TPacket packet) throws Exception
	{
		packet.readDWORD();		//myCSSCode
		packet.readDWORD();		//reporterCSSCode
				
		byte isReporter = packet.readByte();
		// Any nonzero byte makes this client the reporter.
		mSessionInfo.isCSSReporter = (isReporter != 0x00);
	}
	
	
	
	/**
	 * Rotates every file of a content; view 1 refreshes when it shows that content.
	 */
	private void procMessageSubContentsRotateAll(TPacket packet) throws Exception
	{
		//cssserver
		long contentCode = packet.readDWORD();
		// The rotation value follows the content code.
		byte rotate = packet.readByte();
		// The content manager rotates each file.
		SharingManager.getInstance().getContentManager().procMessageSubContentsRotateAll(contentCode, rotate);
		
		Log.d("Main", "procMessageSubContentsRotateAll() contentID = " + contentCode + " rotate = " + rotate);
		
		// Only view 1's open content triggers a refresh.
		SharingManager.OpenContentInfo conInfo = SharingManager.getInstance().getOpenContent(1);
		if(conInfo != null && contentCode == conInfo.contentID) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("contentID"		,contentCode);
			params.put("fileID"			,conInfo.fileID);
			getInstance().postMessage(39, params );
		}
	}
	
	
	//CSS//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public void sendInitCSSSubRequestInfo()
	{
		Logout.d("Main", "[Breakout] Main::sendInitCSSSubRequestInfo()");
		
		// (byte) 0xC8 is -56, the CSS handshake command.
		TPacket packet = Main.getInstance().CreateNewPacket((byte) -56);
		packet.write((byte) 2);
		packet.write((byte) 0);
		packet.MakePacketLength();
		
		// Sent without the CSS gate because the handshake has not finished.
		sendToInitCSS(packet);
	}
	/**
	 * CSS client init: server key, session, client marker 1, user ID, and on reconnect the
	 * previous CSS code once.
	 */
	public void sendInitCSSSubClientInit()
	{
		// Without a CSS socket nothing is sent.
		Logout.d( "Main", "[Breakout] Main::sendInitCSSSubClientInit()" );
		// socket 1: init CSS
		if( socket_[ 1 ] == null )
			return;		
		// (byte) 0xC8 is -56, the CSS handshake command.
		TPacket sendPacket
			= getInstance().CreateNewPacket( (byte) 0xC8 ); 
		sendPacket.write( (byte) 4 );
		sendPacket.write( (int) mSessionInfo.CSSServerSocketKey );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (byte) 1 );
		sendPacket.writeA( launcherParam_.userID() );
		// A reconnect is recognized by a kept myInfo and the saved code from onConnectClosed; the
		// code is sent once and cleared.
		if( mSessionInfo.myInfo != null && mSessionInfo.lastContentUserCode > 0 ) 
		{
			sendPacket.write( (byte) 1 );
			sendPacket.write( (int) mSessionInfo.lastContentUserCode );
			mSessionInfo.lastContentUserCode = 0;
		}
		sendPacket.MakePacketLength();
		// Still part of the handshake, so it bypasses the gate.
		sendToInitCSS( sendPacket );
	}	
	/**
	 * CSS key request under breakouts: sends the current public key with the CSS session code.
	 */
	private void sendInitCSSSubSessionKeyRequest()
	{
		Logout.i( "Main", "[Breakout] Main::sendInitCSSSubSessionKeyRequest()" );
		try
		{
			// No key pair is created here; the only CreateKeyPair call in this class is in
			// sendUserSubSessionKeyRequest.
			final byte[] keyBuff = RSACrypto.GetPublicKeyByteArray();	
			TPacket sendPacket 	= getInstance().CreateNewPacket( (byte) 0xC8 );
			sendPacket.write( (byte) 10 );
			sendPacket.write( (int) getSessionInfo().cssSessionCode );			
			sendPacket.WriteWithLength( keyBuff, (short) keyBuff.length );
			sendPacket.MakePacketLength();
			sendToInitCSS( sendPacket );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}	
	/**
	 * CSS session check with the session check string and password, both encrypted with the CSS
	 * key.
	 */
	public void sendInitCSSSubSessionCheck()
	{
		Logout.d( "Main", "[Breakout] Main::sendInitCSSSubSessionCheck()" );
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC8 );
		sendPacket.write( (byte) 8 );		
		// The CSS helper must already hold its key, from the DTS key or the breakout key reply.
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringA( launcherParam_.sessionCheck(), sendPacket );
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringA( launcherParam_.sessionPassword(), sendPacket ); 
		sendPacket.MakePacketLength();
		// Handshake traffic, so the gate is bypassed.
		sendToInitCSS( sendPacket );
	}	
	/**
	 * Requests the full content list after the CSS handshake or a list change.
	 */
	public void sendContentListSubListRequest()
	{
		Log.d( "Main", "Main::sendContentListSubListRequest()" );
		// (byte) 0xCA is -54, the command procContentList handles.
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xCA );
		sendPacket.write( (byte) 1 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.MakePacketLength();
		// Goes through the CSS gate.
		sendToCSS( sendPacket );
	}	
	/**
	 * Requests the file list of one content.
	 */
	public void sendContentListSubFileListRequest( long contentCode )
	{
		Log.d( "Main", "Main::sendContentListSubFileListRequest()" );
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xCA );
		sendPacket.write( (byte) 3 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (int) contentCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	/**
	 * Requests a file download, with annotation flag and download type.
	 */
	public void sendContentControlSubFileDownloadRequest( long contentCode, long fileCode, boolean isAnno, byte downloadType )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 9 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		// 1 when annotations are wanted.
		sendPacket.write( (byte) (isAnno ? 1
				: 0) );
		// The download type is written as a full int.
		sendPacket.write( (int) downloadType );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
		Logout.d( "Main", ">> SEND TCmdContentControlSubFileDownloadRequest [C : " +
				contentCode + " (" +
				Long.toHexString( contentCode ) + ") / F : " +
				Long.toHexString( fileCode ) +( isAnno ? " / Anno : YES]" : " / Anno : NO]" ));
	}	
	/**
	 * Reports a finished download back to CSS.
	 */
	public void sendContentControlSubFileDownloadResult( long contentCode, long fileCode, long sessionCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 10 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.write( (int) sessionCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	/**
	 * Aborts a running download.
	 */
	public void sendContentControlSubFileDownloadAbort( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 11 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	/**
	 * Updates a content's type, subtype, restriction and encrypted name.
	 */
	public void sendContentListSubUpdate( long contentCode, byte contentType, byte subType, byte restrict, String contentName )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xCA );
		sendPacket.write( (byte) 6 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( contentType );
		sendPacket.write( subType );
		sendPacket.write( restrict );
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW( contentName, sendPacket );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	/**
	 * Announces an upload: type, size, secret, shared and background flags, encrypted name, and
	 * under breakouts the breakout number.
	 */
	public void sendContentControlSubUploadPrepare( byte contentType, String contentName, long contentFileSize, boolean bSecretMode,
			boolean	bSharedFile, boolean bBGShared )
	{
		Log.d( "Main", "[화이트보드 공유 디버깅] Main::sendContentControlSubUploadPrepare() " + contentType + " contentName = " + contentName + " bn = " + getInstance().getLauncherParam().breakoutNumber() );
		// (byte) 0xC9 is -55, the command procContentControl handles.
		TPacket sendPacket=getInstance().CreateNewPacket(  (byte) 0xC9 );
		sendPacket.write( (byte) 1 );
		sendPacket.write(0);
		sendPacket.write(contentType);
		sendPacket.write((int) contentFileSize);
		sendPacket.write( (byte) (bSecretMode    ? 1 : 0) );
		sendPacket.write( (byte) (bSharedFile    ? 1 : 0) );
		sendPacket.write( (byte) (bBGShared ? 1 : 0) );
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW( contentName, sendPacket );
		// Main session uses 0; breakout rooms send their number.
		if( BreakoutProtocol.isBreakoutEnable() )
		{
			// 브레이크아웃 번호. 메인세션에서는 0
			if( BreakoutProtocol.inMainSession() )
				sendPacket.write( (byte) 0 );
			else
				sendPacket.write( (byte) getInstance().getLauncherParam().breakoutNumber() );
		}		
		// Marks the session as having content before the upload is sent.
		getInstance().getSessionInfo().setContents( true );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	/**
	 * Aborts an upload of a content.
	 */
	public void sendContentControlSubUploadAbort( long contentCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 2 );
		sendPacket.write( (int) contentCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	/**
	 * Announces one file of an upload with sizes, type and encrypted name.
	 */
	public void sendContentControlSubFileUploadPrepare( long contentCode, long fileCode, long fileSize,
			long zippedFileSize, byte downloadType, String fileName )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 5 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.write( (int) fileSize );
		sendPacket.write( (int) zippedFileSize );
		sendPacket.write( downloadType );
		SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW( fileName, sendPacket );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * Aborts one file's upload.
	 */
	public void sendContentControlSubFileUploadAbort( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 6 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	/**
	 * Marks one file's upload complete.
	 */
	public void sendContentControlSubFileUploadComplete( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 7 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * Sends a prebuilt packet; null or empty packets are skipped.
	 */
	public void sendBufferToCSS( TPacket sendPacket )
	{
		// A write index of 0 means nothing was written.
		if( sendPacket != null && sendPacket.GetCurrentWriteIndex() != 0 )
			sendToCSS( sendPacket );
	}	
	/**
	 * Marks a content's upload complete.
	 */
	public void sendContentControlSubUploadComplete( long contentCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 3 );
		sendPacket.write( (int) contentCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}	
	/**
	 * Reports this client's breakout status to CSS.
	 */
	public void sendContentControlSubBreakoutStatus( int status )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0xC9 );
		sendPacket.write( (byte) 18 );
		sendPacket.write( (int) mSessionInfo.cssSessionCode );
		sendPacket.write( status );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * Stores a drawing on CSS for content and file, with a length field and a fixed marker before
	 * the length-prefixed draw data; a null draw sends length 0.
	 */
	public void sendMessageSubContentsDrawDataToCSS( long contentCode, long fileCode, TFDraw draw )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 6 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		// Null draw writes only a zero length.
		if( draw != null )
		{
			ByteBuffer drawBuffer = draw.makeData();
			// The length counts the data plus 6 bytes; e.g. 100 data bytes give 106.
			sendPacket.write( drawBuffer.getCurrentWriteIndex() + 6 );
			// A fixed marker value written before the data; the TPacket overload writes the same
			// value.
			sendPacket.write( 2018915359 );
			// Data is written with its own length prefix.
			sendPacket.WriteWithLength( drawBuffer.GetData(), (short) drawBuffer.getCurrentWriteIndex() );
		}
		else
		{
			sendPacket.write( 0 );
		}
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * Forwards the rest of a received draw packet to CSS in the same layout as the TFDraw
	 * overload.
	 */
	public void sendMessageSubContentsDrawDataToCSS( long contentCode, long fileCode, TPacket drawPacket )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 6 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		// Length is the unread remainder plus 6.
		sendPacket.write( (int) (drawPacket.GetLeftReadableBufferLength() + 6L) );
		sendPacket.write( 2018915359 );
		// Copies the unread part starting at the current read position.
		sendPacket.WriteWithLength( drawPacket.GetData(), (short) drawPacket.GetCurrentReadPos(),
				(short) (int) drawPacket.GetLeftReadableBufferLength() );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * Clears the stored drawing of a content file on CSS.
	 */
	public void sendMessageSubContentsDrawClearToCSS( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 7 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * Rotate-all request to CSS with the requesting client's code.
	 */
	private void sendMessageSubContentsRotateAllRequest( long contentCode, byte rotate, long rotateCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 13 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( rotate );
		// The rotate code is written after the rotation byte.
		sendPacket.write( (int) rotateCode );
		sendPacket.write( (int) mSessionInfo.myCode() );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * CSS reporter notice that drawing happened on a content file.
	 */
	private void sendMessageSubContentsDrawDataNotify( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 49 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * CSS reporter notice that drawing was cleared.
	 */
	private void sendMessageSubContentsDrawClearNotify( long contentCode, long fileCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 50 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * CSS reporter notice of a file rotation, with its CSS time.
	 */
	private void sendMessageSubContentsRotateNotify( long contentCode, long fileCode, byte rotate, long rotateCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 48 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( (int) fileCode );
		sendPacket.write( rotate );
		sendPacket.write( (int) rotateCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * Asks DTS to spread the rotate-all notice; sent on the DTS socket directly.
	 */
	private void sendMessageSubContentsRotateAllNotifyRequest( long contentCode, byte rotate, long rotateCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 53 );
		// Two zero ints come before the rotate code.
		sendPacket.write( 0 );
		sendPacket.write( 0 );
		sendPacket.write( (int) rotateCode );
		sendPacket.write( (int) contentCode );
		sendPacket.write( rotate );
		sendPacket.MakePacketLength();
		// Bypasses Send's routing.
		sendToDTS( sendPacket );
	}
	/**
	 * CSS reporter's rotate-all notice to CSS.
	 */
	private void sendMessageSubContentsRotateAllNotify( long contentCode, byte rotate, long rotateCode )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x06 );
		sendPacket.write( (byte) 47 );
		sendPacket.write( (int) contentCode );
		sendPacket.write( rotate );
		sendPacket.write( (int) rotateCode );
		sendPacket.MakePacketLength();
		sendToCSS( sendPacket );
	}
	/**
	 * VR layout position: only the document-over-background flag is stored; the other fields are
	 * logged.
	 */
	private void procMediaControlSubVRLayoutPosition( TPacket recvPacket )
	{
		try
		{
			// Eight bytes are skipped first.
			recvPacket.skipRead( 8 );
			int maxUserNum = recvPacket.GetWORD();
			int bgImageWidth = recvPacket.GetWORD();
			int bgImageHeight = recvPacket.GetWORD();
			byte immersiveType = recvPacket.GetBYTE();
			// The only field kept.
			mSessionInfo.vrDocOverBackground = recvPacket.GetBYTE();
			Logout.d( "Main", "procMediaControlSubVRLayoutPosition -> maxUserNum : " + maxUserNum +
					" bgImageWidth : " + bgImageWidth + " bgImageHeight : " + bgImageHeight +
					" immersiveType : " + (int) immersiveType + " mSessionInfo.vrDocOverBackground : " +
					mSessionInfo.vrDocOverBackground );
		}
		catch( Exception e )
		{
			// Read errors are logged and the packet ignored.
			Logout.e( "Main", "exception in procMediaControlSubVRLayoutPosition()", e );
		}
	}
	/**
	 * Sends an image with two codes and three short values to DTS directly, as sub-command 0xAF.
	 */
	public void sendMessageMediaControlSubVRDocImageOverBackground( long firstCode, long secondCode, long firstValue,
			long secondValue, long thirdValue, byte[] imageData )
	{
		TPacket sendPacket = getInstance().CreateNewPacket( (byte) 0x07 );
		// (byte) 0xAF is -81.
		sendPacket.write( (byte) 0xAF );
		sendPacket.write( (int) firstCode );
		sendPacket.write( (int) secondCode );
		// Each value is cut to 16 bits.
		sendPacket.write( (short) (int) firstValue );
		sendPacket.write( (short) (int) secondValue );
		sendPacket.write( (short) (int) thirdValue );
		sendPacket.write( imageData );
		sendPacket.MakePacketLength();
		// Bypasses Send's routing.
		sendToDTS( sendPacket );
	}
	/**
	 * Delayed reconnect posted by tryReconnect: builds the server-info query parameters for DTS or
	 * CSS and runs the query task.
	 */
	private static final class TryReconnectRunnable implements Runnable
	{
		/**
		 * Main is held through a weak reference.
		 */
		private final WeakReference< Main > mMainWeakReference;
		private final int mSocketID;

		/**
		 * socketID 0 means DTS; any other value means CSS.
		 */
		public TryReconnectRunnable( Main main, int socketID )
		{
			mMainWeakReference = new WeakReference<>( main );
			mSocketID = socketID;
		}

		/**
		 * Runs on the thread of the Handler created in tryReconnect.
		 */
		@Override
		public void run()
		{
			// The instance is dereferenced without a null check.
			Main main = mMainWeakReference.get();
			SessionInfo sessionInfo = main.getSessionInfo();
			LauncherParameter launcherParam = main.getLauncherParam();
			// socket 0: DTS, otherwise CSS
			String[] paramList = new String[] {
				String.valueOf( sessionInfo.sessionCode ),
				(mSocketID == 0 ? "D" // DTS
										 : "C"), // CSS
				(mSocketID == 0 ? launcherParam.dtsIP() : launcherParam
						.cssIP()),
				String.valueOf( mSocketID == 0 ? launcherParam
						.dtsPort() : launcherParam.cssPort() ),
				null
			};

			// The query runs off the calling thread; the array's last entry is null and is not
			// read.
			new TryReconnectAsyncTask( main ).execute( paramList );

		}

		/**
		 * Queries the server-info service for the current address of the lost server, stores it in
		 * the launch settings, then reconnects.
		 */
		private static final class TryReconnectAsyncTask
				extends AsyncTask< String, Void, Long >
		{

			/**
			 * Main is held weakly here too.
			 */
			private final WeakReference< Main > mMainWeakReference;
			public TryReconnectAsyncTask( Main main )
			{
				mMainWeakReference = new WeakReference<>( main );
			}

			/**
			 * Runs on an AsyncTask worker thread, and tryReconnect is called from that thread as
			 * well.
			 */
			@Override
			protected Long doInBackground( String... pstr_info )
			{
				// The launch settings are updated through this instance.
				Main main = mMainWeakReference.get();
				LauncherParameter launcherParam = main.getLauncherParam();

				String sessionCode = pstr_info[ 0 ];
				String serverTypeSend = pstr_info[ 1 ];
				String serverIP = pstr_info[ 2 ];
				String serverPort = pstr_info[ 3 ];
				// "D" selects DTS (0); anything else is CSS (1), used when the query fails.
				int recvType = (serverTypeSend.compareToIgnoreCase( "D" ) == 0 ? 0
																			   : 1);

				try
				{
					// The four parameters are sent as bytes in a POST and the reply is read as
					// JSON.
					JSONObject obj = NetworkGateway.queryTo( "rest/mobile/getServerInfo" )
							.putParam( "sessionID", Constants
									.getBytes( sessionCode ) )
							.putParam( "serverIP", Constants
									.getBytes( serverIP ) )
							.putParam( "serverPort", Constants
									.getBytes( serverPort ) )
							.putParam( "serverType", Constants
									.getBytes( serverTypeSend ) ).post()
							.asJSONObject();
					// A null reply keeps the old address.
					if( obj != null )
					{
						// status defaults to "500" when missing.
						String restStatusCode = JsonValueParser.getString( obj,
								"status", "500" );

						// Accepted when count is 1 or status is "200".
						int count = JsonValueParser.getInteger( obj, "count" );
						// Either condition is enough to take the new address.
						if( count == 1 || restStatusCode.contentEquals( "200" ) )
						{
							String serverType = JsonValueParser.getString( obj,
									"serverType" );
							serverIP = JsonValueParser.getString( obj, "serverIP" );
							serverPort = String
									.valueOf( JsonValueParser.getInteger( obj,
											"serverPort" ) );

							// The type in the reply decides which address is replaced.
							recvType = (serverType.compareToIgnoreCase( "D" ) == 0
									? 0
									: 1);
							// DTS gets the new IP and port; otherwise CSS does.
							if( recvType == 0 )
							{
								launcherParam.setDtsIP( serverIP );
								launcherParam.setDtsPort( Integer
										.parseInt( serverPort ) );
							}
							else
							{
								launcherParam.setCssIP( serverIP );
								launcherParam.setCssPort( Integer
										.parseInt( serverPort ) );
							}
						}
					}
				}
				catch( Exception e )
				{
					// A failed query is logged and the reconnect goes ahead with the old address.
					Logout.e( "Main", "exception in getServerInfo()", e );
				}

				// Reconnects whatever the query's outcome, using the type from the reply when one
				// arrived.
				main.tryReconnect( recvType );

				return 0L;
			}

			/**
			 * Nothing runs after the task.
			 */
			@Override
			protected void onPostExecute( Long result )
			{
			}
		}
	};

	/**
	 * Reassembles an image sent in numbered chunks into a file of known size, reports when every
	 * chunk has arrived, and hands the file to the UI or to a bitmap loader.
	 */
	private static class ImageDownloader
	{
		/**
		 * putData returns Done when all chunks are in and !Done (false) otherwise.
		 */
		public static final boolean Done = true;
		/**
		 * One mark per chunk, 0 until that chunk is written.
		 */
		private final byte[] chunkMarks;
		/**
		 * Open for random writes until loadBitmap or loadBitmapAsync closes it.
		 */
		private final RandomAccessFile temporaryFileOperator;
		private final File temporaryFile;

		/**
		 * Creates the folder if needed and preallocates the file to its full size so chunks can be
		 * written at any offset.
		 */
		ImageDownloader( int numberOfChucks, int fileSize ) throws IOException
		{
			// Every chunk starts unmarked.
			chunkMarks = new byte[numberOfChucks];
			Arrays.fill( chunkMarks, (byte) 0 );
			// The path lies under the app's files directory; a second downloader reuses the same
			// file.
			String temporaryFilePathway = getInstance().getAppContext()
					.getFilesDir() + "/temp/vr.bg.image.jpg";
			temporaryFile = new File( temporaryFilePathway );
			File parentFolder = temporaryFile.getParentFile();
			// Failing to create the folder throws instead of writing to a missing path.
			if( !parentFolder.exists() && !parentFolder.mkdirs() )
			{
				throw new IOException(
						"Couldn't create dir: " + parentFolder );
			}
			// Opened for reading and writing.
			temporaryFileOperator = new RandomAccessFile( temporaryFile, "rw" );
			// Sets the final size before any chunk arrives.
			temporaryFileOperator.setLength( fileSize );
			Logout.e( "Main", "ImageDownloader() created. uri=" +
					temporaryFile.toURI() );
		}

		/**
		 * Writes one chunk at its file offset, marks it, and reports whether every chunk is now
		 * present.
		 */
		boolean putData( byte[] dataSource, int offset, int byteCount,
				int chunkIndex, int writeOffset )
				throws IndexOutOfBoundsException, IOException
		{
			Logout.e( "Main",
					"procMediaControlSubVRBackgroundImage() : ImageDownloader.putData(byte[] bytes, bytesOffset:" +
							offset + ", bytesLength:" + byteCount +
							", chunkIndex:" + chunkIndex + ", fileOffset:" +
							writeOffset + ")" );
			// The first chunk's leading bytes are logged in hex.
			if( chunkIndex == 0 )
			{
				Logout.e( "Main",
						"procMediaControlSubVRBackgroundImage() : bytes:" +
								Hex.toHex( dataSource, offset, 64, "," ) );
			}
			// Marked before writing; a repeated chunk is marked again and its bytes rewritten in
			// place.
			chunkMarks[chunkIndex] = 0x1;
			// Chunks may arrive in any order because each is written at its own offset.
			temporaryFileOperator.seek( writeOffset );
			temporaryFileOperator.write( dataSource, offset, byteCount );

			// Example: with 3 chunks, after chunks 0 and 2 this returns false; after chunk 1 it
			// returns true.
			for( byte chunkMark : chunkMarks )
			{
				if( chunkMark == 0x0 )
				{
					return !Done;
				}
			}

			// all chunks received
			return Done;
		}

		/**
		 * Called with the decoded bitmap by loadBitmapAsync.
		 */
		interface OnResourceReadyListener
		{
			void onResourceReady( Bitmap decodedImage );
		}

		/**
		 * Closes the file and posts its URI with message 99 so the UI loads the image.
		 */
		void loadBitmap()
		{
			try
			{
				// Closing first makes the written data visible to the reader.
				temporaryFileOperator.close();
			}
			catch( IOException ioException )
			{
				Logout.e( "Main", "exception in VRBGImageLoader.loadBitmap()",
						ioException );
			}

			// The UI receives the URI, not the image.
			getInstance().postMessage( 99,
					this.temporaryFile.toURI() );
		}

		/**
		 * Loads the file as a bitmap through the given Glide RequestManager on a WorkBehaviour
		 * task and passes it to the listener.
		 */
		void loadBitmapAsync(
				RequestManager requestManager,
				OnResourceReadyListener onResourceReadyListener )
		{
			// Runs the Glide request from a WorkBehaviour task.
			WorkBehaviour.instanceOf( () -> {
				try
				{
					// The listener is called from onResourceReady with the decoded bitmap.
					requestManager.asBitmap().load( temporaryFile )
							.into( new CustomTarget< Bitmap >()
							{
								@Override
								public void onResourceReady(
										Bitmap resource,
										Transition<? super Bitmap> transition )
								{
									onResourceReadyListener
											.onResourceReady( resource );
								}

								@Override
								public void onLoadCleared(
										Drawable drawable )
								{
								}
							} );

					// The file is closed after the load request is started.
					temporaryFileOperator.close();
				}
				catch( IOException ioException )
				{
					Logout.e( "Main",
							"exception in VRBGImageLoader.loadBitmapAsync()",
							ioException );
				}
			} ).execute();
		}
	}}
