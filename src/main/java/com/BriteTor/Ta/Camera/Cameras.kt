/*
 * Wraps the camera2 API for one lens direction. The constructor picks the first camera whose
 * LENS_FACING matches, and each open method opens that device, builds a capture session on a
 * texture surface, then starts a repeating preview request whose completion callback pushes each
 * frame into the texture. openCamera and openCameraSolo fill the rear device and session slots and
 * lead to startRepeatedCaptureRequest, while openCameraPip fills the front slots and leads to
 * createCameraSessionPip, targeting the floating texture in dual mode. The texture properties must
 * be assigned before a session is created, and release closes sessions before devices.
 */
package com.BriteTor.Ta.Camera

import android.app.Activity
import android.app.AlertDialog
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.util.Log
import android.util.Size

import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.cameraManager
import com.BriteTor.Ta.Extensions.getLifecycleScope
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.post
import com.BriteTor.Ta.Main
import com.BriteTor.Ta.R
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.Threading.NamedHandlerThread
import com.BriteTor.Ta.UiComponents.Opengl.ITexture
import com.BriteTor.Ta.UiComponents.Opengl.TextureDirection
import com.BriteTor.Ta.Utils.Logout

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.delay

/**
 * lensFacing is compared with CameraCharacteristics.LENS_FACING values to choose the device; the
 * companion hooks are shared by every instance.
 */
class Cameras(val activity: Activity, val lensFacing: Int) {
    /**
     * The rear and front slots are chosen by which open method ran, not by the lens. openCamera
     * and openCameraSolo write the rear pair, and openCameraPip writes the front pair.
     */
    private var cameraDeviceRear: CameraDevice? = null
    private var cameraDeviceFront: CameraDevice? = null
    private var cameraSessionRear: CameraCaptureSession? = null
    private var cameraSessionFront: CameraCaptureSession? = null
    /**
     * Must be assigned before openCameraPip(true) reaches session creation; on API 33+ the opener
     * keeps retrying until it is, but below API 33 reading it unassigned throws.
     */
    lateinit var cameraSurfaceViewFloating: ITexture
    lateinit var cameraSurfaceViewMain: ITexture
    /**
     * Kept so createCameraSessionPip, which runs later from the session callback, targets the same
     * surface the session was configured with.
     */
    private var dual = false
    /**
     * The initial empty string is replaced in init by a matching id or by null when none matches;
     * every open method dereferences it with !!.
     */
    private var cameraId: String? = ""
    /**
     * These handler threads receive the device callbacks and the repeating capture callbacks, and
     * below API 33 also the session state callbacks.
     */
    private val threadCameraRear = NamedHandlerThread("cameraRear")
    private val threadCameraFront = NamedHandlerThread("cameraFront")
    /**
     * Receives session state callbacks only on the API 33+ SessionConfiguration path.
     */
    private val threadExecutor: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * Largest YUV_420_888 output size of the chosen camera, or null when none is found.
     */
    private var availableCameraSize: Size? = null

    init {
        Log.d(this.nameTag, "camera ID find ${activity.cameraManager.cameraIdList.toList()}")
        // For example, with ids ["0","1"] and lensFacing LENS_FACING_FRONT where "1" is front,
        // this yields "1". An id whose characteristics throw counts as a non-match, so one failing
        // id does not stop the search.
        cameraId = activity.cameraManager.cameraIdList.firstOrNull { id ->
            try {
                val facing = activity.cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                facing == lensFacing
            } catch (exception: Exception) { false }
        }
        // Runs only when a camera was found; a null size leaves the field null.
        cameraId?.let {
            val size = getMaxImageReaderSize(activity.cameraManager, it)
            if (null != size)
                availableCameraSize = size
        }
        Log.d(this.nameTag, "selected CameraID=$cameraId")
    }

    /**
     * Compares sizes by pixel area: 4000x3000 (12,000,000) beats 3840x2160 (8,294,400), and on a
     * tie maxByOrNull keeps the first. Returns null when there is no stream map or no YUV sizes.
     * Exceptions from getCameraCharacteristics are not caught here, so from init they escape the
     * constructor.
     */
    fun getMaxImageReaderSize(cameraManager: CameraManager, cameraId: String): Size? {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val outputSizes = configs?.getOutputSizes(ImageFormat.YUV_420_888)
        if (outputSizes.isNullOrEmpty()) return null
        return outputSizes.maxByOrNull { it.width * it.height }
    }

    /**
     * isDual selects the floating texture as the only output; otherwise the main texture is used.
     */
    fun openCameraPip(isDual: Boolean) {
        VideoEncoder.dialogRunning = true
        try { // Open the camera
            // Stored before opening because createCameraSessionPip reads it later to pick the
            // request target.
            dual = isDual
            activity.cameraManager.openCamera(cameraId!!, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { // Create a capture session
                    cameraDeviceFront = camera
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val list = arrayListOf<OutputConfiguration>()
                        // If the main texture is not assigned yet, a coroutine waits 1000 ms and
                        // runs the whole open again, and this callback returns without a session.
                        // Both modes need the main texture here, even dual.
                        if (!this@Cameras::cameraSurfaceViewMain.isInitialized) {
                            activity.getLifecycleScope.post {
                                delay(1000L)
                                openCameraPip(isDual)
                            }
                            return
                        }
                        // Dual mode also waits for the floating texture before configuring.
                        if (isDual && !this@Cameras::cameraSurfaceViewFloating.isInitialized) {
                            activity.getLifecycleScope.post {
                                delay(1000L)
                                openCameraPip(isDual)
                            }
                            return
                        }
                        // A single output, which must match the target chosen in
                        // createCameraSessionPip; a request targeting a surface outside the
                        // session is rejected.
                        list.add(OutputConfiguration(if (isDual) { cameraSurfaceViewFloating.surface } else { cameraSurfaceViewMain.surface }))
                        try {
                            camera.createCaptureSession(
                                SessionConfiguration(
                                    SessionConfiguration.SESSION_REGULAR,
                                    list,
                                    threadExecutor,
                                    stateCallback,
                                ),
                            )
                        } catch (exception: Exception) {
                            // errorStack is a shared counter in CameraFacing, raised by failures
                            // in both openCameraPip and openCamera and not reset here. For
                            // example, the third failure while the configured facing is Dual shows
                            // the disable-dual dialog.
                            CameraFacing.errorStack++
                            activity.runOnUiThread {
                                // Matches only when the count equals exactly 3; the fourth and
                                // later failures fall to the next branch.
                                if (config.cameraFacing == CameraFacing.Dual && CameraFacing.errorStack == 3) {
                                    // Confirming turns dual camera off in config and then requests
                                    // a switch to the front camera.
                                    AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ids_disable_dual_camera))
                                        .setCancelable(false).setPositiveButton(activity.getString(R.string.ids_app_ok)) { dialog, _ ->
                                            config.dualCameraEnable = false
                                            postCameraChangeMessage(CameraFacing.Front)
                                            dialog.dismiss()
                                        }.create().show()
                                } else if (config.cameraFacing == CameraFacing.Dual && CameraFacing.errorStack != 3) {
                                    // Here this branch and the final one show the same message and
                                    // both switch to the front camera.
                                    AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ids_error_in_change_camera))
                                        .setCancelable(false).setPositiveButton(activity.getString(R.string.ids_app_ok)) { dialog, _ ->
                                            postCameraChangeMessage(CameraFacing.Front)
                                            dialog.dismiss()
                                        }.create().show()
                                } else {
                                    AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ids_error_in_change_camera))
                                        .setCancelable(false).setPositiveButton(activity.getString(R.string.ids_app_ok)) { dialog, _ ->
                                            postCameraChangeMessage(CameraFacing.Front)
                                            dialog.dismiss()
                                        }.create().show()
                                }
                            }
                        }
                    } else {
                        // Below API 33 the surface-list overload is used, with session callbacks
                        // on the front handler thread.
                        camera.createCaptureSession(
                            arrayListOf(if (isDual) { cameraSurfaceViewFloating.surface } else { cameraSurfaceViewMain.surface }),
                            stateCallback,
                            threadCameraFront.handler,
                        )
                    }
                }

                // Clearing the slot after closing means release will not close this device again.
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraDeviceFront = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    cameraDeviceFront = null
                }

                // Shared by both session paths; as a property of the callback object it exists
                // before any device callback can fire.
                private val stateCallback = object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // Stored first because createCameraSessionPip reads cameraSessionFront to
                        // stop and restart repeating.
                        cameraSessionFront = session
                        createCameraSessionPip()
                    }

                    // Only the session slot is cleared; the device stays open in
                    // cameraDeviceFront.
                    override fun onConfigureFailed(session: CameraCaptureSession) { cameraSessionFront = null }
                }
            }, threadCameraFront.handler)
        } catch (e: CameraAccessException) { e.printStackTrace() }
    }

    /**
     * Single-surface variant writing the rear slots; it outputs only to the main texture.
     */
    fun openCamera() {
        VideoEncoder.dialogRunning = true
        try {
            activity.cameraManager.openCamera(cameraId!!, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { // Create a capture session
                    cameraDeviceRear = camera
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val list = arrayListOf<OutputConfiguration>()
                        // Only the main texture is awaited, retrying every 1000 ms with a full
                        // reopen.
                        if (!this@Cameras::cameraSurfaceViewMain.isInitialized) {
                            activity.getLifecycleScope.post {
                                delay(1000L)
                                openCamera()
                            }
                            return
                        }
                        list.add(OutputConfiguration(cameraSurfaceViewMain.surface))
                        try {
                            camera.createCaptureSession(
                                SessionConfiguration(
                                    SessionConfiguration.SESSION_REGULAR,
                                    list,
                                    threadExecutor,
                                    stateCallback,
                                ),
                            )
                        } catch (exception: Exception) {
                            // Increments the same shared counter as openCameraPip, so failures in
                            // both methods count toward the value 3.
                            CameraFacing.errorStack++
                            activity.runOnUiThread {
                                if (config.cameraFacing == CameraFacing.Dual && CameraFacing.errorStack == 3) {
                                    AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ids_disable_dual_camera))
                                        .setCancelable(false).setPositiveButton(activity.getString(R.string.ids_app_ok)) { dialog, _ ->
                                            config.dualCameraEnable = false
                                            postCameraChangeMessage(CameraFacing.Front)
                                            dialog.dismiss()
                                        }.create().show()
                                } else if (config.cameraFacing == CameraFacing.Dual && CameraFacing.errorStack != 3) {
                                    AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ids_error_in_change_camera))
                                        .setCancelable(false).setPositiveButton(activity.getString(R.string.ids_app_ok)) { dialog, _ ->
                                            config.setCameraFacing(CameraFacing.Front.value)
                                            postCameraChangeMessage(CameraFacing.Front)
                                            dialog.dismiss()
                                        }.create().show()
                                } else {
                                    AlertDialog.Builder(activity).setMessage(activity.getString(R.string.ids_error_in_change_camera))
                                        .setCancelable(false).setPositiveButton(activity.getString(R.string.ids_app_ok)) { dialog, _ ->
                                            postCameraChangeMessage(CameraFacing.Front)
                                            dialog.dismiss()
                                        }.create().show()
                                }
                            }
                        }
                    } else {
                        // Below API 33 the session is created without a try block, so a failure
                        // here is not turned into a dialog.
                        camera.createCaptureSession(listOf(cameraSurfaceViewMain.surface), stateCallback, threadCameraRear.handler)
                    }
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraDeviceRear = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    cameraDeviceRear = null
                }

                private val stateCallback = object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        cameraSessionRear = session
                        startRepeatedCaptureRequest()
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) { cameraSessionRear = null }
                }
            }, threadCameraRear.handler)
        } catch (e: CameraAccessException) { e.printStackTrace() }
    }

    /**
     * Unlike openCamera, it neither waits for the texture nor shows dialogs, and its outer catch
     * covers any Exception, including a null cameraId.
     */
    fun openCameraSolo() {
        VideoEncoder.dialogRunning = true
        try {
            activity.cameraManager.openCamera(cameraId!!, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { // Create a capture session
                    cameraDeviceRear = camera
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val list = arrayListOf<OutputConfiguration>()
                        // The main texture must already be assigned; reading it unassigned throws
                        // inside onOpened.
                        list.add(OutputConfiguration(cameraSurfaceViewMain.surface))
                        try {
                            // On API 33+ a failure here is swallowed without logging or a dialog.
                            camera.createCaptureSession(SessionConfiguration(
                                SessionConfiguration.SESSION_REGULAR,
                                list,
                                threadExecutor,
                                stateCallback,
                            ))
                        } catch (exception: Exception) { }
                    } else {
                        try {
                            // Below API 33 failures are only logged.
                            camera.createCaptureSession(listOf(cameraSurfaceViewMain.surface), stateCallback, threadCameraRear.handler)
                        } catch (exception: Exception) { Logout.d(this.nameTag, "카메라 세션 만드는데 실패함 ㅠㅠ", exception) }
                    }
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraDeviceRear = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    cameraDeviceRear = null
                }

                private val stateCallback = object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        cameraSessionRear = session
                        startRepeatedCaptureRequest()
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) { cameraSessionRear = null }
                }
            }, threadCameraRear.handler)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Stops any current repeating request on the rear session first, so calling it again replaces
     * the preview rather than adding one. With no rear device the request is null and nothing is
     * started.
     */
    fun startRepeatedCaptureRequest() {
        try {
            cameraSessionRear?.stopRepeating()
            // Preview template with auto control, continuous-video autofocus and an idle AF
            // trigger, aimed only at the main texture.
            val previewRequest = cameraDeviceRear?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)?.apply {
                addTarget(cameraSurfaceViewMain.surface)
                set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            }?.build()
            val render = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    super.onCaptureCompleted(session, request, result)
                    // The Runnable is run directly, so the texture update happens synchronously on
                    // the rear handler thread for every completed frame.
                    Runnable {
                        // Always passes BackFacingCamera, whatever lensFacing was chosen.
                        cameraSurfaceViewMain.updateTexture(TextureDirection.BackFacingCamera)
                    }.run()
                    // One-shot hook: invoked on the first completed frame, then cleared so later
                    // frames skip it.
                    buttonEnable?.invoke()
                    buttonEnable = null
                }
            }
            if (null != previewRequest)
                cameraSessionRear?.setRepeatingRequest(previewRequest, render, threadCameraRear.handler)
        } catch (e: CameraAccessException) { e.printStackTrace() }
    }

    /**
     * Front-slot counterpart of startRepeatedCaptureRequest, called from openCameraPip's session
     * callback after cameraSessionFront is set.
     */
    internal fun createCameraSessionPip() {
        try {
            cameraSessionFront?.stopRepeating()
            val previewRequest = cameraDeviceFront?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)?.apply {
                // Must agree with the surface chosen when the session was configured, which is why
                // dual is stored on the instance.
                addTarget(if (dual) cameraSurfaceViewFloating.surface else cameraSurfaceViewMain.surface)
                set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            }?.build()
            val render = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    super.onCaptureCompleted(session, request, result)
                    // Runs synchronously on the front handler thread, once per completed frame.
                    Runnable {
                        if (dual) cameraSurfaceViewFloating.updateTexture(TextureDirection.FrontFacingCamera)
                        else cameraSurfaceViewMain.updateTexture(TextureDirection.FrontFacingCamera)
                        // Both one-shot hooks fire on the first frame, visibility first and then
                        // buttonEnable, and are cleared so they do not repeat.
                        setTextureVisibility?.invoke()
                        setTextureVisibility = null
                        buttonEnable?.invoke()
                        buttonEnable = null
                    }.run()
                }
            }
            // A null request, from a missing front device, leaves the session idle.
            if (null != previewRequest)
                cameraSessionFront?.setRepeatingRequest(previewRequest, render, threadCameraFront.handler)
        } catch (e: CameraAccessException) { e.printStackTrace() }
    }

    /**
     * Sessions are stopped and closed before their devices, and every slot is nulled, so a second
     * call finds nothing to close. Exceptions are swallowed.
     */
    fun release() {
        try {
            cameraSessionRear?.stopRepeating()
            cameraSessionRear?.close()
            cameraSessionRear = null

            cameraSessionFront?.stopRepeating()
            cameraSessionFront?.close()
            cameraSessionFront = null

            cameraDeviceRear?.close()
            cameraDeviceRear = null

            cameraDeviceFront?.close()
            cameraDeviceFront = null
        } catch (exception: Exception) {}
    }

    /**
     * A null facing leaves the stored facing unchanged. The three messages are always posted in
     * this order.
     */
    fun postCameraChangeMessage(facing: CameraFacing? = null) {
        if (null != facing)
            TConfig.getInstance().setCameraFacing(facing.value)
        Main.getInstance().postMessage(11, 1)
        Main.getInstance().postMessage(115)
        Main.getInstance().postMessage(98)
        // Sets the same flag the open methods set before opening.
        VideoEncoder.dialogRunning = true
    }

    /**
     * Shared by all instances and set from outside this class. Whichever session delivers the next
     * completed frame consumes and clears them.
     */
    companion object {
        var buttonEnable: (() -> Unit)? = null
        var setTextureVisibility: (() -> Unit)? = null
    }
}
