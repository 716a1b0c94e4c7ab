/*
 * Shared numeric codes for video frame modes, video layouts, VR modes, toolbar content and page
 * split modes, all held as static final constants with no behaviour. Several constants share a
 * value, so code that compares against these values cannot tell those pairs apart.
 */
package com.BriteTor.Ta.MainSingleton;

public class TypeDefine {

    // Media Frame Type 정의
    public static final byte kVideoFrameModeDoc = 1;
    /**
     * Frame modes begin at 1; no constant here has the value 0.
     */
    public static final byte kVideoFrameModeVideo = 2;
    public static final byte kVideoFrameModeDualMonitor = 3;

    // 비디오 레이아웃 정의
    public static final long VIDEO_LAYOUT_1  = 1;
    public static final long VIDEO_LAYOUT_2  = 2;
    public static final long VIDEO_LAYOUT_3  = 3;
    public static final long VIDEO_LAYOUT_4  = 4;
    /**
     * VIDEO_LAYOUT_VR and the deprecated VIDEO_LAYOUT_TOMSK_VR both equal 51, so comparisons treat
     * them as the same layout.
     */
    @Deprecated
    public static final long VIDEO_LAYOUT_AR = 101;
    public static final long VIDEO_LAYOUT_VR = 51;
    @Deprecated
    public static final long VIDEO_LAYOUT_TOMSK_VR = 51;

    // Media VR Mode Type
    public static final byte VR_MODE_NONE = 0;
    /**
     * VR modes run in order from 0 to 7, with VR_MODE_NONE as 0.
     */
    public static final byte VR_MODE_SINGLE = 1;
    public static final byte VR_MODE_BLUR = 2;
    public static final byte VR_MODE_IMMERSIVE = 3;
    public static final byte VR_MODE_DOC = 4;
    public static final byte VR_MODE_DOC_MULTI = 5;
    public static final byte VR_MODE_INTERACTIVE = 6;
    public static final byte VR_MODE_FIXED_LAYOUT = 7;

    // ToolBar 컨텐츠 정의
    public static final int  TFVM_TOOLBAR_CONTENT = -1;
    // 기본 모드 정의
    public static final int  TFVM_DEFAULT = 0;
    // PAGE 분할 정의
    public static final int  TFSPLITDEFAULT = 1;
    /**
     * TFSPLITDEFAULT and TFSPLITMODE1 are both 1, so the default split is the same as split mode
     * 1.
     */
    public static final int  TFSPLITMODE1 = 1;
    public static final int  TFSPLITMODE2 = 2;
    public static final int  TFSPLITMODE3 = 3;
}
