package com.BriteTor.Ta.Main2.SharePages

import android.util.Size
import com.BriteTor.Ta.UiComponents.Opengl.ITexture

internal class OnResumePopupBoardStart(
    private val popupBoardTexture: ITexture,
    private val manager: TOMMSManager
) : () -> Unit {

    override fun invoke() {
        // Same fixed 640x360 buffer as PopupBoardSurfaceSetup, but capture also resumes
        // afterwards.
        popupBoardTexture.defaultBufferSize = Size(640, 360)
        manager.vaCapture.setSurfaceView(null, popupBoardTexture)  // 인수로 넘기는 surfaceView 를 null 로 하여 화면에 보이는 surfaceView 에 video stream 을 전송하지 않는다
        // video capture 를 다시 시작한다.
        manager.vaCapture.resumeVideoCapture()
    }
}
