/*
 * Holds a day count, which is seven when the caller passes none.
 */
package com.quaranix.linobotsocial.data.model

data class SuspendRequest(
    val days: Int = 7
)
