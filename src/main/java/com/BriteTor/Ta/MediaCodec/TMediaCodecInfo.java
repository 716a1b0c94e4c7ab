/*
 * Wraps one chosen MediaCodec codec with its MIME type, its MediaCodecInfo.CodecCapabilities color
 * format and a separate pixel-layout code drawn from the I420, YV12, NV12 and NV21 constants
 * below. The constructors only assign fields, so the overload a caller picks decides which fields
 * keep their defaults. describe turns the record into a log line, isPlanar and isSemiPlanar
 * classify the color format, and revertedPixel compares a camera ImageFormat with the layout code.
 */
package com.BriteTor.Ta.MediaCodec;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import com.BriteTor.Ta.Camera.FormatVideoEncoder;

public class TMediaCodecInfo {

    private static final String TAG  = "Ta.MediaCodec";

    public MediaCodecInfo mMediaCodecInfo;
    public int mColorFormat;
    public String mMimeType;

    /**
     * Layout code that revertedPixel compares with the constants below; it uses a different number
     * space from mColorFormat.
     */
    public int pixelFormat_;

    public static final int I420 = 1;
    public static final int YV12 = 2;
    public static final int NV12 = 3;
    public static final int NV21 = 4;


    public int mMSColorFormat;
    public FormatVideoEncoder mFormatVideoEncoder;

    /**
     * Leaves mColorFormat at 0, so isPlanar and isSemiPlanar both return false for such a record.
     */
    public TMediaCodecInfo(MediaCodecInfo mediaCodecInfo, String mimeType, int pixelFormat) {
        mMediaCodecInfo = mediaCodecInfo;
        mMimeType = mimeType;
        pixelFormat_ = pixelFormat;
    }
    public TMediaCodecInfo(MediaCodecInfo mediaCodecInfo, String mimeType, int colorFormat, int pixelFormat) {
        mMediaCodecInfo = mediaCodecInfo;
        mMimeType = mimeType;
        mColorFormat = colorFormat;
        pixelFormat_ = pixelFormat;
    }
    public TMediaCodecInfo(MediaCodecInfo mediaCodecInfo, String mimeType, int colorFormat, int MSformat, int pixelFormat) {
        mMediaCodecInfo = mediaCodecInfo;
        mMimeType = mimeType;
        mColorFormat = colorFormat;
        mMSColorFormat = MSformat;
        pixelFormat_ = pixelFormat;
    }
    public TMediaCodecInfo(MediaCodecInfo mediaCodecInfo, String mimeType, int colorFormat, int pixelFormat, FormatVideoEncoder formatVideoEncoder) {
        mMediaCodecInfo = mediaCodecInfo;
        mMimeType = mimeType;
        mColorFormat = colorFormat;
        pixelFormat_ = pixelFormat;
        mFormatVideoEncoder = formatVideoEncoder;
    }
    public String describe() {
        String MIMEType = mMimeType;
        String CodecName = mMediaCodecInfo.getName();
        String ColorFormat = CodecCapabilitiesReader.colorFormatToString(mColorFormat);
        String pixelFormat = " pixelFormat : " + pixelFormat_;

        return (" MIME Type : " + MIMEType
                + " Codec Name : " + CodecName
                + " Color Format : " + ColorFormat
                + pixelFormat);
    }
    public boolean isPlanar() {
        return mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
    }
    public boolean isSemiPlanar() {
        return mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * True when the camera frame's chroma order is swapped relative to the target layout:
     * ImageFormat.NV21 into NV12, or ImageFormat.YV12 into I420. NV21 with an I420 target gives
     * false.
     */
    public boolean revertedPixel(int bitmapColorFormat) {
        if (bitmapColorFormat == ImageFormat.NV21 && pixelFormat_ == NV12) {
            return true;
        }
        if (bitmapColorFormat == ImageFormat.YV12 && pixelFormat_ == I420) {
            return true;
        }

        return false;
    }

}
