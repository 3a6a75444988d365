/*
 * Binds a course notification row: welcome messages show their title as plain text, other types
 * render their message as HTML. An unread dot shows unless read is true. A tap on the row goes to
 * the base class's clickListener, which may be null.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.android.xamoom.htmltextview.HtmlTextView
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.models.CourseNotification

class CourseNotificationViewHolder(itemView: View) : GenericAdapter.AbstractViewHolder<CourseNotification>(itemView){
    override fun bindItem(item: CourseNotification) {
        // Clearing the movement method turns off the text view's own link and scroll handling,
        // which is reset on every bind.
        itemView.findViewById<HtmlTextView>(R.id.title)?.movementMethod = null
        if(item.notificationType == CourseNotification.NotificationTypeEnum.WelcomeMessage){
            itemView.findViewById<HtmlTextView>(R.id.title)?.text = item.title
        }else{
            itemView.findViewById<HtmlTextView>(R.id.title)?.setHtmlText(item.message)
        }

        // A null read flag counts as unread, so the dot is shown.
        if(item.read != true){
            itemView.findViewById<AppCompatImageView>(R.id.newNotificationCircle)?.visibility = View.VISIBLE
        }else{
            itemView.findViewById<AppCompatImageView>(R.id.newNotificationCircle)?.visibility = View.GONE
        }
        itemView.setOnClickListener { clickListener?.onClicked(item) }
    }

}
