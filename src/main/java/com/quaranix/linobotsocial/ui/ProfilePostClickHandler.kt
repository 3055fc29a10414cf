package com.quaranix.linobotsocial.ui

import com.quaranix.linobotsocial.data.model.Post

/**
 * Stateless shared callback: profile post taps have no effect.
 */
internal object ProfilePostClickHandler : (Post) -> Unit {
    override fun invoke(post: Post) {
        // Clicks on profile posts are ignored
    }
}
