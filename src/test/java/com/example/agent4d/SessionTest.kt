/*
 * Covers login, session checks, language and top-menu actions, running the screens under
 * Robolectric against the app's API server. login and the shared preferences hold the current
 * user: an id of 1 means agent01 is signed in, and 0 means the session was cleared. RecordingTimer
 * is put in place of a screen's timer, so the session clear that pausing schedules can be seen and
 * run by hand. Tests that reach the server with changing data either use their own server process
 * on a free port, or undo their change in a finally block.
 */
package com.example.agent4d

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.storage.SharedPrefManager
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.util.Timer
import java.util.TimerTask

class SessionTest : AppTest() {
    /**
     * Records schedule calls instead of running them, so a test can check the delay and run the
     * task itself. Only the schedule(task, delay) overload is overridden.
     */
    class RecordingTimer : Timer() {
        val scheduled = mutableListOf<Pair<TimerTask, Long>>()
        var cancelled = false
        override fun schedule(task: TimerTask, delay: Long) { scheduled.add(task to delay) }
        /**
         * Sets the flag and still cancels the real Timer, so no thread is left running.
         */
        override fun cancel() { cancelled = true; super.cancel() }
    }

    /**
     * Looked up on each use, so it always reads the current stored user.
     */
    private val prefs get() = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication())

    private fun dashboard(): ActivityController<Dashboard> {
        // setup takes the Dashboard through create, start and resume. The session check starts
        // during that lifecycle.
        val controller = Robolectric.buildActivity(Dashboard::class.java).setup()
        // The progress bar is visible while the session check runs. The test waits until it is
        // hidden before using the screen.
        waitFor("session check") { controller.get().findViewById<View>(R.id.dashboardWrapperProgressBar).visibility != View.VISIBLE }
        return controller
    }

    private fun submitLogin(main: MainActivity, user: String, password: String) {
        edit(main, R.id.editTextEmail, user)
        edit(main, R.id.editTextPassword, password)
        click(main, R.id.buttonLogin)
    }

    @Test
    fun loginOpensDashboardAndSavesTheUser() {
        val main = start(MainActivity::class.java)
        submitLogin(main, "agent01", "secret1")
        assertEquals(Dashboard::class.java.name, nextScreen(main).component!!.className)
        assertEquals("agent01", prefs.user.username)
    }

    @Test
    fun loginFormChecksAndWrongPassword() {
        val main = start(MainActivity::class.java)
        // The user field starts empty because nobody has logged in before this test.
        assertEquals("", text(main, R.id.editTextEmail))
        val progress = main.findViewById<View>(R.id.mainWrapperProgressBar)
        // The login screen runs a version check first. Submitting while its progress bar shows
        // would mix the two requests.
        waitFor("version check") { progress.visibility != View.VISIBLE }
        for ((input, field, error) in listOf(
            Triple("  " to "secret1", R.id.editTextEmail, R.string.alert_email_is_required),
            Triple("agent01" to " ", R.id.editTextPassword, R.string.alert_password_required),
            Triple("agent01" to " abcde ", R.id.editTextPassword, R.string.alert_password_should_be_atleast_6_character_long))) {
            // Clears both errors first, so each case sees only the error set by its own submit.
            main.findViewById<EditText>(R.id.editTextEmail).error = null
            main.findViewById<EditText>(R.id.editTextPassword).error = null
            submitLogin(main, input.first, input.second)
            assertEquals(main.getString(error), main.findViewById<EditText>(field).error.toString())
            // The progress bar staying hidden means the form stopped before sending a request.
            assertTrue("nothing sent", progress.visibility != View.VISIBLE)
        }
        submitLogin(main, "agent01", "wrongpass")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // A failed login must not store a user, so the stored id stays 0.
        assertEquals(0, prefs.user.id)
    }

    @Test
    fun rejectedTokenLogsOut() {
        login()
        // Writes a token the server rejects straight into the preferences file that holds the
        // session.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_shared_preff", 0).edit().putString("token", "bogus").commit()
        val dash = start(Dashboard::class.java)
        // On a rejected token, the Dashboard's session check sends the user back to the login
        // screen and clears the stored user.
        assertEquals(MainActivity::class.java.name, nextScreen(dash).component!!.className)
        assertEquals(0, prefs.user.id)
        assertEquals("Your session has expired, please log in again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherServerVersionOpensDownload() {
        // Opens a ServerSocket on port 0 only to learn a free port, then closes it for the new
        // server process to use.
        val port = ServerSocket(0).use { it.localPort }
        val seed = File("target/seed-version.txt")
        // Copies the seed data with the version row raised to 2.0.0, so this server reports a
        // newer version than the app's own.
        seed.writeText(File("stubs/seed.txt").readText().replace("version|1.0.1.7|/download/agent4d-1.0.1.7.apk", "version|2.0.0|/download/agent4d-2.0.0.apk"))
        val process = runStub(port, File("target/stub-version.log"), seed.path)
        try {
            // withApi points the client at this server only for the block. finally stops the
            // process even when an assert fails.
            withApi("http://127.0.0.1:$port/") {
                login()
                val dash = start(Dashboard::class.java)
                val download = follow<Download>(nextScreen(dash))
                // On a version mismatch, the Dashboard finishes and starts the Download screen.
                assertTrue(dash.isFinishing)
                assertEquals(download.getString(R.string.download_download_version) + " 2.0.0", text(download, R.id.downloadTitle))
                click(download, R.id.buttonDownload)
                val open = shadowOf(download).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, open.action)
                // The download link is the path from the version row joined to the server's base
                // address.
                assertEquals("http://127.0.0.1:$port/download/agent4d-2.0.0.apk", open.dataString)
            }
        } finally {
            process.destroy()
        }
    }

    @Test
    fun aMinuteInBackgroundClearsTheSession() {
        login()
        val controller = dashboard()
        val timer = RecordingTimer()
        // Swaps in the recording timer before pausing, so the scheduled clear can be seen and
        // nothing runs on a real timer.
        controller.get().timer = timer
        controller.pause()
        // Pausing schedules exactly one clear, after 60000 ms.
        assertEquals(listOf(60000L), timer.scheduled.map { it.second })
        controller.resume()
        assertTrue("resume cancels the clear", timer.cancelled)
        // Still signed in, because the recorded task has not run.
        assertEquals(1, prefs.user.id)
        // Runs the recorded task by hand. The task itself clears the user, whatever the cancel
        // flag says.
        timer.scheduled[0].first.run()
        assertEquals(0, prefs.user.id)
    }

    @Test
    fun eachScreensSessionCheckTakesAServerErrorAsAFailure() {
        // Sets up Picasso's content provider, which Picasso uses to get its context, before
        // building the screens.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.example.agent4d.com.squareup.picasso")
        login()
        for (screen in listOf(MainActivity::class.java, Dashboard::class.java, AccountPassword::class.java, CompanyList::class.java,
            BuyTicket::class.java, BuyTicketResult::class.java, Inbox::class.java, InboxList::class.java, InboxResult::class.java,
            BetHistory::class.java, BetHistoryList::class.java, Balance::class.java, BalanceResult::class.java, TotalStakes::class.java,
            TotalStakesResult::class.java, Result::class.java, Winnings::class.java, WinningResult::class.java, FightNumberWinning::class.java,
            FightNumberWinningResult::class.java, RecapCompany::class.java, Recap::class.java, RecapList::class.java, Meaning::class.java,
            MeaningResult::class.java, AccountStatistic::class.java, Guideline::class.java)) {
            val controller = Robolectric.buildActivity(screen).setup()
            // Lets the first session check finish while the server works normally. Any screen that
            // check opened is then cleared, so only the second check is judged.
            settle()
            shadowOf(controller.get()).clearNextStartedActivities()
            // Pausing and resuming runs the session check again, this time with every request
            // failing.
            serverError { controller.pause().resume(); settle() }
            assertNull(screen.simpleName, shadowOf(controller.get()).nextStartedActivity)
            // A server error must neither start another screen nor log the user out.
            assertEquals(screen.simpleName, 1, prefs.user.id)
        }
    }

    @Test
    fun dashboardMenuOpensEachScreen() {
        login()
        val dash = dashboard().get()
        val list = dash.findViewById<ListView>(R.id.menu_list_view)
        val screens = listOf(CompanyList::class.java, Inbox::class.java, BetHistory::class.java, Balance::class.java,
            TotalStakes::class.java, Result::class.java, Winnings::class.java, FightNumberWinning::class.java,
            RecapCompany::class.java, Meaning::class.java, AccountStatistic::class.java, Guideline::class.java)
        // The menu has 12 rows. Row i must open the screen at index i of the list above.
        assertEquals(12, list.adapter.count)
        screens.forEachIndexed { i, screen ->
            list.performItemClick(null, i, i.toLong())
            assertEquals(screen.name, shadowOf(dash).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun languageItemsSwitchLanguageWithoutClearingTheSession() {
        login()
        // Saves Chinese as the chosen language before any Dashboard starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0).edit().putString("My_Lang", "zh").commit()
        val firstItem = { dash: Dashboard -> dash.findViewById<ListView>(R.id.menu_list_view).let { it.adapter.getView(0, null, it) }.findViewById<TextView>(R.id.title).text.toString() }
        // A cold start must show the menu in the saved language.
        assertEquals("saved language on a cold start", "购票", firstItem(dashboard().get()))
        for ((item, label) in listOf(R.id.en to "Buy ticket", R.id.chi to "购票", R.id.idn to "Beli tiket")) {
            val controller = dashboard()
            val timer = RecordingTimer()
            controller.get().timer = timer
            // Picking a language finishes the Dashboard and starts a new one in that language.
            shadowOf(controller.get()).clickMenuItem(item)
            assertTrue(controller.get().isFinishing)
            // Leaving through pause, stop and destroy must not schedule the background session
            // clear, because the user is only changing language.
            controller.pause().stop().destroy()
            assertTrue("no session clear scheduled", timer.scheduled.isEmpty())
            val next = follow<Dashboard>(nextScreen(controller.get()))
            // Both the menu row and the string resource must be in the chosen language.
            assertEquals(listOf(label, label), listOf(firstItem(next), next.getString(R.string.dashboardmenu_buy_ticket)))
        }
    }

    @Test
    fun topMenuChangePasswordLogoutAndExit() {
        login()
        val dash = dashboard().get()
        shadowOf(dash).clickMenuItem(R.id.topbar_change_password)
        assertEquals(AccountPassword::class.java.name, nextScreen(dash).component!!.className)
        shadowOf(dash).clickMenuItem(R.id.topbar_logout)
        assertEquals(0, prefs.user.id)
        val main = follow<MainActivity>(nextScreen(dash))
        // After logout the stored user id is 0, yet the login screen shows the last username in
        // its field.
        assertEquals("agent01", text(main, R.id.editTextEmail))
        shadowOf(dash).clickMenuItem(R.id.topbar_exit)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Exit only asks first. The Dashboard finishes once the dialog's positive button is
        // pressed.
        assertFalse(dash.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("exit") { dash.isFinishing }
    }

    @Test
    fun changePassword() {
        // Uses agent02, so the password change does not affect the agent01 logins of the other
        // tests.
        login("agent02", "secret2")
        try {
            val screen = start(AccountPassword::class.java)
            // The old password is wrong, so the server refuses the change with a toast and no
            // screen opens.
            screen.findViewById<TextView>(R.id.passwordOldPassword).text = "wrongpass"
            screen.findViewById<TextView>(R.id.passwordNewsPassword).text = "secret9"
            click(screen, R.id.passwordButton)
            waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Old password is wrong", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(screen).nextStartedActivity)
            screen.findViewById<TextView>(R.id.passwordOldPassword).text = "secret2"
            click(screen, R.id.passwordButton)
            assertEquals(Dashboard::class.java.name, nextScreen(screen).component!!.className)
            // Logging in with the new password checks that the server saved it.
            assertEquals(1, RetrofitClient.getInstance().api.userLogin("agent02", "secret9", "android", GlobalData().passkey, GlobalData().appversion).execute().body()!!.data.status)
        } finally {
            val g = GlobalData()
            // Runs in finally, so it calls changePassword with secret9 and secret2 even when an
            // assert above failed. This lets later logins as agent02 with secret2 keep working.
            RetrofitClient.getInstance().api.changePassword(prefs.user.token, g.device, g.appversion, g.passkey, "en", "secret9", "secret2").execute()
        }
    }
}
