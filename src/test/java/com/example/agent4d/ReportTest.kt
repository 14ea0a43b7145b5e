/*
 * Drives the report screens after logging in as agent01. Each form screen takes dates or search
 * words, and its button opens a result screen whose text is checked. Pressing back on that result
 * reopens the form with the same inputs filled in. The screens list lets one loop run the print,
 * SMS and share actions of the six result screens by building view ids from a name prefix. printer
 * must grant SEND_SMS and pair or unpair the printer before a screen starts. The failure tests
 * cover invalid input, a server error around each request and a denied SMS permission.
 */
package com.example.agent4d

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

class ReportTest : AppTest() {
    /**
     * Pairs each result screen with the prefix of its view id names. Loops build ids such as
     * prefix + "Txt" from this prefix, so the names in the layouts must follow this pattern.
     */
    private val screens = listOf(
        BalanceResult::class.java to "balanceResult", TotalStakesResult::class.java to "totalStakesResult",
        WinningResult::class.java to "winningResult", FightNumberWinningResult::class.java to "fightNumberWinningResult",
        MeaningResult::class.java to "meaningResult", AccountStatistic::class.java to "accountStatistic")

    /**
     * Formats today plus offset days as day, month and year joined by sep, with no zero padding.
     * For example, day 3 of month 9 comes out as 3/9/ followed by the year when sep is "/". The
     * forms take "/" and the report headers are expected to use "-".
     */
    private fun day(offset: Long, sep: String) = LocalDate.now().plusDays(offset).let { "${it.dayOfMonth}$sep${it.monthValue}$sep${it.year}" }
    /**
     * Looks an id up by its resource name at run time. An unknown name yields 0, so a later
     * findViewById finds nothing.
     */
    private fun id(a: Activity, name: String) = a.resources.getIdentifier(name, "id", a.packageName)

    /** Taps the button and returns the result screen it opens with its report text. */
    private fun submit(screen: Activity, button: Int, txt: Int): Pair<Activity, String> {
        // The click is expected to start the result screen synchronously, because nextScreen reads
        // the started intent straight after it.
        click(screen, button)
        // follow turns the started intent into a running activity, so the result text can be read
        // from real views.
        val result = follow<Activity>(nextScreen(screen))
        return result to text(result, txt)
    }

    private fun back(result: Activity): Activity {
        // A result screen is expected to start its form again on back, rather than only finishing,
        // so follow has an intent to run.
        result.onBackPressed()
        return follow(nextScreen(result))
    }

    private fun printer(paired: Boolean) {
        // Grants SEND_SMS to the application before any screen starts, so the SMS action sends at
        // once instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)
        pairPrinter(paired)
    }

    @Test
    fun balanceShowsPersonalAndAgentReportOfTheDateRange() {
        login()
        // Places bets on companies M and S first, so the personal balance has stake lines for both
        // companies.
        bet("101", "S", "2468#7")
        val balance = start(Balance::class.java)
        edit(balance, R.id.balanceStartDateTxt, day(-1, "/"))
        edit(balance, R.id.balanceEndDateTxt, day(0, "/"))
        val (personal, mine) = submit(balance, R.id.balancePersonalBtn, R.id.balanceResultTxt)
        // The dates are typed with "/" but the header shows them with "-". agent01's own block
        // comes first.
        assertTrue(mine, mine.startsWith("BALANCE\n${day(-1, "-")} to ${day(0, "-")}\n\n[agent01]\nM Mega Draw: stake "))
        // Win 14500 is the sum of agent01's two winning lines that the winnings test expects:
        // 12500 plus 2000.
        assertTrue(mine, mine.contains("\nS Star Toto: stake ") && mine.contains("\nWin: 14500\n"))
        // Back must restore both date fields. The agent report below is then run from this
        // refilled form without typing the dates again.
        val again = back(personal)
        assertEquals(day(-1, "/"), text(again, R.id.balanceStartDateTxt))
        assertEquals(day(0, "/"), text(again, R.id.balanceEndDateTxt))
        val agents = submit(again, R.id.balanceAgentBtn, R.id.balanceResultTxt).second
        // The agent report lists the agents under agent01 and leaves out agent01's own block.
        // agent02's win is 7500 plus 1000.
        assertTrue(agents, agents.contains("\n\n[agent02]\nS Star Toto: stake ") && agents.contains("\nWin: 8500\n") && !agents.contains("agent01"))
    }

    @Test
    fun totalStakesShowsPersonalAndAgentStakesOfTheDate() {
        login()
        // Two bets on different companies on the same day. The personal report should show the S
        // stake, and the agent report shows agent02's M stake.
        bet("101", "S", "2468#7")
        bet("102", "M", "1357#4")
        val stakes = start(TotalStakes::class.java)
        edit(stakes, R.id.totalStakesStartDateTxt, day(0, "/"))
        val (personal, mine) = submit(stakes, R.id.totalStakesPersonalBtn, R.id.totalStakesResultTxt)
        assertTrue(mine, mine.startsWith("TOTAL STAKES\n${day(0, "-")}\n\n[agent01]\n") && mine.contains("\nS Star Toto: stake "))
        val again = back(personal)
        assertEquals(day(0, "/"), text(again, R.id.totalStakesStartDateTxt))
        val agents = submit(again, R.id.totalStakesAgentBtn, R.id.totalStakesResultTxt).second
        assertTrue(agents, agents.contains("\n\n[agent02]\n") && agents.contains("\nM Mega Draw: stake ") && !agents.contains("agent01"))
    }

    @Test
    fun winningsShowsPersonalAndAgentWinsOfTheDate() {
        login()
        val winnings = start(Winnings::class.java)
        edit(winnings, R.id.winningStartDateTxt, day(-1, "/"))
        val (personal, mine) = submit(winnings, R.id.winningPersonalBtn, R.id.winningResultTxt)
        // Exact match: each line shows the company code, number, prize, count times prize amount
        // and product. The block ends with the total and a blank line.
        assertEquals("WINNINGS\n${day(-1, "-")}\n\n[agent01]\nM 1234 1st 5x2500 = 12500\nM 8765 2nd 2x1000 = 2000\nTotal win: 14500\n\n", mine)
        val again = back(personal)
        assertEquals(day(-1, "/"), text(again, R.id.winningStartDateTxt))
        val agents = submit(again, R.id.winningAgentBtn, R.id.winningResultTxt).second
        assertEquals("WINNINGS\n${day(-1, "-")}\n\n[agent02]\nS 3333 1st 3x2500 = 7500\nS 7654 2nd 1x1000 = 1000\nTotal win: 8500\n\n", agents)
    }

    @Test
    fun fightNumberWinningShowsStakesOnEachResultOfTheDate() {
        login()
        val fight = start(FightNumberWinning::class.java)
        edit(fight, R.id.fightNumberWinningStartDateTxt, day(-1, "/"))
        val report = submit(fight, R.id.fightNumberWinningBtn, R.id.fightNumberWinningResultTxt).second
        // Lists every winning number of the date, grouped by company code, with the stake placed
        // on it and the payout.
        assertTrue(report, report.startsWith("FIGHT NUMBER WINNING\n${day(-1, "-")}\nM 1st 1234: stake 5, pays 12500\nM 2nd 5678: stake 2, pays 2000\n"))
        assertTrue(report, report.contains("\nS 1st 3333: stake 3, pays 7500\nS 2nd 4567: stake 1, pays 1000\n"))
    }

    @Test
    fun meaningShowsTheMeaningAndBackRefillsTheSearch() {
        login()
        val meaning = start(Meaning::class.java)
        // The search uses both a number and a description. The asserted result holds 1234, which
        // matches the number, and 3333, whose meaning contains the word.
        edit(meaning, R.id.meaningNumberTxt, "1234")
        edit(meaning, R.id.meaningDescTxt, "brother")
        val (result, shown) = submit(meaning, R.id.meaningBtn, R.id.meaningResultTxt)
        assertEquals("1234 - Ladder\n3333 - Three brothers\n\n", shown)
        val again = back(result)
        assertEquals("1234", text(again, R.id.meaningNumberTxt))
        assertEquals("brother", text(again, R.id.meaningDescTxt))
        edit(again, R.id.meaningNumberTxt, "9999")
        // The second search has a number with no match and an empty description. It must give a
        // toast and open no result screen.
        edit(again, R.id.meaningDescTxt, "")
        click(again, R.id.meaningBtn)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "No meaning found" }
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun accountStatisticShowsTheStatistic() {
        login()
        val stats = start(AccountStatistic::class.java)
        // The statistic loads after the screen starts and its text view is hidden until then, so
        // the test waits for it to become visible before reading it.
        waitFor("statistic") { stats.findViewById<View>(R.id.accountStatisticTxt).visibility == View.VISIBLE }
        val shown = text(stats, R.id.accountStatisticTxt)
        assertTrue(shown, shown.startsWith("STATISTIC\n\n[agent01]\nTickets: ") && shown.contains("\n\n[agent02]\nTickets: "))
    }

    @Test
    fun guidelineShowsTheHtml() {
        login()
        val web = start(Guideline::class.java).findViewById<WebView>(R.id.txtGuideline)
        // Stays null until the screen hands its HTML to the WebView. The test then checks the data
        // and MIME type of that load.
        waitFor("guideline") { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.startsWith("<h3>How to bet</h3>"))
        assertEquals("text/html", shadowOf(web).lastLoadDataWithBaseURL.mimeType)
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun reportScreensPrintSendAndShareTheirText() {
        login()
        printer(true)
        for ((cls, p) in screens) {
            // Each result screen is started directly with its report text in the ResultStr extra,
            // so no form or server call is needed first.
            val a = start(cls, "ResultStr" to "Report of $p")
            waitFor("report") { text(a, id(a, p + "Txt")).isNotBlank() }
            // Trimmed text is what SMS and share must send. Print adds four newlines after it.
            val shown = text(a, id(a, p + "Txt")).trim()
            val nav = a.findViewById<BottomNavigationView>(id(a, p + "BottomNavAction"))

            nav.selectedItemId = R.id.navActionPrint
            a.findViewById<Switch>(id(a, p + "PrintSwitch")).isChecked = true
            click(a, id(a, p + "TransactionButton"))
            // btPrint is private, so it is read by reflection. Its socket is only set once a print
            // has connected.
            val bt = cls.getDeclaredField("btPrint").apply { isAccessible = true }.get(a) as BtPrint
            // Waits until bytes reach the shadow socket's output, because the print runs off the
            // main thread.
            waitFor("print on $p") { bt.socket != null && shadowOf(bt.socket!!).outputStreamSink.available() > 0 }
            assertEquals(shown + "\n\n\n\n", printed(bt))

            nav.selectedItemId = R.id.navActionSMS
            edit(a, id(a, p + "PhoneNumberTxt"), "0812345678")
            click(a, id(a, p + "BtnPhoneNumberOk"))
            val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
            assertEquals("0812345678", sms.destinationAddress)
            // A long report is split into several SMS parts. Joined back together, they must equal
            // the shown text.
            assertEquals(shown, sms.parts.joinToString(""))

            nav.selectedItemId = R.id.navActionShare
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // Share starts a chooser that wraps the send intent. The report text is carried in
            // EXTRA_TEXT.
            assertEquals(shown, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun printNeedsTheSwitchAndAPairedPrinterAndReportErrorsOnlyToast() {
        login()
        // SEND_SMS is granted, but no printer is paired, so each print attempt must fail.
        printer(false)
        for ((cls, p) in screens) {
            // Clears earlier toasts, so the asserts below only see toasts from this screen.
            ShadowToast.reset()
            val a = start(cls, "ResultStr" to "Report of $p")
            a.findViewById<BottomNavigationView>(id(a, p + "BottomNavAction")).selectedItemId = R.id.navActionPrint
            val switch = a.findViewById<Switch>(id(a, p + "PrintSwitch"))
            switch.isChecked = false
            click(a, id(a, p + "TransactionButton"))
            // With the switch off, the button shows this toast at once, without any wait.
            assertEquals(a.getString(R.string.alert_bluetooth_not_conneted), ShadowToast.getTextOfLatestToast())
            switch.isChecked = true
            click(a, id(a, p + "TransactionButton"))
            waitFor("no printer on $p") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.alert_cannot_connect_to_printer) }
            assertEquals("No paired printer", text(a, id(a, p + "PrintInfo")))
            // After a failed connection, the screen turns the print switch back off and shows the
            // reason in PrintInfo.
            assertFalse(switch.isChecked)
        }
        val balance = start(Balance::class.java)
        // Day 32 is not a valid date. The form must reject it with a toast and open no result.
        edit(balance, R.id.balanceStartDateTxt, "32/1/2024")
        click(balance, R.id.balancePersonalBtn)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Invalid date" }
        assertNull(shadowOf(balance).nextStartedActivity)
    }

    @Test
    fun serverErrorsOnTheReportScreensTakeTheFailurePath() {
        login()
        // Every request made inside this block gets a server error. For each form button, a toast
        // is expected and no result screen.
        serverError {
            for ((screen, button) in listOf(Balance::class.java to R.id.balancePersonalBtn, Balance::class.java to R.id.balanceAgentBtn,
                    TotalStakes::class.java to R.id.totalStakesPersonalBtn, TotalStakes::class.java to R.id.totalStakesAgentBtn,
                    Winnings::class.java to R.id.winningPersonalBtn, Winnings::class.java to R.id.winningAgentBtn,
                    FightNumberWinning::class.java to R.id.fightNumberWinningBtn, Meaning::class.java to R.id.meaningBtn)) {
                val a = start(screen)
                ShadowToast.reset()
                click(a, button)
                settle()
                // The button's resource name is passed as the message, so a failing assert names
                // the button.
                assertServerErrorToast(a.resources.getResourceEntryName(button))
                assertNull(shadowOf(a).nextStartedActivity)
            }
            val stats = start(AccountStatistic::class.java)
            settle()
            // The statistic screen shows the HTTP error text in its view instead of a toast.
            assertTrue(text(stats, R.id.accountStatisticTxt).startsWith("HTTP 500"))
            val web = start(Guideline::class.java).findViewById<WebView>(R.id.txtGuideline)
            settle()
            // The guideline keeps its WebView visible even when loading the page fails.
            assertEquals(View.VISIBLE, web.visibility)
        }
    }

    @Test
    fun aDeniedSmsPermissionSendsNoReport() {
        login()
        // printer is not called here, so SEND_SMS is not granted. Sending must first ask for the
        // permission.
        for ((cls, p) in screens) {
            val a = start(cls, "ResultStr" to "Report of $p")
            // Keeps the last sent message from before this screen. assertSame then proves that
            // denying the permission sent nothing new.
            val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
            a.findViewById<BottomNavigationView>(id(a, p + "BottomNavAction")).selectedItemId = R.id.navActionSMS
            edit(a, id(a, p + "PhoneNumberTxt"), "0812345678")
            click(a, id(a, p + "BtnPhoneNumberOk"))
            val request = shadowOf(a).lastRequestedPermission
            assertEquals(Manifest.permission.SEND_SMS, request.requestedPermissions[0])
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertSame(p, sent, shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
        }
    }
}
