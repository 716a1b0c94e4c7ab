/*
 * Top-level Kotlin extensions and shortcuts shared across the app: global getters for singletons,
 * typed system-service lookups on Context, runtime-permission helpers, display unit conversions,
 * small buffer, Size and queue helpers, and window-inset handling. The permission helpers come in
 * pairs: a get function returns the array to request, and a has property reports whether it is
 * currently granted. The layout helpers check the view's parent type to pick the matching
 * LayoutParams class before they edit margins. The Activity helpers turn off decor fitting and
 * install an inset listener, and that listener passes current bar sizes to the margin helpers each
 * time insets are dispatched.
 */
package com.BriteTor.Ta.Extensions

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.util.Size
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.BriteTor.Ta.Main
import com.BriteTor.Ta.R
import com.BriteTor.Ta.MainSingleton.AudioControllerManager
import com.BriteTor.Ta.MainSingleton.LauncherParameter
import com.BriteTor.Ta.MainSingleton.SessionInfo
import com.BriteTor.Ta.MainSingleton.UserManager
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Queue

/**
 * No reference is cached in these top-level getters; every read calls getInstance again, so
 * callers get whatever instance that accessor returns at that moment.
 */
val config: TConfig get() = TConfig.getInstance()

val userManager: UserManager get() = UserManager.getInstance()

val isContents: Boolean get() = Main.getInstance().sessionInfo.isContents
val isOpenContents: Boolean get() = Main.getInstance().sessionInfo.isOpenContents
/**
 * Passes 0 to enableShareControl; isShareable below makes the same call.
 */
val enableShareControl: Boolean get() = Main.getInstance().sessionInfo.enableShareControl(0)

val main: Main get() = Main.getInstance()

val sessionInfo: SessionInfo get() = main.sessionInfo

val launcherParam: LauncherParameter get() = main.launcherParam

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val audioControllerManager: AudioControllerManager get() = AudioControllerManager.getInstance()

val isShareable get() = Main.getInstance().sessionInfo.enableShareControl(0)

/**
 * Reads this context's own resources, unlike dpToPx and the half-width helpers further down, which
 * read Resources.getSystem().
 */
val Context.screenSizePixels : Size get() {
        val metrics = this.resources.displayMetrics
        return Size(metrics.widthPixels, metrics.heightPixels)
    }

val Context.cameraManager : CameraManager get() = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager

val Context.audioManager : AudioManager get() = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager

val Any.nameTag: String get() = this::class.java.simpleName

val Context.inputMethodManager: InputMethodManager get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

val Context.connectivityManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/**
 * Runs each block in turn, waiting for it to finish before starting the next, then hands all
 * results to onComplete. Nothing runs concurrently. An exception from a block propagates before
 * any later block or onComplete runs. The overloads below follow the same pattern for two, three
 * and four blocks.
 */
suspend fun <T1, R> runSuspendFunctionsSequentially(block1: suspend () -> T1, onComplete: (T1) -> R): R {
    val result1 = block1()
    return onComplete(result1)
}

/**
 * Looks only at the currently active network. With no active network, or no capabilities for it,
 * the result is false; otherwise it is true only when that network uses a Wi-Fi transport.
 */
val Context.isWifiConnected: Boolean get() {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return false
    val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
}

suspend fun <T1, T2, R> runSuspendFunctionsSequentially(block1: suspend () -> T1, block2: suspend () -> T2, onComplete: (T1, T2) -> R): R {
    val result1 = block1()
    val result2 = block2()
    return onComplete(result1, result2)
}

suspend fun <T1, T2, T3, R> runSuspendFunctionsSequentially(block1: suspend () -> T1, block2: suspend () -> T2, block3: suspend () -> T3, onComplete: (T1, T2, T3) -> R): R {
    val result1 = block1()
    val result2 = block2()
    val result3 = block3()
    return onComplete(result1, result2, result3)
}

suspend fun <T1, T2, T3, T4, R> runSuspendFunctionsSequentially(block1: suspend () -> T1,
                                                                block2: suspend () -> T2,
                                                                block3: suspend () -> T3,
                                                                block4: suspend () -> T4,
                                                                onComplete: (T1, T2, T3, T4) -> R): R {
    val result1 = block1()
    val result2 = block2()
    val result3 = block3()
    val result4 = block4()
    return onComplete(result1, result2, result3, result4)
}

fun getCameraPermissions() : Array<String> {
    return arrayOf(Manifest.permission.CAMERA)
}

val Context.hasCameraPermission: Boolean get() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}

fun getMicPermissions() : Array<String> {
    return arrayOf(Manifest.permission.RECORD_AUDIO)
}

val Context.hasMicPermission: Boolean get() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
}

fun getPostNotificationPermissions() : Array<String> {
    // Below API 33 there is nothing to request, so an empty array is returned.
    if (Build.VERSION.SDK_INT >= 33) return arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    return arrayOf()
}

val Context.hasPostNotificationPermission: Boolean get() {
    // API 32 and lower report granted, which matches the empty request array above.
    if (Build.VERSION.SDK_INT <= 32) return true
    return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}

fun getAccessNotificationPolicyPermissions() : Array<String> {
    return arrayOf(Manifest.permission.ACCESS_NOTIFICATION_POLICY)
}

/**
 * This is not a runtime permission check: it asks NotificationManager whether the user has granted
 * notification policy access in system settings.
 */
val Context.hasAccessNotificationPolicyPermission: Boolean get() {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return notificationManager.isNotificationPolicyAccessGranted()
}

fun getBluetoothPermissions() : Array<String> {
    return if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(
        Manifest.permission.BLUETOOTH)
}

val Context.hasBluetoothPermission: Boolean get() {
    // On API 31 and higher only BLUETOOTH_CONNECT is checked; earlier versions need both
    // BLUETOOTH_ADMIN and BLUETOOTH to be granted.
    return if (Build.VERSION.SDK_INT >= 31) ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED else ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
}

fun getLocationPermissions() : Array<String> {
    return arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
}

val Context.hasLocationPermission: Boolean get() {
    // Both coarse and fine location must be granted; coarse alone yields false.
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

/**
 * Uses the system density rather than this context's, and toInt truncates. For example, 16 dp at
 * density 2.75 is 44.0, giving 44, and 5 dp at 2.625 is 13.125, giving 13.
 */
fun Context.dpToPx(dp: Int): Int {
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * The integer halving happens before the density division. A width of 1081 px becomes 540, and 540
 * / 2.625 gives about 205.7 dp.
 */
val Context.screenHalfWidthDp: Float get() {
    val displayMetrics = Resources.getSystem().displayMetrics

    // 가로 전체 너비의 반을 DP 단위로 반환
    return displayMetrics.widthPixels / 2 / displayMetrics.density
}

/**
 * The halving is integer division, so odd widths lose the half pixel: 1081 becomes 540.0.
 */
val Context.screenHalfWidthPx: Float get() {
    val displayMetrics = Resources.getSystem().displayMetrics

    // 가로 전체 너비의 반을 픽셀 단위로 반환
    return (displayMetrics.widthPixels / 2).toFloat()
}

/**
 * Allocates 4 bytes per float, so 6 floats take 24 bytes, in native byte order. After put the
 * position is rewound to 0 so readers start at the first element.
 */
fun FloatArray.toFloatBuffer(): FloatBuffer {
    val buffer = ByteBuffer.allocateDirect(this.size * 4) // 각 float는 4바이트
    buffer.order(ByteOrder.nativeOrder())
    val floatBuffer = buffer.asFloatBuffer()
    floatBuffer.put(this)
    floatBuffer.position(0)
    return floatBuffer
}

/**
 * Swaps the dimensions, so 1920x1080 becomes 1080x1920.
 */
val Size.asReverse: Size get() {
    return Size(this.height, this.width)
}

/**
 * True only when both sides are zero; Size(0, 480) counts as non-empty.
 */
val Size.isEmpty: Boolean get() {
    return (width == 0 && height == 0)
}

/**
 * poll returns null on an empty queue, and creator then builds a new object. The returned object
 * is not put back, so callers must offer it to the queue themselves for it to be reused.
 */
fun <T> Queue<T>.acquire(creator: () -> T): T {
    return this.poll() ?: creator() // 객체 재사용
}

/**
 * The when picks the LayoutParams subclass that matches the parent, and the cast throws if the
 * view's params are of another type. A subclass of one of the four layouts matches that layout's
 * branch. Reassigning layoutParams requests a new layout so the margin takes effect. A detached
 * view (null parent) or any other parent type only logs a warning, and nothing changes.
 */
fun View.setStatusBarMargin(margin: Int) {
    val parent = this.parent
    when (parent) {
        is LinearLayout -> {
            (this.layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = margin
                this@setStatusBarMargin.layoutParams = this
            }
        }
        is ConstraintLayout -> {
            (this.layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = margin
                this@setStatusBarMargin.layoutParams = this
            }
        }
        is FrameLayout -> {
            (this.layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = margin
                this@setStatusBarMargin.layoutParams = this
            }
        }
        is RelativeLayout -> {
            (this.layoutParams as RelativeLayout.LayoutParams).apply {
                topMargin = margin
                this@setStatusBarMargin.layoutParams = this
            }
        }
        else -> Log.w("LayoutDetect", "Unknown parent layout: ${parent?.javaClass?.simpleName}")
    }
}

/**
 * Inside each apply the receiver is the layout params, which have no setPadding, so the call
 * resolves to this view's own setPadding. The four branches therefore set the same padding and
 * differ only in the cast. The else branch leaves padding unchanged.
 */
fun View.setSystemBarPadding(statusBarHeight: Int, navigationBarHeight: Int) {
    val parent = this.parent
    when (parent) {
        is LinearLayout -> {
            (this.layoutParams as LinearLayout.LayoutParams).apply {
                setPadding(0, statusBarHeight, 0, navigationBarHeight)
            }
        }
        is ConstraintLayout -> {
            (this.layoutParams as ConstraintLayout.LayoutParams).apply {
                setPadding(0, statusBarHeight, 0, navigationBarHeight)
            }
        }
        is FrameLayout -> {
            (this.layoutParams as FrameLayout.LayoutParams).apply {
                setPadding(0, statusBarHeight, 0, navigationBarHeight)
            }
        }
        is RelativeLayout -> {
            (this.layoutParams as RelativeLayout.LayoutParams).apply {
                setPadding(0, statusBarHeight, 0, navigationBarHeight)
            }
        }
        else -> Log.w("LayoutDetect", "Unknown parent layout: ${parent?.javaClass?.simpleName}")
    }
}

/**
 * Uses the same parent-type dispatch as setStatusBarMargin but writes only bottomMargin, so a top
 * margin set by that helper is kept.
 */
fun View.setNavigationBarMargin(margin: Int) {
    val parent = this.parent
    when (parent) {
        is LinearLayout -> {
            (this.layoutParams as LinearLayout.LayoutParams).apply {
                bottomMargin = margin
                this@setNavigationBarMargin.layoutParams = this
            }
        }
        is ConstraintLayout -> {
            (this.layoutParams as ConstraintLayout.LayoutParams).apply {
                bottomMargin = margin
                this@setNavigationBarMargin.layoutParams = this
            }
        }
        is FrameLayout -> {
            (this.layoutParams as FrameLayout.LayoutParams).apply {
                bottomMargin = margin
                this@setNavigationBarMargin.layoutParams = this
            }
        }
        is RelativeLayout -> {
            (this.layoutParams as RelativeLayout.LayoutParams).apply {
                bottomMargin = margin
                this@setNavigationBarMargin.layoutParams = this
            }
        }
        else -> Log.w("LayoutDetect", "Unknown parent layout: ${parent?.javaClass?.simpleName}")
    }
}

/**
 * Lets content draw under the system bars, makes the status bar transparent, then hides both bars.
 */
fun Activity.hideSystemBars(rootView: View, container: View) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorTransparent));
    // WindowInsetsController 활용 (안드로이드 11 이상)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.insetsController?.apply {
            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) // 상태바 및 네비게이션 바 숨김
            // The bars reappear temporarily on a swipe from the screen edge and then hide again by
            // themselves.
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE // 스와이프로 표시
        }
    } else {
        // Before API 30 the same effect comes from the legacy visibility flags. IMMERSIVE_STICKY
        // keeps immersive mode after the user swipes the bars in.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
    }
    // Clears all four margins on container, removing inset margins that the system-bar margin
    // helpers may have set earlier.
    container.setMargins(0,0,0,0)
}

/**
 * Replaces all four margins at once through the params' setMargins, then reassigns the params so
 * the change is laid out. Parent handling matches the other margin helpers.
 */
fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    val parent = this.parent
    when (parent) {
        is LinearLayout -> {
            (this.layoutParams as LinearLayout.LayoutParams).apply {
                setMargins(left, top, right, bottom)
                this@setMargins.layoutParams = this
            }
        }
        is ConstraintLayout -> {
            (this.layoutParams as ConstraintLayout.LayoutParams).apply {
                setMargins(left, top, right, bottom)
                this@setMargins.layoutParams = this
            }
        }
        is FrameLayout -> {
            (this.layoutParams as FrameLayout.LayoutParams).apply {
                setMargins(left, top, right, bottom)
                this@setMargins.layoutParams = this
            }
        }
        is RelativeLayout -> {
            (this.layoutParams as RelativeLayout.LayoutParams).apply {
                setMargins(left, top, right, bottom)
                this@setMargins.layoutParams = this
            }
        }
        else -> Log.w("LayoutDetect", "Unknown parent layout: ${parent?.javaClass?.simpleName}")
    }
}

//rootView에 onApplyWindowInsets 적용하고 target에 Margin 설정
fun Activity.setViewMarginsForSystemBar(rootView: View, target: View? = null) {
    // Stays edge-to-edge like hideSystemBars but shows both bars again. Before API 30 the
    // visibility is set to the sticky flag alone, and that assignment replaces the fullscreen and
    // hide-navigation flags.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.insetsController?.apply {
            show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        }
    } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    WindowCompat.getInsetsController(window, window.decorView).apply {
        // False selects light-coloured icons on both bars.
        isAppearanceLightStatusBars = false  // 상태바 아이콘 색상 설정
        isAppearanceLightNavigationBars = false  // 네비게이션 바 아이콘 색상 설정
    }

    // The listener runs on every inset dispatch, such as after rotation or when the bars appear.
    // Each time, target's top margin follows the status bar height and its bottom margin follows
    // the navigation bar height. Insets are returned unconsumed, so child views still receive
    // them. With no target, the listener only passes the insets on.
    ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        target?.setMargins(0, systemBarsInsets.top, 0, systemBarsInsets.bottom)
        insets
    }
}

fun Activity.setViewMarginForSystemBar(rootView: View, statusBarTarget: View? = null, navigationBarTarget: View? = null) {
    // Edge-to-Edge 설정
    WindowCompat.setDecorFitsSystemWindows(window, false)
    // This is an exact class comparison, so a subclass of FrontMeetingActivity takes the else
    // branch with colorBlack30 bars.
    if(this::class.java == FrontMeetingActivity::class.java) {
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this,R.color.colorWhite));
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Both branches set true, so the bar icons are dark in either case; only the bar
            // colours differ.
            isAppearanceLightStatusBars = true  // 상태바 아이콘 색상 설정
            isAppearanceLightNavigationBars = true  // 네비게이션 바 아이콘 색상 설정
        }
    }else {
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlack30));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorBlack30));
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true  // 상태바 아이콘 색상 설정
            isAppearanceLightNavigationBars = true  // 네비게이션 바 아이콘 색상 설정
        }
    }

    // WindowInsets 리스너 적용
    ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // status bar inset 설정
        statusBarTarget?.setStatusBarMargin(systemBarsInsets.top)
        // navigation bar inset 설정
        navigationBarTarget?.setNavigationBarMargin(systemBarsInsets.bottom)
        // Insets are returned unconsumed. The status target gets only a top margin and the
        // navigation target only a bottom margin, so passing the same view as both gives it both
        // margins.
        insets
    }
}
