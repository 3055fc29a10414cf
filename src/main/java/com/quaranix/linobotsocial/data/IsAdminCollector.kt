/*
 * Emits an admin flag downstream for every preferences snapshot.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IsAdminCollector(private val collector: FlowCollector<Boolean>) :
        FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Comparing with true turns a missing key's null into false.
        collector.emit(value[SessionManager.KEY_IS_ADMIN] == true)
    }
}
