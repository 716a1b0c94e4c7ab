package com.BriteTor.Ta;

/**
 * Holds protocol codes and settings shared by the clients and servers. Groups reuse the same small
 * values: 0x01 means different things in FS_, US_, TF_ and TS_. A code only has meaning together
 * with the message type that carries it.
 */
public class T {
    public static final byte AppType_Tw	= 0x00;
    public static final byte AppType_Ti	= 0x01;
    public static final byte AppType_Ta	= 0x02;
    public static final byte AppType_MGS = 0x03;

    /**
     * Set once from TPreset.useOPUS() when T is initialized. Changing the preset afterwards leaves
     * this value unchanged.
     */
    public static final int DTS_SERVER_VERSION = TPreset.useOPUS()?0x00012001:0x00010013;
    public static final int MPS_SERVER_VERSION = 0x00010000;
    public static final int SGS_SERVER_VERSION = 0x00010000;
    public static final int MGS_SERVER_VERSION = 0x00010000;
    public static final int CSS_SERVER_VERSION = 0x00010001;

    public static final int TDTSPORT = 15601; //	    DTS 개방포트
    public static final int TMPSPORT = 15602; // MPS 개방포트
    public static final int TSGSPORT = 15604; // SGS 개방포트
    public static final int TMGSPORT = 15605; // MGS 개방포트
    /**
     * The ports are not in name order. CSS takes 15603, between MPS and SGS.
     */
    public static final int TCSSPORT = 15603; // CSS 개방포트

    /**
     * This is in milliseconds: 10000 ms gives the 10 second period.
     */
    public static final int LIVE_SIGNAL_PERIOD = (10000); // 10초 주기
    public static final int TFCHECKSUM_MODEVALUE = 21734; // 21734

    //kUserTypeXXX
    public static final byte kUserTypeTFX		=(byte)0x01; // Tw kUserTypeTFX				login에서 사용자 종류
    public static final byte kUserTypeDnCtrl		=(byte)0x02; // Ty kUserTypeTFXDnCtrl		login에서 사용자 종류

    public static final byte FS_FILESENDUSER			=(byte)0x01;	// FILEINFO 사용자 요청	(TW->TA)
    public static final byte FS_FILEPREPARE			=(byte)0x02;	// TFXNST_FILEPREPARE	(TA->TW)
    public static final byte FS_RECEIVE_RESULT		=(byte)0x03;	// TFXNST_RECEIVE_RESULT	(TW->TA)
    public static final byte FS_FILE_SEND_REQUEST             =(byte)0x04;	// 파일 송신 요청
    public static final byte FS_FILE_SEND_RESPONSE            =(byte)0x05;	// 파일 송신 응답 MGS->TW
    public static final byte FS_FILEPREPARE_EX             =(byte)0x06;	// TFXNST_FILEPREPARE_EX	(TA->TW)

    public static final byte US_REQUEST_01				=(byte)0x01; // 사용자 관련 요청
    public static final byte US_RESPONSE_01			=(byte)0x02; // 사용자 관련 응답
    public static final byte US_REQUEST_02				=(byte)0x03;
    public static final byte US_RESPONSE_02			    =(byte)0x04;

    /**
     * All VU_ codes share one numbering from 0x00 to 0x10, spread over this block and the VU_SET_
     * block below. A new VU_ code must not reuse any of these values.
     */
    public static final byte VU_REQUEST_USERINFO			=(byte)0x00; // 사용자 정보 요청
    public static final byte VU_REQUEST_VIDEODEVICE			=(byte)0x01; // 비디오 장치 요청
    public static final byte VU_REQUEST_AUDIODEVICE			=(byte)0x02; // 오디오 장치 요청
    public static final byte VU_REQUEST_AUDIOWAVEIN			=(byte)0x03; //Sound 녹음장치
    public static final byte VU_REQUEST_AUDIOVOLUME			=(byte)0x04; //볼륨
    public static final byte VU_RESPONSE_VIDEODEVICE			=(byte)0x05; // 비디오 장치 응답
    public static final byte VU_RESPONSE_AUDIODEVICE			=(byte)0x06; // 오디오 장치 응답
    public static final byte VU_RESPONSE_AUDIOWAVEIN			=(byte)0x07; //Sound 녹음장치
    public static final byte VU_RESPONSE_AUDIOVOLUME			=(byte)0x08; //볼륨

    public static final byte VU_REQUEST_USERIP           	=(byte)0x0E; // Client Host IP
    public static final byte VU_RESPONSE_USERIP            =(byte)0x0F; // Client Host IP

    public static final byte VU_RESPONSE_RESOURCEINFO          =(byte)0x10; // 송신 리소스 정보

    public static final byte TF_SESSION_CLOSE = (byte)0x01; // 세션 종료
    public static final byte TF_SESSION_ACCESS_CLOSE = (byte)0x02; // 세션 접근 불가
    public static final byte TF_SESSION_ACCESS_OPEN = (byte)0x03; // 세션 접근 가능
    public static final byte TF_SESSION_TIME_EXTENTION_ALERT = (byte)0x04;	// 사용시간 연장요청 (Ty->CSS->Tw)
    public static final byte TF_SESSION_TIME_EXTENTION_REQUEST = (byte)0x05;	// 사용시간 연장요청 (Tw->CSS->Ty)
    public static final byte TF_SESSION_TIME_EXTENTION_RESPONSE = (byte)0x06;	// 사용시간 연장응답 (Ty->CSS->Tw)

    /**
     * These fill 0x09 to 0x0D, between VU_RESPONSE_AUDIOVOLUME (0x08) and VU_REQUEST_USERIP
     * (0x0E).
     */
    public static final byte VU_SET_MIC_VOLUME                =(byte)0x09; //MIC 볼륨
    public static final byte VU_SET_SPK_VOLUME                =(byte)0x0A; //SPK 볼륨
    public static final byte VU_SET_AUDIOWAVEIN               =(byte)0x0B; //Wave입력 장치
    public static final byte VU_SET_CAPTURE_VIDEODEVICE       =(byte)0x0C; // 비디오 캡쳐 장치 변경
    public static final byte VU_SET_CAPTURE_AUDIODEVICE       =(byte)0x0D; // 오디오 캡처 장치 변경

    public static final byte TS_PC_START				    =(byte)0x01;
    public static final byte TS_PC_RESET				    =(byte)0x02;
    public static final byte TS_PC_DISABLE			        =(byte)0x03;

    public static final short KU_KICK_FROM_ADMIN			=(short)0x0001;
    public static final short KU_SAME_ID_EXIST			=(short)0x0002;
    public static final short KU_OVER_SESSION_MAX			=(short)0x0003;
    public static final short KU_OVER_USE_TIME			=(short)0x0004;
    public static final short KU_OVER_RC_MAX				=(short)0x0005;
    public static final short KU_SERVER_CLOSED			=(short)0x0006;
    public static final short KU_SERVER_CHECKVERSION    =(short)0x0007;
    public static final short KU_OVER_LICENSE_MAX		=(short)0x0008;

    public static final byte TClientEncoderH264NAL			=(byte)0x01; //Tw, Ta	Normal Mirror
    public static final byte TClientEncoderH264NoneNAL			=(byte)0x02; //Tw, Ta	Mac Mirror Source
    public static final byte TClientEncoderMVIA			=(byte)0x03; //Ta	    VideoChat
    /**
     * Audio encoders start at 0x64 (100), with Speex at 101 and OPUS at 102. This keeps them apart
     * from the video encoder codes 0x01 to 0x04.
     */
    public static final byte TClientEncoderG711			=(byte)0x64;
    public static final byte TClientEncoderMP8 			=(byte)0x04; //Tw	VideoChat
    public static final byte TClientEncoderSpeex			=(byte)101;
    public static final byte TClientEncoderOPUS			=(byte)102;

    public static final byte TAudioTypeG711Mono			=(byte)0x01;
    public static final byte TAudioTypeG711Stereo			=(byte)0x02;
    public static final byte TAudioTypeSpeexMono			=(byte)0x03;
    public static final byte TAudioTypeSpeexStereo 		=(byte)0x04;

    public static final byte AUTH_MODERATOR       			=(byte)0x01;
    public static final byte AUTH_PRESENTER    			=(byte)0x02;

    public static final int  TFVIEW_FITTOALL				=(int)(-1);// 출력 스크린에 맞추어 (Stretch, 늘림)
    public static final int  TFVIEW_FITTOWIDTH				=(int)(-2);// 출력 스크린 너비에 맞추어 (너비 기준, 축소 혹은 확대)
    public static final int  TFVIEW_FITTOHEIGHT				=(int)(-3);// 출력 스크린 높이에 맞추어 (높이 기준, 축소 혹은 확대)

    public static final byte  TVideoTypeH264FixedHigh			=(byte)0x01;// 고정 I프레임 속도
    public static final byte  TVideoTypeH264VariableHigh		=(byte)0x02;// 가변 I프레임 속도
    public static final byte  TVideoTypeH264FixedLow			=(byte)0x03;// 고정 I프레임 속도(속도향상용)
    public static final byte  TVideoTypeH264MobileFixedHigh	=(byte)0x04;//저장용

    /**
     * The values are not consecutive, and 0x02 and 0x04 are not defined here. Compare against the
     * named constants, never against a numeric range.
     */
    public static final byte MDCR_USERCAM              =(byte)0x01; // 직접 사용자가 직접 비디오를 바꿈
    public static final byte MDCR_USERCAM_PLAY         =(byte)0x05; // 직접 사용자가 비디오를 재생함
    public static final byte MDCR_MAC_SCREEN_SHARE     =(byte)0x03; // 맥 화면 공유
    public static final byte MDCR_MAC_PLAY             =(byte)0x06; // 맥 화면전자칠판 재생


    /**
     * WhiteBoard Permission Bitmask
     */
    public static final long USERFUNC_CONTROL		= (1<<0);
    public static final long USERFUNC_VIDEO			= (1<<1);
    public static final long USERFUNC_AUDIO			= (1<<2);	// Audio Output
    public static final long USERFUNC_DOC			= (1<<3);
    public static final long USERFUNC_MAC			= (1<<4);
    public static final long USERFUNC_SCRSHARE		= (1<<5);

    public static final long USERFUNC_CHAT          = (1<<6);	// Chatting

    public static final long USERFUNC_REC			= (1<<7);	// REC Use
    public static final long USERFUNC_SCRCAP		= (1<<8);	// Screen Capture

    public static final long USERFUNC_PRINT			= (1<<9);	// Print

    public static final long USERFUNC_FILE			= (1<<10);  // 파일 전송
    /**
     * Each shift is done in int and then widened to long. A flag at bit 31 or higher needs 1L:
     * 1<<31 sign-extends to a negative long, and 1<<32 equals 1.
     */
    public static final long USERFUNC_DIGISONIC		= (1<<27);
    public static final long  USERFUNC_VRMODE			= (1<<26);	// VRMODE Use

    /**
     * (1<<28)-1 = 0x0FFFFFFF sets bits 0 through 27. That covers every flag above, plus the
     * unassigned bits 11 to 25. A flag at bit 28 or higher would fall outside it.
     */
    public static final long USERFUNC_ALLUSE		= ((1<<28)-1);


    // kCallTypeXXX --- 호출 할 사용자구분
    public static final byte kCallTypeVA		=(byte)0x00;// 음성통신
    public static final byte kCallTypeModerator	=(byte)0x01;//	발표자, 관리자공통
    public static final byte kCallTypePresenter	=(byte)0x02;
    /**
     * Value 0x03 is skipped, so after kCallTypeVA (0) the values are 1, 2 and 4.
     */
    public static final byte kCallTypeDraw		=(byte)0x04;//	Only HandsUp

    // VA 음성채팅 상태변경
    public static final int VA_OFF  = 0x00;    // 마이크 닫음
    public static final int VA_ON   = 0x01;    // 마이크 개방
    /**
     * 0xC8 (200) lies outside the 0x00 to 0x06 range of the other VA states.
     */
    public static final int VA_ON_WITH_PROPERTY = 0xC8;    // 마이크 개방 (DATA)
    public static final int VA_1ST_LOCK = 0x02;    // 1차 마이크 잠금
    public static final int VA_2ND_LOCK = 0x03;    // 2차 마이크 잠금
    public static final int VA_1ST_UNLOCK = 0x04;    // 1차 마이크 해제
    public static final int VA_2ND_UNLOCK = 0x05;    // 2차 마이크 해제
    public static final int VA_3RD_LOCK = 0x06;    // 3차 마이크 잠금 (For Channel)

}
