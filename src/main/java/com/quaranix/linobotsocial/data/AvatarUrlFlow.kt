/*
 * Exposes the stored avatar URL as a flow of nullable strings.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Equivale a map { it[KEY_AVATAR_URL] } sobre las preferencias.
internal class AvatarUrlFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collection subscribes upstream anew and emits one value per snapshot, with no
        // deduplication here.
        upstream.collect(AvatarUrlCollector(collector))
    }
}
