/*
 * Binds a User into a follower row with name, optional job title and round avatar, and makes the
 * whole row open that user's profile. A tap first logs an analytics event through the object
 * returned by getGraph, then starts ProfileActivity with the user and a follower flag as extras
 * and a custom slide animation.
 */
package com.taltaza.io.adapter.viewHolder

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityOptionsCompat
import com.taltaza.io.R
import com.taltaza.io.adapter.GenericAdapter
import com.taltaza.io.extensions.getDpiTopx
import com.taltaza.io.getGraph
import com.taltaza.io.models.User
import com.taltaza.io.util.GlideUrlWithQueryParameter
import com.taltaza.io.views.activities.InformationItemActivity
import com.taltaza.io.views.activities.ProfileActivity
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class FollowerViewHolder constructor(itemView: View) :
    GenericAdapter.AbstractViewHolder<User>(itemView) {

    override fun bindItem(item: User) {
        val context = itemView.context
        itemView.findViewById<TextView>(R.id.followerName).apply {
            text = item.firstName + " " + item.lastName
        }

        // A null job title hides the line; any other value, even an empty string, shows it, and
        // VISIBLE is set again for a rebound view.
        if (item.jobTitle == null) {
            itemView.findViewById<TextView>(R.id.followerJobTitle).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.followerJobTitle).apply {
                text = item.jobTitle
                visibility = View.VISIBLE
            }
        }

        // The avatar shows ic_account_gray while loading and on failure, is decoded at 48 by 48
        // through getDpiTopx and is circle-cropped.
        Glide.with(context).load(GlideUrlWithQueryParameter(item.imageUrl))
            .apply(
                RequestOptions().override(getDpiTopx(48), getDpiTopx(48))
                    .circleCrop()
                    .placeholder(R.drawable.ic_account_gray)
                    .error(R.drawable.ic_account_gray)
            )
            .transition(DrawableTransitionOptions.withCrossFade()).into(itemView.findViewById<AppCompatImageView>(R.id.followerImage))

        itemView.setOnClickListener {
            getGraph(context).analyticsService.logAnalyticsEvent(
                context,
                "opened_follower_profile"
            )
            context.startActivity(
                Intent(
                    context,
                    ProfileActivity()::class.java
                ).apply {
                    // This reads the holder's item property, not the bindItem parameter; putExtra
                    // takes it only because User is Parcelable or Serializable.
                    putExtra(InformationItemActivity.ARG_USER, this@FollowerViewHolder.item)
                    putExtra("is_a_follower", true)
                },
                ActivityOptionsCompat.makeCustomAnimation(
                    context,
                    R.anim.animation_right,
                    R.anim.animation_right
                ).toBundle()
            )
        }
    }
}
