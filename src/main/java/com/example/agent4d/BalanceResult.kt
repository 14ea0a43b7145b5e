/*
 * Shows a balance report passed in by the launching screen and lets the user print it to a
 * Bluetooth printer, send it by SMS, or share it as plain text, chosen from a bottom navigation
 * bar. Each bar item reveals an overlay panel and wires its buttons again, so the panels behave
 * according to the item selected last. SMS sending goes through a permission request whose result
 * calls sendSMS again, and a picked contact returns through onActivityResult into the same phone
 * field. A string flag and a Timer tie the lifecycle together: leaving the screen schedules a
 * session wipe after a delay, and returning cancels it and rechecks the login with the server.
 * Navigating away on purpose turns the flag off, so no wipe is scheduled.
 */
package com.example.agent4d

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class BalanceResult : AppCompatActivity() {
    /**
     * Assigned only when the print item is selected, and the transaction button listener that
     * reads it is installed in that same branch, so it is initialized before that listener can
     * run.
     */
    private lateinit var btPrint: BtPrint
    /**
     * Date range taken from the launching Intent and handed back to Balance in onBackPressed, so
     * the range travels back with the user.
     */
    var resultDateFrom: String = ""
    var resultDateTo: String = ""

    /**
     * Request code for the contact picker, checked in onActivityResult. It shares the value 1 with
     * requestSendSms, which does not clash because permission results arrive through a separate
     * callback.
     */
    val REQUEST_PHONE_NUMBER: Int = 1
    val requestSendSms: Int = 1

    /**
     * Lifecycle flag with three values in use. It is "on" while a wipe is scheduled, "off" once
     * the activity is navigating away so onPause schedules nothing, and "" after onResume has
     * cancelled a pending wipe.
     */
    var set_timer: String = ""
    /**
     * Replaced by a new Timer in onResume after cancel, because a cancelled java.util.Timer
     * rejects further schedule calls.
     */
    var timer: Timer = Timer()

    /**
     * The Boolean each branch returns decides whether the tapped item shows as selected. The print
     * branch returns false, while the SMS and share branches return true.
     */
    private val mOnNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.getItemId()) {
                R.id.navActionPrint -> {
                    var wrapperLayoutBluetooth =
                        findViewById<LinearLayout>(R.id.balanceResultPrinterBluetooth)
                    wrapperLayoutBluetooth.visibility = View.VISIBLE

                    var wrapperLayout = findViewById<RelativeLayout>(R.id.balanceResultPhoneNumber)
                    wrapperLayout.visibility = View.INVISIBLE

                    // A new BtPrint is built each time the print item is selected, bound to the
                    // switch, progress bar, info text and button of the Bluetooth panel.
                    btPrint = BtPrint(
                        findViewById<Switch>(R.id.balanceResultPrintSwitch),
                        findViewById<ProgressBar>(R.id.balanceResultPrintLoading),
                        findViewById<TextView>(R.id.balanceResultPrintInfo),
                        findViewById<Button>(R.id.balanceResultTransactionButton)
                    )

                    // setOnClickListener replaces any earlier listener, so selecting the item
                    // again does not stack handlers.
                    findViewById<Button>(R.id.balanceResultTransactionButton)
                        .setOnClickListener {
                            if (findViewById<Switch>(R.id.balanceResultPrintSwitch).isChecked) {
                                // The callback receives a map whose "success" entry picks the
                                // branch and whose "text" entry carries the message shown on
                                // failure.
                                btPrint.socketConnect {
                                    if (it["success"] == false) {
                                        // Failure updates are posted to the UI thread. The switch
                                        // is turned off, so later taps fall into the not-connected
                                        // branch until the user switches it on again.
                                        runOnUiThread {
                                            findViewById<TextView>(R.id.balanceResultPrintInfo).text =
                                                it["text"].toString()

                                            findViewById<Switch>(R.id.balanceResultPrintSwitch).isChecked =
                                                false

                                            Toast.makeText(
                                                this,
                                                resources.getString(R.string.alert_cannot_connect_to_printer),
                                                Toast.LENGTH_SHORT
                                            )
                                                .show()
                                        }
                                    } else {
                                        // The report is trimmed and four newlines are appended
                                        // before it is sent to the printer.
                                        btPrint.doPrint(
                                            findViewById<TextView>(R.id.balanceResultTxt).text.toString().trim() + "\n\n\n\n"
                                        )

                                        var wrapperLayoutBluetooth =
                                            findViewById<LinearLayout>(R.id.balanceResultPrinterBluetooth)
                                        wrapperLayoutBluetooth.visibility = View.INVISIBLE

                                        Toast.makeText(
                                            this,
                                            resources.getString(R.string.alert_successfully_print_report),
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    }
                                }
                            } else {
                                Toast.makeText(
                                    this,
                                    resources.getString(R.string.alert_bluetooth_not_conneted),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }

                    findViewById<Button>(R.id.balanceResultTransactionButtonClose)
                        .setOnClickListener {
                            var wrapperLayoutBluetooth =
                                findViewById<LinearLayout>(R.id.balanceResultPrinterBluetooth)
                            wrapperLayoutBluetooth.visibility = View.INVISIBLE
                        }

                    false
                }
                R.id.navActionSMS -> {
                    var wrapperLayout = findViewById<RelativeLayout>(R.id.balanceResultPhoneNumber)
                    wrapperLayout.visibility = View.VISIBLE

                    var wrapperLayoutMain =
                        findViewById<BottomNavigationView>(R.id.balanceResultBottomNavAction)
                    wrapperLayoutMain.visibility = View.INVISIBLE

                    // Focuses the number field and asks for the soft keyboard, so the user can
                    // type right away.
                    findViewById<EditText>(R.id.balanceResultPhoneNumberTxt).requestFocus()
                    var imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(
                        findViewById<EditText>(R.id.balanceResultPhoneNumberTxt),
                        InputMethodManager.SHOW_IMPLICIT
                    )

                    findViewById<Button>(R.id.balanceResultBtnPhoneNumberCancel)
                        .setOnClickListener {
                            var wrapperLayout =
                                findViewById<RelativeLayout>(R.id.balanceResultPhoneNumber)
                            wrapperLayout.visibility = View.INVISIBLE

                            var wrapperLayoutMain =
                                findViewById<BottomNavigationView>(R.id.balanceResultBottomNavAction)
                            wrapperLayoutMain.visibility = View.VISIBLE

                            imm.hideSoftInputFromWindow(
                                findViewById<EditText>(R.id.balanceResultPhoneNumberTxt).windowToken,
                                0
                            )
                        }

                    // Confirming shows the progress overlay first. sendSMS or
                    // onRequestPermissionsResult hides it again.
                    findViewById<Button>(R.id.balanceResultBtnPhoneNumberOk)
                        .setOnClickListener {
                            var wrapperLayout =
                                findViewById<RelativeLayout>(R.id.balanceResultWrapperProgressBar)
                            wrapperLayout.visibility = View.VISIBLE

                            var phoneNumberTxt =
                                findViewById<EditText>(R.id.balanceResultPhoneNumberTxt)
                            var phoneNumber = phoneNumberTxt.text.toString()
                            // Permission is requested only for a non-blank number. A blank number
                            // and an already granted permission both go to sendSMS, which sends
                            // nothing for a blank number but still hides the overlay.
                            if (phoneNumber.trim() != "" &&
                                ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.SEND_SMS
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.SEND_SMS),
                                    requestSendSms
                                )
                            } else {
                                sendSMS()
                            }

                            // The phone panel and keyboard close at once, even while the
                            // permission dialog is still open.
                            var wrapperLayout2 =
                                findViewById<RelativeLayout>(R.id.balanceResultPhoneNumber)
                            wrapperLayout2.visibility = View.INVISIBLE

                            var wrapperLayoutMain =
                                findViewById<BottomNavigationView>(R.id.balanceResultBottomNavAction)
                            wrapperLayoutMain.visibility = View.VISIBLE

                            imm.hideSoftInputFromWindow(
                                findViewById<EditText>(R.id.balanceResultPhoneNumberTxt).windowToken,
                                0
                            )
                        }

                    findViewById<Button>(R.id.balanceResultBtnPhoneNumberClearContact)
                        .setOnClickListener {
                            var phoneNumberTxt =
                                findViewById<EditText>(R.id.balanceResultPhoneNumberTxt)
                            phoneNumberTxt.setText("")
                        }

                    findViewById<Button>(R.id.balanceResultBtnPhoneNumberPickContact)
                        .setOnClickListener {
                            loadContacts()
                        }
                    true
                }
                // Shares the same trimmed report text through the system chooser.
                R.id.navActionShare -> {
                    var txtResult = findViewById<TextView>(R.id.balanceResultTxt)
                    var shareText = txtResult.text.toString().trim()

                    var shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                    startActivity(Intent.createChooser(shareIntent, "Share via"))
                    true
                }
                else -> {
                    false
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_result)
        var textview = findViewById<TextView>(R.id.balanceResultTxt)
        // Two newlines are appended to the shown report. A missing ResultStr extra is concatenated
        // as the text "null".
        textview.setText(getIntent()?.getExtras()?.getString("ResultStr") + "\n\n")
        // Calling toString() on an absent extra gives the string "null" instead of throwing.
        resultDateFrom = getIntent()?.getExtras()?.getString("ResultDateFrom").toString()
        resultDateTo = getIntent()?.getExtras()?.getString("ResultDateTo").toString()

        val actionbar = getSupportActionBar()
        // The !! throws if the activity has no support action bar.
        actionbar!!.setTitle(resources.getString(R.string.dashboardmenu_balance))
        actionbar!!.setDisplayHomeAsUpEnabled(true)
        actionbar!!.setDisplayHomeAsUpEnabled(true)

        val navView: BottomNavigationView = findViewById(R.id.balanceResultBottomNavAction)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    /**
     * The up arrow goes through onBackPressed, so both exits return to Balance the same way.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called. Instead, Balance is started with NEW_TASK and CLEAR_TASK, which clears
     * the current task along with this activity. The flag is set to "off" first, so the onPause
     * that follows schedules no wipe.
     */
    override fun onBackPressed() {
        set_timer = "off"

        val intent = Intent(this, Balance::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("ResultDateFrom", resultDateFrom)
        intent.putExtra("ResultDateTo", resultDateTo)
        startActivity(intent)
    }

    // Send SMS ================================================================
    internal fun sendSMS() {
        // Both the number and the message are trimmed, so a field holding only spaces counts as
        // empty.
        val phoneNo = findViewById<EditText>(R.id.balanceResultPhoneNumberTxt).text.toString().trim()
        var txtResult = findViewById<TextView>(R.id.balanceResultTxt)
        val msg = txtResult.text.toString().trim()

        if (phoneNo != "") {
            // Both PendingIntents use request code 0 and flags 0, and they are attached only in
            // the single-part branch.
            var sentPI: PendingIntent = PendingIntent.getBroadcast(applicationContext, 0, Intent("SMS_SENT"), 0)
            var deliveredPI: PendingIntent = PendingIntent.getBroadcast(applicationContext, 0, Intent("SMS_DELIVERED"), 0)

            val smsManager = SmsManager.getDefault()

            // Example: a 10-character report goes out as one message with sent and delivered
            // intents, while a 200-character report is split by divideMessage and sent as a
            // multipart message with no status intents.
            if (msg.length > 16) {
                val messagelist: ArrayList<String> = smsManager.divideMessage(msg)
                smsManager.sendMultipartTextMessage(phoneNo, null, messagelist, null, null)
            } else {
                smsManager.sendTextMessage(phoneNo, null, msg, sentPI, deliveredPI)
            }

            Toast.makeText(this,
                resources.getString(R.string.contact_send_report_to_this_number) + " " + phoneNo,
                Toast.LENGTH_LONG
            ).show()
        }

        // Hiding the overlay here also closes it on the blank-number path, where nothing was sent.
        var wrapperLayout = findViewById<RelativeLayout>(R.id.balanceResultWrapperProgressBar)
        wrapperLayout.visibility = View.INVISIBLE
    }

    // Load Contacts ===========================================================
    internal fun loadContacts() {
        // The chosen row's URI comes back to onActivityResult under REQUEST_PHONE_NUMBER.
        val pickContactIntent = Intent(Intent.ACTION_PICK)
        pickContactIntent.type =
                ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE //Show user only contacts w/ phone numbers
        // If no app can handle the pick, the tap does nothing.
        if (pickContactIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(pickContactIntent, REQUEST_PHONE_NUMBER)
        }
    }

    override fun onActivityResult(
            requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or another request code leaves the phone field unchanged.
        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            val contactUri: Uri? = data?.data

            // We only need the NUMBER column, because there will be only one row in the result
            val projection: Array<String> = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)

            // Perform the query on the contact to get the NUMBER column
            // We don't need a selection or sort order (there's only one result for the given URI)
            val cursor = contentResolver.query(contactUri!!, projection, null, null, null)!!
            // If the cursor has no row, the field keeps its current text. The cursor is closed in
            // either case.
            if (cursor.moveToFirst()) {
                // Retrieve the phone number from the NUMBER column
                val columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val phone_number = cursor.getString(columnIndex)

                var phoneNumberTxt = findViewById<EditText>(R.id.balanceResultPhoneNumberTxt)
                phoneNumberTxt.setText(phone_number)
            }
            cursor.close()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            requestSendSms -> {
                // A denied request sends nothing, and so does an interrupted one, which arrives
                // with an empty grantResults.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) sendSMS()
            }
            else -> {
            }
        }

        // The overlay shown by the OK button is hidden whatever the outcome.
        var wrapperLayout = findViewById<RelativeLayout>(R.id.balanceResultWrapperProgressBar)
        wrapperLayout.visibility = View.INVISIBLE
    }

    // Login Function ==========================================================
    private fun logOut() {
        // Clears the stored session data before leaving for the login screen.
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    private fun loginRedirect() {
        // Set to "off" so the onPause caused by leaving schedules no wipe.
        set_timer = "off"

        val intent = Intent(this, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Validates the session with the server on every resume. It sends the stored token along with
     * the device, app version and passkey values from GlobalData.
     */
    private fun checkLogin() {
        var wrapperLayout = findViewById<RelativeLayout>(R.id.balanceResultWrapperProgressBar)
        wrapperLayout.visibility = View.VISIBLE

        val call = RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey
        )

        // enqueue runs the request asynchronously. Retrofit on Android delivers these callbacks on
        // the main thread, which lets them change views.
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val dataResponse = response.body()

                var wrapperLayout = findViewById<RelativeLayout>(R.id.balanceResultWrapperProgressBar)
                wrapperLayout.visibility = View.INVISIBLE

                // A null body, data or status calls onFailure and returns. A negative status, such
                // as -1, logs the user out and shows the server's message, while 0 or above moves
                // on to the version check.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@BalanceResult, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                } else {

                    // Any version string that differs from the local one, not only a newer one,
                    // sends the user to Download with the link and version, and finish() closes
                    // this screen.
                    if (dataResponse.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"

                        val intent = Intent(this@BalanceResult, Download::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.putExtra("ResultDownloadUrl", dataResponse.data?.link)
                        intent.putExtra("ResultDownloadVersion", dataResponse.data?.appversion)
                        startActivity(intent)
                        finish()
                    }
                }
            }

            // Network errors and missing statuses only hide the overlay, and the user stays on
            // this screen.
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                var wrapperLayout = findViewById<RelativeLayout>(R.id.balanceResultWrapperProgressBar)
                wrapperLayout.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Any exception during resume is swallowed, so a failing check or session read does not
        // crash the activity.
        try {
            // "on" means onPause scheduled a wipe that has not been cancelled. Cancelling it and
            // creating a fresh Timer keeps the session, and the flag is then reset.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            checkLogin()

            var session = SharedPrefManager.getInstance(this)
            // An id of "0" is treated as no logged-in user and leads to the login screen.
            if (session.user.id.toString() == "0") {
                loginRedirect()
            }
        } catch (ex: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()

        // Example: with the flag at "" or "on", staying away for more than 60000 ms lets the task
        // clear the stored session, while returning sooner cancels it in onResume.
        if (set_timer != "off") {
            set_timer = "on"
            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's background thread and touches only
                        // SharedPrefManager, never views.
                        SharedPrefManager.getInstance(this@BalanceResult).clear()
                    }
                },
                60000
            ) //01 menit
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
