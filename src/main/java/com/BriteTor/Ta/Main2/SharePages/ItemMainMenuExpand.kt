/*
 * Builds one collapsible side-menu group from a layout: tapping the header row shows or hides a
 * container of child views. The indicator image shows whether the group is open, folded or
 * disabled. expand and fold check their own preconditions, so the click handler can call them
 * without checks. setEnable greys out the header without folding a group that is already open.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.BriteTor.Ta.R

class ItemMainMenuExpand(val parentActivity: FragmentActivity) {
    val root : View = parentActivity.layoutInflater.inflate(R.layout.item_main_menu_expand, null)
    val icon : ImageView = root.findViewById(R.id.item_icon)
    val title : TextView = root.findViewById(R.id.item_title)
    val indicator : ImageView = root.findViewById(R.id.item_indicator)
    val parentContainer : ConstraintLayout = root.findViewById(R.id.item_parent_container)
    val childContainer : LinearLayout = root.findViewById(R.id.item_child_container)

    init {
        // The toggle sits on the header container, apart from any listener attached to root
        // through setListener.
        parentContainer.setOnClickListener {
            if (childContainer.visibility == View.VISIBLE) {
                fold()
            } else {
                expand()
            }
        }
    }

    fun setEnable(enable : Boolean) {
        parentContainer.isEnabled = enable
        parentContainer.isClickable = enable
        title.setTextColor( if (enable) Color.WHITE else ContextCompat.getColor(parentActivity, R.color.colorAchromatic4))
        // An open group keeps its close indicator; only a folded group's indicator switches
        // between the enabled and disabled open icons.
        if (childContainer.visibility != View.VISIBLE)
            indicator.setImageResource( if (enable) R.drawable.ic_live_toolbar_group_open else R.drawable.ic_live_toolbar_group_open_disable)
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

    fun addChild( child : View) {
        childContainer.addView(child)
    }

    fun addChild( child : List<View>) {
        for (view in child) {
            childContainer.addView(view)
        }
    }

    fun removeChild(child: View) {
        val index = childContainer.indexOfChild(child)
        // A view that is not a child gives -1 and is ignored.
        if (-1 != index) {
            childContainer.removeViewAt(index)
        }
    }

    fun removeChild(child: List<View>) {
        for (view in child) {
            val index = childContainer.indexOfChild(view)
            if (-1 != index) {
                childContainer.removeViewAt(index)
            }
        }
    }

    fun expand() {
        // A disabled group never opens, though one already open stays open until fold is called.
        if (!parentContainer.isEnabled)
            return

        indicator.setImageResource(R.drawable.ic_live_toolbar_group_close)
        childContainer.visibility = View.VISIBLE
    }

    fun fold() {
        // Folding a group that is already hidden leaves the indicator untouched.
        if (childContainer.visibility != View.VISIBLE)
            return

        indicator.setImageResource( if (parentContainer.isEnabled) R.drawable.ic_live_toolbar_group_open else R.drawable.ic_live_toolbar_group_open_disable)
        childContainer.visibility = View.GONE
    }

}
