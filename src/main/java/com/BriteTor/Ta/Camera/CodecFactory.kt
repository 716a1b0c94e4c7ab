/*
 * Scans the platform's regular codec list once, when the object is first used, to pick an H.264
 * encoder that accepts surface input and an H.264 decoder that offers Baseline profile with
 * flexible YUV420 output. In each category the first matching codec in list order wins, and the
 * encoder named OMX.google.h264.encoder is skipped. The chosen pair is exposed through
 * bestCodecPair. If either search finds nothing, the non-null assertions throw during
 * initialization, so the first access to CodecFactory fails.
 */
package com.BriteTor.Ta.Camera

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log

import com.BriteTor.Ta.Extensions.nameTag

object CodecFactory {

    const val kVideoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC

    class CodePair(val encodingCodec: MediaCodecInfo, val decodingCodec: MediaCodecInfo)
    val bestCodecPair: CodePair

    init {
        var videoEncoder: MediaCodecInfo? = null
        var videoDecoder: MediaCodecInfo? = null
        val mediaCodecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val codecInfos = mediaCodecList.codecInfos
        for (codecInfo in codecInfos) {
            // After an encoder has been chosen, later encoders fall through to the else-if branch,
            // where isDecoder rejects them, so they are ignored.
            if (codecInfo.isEncoder && videoEncoder == null) {
                if (codecInfo.name.equals(
                        "OMX.google.h264.encoder",
                        ignoreCase = true
                    )
                ) {
                    continue
                }
                for (type in codecInfo.supportedTypes) {
                    if (type.equals(kVideoMimeType, ignoreCase = true)) {
                        Log.i(
                            nameTag,
                            String.format(
                                "videoEncoder %s type supported: %s",
                                codecInfo.name, type
                            )
                        )
                        val caps = codecInfo.getCapabilitiesForType(kVideoMimeType)
                        // break exits only the color-format loop; the outer loops keep running,
                        // but the null check on videoEncoder stops later codecs from replacing
                        // this one.
                        for (colorFormat in caps.colorFormats) {
                            Log.i(nameTag, "Color supported: $colorFormat")
                            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                                videoEncoder = codecInfo
                                break
                            }
                        }
                    }
                }
            } else if (isDecoder(codecInfo) && videoDecoder == null) {
                for (type in codecInfo.supportedTypes) {
                    if (type.equals(kVideoMimeType, ignoreCase = true)) {
                        Log.i(
                            nameTag,
                            String.format(
                                "videoDecoder %s type supported: %s",
                                codecInfo.name, type
                            )
                        )
                        val capabilities =
                            codecInfo.getCapabilitiesForType(kVideoMimeType)
                        val profileLevels = capabilities.profileLevels
                        // Every Baseline entry in profileLevels repeats the color-format check, so
                        // a decoder is kept as soon as it has one Baseline entry and lists
                        // COLOR_FormatYUV420Flexible.
                        for (profileLevel in profileLevels) {
                            if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) {
                                for (colorFormat in capabilities.colorFormats) {
                                    Log.i(nameTag, "Color supported: $colorFormat")
                                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                                        videoDecoder = codecInfo
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Both searches must have succeeded by this point, or the assertion throws and
        // bestCodecPair is never assigned.
        bestCodecPair = CodePair(videoEncoder!!, videoDecoder!!)
    }

    private fun isDecoder(codecInfo: MediaCodecInfo): Boolean {
        return !codecInfo.isEncoder
    }
}
