/*
 * Binds one row of the paginated leaderboard list with position, name and points, and forwards
 * clicks on the row, the name or the points to the adapter's clickListener with the bound item.
 * The background's constant state is saved at construction. Each bind uses it to reset a recycled
 * row to the layout background before deciding whether to highlight it. The viewer's own entry is
 * highlighted only when the owning LeaderBoardActivity is present and not in search mode.
 */
package com.taltaza.io.adapter.viewHolder

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapterPagination
import com.taltaza.io.extensions.onClick
import com.taltaza.io.models.LeaderBoardData
import com.taltaza.io.models.NewHire
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.activities.LeaderBoardActivity
import com.taltaza.io.views.widgets.ThemingTextView
import com.taltaza.io.extensions.getDpiTopx
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class LeaderBoardItemViewHolder(itemView: View, val activity: LeaderBoardActivity?) : GenericAdapterPagination.AbstractViewHolder<LeaderBoardData.LeaderBoardItemData>(itemView) {
    /**
     * Snapshot of the layout background taken before any bind; newDrawable builds a new drawable
     * from it on every bind, so a row highlighted earlier goes back to its default look.
     */
    private val defaultBackgroundState = itemView.background?.constantState
    private fun loadProfileImage(itemView: View, item: NewHire) {
        Glide
                .with(itemView.context)
                .load(GlideUrlWithQueryParameter(item.imageUrl))
                .apply(RequestOptions().
                        override(getDpiTopx(48), getDpiTopx(48)).
                        centerCrop()
                        .placeholder(R.drawable.ic_account_gray)
                        .error(R.drawable.ic_account_gray))
                .into(itemView.findViewById<AppCompatImageView>(R.id.newHireImage))
    }

    override fun bindItem(item: LeaderBoardData.LeaderBoardItemData) {
        val context = itemView.context
        itemView.findViewById<TextView>(R.id.position)?.text = item.position?.toString()
        itemView.findViewById<ThemingTextView>(R.id.name)?.text = item.name

        val points = "${item.points?.toString() ?: ""} ${context.getString(R.string.points)}"
        itemView.findViewById<ThemingTextView>(R.id.points)?.text = points

        itemView.background = defaultBackgroundState?.newDrawable()
        // A null activity makes this comparison false, so the row is then never highlighted; an
        // alpha of 70 out of 255 gives only a light tint of the contrast color.
        if (activity?.isInSearchMode == false) {
            if (item.self == true) {
                itemView.findViewById<ThemingTextView>(R.id.name)?.text = context.getString(R.string.you) ?: ""
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.leaderboard_contrast))
                itemView.getBackground().setAlpha(70);
            }
        }

        itemView.findViewById<View>(R.id.leaderBoardItem)?.onClick { _ ->
            clickListener?.onClicked(item)
        }

        itemView.findViewById<ThemingTextView>(R.id.name)?.onClick { _ ->
            clickListener?.onClicked(item)
        }

        itemView.findViewById<ThemingTextView>(R.id.points)?.onClick { _ ->
            clickListener?.onClicked(item)
        }
    }
}
