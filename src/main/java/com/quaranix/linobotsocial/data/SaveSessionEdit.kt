/*
 * Writes all user fields and the role flags into one preferences edit, overwriting earlier values,
 * and sets the logged-in flag.
 */
package com.quaranix.linobotsocial.data

import androidx.datastore.preferences.core.MutablePreferences

// Bloque de edición de saveSession: guarda los datos del usuario y marca la sesión como iniciada.
internal suspend fun saveSessionEdit(
    prefs: MutablePreferences,
    token: String, userId: String, username: String, displayName: String,
    avatarUrl: String, email: String,
    isFounder: Boolean, isDeveloper: Boolean, isAdmin: Boolean, isVerified: Boolean
) {
    // Keys not set here, such as the FCM token, keep their current values.
    prefs[SessionManager.KEY_TOKEN] = token
    prefs[SessionManager.KEY_USER_ID] = userId
    prefs[SessionManager.KEY_USERNAME] = username
    prefs[SessionManager.KEY_DISPLAY_NAME] = displayName
    prefs[SessionManager.KEY_AVATAR_URL] = avatarUrl
    prefs[SessionManager.KEY_EMAIL] = email
    // Always true, whatever the arguments, so IsLoggedInFlow emits true once this edit is applied.
    prefs[SessionManager.KEY_IS_LOGGED_IN] = true
    prefs[SessionManager.KEY_IS_FOUNDER] = isFounder
    prefs[SessionManager.KEY_IS_DEVELOPER] = isDeveloper
    prefs[SessionManager.KEY_IS_ADMIN] = isAdmin
    prefs[SessionManager.KEY_IS_VERIFIED] = isVerified
}
