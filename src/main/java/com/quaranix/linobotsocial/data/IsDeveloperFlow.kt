/*
 * Adapts a preferences flow into a Boolean developer flow.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsDeveloperFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects upstream anew, wrapping the caller's collector.
        upstream.collect(IsDeveloperCollector(collector))
    }
}
