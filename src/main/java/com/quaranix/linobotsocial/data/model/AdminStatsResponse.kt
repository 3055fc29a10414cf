/*
 * Success flag plus optional message and stats, both null by default.
 */
package com.quaranix.linobotsocial.data.model

data class AdminStatsResponse(val success: Boolean, val message: String? = null, val stats: AdminStats? = null)
