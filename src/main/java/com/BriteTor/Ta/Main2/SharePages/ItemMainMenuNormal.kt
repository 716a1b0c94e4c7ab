/*
 * Wraps a single inflated side-menu row with an icon and a title, whose enabled state also sets
 * the title to white or to the colorAchromatic4 grey.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.BriteTor.Ta.R

class ItemMainMenuNormal(val parentActivity: FragmentActivity) {
    val root : View = parentActivity.layoutInflater.inflate(R.layout.item_main_menu, null)
    val icon : ImageView = root.findViewById(R.id.item_icon)
    val title : TextView = root.findViewById(R.id.item_title)

    fun setEnable(enable : Boolean) {
        // Clearing both flags stops the row from taking clicks, while the listener set through
        // setListener stays attached.
        root.isEnabled = enable
        root.isClickable = enable
        title.setTextColor( if (enable) Color.WHITE else ContextCompat.getColor(parentActivity, R.color.colorAchromatic4))
    }

    fun setIcon(drawableRes: Int) {
        icon.setImageResource(drawableRes)
    }

    fun setTitle(stringRes: Int) {
        title.setText(stringRes)
    }

    fun setListener(listener : View.OnClickListener) {
        root.setOnClickListener(listener)
    }

}
