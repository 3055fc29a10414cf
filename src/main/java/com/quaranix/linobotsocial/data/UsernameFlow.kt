/*
 * Adapts a preferences flow into a nullable username flow.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsernameFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call collects upstream anew through a fresh UsernameCollector.
        upstream.collect(UsernameCollector(collector))
    }
}
