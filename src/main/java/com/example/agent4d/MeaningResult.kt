/*
 * Shows a result text handed in through intent extras and offers three ways to pass it on from a
 * bottom navigation bar: SMS to a typed or picked contact number, Bluetooth printing through
 * BtPrint, or the system share chooser. The SMS path may detour through a runtime permission
 * request, and the contact picker comes back through onActivityResult. The set_timer string links
 * onPause, onResume and the navigation methods. While the screen is in the background, a Timer
 * clears the stored session after a minute. On return, that pending clear is cancelled and the
 * login is checked again with the server.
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
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class MeaningResult : AppCompatActivity() {
    /**
     * Both request codes equal 1 and do not clash: this one is only checked in onActivityResult,
     * and requestSendSms only in onRequestPermissionsResult.
     */
    val REQUEST_PHONE_NUMBER = 1
    val requestSendSms = 1
    /**
     * Kept only so onBackPressed can hand them back to Meaning.
     */
    var resultNumber : String = ""
    var resultDesc: String = ""
    /**
     * Holds "on" after onPause scheduled a session clear, "off" once this screen is being left on
     * purpose (so onPause schedules nothing), and "" otherwise.
     */
    var set_timer = ""
    /**
     * Replaced in onResume after cancel, because a cancelled Timer cannot schedule further tasks.
     */
    var timer = Timer()
    /**
     * Only assigned when the print item is chosen, so the print button listener, which is set up
     * in the same branch, is the only code that reads it.
     */
    private lateinit var  btPrint : BtPrint

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meaning_result)

        val resultStr = findViewById<TextView>(R.id.meaningResultTxt)
        resultStr.text = "${intent?.extras?.getString("ResultStr")}\n\n"
        // If the extra is absent, toString() on the null yields the literal text "null", which is
        // then passed back to Meaning as is.
        resultNumber = intent?.extras?.getString("ResultNumber").toString()
        resultDesc = intent?.extras?.getString("ResultDesc").toString()

        val actionbar = supportActionBar
        actionbar!!.title = resources.getString(R.string.dashboardmenu_meaning)
        actionbar.setDisplayHomeAsUpEnabled(true)


        val bottomNavigation = findViewById<BottomNavigationView>(R.id.meaningResultBottomNavAction)
        bottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super. It starts Meaning as a fresh task, which clears this one, and returns
     * the number and description it was opened with. Setting set_timer to "off" first keeps the
     * following onPause from scheduling a session clear.
     */
    override fun onBackPressed() {
        set_timer = "off"

        val intentObj = Intent(this, Meaning::class.java)
        intentObj.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intentObj.putExtra("ResultNumber", resultNumber)
        intentObj.putExtra("ResultDesc", resultDesc)
        startActivity(intentObj)
    }

    /**
     * Returning true marks the tapped item as selected. The print branch returns false, so that
     * item is not marked.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        when (item.itemId) {

            // Each time this item is chosen, the four button listeners below are set again,
            // replacing the previous ones instead of adding to them.
            R.id.navActionSMS -> {
                findViewById<RelativeLayout>(R.id.meaningResultPhoneNumber).visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.meaningResultBottomNavAction).visibility = View.INVISIBLE
                findViewById<EditText>(R.id.meaningResultPhoneNumberTxt).requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(findViewById<EditText>(R.id.meaningResultPhoneNumberTxt), InputMethodManager.SHOW_IMPLICIT)

                findViewById<Button>(R.id.meaningResultBtnPhoneNumberCancel).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        findViewById<RelativeLayout>(R.id.meaningResultPhoneNumber).visibility = View.INVISIBLE
                        findViewById<BottomNavigationView>(R.id.meaningResultBottomNavAction).visibility = View.VISIBLE
                        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.meaningResultPhoneNumberTxt).windowToken, 0)

                    }
                })

                // The progress overlay shown here is hidden again either by sendSMS or by
                // onRequestPermissionsResult.
                findViewById<Button>(R.id.meaningResultBtnPhoneNumberOk).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        findViewById<RelativeLayout>(R.id.meaningResultWrapperProgressBar).visibility = View.VISIBLE

                        val phoneNumber = findViewById<EditText>(R.id.meaningResultPhoneNumberTxt).text.toString()
                        // The permission is requested only for a non-blank number. A blank number
                        // goes straight to sendSMS, which then sends nothing and only hides the
                        // overlay.
                        if((phoneNumber.trim() != "") && (ContextCompat.checkSelfPermission(this@MeaningResult, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)){
                            ActivityCompat.requestPermissions(this@MeaningResult, arrayOf(Manifest.permission.SEND_SMS), requestSendSms)
                        }else{
                            sendSMS()
                        }

                        findViewById<RelativeLayout>(R.id.meaningResultPhoneNumber).visibility = View.INVISIBLE
                        findViewById<BottomNavigationView>(R.id.meaningResultBottomNavAction).visibility = View.VISIBLE
                        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.meaningResultPhoneNumberTxt).windowToken, 0)
                    }
                })

                findViewById<Button>(R.id.meaningResultBtnPhoneNumberClearContact).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View) {
                        findViewById<EditText>(R.id.meaningResultPhoneNumberTxt).setText("")
                    }
                })

                // The chosen number arrives later in onActivityResult and fills the number field.
                findViewById<Button>(R.id.meaningResultBtnPhoneNumberPickContact).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View) {
                        loadContacts()
                    }
                })
                true
            }

            R.id.navActionPrint -> {
                findViewById<LinearLayout>(R.id.meaningResultPrinterBluetooth).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.meaningResultPhoneNumber).visibility = View.INVISIBLE
                // A new BtPrint is built from the switch, loading view, info text and print button
                // each time this item is chosen.
                btPrint = BtPrint(findViewById(R.id.meaningResultPrintSwitch), findViewById(R.id.meaningResultPrintLoading), findViewById(R.id.meaningResultPrintInfo), findViewById(R.id.meaningResultTransactionButton))
                findViewById<Button>(R.id.meaningResultTransactionButton).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {

                        if(findViewById<Switch>(R.id.meaningResultPrintSwitch).isChecked){
                            // The callback receives a map. A false "success" shows its "text" in
                            // the info view and turns the switch off, and these UI updates are
                            // posted with runOnUiThread.
                            btPrint.socketConnect ({ r ->
                                if(r["success"] == false){
                                    runOnUiThread({
                                        findViewById<TextView>(R.id.meaningResultPrintInfo).text = r["text"].toString()
                                        findViewById<Switch>(R.id.meaningResultPrintSwitch).isChecked = false
                                        Toast.makeText(this@MeaningResult, resources.getString(R.string.alert_cannot_connect_to_printer), Toast.LENGTH_SHORT).show()
                                    })
                                }else {
                                    // Four trailing newlines are added after the trimmed result
                                    // text before it is handed to doPrint.
                                    btPrint.doPrint(findViewById<TextView>(R.id.meaningResultTxt).text.toString().trim() + "\n\n\n\n")
                                    findViewById<LinearLayout>(R.id.meaningResultPrinterBluetooth).visibility = View.INVISIBLE
                                    Toast.makeText(this@MeaningResult, resources.getString(R.string.alert_successfully_print_report), Toast.LENGTH_SHORT).show()
                                }
                            })
                        }else{
                            Toast.makeText(this@MeaningResult, resources.getString(R.string.alert_bluetooth_not_conneted), Toast.LENGTH_SHORT).show()
                        }
                    }

                })

                findViewById<Button>(R.id.meaningResultTransactionButtonClose).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        findViewById<LinearLayout>(R.id.meaningResultPrinterBluetooth).visibility = View.INVISIBLE
                    }

                })
                false
            }

            // Sends the trimmed result text as text/plain through the system chooser.
            R.id.navActionShare -> {
                val result = findViewById<TextView>(R.id.meaningResultTxt).text.toString().trim()

                val i = Intent()
                i.action = Intent.ACTION_SEND
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_TEXT, result)
                startActivity(Intent.createChooser(i, "Share via"))
                true
            }
            else -> false
        }
    }

    /**
     * Reads the number and message again from the views instead of taking parameters, so it works
     * the same when called from the OK button or after the permission grant.
     */
    internal fun sendSMS() {

        val number = findViewById<EditText>(R.id.meaningResultPhoneNumberTxt).text.toString().trim()
        val result_msg = findViewById<TextView>(R.id.meaningResultTxt).text.toString().trim()

        if(number != ""){
            val SENT = "SMS_SENT"
            val DELIVERED = "SMS_DELIVERED"
            // Both PendingIntents use request code 0 and flags 0. Only the single-part send below
            // passes them.
            val sentPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(SENT), 0)
            val deliveredPI = PendingIntent.getBroadcast(applicationContext, 0, Intent(DELIVERED), 0)



            val sms = SmsManager.getDefault()

            if (result_msg.length > 16) { // longer messages are split and sent in parts
                // For example, a 40-character result is divided and sent with no sent or delivered
                // intents, while a 10-character result goes through sendTextMessage with both.
                val messagelist = sms.divideMessage(result_msg)
                sms.sendMultipartTextMessage(number, null, messagelist, null, null)
            } else {
                sms.sendTextMessage(number, null, result_msg, sentPI, deliveredPI)
            }


            Toast.makeText(this, resources.getString(R.string.alert_report_has_been_sent_to) + " " + number, Toast.LENGTH_LONG).show()
        }

        // Runs even when the number is blank, so the overlay set by the OK button never stays
        // visible.
        findViewById<RelativeLayout>(R.id.meaningResultWrapperProgressBar).visibility = View.INVISIBLE
    }



    /**
     * Asks for a phone-type contact and does nothing if no installed app can handle the pick.
     */
    internal fun loadContacts() {
        var pickContactIntent = Intent(Intent.ACTION_PICK)
        pickContactIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        if (pickContactIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pickContactIntent, REQUEST_PHONE_NUMBER)
        }
    }

    /**
     * Any other request code, or a cancelled pick, leaves the number field unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == RESULT_OK) {
            val contactUri = data?.data


            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)

            // Queries only the NUMBER column of the returned contact URI.
            val cursor = contentResolver.query(contactUri!!, projection,
                    null, null, null)!!

            // Only the first row is used. The cursor is closed whether or not a row was found.
            if (cursor.moveToFirst()) {
                val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val number = cursor.getString(numberIndex)

                findViewById<EditText>(R.id.meaningResultPhoneNumberTxt).setText(number)
            }
            cursor.close()

        }

    }

    /**
     * sendSMS runs only when the first result is a grant. The overlay is hidden in every case,
     * including a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestSendSms && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSMS()
        }

        findViewById<RelativeLayout>(R.id.meaningResultWrapperProgressBar).visibility = View.INVISIBLE
    }

    /**
     * Clears the stored session before going to the login screen, so MainActivity starts with no
     * user.
     */
    private fun logOut(){
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    /**
     * Setting "off" keeps the pause caused by leaving from scheduling another session clear.
     */
    private fun loginRedirect(){

        set_timer = "off"

        val intentObj = Intent(this, MainActivity::class.java)
        intentObj.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intentObj)

    }
    private fun checkLogin(){

        findViewById<RelativeLayout>(R.id.meaningResultWrapperProgressBar).visibility = View.VISIBLE

        // Sends the stored token together with device, app version and passkey values taken from
        // new GlobalData instances.
        val call = RetrofitClient.getInstance().api.checkLogin(
                SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey
        )

        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {

                val dataResponse = response.body()

                findViewById<RelativeLayout>(R.id.meaningResultWrapperProgressBar).visibility = View.INVISIBLE

                // A missing body, data or status is routed to onFailure, which only hides the
                // overlay. A negative status logs out and toasts the server's message, which was
                // captured in dataResponse before the session was cleared.
                if((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@MeaningResult, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                }else if(dataResponse?.data?.appversion != GlobalData().appversion){
                    set_timer = "off"

                    val intentObj = Intent(this@MeaningResult, Download::class.java)
                    intentObj.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    intentObj.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                    intentObj.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                    startActivity(intentObj)
                    finish()
                }
            }

            // Network errors and the missing-status case from onResponse end here without any
            // message to the user.
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.meaningResultWrapperProgressBar).visibility = View.INVISIBLE
            }
        })


    }

    /**
     * Any exception thrown in this block is caught and ignored.
     */
    override fun onResume() {
        super.onResume()

        try {

            // "on" means onPause scheduled a clear that may not have run yet. Cancelling the Timer
            // stops it if it is still pending, and checkLogin then asks the server whether the
            // session is still valid.
            if(set_timer == "on"){
                timer.cancel()
                timer = Timer()

                set_timer = ""

                checkLogin()
            }

            // Sends the user to the login screen when the stored user id reads as "0", for example
            // after the one-minute clear has already run.
            if(SharedPrefManager.getInstance(this).user.id.toString() == "0"){
                loginRedirect()
            }

        }catch (t: Exception) {
        }

    }

    override fun onPause() {
        super.onPause()
        // Skipped when set_timer is "off", that is when the pause comes from onBackPressed,
        // loginRedirect or the version-mismatch redirect, all of which leave on purpose.
        if(set_timer != "off") {
            set_timer = "on"

            // clears the stored session after a minute in the background
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@MeaningResult).clear()
                }
            }, (1 * 60 * 1000).toLong())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
