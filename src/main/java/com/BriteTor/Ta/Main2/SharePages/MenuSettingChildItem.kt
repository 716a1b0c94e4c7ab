/*
 * Wraps one inflated settings row (a title, two toggle buttons and an optional spinner) and
 * attaches spinner listeners that turn user choices into session or preset changes. The caller
 * builds a row from a layout id, picks a listener type with setItemSelectedListener, and for the
 * video-count type must then call onVideoLayoutSetting to fill the spinner. Both listener classes
 * skip their first selection callback and then save each later choice. The video-count listener
 * sends a media-control request to Main; the camera-size listener stores a preview size through
 * TPreset and posts messages to Main. Views are looked up as nullable, so on a row lacking a
 * widget the calls that use it do nothing.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton

import androidx.fragment.app.FragmentActivity

import com.BriteTor.Ta.Main
import com.BriteTor.Ta.MainSingleton.SessionInfo
import com.BriteTor.Ta.R
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TPreset

import kotlin.math.max

class MenuSettingChildItem(val parentActivity: FragmentActivity, id:Int){
    /**
     * Resolved on every access rather than cached, so each read sees the current singleton.
     */
    private val main: Main get() = Main.getInstance()
    private val sessionInfo: SessionInfo get() = main.getSessionInfo()
    private val config: TConfig get() = TConfig.getInstance()

    var listener: AdapterView.OnItemSelectedListener? = null

    /**
     * Inflated without a parent, so the caller must add root to a container itself.
     */
    val root: View = parentActivity.layoutInflater.inflate(id, null)

    val titleView: TextView? = root.findViewById(R.id.setting_menu_text)
    val toggleEntry: ToggleButton? = root.findViewById(R.id.main_setting_switch_entry)
    val toggleEnd: ToggleButton?  = root.findViewById(R.id.main_setting_switch_end)
    val spinner: Spinner?  = root.findViewById(R.id.setting_menu_spinner)


    /**
     * Reads and writes toggleEnd, not toggleEntry; with no toggleEnd the getter returns false and
     * the setter does nothing.
     */
    var isChecked: Boolean
        get() = toggleEnd?.isChecked ?: false
        set(value) {
            toggleEnd?.isChecked = value
        }

    var isEnabled: Boolean
        get() = toggleEnd?.isEnabled ?: false
        set(value) {
            toggleEnd?.isEnabled = value
        }

    /**
     * With no titleView the getter yields the text "null", because toString is called on a null
     * CharSequence.
     */
    var title: String
        get() = titleView?.text.toString()
        set(value) {
            this.titleView?.setText(value)
        }

    /**
     * Goes to toggleEntry, the other toggle from the one isChecked and isEnabled use.
     */
    fun setCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener){
        toggleEntry?.setOnCheckedChangeListener(listener)
    }

    /**
     * Does nothing when the row has no spinner. TomskSetting builds the same camera-size listener
     * as CameraSize. The camera listener installs its adapter in its init, while the video-count
     * one leaves the spinner empty until onVideoLayoutSetting runs.
     */
    fun setItemSelectedListener(type: ChildItemListenerType) {
        this.spinner?.let { spinner ->
            listener = when (type) {
                ChildItemListenerType.MaxVideoNumber -> {
                    SpinnerMaxVideoNumberItemSelectedListener(spinner)
                }

                ChildItemListenerType.CameraSize -> {
                    SpinnerCameraSizeItemSelectedListener(spinner)
                }

                ChildItemListenerType.TomskSetting -> {
                    SpinnerCameraSizeItemSelectedListener(spinner)
                }
            }
        }
    }

    /**
     * No-op unless the stored listener is the video-count kind; call it after
     * setItemSelectedListener(MaxVideoNumber) and again whenever the session layout changes.
     */
    fun onVideoLayoutSetting(){
        (listener as? SpinnerMaxVideoNumberItemSelectedListener)?.onVideoLayoutSetting()
    }


    fun setClickListener(listener: View.OnClickListener){
      this.root.setOnClickListener(listener)
    }

    enum class ChildItemListenerType{
        MaxVideoNumber,
        CameraSize,
        TomskSetting
    }

    inner class SpinnerMaxVideoNumberItemSelectedListener(val spinner: Spinner)
        : AdapterView.OnItemSelectedListener
    {
        // Set by a real selection and cleared by saveChangeVideoSetting, so each selection
        // triggers at most one save.
        private var changed = false

        // Layout captured when the list was built; saving requires the session layout to still
        // match it.
        var selectVideoLayout:Int = 0
        var currentMaxVideoCount:Int = 0

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // The first callback is dropped, because the spinner reports the initial programmatic
            // selection and that choice must not be saved. The counter is reset whenever
            // onVideoLayoutSetting rebuilds the list.
            spinnerFirstTime++
            if(spinnerFirstTime <= 1) return
            val s = parent.getItemAtPosition(position)
            if (position >= 0 && s != null) {
                changed = true
                // Spinner items must be integer strings, or toInt throws.
                currentMaxVideoCount = s.toString().toInt()
                saveChangeVideoSetting()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        private fun saveChangeVideoSetting() {
            if(!changed){
                return
            }
            changed = false
            // Sends only when share control is on, the layout is unchanged since the list was
            // built and the count differs. Example: session count 4, layout still current, user
            // picks 6, which sends (6, 6, current quality); picking 4 sends nothing.
            if(sessionInfo.enableShareControl(0L)
                && sessionInfo.videoLayout == selectVideoLayout.toLong()
                && sessionInfo.maxVideoNumberVideo != currentMaxVideoCount)
            {
                main.sendMediaControlSubSetMaxMVASVideoCount(currentMaxVideoCount, currentMaxVideoCount, sessionInfo.videoQuality)
            }
        }

        private var spinnerFirstTime = 0

        fun onVideoLayoutSetting(){
            selectVideoLayout = sessionInfo.videoLayout.toInt()

            // pick the spinner values for the current video layout
            val items = when(sessionInfo.videoLayout) {
                1L -> {
                    if (sessionInfo.largeScaleUserVideo)
                        R.array.array_max_video_number_video_layout1_largeScale
                    else
                        R.array.array_max_video_number_video_layout1
                }

                2L -> {
                    if (sessionInfo.largeScaleUserVideo)
                        R.array.array_max_video_number_video_layout2_largeScale
                    else
                        R.array.array_max_video_number_video_layout2
                }

                4L -> {
                    if (sessionInfo.largeScaleUserVideo)
                        R.array.array_max_video_number_video_layout4_largeScale
                    else
                        R.array.array_max_video_number_video_layout4
                }

                else -> {
                    if (sessionInfo.largeScaleUserVideo)
                        R.array.array_max_video_number_video_layout0_largeScale
                    else
                        R.array.array_max_video_number_video_layout0
                }
            }

            ArrayAdapter.createFromResource(parentActivity, items, R.layout.main_setting_number_spinner_item).also {
                spinner.adapter = it

                currentMaxVideoCount = sessionInfo.maxVideoNumberVideo

                // getPosition returns -1 when the current count is not in the array, so max falls
                // back to the first item.
                val pos = it.getPosition(currentMaxVideoCount.toString())
                // Reset just before selecting, so the callback that follows this rebuild is the
                // one dropped.
                spinnerFirstTime = 0
                spinner.setSelection(max(pos, 0))
                spinner.onItemSelectedListener = this

                // The row is shown and usable only with share control on and a layout other than
                // 51 or 101; otherwise it is removed from layout.
                if(sessionInfo.enableShareControl(0) && sessionInfo.videoLayout != 51L && sessionInfo.videoLayout != 101L)
                {
                    root.visibility = View.VISIBLE
                    spinner.isEnabled = true
                }
                else{
                    root.visibility = View.GONE
                    spinner.isEnabled = false
                }
            }


        }
    }

    inner class SpinnerCameraSizeItemSelectedListener(val spinner: Spinner)
        : AdapterView.OnItemSelectedListener
    {
        private var changed = false

        private var cameraString = ""

        // Never reset, so only the first callback after init is ignored for this listener's
        // lifetime.
        private var spinnerFirstTime = 0

        init {
            ArrayAdapter.createFromResource(parentActivity, R.array.array_camera_size, R.layout.main_setting_number_spinner_item ).also {
                spinner.adapter = it

                // Maps the current encode width to a label: 320 to CIF, 640 to SD, 1280 to HD,
                // 1920 to FHD. A label not found in the array makes getPosition return -1, and max
                // then selects the first item.
                val pos = it.getPosition(
                    when(TPreset.videoEncodeWidth()) {
                        320 -> "CIF"
                        640 -> "SD"
                        1280 -> "HD"
                        1920 -> "FHD"
                        else ->"" })

                spinner.setSelection(max(pos, 0))
                // Assigned after setSelection, and the first callback it later receives is skipped
                // by spinnerFirstTime.
                spinner.onItemSelectedListener = this

                cameraString = ""
            }
        }

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            spinnerFirstTime++
            if(spinnerFirstTime <= 1) return
            val s = parent.getItemAtPosition(position)
            if (position >= 0 && s != null) {
                changed = true
                cameraString = s.toString()
                saveChangeCameraSizeSetting(cameraString)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }

        private fun saveChangeCameraSizeSetting(cameraString: String) {
            if(!changed){
                return
            }
            changed = false
            // Stores the chosen label as the preview size, then posts 4015 or 4016 depending on
            // isTomskAvailable, and always 4013 last.
            TPreset.setPreviewSize(parentActivity, cameraString)
            if(config.isTomskAvailable()){
                main.postMessage(4015)
            }
            else {
                main.postMessage(4016)
            }
            main.postMessage(4013)
        }
    }
}
