/*
 * Defines the numeric message codes the program uses as public constants. The first group is typed
 * short and the rest are int. Every value in the class is distinct, so a short code can be
 * compared with an int code without colliding, because a short widens to an int with the same
 * value.
 */
package com.BriteTor.Ta;

public final class Msg {
    /**
     * The short codes in this first run lie between 0x01 and 0x1A, which is 1 to 26 in decimal,
     * and they are not listed in numeric order. For example, this one, 0x13, is 19 and falls
     * between 0x12 and 0x14 below.
     */
    public static final short HM_TOAST_MESSAGE = 0x13;
    public static final short kMessageShowLoginActivityWithReasonMessage = 0x01;
    public static final short kShowMessageBox = 0x02;
    public static final short kShowStatInfoMessage = 0x06;
    public static final short kShowTurnOnOffCameraDialog = 0x0B;
    public static final short kShowCameraChangedDialog = 0x0C;
    public static final short kShowUSBCameraControlDialog = 0x0D;
    public static final short kShowCameraChangingDialog = 0x0E;
    public static final short kShowInitializingDialog = 0x0F;
    public static final short kRefreshUserList = 0x12;
    public static final short HM_SHOW_DRAW_MENU = 0x14;
    public static final short kMessageResetDocList = 0x15;
    public static final short kMessageResetDocListAndRefresh = 0x16;
    public static final short kChangeVideoFrameModeMessage = 0x17;
    public static final short kDrawPermissionChanged = 0x18;
    public static final short kMessageResetDocListByBreakoutClosed = 0x19;
    public static final short kShowCallPermissionDialogMessage = 0x1A;
    /**
     * This one is declared out of sequence: 0x04 belongs to the low range above, not to the 0x23
     * to 0x31 (35 to 49) block that follows. Within that block, 0x29 is not used.
     */
    public static final short kChangeEnableChatMessage = 0x04;
    public static final short HM_DELETE_CONTENT = 0x23;
    public static final short HM_CONTENTFILE_OPEN_AND_SHOW = 0x24;
    public static final short HM_OPEN_CONTENT = 0x25;
    public static final short HM_CLOSE_CONTENT = 0x26;
    public static final short HM_REFRESH_OPEN_CONTENT = 0x27;
    public static final short HM_RECEIVE_CHAT_MESSAGE = 0x28;
    public static final short HM_CHANGE_MIC_MUTE = 0x2A;
    public static final short HM_MPS_VIDEO_START_OR_STOP = 0x2B;
    public static final short HM_CONTENT_INFO_UPDATE = 0x2C;
    public static final short HM_DISCONNECTED_BY_ADMIN = 0x2D;
    public static final short NOTI_END_TIME_CHECK_START_REQUEST = 0x2E;
    public static final short NOTI_REMAIN_TIME_REVICE = 0x2F;
    public static final short HM_CHANGE_SHARE_ALLOW = 0x30;
    public static final short HM_DISCONNECTED_BY_ME = 0x31;
    /**
     * The int codes written with eight hex digits are plain decimal values in blocks: 0xFA1 and
     * 0xFA2 are 4001 and 4002, 0xBB8 and 0xBB9 are 3000 and 3001, and 0x3E8 to 0x3EA are 1000 to
     * 1002.
     */
    public static final int kMessageCameraStart = 0x00000FA1;
    public static final int kMessageCameraClose = 0x00000FA2;
    public static final int kStartPaintMassage = 0x00000BB8;
    public static final int kDeleteContents = 0x00000BB9;
    public static final int kMessageUserJoin = 0x000003E8;
    public static final int kMessageUserLeave = 0x000003E9;
    public static final int kMessageInitializeUserVAEnvironment = 0x000003EA;
    public static final int kMessageResetLayout = 0x0000005A;
    /**
     * Codes 0x32 to 0x36 (50 to 54) are split over the next lines in mixed order.
     */
    public static final int kMessageShowWaitMessage = 0x00000033;
    public static final int kMessageAskRetryConnectToServer = 0x00000032;
    public static final int kMessageCheckWifiBeforeRetryConnect = 0x00000036;
    public static final int kMessageServerVersionCheckFault = 0x00000035;
    public static final int kMessageNeedInitializeForReconnect = 0x00000034;
    /**
     * From here the modifiers read final static, which Java treats the same as static final.
     */
    public final static int kVRBGImageLoaded = 0x00000063;
    public final static int kMessageChangeTomskBackground = 0x00000076;
    public final static int kMessageSetVideoChangeButtonResource = 0x00000073;
    public final static int kMessageReceiveDrawData = 0x00000046;
    public final static int kMessageReceiveDrawClear = 0x00000047;
    public final static int kMessageAddContentToDocList = 0x0000003C;
    public final static int kMessageRemoveContentFromDocList = 0x0000003D;
    public final static int kMessageBreakoutMoveSession = 0x0000012C;
    /**
     * The short hex forms 0xFAB to 0xFB1 are 4011 to 4017, ten above the 4001 and 4002 pair
     * declared earlier.
     */
    public final static int kMessageVideoEncoderStart = 0xFAB;
    public final static int kMessageVideoEncoderClose = 0xFAC;
    public final static int kMessageVideoEncoderRestart = 0xFAD;
    public final static int kMessageVideoEncoderSurfaceChanged = 0xFAE;
    public final static int kMessageTomskResolutionChange = 0xFAF;
    public final static int kMessageVideoCaptureRestart = 0xFB0;
    public final static int kMessageVideoEncoderForcedRestart = 0xFB1;
    /**
     * 0x50 to 0x58 are 80 to 88. They are followed by 0x5B to 0x62 (91 to 98) in mixed order. 0x5A
     * at 90 and 0x63 at 99 are declared earlier in the class, and 0x59 is not used.
     */
    public final static int kMessageCamOnOff = 0x00000050;
    public final static int kMessageInitializeSendVideoOption = 0x00000051;
    public final static int kMessageChangeSendVideoOption = 0x00000052;
    public final static int kMessageSessionCtrlUpdateVideoLayoutSetting = 0x00000053;
    public final static int kMessageQuestionMessageReceived = 0x00000054;
    public final static int kMessageQuestionMessageHistoryReceived = 0x00000055;
    public final static int kMessageNotificationMessageReceived = 0x00000056;
    public final static int kMessageNotificationMessageHistoryReceived = 0x00000057;
    public final static int kMessageBreakoutMessageReceived = 0x00000058;
    public final static int kMessageMVASFunctionChanged = 0x0000005B;
    public final static int kMessageCamOffRequest = 0x0000005C;
    public static final int kMessageResetCamera = 0x00000062;
    public static final int kMessageExamOpenEnable = 0x0000005D;
    public static final int kMessageExamOpen = 0x0000005E;
    public static final int kMessageExamOpenAsk = 0x0000005F;
    public final static int kMessageShowAvToolsFix = 0x00000060;
    public final static int kMessageChangeUseMirrorMode = 0x00000061;
    public final static int kMessageDisplayNotification = 0x0000006E;
    /**
     * 0x1389 to 0x138B are 5001 to 5003.
     */
    public final static int kMessageServerRecordingResult = 0x1389;
    public final static int kMessageServerRecordingResponse = 0x138A;
    public final static int kMessageServerTakePictureResponse = 0x138B;
    /**
     * 0x17D5 to 0x17D8 are 6101 to 6104, a block kept apart from 6001 to 6005, which are declared
     * below as 0x1771 to 0x1775.
     */
    public final static int kMessageMainMenuShareChildUrl = 0x17D5;
    public final static int kMessageMainMenuShareChildImage = 0x17D6;
    public final static int kMessageMainMenuShareChildWhiteBoard = 0x17D7;
    public final static int kMessageMainMenuShareChildClose = 0x17D8;
    public final static int kMessageChangeEnableVideoButton = 0x1771;
    public final static int kMessageShowLeaveView = 0x1772;
    public final static int kMessageDoLeave = 0x1773;
    public final static int kMessageSetRotationTomskPreview = 0x1774;
    public final static int kMessageSetAudioOnlyModeLayout = 0x1775;
}
