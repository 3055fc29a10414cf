/*
 * Keeps the signed-in user's session in the preferences DataStore named "session" and exposes it
 * two ways: as flows that emit again on every change, and as suspend "Sync" reads that take a
 * single snapshot. saveSession writes every session field in one edit and sets the logged-in flag.
 * updateProfile changes only the profile fields it is given. logout blanks the strings and clears
 * the flags. getUserId and getAuthToken block the calling thread to read the same snapshot.
 */
package com.quaranix.linobotsocial.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The one preferences store of the session (a single instance per file, as DataStore requires).
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionManager(private val context: Context) {

    // These strings are the names under which values are stored on disk, so renaming one makes the
    // value already saved under the old name unreadable.
    companion object {
        internal val KEY_TOKEN       = stringPreferencesKey("auth_token")
        internal val KEY_USER_ID     = stringPreferencesKey("user_id")
        internal val KEY_USERNAME    = stringPreferencesKey("username")
        internal val KEY_DISPLAY_NAME = stringPreferencesKey("display_name")
        internal val KEY_AVATAR_URL  = stringPreferencesKey("avatar_url")
        internal val KEY_EMAIL       = stringPreferencesKey("email")
        internal val KEY_IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        internal val KEY_IS_FOUNDER  = booleanPreferencesKey("is_founder")
        internal val KEY_IS_DEVELOPER = booleanPreferencesKey("is_developer")
        internal val KEY_IS_ADMIN    = booleanPreferencesKey("is_admin")
        internal val KEY_IS_VERIFIED = booleanPreferencesKey("is_verified")
        internal val KEY_FCM_TOKEN   = stringPreferencesKey("fcm_token")
    }

    // Comparing with true turns an absent key into false, so a fresh install reads as logged out
    // with no roles.
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { it[KEY_IS_LOGGED_IN] == true }
    val isFounder:  Flow<Boolean> = context.dataStore.data.map { it[KEY_IS_FOUNDER]  == true }
    val isDeveloper: Flow<Boolean> = context.dataStore.data.map { it[KEY_IS_DEVELOPER] == true }
    val isAdmin:    Flow<Boolean> = context.dataStore.data.map { it[KEY_IS_ADMIN]    == true }
    val isVerified: Flow<Boolean> = context.dataStore.data.map { it[KEY_IS_VERIFIED] == true }
    // These emit null when a key was never written, but an empty string after logout, so both mean
    // no value.
    val token:       Flow<String?> = context.dataStore.data.map { it[KEY_TOKEN] }
    val userId:      Flow<String?> = context.dataStore.data.map { it[KEY_USER_ID] }
    val username:    Flow<String?> = context.dataStore.data.map { it[KEY_USERNAME] }
    val displayName: Flow<String?> = context.dataStore.data.map { it[KEY_DISPLAY_NAME] }
    val avatarUrl:   Flow<String?> = context.dataStore.data.map { it[KEY_AVATAR_URL] }
    val email:       Flow<String?> = context.dataStore.data.map { it[KEY_EMAIL] }

    // If displayName is omitted, the username is stored in its place, as in saveSession("t", "42",
    // "ana"), which stores "ana" as the display name.
    suspend fun saveSession(
        token: String,
        userId: String,
        username: String,
        displayName: String = username,
        avatarUrl: String   = "",
        email: String       = "",
        isFounder: Boolean  = false,
        isDeveloper: Boolean = false,
        isAdmin: Boolean    = false,
        isVerified: Boolean = false,
    ) {
        // All writes sit in one edit transaction, so readers never see a new token paired with the
        // old user's id or roles.
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN]        = token
            prefs[KEY_USER_ID]      = userId
            prefs[KEY_USERNAME]     = username
            prefs[KEY_DISPLAY_NAME] = displayName
            prefs[KEY_AVATAR_URL]   = avatarUrl
            prefs[KEY_EMAIL]        = email
            prefs[KEY_IS_FOUNDER]   = isFounder
            prefs[KEY_IS_DEVELOPER] = isDeveloper
            prefs[KEY_IS_ADMIN]     = isAdmin
            prefs[KEY_IS_VERIFIED]  = isVerified
            // Only saveSession sets this flag to true.
            prefs[KEY_IS_LOGGED_IN] = true
        }
    }

    // first() reads the current snapshot and returns, unlike the flows above, which keep emitting.
    suspend fun getTokenSync():       String?  = context.dataStore.data.first()[KEY_TOKEN]
    suspend fun getUserIdSync():      String?  = context.dataStore.data.first()[KEY_USER_ID]
    suspend fun getUsernameSync():    String?  = context.dataStore.data.first()[KEY_USERNAME]
    suspend fun getDisplayNameSync(): String?  = context.dataStore.data.first()[KEY_DISPLAY_NAME]
    suspend fun isLoggedInSync():     Boolean  = context.dataStore.data.first()[KEY_IS_LOGGED_IN] == true
    suspend fun isFounderSync():      Boolean  = context.dataStore.data.first()[KEY_IS_FOUNDER]   == true
    suspend fun isDeveloperSync():    Boolean  = context.dataStore.data.first()[KEY_IS_DEVELOPER]  == true
    suspend fun isAdminSync():        Boolean  = context.dataStore.data.first()[KEY_IS_ADMIN]      == true
    suspend fun isVerifiedSync():     Boolean  = context.dataStore.data.first()[KEY_IS_VERIFIED]   == true

    // Null means keep the stored value, so a field can be blanked only by passing an empty string.
    suspend fun updateProfile(displayName: String? = null, avatarUrl: String? = null, email: String? = null) {
        context.dataStore.edit { prefs ->
            displayName?.let { prefs[KEY_DISPLAY_NAME] = it }
            avatarUrl?.let   { prefs[KEY_AVATAR_URL] = it }
            email?.let       { prefs[KEY_EMAIL] = it }
        }
    }

    // The push token has its own key, which neither saveSession nor logout writes, so it survives
    // a logout.
    suspend fun saveFcmToken(token: String) {
        context.dataStore.edit { it[KEY_FCM_TOKEN] = token }
    }

    suspend fun getFcmTokenSync(): String? = context.dataStore.data.first()[KEY_FCM_TOKEN]

    // runBlocking holds the calling thread until the read finishes, and any exception becomes
    // null, which looks the same as a missing id.
    fun getUserId(): String? = try {
        kotlinx.coroutines.runBlocking { getUserIdSync() }
    } catch (_: Exception) { null }

    fun getAuthToken(): String? = try {
        kotlinx.coroutines.runBlocking { getTokenSync() }
    } catch (_: Exception) { null }

    // Keys are overwritten with blanks and false instead of removed, so the string flows emit an
    // empty string rather than null after this.
    suspend fun logout() {
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN]        = ""
            prefs[KEY_USER_ID]      = ""
            prefs[KEY_USERNAME]     = ""
            prefs[KEY_DISPLAY_NAME] = ""
            prefs[KEY_AVATAR_URL]   = ""
            prefs[KEY_EMAIL]        = ""
            prefs[KEY_IS_LOGGED_IN] = false
            prefs[KEY_IS_FOUNDER]   = false
            prefs[KEY_IS_DEVELOPER] = false
            prefs[KEY_IS_ADMIN]     = false
            prefs[KEY_IS_VERIFIED]  = false
        }
    }
}
