/*
 * Holds the state of one conference session that other code reads and writes directly: server
 * addresses and keys, the local user, moderator and presenter codes, view and VR settings, and
 * video encoding sizes. Constructing it resets the three shared open-content slots in
 * SharingManager to (0,0) and creates the two EncodingInfo entries. setEncodingSize maps a screen
 * size to one of three build presets, pushes that preset into TPreset and posts message 4013 only
 * when the stored size changes. Role checks compare user codes against moderator and presenter,
 * with a code of 0 standing for the local user.
 */
package com.BriteTor.Ta.MainSingleton;

import android.util.Size;

import com.BriteTor.Ta.BuildConfig;
import com.BriteTor.Ta.MediaCodec.EncodingInfo;
import com.BriteTor.Ta.TPacket;
import com.BriteTor.Ta.TPreset;
import com.BriteTor.Ta.TUser;
import com.BriteTor.Ta.Utils.Logout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * 실제 컨퍼런스 내에서 공유되어야하는 정보들을 저장해두는 곳.
 * 예를들어 서버에서 받은 어떤 값이나 코드등을 저장하여 공유하게 된다.
 */

public class SessionInfo {
    public String host;
    public int dtsPort;
    public String dtsIP;
    public String cssIP;
    public int cssPort;
    public long DTSServerSocketKey = 0;
    public long CSSServerSocketKey = 0;
    public String externalCode = "";
    public long sessionCode = 0;
    public long userCode4CSS;
    public long cssSessionCode = 0;
    /**
     * 현재 참여중인 유저의 정보
     */
    public TUser myInfo;
    /**
     * 사용자의 타입 비공개, AVC로그인, Live App 로그인 등의 구분이다
     */
    public byte userType = 1;
    /** Video and audio codec types sent in UserInit (see T.TVideoType*, T.TAudioType*). */
    public byte videoType = 0;
    public byte audioType = 0;
    /** The session password sent when joining. */
    public String sessionPassword = "";
    /**
     * 현재 라이브 세션에 접속하기 위한 사용자의 키. 매 재접속시 마다 이 키는 변경된다.
     */
    public long userCode = 0;
    /**
     * 최종 통신한 발행Code
     */
    public long lastUserCode = 0;
    /**
     * 최종 통신한 Content 발행Code
     */
    public long lastContentUserCode = 0;

    public boolean representClient = false;
    public String userID;
    public String displayName;

    /**
     * Starts at the UDP packet MTU from TPacket.
     */
    public int packetMTU = TPacket.T_PACKET_MTU_UDP;

    public boolean autoVASend = false;
    public boolean isFreeAuthority;
    public byte userOption;
    public String sessionName;
    public int maxVideoNumberVideo;
    public int maxVideoNumberDoc;
    public boolean enableChat;
    public boolean enableCall;
    public String localIP;
    public String remoteIP;

    public boolean micMuteAll = false;
    public boolean isFixedLayoutMode = false;
    public boolean allowShareAll = false;
    public boolean showLiveToolBar = true; //라이브 시작시 보여주는 하단바
    public long moderator = 0;
    public long presenter = 0;
    public boolean enableMVASPosChange;
    public int maxFixedUserCount = 0;
    public boolean isMPSReady = false;
    public boolean alwaysOnTop = false;
    public boolean isFullScreen = false;
    public boolean isCSSReporter;
    // 맥북 연동
    public byte        macVideoEnable;
    public long        macUser;
    public int        macSamplesPerSec;
    public byte    macBitsPerSample;
    public byte    macChannels;
    public byte    macAudioCodec;
    public long        screenShareUser;
    public boolean viewName = false;
    public long fileSender = 0;
    public boolean allowMicUnMute = false;

    public boolean largeScaleUserVideo = false;

    public static String DisableShare = "0";
    public static String EnableShare = "1";
    /**
     * Stored only as DisableShare or EnableShare; setShareable maps every other input to
     * EnableShare.
     */
    private String shareable = SessionInfo.EnableShare;

    public int viewMode = 0; // 1: single view, 0: multi view
    public int splitMode = 1;
    public int splitRatio = 50;
    public int view1FitMode = -1; // 1: FitDocument, 0: FitScale
    public int view2FitMode = -1;
    public int view3FitMode = -1;

    public int mpsVideoSizeWidth, mpsVideoSizeHeight;

    public boolean stereoMode = true;
    public boolean stereoModeControl = false;

    public long videoLayout = 0x01;
    public long videoLayoutBefore = 0;
    public byte videoFrameMode = 2;
    public byte videoFrameModeBefore;
    public int vrMode = 0;
    public int vrBackgroundColorR = 0;
    public int vrBackgroundColorG = 0;
    public int vrBackgroundColorB = 0;
    public int vrDocOverBackground = 0;
    public int fullWidthSize;
    public int fullHeightSize;
    public int fullTopReserved;
    public int videoQuality;
    // VA Setting
    public boolean lockVAControl;
    public boolean audioOnly;
    public boolean examStart = false;

    public int enableSessionEnd = 0; // 보여주거나 보여주지 않거나.
    public int enableSessionEndType = 1; // 1 : 모든 사용자 종료, 2: 개별 사용자 종료.
    public String mpsIP;
    public int mpsPort;
    public int videoEncodingSizeWidth = 0, videoEncodingSizeHeight = 0;
    private int originOriginMyMpsAreaWidth = 0, originOriginMyMpsAreaHeight = 0;
    /**
     * Exactly two entries, both created in the constructor, so encodingInfo never returns null.
     */
    public EncodingInfo m_EncodingInfo[] = new EncodingInfo[2];
    private boolean mContents = false;
    private boolean mOpenContents = false;
    private Date sDate, eDate, selectDate;
    private int selectSession = 0;
    private boolean avOn = false;
    private int rx = 0, ry = 0;
    private boolean openContentToast = false;

    public SessionInfo() {
        // Resets every open-content slot of the process-wide SharingManager, so a new session
        // starts with no document recorded on any of the three displays.
        SharingManager.getInstance().initOpenContent();

        isCSSReporter = false;

        m_EncodingInfo[0] = new EncodingInfo();
        m_EncodingInfo[1] = new EncodingInfo();
    }

    /**
     * Only an exact match with DisableShare turns sharing off; null, "1" or any other text such as
     * "2" leaves it enabled.
     */
    public void setShareable(@Nullable final String shareable) {
        if (shareable != null) {
            if (shareable.equals(DisableShare)) {
                this.shareable = SessionInfo.DisableShare;
            } else {
                this.shareable = SessionInfo.EnableShare;
            }
    }else{
            this.shareable = SessionInfo.EnableShare;
        }
    }

    /**
     * Compares against EnableShare, which setShareable always stores unless the input was
     * DisableShare, so this is true by default.
     */
    public Boolean getShareable() {
        return this.shareable.equals(SessionInfo.EnableShare);
    }

    public void setOriginMyMpsAreaSize(int width, int height) {
        Logout.d("SessionInfo", "setOriginMyMpsAreaSize Width=" + width + ", height=" + height);
        originOriginMyMpsAreaWidth = width;
        originOriginMyMpsAreaHeight = height;
    }

    public Size getOriginMyMpsAreaSize() {
        return new Size(originOriginMyMpsAreaWidth, originOriginMyMpsAreaHeight);
    }

    public void setVideoEncodingSize(int width, int height) {
        Logout.d("SessionInfo", "setVideoEncodingSize Width=" + width + ", height=" + height);
        videoEncodingSizeWidth = width;
        videoEncodingSizeHeight = height;
    }

    /**
     * If either stored dimension is still 0, for example before setEncodingSize or
     * setVideoEncodingSize has run, the current TPreset encode size is returned instead.
     */
    public Size getVideoEncodingSize() {
        if (videoEncodingSizeWidth == 0 || videoEncodingSizeHeight == 0) {
            return new Size(TPreset.videoEncodeWidth(), TPreset.videoEncodeHeight());
        }
        return new Size(videoEncodingSizeWidth, videoEncodingSizeHeight);
    }

    /**
     * Picks a preset from the larger side: landscape (width greater than height) uses width
     * cut-offs 1275 and 635, otherwise height cut-offs 1075 and 715. For 1920x1080, width 1920 >
     * 1275 selects 1080p with 2000000 and 15; for 720x1280, height 1280 > 1075 also selects 1080p;
     * for 640x360, width 640 > 635 selects 720p. A square size follows the height branch.
     */
    public void setEncodingSize(int widthSize, int heightSize) {
        // The previous size is kept so the notification below fires only on a real change.
        int oldWidth = videoEncodingSizeWidth;
        int oldHeight = videoEncodingSizeHeight;

        if (widthSize > heightSize) {
            if (widthSize > 1275) {
                TPreset.setEncodingParams(BuildConfig.ENCODING_RESOLUTION_1080p, 2000000, 15);
                videoEncodingSizeWidth = BuildConfig.ENCODING_RESOLUTION_1080p.getWidth();
                videoEncodingSizeHeight = BuildConfig.ENCODING_RESOLUTION_1080p.getHeight();
            } else if (widthSize > 635) {
                TPreset.setEncodingParams(BuildConfig.ENCODING_RESOLUTION_720p, 1000000, 15);
                videoEncodingSizeWidth = BuildConfig.ENCODING_RESOLUTION_720p.getWidth();
                videoEncodingSizeHeight = BuildConfig.ENCODING_RESOLUTION_720p.getHeight();
            } else {
                TPreset.setEncodingParams(BuildConfig.ENCODING_RESOLUTION_360p, 1000000, 20);
                videoEncodingSizeWidth = BuildConfig.ENCODING_RESOLUTION_360p.getWidth();
                videoEncodingSizeHeight = BuildConfig.ENCODING_RESOLUTION_360p.getHeight();
            }

        } else {
            if (heightSize > 1075) {
                TPreset.setEncodingParams(BuildConfig.ENCODING_RESOLUTION_1080p, 2000000, 15);
                videoEncodingSizeWidth = BuildConfig.ENCODING_RESOLUTION_1080p.getWidth();
                videoEncodingSizeHeight = BuildConfig.ENCODING_RESOLUTION_1080p.getHeight();
            } else if (heightSize > 715) {
                TPreset.setEncodingParams(BuildConfig.ENCODING_RESOLUTION_720p, 1000000, 15);
                videoEncodingSizeWidth = BuildConfig.ENCODING_RESOLUTION_720p.getWidth();
                videoEncodingSizeHeight = BuildConfig.ENCODING_RESOLUTION_720p.getHeight();
            } else {
                TPreset.setEncodingParams(BuildConfig.ENCODING_RESOLUTION_360p, 1000000, 20);
                videoEncodingSizeWidth = BuildConfig.ENCODING_RESOLUTION_360p.getWidth();
                videoEncodingSizeHeight = BuildConfig.ENCODING_RESOLUTION_360p.getHeight();
            }
        }

        // Calling this again with a size that maps to the same preset updates TPreset but posts
        // nothing.
        if (oldWidth != videoEncodingSizeWidth || oldHeight != videoEncodingSizeHeight) {
            com.BriteTor.Ta.Main.getInstance().postMessage(4013);
        }
    }

    /**
     * Same fallback as getVideoEncodingSize, with width and height swapped.
     */
    public Size getVideoEncodingSizeForLand() {
        if (videoEncodingSizeWidth == 0 || videoEncodingSizeHeight == 0) {
            return new Size(TPreset.videoEncodeHeight(), TPreset.videoEncodeWidth());
        }
        return new Size(videoEncodingSizeHeight, videoEncodingSizeWidth);
    }

    public void setMpsVideoSize(int mpsVideoSizeWidth, int mpsVideoSizeHeight) {
        this.mpsVideoSizeWidth = mpsVideoSizeWidth;
        this.mpsVideoSizeHeight = mpsVideoSizeHeight;
    }

    public Size getMpsFullVideoSize() {
        return new Size(this.mpsVideoSizeWidth, this.mpsVideoSizeHeight);
    }
    /**
     * Forgets the last communicating codes for both the regular and the content channel.
     */
    public void initLastUserCode() {
        lastUserCode = 0;
        lastContentUserCode = 0;
    }

    /**
     * Returns -1 when there is no local user yet, which no real user code matches.
     */
    public long myCode() {
        return null != myInfo ? myInfo.code() : -1;
    }

    public String myID() {
        return null != myInfo ? myInfo.ID() : "";
    }

    public String myName() {
        return null != myInfo ? myInfo.displayName() : "";
    }

    /**
     * Returns 0 when there is no local user, so no function flag is reported.
     */
    public long checkUserFunc(long cd) {
        return null != myInfo ? myInfo.checkUserFunc(cd) : 0;
    }

    public boolean isFreeAuthority() { return isFreeAuthority; }

    public long multicastGroupKey() { return userCode; }

    /**
     * Always false, so multicastGroupKey has no effect on the checks that use this.
     */
    public boolean enableMulticast() {
        return false;
    }

    public boolean audioOnlyMode() {
        return audioOnly;
    }

    /**
     * True when the local user holds either role; a role field left at 0 matches only a local code
     * of 0.
     */
    public boolean isSupremacyUser() {
        boolean isModerator = myInfo.code() == moderator;
        boolean isPresenter = myInfo.code() == presenter;
        return isModerator || isPresenter;
    }

    /**
     * Moderator wins over presenter: with moderator 0 and presenter 7 this returns 7, with
     * moderator 5 and presenter 7 it returns 5, and 0 means no one holds either role.
     */
    public long supremacyUserKey() {
        if (moderator != 0) return moderator;
        if (presenter != 0) return presenter;

        return 0;
    }

    public long presenter() { return presenter; }

    public long moderator() { return moderator; }

    /**
     * A usercode of 0 means the local user; if that code is 0 as well, the answer is false instead
     * of matching an unset moderator field of 0.
     */
    public boolean isModerator(long usercode) {
        if (usercode == 0) usercode = myInfo.code();
        if (usercode == 0) return false;

        if (moderator == usercode) return true; else return false;
    }
    /**
     * Same rule as isModerator, applied to the presenter code.
     */
    public boolean isPresenter(long usercode) {
        if (usercode == 0) usercode = myInfo.code();
        if (usercode == 0) return false;

        return presenter == usercode;
    }

    /**
     * Indexes 0 and 1 are returned as is; any other index, such as -1 or 5, falls back to entry 1.
     */
    public EncodingInfo encodingInfo(int sizeIndex) {
        if (sizeIndex < 0 || sizeIndex > 1) return m_EncodingInfo[1];
        return m_EncodingInfo[sizeIndex];
    }

    public boolean isUseMACShare() {
        return macUser != 0;
    }

    public boolean isUseScreenShare() {
        return screenShareUser != 0;
    }

    public boolean isMacVideoEnable() {
        return macVideoEnable != 0;
    }

    /**
     * True when any of the three external sources is active, which also makes getMainSoundAngle
     * report zero angles.
     */
    public boolean isUsingExternalVideo() {
        return isUseMACShare() || isUseScreenShare() || isMacVideoEnable();
    }
    /**
     * Requires both frame mode 2 (the default) and layout 51; the default layout 0x01 never
     * matches.
     */
    public boolean isVideoVRMode() {
        return videoFrameMode == 2 && videoLayout == 51;
    }

    /**
     * vrMode 4 and 5 are a subset of the modes accepted by isChromaNeeded, so whenever this is
     * true, isChromaNeeded is true too.
     */
    public boolean isContentsVRMode() {
        if (videoLayout != 51) return false;
        if (vrMode != 4 && vrMode != 5) return false;
        return true;
    }

    /**
     * Accepts vrMode 3, 4 or 5, and only with layout 51.
     */
    public boolean isChromaNeeded() {
        if (videoLayout != 51) return false;
        if (vrMode != 3 && vrMode != 4 && vrMode != 5) return false;
        return true;
    }

    /**
     * Values 1 through 6 count as VR; the default 0 and anything outside that range do not.
     */
    public boolean isVRMode() {
        return vrMode == 1 ||
               vrMode == 2 ||
               vrMode == 3 ||
               vrMode == 4 ||
               vrMode == 5 ||
               vrMode == 6;
    }

    /**
     * The document-over-background flag takes effect only in vrMode 3 and is ignored in other
     * modes.
     */
    public boolean isVRDocOverBackground() {
        if (vrDocOverBackground == 1 && vrMode == 3) return true;
        return false;
    }

    /**
     * A usercode of 0 means the local user and yields false when that user is not set, so the role
     * checks below always receive a non-zero code.
     */
    public boolean enableShareControl(long usercode) {
        if (usercode == 0) {
            if (myInfo == null) return false;
            usercode = myInfo.code();
        }
        if (usercode == 0) return false;

        if (isModerator(usercode) || isPresenter(usercode)) return true;
        return false;
    }

    /**
     * Asks the same question for the local user only.
     */
    public boolean enableShareAllow() {
        return enableShareControl(0);
    }

    /**
     * Moderator and presenter can always draw; everyone else depends on the user's own draw flag,
     * and a missing local user cannot draw.
     */
    public boolean isDrawableUser() {
        if (myInfo == null)
            return false;
        else if (myInfo.code() == moderator())
            return true;
        else if (myInfo.code() == presenter())
            return true;
        else
            return myInfo.enableDraw();
    }
	
    public void setContents(final boolean isContents) {
        this.mContents = isContents;
    }

    public boolean isContents() {
        return this.mContents;
    }
	
    public void setOpenContents(final boolean isOpenContents) {
        this.mOpenContents = isOpenContents;
    }

    public boolean isOpenContents() {
        return this.mOpenContents;
    }

    public void setsDate(final Date sDate) { this.sDate = sDate; }

    public Date getsDate() { return this.sDate; }

    public void seteDate(final Date eDate) { this.eDate = eDate; }

    public Date geteDate() { return this.eDate; }

    public void setSelectDate(final Date selectDate) { this.selectDate = selectDate; }

    public Date getSelectDate() { return this.selectDate; }

    public void setSelectSession(final int session) { this.selectSession = session; }

    public int getSelectSession() { return this.selectSession; }

    /**
     * Builds a new formatter on each call and returns year-month-day joined by hyphens using the
     * device's default locale.
     */
    public String dateToString(final Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    public void setAvOn(final boolean avOn) { this.avOn = avOn; }

    public boolean isAvOn() { return this.avOn; }

    /**
     * Returns the stored value even while an external video source is active, unlike
     * getMainSoundAngle.
     */
    public int getMainSoundAngleX() { return this.rx; }

    public int getMainSoundAngleY() { return this.ry; }

    public void setMainSoundAngle(final int rx, final int ry) {
        this.rx = rx;
        this.ry = ry;
    }

    /**
     * Returns a new two-element array of x then y, forced to {0, 0} while MAC share, screen share
     * or MAC video is in use.
     */
    public int[] getMainSoundAngle() {
        if (isUsingExternalVideo()) {
            return new int[] {0, 0};
        }
        return new int[] {this.rx, this.ry};
    }

    public void setOpenContentToast(final boolean toast) {
        this.openContentToast = toast;
    }

    public boolean getOpenContentToast() {
        return this.openContentToast;
    }
}
