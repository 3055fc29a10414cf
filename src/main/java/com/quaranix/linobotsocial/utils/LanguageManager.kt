/*
 * Stores the display language code in private SharedPreferences and applies it. Three things get
 * the locale: the default Locale, the given context's resources and a new configuration context.
 * initLanguage applies it at application start, and BaseActivity applies it to each screen's base
 * context. Reading never fails: an absent or unknown code maps to French.
 */
package com.quaranix.linobotsocial.utils

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app's display language, kept in SharedPreferences. French until another one is saved.
 */
object LanguageManager {

    private const val PREFS_NAME = "language_prefs"
    private const val KEY_LANGUAGE = "language"

    enum class Language(val code: String) {
        FRENCH("fr"),
        ENGLISH("en");

        companion object {
            /** An unknown or missing code gives French. */
            fun fromCode(code: String?): Language = values().firstOrNull { it.code == code } ?: FRENCH
        }
    }

    fun getCurrentLanguage(context: Context): Language =
        Language.fromCode(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null))

    /**
     * Saves the language, sets it as the default locale and on the context's resources, and
     * returns a context configured with it (for attachBaseContext).
     */
    fun applyLanguage(context: Context, code: String): Context {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The code is written only when it differs. Re-applying the saved code at every activity
        // start therefore does no editor write.
        if (prefs.getString(KEY_LANGUAGE, null) != code) prefs.edit().putString(KEY_LANGUAGE, code).apply()

        val locale = Locale(code)
        // This changes the default for the whole process, so locale-dependent formatting elsewhere
        // follows the chosen language.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // updateConfiguration mutates the passed context's own resources, such as the
        // Application's in initLanguage. The call is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        // Only this new context carries the configuration through attachBaseContext; the return
        // value is ignored when called from initLanguage.
        return context.createConfigurationContext(config)
    }

    /** Applies the saved language to the whole application at start. */
    fun initLanguage(application: Application) {
        applyLanguage(application, getCurrentLanguage(application).code)
    }
}
