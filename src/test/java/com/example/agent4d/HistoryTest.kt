/*
 * Drives the history, invoice, results and recap screens end to end: each test logs in and places
 * bets through the Api, then starts activities, edits fields, clicks and follows the intents each
 * screen starts. Replies arrive on other threads, so every check waits through waitFor, which
 * idles the main looper until the screen shows the expected state. voidLines asks the server which
 * lines are void, so void results are checked on the server as well as on screen. Each test uses
 * its own bet numbers, so one test's bets never match another's searches.
 */
package com.example.agent4d

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.time.LocalDate
import java.util.Locale

class HistoryTest : AppTest() {
    private val day = LocalDate.now()
    /**
     * Day and month are not zero-padded: day 5 of month 3 gives "5/3/" and then the year.
     */
    private val today = "${day.dayOfMonth}/${day.monthValue}/${day.year}"
    /**
     * A getter, not a stored value, because resetSession clears the SharedPrefManager instance
     * before each test and login stores a new user.
     */
    private val user get() = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).user
    /**
     * Fetched on each use so that serverError, which rebuilds RetrofitClient, takes effect here.
     */
    private val api get() = RetrofitClient.getInstance().api

    private fun buy(vararg lines: String) = bet(user.account.id.toString(), "M", *lines).messages
    /**
     * Returns the digits after '#' in the first "Draw <word> #<n>" of the receipt; no match fails
     * the test at the !!.
     */
    private fun period(receipt: String) = Regex("Draw \\S+ #(\\d+)").find(receipt)!!.groupValues[1]
    /**
     * Lists the ids of the number's lines with status "Void", read from the server rather than
     * from any screen.
     */
    private fun voidLines(number: String) = api.invoices("/admin/bets/invoices.json", user.token, "android", GlobalData().appversion,
        GlobalData().passkey, "", "", "", number, "Void").execute().body()!!.data.data.map { it.id }
    private fun menu(a: Activity) = a.findViewById<BottomNavigationView>(R.id.inboxResultBottomNavAction).menu
    private fun nav(a: Activity, id: Int) = menu(a).performIdentifierAction(id, 0)
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Builds the row from the adapter rather than relying on the list having laid out its
     * children.
     */
    private fun tap(list: ListView, i: Int) = list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    private fun items(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    /**
     * One child view of invoiceListGrid per invoice line shown.
     */
    private fun rows(list: BetHistoryList) = list.findViewById<LinearLayout>(R.id.invoiceListGrid).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun voidWith(a: Activity, password: String) {
        edit(a, R.id.keyinPasswordText, password)
        click(a, R.id.keyinPasswordButton)
    }

    /** Opens the number's one ticket from the history list and confirms that it is to be void; returns the list and the ticket. */
    private fun askToVoidTicket(number: String): Pair<ListView, InboxResult> {
        val list = start(InboxList::class.java, "ResultNumber" to number)
        val lv = list.findViewById<ListView>(R.id.inboxListListView)
        // Exactly one ticket is expected, because each caller bets on its number once.
        waitFor("ticket") { lv.adapter?.count == 1 }
        tap(lv, 0)
        val result = follow<InboxResult>(nextScreen(list))
        nav(result, R.id.inboxNavVoid)
        // Confirms the void dialog; the password panel comes next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return lv to result
    }

    /** Opens the number's one invoice line, ticks it and asks to void it. */
    private fun askToVoidLine(number: String): BetHistoryList {
        val invoice = start(BetHistoryList::class.java, "ResultNumber" to number)
        waitFor("line") { rows(invoice).size == 1 }
        // The box is ticked directly; only the void button is clicked.
        rows(invoice)[0].findViewById<CheckBox>(R.id.invoiceNumber).isChecked = true
        click(invoice, R.id.invoiceVoid)
        return invoice
    }

    @Test
    fun historySearchPagesAndOpensTheTicketToRebuyPrintShareAndVoid() {
        login()
        // Six bets of one line each, 7061#1 to 7061#6, each with its own receipt.
        val receipts = (1..6).map { buy("7061#$it") }
        val inbox = start(Inbox::class.java)
        // Two entries in the agent spinner mean the agent list has arrived.
        waitFor("agents") { inbox.findViewById<Spinner>(R.id.inboxAgentSelect).adapter?.count == 2 }
        edit(inbox, R.id.inboxDrawDateTxt, today)
        edit(inbox, R.id.inboxPeriodTxt, period(receipts[0]))
        edit(inbox, R.id.inboxNumberTxt, "7061")
        inbox.findViewById<CheckBox>(R.id.showDiscountCheckBox).isChecked = true
        click(inbox, R.id.InboxSearchBtn)
        val search = nextScreen(inbox)
        assertEquals("101", search.getStringExtra("ResultCurrentId"))
        assertEquals("Outstanding", search.getStringExtra("ResultStatus"))

        val list = follow<InboxList>(search)
        val lv = list.findViewById<ListView>(R.id.inboxListListView)
        // Five tickets per page: the first page shows five and the load-more bar, the second adds
        // the sixth and hides the bar.
        waitFor("first page") { lv.adapter?.count == 5 }
        assertTrue(shown(list, R.id.inboxListWrapperLoadMore))
        click(list, R.id.inboxListLoadMore)
        waitFor("second page") { lv.adapter.count == 6 }
        assertFalse(shown(list, R.id.inboxListWrapperLoadMore))
        // Bet i+1 is shown net of 10%: 7061#3 gives 3 × 0.9 = "2.70". Locale.ROOT keeps the
        // decimal point a '.'.
        assertEquals(receipts.mapIndexed { i, r -> "$r\nNet (-10%): " + String.format(Locale.ROOT, "%.2f", (i + 1) * 0.9) }, items(lv))

        tap(lv, 5)
        val opened = nextScreen(list)
        // The same intent is followed again at 708, since rebuy leaves this screen for BuyTicket.
        var result = follow<InboxResult>(opened)
        val shown = text(result, R.id.inboxResultTxt)
        assertEquals(items(lv)[5], shown)
        nav(result, R.id.inboxNavRebuy)
        assertEquals("7061#6", text(follow<BuyTicket>(nextScreen(result)), R.id.ticketText))

        result = follow(opened)
        pairPrinter()
        nav(result, R.id.inboxNavPrint)
        result.findViewById<Switch>(R.id.inboxResultPrintSwitch).isChecked = true
        click(result, R.id.inboxResultTransactionButton)
        waitFor("print") { ShadowToast.getTextOfLatestToast() == result.getString(R.string.alert_successfully_print_report) }
        // btPrint is private, so reflection reads it to reach the socket that printed() drains.
        val bt = InboxResult::class.java.getDeclaredField("btPrint").apply { isAccessible = true }.get(result) as BtPrint
        val printed = printed(bt)
        // The printed bytes start with the shown text and four line breaks, and the QR data
        // written after them carries the discount flag ticked on the search screen.
        assertTrue(printed, printed.startsWith("$shown\n\n\n\n") && printed.contains("?discount=1"))

        nav(result, R.id.inboxNavShare)
        val chooser = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(shown, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        nav(result, R.id.inboxNavVoid)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the confirm handler so the password panel is shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(result, R.id.keyinPassword))
        voidWith(result, "secret1")
        // A successful void prefixes the ticket text with "*** VOID ***" and removes the Void item
        // from the menu.
        waitFor("void") { text(result, R.id.inboxResultTxt).startsWith("*** VOID ***") }
        assertNull(menu(result).findItem(R.id.inboxNavVoid))
    }

    @Test
    fun invoicePagesLinesAndVoidsExactlyTheTickedOnes() {
        login()
        // One bet of seven lines, 7062#1 to 7062#7.
        buy(*(1..7).map { "7062#$it" }.toTypedArray())
        val history = start(BetHistory::class.java)
        waitFor("agents") { history.findViewById<Spinner>(R.id.historyAgentSelect).adapter?.count == 2 }
        edit(history, R.id.historyDrawDateTxt, today)
        edit(history, R.id.historyNumberTxt, "7062")
        click(history, R.id.historySearchBtn)
        val list = follow<BetHistoryList>(nextScreen(history))
        waitFor("first page") { rows(list).size == 5 }
        // The tag of each line's checkbox is taken as the line id that voidLines returns.
        val tick = { i: Int -> rows(list)[i].findViewById<CheckBox>(R.id.invoiceNumber).apply { isChecked = true }.tag }
        // Row 0 is ticked before loading the second page, so the tick must survive paging.
        val ticked = mutableListOf(tick(0))
        assertTrue(shown(list, R.id.invoiceListWrapperLoadMore))
        click(list, R.id.invoiceListLoadMore)
        waitFor("second page") { rows(list).size == 7 }
        assertFalse(shown(list, R.id.invoiceListWrapperLoadMore))
        assertEquals((1..7).map { "4D = 7062#$it" }, rows(list).map { text(it, R.id.invoiceTitle) })

        ticked += tick(5)
        assertTrue(shown(list, R.id.invoiceWrapperVoid))
        click(list, R.id.invoiceVoid)
        assertTrue(shown(list, R.id.keyinPassword))
        voidWith(list, "secret1")
        // After the void the screen starts a fresh list, and exactly the two ticked ids must be
        // void on the server.
        val relist = follow<BetHistoryList>(nextScreen(list))
        assertEquals(ticked, voidLines("7062"))
        val outstanding = listOf(2, 3, 4, 5, 7).map { "4D = 7062#$it" }
        waitFor("outstanding lines") { rows(relist).size == 5 }
        assertEquals(outstanding, rows(relist).map { text(it, R.id.invoiceTitle) })
        rows(relist)[0].findViewById<CheckBox>(R.id.invoiceNumber).isChecked = true
        // No swipe gesture is run, so the refresh listener is fetched by reflection and called
        // directly.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(relist.findViewById(R.id.swipe_container), "mListener").onRefresh()
        // Refreshing clears the tick on row 0, so the void bar hides.
        assertFalse(shown(relist, R.id.invoiceWrapperVoid))
        waitFor("refresh") { !shown(relist, R.id.inboxListLayoutProgressBar) }
        assertEquals(outstanding, rows(relist).map { text(it, R.id.invoiceTitle) })
    }

    @Test
    fun resultsShowATabPerCompanyOfTheDateWithLogoAndRows() {
        // Picasso needs its content provider registered before it loads the company logo.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.example.agent4d.com.squareup.picasso")
        login()
        val controller = Robolectric.buildActivity(Result::class.java).setup()
        val result = controller.get()
        val tabs = result.findViewById<TabLayout>(R.id.tabs_main)
        // The latest draw shows three company tabs.
        waitFor("latest draw") { tabs.tabCount == 3 }
        click(result, R.id.resultDrawDateTxt)
        // DatePicker months count from 0, hence monthValue - 1.
        val d = day.minusDays(3)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(d.year, d.monthValue - 1, d.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("tabs of the date") { tabs.tabCount == 2 }
        assertEquals(listOf("Mega Draw", "Star Toto"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        // Pages are found by company name, because fragment order is not checked.
        val page = result.supportFragmentManager.fragments.mapNotNull { it.view }.first { text(it, R.id.ResultCompanyName) == "Mega Draw" }
        val grid = page.findViewById<LinearLayout>(R.id.historyListGrid)
        assertEquals(listOf("4821", "0937", "6150"), (0 until grid.childCount).map { text(grid.getChildAt(it), R.id.historyItemNumber) })
        val logo = page.findViewById<ImageView>(R.id.ResultCompanyLogo)
        // Each round advances the main looper 250 ms so Picasso's delayed posts run until the logo
        // is set.
        waitFor("logo") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); logo.drawable != null }

        // Re-creating the activity must rebuild the tabs and the three result rows.
        val again = controller.recreate().get()
        waitFor("tabs after re-creation") { again.findViewById<TabLayout>(R.id.tabs_main).tabCount > 0 }
        val mega = again.supportFragmentManager.fragments.mapNotNull { it.view }.first { text(it, R.id.ResultCompanyName) == "Mega Draw" }
        assertEquals(3, mega.findViewById<LinearLayout>(R.id.historyListGrid).childCount)
    }

    @Test
    fun recapSumsTheBetLinesByNumber() {
        login()
        val receipt = buy("7064#3")
        // Recap sums by number: 7064 gets 3 + 4 = 7, and 7065 gets 2.
        buy("7064#4", "7065#2")
        val companies = start(RecapCompany::class.java)
        val lv = companies.findViewById<ListView>(R.id.inboxListListView)
        waitFor("companies") { lv.adapter?.count == 3 }
        tap(lv, items(lv).indexOf("Mega Draw"))
        val recap = follow<Recap>(nextScreen(companies))
        edit(recap, R.id.historyDrawDateTxt, today)
        edit(recap, R.id.historyPeriodTxt, period(receipt))
        click(recap, R.id.historySearchBtn)
        val rl = follow<RecapList>(nextScreen(recap))
        val out = rl.findViewById<ListView>(R.id.inboxListListView)
        waitFor("recap") { (out.adapter?.count ?: 0) > 0 }
        val rows = items(out)
        assertEquals("M - $today", rows[0])
        assertTrue(rows.toString(), rows.containsAll(listOf("7064 = 7", "7065 = 2")))
        // The last row must equal the sum of every row from index 2 up to it; rows 0 and 1 are
        // left out.
        assertEquals("Total = " + rows.subList(2, rows.size - 1).sumOf { it.substringAfter("= ").toInt() }, rows.last())
    }

    @Test
    fun emptySearchesShowNotFoundAndVoidNeedsTheRightPasswordAndAnOpenDraw() {
        login()
        val notFound = RuntimeEnvironment.getApplication().getString(R.string.alert_data_not_found_on_this_period)
        // 7066 is never bet on, so both list screens must show the not-found message.
        for (empty in listOf(start(InboxList::class.java, "ResultNumber" to "7066"), start(BetHistoryList::class.java, "ResultNumber" to "7066")))
            waitFor("not found") { shown(empty, R.id.inboxListMsg) && text(empty, R.id.inboxListMsg) == notFound }

        buy("7067#1")
        val (lv, result) = askToVoidTicket("7067")
        voidWith(result, "wrong1")
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Wrong password" }
        // A refused void leaves the ticket text as it was listed.
        assertEquals(items(lv)[0], text(result, R.id.inboxResultTxt))
        val invoice = askToVoidLine("7067")
        // The earlier "Wrong password" toast is cleared so the wait sees a new one.
        ShadowToast.reset()
        voidWith(invoice, "wrong1")
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Wrong password" }
        assertEquals(emptyList<Int>(), voidLines("7067"))

        // A won ticket on yesterday's draw, with the date written with dashes, must offer no Void
        // item.
        val won = start(InboxList::class.java, "ResultDrawDate" to day.minusDays(1).let { "${it.dayOfMonth}-${it.monthValue}-${it.year}" },
            "ResultNumber" to "1234", "ResultStatus" to "Win")
        val wl = won.findViewById<ListView>(R.id.inboxListListView)
        waitFor("won ticket") { wl.adapter?.count == 1 }
        tap(wl, 0)
        assertNull(menu(follow<InboxResult>(nextScreen(won))).findItem(R.id.inboxNavVoid))
    }

    @Test
    fun serverErrorsOnTheHistoryScreensTakeTheFailurePath() {
        login()
        // With no paths given, every request is answered with HTTP 500.
        serverError {
            for (screen in listOf(Inbox::class.java, BetHistory::class.java)) {
                ShadowToast.reset()
                start(screen)
                settle()
                assertServerErrorToast(screen.simpleName)
            }
            // Each list screen that fails starts its parent screen, checked through the class of
            // the next started intent.
            for ((screen, back) in listOf(InboxList::class.java to Inbox::class.java, BetHistoryList::class.java to BetHistory::class.java,
                    RecapCompany::class.java to Dashboard::class.java, RecapList::class.java to Dashboard::class.java))
                assertEquals(screen.simpleName, back.name, nextScreen(start(screen)).component!!.className)
            val results = start(Result::class.java)
            settle()
            // On failure the results screen still hides its progress bar.
            assertFalse(shown(results, R.id.resultWrapperProgressBar))
        }

        buy("7068#1")
        val (lv, result) = askToVoidTicket("7068")
        ShadowToast.reset()
        // Only the void path fails, so the bet and list requests above pass through to the server.
        serverError("/admin/bets/void.json") { voidWith(result, "secret1"); settle() }
        assertServerErrorToast()
        assertEquals(items(lv)[0], text(result, R.id.inboxResultTxt))

        val invoice = askToVoidLine("7068")
        ShadowToast.reset()
        serverError("/admin/bets/number_void.json") { voidWith(invoice, "secret1"); settle() }
        assertServerErrorToast()
        // The failed line void leaves no 7068 line void on the server.
        assertEquals(emptyList<Int>(), voidLines("7068"))
    }
}
