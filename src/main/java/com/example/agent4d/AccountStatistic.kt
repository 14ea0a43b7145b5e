/*
 * Shows an account statistics report fetched from the server and lets the user print it over
 * Bluetooth, send it by SMS, or share it as plain text. onCreate starts an asynchronous statistic
 * request and fills the report TextView, and every action later reads that same TextView as its
 * source text. Sending an SMS goes through a runtime permission request whose answer arrives in
 * onRequestPermissionsResult, and contact picking returns through onActivityResult. The set_timer
 * string and the Timer link onPause, which schedules a delayed session clear, with onResume, which
 * cancels it and rechecks the login.
 */
package com.example.agent4d

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.AccountStatisticResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class AccountStatistic : AppCompatActivity() {
    /**
     * Matched only in onActivityResult, while requestSendSms is matched only in
     * onRequestPermissionsResult, so both can hold 1 without their results mixing.
     */
    val REQUEST_PHONE_NUMBER = 1
    val requestSendSms = 1
    // timer
    var set_timer = ""
    /**
     * set_timer is "" when idle, "on" while a session clear is pending, and "off" once the screen
     * is being left on purpose, which stops onPause from scheduling. A cancelled Timer cannot
     * schedule again, so onResume swaps in a fresh one after cancelling.
     */
    var timer = Timer()
    /**
     * Assigned only when the print item is selected; the transaction button's listener is set in
     * that same branch, so it never reads this before assignment.
     */
    private lateinit var btPrint: BtPrint

    /**
     * SMS and share return true so the item shows as selected, while the print branch falls
     * through to the final return false.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navActionPrint -> {
                    findViewById<LinearLayout>(R.id.accountStatisticPrinterBluetooth).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.accountStatisticPhoneNumber).visibility = View.INVISIBLE

                    // Each print selection builds a new BtPrint over the switch, loading view,
                    // info text and button, and the listeners below replace the earlier ones.
                    this@AccountStatistic.btPrint = BtPrint(
                        findViewById(R.id.accountStatisticPrintSwitch),
                        findViewById(R.id.accountStatisticPrintLoading),
                        findViewById(R.id.accountStatisticPrintInfo),
                        findViewById(R.id.accountStatisticTransactionButton)
                    )

                    findViewById<Button>(R.id.accountStatisticTransactionButton).setOnClickListener {
                        if (findViewById<Switch>(R.id.accountStatisticPrintSwitch).isChecked) {
                            // The callback reports a map whose "success" flag is false when the
                            // connection fails; that branch posts its view updates to the UI
                            // thread and unticks the switch.
                            this@AccountStatistic.btPrint.socketConnect { result ->
                                if (result["success"] == false) {
                                    this@AccountStatistic.runOnUiThread {
                                        findViewById<TextView>(R.id.accountStatisticPrintInfo).text = result["text"].toString()
                                        findViewById<Switch>(R.id.accountStatisticPrintSwitch).isChecked = false
                                        Toast.makeText(this@AccountStatistic, resources.getString(R.string.alert_cannot_connect_to_printer), Toast.LENGTH_SHORT).show()
                                    }
                                }
                                else {
                                    // The trimmed report is followed by blank lines before
                                    // printing; the panel is hidden only after a successful
                                    // connect.
                                    this@AccountStatistic.btPrint.doPrint(findViewById<TextView>(R.id.accountStatisticTxt).text.toString().trim() + "\n\n\n\n")
                                    findViewById<LinearLayout>(R.id.accountStatisticPrinterBluetooth).visibility = View.INVISIBLE
                                    Toast.makeText(this@AccountStatistic, resources.getString(R.string.alert_successfully_print_report), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        else {
                            Toast.makeText(this@AccountStatistic, resources.getString(R.string.alert_bluetooth_not_conneted), Toast.LENGTH_SHORT).show()
                        }

                    }

                    findViewById<Button>(R.id.accountStatisticTransactionButtonClose).setOnClickListener {
                        findViewById<LinearLayout>(R.id.accountStatisticPrinterBluetooth).visibility = View.INVISIBLE
                    }
                }

                R.id.navActionSMS -> {

                    findViewById<RelativeLayout>(R.id.accountStatisticPhoneNumber).visibility = View.VISIBLE
                    // The bottom bar stays hidden while the phone panel is open; the cancel and OK
                    // handlers both restore it.
                    findViewById<BottomNavigationView>(R.id.accountStatisticBottomNavAction).visibility = View.INVISIBLE

                    findViewById<EditText>(R.id.accountStatisticPhoneNumberTxt).requestFocus()
                    // show keyboard
                    val imm: InputMethodManager =
                        this@AccountStatistic.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(findViewById<EditText>(R.id.accountStatisticPhoneNumberTxt), InputMethodManager.SHOW_IMPLICIT)

                    // button
                    // button cancel
                    findViewById<Button>(R.id.accountStatisticBtnPhoneNumberCancel).setOnClickListener {
                        findViewById<RelativeLayout>(R.id.accountStatisticPhoneNumber).visibility = View.INVISIBLE
                        findViewById<BottomNavigationView>(R.id.accountStatisticBottomNavAction).visibility = View.VISIBLE

                        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.accountStatisticPhoneNumberTxt).windowToken, 0)
                    }
                    // button ok
                    findViewById<Button>(R.id.accountStatisticBtnPhoneNumberOk).setOnClickListener {
                        // Hidden again by sendSMS or by onRequestPermissionsResult, whichever path
                        // this tap takes.
                        findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility = View.VISIBLE

                        val phoneNumber = findViewById<EditText>(R.id.accountStatisticPhoneNumberTxt).text.toString()
                        // ask SMS permission in app
                        if (phoneNumber.trim() != "" &&
                            ContextCompat.checkSelfPermission(
                                this@AccountStatistic,
                                Manifest.permission.SEND_SMS
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Asked only when a non-blank number lacks permission; if granted,
                            // onRequestPermissionsResult then calls sendSMS, which reads the
                            // number from the field again.
                            ActivityCompat.requestPermissions(
                                this@AccountStatistic,
                                arrayOf(Manifest.permission.SEND_SMS),
                                this@AccountStatistic.requestSendSms
                            )
                        }
                        else {
                            // Reached when permission is already held or the number is blank; for
                            // "" sendSMS sends nothing and only hides the spinner.
                            sendSMS()
                        }
                        // The panel closes right away, even while the permission dialog is
                        // pending; only visibility changes, so the typed number stays in the field
                        // for sendSMS.
                        findViewById<RelativeLayout>(R.id.accountStatisticPhoneNumber).visibility = View.INVISIBLE
                        findViewById<BottomNavigationView>(R.id.accountStatisticBottomNavAction).visibility = View.VISIBLE

                        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.accountStatisticPhoneNumberTxt).windowToken, 0)
                    }
                    // button phone number clear
                    findViewById<Button>(R.id.accountStatisticBtnPhoneNumberClearContact).setOnClickListener {
                        findViewById<EditText>(R.id.accountStatisticPhoneNumberTxt).setText("")
                    }

                    // button phone number picker
                    val btnPhoneNumberPicker = findViewById<Button>(R.id.accountStatisticBtnPhoneNumberPickContact)
                    btnPhoneNumberPicker.setOnClickListener {
                        // The picked number is written into the phone field by onActivityResult.
                        loadContacts()
                    }
                    return true
                }
                R.id.navActionShare -> {
                    // share report
                    val result_msg = findViewById<TextView>(R.id.accountStatisticTxt).text.toString()
                    // Whatever the report view holds is shared, including an error message or an
                    // empty string if the request has not finished.
                    val share_result_msg = result_msg.trim()

                    val share = Intent()
                    share.action = Intent.ACTION_SEND
                    share.type = "text/plain"
                    share.putExtra(Intent.EXTRA_TEXT, share_result_msg)
                    startActivity(Intent.createChooser(share, "Share via"))
                    return true
                }
            }
            // Reached by the print item and by any item ID not handled above.
            return  false
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_statistic)

        // The spinner shows and the report stays hidden until one of the request callbacks runs.
        findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.accountStatisticTxt).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.accountStatisticTxt).text = ""

        //enable back navigation on action bar
        val actionbar = supportActionBar
        // The !! requires the activity theme to supply an action bar.
        actionbar!!.title = resources.getString(R.string.dashboardmenu_account_statistic)
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        // The stored login token is sent along with the device, app version and passkey taken from
        // GlobalData.
        val call: Call<AccountStatisticResponse> = RetrofitClient.getInstance().api.statistic(
            SharedPrefManager.getInstance(this@AccountStatistic).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey
        )
        call.enqueue(object : Callback<AccountStatisticResponse> {
            override fun onResponse(
                call: Call<AccountStatisticResponse>,
                response: Response<AccountStatisticResponse>
            ) {
                val dataResponse = response.body()
                // Status 1 shows the report from data.data; a negative status logs out; any other
                // status shows data.msg in the report view. For example, status 0 displays the
                // server's message and -1 returns to login.
                if (dataResponse?.data?.status != 1) {
                    // A null body or null data calls onFailure with an HttpException built from
                    // the response, and returning its Unit ends onResponse.
                    if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                        // The session is cleared and the login screen started before the toast
                        // shows the server's message.
                        this@AccountStatistic.logOut()
                        Toast.makeText(
                            this@AccountStatistic,
                            dataResponse?.data?.msg,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        findViewById<TextView>(R.id.accountStatisticTxt).text =
                            dataResponse?.data?.msg
                        findViewById<TextView>(R.id.accountStatisticTxt).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility =
                            View.INVISIBLE
                    }
                } else {
                    findViewById<TextView>(R.id.accountStatisticTxt).text = dataResponse?.data?.data
                    findViewById<TextView>(R.id.accountStatisticTxt).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility =
                        View.INVISIBLE

                }
            }

            override fun onFailure(call: Call<AccountStatisticResponse>, t: Throwable) {
                // The error text takes the place of the report, so print, SMS and share would then
                // send this message.
                findViewById<TextView>(R.id.accountStatisticTxt).text = t.message
                findViewById<TextView>(R.id.accountStatisticTxt).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility =
                    View.INVISIBLE
            }

        })

        val navAction : BottomNavigationView = findViewById(R.id.accountStatisticBottomNavAction)
        // Set only after the request is queued, so the actions can be used before the report
        // arrives.
        navAction.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called; starting Dashboard with the clear-task flags removes this screen
     * instead. set_timer becomes "off" first so the onPause that follows schedules no session
     * clear.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val toDash = Intent(
            this@AccountStatistic,
            Dashboard::class.java
        )
        toDash.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(toDash)
    }

    /**
     * Reads both the number and the report text from the views, so it gives the same result
     * whether called from the OK button or after a permission grant.
     */
    internal fun sendSMS() {
        val phoneNumber = findViewById<EditText>(R.id.accountStatisticPhoneNumberTxt).text.toString()
        val number =  phoneNumber.trim()

        val result_msg = findViewById<TextView>(R.id.accountStatisticTxt).text.toString()
        val message =  result_msg.trim()

        if (number != "") {
            // ---sends an SMS message to another device---
            val sent = "SMS_SENT"
            val delivered = "SMS_DELIVERED"

            // Both PendingIntents use request code 0 but differ in their action strings, so they
            // are separate broadcasts.
            val sentPI = PendingIntent.getBroadcast(applicationContext, 0,
                Intent(sent), 0)

            val deliveredPI = PendingIntent.getBroadcast(applicationContext, 0,
                Intent(delivered), 0)

            val sms = SmsManager.getDefault()
            // Reports longer than 16 characters are split with divideMessage and sent as multipart
            // without sent or delivery intents. A 17-character report takes this path, and a
            // 16-character one takes the single send with sentPI and deliveredPI.
            if (message.length > 16) {
                val messagelist = sms.divideMessage(message)
                sms.sendMultipartTextMessage(number, null, messagelist, null, null);
            }
            else {
                sms.sendTextMessage(number, null, message, sentPI, deliveredPI)
            }

            // Shown once the message is handed to SmsManager, without waiting for the sent or
            // delivery broadcasts.
            Toast.makeText(this, "${resources.getString(R.string.alert_report_has_been_sent_to)} $number", Toast.LENGTH_LONG).show()
        }

        findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility = View.INVISIBLE
    }

    internal fun loadContacts() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        // With no activity able to pick a phone contact, nothing starts and the field is
        // unchanged.
        if (intent.resolveActivity(this@AccountStatistic.packageManager) != null) {
            this@AccountStatistic.startActivityForResult(intent, REQUEST_PHONE_NUMBER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or any other request code leaves the phone field as it was.
        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            val contactUri = data?.data

            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)

            // The returned URI is queried for just the NUMBER column; both the URI and the cursor
            // are assumed non-null.
            val cursor = this@AccountStatistic.contentResolver
                .query(contactUri!!, projection, null, null, null)
            // Only the first row is used, which is the chosen phone entry.
            if (cursor!!.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val phone_number = cursor.getString(columnIndex)
                this@AccountStatistic.findViewById<EditText>(R.id.accountStatisticPhoneNumberTxt).setText(phone_number)
            }
            cursor.close()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults is empty when the request is interrupted, which sends nothing, the same as
        // a denial.
        if (requestCode == requestSendSms && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // send sms
            sendSMS()
        }
        // Hidden for every outcome, even though sendSMS also hides it after a grant.
        findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility = View.INVISIBLE
    }

    private fun logOut() {
        // Clearing the stored user first means onResume's id check also sends the user to login if
        // they come back here.
        SharedPrefManager.getInstance(this).clear()
        this@AccountStatistic.loginRedirect()
    }

    private fun loginRedirect() {
        // Marked "off" so the onPause caused by leaving schedules no further clear.
        set_timer = "off"
        val toLogin = Intent(this@AccountStatistic, MainActivity::class.java)
        // The clear-task flags drop this screen and everything beneath it, leaving the login
        // screen as the only activity.
        toLogin.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(toLogin)
    }

    /**
     * Called only from onResume, when a pending session clear has just been cancelled.
     */
    private fun checkLogin() {
        findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility = View.VISIBLE
        val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkLogin(SharedPrefManager.getInstance(this@AccountStatistic).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey)
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val dataResponse = response.body()
                findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility =
                    View.INVISIBLE

                // A null body goes to onFailure, which only hides the spinner; a negative status
                // logs out as in onCreate.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    this@AccountStatistic.logOut()
                    Toast.makeText(this@AccountStatistic, dataResponse?.data?.msg, Toast.LENGTH_LONG)
                        .show()
                } else {
                    // Any mismatch, newer or older, opens Download with the link and server
                    // version as extras and finishes this screen.
                    if (dataResponse?.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"
                        val toDownload = Intent(
                            this@AccountStatistic,
                            Download::class.java
                        )
                        toDownload.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        toDownload.putExtra(
                            "ResultDownloadUrl",
                            dataResponse?.data?.link
                        )
                        toDownload.putExtra(
                            "ResultDownloadVersion",
                            dataResponse?.data?.appversion
                        )
                        this@AccountStatistic.startActivity(toDownload)
                        this@AccountStatistic.finish()
                    }
                }
            }
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.accountStatisticWrapperProgressBar).visibility =
                    View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // attemp to clear timer
        try {
            // "on" means onPause scheduled a clear that may not have run yet. Returning after 30
            // seconds cancels it before the 60-second mark, and checkLogin then asks the server
            // whether the session is still valid.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""

                checkLogin()
            }

            // if memory cleared
            if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                // An id of "0" is taken to mean the stored user was cleared, for example by the
                // timer firing after a minute away. Any exception in this block is swallowed.
                this.loginRedirect()
            }
        }
        catch (e: Exception) { }
    }

    override fun onPause() {
        super.onPause()

        // attemp to logout
        if (set_timer != "off") {
            // The screen is left without "off", so the stored session is cleared 60000 ms (60
            // seconds) later unless onResume cancels it first.
            set_timer = "on"
            val interval: Long = 60000
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own thread, so it touches only storage and no views.
                    SharedPrefManager.getInstance(this@AccountStatistic).clear()
                }
            }, interval)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
