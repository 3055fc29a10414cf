/*
 * Helpers shared by the screen tests. startBackend prepares a server and the stored session before
 * any activity is built, and waitUntil polls for asynchronous results while running the main
 * looper. The two click helpers reach popup menus and dialogs, which live outside the activity's
 * views. Both click helpers wait for their target to show, so callers can use them straight after
 * the click that opens it.
 */
package com.quaranix.linobotsocial.ui

import android.os.Looper
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.quaranix.linobotsocial.data.SessionManager
import com.quaranix.linobotsocial.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Points the app at a fresh backend stand-in and stores [username]'s session (none if null). */
internal fun startBackend(username: String?): BackendServer {
    val server = BackendServer.start()
    // A JVM-wide system property, so each call repoints it to the newest server.
    System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl())
    val session = SessionManager(RuntimeEnvironment.getApplication())
    runBlocking {
        // A null username clears any session left by an earlier test; otherwise the token and id
        // for that username are taken from the server.
        if (username == null) session.logout()
        else session.saveSession(server.tokenFor(username), server.userIdOf(username), username)
    }
    return server
}

/** Runs the main looper while the network and DataStore threads work, until [done] holds. */
internal fun waitUntil(done: () -> Boolean) {
    // A 10-second deadline; with 20 ms sleeps that allows roughly 500 polls.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling first runs whatever the background threads posted, so done() sees their effects
        // on the same pass.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Fails the test with "timed out" once the deadline has passed, instead of hanging.
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Clicks the item titled [title] of the popup menu being shown. */
internal fun clickPopupItem(title: String) {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    waitUntil { app.latestPopupWindow?.isShowing == true }
    val list = app.latestPopupWindow.contentView as ListView
    // The popup's rows are MenuItem entries. The first position whose title matches is clicked,
    // and first() throws NoSuchElementException if no title matches.
    list.performItemClick(null, (0 until list.count).first { (list.adapter.getItem(it) as MenuItem).title == title }, 0)
}

/** Clicks a button of the dialog being shown. */
internal fun clickDialogButton(which: Int = AlertDialog.BUTTON_POSITIVE) {
    // The cast assumes the latest dialog is an androidx AlertDialog; the button defaults to the
    // positive one.
    waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
}
