package com.BriteTor.Ta;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

import androidx.core.content.ContextCompat;
import com.BriteTor.Ta.MainSingleton.AudioControllerManager;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.StatInfo;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.MediaCodec.EncodingInfo;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Utils.Logout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Main {
    private Context appContext_ = null;

    //! delegate.
    private TFXSessionCtrlMediaProcDelegate mediaDelegate_ = null;
    /**
     * This delegate is optional, and every use in this class checks it for null.
     */
    private TFXSessionCtrlDelegate delegate_ = null;
    private final SessionInfo mSessionInfo = new SessionInfo();

    /**
     * Each loop either keeps the full video size on its first pass or breaks, so each axis ends up
     * as the video size or 0, never a fraction of it. Example: a 1280x720 video in a 640x360 area
     * gives 1280x720. A 640x720 video in an 800x360 area gives width 0 and height 720, then width
     * 1280 from the 16:9 rule.
     */
    public Size getBestEncodingSize(int videoWidth, int videoHeight, int displayWidth, int displayHeight) {
        // Each axis keeps the video size only where the video exceeds the display area.
        final int maxFactor = 20;

        int unitWidth = 0;
        int x=1;
        for (x =1;x<maxFactor;x++) {
            int temp = videoWidth/x;
            if (temp > displayWidth) {
                unitWidth = videoWidth;
            }
            else {
                break;
            }
        }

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

        if (unitWidth < unitHeight) {
            // Dividing before multiplying truncates. A height of 720 gives 720/9*16 = 1280, but
            // 100 gives 11*16 = 176 rather than 177.
            unitWidth = unitHeight/9*16;
        }

        Size size = new Size(unitWidth, unitHeight);
        return size;
    }

    /**
     * Session-level callbacks. onNeedUpdateViewLayout is called after MAC share, screen share and
     * frame-mode changes.
     */
    public interface TFXSessionCtrlDelegate {
        void onNeedUpdateViewLayout();
        void onChangeFreeAuthority(boolean bFree);
        void onChangeAuthority(long prevCode, long code, long sessionCode);
        void onChangeAudioOnlyMode(boolean wantAudioOnlyMode);
        void shouldReceiveCAMStartRequestBusy(long mediaType);
    }

    private void procMediaControlSubVideoLayout(TPacket recvPacket) throws Exception {

        recvPacket.skipRead(4); // dwSubSize

        long mediaLayoutCode = 0;
        mediaLayoutCode = recvPacket.readDWORD();

        int xpos, ypos, width, height;

        int originalVideoWidth = recvPacket.readWORD();
        int originalVideoHeight = recvPacket.readWORD();
        Log.d("Main","procMediaControlSubVideoLayout() width : "  + originalVideoWidth + ", height : "  + originalVideoHeight);

        if (mediaDelegate_ != null) mediaDelegate_.setOriginalVideoSize(originalVideoWidth, originalVideoHeight);

        UserManager.getInstance().getArrayLayoutInfo().clear();
        UserManager.getInstance().getMapOnAirListLayout().clear();
        UserManager.getInstance().setOnAirCount(0);
        int currentPlayingVideoCount = 0;
        // The DWORD read above is the entry count. With 0 entries the layout is emptied, every
        // previous on-air user is marked off air, and a playback stop may be posted.
        for (int i=0; i<mediaLayoutCode; i++) {
            long code = recvPacket.readDWORD();
            byte option = recvPacket.readByte();
            xpos = recvPacket.readWORD();
            ypos = recvPacket.readWORD();
            width = recvPacket.readWORD();
            height = recvPacket.readWORD();
            // The layout index is the entry's position in the freshly cleared list, and entries
            // with code 0 take an index too.
            int count = UserManager.getInstance().getArrayLayoutInfo().size();
            UserManager.getInstance().getArrayLayoutInfo().add(new TVALayoutInfo(code, count, xpos, ypos, width, height));

            // Option bits are 0x01 audio, 0x02 video on air (honoured only for a non-empty
            // rectangle) and 0x10 sending video.
            byte videoOnAir = 0;
            if (width > 0 && height > 0) {
                videoOnAir = (byte) ((option & 2) == 2 ? 1 : 0);
            }

            // Code 0 is an empty slot. It keeps its layout entry but gets no user, no counts and
            // no stream change.
            if (code != 0L) {

                if (code == getInstance().mSessionInfo.userCode) {
                    Logout.d("Main", "procMediaControlSubVideoLayout() playWidth : " + width + ", playHeight : " + height);
                    Size size = getBestEncodingSize(originalVideoWidth, originalVideoHeight, width, height);
                    Logout.d("Main","getBestEncodingSize() size : " + size.getWidth() + ", " + size.getHeight());
                    getInstance().mSessionInfo.setOriginMyMpsAreaSize(width, height);
                    getInstance().mSessionInfo.setEncodingSize(width, height);

                    getInstance().postMessage(4013);
                }

                byte useAudio = (byte) (option & 1);
                byte sendVideo = (byte) (option & 0x10);

                if (videoOnAir > 0) {
                    UserManager.getInstance().increaseOnAirCount();
                }

                if (videoOnAir > 0 && sendVideo > 0) {
                    currentPlayingVideoCount++;
                }


                // This looks up the on-air map from the previous layout packet, which is replaced
                // only after the loop, so a user already on air keeps its record and media type.
                // New entries get type 1 for the local user and 5 for everyone else.
                TUser user = UserManager.getInstance().getMapOnAirList().get(code);
                if (user == null) {
                    if (code == mSessionInfo.myCode()) {
                        user = mSessionInfo.myInfo;
                        user.setMediaType((byte) 1);
                    }
                    else {
                        user = UserManager.getInstance().getUser(code);
                        if (user == null) {
                            // An unknown code is dropped here after it has already been added to
                            // the layout list and counted toward the on-air and playing totals.
                            continue;
                        }
                        user.setMediaType((byte) 5);
                    }
                    UserManager.getInstance().addOnAirMap(user);
                }

                if (code == mSessionInfo.myCode()) {
                    postMessage(81);
                }

                Log.d("Main","procMediaControlSubVideoLayout() userID: " + user.ID() + " mediaType : " + (int) user.mediaType() +
                        " useVideo : " + videoOnAir + " useAudio : " + useAudio + " sendVideo : " + sendVideo);
                user.setVideoPos(new Rect(xpos, ypos, xpos+width, ypos+height));
                if (user.mediaType() == 1 && mediaDelegate_ != null) {
                    // Only the local user's record has media type 1, so this stream switch applies
                    // to this device alone. It is skipped while the main UI is in the background.
                    if (TApplication.Companion.isMainInBackground() == false)
                        mediaDelegate_.enableStream(sendVideo != 0, useAudio != 0);
                }
                user.setVideoSendOption(sendVideo != 0);

                UserManager.getInstance().getMapOnAirListLayout().put(user.code(), user);

            }
        }

        Iterator iterator = UserManager.getInstance().getMapOnAirList().entrySet().iterator();
        while(iterator.hasNext() == true) {

            Map.Entry<Long, TUser> entry = (Map.Entry<Long, TUser>)(iterator.next());

            TUser user = entry.getValue();

            if (user == null) {
                continue;
            }

            TUser layoutUser = UserManager.getInstance().getMapOnAirListLayout().get(user.code());

            if (layoutUser == null) {
                user.setOnAir(false);
            }

        }

        // The walk above must run before this clear, because it marks users missing from the new
        // layout as off air. The map is then replaced wholesale by the layout map.
        UserManager.getInstance().getMapOnAirList().clear();
        UserManager.getInstance().getMapOnAirList().putAll(UserManager.getInstance().getMapOnAirListLayout());

        // At most one branch fires. Start is posted when the previous packet had no displayed
        // video and this one has some. Stop is posted when nothing plays and neither MAC nor
        // screen share is active, with noVideo telling whether anyone is still on air.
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
        // This is stored after the checks above so the next packet compares against this packet's
        // count.
        UserManager.getInstance().setDisplayUserVideoCount(currentPlayingVideoCount);
    }

    private void procMediaControlSubCAMVideoSendOptionChange(TPacket recvPacket) throws Exception {
        recvPacket.readDWORD();
        long code= recvPacket.readDWORD();
        recvPacket.readDWORD();
        byte videoSendOption = recvPacket.readByte();

        Log.d("Main", "## RECV procMediaControlSubCAMVideoSendOptionChange()");

        TUser findUser = UserManager.getInstance().getUser(code);
        if (findUser == null)
            return;
        // Packets for an unknown user, or with an option other than 0 or 1, change nothing.
        if (videoSendOption != 0 && videoSendOption != 1) {
            return;
        }

        // The local stream switch, the config flag and the notification are all skipped when no
        // media delegate is set.
        if (code == mSessionInfo.myCode()) {
            if (mediaDelegate_ != null) {
                mediaDelegate_.enableStream(videoSendOption==1, true);
                TConfig.getInstance().setVideoEnabled(videoSendOption==1);
                postMessage(82);
            }
        }


        TUser user = UserManager.getInstance().getMapOnAirList().get(code);
        user.setVideoSendOption((videoSendOption == 1));

        int currentPlayingCount = 0;
        // This recounts from the on-air map. Every entry counts as on air regardless of its video
        // bits, and only entries with the send option set count as playing.
        UserManager.getInstance().setOnAirCount(0);
        Iterator iterator = UserManager.getInstance().getMapOnAirList().entrySet().iterator();
        while(iterator.hasNext() == true) {
            Map.Entry<Long, TUser> entry = (Map.Entry<Long, TUser>)(iterator.next());

            user = entry.getValue();

            UserManager.getInstance().increaseOnAirCount();
            if (user.videoSendOption()) {
                currentPlayingCount++;
            }
        }
        // The stop and start conditions exclude each other on currentPlayingCount, so only one of
        // them can post.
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
        if (UserManager.getInstance().getDisplayUserVideoCount() == 0 && currentPlayingCount != 0) {
            HashMap<String, Boolean> map = new HashMap<>();
            map.put("start", true);
            postMessage(43, map);
        }
        UserManager.getInstance().setDisplayUserVideoCount(currentPlayingCount);
    }

    private void procMediaControlSubCAMAutoStartRequest(TPacket recvPacket) throws Exception {
        // This returns only when both camera and microphone are denied; with either one granted,
        // the request goes ahead.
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

        // Only a user not yet on air triggers the start request, and the request is dispatched
        // later through UiBehaviour rather than sent inline.
        if (findUser.onAir() == false) {
            postMessage(11, 1);
            UiBehaviour.instanceOf(new Runnable() {
                @Override
                public void run() {
                    sendMediaControlSubCAMStartRequest(0, -1);
                }
            }).dispatch(3000);

        }
    }

    private void procMediaControlSubMACStart(TPacket recvPacket) throws Exception {

        long requestCode = recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();

        // These fields must be read in this order to keep the packet cursor aligned. Codec, size
        // and the two rates are only logged.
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

        mSessionInfo.macUser = targetCode;
        mSessionInfo.macAudioCodec = audioCodec;
        mSessionInfo.macSamplesPerSec = samplePerSecond;
        mSessionInfo.macBitsPerSample = bitsPerSample;
        mSessionInfo.macChannels = channels;
        mSessionInfo.macVideoEnable = videoEnable;

        Log.d("Main", "mSessionInfo.macVideoEnable:" + (int) mSessionInfo.macVideoEnable);

        // Video and audio are handled independently. Video enabled posts the layout change, and
        // audio enabled starts the audio stream.
        if (mSessionInfo.macVideoEnable != 0) {
            HashMap<String, Boolean> map = new HashMap<>();
            map.put("start", true);
            map.put("noVideo", false);
            map.put("mac_start", true);
            postMessage(43, map);
            if (delegate_ != null)
                delegate_.onNeedUpdateViewLayout();
        }
        if (audioEnable != 0) {
            mediaDelegate_.startMACAudioStream(audioCodec, samplePerSecond, bitsPerSample, channels);
        }
    }

    private void procMediaControlSubMACStop(TPacket recvPacket) throws Exception {
        long requestCode = recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();
        long imageId = recvPacket.readDWORD();

        Log.d("Main", "## RECV TCmdMediaControlSubMACStop - recv: " + Long.toHexString(requestCode) +
                " / set: " + Long.toHexString(targetCode) +
                " / request: " + Long.toHexString(imageId));

        // The third field is looked up as a user. The stop is ignored unless that user is known
        // and the target is the current MAC sharer.
        TUser fineUser = UserManager.getInstance().getUser(imageId);
        if (fineUser == null) {
            return;
        }
        if (mSessionInfo.macUser != targetCode) {
            return;
        }

        // Clearing macUser means later stop and volume sync packets for this sharer no longer
        // match.
        mSessionInfo.macUser = 0;
        mSessionInfo.macVideoEnable = 0;
        HashMap<String, Boolean> map = new HashMap<>();
        // start reflects whether camera video is still displayed, so closing the share falls back
        // to camera view or to the no-video state.
        map.put("start",  (UserManager.getInstance().getDisplayUserVideoCount() > 0)?true:false);
        map.put("noVideo", (UserManager.getInstance().getOnAirCount() > 0)?true:false);
        map.put("mac_start", false);
        postMessage(43, map);
        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }

        mediaDelegate_.stopMACAudioStream();
    }

    private void procMediaControlSubMACSpkSync(TPacket recvPacket) throws Exception {
        long requestCode = recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();
        long volume = recvPacket.readDWORD();

        if (mSessionInfo.macUser != targetCode) {
            return;
        }

        // The volume is scaled by 1/100; for example, 80 becomes 0.8.
        mediaDelegate_.setMACAudioVolume(volume / 100.0f);
    }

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

        // The first sharer holds the slot. A start while screenShareUser is nonzero is ignored
        // until a matching stop resets it to 0.
        if (mSessionInfo.screenShareUser != 0) {
            return;
        }
        mSessionInfo.screenShareUser = targetCode;
        HashMap<String, Boolean> map = new HashMap<>();
        map.put("start", true);
        map.put("noVideo", false);
        // This uses the same mac_start key as the MAC share start.
        map.put("mac_start", true);
        postMessage(43, map);
        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }
    }

    private void procMediaControlSubScrStop(TPacket recvPacket) throws Exception {

        recvPacket.readDWORD();
        long targetCode = recvPacket.readDWORD();
        long requestCode = recvPacket.readDWORD();


        // The stop is ignored unless the third field names a known user and the target is the
        // current screen sharer.
        TUser fineUser = UserManager.getInstance().getUser(requestCode);
        if (fineUser == null) {
            return;
        }
        if (mSessionInfo.screenShareUser != targetCode) {
            return;
        }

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

    private void procMediaControlSubSetLayout(TPacket recvPacket) throws Exception {

        // The previous layout is kept so that both entering and leaving layout 51 can be detected
        // below.
        long mode = getSessionInfo().videoLayout;

        recvPacket.skipRead(4); // size
        recvPacket.skipRead(4); // authority

        getSessionInfo().videoLayout = recvPacket.readByte();

        // Trailing blocks are optional and read in order: the MVAS pair only if bytes remain, then
        // the four-byte VR block only if bytes remain after that.
        if (recvPacket.GetLeftReadableBufferLength() > 0) {
            // MVAS 공유
            getSessionInfo().maxVideoNumberDoc= recvPacket.readByte();
            getSessionInfo().maxVideoNumberVideo = recvPacket.readByte();
        }

        if (recvPacket.GetLeftReadableBufferLength() > 0) {
            // VR mode
            getSessionInfo().vrMode = recvPacket.readByte();
            // Masking turns the signed byte into 0..255; for example, a byte read as -1 becomes
            // 255.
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
            // A VR mode is reset whenever the layout is not 51, even if this packet carried a VR
            // block.
            getSessionInfo().vrMode = 0;
        }

        Logout.d("Main",
                "vrMode=" + getSessionInfo().vrMode + ", vrBackgroundColor="
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorR) + ","
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorG) + ","
                + Integer.toUnsignedString(getSessionInfo().vrBackgroundColorB));

        Logout.d("Main", "[VRMODE] procMediaControlSubSetLayout() mode = " + getSessionInfo().videoLayout);


        // This fires both on entering and on leaving layout 51.
        if ((getSessionInfo().videoLayout == 51L || mode == 51L) && TConfig.getInstance().isTomskAvailable()) {
            postMessage(118);
        }
        postMessage(83);

        Logout.d("Main","[VRMODE] procMediaControlSubSetLayout() videoLayout = "
                + mSessionInfo.videoLayout);
    }

    private void procMediaControlSubSetVideoFrameMode(TPacket recvPacket) throws Exception {
        recvPacket.skipRead(4); // size
        long authority = recvPacket.readDWORD(); // authority

        byte videoFrameMode = recvPacket.readByte();

        Logout.d("Main", "[VRMODE] procMediaControlSubSetVideoFrameMode() mode = " + (int) videoFrameMode);

        // The sender's authority must allow share control before the mode is even checked.
        if (!mSessionInfo.enableShareControl(authority)) {
            return;
        }

        // Only modes 1 and 2 are stored; anything else is dropped.
        if (videoFrameMode != 2 &&
                videoFrameMode != 1) {
            return;
        }

        mSessionInfo.videoFrameMode = videoFrameMode;
        if (delegate_ != null) {
            delegate_.onNeedUpdateViewLayout();
        }
    }

    private void procMediaControlSubSetMaxMVASVideoCount(TPacket recvPacket) throws  Exception {

        recvPacket.readDWORD(); // size
        recvPacket.readDWORD(); // authority
        recvPacket.readByte();  // reserved
        byte maxVideoNumberDoc = recvPacket.readByte();
        byte maxVideoNumberVideo = recvPacket.readByte();
        byte videoQuality = recvPacket.readByte();

        // Masking keeps the counts unsigned; for example, a byte of 0xC8 is stored as 200 rather
        // than -56.
        mSessionInfo.maxVideoNumberDoc = (int) maxVideoNumberDoc & 0xFF;
        mSessionInfo.maxVideoNumberVideo = maxVideoNumberVideo & 0xFF;
        mSessionInfo.videoQuality = videoQuality & 0xFF;

        Log.i("Main.SPINNER", "--> procMediaControlSubSetMaxMVASVideoCount() " +
                "maxVideoNumberDoc=" + mSessionInfo.maxVideoNumberDoc +
                ", maxVideoNumberVideo=" + mSessionInfo.maxVideoNumberVideo);

        postMessage(83);
    }

    private void procStreamCtrl(TPacket recvPacket) throws Exception {

        byte subCommand = recvPacket.readByte();

        // Only receiver reports are handled; other subcommands leave their payload unread.
        switch(subCommand) {
            case 1: // receiver report
                procReceiverReport(recvPacket);
                break;
            default :
                break;
        }
    }

    private void procReceiverReport(TPacket recvPacket) throws Exception {
        long userCode = recvPacket.readDWORD();
        long currentTimestamp = recvPacket.readDWORD();
        // Reports for other users are dropped before their counters are read.
        if (userCode != mSessionInfo.myCode())
            return ;
        // The four counters follow in this fixed order, and reordering these calls would shift
        // every value.
        StatInfo.getInstance().setVrxCumPacketsAtRemote(recvPacket.readDWORD());
        StatInfo.getInstance().setVtxCumLostPackets(recvPacket.readDWORD());
        StatInfo.getInstance().seVtxCumDelayPackets(recvPacket.readDWORD());
        StatInfo.getInstance().setVtxJitter(recvPacket.readDWORD());
        // Round trip is the current capture time minus the echoed timestamp; for example, 1500 -
        // 1200 = 300, in capture-time units.
        StatInfo.getInstance().setRttAppToMps(AudioControllerManager.getInstance().GetCurrentCaptureTime() - currentTimestamp);
        StatInfo.getInstance().setRrxJitter((long)mediaDelegate_.getVrxJitter());
    }

    private void procSystem(TPacket recvPacket)  throws Exception {

        byte subCommand = recvPacket.readByte();

        // Only the subnet status subcommand is handled; others leave their payload unread.
        switch(subCommand) {
            case 2: // subnet status info
                procSystemSubNetStatusInfo(recvPacket);
                break;
            default :
                break;
        }
    }

    /**
     * Media callbacks. enableStream receives the send-video and send-audio flags for the local
     * user only.
     */
    public interface TFXSessionCtrlMediaProcDelegate {
        void enableStream(boolean sendVideo, boolean sendAudio);

        void setOriginalVideoSize(int width, int height);
        void procMediaVideoFromMPS(TPacket recvPacket) throws Exception;
        void procMediaAudioFromMPS(TPacket recvPacket) throws Exception;
        void procStreamAudio(TPacket recvPacket) throws Exception;

        float getVrxJitter();

        void changeAudioTransferNetwork(boolean useUdp);

        void startMACAudioStream(byte audioCodec, int samplesPerSec, byte bitsPerSample, byte channels);

        void stopMACAudioStream();

        /**
         * Receives the packet's volume divided by 100.
         */
        void setMACAudioVolume(float mixVolume);

        void setEncodingInfo(EncodingInfo encInfo);

        int readFrameCountAndReset();
        void setAudioOnly(boolean bAudioOnly);

        void shouldReceiveNoUserVoicePlayback(boolean bNoUserVoiceBit);
    }
}
