package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.MutablePreferences

// Bloque de edición de logout: borra todas las preferencias de la sesión.
internal suspend fun clearSessionEdit(prefs: MutablePreferences) { prefs.clear() }
