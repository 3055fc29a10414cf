/*
 * Turns each Preferences snapshot into the logged-in flag for the wrapped collector.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class IsLoggedInCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Comparing with true maps an absent key (null) to false.
        downstream.emit(value[SessionManager.KEY_IS_LOGGED_IN] == true)
    }
}
