/*
 * Unwraps each Preferences snapshot into its email and passes it to the wrapped collector.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class EmailCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields null.
        downstream.emit(value[SessionManager.KEY_EMAIL])
    }
}
