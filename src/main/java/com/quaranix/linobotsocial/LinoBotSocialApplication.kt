/*
 * Applies the saved language to the base context before attaching it, sets up language handling
 * and the API client at startup, and applies the saved language again after each configuration
 * change.
 */
package com.quaranix.linobotsocial

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.utils.LanguageManager

class LinoBotSocialApplication : Application() {

    override fun attachBaseContext(base: Context) {
        val language = LanguageManager.getCurrentLanguage(base)
        LanguageManager.applyLanguage(base, language.code)
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        LanguageManager.initLanguage(this)
        ApiClient.init(this)
    }

    /**
     * The saved language is applied again after the superclass has handled the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val language = LanguageManager.getCurrentLanguage(this)
        LanguageManager.applyLanguage(this, language.code)
    }
}
