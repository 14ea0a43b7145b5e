/*
 * Shows a result text passed in by the previous screen and lets the user print it to a Bluetooth
 * printer, send it by SMS or share it through the system chooser, each chosen from a bottom
 * navigation bar. The SMS path runs from a phone-number panel, through an optional contact pick
 * (onActivityResult) and a runtime SEND_SMS permission request (onRequestPermissionsResult), to
 * sendSMS, with one progress overlay shown at the start and hidden at the end. The set_timer
 * string and the Timer tie the lifecycle calls together: onPause schedules a clear of the stored
 * session one minute later, and onResume cancels that clear and re-checks the login with the
 * server.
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
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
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

class TotalStakesResult : AppCompatActivity() {
    /**
     * Assigned only when the print item is selected, and used only inside the print button's
     * listener set up at the same time, so it is always initialised before it is used.
     */
    private lateinit var btPrint: BtPrint
    /**
     * Both request codes are 1. They still cannot be confused, because the contact pick comes back
     * through onActivityResult and the permission answer through onRequestPermissionsResult.
     */
    val REQUEST_PHONE_NUMBER = 1
    val requestSendSms = 1

    /**
     * Taken from the incoming intent and handed back to TotalStakes on back navigation, so that
     * screen can restore its date.
     */
    var resultDateFrom = ""
    /**
     * Holds "" at first, "on" while a session clear is pending from onPause, and "off" once the
     * activity is leaving on purpose, which stops onPause from scheduling a clear.
     */
    var set_timer = ""
    /**
     * Replaced with a new instance in onResume after each cancel, because a cancelled
     * java.util.Timer cannot schedule further tasks.
     */
    var timer: Timer = Timer()

    /**
     * Returning true marks the tapped item as selected. The SMS and share branches return true,
     * while the print branch falls through to false, so the print item never stays highlighted.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navActionPrint -> {
                findViewById<LinearLayout>(R.id.totalStakesResultPrinterBluetooth).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.totalStakesResultPhoneNumber).visibility = View.INVISIBLE

                // A new BtPrint is built on every print selection and wraps the switch, loading
                // view, info text and button of the print panel.
                btPrint = BtPrint(findViewById(R.id.totalStakesResultPrintSwitch), findViewById(R.id.totalStakesResultPrintLoading), findViewById(R.id.totalStakesResultPrintInfo), findViewById(R.id.totalStakesResultTransactionButton))

                // Each selection sets this listener again, which replaces the previous one rather
                // than adding a second listener.
                findViewById<Button>(R.id.totalStakesResultTransactionButton).setOnClickListener {
                    if (findViewById<Switch>(R.id.totalStakesResultPrintSwitch).isChecked()) {
                        // The connection result comes back through a callback as a map. A success
                        // entry of false carries the error message under "text".
                        btPrint.socketConnect() { result ->
                            if (result["success"] == false) {
                                // The failure UI updates are posted to the main thread, so they
                                // are safe even if the callback runs on the connection thread.
                                runOnUiThread(
                                    Runnable {
                                        findViewById<TextView>(R.id.totalStakesResultPrintInfo).setText(result["text"].toString())
                                        findViewById<Switch>(R.id.totalStakesResultPrintSwitch).setChecked(false)
                                        Toast.makeText(
                                            this,
                                            resources.getString(R.string.alert_cannot_connect_to_printer),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    })

                            } else {
                                // Four trailing newlines are added after the trimmed report text
                                // before it is sent to the printer.
                                btPrint.doPrint("${findViewById<TextView>(R.id.totalStakesResultTxt).text.toString().trim()}\n\n\n\n")
                                findViewById<LinearLayout>(R.id.totalStakesResultPrinterBluetooth).visibility = View.INVISIBLE

                                Toast.makeText(
                                    this,
                                    resources.getString(R.string.alert_successfully_print_report),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else
                    {
                        Toast.makeText(
                            this,
                            resources.getString(R.string.alert_bluetooth_not_conneted),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                findViewById<Button>(R.id.totalStakesResultTransactionButtonClose).setOnClickListener() {
                    findViewById<LinearLayout>(R.id.totalStakesResultPrinterBluetooth).visibility = View.INVISIBLE
                }

            }
            R.id.navActionSMS -> {
                findViewById<RelativeLayout>(R.id.totalStakesResultPhoneNumber).visibility = View.VISIBLE
                // The bottom bar is hidden while the phone panel is open, so the panel's buttons
                // are the only way out.
                findViewById<BottomNavigationView>(R.id.totalStakesResultBottomNavAction).visibility = View.INVISIBLE
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                findViewById<EditText>(R.id.totalStakesResultPhoneNumberTxt).requestFocus()
                imm.showSoftInput(findViewById<EditText>(R.id.totalStakesResultPhoneNumberTxt), InputMethodManager.SHOW_IMPLICIT);


                findViewById<Button>(R.id.totalStakesResultBtnPhoneNumberCancel).setOnClickListener() {
                    findViewById<RelativeLayout>(R.id.totalStakesResultPhoneNumber).visibility = View.INVISIBLE
                    findViewById<BottomNavigationView>(R.id.totalStakesResultBottomNavAction).visibility = View.VISIBLE
                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.totalStakesResultPhoneNumberTxt).getWindowToken(), 0)

                }

                findViewById<Button>(R.id.totalStakesResultBtnPhoneNumberOk).setOnClickListener() {
                    // The overlay stays visible after the panel closes below. It is hidden later
                    // by sendSMS or by onRequestPermissionsResult, whichever path runs.
                    findViewById<RelativeLayout>(R.id.totalStakesResultWrapperProgressBar).visibility = View.VISIBLE

                    val phoneNumber: String = findViewById<EditText>(R.id.totalStakesResultPhoneNumberTxt).getText().toString()
                    // Permission is not granted
                    if (!phoneNumber.trim().equals("") && ContextCompat.checkSelfPermission(this,
                            Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), requestSendSms)
                    }
                    else {
                        sendSMS()
                    }

                    // The panel closes and the keyboard hides right away, even while the
                    // permission dialog is still pending.
                    findViewById<RelativeLayout>(R.id.totalStakesResultPhoneNumber).visibility = View.INVISIBLE
                    findViewById<BottomNavigationView>(R.id.totalStakesResultBottomNavAction).visibility = View.VISIBLE
                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.totalStakesResultPhoneNumberTxt).getWindowToken(), 0)
                }

                findViewById<Button>(R.id.totalStakesResultBtnPhoneNumberClearContact).setOnClickListener() {
                    findViewById<EditText>(R.id.totalStakesResultPhoneNumberTxt).setText("")
                }

                findViewById<Button>(R.id.totalStakesResultBtnPhoneNumberPickContact).setOnClickListener() {
                    loadContacts()
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navActionShare -> {
                // The shared text is the trimmed report text, without the two trailing newlines
                // that onCreate appends.
                var result_msg = findViewById<TextView>(R.id.totalStakesResultTxt).text.toString().trim()
                var intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT,result_msg)

                startActivity(Intent.createChooser(intent,"Share via"))
                return@OnNavigationItemSelectedListener true
            }

        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_total_stakes_result)

        // Two newlines are appended to the shown text; the print, SMS and share paths all trim
        // them off again.
        findViewById<TextView>(R.id.totalStakesResultTxt).text = "${getIntent()?.extras?.getString("ResultStr")}\n\n"
        resultDateFrom = getIntent()?.extras?.getString("ResultDateFrom").toString()

        // Assumes the theme provides an action bar, so the non-null assertion throws if none is
        // present.
        var actionbar: ActionBar = getSupportActionBar()!!
        actionbar.title = resources.getString(R.string.dashboardmenu_total_stakes)
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        val navigation =  findViewById<BottomNavigationView>(R.id.totalStakesResultBottomNavAction)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super. Because TotalStakes is started with a cleared task, this activity is
     * removed from the stack anyway, and set_timer "off" stops the resulting onPause from
     * scheduling a session clear.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, TotalStakes::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("ResultDateFrom",resultDateFrom)
        startActivity(intent)
    }

    /**
     * Reads the number again from the field, so a number typed or picked before the permission was
     * granted is still used.
     */
    fun sendSMS() {
        val phoneNumber: String = findViewById<EditText>(R.id.totalStakesResultPhoneNumberTxt).getText().toString().trim()
        val result_msg = findViewById<TextView>(R.id.totalStakesResultTxt).text.toString().trim()
        if (!phoneNumber.equals("")) {
            val SENT = "SMS_SENT"
            val DELIVERED = "SMS_DELIVERED"
            val sentPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(SENT), 0)
            val deliveredPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(DELIVERED), 0)
            val smsManager = SmsManager.getDefault()
            // Text longer than 16 characters is split with divideMessage and sent as a multipart
            // message without sent or delivered intents. For example, 17 characters go the
            // multipart way, while 16 go through sendTextMessage with both PendingIntents.
            if (result_msg.length > 16) {
                val messagelist = smsManager.divideMessage(result_msg)
                smsManager.sendMultipartTextMessage(phoneNumber, null, messagelist,
                    null, null)
            } else {
                smsManager.sendTextMessage(phoneNumber, null, result_msg, sentPI,
                    deliveredPI)
            }
            // The toast confirms only that the send was handed to SmsManager, not that the message
            // was delivered.
            Toast.makeText(this,resources.getString(R.string.alert_report_has_been_sent_to) + " " + phoneNumber, Toast.LENGTH_LONG).show()
        }
        // Runs whether or not a number was present, so the overlay shown by the OK button is
        // always cleared on this path.
        findViewById<RelativeLayout>(R.id.totalStakesResultWrapperProgressBar).visibility = View.INVISIBLE

    }

    fun loadContacts() {
        val pickContacts = Intent(Intent.ACTION_PICK)
        pickContacts.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        // The picker starts only if some app can handle the phone-content pick; otherwise nothing
        // happens.
        if (pickContacts.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pickContacts, REQUEST_PHONE_NUMBER);
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            val contactUri = data?.data
            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
            // Reads only the NUMBER column of the picked phone entry and puts its first row into
            // the phone field. A cancelled pick fails the resultCode check above and never reaches
            // this query.
            val cursor = contentResolver.query(contactUri!!, projection, null, null, null)

            if (cursor!!.moveToFirst()) {
                val phone_number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                findViewById<EditText>(R.id.totalStakesResultPhoneNumberTxt).setText(phone_number)
            }
            cursor.close()

        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            requestSendSms -> {
                // SMS is sent only if the first grant result is granted. A denial or an empty
                // result skips sending, and in both cases the overlay is hidden below.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) sendSMS()
            }
        }
        findViewById<RelativeLayout>(R.id.totalStakesResultWrapperProgressBar).visibility = View.INVISIBLE
    }

    /**
     * Clearing the stored user before the redirect makes the id check in onResume fail on the next
     * visit too.
     */
    private fun logOut() {
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    private fun loginRedirect() {
        // Marks the exit as intended so the onPause that follows does not schedule another session
        // clear.
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Sends the stored token plus device, app version and passkey to the server. The answer
     * decides whether to log out, move to the update screen, or stay here.
     */
    private fun checkLogin() {
        findViewById<RelativeLayout>(R.id.totalStakesResultWrapperProgressBar).visibility = View.VISIBLE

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

                findViewById<RelativeLayout>(R.id.totalStakesResultWrapperProgressBar).visibility = View.INVISIBLE

                // If the body, its data or its status is null, the response is handled as a
                // failure, which only hides the overlay. A negative status logs out and shows the
                // server message.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@TotalStakesResult, dataResponse.data?.msg, Toast.LENGTH_LONG).show()
                } else {
                    // Any app version that differs from the local one, higher or lower, sends the
                    // user to the Download screen with the link and version from the server.
                    if (dataResponse?.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"
                        val intent = Intent(this@TotalStakesResult, Download::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.putExtra("ResultDownloadUrl",dataResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion",dataResponse?.data?.appversion)
                        startActivity(intent)
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.totalStakesResultWrapperProgressBar).visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        try
        {
            // "on" means onPause ran and a clear may be pending. Cancelling here stops it if the
            // return came within 60 seconds. After that the task has already cleared the session,
            // and the id check below redirects to login.
            if (set_timer.equals("on")) {
                timer.cancel()
                timer = Timer()
                set_timer = ""
                checkLogin()
            }

            // The stored user id reads "0" once the session has been cleared, either by the
            // delayed task or by logOut.
            if (SharedPrefManager.getInstance(this).user.id.toString().equals("0")) {
                loginRedirect()
            }
        }catch (e:Exception){}
    }

    override fun onPause() {
        super.onPause()
        // After an intended exit ("off") nothing is scheduled. Otherwise the state becomes "on" so
        // the next onResume knows to cancel and re-check.
        if (!set_timer.equals("off")) {
            set_timer = "on"
            // Clear the stored session if the activity stays in the background for a minute
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@TotalStakesResult).clear()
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
