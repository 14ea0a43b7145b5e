/*
 * Shows a winning-result text passed in by the calling screen and lets the user share it, print it
 * over Bluetooth through BtPrint, or send it by SMS to a typed or picked contact number. The
 * bottom navigation listener opens the print or phone panel and sets up that panel's buttons each
 * time an item is chosen. The SMS path may ask for the send permission before sendSMS runs. A
 * string flag, set_timer, links onPause, onResume and onDestroy: leaving the screen schedules a
 * session wipe one minute later, and returning cancels it and checks the login with the server.
 */
package com.example.agent4d

import android.Manifest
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
import android.widget.ProgressBar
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

class WinningResult : AppCompatActivity() {
    /**
     * Each of these getters calls findViewById again on every access, so none of them holds a
     * view; each is valid only after setContentView in onCreate.
     */
    private val winningResultTxt get() = findViewById<TextView>(R.id.winningResultTxt)
    private val winningResultBottomNavAction get() = findViewById<View>(R.id.winningResultBottomNavAction)
    private val winningResultPrinterBluetooth get() = findViewById<View>(R.id.winningResultPrinterBluetooth)
    private val winningResultPhoneNumber get() = findViewById<View>(R.id.winningResultPhoneNumber)
    private val winningResultPhoneNumberTxt get() = findViewById<TextView>(R.id.winningResultPhoneNumberTxt)
    private val winningResultPrintSwitch get() = findViewById<Switch>(R.id.winningResultPrintSwitch)
    private val winningResultPrintLoading get() = findViewById<ProgressBar>(R.id.winningResultPrintLoading)
    private val winningResultPrintInfo get() = findViewById<TextView>(R.id.winningResultPrintInfo)
    private val winningResultTransactionButton get() = findViewById<Button>(R.id.winningResultTransactionButton)
    private val winningResultTransactionButtonClose get() = findViewById<View>(R.id.winningResultTransactionButtonClose)
    private val winningResultBtnPhoneNumberCancel get() = findViewById<View>(R.id.winningResultBtnPhoneNumberCancel)
    private val winningResultBtnPhoneNumberOk get() = findViewById<View>(R.id.winningResultBtnPhoneNumberOk)
    private val winningResultBtnPhoneNumberClearContact get() = findViewById<View>(R.id.winningResultBtnPhoneNumberClearContact)
    private val winningResultBtnPhoneNumberPickContact get() = findViewById<View>(R.id.winningResultBtnPhoneNumberPickContact)
    private val winningResultWrapperProgressBar get() = findViewById<View>(R.id.winningResultWrapperProgressBar)


    /**
     * Assigned only when the print item is chosen, and read only from the print button's listener
     * that is set up at the same time.
     */
    private lateinit var btPrint : BtPrint
    /**
     * Request code for the contact picker; onActivityResult matches on it.
     */
    val REQUEST_PHONE_NUMBER = 1
    /**
     * Request code for the SEND_SMS permission; onRequestPermissionsResult matches on it.
     */
    val requestSendSms: Int = 1
    /**
     * Copied from the launching intent and handed back to Winnings on back navigation.
     */
    var resultDateFrom: String = ""

    /**
     * Holds "", "on" or "off": "on" means onPause scheduled a session wipe, "off" means the screen
     * is being left on purpose and no wipe should be scheduled.
     */
    var set_timer: String = ""
    /**
     * Replaced with a new Timer in onResume after cancelling, because a cancelled Timer cannot
     * schedule more tasks.
     */
    var timer = Timer()

    private val mOnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener
    {
        // Returning true marks the item as selected; any item not matched below ends at the false
        // return.
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navActionShare -> {
                    // Shares the shown result text through the system chooser as plain text.
                    val to_share = winningResultTxt.text.toString().trim()
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, to_share)

                    startActivity(Intent.createChooser(sendIntent, "Share via"))
                    return true
                }
                // Has no return true, so after setting up the panel it reaches the false return
                // below.
                R.id.navActionPrint -> {
                    winningResultPrinterBluetooth.visibility = View.VISIBLE
                    winningResultPhoneNumber.visibility = View.INVISIBLE

                    // A new BtPrint is built on each tap of the print item, bound to this panel's
                    // switch, spinner, info text and button.
                    btPrint = BtPrint(winningResultPrintSwitch, winningResultPrintLoading, winningResultPrintInfo, winningResultTransactionButton)
                    winningResultTransactionButton.setOnClickListener{
                        if(winningResultPrintSwitch.isChecked) {
                            // The callback receives a map: when "success" is false, "text" holds
                            // the message that is shown in the info field.
                            btPrint.socketConnect {
                                if (it["success"] == false) {
                                    runOnUiThread {
                                        winningResultPrintInfo.text = it["text"].toString()
                                        // Unchecking the switch makes the next button press show
                                        // the not-connected toast until the user turns it on
                                        // again.
                                        winningResultPrintSwitch.isChecked = false
                                        Toast.makeText(this@WinningResult, resources.getString(R.string.alert_cannot_connect_to_printer), Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    // Four trailing newlines are added after the trimmed text
                                    // before it is printed.
                                    btPrint.doPrint(winningResultTxt.text.toString().trim()+"\n\n\n\n")
                                    winningResultPrinterBluetooth.visibility = View.INVISIBLE
                                    Toast.makeText(this@WinningResult, resources.getString(R.string.alert_successfully_print_report), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }else{
                            Toast.makeText(this@WinningResult, resources.getString(R.string.alert_bluetooth_not_conneted), Toast.LENGTH_SHORT).show()
                        }
                    }

                    winningResultTransactionButtonClose.setOnClickListener{
                        winningResultPrinterBluetooth.visibility = View.INVISIBLE
                    }
                }
                R.id.navActionSMS -> {
                    // The bottom navigation is hidden while the phone panel is open, and every
                    // exit from the panel shows it again.
                    winningResultPhoneNumber.visibility = View.VISIBLE
                    winningResultBottomNavAction.visibility = View.INVISIBLE
                    winningResultPhoneNumberTxt.requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(winningResultPhoneNumberTxt, InputMethodManager.SHOW_IMPLICIT)

                    winningResultBtnPhoneNumberCancel.setOnClickListener {
                        winningResultPhoneNumber.visibility = View.INVISIBLE
                        winningResultBottomNavAction.visibility = View.VISIBLE
                        imm.hideSoftInputFromWindow(winningResultPhoneNumberTxt.windowToken, 0)
                    }

                    winningResultBtnPhoneNumberOk.setOnClickListener {
                        // The overlay is hidden again by sendSMS or by onRequestPermissionsResult,
                        // whichever runs.
                        winningResultWrapperProgressBar.visibility = View.VISIBLE
                        val number = winningResultPhoneNumberTxt.text.toString()

                        // The permission is asked for only when a number was typed and the
                        // permission is missing; a blank number goes straight to sendSMS, which
                        // then sends nothing and only hides the overlay.
                        if (!number.trim().equals("") && ContextCompat.checkSelfPermission(this@WinningResult, Manifest.permission.SEND_SMS)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            ActivityCompat.requestPermissions(
                                this@WinningResult,
                                arrayOf(Manifest.permission.SEND_SMS),
                                requestSendSms
                            )
                        } else {
                            sendSMS()
                        }

                        // The panel closes at once, even while the permission dialog is still
                        // open; sendSMS reads the number field later, so the typed value must stay
                        // in it.
                        winningResultPhoneNumber.visibility = View.INVISIBLE
                        winningResultBottomNavAction.visibility = View.VISIBLE
                        imm.hideSoftInputFromWindow(winningResultPhoneNumberTxt.windowToken, 0)
                    }

                    winningResultBtnPhoneNumberClearContact.setOnClickListener {
                        winningResultPhoneNumberTxt.setText("")
                    }

                    winningResultBtnPhoneNumberPickContact.setOnClickListener {

                        // The chosen number comes back in onActivityResult and is written into the
                        // phone field.
                        loadContacts()
                    }
                    return true
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_winning_result)
        // A missing ResultStr extra shows as the text null, because string concatenation turns
        // null into "null".
        val winningResult = findViewById<TextView>(R.id.winningResultTxt)
        val ResultStr = intent?.extras?.getString("ResultStr")
        winningResult.text = ResultStr + "\n\n"

        // The same applies here: a missing extra becomes the string "null".
        resultDateFrom = intent?.extras?.getString("ResultDateFrom").toString()

        val actionbar = supportActionBar
        actionbar!!.title = resources.getString(R.string.dashboardmenu_winning)
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        val navigation = findViewById<BottomNavigationView>(R.id.winningResultBottomNavAction)
        // The listener only sets things up when an item is chosen; nothing is shown before that.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

    }

    /**
     * The action bar's up arrow follows the same route as the system back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Set before leaving so the onPause that follows schedules no session wipe.
        set_timer = "off"
        val intent = Intent(this, Winnings::class.java)
        // Clearing the task starts Winnings fresh instead of returning to an earlier instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("ResultDateFrom", resultDateFrom)
        startActivity(intent)
    }

    /**
     * The number and message are read from the views when this runs, not when the OK button was
     * pressed.
     */
    fun sendSMS() {
        val phonenumber = winningResultPhoneNumberTxt.text.toString().trim()
        val result_msg = winningResultTxt.text.toString().trim()

        if (!phonenumber.equals("")) {
            val SENT = "SMS_SENT"
            val DELIVERED = "SMS_DELIVERED"
            val sentPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(SENT), 0)

            val deliveredPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(DELIVERED), 0)

            val smsManager = SmsManager.getDefault()

            // A message longer than 16 characters goes through divideMessage and the multipart
            // call, for example a 200-character result; shorter texts use a single send with the
            // sent and delivered PendingIntents.
            if (result_msg.length > 16) {
                val messagelist = smsManager.divideMessage(result_msg)
                smsManager.sendMultipartTextMessage(
                    phonenumber, null, messagelist,
                    null, null
                )
            } else {
                smsManager.sendTextMessage(
                    phonenumber, null, result_msg, sentPI,
                    deliveredPI
                )
            }
            // The toast only confirms that the send was handed to SmsManager; it does not report
            // delivery.
            Toast.makeText(this, resources.getString(R.string.alert_report_has_been_sent_to) + " " + phonenumber, Toast.LENGTH_LONG).show()
        }
        // This runs whether or not a number was given, ending the overlay shown by the OK button.
        winningResultWrapperProgressBar.visibility = View.INVISIBLE
    }

    fun loadContacts() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        // The picker is started only if some app can handle the pick intent; otherwise the tap
        // does nothing.
        if(intent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(intent, REQUEST_PHONE_NUMBER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == REQUEST_PHONE_NUMBER) {
            if(resultCode == RESULT_OK) {
                val contactURI = data?.data
                val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)

                // Only the phone NUMBER column is queried from the contact row returned by the
                // picker.
                val cursor = contentResolver.query(contactURI!!, projection, null, null, null)!!
                // If the cursor has no row, the phone field keeps its current text.
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(projection[0])
                    val phone_number = cursor.getString(columnIndex)
                    winningResultPhoneNumberTxt.setText(phone_number)
                }
                cursor.close()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Sends only if the first result is a grant; if the user denies it, only the overlay is
        // hidden.
        if (requestCode == requestSendSms && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSMS()
        }

        winningResultWrapperProgressBar.visibility = View.INVISIBLE
    }
    private fun logOut() {
        // Clears the stored user before going to MainActivity, so the next onResume check finds no
        // user.
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    private fun loginRedirect() {
        // Set to off so leaving for the login screen does not schedule a session wipe.
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun checkLogin() {
        winningResultWrapperProgressBar.visibility = View.VISIBLE

        // The stored token, together with the device, version and passkey values from GlobalData,
        // is sent to the server's login check.
        val call: Call<LoginCheckResponse> = RetrofitClient
            .getInstance()
            .api
            .checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey
            )
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(
                call: Call<LoginCheckResponse>,
                response: Response<LoginCheckResponse>
            ) {
                val dataResponse = response.body()
                winningResultWrapperProgressBar.visibility = View.INVISIBLE

                // A missing body, data or status is passed to onFailure, which only hides the
                // overlay; a negative status logs the user out and shows the server's message.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(
                        this@WinningResult,
                        dataResponse?.data?.msg,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Any app version from the server that differs from the local one sends the
                    // user to Download with the link and that version.
                    if (dataResponse?.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"

                        val intent = Intent(this@WinningResult, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                        startActivity(intent)

                        this@WinningResult.finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                winningResultWrapperProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        try {
            // Runs only after an onPause that scheduled a wipe: cancelling stops the wipe if the
            // minute has not passed yet, and checkLogin then confirms the session with the server.
            if (set_timer.equals("on")) {
                timer.cancel()
                timer = Timer()
                set_timer = ""
                checkLogin()
            }

            val user = SharedPrefManager.getInstance(this).user
            // A stored user id of 0 is treated as no login, which is also what a wipe that already
            // ran leaves behind, and leads to the login screen.
            if (user.id.toString().equals("0")) {
                loginRedirect()
            }
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        // Skipped when back navigation or a login redirect set the flag to off, so leaving on
        // purpose schedules nothing.
        if (!set_timer.equals("off")) {
            set_timer = "on"
            // Clear the stored session if the activity stays in the background for a minute
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@WinningResult).clear()
                }
            }, 60000L)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
