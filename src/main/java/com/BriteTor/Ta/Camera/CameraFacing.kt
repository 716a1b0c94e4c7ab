/*
 * Lists camera modes with integer codes, picks the toolbar icon for each mode, and steps through
 * the switch-camera cycle; Solo takes its icon from the shared soloFacing code instead of from its
 * own value.
 */
package com.BriteTor.Ta.Camera

import com.BriteTor.Ta.R
import com.BriteTor.Ta.TConfig

enum class CameraFacing(val value:Int){
    Front(0),Rear(1),Dual(2),External(3),Solo(4),Nothing(-1);

    companion object {
        var soloFacing = -1
        var errorStack = 0
    }

    fun toInt() = value

    val isFront get() = this == Front

    /**
     * The cycle runs Front, then Rear, then Dual when the config reports a dual camera, then back
     * to Front; External and Solo stay where they are.
     */
    operator fun next() = when(this){
        Front -> Rear
        Rear -> if(TConfig.getInstance().isDualCameraAvailable) Dual else Front
        Dual -> Front
        External -> External
        Solo -> Solo
        else -> Nothing
    }

    val imageResource get() = when(this){
        Front -> R.drawable.ic_live_toolbar_camera_front
        Rear -> R.drawable.ic_live_toolbar_camera_rear
        Dual -> R.drawable.ic_live_toolbar_camera_dual
        Solo -> when(soloFacing){ // 솔로 카메라 상태
            1 -> R.drawable.ic_live_toolbar_camera_rear
            0 -> R.drawable.ic_live_toolbar_camera_front
            else -> -1
        }
        else -> -1
    }

}
