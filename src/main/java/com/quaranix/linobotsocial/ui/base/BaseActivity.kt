/*
 * Subclasses are shown in the saved language: attachBaseContext gives AppCompatActivity a context
 * that LanguageManager has configured with the saved code before any view is inflated.
 */
package com.quaranix.linobotsocial.ui.base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quaranix.linobotsocial.utils.LanguageManager

/**
 * Base of the app's screens: each one opens in the saved language.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.applyLanguage(newBase, LanguageManager.getCurrentLanguage(newBase).code))
    }
}
