/*
 * Models one participant decoded from a network packet: create resets a new instance through
 * clearInfo, then setInfo reads its fields from the packet in wire order. The object then carries
 * identity, role, app type, permission flags, drawing style and an on-screen video rectangle,
 * exposed through plain getters and setters. Microphone state is one two-bit value that combines
 * the user's own mute with a server-wide mute, and the mute methods translate between that value
 * and booleans.
 */
package com.BriteTor.Ta;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.BriteTor.Ta.Converters.BitsByDWORD;
import com.BriteTor.Ta.Converters.ConvertColorRef;
import com.BriteTor.Ta.Crypto.SeedXHelper;
import com.BriteTor.Ta.Main2.SharePages.ContentFactory;
import com.BriteTor.Ta.MainSingleton.PrivateEnvVer1;
import com.BriteTor.Ta.Utils.Logout;

public class TUser {
	private static final String TAG = "TUser";

	// User Information ----------------------------------------------
	private long mCode;
	private long mDtsKey;
	private String mID;
	private String mOX;
	private String mDisplayName;
	private byte mUserType;
	private long mUserFunc;
	private byte appType_;
	private byte mMediaType;

    private boolean mEnableDraw;
    private boolean mOnAir;
    private boolean mVideoSendOption;
	private boolean mAllowShare;
    /**
     * Holds one of the four kMicMute* values: bit 0 is the user's own mute and bit 1 the
     * server-wide mute, so 3 means both.
     */
    private int mMicMute;
    private boolean mCamControllale;
    private boolean mFixedOnAir;
    private boolean mIsHand;
	private boolean mIsTomsk;

	private int mDrawColor;
	private int mDrawLineThick;
	private int mDrawMethod;
	
	private Rect mVideoPos = null;

	private static final int kMicMuteUserOffAllOff = 0;
	private static final int kMicMuteUserOnAllOff = 1; // user Off (only
														// me)
	private static final int kMicMuteUserOffAllOn = 2; // all user Off
	private static final int kMicMuteUserOnAllOn = 3;

	private TUser() {
		clearInfo();
	}

	public long code() {
		return mCode;
	}
	
	public void setCode(long code) {
		this.mCode = code;
	}

	public long dtsKey() {
		return mDtsKey;
	}
	
	public void setDtsKey(long dtsKey) {
		this.mDtsKey = dtsKey;
	}

	public String ID() {
		return mID;
	}
	
	public void setID(String id) {
		this.mID = id;
	}

	public String displayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	public byte userType() {
		return mUserType;
	}

	public void setUserType(byte userType) {
		this.mUserType = userType;
	}

	public long userFunc() {
		return mUserFunc;
	}

	public void setUserFunc(long userFunc) {
		this.mUserFunc = userFunc;
	}

	public byte appType() {
		return appType_;
	}

	public boolean enableDraw() {
		return mEnableDraw;
	}

	public void setEnableDraw(boolean enableDraw) {
		mEnableDraw = enableDraw;
	}
	
	public boolean onAir() {
		return mOnAir;
	}

	public void setOnAir(boolean onAir) {
		mOnAir = onAir;
	}

	public boolean videoSendOption() {
		return mVideoSendOption;
	}

	public void setVideoSendOption(boolean videoSendOption) {
		mVideoSendOption = videoSendOption;
	}

	public boolean AllowShare() {
		return mAllowShare;
	}
	
	public void setAllowShare(boolean allowShare) {
		mAllowShare = allowShare;
	}
	
	// Mic Mute is UserMic Mute or Server Mute
	public boolean micMute() {
		// True when either bit is set, that is for 1, 2 or 3.
		return (mMicMute == kMicMuteUserOnAllOff || mMicMute == kMicMuteUserOnAllOn || mMicMute == kMicMuteUserOffAllOn);
	}
	
	public void setMicMute(boolean micMute) {
		// Muting sets the user bit and keeps the server bit (0 or 1 become 1, while 2 or 3 become
		// 3). Unmuting resets to 0, which clears the server bit as well.
		if (micMute) {
			if (mMicMute == kMicMuteUserOffAllOff
					|| mMicMute == kMicMuteUserOnAllOff)
				mMicMute = kMicMuteUserOnAllOff;
			else
				mMicMute = kMicMuteUserOnAllOn;
		} else {
			mMicMute = kMicMuteUserOffAllOff;
		}

		Logout.d(TAG, "[MUTE DEBUG] setMicMute() micMute = " + micMute + ", mMicMute = " + mMicMute);
	}
	
	// Server Mic Mute
	public boolean getMicMuteAll() {
		return (mMicMute == kMicMuteUserOnAllOn || mMicMute == kMicMuteUserOffAllOn);
	}

	// Server Mic Mute
	public void setMicMuteAll(boolean micMuteAll) {
		// Changes only the server bit and keeps the user bit. From 1, muting all gives 3, and
		// unmuting all then gives 1 again.
		if (micMuteAll) {
			if (mMicMute == kMicMuteUserOffAllOff
					|| mMicMute == kMicMuteUserOffAllOn)
				mMicMute = kMicMuteUserOffAllOn;
			else
				mMicMute = kMicMuteUserOnAllOn;
		} else {
			if (mMicMute == kMicMuteUserOffAllOff
					|| mMicMute == kMicMuteUserOffAllOn)
				mMicMute = kMicMuteUserOffAllOff;
			else
				mMicMute = kMicMuteUserOnAllOff;
		}
		
		Logout.d(TAG, "[MUTE DEBUG] setMicMuteAll() muteAll = " + micMuteAll + ", mMicMute = " + mMicMute);
	}

	public boolean camControllable() {
		return mCamControllale;
	}

	public void setCamControllable(boolean camControllable) {
		mCamControllale = camControllable;
	}

	public boolean fixedOnAir() {
		return mFixedOnAir;
	}

	public void setFixedOnAir(boolean fixedOnAir) {
		mFixedOnAir = fixedOnAir;
	}

	public boolean isHand() {
		return mIsHand;
	}

	public void setHand(boolean isHand) {
		mIsHand = isHand;
	}

	public int drawColor() {
		return mDrawColor;
	}

	public void setDrawColor(int drawColor) {
		this.mDrawColor = drawColor;
	}

	public int drawLineThick() {
		return mDrawLineThick;
	}

	public void setDrawLineThick(int drawLineThick) {
		mDrawLineThick = drawLineThick;
	}

	public int drawMethod() {
		return mDrawMethod;
	}

	public void setDrawMethod(int drawMethod) {
		mDrawMethod = drawMethod;
	}

	public byte mediaType() {
		return mMediaType;
	}

	public void setMediaType(byte mediaType) {
		mMediaType = mediaType;
	}

	public static TUser create(long dtsKey, TPacket packet, boolean usePrivateEnvVer1) throws Exception {
		TUser newUser = new TUser();
		newUser.setInfo(dtsKey, packet, usePrivateEnvVer1);
        return newUser;
    }

	public void clearInfo() {
		mCode = 0;
		mDtsKey = 0;
		mID = "";
		mDisplayName = "";
		mEnableDraw = false;
		mOnAir = false;		
		mMicMute = kMicMuteUserOffAllOff;
		mVideoSendOption = false;
		
		mCamControllale = false;
		mFixedOnAir = false;
		mIsHand = false;

		mDrawColor = ConvertColorRef.FromAndroidColor(TFDraw.kTFXDrawDefaultColor);
		mDrawLineThick = 2;
		mDrawMethod = 1;

		// The default app type, also used when setInfo runs without the private environment block.
		appType_ = 2;
	}

	public void setInfo(long dtsKey, TPacket packet, boolean usePrivateEnvVer1) throws Exception {
		try {
			
			// Fields are consumed in wire order, so reordering these reads would misalign every
			// later value. The order is: 64-bit key, ID string, encrypted display string, user
			// type byte, function DWORD, one ignored byte, then the optional environment block.
			mDtsKey = packet.readPtr64();
			mID = packet.ReadA();
			
			// The decrypted string is split on ';' and only the first segment becomes the display
			// name; an empty decrypted string still yields one (empty) element.
			String[] strs = SeedXHelper.INSTANCE.getSeedXUtil().readEncStringW(packet).split(";");

			mDisplayName = strs[0];

			mUserType = packet.readByte();
			mUserFunc = packet.readDWORD();
			Log.d(TAG, "UserFunc : " + mUserFunc);

			packet.readByte(); // skipped
			if (usePrivateEnvVer1) {
                byte flag = packet.readByte();
                // A flag other than 1 skips the environment DWORD entirely, so the permission and
                // mute fields keep their cleared values.
                if (flag == 1) {
                    PrivateEnvVer1 privateEnv = new PrivateEnvVer1();
                    privateEnv.environment = packet.readDWORDReverse();

                    mCamControllale = BitsByDWORD.Get(privateEnv.environment, 0, 1) != 0;
                    mEnableDraw = BitsByDWORD.Get(privateEnv.environment, 2, 1) != 0;
                    mIsHand = BitsByDWORD.Get(privateEnv.environment, 3, 1) != 0;
                    setMicMuteByRaw((int)BitsByDWORD.Get(privateEnv.environment, 4, 2));
                    BitsByDWORD.Get(privateEnv.environment, 6, 1);
                    mOX = BitsByDWORD.ToString(BitsByDWORD.Get(privateEnv.environment, 7, 2));

					mAllowShare =  BitsByDWORD.Get(privateEnv.environment, 9, 1) != 0;
					ContentFactory.INSTANCE.updateAuthority();
                }

                // The trailing app-type byte may be absent. If reading it throws, appType_ keeps
                // its current value, which is 2 when reached through create.
                try {
                    appType_ = packet.readByte();
                } catch (Exception e) { /* app type is optional; keep the current value */ }
            }
            else {
                appType_ = 2;
            }

            // mCode comes from the dtsKey argument, while mDtsKey was read from the packet, so the
            // two can differ.
            mCode = dtsKey;
			
			String[] appString = new String[] {"Tw", "Ti", "Ta", "MGS"};
			// appType_ is a signed byte, so both bounds are checked before indexing the name
			// table.
			if (appType_ >= 0 && appType_ < appString.length) {
				Log.d(TAG, "## New User - ID : : " + mID + ", DisplayName : " + mDisplayName + ", Code : " + mCode + ", APP : " + appString[appType_] + " (" + appType_ + ")");
			}
			else {
				Log.d(TAG, "## New User - ID : : " + mID + ", DisplayName : " + mDisplayName + ", Code : " + mCode + ", APP : Unknown (" + appType_ + ")");
			}

		} catch (Exception e) {
			throw e;
		}
	}
		
	public boolean isNormalUser() {
		return (mUserType == 1);
	}

	public boolean isViewer() {
		return (mUserType == 2);
	}

	public boolean isVoIPUser() {
		return (appType_ == 3);
	}

	/**
	 * Promotes a viewer (type 2) to normal (type 1) and reports whether anything changed; any
	 * other type is left as is.
	 */
	public boolean changeNormalUser() {
		if (mUserType == 2) {
			mUserType = 1;
			return true;
		} else {
			return false;
		}
	}

	public boolean canProcessAuth() {
        // Passes only for a normal user (type 1), not app type 3, whose userFunc has bit 0 set;
        // for example, userFunc 5 passes and 4 does not.
        if (mUserType != 1)
            return false;
        if (appType_ == 3)
            return false;

        return (mUserFunc & 1L) == 1L;
    }

	public void setMicMuteByRaw(int rawValue) {
		// Server Mic Mute(Bit1): 0:UnMute, 1:Mute
		// User Mic Mute (Bit0): 0:UnMute, 1:Mute
		mMicMute = rawValue;
		Logout.d(TAG, "[MUTE DEBUG] setMicMuteByRaw() rawValue = " +  rawValue + " mMicMute = " + mMicMute);
	}

	public int getMicMuteRaw() {
		return mMicMute;
	}
	
	public long checkUserFunc(long userFunc) {
      	// Returns the requested bits that are also set in mUserFunc; a nonzero result means at
      	// least one of them is enabled.
      	return mUserFunc & userFunc;
    }

	public void setVideoPos( Rect pos ) {
		mVideoPos = pos;
	}
	
	public Rect getVideoPos() {
		return mVideoPos;
	}
	
	public boolean hitTest( Point pt ) {
		
		// Requires the user to be on air, and mVideoPos must be set by then. Horizontally both
		// edges count, but vertically the top edge is excluded: with top 0 and height 100, y = 0
		// misses and y = 100 hits.
		if( !mOnAir || ( mVideoPos.left > pt.x || pt.x > mVideoPos.left + mVideoPos.width() ) || 
			(mVideoPos.top >= pt.y || pt.y > mVideoPos.top + mVideoPos.height()) ) {
			return false;
		}
		return true;
	}
}
