/*
 * Provides the avatar loader that the adapters share, drawing a circle-cropped image from a URL or
 * the placeholder.
 */
package com.quaranix.linobotsocial.ui.adapter

import android.widget.ImageView
import coil.load
import coil.transform.CircleCropTransformation
import com.quaranix.linobotsocial.R

/**
 * Loads a round avatar as BlockedUserAdapter does; with no URL the placeholder is still loaded,
 * replacing any avatar left from a recycled row.
 */
internal fun ImageView.loadAvatar(url: String?) {
    // Null and empty URLs both take the placeholder branch. A failed download shows the same
    // placeholder through error.
    if (!url.isNullOrEmpty()) {
        load(url) {
            crossfade(true)
            placeholder(R.drawable.bg_avatar_placeholder)
            error(R.drawable.bg_avatar_placeholder)
            transformations(CircleCropTransformation())
        }
    } else {
        load(R.drawable.bg_avatar_placeholder) {
            transformations(CircleCropTransformation())
        }
    }
}
