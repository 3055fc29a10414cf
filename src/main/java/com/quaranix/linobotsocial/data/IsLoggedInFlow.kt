/*
 * Exposes the logged-in flag as a non-null Boolean flow.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Equivale a map { it[KEY_IS_LOGGED_IN] == true } sobre las preferencias.
internal class IsLoggedInFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection subscribes upstream anew and emits one Boolean per snapshot, with
        // repeated values passed through.
        upstream.collect(IsLoggedInCollector(collector))
    }
}
