/*
 * Shows a fight-number winning report passed in by intent and lets the user print it over
 * Bluetooth, send it by SMS, or share it through the system chooser. The bottom navigation
 * listener shows each action's panel and wires its buttons when that item is picked. SMS goes
 * either through a permission request or straight to sendSMS, with the number typed in or picked
 * from contacts via onActivityResult. The set_timer string ties onPause, onResume and onDestroy
 * together: pausing schedules a stored-session clear after a minute, and resuming in time cancels
 * it and re-checks the login with the server.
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

class FightNumberWinningResult : AppCompatActivity() {

    /**
     * Read from the launching intent and handed back unchanged on back navigation to
     * FightNumberWinning.
     */
    var resultDateFrom : String = ""
    /**
     * Both request codes equal 1, but they reach different callbacks (onActivityResult and
     * onRequestPermissionsResult), so they never meet in one check.
     */
    val REQUEST_PHONE_NUMBER = 1
    val requestSendSms = 1
    /**
     * Built anew each time the print item is selected; the print button's handler always uses the
     * latest instance.
     */
    private lateinit var btPrint : BtPrint

    /**
     * "" when idle, "on" once onPause has scheduled a session clear, and "off" when the screen is
     * being left so that no clear is scheduled.
     */
    var set_timer = ""
    /**
     * A cancelled java.util.Timer cannot schedule again, which is why onResume replaces it after
     * cancelling.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fight_number_winning_result)
        val txt  = findViewById<TextView>(R.id.fightNumberWinningResultTxt)
        // The two newlines pad the on-screen text; every reader of this view trims it again. If
        // the extra is absent, the text begins with "null".
        txt.text = intent?.extras?.getString("ResultStr") + "\n\n"
        // A missing extra becomes the string "null" here, not an empty string, and is passed back
        // as such.
        resultDateFrom = intent?.extras?.getString("ResultDateFrom").toString()
        supportActionBar!!.title = resources.getString(R.string.dashboardmenu_fight_number_winning)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val bottomNavigationMenu = findViewById<BottomNavigationView>(R.id.fightNumberWinningResultBottomNavAction)
        bottomNavigationMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

    }

    /**
     * Routes the toolbar up arrow through the same back handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * Setting "off" first stops the coming onPause from scheduling a session clear. The clear-task
     * flags make FightNumberWinning the root of a fresh task.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, FightNumberWinning::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("ResultDateFrom", resultDateFrom)
        startActivity(intent)
    }

    /* bottom navigation  */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            // Shows the printer panel and hides the phone-number panel; the buttons' click
            // listeners are replaced on every selection, so handlers never stack.
            R.id.navActionPrint -> {
                findViewById<LinearLayout>(R.id.fightNumberWinningResultPrinterBluetooth).visibility = LinearLayout.VISIBLE
                findViewById<RelativeLayout>(R.id.fightNumberWinningResultPhoneNumber).visibility = RelativeLayout.INVISIBLE

                /* print */
                btPrint = BtPrint(
                    findViewById<Switch>(R.id.fightNumberWinningResultPrintSwitch),
                    findViewById<ProgressBar>(R.id.fightNumberWinningResultPrintLoading),
                    findViewById<TextView>(R.id.fightNumberWinningResultPrintInfo),
                    findViewById<Button>(R.id.fightNumberWinningResultTransactionButton),
                )
                findViewById<Button>(R.id.fightNumberWinningResultTransactionButton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view : View) {
                        val printer = findViewById<Switch>(R.id.fightNumberWinningResultPrintSwitch)
                        // Printing is attempted only when the printer switch is on; otherwise the
                        // user just gets a toast.
                        if(printer.isChecked) {
                            // On failure the callback shows the printer's message and turns the
                            // switch off; on success it prints and hides the panel.
                            btPrint.socketConnect { result ->
                                if(result["success"] == false) {
                                    // View and toast work on the failure path is posted to the UI
                                    // thread.
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            findViewById<TextView>(R.id.fightNumberWinningResultPrintInfo).text = result["text"].toString()
                                            findViewById<Switch>(R.id.fightNumberWinningResultPrintSwitch).isChecked = false
                                            Toast.makeText(this@FightNumberWinningResult,resources.getString(R.string.alert_cannot_connect_to_printer), Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                }else {
                                    // Sends the trimmed report followed by four newlines.
                                    btPrint.doPrint(findViewById<TextView>(R.id.fightNumberWinningResultTxt).text.toString().trim() + "\n\n\n\n")
                                    findViewById<LinearLayout>(R.id.fightNumberWinningResultPrinterBluetooth).visibility = LinearLayout.INVISIBLE
                                    Toast.makeText(this@FightNumberWinningResult,resources.getString(R.string.alert_successfully_print_report), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }else {
                            Toast.makeText(this@FightNumberWinningResult,resources.getString(R.string.alert_bluetooth_not_conneted), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
                findViewById<Button>(R.id.fightNumberWinningResultTransactionButtonClose).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view : View) {
                        findViewById<LinearLayout>(R.id.fightNumberWinningResultPrinterBluetooth).visibility = LinearLayout.INVISIBLE
                    }
                })
            }
            // Hiding the bottom navigation leaves Cancel or OK as the only way back to it.
            R.id.navActionSMS -> {
                findViewById<RelativeLayout>(R.id.fightNumberWinningResultPhoneNumber).visibility = RelativeLayout.VISIBLE
                findViewById<BottomNavigationView>(R.id.fightNumberWinningResultBottomNavAction).visibility = BottomNavigationView.INVISIBLE
                findViewById<EditText>(R.id.fightNumberWinningResultPhoneNumberTxt).requestFocus()
                // The same InputMethodManager is captured by the Cancel and OK handlers to close
                // the keyboard.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(findViewById<EditText>(R.id.fightNumberWinningResultPhoneNumberTxt), InputMethodManager.SHOW_IMPLICIT)

                /* phone number dialog events */
                findViewById<Button>(R.id.fightNumberWinningResultBtnPhoneNumberCancel).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view : View) {
                        findViewById<RelativeLayout>(R.id.fightNumberWinningResultPhoneNumber).visibility = RelativeLayout.INVISIBLE
                        findViewById<BottomNavigationView>(R.id.fightNumberWinningResultBottomNavAction).visibility = BottomNavigationView.VISIBLE
                        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.fightNumberWinningResultPhoneNumberTxt).windowToken, 0)
                    }
                })
                findViewById<Button>(R.id.fightNumberWinningResultBtnPhoneNumberOk).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view : View) {
                        //show loading circle until sms sent
                        findViewById<RelativeLayout>(R.id.fightNumberWinningResultWrapperProgressBar).visibility = RelativeLayout.VISIBLE
                        val phoneNumber = findViewById<EditText>(R.id.fightNumberWinningResultPhoneNumberTxt).text.toString()
                        // A permission request is made only for a non-empty number without
                        // SEND_SMS granted; then onRequestPermissionsResult sends it. An empty
                        // number goes straight to sendSMS, which just hides the spinner.
                        if((phoneNumber.trim() != "") && (ContextCompat.checkSelfPermission(this@FightNumberWinningResult, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)){
                            ActivityCompat.requestPermissions(this@FightNumberWinningResult, arrayOf(Manifest.permission.SEND_SMS), requestSendSms)
                        }else{
                            sendSMS()
                        }
                        // The panel closes right away, even while a permission dialog is still
                        // pending.
                        findViewById<RelativeLayout>(R.id.fightNumberWinningResultPhoneNumber).visibility = RelativeLayout.INVISIBLE
                        findViewById<BottomNavigationView>(R.id.fightNumberWinningResultBottomNavAction).visibility = BottomNavigationView.VISIBLE
                        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.fightNumberWinningResultPhoneNumberTxt).windowToken, 0)
                    }
                })
                findViewById<Button>(R.id.fightNumberWinningResultBtnPhoneNumberClearContact).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view : View) {
                        findViewById<EditText>(R.id.fightNumberWinningResultPhoneNumberTxt).setText("")
                    }
                })
                findViewById<Button>(R.id.fightNumberWinningResultBtnPhoneNumberPickContact).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view : View) {
                        // The picked number arrives later through onActivityResult.
                        loadContacts()
                    }
                })

                return@OnNavigationItemSelectedListener true
            }
            R.id.navActionShare -> {
                // Shares the trimmed report as plain text through the system chooser.
                val msg = findViewById<TextView>(R.id.fightNumberWinningResultTxt).text.toString().trim()
                var sendIntent: Intent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg)
                startActivity(Intent.createChooser(sendIntent, "Share via"))
                return@OnNavigationItemSelectedListener true
            }
        }
        // Reached for the print branch and for any item not listed above.
        false
    }

    /**
     * Reads the number and the trimmed report from the views. It sends nothing for a blank number
     * but still hides the spinner.
     */
    internal fun sendSMS() {
        val phoneNo = findViewById<EditText>(R.id.fightNumberWinningResultPhoneNumberTxt).text.toString().trim()
        val msg = findViewById<TextView>(R.id.fightNumberWinningResultTxt).text.toString().trim()
        if (phoneNo != "") {
            // Both PendingIntents use request code 0 and flags 0, with only the action string
            // differing between them.
            val sentPI = PendingIntent.getBroadcast(
                applicationContext, 0, Intent("SMS_SENT"), 0
            )
            val deliveredPI = PendingIntent.getBroadcast(
                applicationContext, 0, Intent("SMS_DELIVERED"), 0
            )
            val smsManager = SmsManager.getDefault()
            // Reports over 16 characters are split by divideMessage and sent as multipart without
            // sent or delivered intents. A 20-character report takes this path, while one of 16
            // characters or fewer goes out as a single message with both PendingIntents.
            if (msg.length > 16) {
                val messagelist = smsManager.divideMessage(msg)
                smsManager.sendMultipartTextMessage(phoneNo, null, messagelist, null, null)
            } else {
                smsManager.sendTextMessage(phoneNo, null, msg, sentPI, deliveredPI)
            }

            Toast.makeText(
                this,
                resources.getString(R.string.alert_report_has_been_sent_to) + " " + phoneNo, Toast.LENGTH_LONG
            ).show()
        }
        //hide loading circle
        findViewById<RelativeLayout>(R.id.fightNumberWinningResultWrapperProgressBar).visibility = RelativeLayout.INVISIBLE
    }

    /**
     * Opens a picker limited to phone-number rows; if no app can handle it, the call does nothing.
     */
    internal fun loadContacts() {
        val intent = Intent(
            Intent.ACTION_PICK
        )
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_PHONE_NUMBER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful contact pick is handled; a cancelled pick leaves the field unchanged.
        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            val contactUri = data?.data
            val projection =
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
            // Queries just the NUMBER column of the picked row and copies the first result into
            // the phone field.
            val cursor = contentResolver.query(contactUri!!, projection, null, null, null)
            if (cursor!!.moveToFirst()) {

                val columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val phoneNumber = cursor.getString(columnIndex)
                findViewById<EditText>(R.id.fightNumberWinningResultPhoneNumberTxt).setText(phoneNumber)
            }
            cursor.close()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Sends only if the SEND_SMS request was granted; the spinner is hidden either way.
        if (requestCode == requestSendSms && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSMS()
        }
        //hide loading circle
        findViewById<RelativeLayout>(R.id.fightNumberWinningResultWrapperProgressBar).visibility = RelativeLayout.INVISIBLE
    }

    /**
     * Clears the stored session before going to the login screen.
     */
    private fun logOut(){
        SharedPrefManager.getInstance(this@FightNumberWinningResult).clear()
        loginRedirect()
    }

    private fun loginRedirect(){
        // Marking "off" keeps the coming onPause from scheduling another clear.
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        try{
            // "on" means a clear was scheduled when the screen paused. Cancelling stops it if it
            // has not yet fired, and the login is then checked with the server.
            if(set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
                checkLogin()
            }
            // An id of 0 is treated as no stored user, for example after the scheduled clear has
            // run, and sends the user to login. Any exception thrown in this block is ignored.
            if(SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                loginRedirect()
            }
        }catch (e: Exception){

        }
    }

    override fun onPause() {
        super.onPause()
        // Skipped when leaving through back, logout or the update redirect. Otherwise the stored
        // session is cleared 60000 ms (one minute) after pausing unless onResume cancels it first.
        if(set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own thread, not the UI thread.
                    SharedPrefManager.getInstance(this@FightNumberWinningResult).clear()
                }
            }, 60000)
        }
    }

    /**
     * Shows the spinner while the stored token and device details are checked by the server.
     */
    private fun checkLogin(){
        findViewById<RelativeLayout>(R.id.fightNumberWinningResultWrapperProgressBar).visibility = RelativeLayout.VISIBLE
        val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkLogin(SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey)
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val dataResponse = response.body()
                findViewById<RelativeLayout>(R.id.fightNumberWinningResultWrapperProgressBar).visibility = RelativeLayout.INVISIBLE
                // A missing body, data or status is passed to onFailure with an HttpException
                // built from the response. A negative status logs the user out and shows the
                // server's message.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@FightNumberWinningResult, dataResponse.data?.msg, Toast.LENGTH_LONG).show()
                }else{
                    val appversion = dataResponse.data?.appversion
                    // Any mismatch with the server's app version opens Download with the link and
                    // version, and this screen finishes.
                    if(appversion != GlobalData().appversion){
                        set_timer = "off"
                        val intent = Intent(this@FightNumberWinningResult, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("ResultDownloadUrl", dataResponse.data?.link)
                        intent.putExtra("ResultDownloadVersion", dataResponse.data?.appversion)
                        startActivity(intent)
                        finish()
                    }
                }
            }
            // Only hides the spinner, so the user stays on this screen after a network error.
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.fightNumberWinningResultWrapperProgressBar).visibility = RelativeLayout.INVISIBLE
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
