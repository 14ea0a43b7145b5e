/*
 * Shows one inbox ticket whose text and identifiers arrive as intent extras, and offers bottom
 * navigation actions on it: rebuy, Bluetooth print, share and void. Voiding runs in three steps: a
 * confirm dialog, then a password modal, then doVoid, which checks the password with the server
 * and only then asks it to void the ticket. On success the void reply replaces the shown ticket
 * text. The string set_timer links the lifecycle methods: onPause schedules a session clear unless
 * the user is leaving on purpose ("off"), and onResume cancels that pending clear and rechecks the
 * login.
 */
package com.example.agent4d

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.text.Html
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.BetVoidResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Every extra is read with getString, so callers must put each value as a String, including the
 * discount flag.
 */
class InboxResult : AppCompatActivity() {
    /**
     * Each getter calls findViewById on every access rather than caching the view, so these are
     * usable only after setContentView has run in onCreate.
     */
    private val inboxResultTxt get() = findViewById<TextView>(R.id.inboxResultTxt)
    private val inboxResultBottomNavAction get() = findViewById<View>(R.id.inboxResultBottomNavAction)
    private val inboxResultPrinterBluetooth get() = findViewById<View>(R.id.inboxResultPrinterBluetooth)
    private val inboxResultPhoneNumber get() = findViewById<View>(R.id.inboxResultPhoneNumber)
    private val inboxResultPhoneNumberTxt get() = findViewById<TextView>(R.id.inboxResultPhoneNumberTxt)
    private val inboxResultPrintSwitch get() = findViewById<Switch>(R.id.inboxResultPrintSwitch)
    private val inboxResultPrintLoading get() = findViewById<ProgressBar>(R.id.inboxResultPrintLoading)
    private val inboxResultPrintInfo get() = findViewById<TextView>(R.id.inboxResultPrintInfo)
    private val inboxResultTransactionButton get() = findViewById<Button>(R.id.inboxResultTransactionButton)
    private val inboxResultTransactionButtonClose get() = findViewById<View>(R.id.inboxResultTransactionButtonClose)
    private val inboxResultWrapperProgressBar get() = findViewById<View>(R.id.inboxResultWrapperProgressBar)
    private val keyinPasswordButton get() = findViewById<View>(R.id.keyinPasswordButton)
    private val keyinPasswordCancel get() = findViewById<View>(R.id.keyinPasswordCancel)
    private val keyinPasswordText get() = findViewById<TextView>(R.id.keyinPasswordText)

    /**
     * Assigned only when the Print item is tapped, and read only inside the click listener
     * installed at that same moment, so it is set before any use.
     */
    private lateinit var btPrint: BtPrint
    /**
     * Received from InboxList and handed back unchanged in onBackPressed.
     */
    var drawDate:String = ""
    var period:String = ""
    var currentId:String = ""
    var number:String = ""
    var status:String = ""
    /**
     * Parsed from a string extra: only "true", in any case, gives true, so a missing extra
     * ("null") gives false.
     */
    var is_discount:Boolean = false

    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    val REQUEST_PHONE_NUMBER = 1

    /**
     * Request code checked in onRequestPermissionsResult before an SMS is sent.
     */
    val requestSendSms = 1

    var currentSelectedId:String = ""
    var currentSelectedNote:String = ""
    var currentSelectedCode:String = ""
    var currentSelectedActive:String = ""
    /**
     * Overwritten in onCreate, where a missing extra becomes the text "null" rather than "0".
     */
    var currentSelectedAllowVoid:String = "0"
    var currentSelectedQr:String = ""

    /**
     * Kept in the companion, so every instance shares them; onCreate reloads both each time.
     */
    companion object {
        var animShowGlobal: Animation? = null
        var animHideGlobal: Animation? = null

    }

    /**
     * Holds "" at start, "on" while onPause has scheduled a session clear, and "off" once the user
     * leaves through a deliberate navigation.
     */
    var set_timer:String = ""

    /**
     * Replaced rather than reused in onResume, because a cancelled java.util.Timer accepts no new
     * tasks.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox_result)

        // Calling toString on a null String? yields the text "null", so a missing extra shows up
        // as "null" and never as null.
        drawDate = intent?.extras?.getString("ResultDrawDate").toString()
        period = intent?.extras?.getString("ResultPeriod").toString()
        currentId = intent?.extras?.getString("ResultCurrentId").toString()
        number = intent?.extras?.getString("ResultNumber").toString()
        status = intent?.extras?.getString("ResultStatus").toString()
        is_discount = intent?.extras?.getString("ResultDiscount").toString().toBoolean()

        currentSelectedId = intent?.extras?.getString("ResultCurrentSelectedId").toString()
        currentSelectedNote = intent?.extras?.getString("ResultCurrentSelectedNote").toString()
        currentSelectedCode = intent?.extras?.getString("ResultCurrentSelectedCode").toString()
        currentSelectedActive = intent?.extras?.getString("ResultCurrentSelectedActive").toString()
        currentSelectedAllowVoid = intent?.extras?.getString("ResultCurrentSelectedAllowVoid").toString()

        // This text is the source for printing, sharing and SMS, and a successful void replaces
        // it.
        inboxResultTxt.text = intent?.extras?.getString("ResultCurrentSelectedContent").toString()
        currentSelectedQr = intent?.extras?.getString("ResultCurrentSelectedQr").toString()

        // Passed to the GlobalData helpers that open and close the password modal.
        animShowGlobal = AnimationUtils.loadAnimation(this@InboxResult, R.anim.view_show)
        animHideGlobal = AnimationUtils.loadAnimation(this@InboxResult, R.anim.view_hide)

        // The !! throws if the activity's theme supplies no action bar.
        val actionbar = supportActionBar!!
        actionbar.title = resources.getString(R.string.dashboardmenu_inbox)
        actionbar.setDisplayHomeAsUpEnabled(true)

        actionbar.setDisplayHomeAsUpEnabled(true)

        // Same view as inboxResultBottomNavAction, looked up with its concrete type so the
        // listener can be attached.
        val bottomNavigation: BottomNavigationView = findViewById(R.id.inboxResultBottomNavAction)
        bottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Cancel brings back the navigation bar that the void dialog's YES button hid.
        keyinPasswordCancel.setOnClickListener{
            inboxResultBottomNavAction.visibility = View.VISIBLE
            GlobalData().loadCloseModalPassword(this@InboxResult, animHideGlobal)
        }

        keyinPasswordButton.setOnClickListener {
            doVoid()
        }

        // The Void item is removed if the ticket is inactive or voiding is not allowed. Example:
        // Active "1" and AllowVoid "0" removes it, while a missing AllowVoid ("null") leaves it in
        // place.
        if ((currentSelectedActive == "0") || (currentSelectedAllowVoid == "0")) {
            findViewById<BottomNavigationView>(R.id.inboxResultBottomNavAction).menu.removeItem(R.id.inboxNavVoid);
        }

    }

    /**
     * The up arrow takes the same path as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * set_timer is set to "off" first, so the onPause that follows does not schedule a session
     * clear. InboxList is then started with the list-level extras it needs.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this@InboxResult, InboxList::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("ResultDrawDate", drawDate)
        intent.putExtra("ResultPeriod", period)
        intent.putExtra("ResultCurrentId", currentId)
        intent.putExtra("ResultStatus", status)
        intent.putExtra("ResultNumber", number)
        // Sent as a string because onCreate reads it back with getString.
        intent.putExtra("ResultDiscount", is_discount.toString())
        startActivity(intent)
        finish()

    }

    /**
     * Only Share returns true. All other items fall through to the final false, and
     * BottomNavigationView then does not mark them as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            // Hands the ticket note and company code to BuyTicket, then finishes this screen. It
            // sets "off" so leaving does not clear the session.
            R.id.inboxNavRebuy -> {
                set_timer = "off"
                val intent = Intent(this@InboxResult, BuyTicket::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("ResultBuyTicket", currentSelectedNote)
                intent.putExtra("ResultCompanyCode", currentSelectedCode)
                startActivity(intent)
                finish()
            }
            // Each tap shows the printer panel, hides the phone panel, builds a fresh BtPrint and
            // replaces both button listeners.
            R.id.inboxNavPrint -> {
                inboxResultPrinterBluetooth.visibility = View.VISIBLE
                inboxResultPhoneNumber.visibility = View.INVISIBLE
                btPrint = BtPrint(inboxResultPrintSwitch, inboxResultPrintLoading, inboxResultPrintInfo, inboxResultTransactionButton)
                inboxResultTransactionButton.setOnClickListener {
                    // The socket is opened only while the print switch is on, and again on every
                    // tap of the transaction button.
                    if (inboxResultPrintSwitch.isChecked) {
                        // The failure branch posts its view changes through runOnUiThread. On
                        // failure the switch is unchecked, so the next tap warns instead of
                        // reconnecting.
                        btPrint.socketConnect { result ->
                            if (result.get("success") == false) {
                                runOnUiThread {
                                    inboxResultPrintInfo.text = result.get("text").toString()
                                    inboxResultPrintSwitch.isChecked = false
                                    Toast.makeText(
                                        this@InboxResult,
                                        resources.getString(R.string.alert_cannot_connect_to_printer),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                // The text is trimmed and four newlines are appended, leaving
                                // blank lines after the ticket, and the QR string goes along with
                                // it.
                                btPrint.doPrint("${inboxResultTxt.text.toString().trim()}\n\n\n\n", currentSelectedQr)
                                inboxResultPrinterBluetooth.visibility = View.INVISIBLE
                                Toast.makeText(
                                    this@InboxResult,
                                    resources.getString(R.string.alert_successfully_print_report),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {
                        Toast.makeText(
                            this@InboxResult,
                            resources.getString(R.string.alert_bluetooth_not_conneted),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                inboxResultTransactionButtonClose.setOnClickListener {
                    inboxResultPrinterBluetooth.visibility = View.INVISIBLE
                }
            }
            // Sends the trimmed ticket text as text/plain through the system chooser.
            R.id.inboxNavShare -> {
                val resultmsg = inboxResultTxt.text.toString().trim()

                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, resultmsg)
                startActivity(Intent.createChooser(shareIntent, "Share via"))

                return@OnNavigationItemSelectedListener (true)
            }
            // YES hides the navigation bar and opens the password modal, whose button then runs
            // doVoid. "No" only dismisses the dialog.
            R.id.inboxNavVoid -> {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@InboxResult)
                builder.setTitle("Warning!!!")
                builder.setMessage(resources.getString(R.string.alert_are_you_sure_want_to_delete_this_ticket))


                builder.setPositiveButton("YES"){ dialogInterface: DialogInterface, _: Int ->
                    inboxResultBottomNavAction.visibility = View.GONE
                    GlobalData().loadShowModalPassword(this@InboxResult, animShowGlobal)
                }

                builder.setNegativeButton("No"){ dialogInterface: DialogInterface, _: Int ->

                }

                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
            }
        }

        // Reached by every item except Share, which returns early.
        return@OnNavigationItemSelectedListener (false)
    }

    /**
     * Sends the ticket text to the number typed in inboxResultPhoneNumberTxt. An empty number
     * sends nothing. The progress overlay is hidden in both cases.
     */
    private fun sendSMS() {

        val phonenumber = inboxResultPhoneNumberTxt.text.toString().trim()
        val resultmsg = inboxResultTxt.text.toString().trim()

        if (phonenumber != "") {
            val SENT = "SMS_SENT"
            val DELIVERED = "SMS_DELIVERED"

            // Broadcast PendingIntents for sent and delivered reports, attached only on the
            // single-part path below.
            val sentPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(SENT), 0)

            val deliveredPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(DELIVERED), 0)

            val smsManager = SmsManager.getDefault()

            // Any text over 16 characters takes the multipart path. Example: a 40-character ticket
            // goes through divideMessage, which returns a one-element list, and is sent without
            // report intents.
            if (resultmsg.length > 16) {
                val messagelist = smsManager.divideMessage(resultmsg)
                smsManager.sendMultipartTextMessage(phonenumber, null, messagelist, null, null)
            } else {
                smsManager.sendTextMessage(phonenumber, null, resultmsg, sentPI, deliveredPI)
            }

            val showtoast = resources.getString(R.string.alert_report_has_been_sent_to) + " " + phonenumber
            Toast.makeText(this@InboxResult, showtoast, Toast.LENGTH_LONG).show()
        }
        inboxResultWrapperProgressBar.visibility = View.INVISIBLE
    }

    /**
     * Opens a phone-number picker only if some activity can handle the pick. The chosen row comes
     * back in onActivityResult under REQUEST_PHONE_NUMBER.
     */
    private fun loadContacts() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_PHONE_NUMBER)
        }

    }

    /**
     * Reads the NUMBER column of the picked contact row into the phone field. A null data URI or
     * cursor throws on the !! operators.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == RESULT_OK) {
            val contactUri = data?.data

            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)

            val cursor = contentResolver.query(contactUri!!, projection, null, null, null)

            // An empty cursor leaves the field unchanged but still closes the cursor.
            if (cursor!!.moveToFirst()) {

                val numberFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                val phone_number = cursor.getString(numberFieldColumnIndex)

                inboxResultPhoneNumberTxt.setText(phone_number)

            }
            cursor.close()
        }
    }

    /**
     * The SMS goes out only when the request code matches and the first result is a grant. The
     * overlay is hidden whatever the outcome.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == requestSendSms && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSMS()
        }

        inboxResultWrapperProgressBar.visibility = View.INVISIBLE
    }

    /**
     * Chains two calls. checkPasswordLogin sends the token, device, app version, passkey, the
     * language saved under "My_Lang" (default "en") and the typed password. Only a reply status of
     * 1 starts voidTicket for currentSelectedId.
     */
    fun doVoid() {
        inboxResultWrapperProgressBar.visibility = View.VISIBLE

        val keyinpassword = keyinPasswordText.text.toString()

        val call = RetrofitClient
            .getInstance()
            .api
            .checkPasswordLogin(
                SharedPrefManager.getInstance(this@InboxResult).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                this@InboxResult.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
                keyinpassword
            )
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val dataResponse = response.body()
                // On any status other than 1, including a missing body, the server message is
                // toasted and the password field is cleared and refocused.
                if (dataResponse?.data?.status == 1) {

                    val call = RetrofitClient
                        .getInstance()
                        .api
                        .voidTicket(
                            SharedPrefManager.getInstance(this@InboxResult).user.token,
                            GlobalData().device,
                            GlobalData().appversion,
                            GlobalData().passkey,
                            SharedPrefManager.getInstance(this@InboxResult).user.account.id.toString(),
                            currentSelectedId
                        )
                    call.enqueue(object : Callback<BetVoidResponse> {
                        override fun onResponse(call: Call<BetVoidResponse>, response: Response<BetVoidResponse>) {
                            val dataResponse = response.body()
                            // On status 1 the ticket text is replaced with the HTML note from the
                            // reply: the discount variant if is_discount, otherwise the plain one.
                            // The Void item is then removed so it cannot be sent again, and the
                            // modal closes.
                            if (dataResponse?.data?.status == 1) {
                                if (is_discount){
                                    inboxResultTxt.text = Html.fromHtml(dataResponse?.data?.note_detail_discount.toString())
                                } else {
                                    inboxResultTxt.text = Html.fromHtml(dataResponse?.data?.note_detail.toString())
                                }
                                findViewById<BottomNavigationView>(R.id.inboxResultBottomNavAction).menu.removeItem(R.id.inboxNavVoid)

                                inboxResultBottomNavAction.visibility = View.VISIBLE
                                GlobalData().loadCloseModalPassword(this@InboxResult, animHideGlobal)
                            } else {
                                // A missing status is routed to this callback's onFailure with an
                                // HttpException built from the response. A negative status logs
                                // out. Any other status only shows the message.
                                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                                    logOut()
                                    Toast.makeText(this@InboxResult, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                                } else {
                                    Toast.makeText(this@InboxResult, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                                }
                            }
                            inboxResultWrapperProgressBar.visibility = View.INVISIBLE
                        }

                        override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                            Toast.makeText(this@InboxResult, t.message, Toast.LENGTH_LONG).show()
                            inboxResultWrapperProgressBar.visibility = View.INVISIBLE
                        }
                    })

                } else {
                    Toast.makeText(this@InboxResult, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    keyinPasswordText.requestFocus()
                    keyinPasswordText.setText("")
                }
                // Runs after either branch of the password check, once the void request has been
                // queued.
                inboxResultWrapperProgressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                Toast.makeText(this@InboxResult, t.message, Toast.LENGTH_LONG).show()
                inboxResultWrapperProgressBar.visibility = View.GONE
            }
        })
    }


    /**
     * Clears the stored session, then opens MainActivity. This activity is not finished here.
     */
    fun logOut() {
        SharedPrefManager.getInstance(this).clear()
        this.loginRedirect()
    }

    /**
     * Sets "off" so that this screen's onPause schedules no clear while MainActivity takes over.
     */
    private fun loginRedirect() {
        set_timer = "off"
        val intent = Intent(this@InboxResult, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Rechecks the session with the server. A missing status goes to onFailure, which only hides
     * the overlay. A negative status logs out. An appversion different from the local one opens
     * Download with the link and the version.
     */
    private fun checkLogin() {
        inboxResultWrapperProgressBar.visibility = View.VISIBLE

        val call = RetrofitClient
            .getInstance()
            .api
            .checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey
            )
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val dataResponse = response.body()
                inboxResultWrapperProgressBar.visibility = View.INVISIBLE
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@InboxResult, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                } else if (dataResponse?.data?.appversion != GlobalData().appversion) {
                    set_timer = "off"
                    val intent = Intent(this@InboxResult, Download::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                    intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                    startActivity(intent)
                    finish()
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                inboxResultWrapperProgressBar.visibility = View.INVISIBLE
            }

        })
    }

    /**
     * When set_timer is "on", a clear was scheduled in onPause. Cancelling before the 60 s delay
     * ends stops it, and a new Timer is made for the next pause. Then the login is verified. Any
     * exception here is swallowed.
     */
    override fun onResume() {
        super.onResume()

        try {
            if (set_timer=="on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
                checkLogin()
            }

            // A stored user id of "0" sends the user to MainActivity.
            if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                loginRedirect()
            }
        } catch (e:Exception) {
        }


    }

    override fun onPause() {
        super.onPause()

        // Clear the stored session if the screen stays in the background for a minute
        if (set_timer!="off") {
            set_timer = "on"
            // The task runs on the Timer's background thread 60000 ms (60 s) after the pause
            // unless onResume cancels it first.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@InboxResult).clear()
                }
            }, 60000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
