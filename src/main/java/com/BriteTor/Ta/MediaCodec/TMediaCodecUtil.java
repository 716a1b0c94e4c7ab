/*
 * Static helpers for classifying a MediaCodec color format as planar or semi-planar and for a
 * per-device codec-config switch.
 */
package com.BriteTor.Ta.MediaCodec;

import android.media.MediaCodecInfo;
import android.os.Build;

public class TMediaCodecUtil {
    /**
     * @param colorFormat See {@link android.media.MediaCodecInfo.CodecCapabilities}.
     * @return True if the format is a semi-planar YUV format.
     */
    public static boolean isSemiPlanarYUV(int colorFormat) {
        // Any value not listed throws, so callers must pass one of these six;
        // COLOR_QCOM_FormatYUV420SemiPlanar, accepted by the manager's recognized list, is not
        // among them.
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return false;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case 2141391876:
                return true;

            default:
                throw new RuntimeException("unknown format " + colorFormat);
        }
    }

    /**
     * True only for three exact model strings, compared ignoring case; every other device gets
     * false.
     */
    public static boolean useInbandCSD0() {
        if (Build.MODEL.compareToIgnoreCase("SHW-M480W") == 0)
            return true;
        if (Build.MODEL.compareToIgnoreCase("SHW-M480S") == 0)
            return true;
        if (Build.MODEL.compareToIgnoreCase("SHW-M480K") == 0)
            return true;

        return false;
    }
}
