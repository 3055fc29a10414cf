package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.MutablePreferences

// Bloque de edición de saveFcmToken: guarda el token FCM.
internal suspend fun saveFcmTokenEdit(prefs: MutablePreferences, token: String) {
    // Writes only the FCM token; every other session key keeps its value.
    prefs[SessionManager.KEY_FCM_TOKEN] = token
}
