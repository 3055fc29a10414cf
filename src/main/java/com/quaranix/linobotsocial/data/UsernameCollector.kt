/*
 * Emits the stored username for every preferences snapshot.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UsernameCollector(private val collector: FlowCollector<String?>) :
        FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is forwarded as null rather than a default.
        collector.emit(value[SessionManager.KEY_USERNAME])
    }
}
