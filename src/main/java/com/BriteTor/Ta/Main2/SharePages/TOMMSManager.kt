package com.BriteTor.Ta.Main2.SharePages

import android.view.TextureView
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.BriteTor.Ta.Camera.TTomsk
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.R
import com.BriteTor.Ta.UiComponents.Opengl.Billboards
import com.BriteTor.Ta.UiComponents.Opengl.CameraSurfaceView
import com.BriteTor.Ta.UiComponents.Opengl.IRenderer
import com.BriteTor.Ta.UiComponents.Opengl.SceneManager
import com.BriteTor.Ta.VACapture
import com.BriteTor.Ta.VAPlayMPS

/**
 * The room's media objects (capture, playback, renderer) and the room views the setup classes
 * touch.
 */
class TOMMSManager(val activity: FragmentActivity) {
    val vaCapture = VACapture(activity)
    val vaPlayMps = VAPlayMPS()

    val surfaceView: CameraSurfaceView = activity.findViewById<CameraSurfaceView>(R.id.main_user_video)!!
    val renderer: IRenderer get() = surfaceView.renderer
    val sceneManager = SceneManager()
    private var renderItemsMade = false

    init {
        // The encoder's input surface becomes the renderer's output (the recordable boards).
        vaCapture.setSurface(RendererSurfaceCallback(this))
        vaPlayMps.setVideoFirstKeyFrameReceiveListener { activity.runOnUiThread { HideNoVideoAndLogoViews(this).invoke() } }
    }

    /**
     * Runs on the render thread once its GL context exists (CameraSurfaceView.onResume): the
     * decoded video shown full, the own camera hidden but recorded, and with a dual camera the
     * popup board. The first time the surfaces are handed out; later (after a pause) the OnResume*
     * setups restart receiving and capture on the new renderer's textures.
     */
    fun createRenderItems() {
        val resume = renderItemsMade
        renderItemsMade = true
        val textures = renderer.textureFactory
        val decoding = textures.getTexture(Billboards.FULL_BOARD_DECODING)
        sceneManager.createRenderItem(renderer, Billboards.FULL_BOARD_DECODING, decoding,
            prepared = if (resume) OnResumeFullItemSetup else ShowFullItemSetup,
            inputSourceInitializer = if (resume) OnResumeDecodingStart(decoding, this) else DecodingSurfaceStart(decoding, this))
        val back = textures.getTexture(Billboards.FULL_BOARD_BACK)
        if (config.isTomskAvailable) {
            sceneManager.createRenderItem(renderer, Billboards.FULL_BOARD_BACK, back,
                prepared = if (resume) OnResumeHiddenRecordableSetup else HiddenRecordableItemSetup,
                inputSourceInitializer = if (resume) OnResumeCameraStart(back, this) else FullBoardCameraSetup(back, this))
            return
        }
        sceneManager.createRenderItem(renderer, Billboards.FULL_BOARD_BACK, back,
            prepared = if (resume) OnResumeHiddenRecordableSetupB else HiddenRecordableItemSetupB,
            inputSourceInitializer = if (resume) OnResumeFullBoardSetup(back, this) else FullBoardSurfaceSetup(back, this))
        if (config.isDualCameraAvailable) {
            val popup = textures.getTexture(Billboards.POPUP_BOARD_MAIN)
            sceneManager.createRenderItem(renderer, Billboards.POPUP_BOARD_MAIN, popup,
                prepared = if (resume) OnResumeFacingItemSetup else ConfigFacingItemSetup,
                inputSourceInitializer = if (resume) OnResumePopupBoardStart(popup, this) else PopupBoardSurfaceSetup(popup, this))
        }
    }

    /** The toolbar's camera switch: the next facing, and the popup board recorded only for Dual. */
    fun changeCamera() {
        val facing = config.cameraFacing
        sceneManager.getRenderItem(renderer, Billboards.POPUP_BOARD_MAIN, RecordAbleByFacingSetup(facing))
        vaCapture.changeCamera(facing.next())
        config.setCameraFacing(facing.next().value)
    }

    val mainNoVideoView: View = activity.findViewById<View>(R.id.main_no_video_view)!!
    val mainLogoView: View = activity.findViewById<View>(R.id.main_logo_view)!!
    val btnContainer: View = activity.findViewById<View>(R.id.main_toolbar_container)!!

    /** The floating own-preview box's params, when it sits in a ConstraintLayout. */
    val floatingLayoutParams: ConstraintLayout.LayoutParams?
        get() = activity.findViewById<View>(R.id.main_user_video_view_layer)?.layoutParams as? ConstraintLayout.LayoutParams

    /**
     * Host of the virtual-background chooser (layout part main_select_background): the chooser
     * borrows the capture's TTomsk while shown and hands it back on finish.
     */
    inner class MainSelectBackground {
        private val root: View = activity.findViewById<View>(R.id.main_select_background)!!
        val selectBackgroundView: SelectBackgroundView = activity.findViewById<SelectBackgroundView>(R.id.select_background_view)!!
        private val preview: TextureView = activity.findViewById<TextureView>(R.id.select_background_preview)!!

        init {
            activity.findViewById<View>(R.id.text_select_background_finish)!!.setOnClickListener { hide() }
        }

        fun show() {
            val tomsk = vaCapture.pasteTomsk()
            if (tomsk != null) selectBackgroundView.setSelectBackgroundTomsk(tomsk, SelectBackgroundView.isCopyTomsk)
            else selectBackgroundView.setSelectBackgroundTomsk(TTomsk(activity), SelectBackgroundView.isCreateTomsk)
            preview.surfaceTextureListener = PreviewSurfaceTextureListener(this)
            root.visibility = View.VISIBLE
            selectBackgroundView.show()
        }

        fun hide() {
            selectBackgroundView.hide()
            root.visibility = View.GONE
            selectBackgroundView.releaseTomskPipeline()
            if (selectBackgroundView.isCopy() == SelectBackgroundView.isCopyTomsk)
                vaCapture.copyTomsk(selectBackgroundView.selectBackgroundTomsk)
            else
                vaCapture.changeBackgroundMode()
        }

        fun setBackground() = selectBackgroundView.changeBackgroundMode()

        fun newConfiguration(orientation: Int) {
            if (root.visibility == View.VISIBLE) setRotate()
        }

        fun setRotate() {
            selectBackgroundView.selectBackgroundTomsk?.onRotateBackgroundBitmapForFrontCamera()
        }
    }
}
