/*
 * Shows chat messages in a RecyclerView, one inflated row per MainChatItem. Each bind compares the
 * item's user ID with the session's own ID, ignoring case, and right-aligns and colours the row
 * for the local user or left-aligns it for others. The adapter holds the caller's list by
 * reference, so the caller must notify it after changing items.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.BriteTor.Ta.Main
import com.BriteTor.Ta.MainChatItem
import com.BriteTor.Ta.R

import java.text.SimpleDateFormat
import java.util.Locale

class RecyclerViewAdapterChat(val parentActivity: FragmentActivity, val resourceID: Int, val items: ArrayList<MainChatItem>)
    : RecyclerView.Adapter<RecyclerViewAdapterChat.ViewHolder>()
{
    /**
     * One formatter shared by all binds; times render in 24-hour form such as 14:03:09.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        parentActivity.layoutInflater.inflate(resourceID, parent, false).also {
            return ViewHolder(it)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // IDs match ignoring case, so ABC and abc count as the same user.
        holder.setAlignment(item.mszUserID.equals(Main.getInstance().getSessionInfo().myID(), ignoreCase = true))
        holder.txtMessage.text = item.mszChat
        if (item.mszTime != null) {
            dateFormat.format(item.mszTime.toDate())
            // Example: a time of 14:03:09 and name N gives "[14:03:09] N"; without a time only the
            // name is shown.
            holder.txtInfo.text = "[" + dateFormat.format(item.mszTime.toDate()) + "] " + item.mszName
        } else {
            holder.txtInfo.text = item.mszName
        }
    }

    override fun getItemCount() = items.size

    /**
     * Rows are recycled, so each branch sets every gravity and both parent-alignment rules;
     * addRule with 0 clears the opposite side, otherwise a reused row could keep the rule from its
     * earlier message.
     */
    private fun ViewHolder.setAlignment(isMe: Boolean) {
        // The casts require contentWithBG, txtMessage and txtInfo to sit in LinearLayouts and
        // content in a RelativeLayout, or a ClassCastException results.
        var layoutParams: LinearLayout.LayoutParams
        var relativeLayoutParams: RelativeLayout.LayoutParams
        if (isMe) {
            //mensaje a la derecha
            layoutParams = contentWithBG.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.END
            contentWithBG.layoutParams = layoutParams

            relativeLayoutParams = content.layoutParams as RelativeLayout.LayoutParams
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            content.layoutParams = relativeLayoutParams

            layoutParams = txtMessage.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.END
            txtMessage.layoutParams = layoutParams

            layoutParams = txtInfo.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.END
            txtInfo.layoutParams = layoutParams
            // Sender info uses colorPrimary3 for own messages and colorMessageOther in the
            // left-aligned branch.
            txtInfo.setTextColor(ContextCompat.getColor(parentActivity, R.color.colorPrimary3))


        } else {
            //mensaje a la izquierda
            layoutParams = contentWithBG.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.START
            contentWithBG.layoutParams = layoutParams

            relativeLayoutParams = content.layoutParams as RelativeLayout.LayoutParams
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            content.layoutParams = relativeLayoutParams

            layoutParams = txtMessage.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.START
            txtMessage.layoutParams = layoutParams

            layoutParams = txtInfo.layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.START
            txtInfo.layoutParams = layoutParams
            txtInfo.setTextColor(ContextCompat.getColor(parentActivity, R.color.colorMessageOther))

        }
    }

    /**
     * Looks up the four views once per inflated row; the fields are declared non-null, so the row
     * layout needs all four ids.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtMessage: TextView = itemView.findViewById(R.id.main_chat_item_text)
        val txtInfo: TextView = itemView.findViewById(R.id.main_chat_item_info)
        val content: LinearLayout = itemView.findViewById(R.id.main_chat_item_layout)
        val contentWithBG: LinearLayout = itemView.findViewById(R.id.main_chat_item_background)
    }
}
