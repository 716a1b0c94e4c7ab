/*
 * Holds the app's audio and video settings as static state: fixed constants for audio timing,
 * sample rates, Speex modes and named camera resolutions, plus mutable encoder and preview values
 * that other code reads through static getters. loadPreset fills the OPUS flag and the encoder
 * width, height, bitrate and frame rate from Android resources. setPreviewSize picks preview
 * dimensions for a named quality mode. Both fall back to hard-coded defaults when a resource is
 * absent. The setters and setEncodingParams overwrite these same fields in place, so the last call
 * wins for every reader.
 */
package com.BriteTor.Ta;

import android.content.Context;
import android.content.res.Resources;
import android.util.Size;

public class TPreset {
	private static final String TAG = "TPreset";
	
	// AudioTimer Callback thread
	public static final int TF_AUDIO_SAMPLETIME = 20;
	public static final int SILENT_AUDIO_DECISION_MIN_VALUE = 50;
    public static final int SILENT_AUDIO_DECISION_COUNT = 6;
	public static final int SILENT_AUDIO_KEEP_COUNT = 3;
	public static final int SILENT_AUDIO_CONTINUE_COUNT = 8;

	// Audio Stream type
	// WARNING ***************
	// DON'T CHANGE THIS VALUE : CallBack type
	public static final int STREAM_TYPE = 0; // AudioManager.STREAM_VOICE_CALL
	public static final int STREAM_BLUETOOTH_SCO = 6; //  AudioManager.STREAM_BLUETOOTH_SCO;
    public static final boolean ENABLE_CAPTURE_AUDIO_DUMP = false;

	// AudioTrack
	public static final int TF_PRESET_AUDIO_SAMPLEREATE = 16000;
    public static final int TF_PRESET_NEW_AUDIO_CHANNEL = 2;
    public static final int TF_PRESET_AUDIO_CHANNEL = 1; // MONO
	public static final int TF_PRESET_AUDIO_BITRATE = 16;
    public static final int TF_PRESET_MIC_SAMPLEREATE = 8000;
	
	// Camera
	public static final String CAMERA_HD = "HD";
	public static final String CAMERA_FHD = "FHD";
	public static final String CAMERA_SD = "SD";
	public static final String CAMERA_CIF = "CIF";
	
	public static final int CAMERA_HD_WIDTH = 1280;
	public static final int CAMERA_HD_HEIGHT = 720;
	public static final int CAMERA_FHD_WIDTH = 1920;
	public static final int CAMERA_FHD_HEIGHT = 1080;
	public static final int CAMERA_SD_WIDTH = 640;
	public static final int CAMERA_SD_HEIGHT = 480;
	public static final int CAMERA_CIF_WIDTH = 320;
	public static final int CAMERA_CIF_HEIGHT = 240;	
	
	/**
	 * The preview size starts at 640x360 and changes only through setPreviewSize; it is kept apart
	 * from the encoder size below.
	 */
	public static int cameraPreviewHeight = 360;
	public static int cameraPreviewWidth = 640;
	
	// Speex
	public static final int USE_SPEEX_NB = 1;
	public static final int USE_SPEEX_WB = 2;	
	public static final int USE_SPEEX_UWB = 3; 
	public static final int TF_AUDIO_BLOCK_LENGTH = 320;	
	
	/****** Encoder Start - Speex *******/
	public static final int TF_SPEEX_MODE = 2; // wb
	public static final int TF_SPEEX_SAMPLEPERSEC = 16000;
	
	/****** Decoder Start - Speex *******/
    public static final int AUDIOPLAY_SAMPLERATE_16K = 16000;
	
	public static final boolean USE_VIDEO_FRAME_DATA = true;
	
	private static boolean useOPUS_ = false;

	public static boolean useOPUS() {
		return useOPUS_;
	}
	
	private static int videoEncodeWidth_ = 640;
	private static int videoEncodeHeight_ = 480;
	private static int videoEncodeBitrate_ = 204800; // 200kb
	private static int videoEncodeFrameRate_ = 15;	
	private static final int videoEncodeWidthForAvatar_ = 640;
	private static final int videoEncodeHeightForAvatar_ = 480;
	/**
	 * Built once from the initial 640x480 encoder size. setEncodingParams and loadPreset change
	 * the width and height fields but not this object, so it changes only through
	 * setVideoEncodeMaxSize.
	 */
	private static Size videoEncodeMaxSize = new Size(videoEncodeWidth_, 
			videoEncodeHeight_);
	private static int videoEncodeKeyInterval_ = 2;
	private static boolean videoEncodeEnableMirror_ = true;
		
	public static int videoEncodeWidth()  { return videoEncodeWidth_; }
	public static int videoEncodeHeight() { return videoEncodeHeight_; }
	public static int videoEncodeBitrate() { return videoEncodeBitrate_; }
	public static int videoEncodeFrameRate() { return videoEncodeFrameRate_; }
	public static void setVideoEncodeFrameRate( int value ) {
		videoEncodeFrameRate_ = value;
	}
	
	public static void setVideoEncodeMaxSize( int width, int height ) {
		videoEncodeMaxSize = new Size( width, height );
	}
	
	public static void setVideoEncodeBitrate( int value ) {
		videoEncodeBitrate_ = value;
	}

	public static Size getVideoEncodeMaxSize() { 
		return videoEncodeMaxSize; 
	}
	
	public static int videoEncodeKeyInterval() { return videoEncodeKeyInterval_; }
	public static boolean videoEncodeEnableMirror() { return videoEncodeEnableMirror_; }	
		
	public static int videoEncodeWidthForAvatar() { return videoEncodeWidthForAvatar_; }
	public static int videoEncodeHeightForAvatar() { return videoEncodeHeightForAvatar_; }
	
	// Scales the 640-wide base bitrate by the squared width ratio
	public static int calculateVideoBitrate( int captureWidth ) {
		// The bitrate grows with the square of the width. For 1280 the ratio is 0.5, so 204800 /
		// 0.25 = 819200; for 320 the ratio is 2, so 204800 / 4 = 51200. A width of 0 makes the
		// ratio infinite and the result 0.
		double dvs = 640.0 / (double)(captureWidth);
		return (int)((double)204800 / (dvs * dvs));
	}
	
	/**
	 * Replaces the encoder width, height, bitrate and frame rate together, and encodeSize must be
	 * non-null; the key interval, the mirror flag and the max size are left unchanged.
	 */
	public static void setEncodingParams( Size encodeSize, int bitrate, int frameRate ) {		
		videoEncodeWidth_ = encodeSize.getWidth();
		videoEncodeHeight_ = encodeSize.getHeight();
		videoEncodeBitrate_ = bitrate;
		videoEncodeFrameRate_ = frameRate;
	}
	
	private static boolean getBoolean( Resources resource, int resId,
			boolean defaultValue ) {
		// Only a missing resource id maps to the default; any other exception from the lookup
		// still propagates.
		try {
			return resource.getBoolean(resId);
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}
	}

	public static void setPreviewSize( Context context, String mode ) {
		Resources resources = context.getResources();
		
		// Each mode reads its own width and height resources and falls back to 640x480 if they are
		// missing. An unrecognised mode leaves the preview size unchanged, and a null mode throws
		// NullPointerException from the string switch.
		switch(mode) {
			case CAMERA_SD:
				cameraPreviewWidth = getInteger(resources, R.integer.sd_video_encode_width, 640);
				cameraPreviewHeight = getInteger(resources, R.integer.sd_video_encode_height, 480);
				break;		
			case CAMERA_HD:			
				cameraPreviewWidth = getInteger(resources, R.integer.hd_video_encode_width, 640);
				cameraPreviewHeight = getInteger(resources, R.integer.hd_video_encode_height, 480);
				break;			
			case CAMERA_FHD:
				cameraPreviewWidth = getInteger(resources, R.integer.fhd_video_encode_width, 640);
				cameraPreviewHeight = getInteger(resources, R.integer.fhd_video_encode_height, 480);
				break;
				
			case CAMERA_CIF:
				cameraPreviewWidth = getInteger(resources, R.integer.cif_video_encode_width, 640);
				cameraPreviewHeight = getInteger(resources, R.integer.cif_video_encode_height, 480);
				break;					
		}		
	}
		
	private static int getInteger(Resources resource, int resId,
			int defaultValue) {
		try {
			return resource.getInteger(resId);
		} catch (Resources.NotFoundException e) {
			return defaultValue;
		}		
	}

	/**
	 * Always uses the SD resource set, whatever preview mode is chosen later. Its bitrate fallback
	 * is 307200, not the field's initial 204800.
	 */
	public static void loadPreset( Context context ) {
		Resources resources = context.getResources();				
		useOPUS_ = getBoolean(resources, R.bool.use_opus, false);

		videoEncodeWidth_ = getInteger(resources, R.integer.sd_video_encode_width, 640);
		videoEncodeHeight_ = getInteger(resources, R.integer.sd_video_encode_height, 480);		
		videoEncodeBitrate_ = getInteger(resources, R.integer.sd_video_encode_bitrate, 307200);
		videoEncodeFrameRate_ = getInteger(resources, R.integer.sd_video_encode_framerate, 15);
	}

    /**
     * Sets the value returned by videoEncodeKeyInterval, with no range check.
     */
    public static void setIDRPeriod(int period) {
		videoEncodeKeyInterval_ = period;
	}

}
