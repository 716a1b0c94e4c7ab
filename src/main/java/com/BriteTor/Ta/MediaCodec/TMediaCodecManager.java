/*
 * Picks, once per process, the H.264 ("video/avc") codecs the app uses: a general encoder, an
 * encoder for UVC input and a baseline-profile decoder. Each is wrapped in a TMediaCodecInfo, or
 * left null when the device offers no match. The first getInstance call loads the holder class,
 * whose initializer runs the private constructor; that sets formatVideoEncoder, then runs the
 * three selectors and stores their results in final fields. Each selector walks the platform codec
 * list and takes the first codec, and the first color format in that codec's own order, that
 * passes its filters. showAllMediaCodec and getMediaCodecs are standalone scans.
 */
package com.BriteTor.Ta.MediaCodec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;

import com.BriteTor.Ta.Camera.FormatVideoEncoder;
import com.BriteTor.Ta.Utils.Logout;

import java.util.ArrayList;

/**
 * MediaCodec 관련 데이터 관리 Singleton Class
 */
public class TMediaCodecManager {

    private final static String tag = "TMediaCodecManager";

    /**
     * Every selector matches against this MIME; getMediaCodecs and showAllMediaCodec take theirs
     * as a parameter instead.
     */
    private static final String cVideoCodecMime = "video/avc";

    /**
     * Starts as YUV420Dynamical; the first prepareBestEncoder run overwrites it with the concrete
     * format it picks, so later runs reuse that choice instead of probing again.
     */
    private FormatVideoEncoder formatVideoEncoder;

    /**
     * Only these values count in isRecognizedViewFormat, so the UVC encoder is accepted solely for
     * a semi-planar format; their order here has no effect because selectColorFormat follows the
     * codec's own list.
     */
    protected static int[] recognizedFormats;
    static {
        recognizedFormats = new int[] {
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,            // 21
                MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,       // 2141391872
        };
    }

    /**
     * Assigned once in the constructor; each is null when its selector found no match, so readers
     * must check before use.
     */
    public final TMediaCodecInfo bestEncoderInfo;
    public final TMediaCodecInfo bestDecoderInfo;
    public final TMediaCodecInfo bestUVCEncoderInfo;

    /**
     * The holder class is initialized on first access, which the JVM performs once and
     * thread-safely, so the codec scan in the constructor runs during the first call to this
     * method.
     */
    public static TMediaCodecManager getInstance() {
        return TMediaCodecManagerHolder.instance;
    }

    /**
     * The three return values are dropped, so the final best* fields are not refreshed; on a first
     * call, getInstance itself runs the constructor's scan before these repeat it.
     */
    public static void prepareBestCodecInfo() {
        TMediaCodecManager.getInstance().prepareBestEncoder();
        TMediaCodecManager.getInstance().prepareBestEncoderForUVC();
        TMediaCodecManager.getInstance().prepareBestDecoder();
    }

    /**
     * Logs one line per profile-level and color-format pair of every codec that matches the
     * direction and MIME exactly, so a codec with 3 profile levels and 4 color formats logs 12
     * lines. An exception ends the scan early, but the closing lines are still logged.
     */
    public static void showAllMediaCodec(String mimeType, final boolean encoder) {

        Logout.d(tag, "Start MediaCodec [cVideoCodecMime : " + mimeType + " encoder : " + (encoder ? "yes" : "no"));
        Logout.d(tag, "============================================================");

        try {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);

                if (encoder != mediaCodecInfo.isEncoder())
                    continue;

                for (String supportType : mediaCodecInfo.getSupportedTypes()) {

                    // compareTo equal to 0 is a case-sensitive exact match, unlike the
                    // equalsIgnoreCase checks in the selectors.
                    if (supportType.compareTo(mimeType) == 0) {

                        MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(supportType);
                        for (CodecProfileLevel codecProfileLevel : codecCapabilities.profileLevels) {
                            for (int colorFormat : codecCapabilities.colorFormats ) {
                                Logout.d(tag, "  - Codec: Found " + mediaCodecInfo.getName() + " // " + supportType + " // profile: " + codecProfileLevel.profile + " // level:" + codecProfileLevel.level + " // colorFormat : " + CodecCapabilitiesReader.colorFormatToString(colorFormat));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logout.d(tag, "============================================================");
        Logout.d(tag, "Finish MediaCodec");
    }

    /**
     * formatVideoEncoder must be set before prepareBestEncoder runs, because that method reads it
     * to decide whether to probe color formats.
     */
    private TMediaCodecManager() {
        formatVideoEncoder = FormatVideoEncoder.YUV420Dynamical;

        bestEncoderInfo = prepareBestEncoder();
        bestUVCEncoderInfo = prepareBestEncoderForUVC();
        bestDecoderInfo = prepareBestDecoder();
    }

    private static class TMediaCodecManagerHolder {
        static final TMediaCodecManager instance = new TMediaCodecManager();
    }

    /**
     * Returns true on the first color format that is any of six YUV420 variants; an empty list or
     * an exception while reading the capabilities gives false.
     */
    private boolean hasSupportedColorFormat(CodecCapabilities caps) {
        try {
            for (int i = 0; i < caps.colorFormats.length; i++) {
                if (caps.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420Planar) {
                    return true;
                } else if (caps.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                    return true;
                } else if (caps.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    return true;
                } else if (caps.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                    return true;
                } else if (caps.colorFormats[i] == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                    return true;
                } else if (caps.colorFormats[i] == CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Collects, in platform list order, codecs of the given direction whose exact MIME support
     * lists videoProfile at any level and which have a color format accepted by
     * hasSupportedColorFormat. An exception mid-scan is printed, and the codecs gathered so far
     * are still returned, possibly as an empty list.
     */
    public ArrayList<MediaCodecInfo> getMediaCodecs(String cMime, int videoProfile, final boolean encoder) {

        ArrayList<MediaCodecInfo> mediaCodecs = new ArrayList<>();

        try {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);

                if (encoder != mediaCodecInfo.isEncoder())
                    continue;

                for (String supportType : mediaCodecInfo.getSupportedTypes()) {

                    if (supportType.compareTo(cMime) == 0) {

                        MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(supportType);
                        for (CodecProfileLevel codecProfileLevel : codecCapabilities.profileLevels) {
                            if (videoProfile == codecProfileLevel.profile) {
                                if (hasSupportedColorFormat(codecCapabilities)) {
                                    mediaCodecs.add(mediaCodecInfo);
                                }
                                // Stops at the first profile-level entry with the wanted profile,
                                // so a codec listing that profile at several levels is checked and
                                // added at most once for this MIME.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mediaCodecs;
    }

    /**
     * Returns the first encoder, in platform list order, that supports the MIME ignoring case and
     * has a color format from recognizedFormats; it is tagged with the NV12 layout and the extra
     * format value 9. Returns null when none qualifies. Unlike chooseVideoEncoder, it does not
     * skip any codec by name.
     */
    private TMediaCodecInfo prepareBestEncoderForUVC() {
        TMediaCodecInfo mediaCodecInfo = null;

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo mediaCodecInfo1 = MediaCodecList.getCodecInfoAt(i);

            if (!mediaCodecInfo1.isEncoder())
                continue;

            String[] types = mediaCodecInfo1.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {

                if (types[j].equalsIgnoreCase(cVideoCodecMime)) {

                    int colorFormat = selectColorFormat(mediaCodecInfo1);
                    // selectColorFormat returns 0 when nothing matched, so only a positive value
                    // accepts the codec.
                    if (colorFormat > 0) {
                        mediaCodecInfo = new TMediaCodecInfo(mediaCodecInfo1, cVideoCodecMime, colorFormat, 9, TMediaCodecInfo.NV12);
                        return mediaCodecInfo;
                    }
                }
            }
        }

        return null;
    }
    /**
     * Walks the codec's color formats in the codec's own order and returns the first one in
     * recognizedFormats; for a list of [planar, 21, 2141391872] that is 21. Returns 0, after
     * logging, when none matches or when reading capabilities throws, since the exception is
     * swallowed.
     */
    protected static int selectColorFormat(MediaCodecInfo codecInfo) {

        MediaCodecInfo.CodecCapabilities capabilities;
        int selectedColorFormat = 0;
        try {
            capabilities = codecInfo.getCapabilitiesForType(cVideoCodecMime);
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int colorFormat = capabilities.colorFormats[i];

                if (isRecognizedViewFormat(colorFormat)) {
                    selectedColorFormat = colorFormat;
                    break;
                }
            }
        } catch (Exception e) {}

        if (selectedColorFormat == 0)
            Logout.e(tag, "couldn't find a good color format for " + codecInfo.getName() + " / " + cVideoCodecMime);

        return selectedColorFormat;
    }
    private static boolean isRecognizedViewFormat(int colorFormat) {
        for (int i = 0; i < recognizedFormats.length; i++) {
            if (recognizedFormats[i] == colorFormat)
                return true;
        }
        return false;
    }
    /**
     * Finds the encoder through chooseVideoEncoder, resolves the dynamic format once, then maps
     * the format to a TMediaCodecInfo: the two planar formats get the I420 layout and the two
     * semi-planar formats get NV12.
     */
    private TMediaCodecInfo prepareBestEncoder() {
        MediaCodecInfo videoEncoder = chooseVideoEncoder();
        if (videoEncoder == null) {
            Logout.e(tag, "No suitable video encoder found");
            return null;
        }
        // chooseColorDynamically takes the first of its three formats in the codec's list order,
        // so an encoder picked for planar support can still end up YUV420SEMIPLANAR if it lists
        // that format first.
        if (formatVideoEncoder == FormatVideoEncoder.YUV420Dynamical) {
            formatVideoEncoder = chooseColorDynamically(videoEncoder);

            if (formatVideoEncoder == null) {
                Logout.e(tag, "YUV420 dynamical choose failed");
                return null;
            }
        }

        // An enum value without a case here falls through to the error log and null below.
        switch (formatVideoEncoder) {
            case YUV420PLANAR:
                return new TMediaCodecInfo(videoEncoder, cVideoCodecMime, formatVideoEncoder.getFormatCodec(), TMediaCodecInfo.I420, FormatVideoEncoder.YUV420PLANAR);
            case YUV420PACKEDPLANAR:
                return new TMediaCodecInfo(videoEncoder, cVideoCodecMime, formatVideoEncoder.getFormatCodec(), TMediaCodecInfo.I420, FormatVideoEncoder.YUV420PACKEDPLANAR);
            case YUV420SEMIPLANAR:
                return new TMediaCodecInfo(videoEncoder, cVideoCodecMime, formatVideoEncoder.getFormatCodec(), TMediaCodecInfo.NV12, FormatVideoEncoder.YUV420SEMIPLANAR);
            case YUV420PACKEDSEMIPLANAR:
                return new TMediaCodecInfo(videoEncoder, cVideoCodecMime, formatVideoEncoder.getFormatCodec(), TMediaCodecInfo.NV12, FormatVideoEncoder.YUV420PACKEDSEMIPLANAR);
        }


        Logout.e(tag, "FormatVideoEncoder not defined");
        return null;
    }
    /**
     * Scans baseline-profile H.264 decoders from getMediaCodecs and returns the first codec and
     * color format, in list order, that matches one of six YUV420 variants. Returns null when no
     * decoder qualifies or when an exception occurs.
     */
    private TMediaCodecInfo prepareBestDecoder() {

        ArrayList<MediaCodecInfo> mediaCodecs = getMediaCodecs(cVideoCodecMime, CodecProfileLevel.AVCProfileBaseline, false);
        if (mediaCodecs.size() == 0) {
            Logout.w(tag, "Best decoder prepare fail.");
            return null;
        }

        try {
            for (MediaCodecInfo mediaCodecInfo : mediaCodecs) {
                MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(cVideoCodecMime);
                for (int i = 0 ; i < codecCapabilities.colorFormats.length ; i++) {
                    if (codecCapabilities.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420Planar) {
                        TMediaCodecInfo bestDecoderInfo = new TMediaCodecInfo(mediaCodecInfo, cVideoCodecMime, codecCapabilities.colorFormats[i]);
                        return bestDecoderInfo;
                    } else if (codecCapabilities.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        // continue moves to the next color format of the same codec, not to the
                        // next codec, so this decoder is skipped only for plain semi-planar and
                        // can still be chosen through a later format in its list.
                        if (mediaCodecInfo.getName().equalsIgnoreCase("OMX.Intel.VideoDecoder.AVC"))
                            continue;
                        TMediaCodecInfo bestDecoderInfo = new TMediaCodecInfo(mediaCodecInfo, cVideoCodecMime, codecCapabilities.colorFormats[i]);
                        return bestDecoderInfo;
                    } else if (codecCapabilities.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                        TMediaCodecInfo bestDecoderInfo = new TMediaCodecInfo(mediaCodecInfo, cVideoCodecMime, codecCapabilities.colorFormats[i]);
                        return bestDecoderInfo;
                    } else if (codecCapabilities.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                        TMediaCodecInfo bestDecoderInfo = new TMediaCodecInfo(mediaCodecInfo, cVideoCodecMime, codecCapabilities.colorFormats[i]);
                        return bestDecoderInfo;
                    } else if (codecCapabilities.colorFormats[i] == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                        TMediaCodecInfo bestDecoderInfo = new TMediaCodecInfo(mediaCodecInfo, cVideoCodecMime, codecCapabilities.colorFormats[i]);
                        return bestDecoderInfo;
                    } else if (codecCapabilities.colorFormats[i] == CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar) {
                        TMediaCodecInfo bestDecoderInfo = new TMediaCodecInfo(mediaCodecInfo, cVideoCodecMime, codecCapabilities.colorFormats[i]);
                        return bestDecoderInfo;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the ALL_CODECS list rather than the index-based scans elsewhere and skips the named
     * software encoder. It logs each color format it inspects and returns the first encoder whose
     * H.264 capabilities include the YUV420PLANAR codec value, or null if none does. Exceptions
     * are not caught here.
     */
    private MediaCodecInfo chooseVideoEncoder() {

        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        android.media.MediaCodecInfo[] mediaCodecInfos = mcl.getCodecInfos();

        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (mediaCodecInfo.isEncoder()) {
                if (mediaCodecInfo.getName().equalsIgnoreCase("OMX.google.h264.encoder"))
                    continue;

                String[] types = mediaCodecInfo.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(cVideoCodecMime)) {
                        Logout.i(tag, String.format("videoEncoder %s type supported: %s", mediaCodecInfo.getName(), type));
                        MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(cVideoCodecMime);
                        for (int color : codecCapabilities.colorFormats) {
                            Logout.i(tag, "Color supported: " + color);
                            if (color == FormatVideoEncoder.YUV420PLANAR.getFormatCodec()) {
                                return mediaCodecInfo;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Preference follows the codec's own list order, not a fixed priority; packed semi-planar is
     * never returned here, and null means none of the three formats was listed.
     */
    private FormatVideoEncoder chooseColorDynamically(MediaCodecInfo mediaCodecInfo) {
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(cVideoCodecMime);
        for (int color : capabilities.colorFormats) {
            if (color == FormatVideoEncoder.YUV420PLANAR.getFormatCodec()) {
                return FormatVideoEncoder.YUV420PLANAR;
            } else if (color == FormatVideoEncoder.YUV420SEMIPLANAR.getFormatCodec()) {
                return FormatVideoEncoder.YUV420SEMIPLANAR;
            } else if (color == FormatVideoEncoder.YUV420PACKEDPLANAR.getFormatCodec()) {
                return FormatVideoEncoder.YUV420PACKEDPLANAR;
            }
        }
        return null;
    }
}
