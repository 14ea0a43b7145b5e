/*
 * Covers buying a ticket and what the result screen does with it. BuyTicket takes bets from an
 * on-screen keyboard or typed text, and shows a running total. Its submit menu item opens
 * BuyTicketResult, which holds the receipt together with a qr_url that serves the same text. From
 * that result screen the ticket can be printed, shared, used to start a new ticket, or voided with
 * the user's password. The failure tests wrap single requests in serverError. They check that each
 * screen stays usable afterwards, and that a denied SMS permission still opens the result.
 */
package com.example.agent4d

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

class TicketTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Indexed by the digit's value: for example, '7' - '0' is 7, which picks keyboard_7.
     */
    private val digits = intArrayOf(R.id.keyboard_0, R.id.keyboard_1, R.id.keyboard_2, R.id.keyboard_3, R.id.keyboard_4,
        R.id.keyboard_5, R.id.keyboard_6, R.id.keyboard_7, R.id.keyboard_8, R.id.keyboard_9)

    /**
     * Maps '*', '#', newline and '<' to the star, hash, enter and delete keys, and digits to
     * number keys. Any other character would index past the digits array.
     */
    private fun type(buy: BuyTicket, keys: String) = keys.forEach {
        click(buy, when (it) { '*' -> R.id.keyboard_star; '#' -> R.id.keyboard_hash; '\n' -> R.id.keyboard_enter
            '<' -> R.id.keyboard_delete; else -> digits[it - '0'] })
    }

    /**
     * Calls the menu handler directly with a fake menu item, because the test does not go through
     * a real options menu.
     */
    private fun menu(buy: BuyTicket, id: Int) = buy.onOptionsItemSelected(RoboMenuItem(id))

    private fun submit(buy: BuyTicket): BuyTicketResult {
        menu(buy, R.id.ticketSubmit)
        return follow(nextScreen(buy))
    }

    private fun nav(result: BuyTicketResult, id: Int) {
        result.findViewById<BottomNavigationView>(R.id.ticketBottomNavAction).selectedItemId = id
    }

    @Test
    fun buyTicketFromTheCompanyList() {
        login()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val companies = start(CompanyList::class.java)
        val list = companies.findViewById<ListView>(R.id.inboxListListView)
        // Waits for the company list to load from the server, then checks its three names in
        // order.
        waitFor("companies") { list.adapter?.count == 3 }
        assertEquals(listOf("Mega Draw", "Star Toto", "Tiger Lotto"), (0..2).map { list.adapter.getItem(it) })
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        // The third company is closed for betting, so tapping it only shows a toast.
        assertEquals(app.getString(R.string.betting_is_over), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(companies).nextStartedActivity)

        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val buy = follow<BuyTicket>(nextScreen(companies))
        // Typed only to check that the clear menu item empties the text and resets the total to 0.
        type(buy, "9#1")
        menu(buy, R.id.ticketClearText)
        assertEquals("" to "Total: 0", text(buy, R.id.ticketText) to text(buy, R.id.total_betting))
        // '<' deletes the 5 typed just before it, so the text reads 1234#3 followed by a *12 line.
        type(buy, "1235<4#3\n*12")
        assertEquals("1234#3\n*12", text(buy, R.id.ticketText))
        // Per the receipt below, *12 takes the stake 3 of the line above. Its 6 plus 3 for 1234#3
        // gives 9.
        assertEquals("Total: 9", text(buy, R.id.total_betting))

        menu(buy, R.id.ticketAddContact)
        assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.formPhoneNumber).visibility)
        val picker = ComponentName("com.android.contacts", "Picker")
        shadowOf(app.packageManager).addActivityIfNotPresent(picker)
        // Registers an activity that answers ACTION_PICK for phone numbers, so the contact picker
        // intent resolves under Robolectric.
        shadowOf(app.packageManager).addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_PICK)
            .apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE) })
        click(buy, R.id.btnPhoneNumberPickContact)
        val pick = nextScreen(buy)
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.type)
        edit(buy, R.id.formPhoneNumberTxt, "0812345678")
        click(buy, R.id.btnPhoneNumberOk)

        // With a phone number entered and SEND_SMS granted, submitting also sends the receipt by
        // SMS.
        val result = submit(buy)
        val receipt = text(result, R.id.ticketResultTxt)
        assertTrue(receipt, receipt.contains("[M] Mega Draw") && receipt.contains("1234#3 = 3\n*12#3 = 6\nTotal: 9"))
        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("0812345678", sms.destinationAddress)
        assertEquals(receipt, sms.parts.joinToString(""))
        // The receipt must also be served at the ticket's qr_url.
        assertEquals(receipt, URL(result.qr_url).readText())
    }

    @Test
    fun ticketResultNewPrintShareVoid() {
        login()
        // Starts BuyTicket with company S through the extra, skipping the company list.
        val buy = start(BuyTicket::class.java, "ResultCompanyCode" to "S")
        edit(buy, R.id.ticketText, "4321#1")
        val result = submit(buy)
        val receipt = text(result, R.id.ticketResultTxt)

        nav(result, R.id.navTicketNew)
        assertEquals(CompanyList::class.java.name, nextScreen(result).component!!.className)

        pairPrinter()
        nav(result, R.id.navTicketPrint)
        val panel = result.findViewById<View>(R.id.ticketPrinterBluetooth)
        assertEquals(View.VISIBLE, panel.visibility)
        result.findViewById<Switch>(R.id.printSwitch).isChecked = true
        click(result, R.id.transactionButton)
        // The printer panel is hidden once printing ends, so its visibility marks completion.
        waitFor("print") { panel.visibility == View.INVISIBLE }
        val printed = printed(result.btPrint)
        // The printout is the receipt followed by four newlines, and it also contains the QR link.
        assertTrue(printed, printed.startsWith(receipt + "\n\n\n\n") && printed.contains(result.qr_url))

        nav(result, R.id.navTicketShare)
        val chooser = nextScreen(result)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(receipt, share.getStringExtra(Intent.EXTRA_TEXT))

        nav(result, R.id.navTicketVoid)
        // Voiding asks for confirmation first, then for the password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val modal = result.findViewById<View>(R.id.keyinPassword)
        val password = result.findViewById<EditText>(R.id.keyinPasswordText)
        waitFor("password modal") { modal.visibility == View.VISIBLE }
        password.setText("wrong1")
        click(result, R.id.keyinPasswordButton)
        // A wrong password empties the field and keeps the modal open, and the ticket stays valid
        // on the server.
        waitFor("wrong password") { password.text.isEmpty() }
        assertEquals(View.VISIBLE, modal.visibility)
        assertFalse(URL(result.qr_url).readText().startsWith("*** VOID"))

        password.setText("secret1")
        click(result, R.id.keyinPasswordButton)
        waitFor("void") { modal.visibility == View.GONE }
        assertTrue(text(result, R.id.ticketResultTxt).startsWith("*** VOID ***"))
        assertTrue(URL(result.qr_url).readText().startsWith("*** VOID ***"))
        val user = SharedPrefManager.getInstance(app).user
        val again = RetrofitClient.getInstance().api.voidTicket(user.token, "android", GlobalData().appversion,
            GlobalData().passkey, user.account.id.toString(), result.result_current_id).execute().body()!!
        assertEquals(0, again.data.status)
    }

    @Test
    fun totalFollowsTheBetTypes() {
        login()
        val buy = start(BuyTicket::class.java, "ResultCompanyCode" to "M")
        val total = { bet: String -> edit(buy, R.id.ticketText, bet); text(buy, R.id.total_betting) }
        // Each bet text is paired with the total the bet-type rules must give. This includes lines
        // with no stake, repeated '#' and empty lines.
        mapOf("*1234#1" to 24, "*1123#1" to 12, "*1111#1" to 1, "*12345#1" to 1, "**1234#1" to 1, "1*234#1" to 6,
            "123*4#1" to 6, "1234*#1" to 2, "***123#1" to 10, "1234**#1" to 1, "1234#10\n5678" to 20,
            "1234#10\n5678#" to 20, "*12#5#3" to 16, "1234#1\n12\n#5\n\n" to 1, "*#5" to 5
        ).forEach { (bet, expected) -> assertEquals(bet, "Total: $expected", total(bet)) }
    }

    @Test
    fun serverErrorsOnTheTicketScreensTakeTheFailurePath() {
        login()
        serverError {
            val companies = start(CompanyList::class.java)
            // A server error while loading companies sends the user back to the Dashboard with the
            // error toast.
            assertEquals(Dashboard::class.java.name, nextScreen(companies).component!!.className)
            assertServerErrorToast()
        }
        val buy = start(BuyTicket::class.java, "ResultCompanyCode" to "M")
        edit(buy, R.id.ticketText, "4321#1")
        ShadowToast.reset()
        serverError { menu(buy, R.id.ticketSubmit); settle() }
        assertServerErrorToast()
        assertNull(shadowOf(buy).nextStartedActivity)
        // After a failed submit, the submit item must be enabled again, so the submit just below
        // can succeed.
        assertTrue(buy.menuSubmit.isEnabled)

        val result = submit(buy)
        nav(result, R.id.navTicketVoid)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        edit(result, R.id.keyinPasswordText, "secret1")
        ShadowToast.reset()
        // Only the void request fails here. The password check and the rest of the screen still
        // reach the server.
        serverError("/admin/bets/void.json") { click(result, R.id.keyinPasswordButton); settle() }
        assertServerErrorToast()
        // The progress bar is hidden again and the receipt is not marked void.
        assertEquals(View.INVISIBLE, result.findViewById<View>(R.id.ticketResultLayoutProgressBar).visibility)
        assertFalse(text(result, R.id.ticketResultTxt).startsWith("*** VOID"))
    }

    @Test
    fun aDeniedSmsPermissionSendsNothingAndLeavingCancelsTheBackgroundClear() {
        login()
        // Built with a controller so the test can drive pause, stop and destroy itself.
        val controller = Robolectric.buildActivity(BuyTicket::class.java, Intent(app, BuyTicket::class.java).putExtra("ResultCompanyCode", "M")).setup()
        val buy = controller.get()
        val timer = SessionTest.RecordingTimer()
        // Replaces the timer before pausing, so the clear scheduled on pause is recorded.
        buy.timer = timer
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        edit(buy, R.id.ticketText, "4321#1")
        edit(buy, R.id.formPhoneNumberTxt, "0812345678")
        menu(buy, R.id.ticketSubmit)
        waitFor("permission request") { shadowOf(buy).lastRequestedPermission != null }
        // Pauses as a permission dialog would, which schedules the background session clear.
        controller.pause()
        buy.onRequestPermissionsResult(shadowOf(buy).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.SEND_SMS), intArrayOf(PackageManager.PERMISSION_DENIED))
        // Denying the permission still opens the result screen.
        assertEquals(BuyTicketResult::class.java.name, nextScreen(buy).component!!.className)
        // The last sent message is the same object as before, so nothing was sent.
        assertSame(sent, shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
        controller.stop().destroy()
        // Leaving for the result screen must cancel the clear that was scheduled while the dialog
        // was showing.
        assertTrue("the clear scheduled behind the permission dialog is cancelled", timer.cancelled)
    }
}
