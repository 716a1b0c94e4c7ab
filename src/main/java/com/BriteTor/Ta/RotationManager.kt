/*
 * Tracks device tilt to choose a screen orientation and camera rotations. initialize starts a
 * coroutine that waits 2 s and then sets pass every 200 ms. The listener handles a reading only
 * while pass is set, then clears it. getScreenRotation maps readings on the main thread and, after
 * two matching readings, updates screenOrientation, the camera rotations, the requested
 * orientation and onLayoutChanged. initialize must run before the listener methods, since the
 * listener is lateinit.
 */
package com.BriteTor.Ta

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.OrientationEventListener
import com.BriteTor.Ta.Extensions.getLifecycleScope
import com.BriteTor.Ta.Extensions.post
import com.BriteTor.Ta.MediaCodec.CalculatedEncodingParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object RotationManager {
    var pass = false
    private var job: Job? = null
    internal var orientationOriginal = -1
    /**
     * -1 marks camera rotations not yet computed.
     */
    private val Some = -1
    private var orientationFront = Some
    private var orientationRear = Some
    private var first = -1
    private var final_ = -2
    var onLayoutChanged: ((Int) -> Unit)? = null

    private fun setOrientationFront(orientation: Int) = apply {
        if (orientation != orientationFront) {
            orientationFront = orientation
        }
    }

    private fun setOrientationRear(orientation: Int) = apply {
        if (orientation != orientationRear) {
            orientationRear = orientation
        }
    }

    /**
     * Stores only portrait, landscape and reverse landscape and ignores other values.
     * CalculatedEncodingParams.calculate runs only when the stored value changes.
     */
    var screenOrientation = Some
        get() = field
        set(value) {
            when (value) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                    if (field != value) {
                        field = value
                        CalculatedEncodingParams.calculate(screenOrientation)
                    }
                }
            }
        }

    /**
     * 1 is the value of ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
     */
    val isPortrait: Boolean get() = screenOrientation == 1

    /**
     * When it equals a newly applied orientation, the activity and onLayoutChanged are left alone;
     * any other applied change resets it to -1.
     */
    var fixedInOrientation = -1

    private lateinit var orientationEventListener: OrientationEventListener

    fun initialize(activity: Activity) {
        job = activity.getLifecycleScope.post(Dispatchers.Default) {
            delay(2000L)
            while (isActive) {
                pass = true
                delay(200)
            }
        }
        orientationEventListener =
            object : OrientationEventListener(activity) {
                override fun onOrientationChanged(orientation: Int) {
                    if (pass) {
                        getScreenRotation(activity, orientation)
                        pass = false
                    }
                }
            }
        getCameraOrientation(activity, 0)
        startListening()
    }

    fun onOrientationChangedForced() {
        // Replays the last raw angle through the listener, which still acts only while pass is
        // set.
        orientationEventListener.onOrientationChanged(orientationOriginal)
    }

    fun getCurrentRotation(cameraId: Int): Int {
        // A cameraId equal to LENS_FACING_BACK gets the rear value; any other id gets the front
        // one.
        return if (cameraId == CameraCharacteristics.LENS_FACING_BACK) orientationRear else orientationFront
    }

    fun startListening() {
        if (orientationEventListener.canDetectOrientation())
            orientationEventListener.enable()
    }

    fun stopListening() {
        job?.cancel()
        job = null
        if (::orientationEventListener.isInitialized) orientationEventListener.disable()
    }

    var flag = true
    /**
     * Takes camera id "1" as front and "0" as rear, using -1 when one is absent, then offsets by
     * the device angle. Example: angle 100 gives degree 90, rear sensor 90 becomes (90 + 90) % 360
     * = 180, and front sensor 270 becomes (270 - 90 + 360) % 360 = 180. Angles 135..224 leave both
     * unchanged.
     */
    fun getCameraOrientation(context: Context, orientation: Int) {
        val cameraManager =
            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics0 =
            if ("1" in cameraManager.cameraIdList) cameraManager.getCameraCharacteristics("1") else null
        val orientationFront =
            characteristics0?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: -1

        val characteristics1 =
            if ("0" in cameraManager.cameraIdList) cameraManager.getCameraCharacteristics("0") else null
        val orientationRear = characteristics1?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: -1

        val degree = when (orientation) {
            in 45..134 -> 90   //  Landscape
            in 135..224 -> return   // Upside-down portrait
            in 225..314 -> 270 //  Reverse Landscape
            else -> 0
        }
        setOrientationRear((orientationRear + degree) % 360)
        setOrientationFront((orientationFront - degree + 360) % 360)
    }

    private fun getScreenRotation(activity: Activity, orientation: Int) : Job {
        return activity.getLifecycleScope.post(Dispatchers.Main) {
            if (orientation == -1) return@post
            // Ranges are tried in order, so a shared edge goes to the first match: 310 is portrait
            // and 140 is reverse landscape. Angles 46..59 match nothing and are dropped.
            val screenOrientation = when (orientation) {
                in 310..360 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //// Portrait
                in 0..45 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //// Portrait
                in 231..310 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE   // Landscape
                in 60..140 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE  //  Reverse Landscape
                in 140..230 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT  //  Upside-down portrait
                else -> return@post
            }

            orientationOriginal = orientation

            // 같은 방향이 두 번 연속 들어와야 회전을 적용한다
            if (first == -1)
                first = screenOrientation
            else
                if (final_ == -2) final_ = screenOrientation
                else {
                    final_ = -2
                    first = -1
                }


            // Readings run in a cycle of three: the first fills first, the second fills final_,
            // and the third resets both. A change is applied only on a second reading that matches
            // the first, e.g. 100 then 110, both reverse landscape.
            if (this@RotationManager.screenOrientation != screenOrientation) {
                if (first != final_)
                    return@post

                this@RotationManager.screenOrientation = screenOrientation

                // Recomputes camera rotations from the raw angle that triggered the change.
                getCameraOrientation(activity, orientationOriginal)
                if (fixedInOrientation == this@RotationManager.screenOrientation)
                    return@post
                fixedInOrientation = -1
                activity.requestedOrientation = screenOrientation
                onLayoutChanged?.invoke(screenOrientation)
            }
        }
    }
}
