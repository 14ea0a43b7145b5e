/*
 * Shows the result of a ticket purchase passed in as intent extras, and lets the agent start a new
 * ticket, print it over Bluetooth, share it as text, or void it after re-entering the password.
 * Voiding makes two RetrofitClient calls in a chain. It first checks the password, then sends the
 * void request with the ticket id held in result_current_id; on success the ticket text is
 * replaced with the server's HTML note. The set_timer string links the lifecycle methods: onPause
 * arms a 60-second timer that clears SharedPrefManager, and onResume disarms it and calls
 * checkLogin. Each deliberate navigation sets the flag to "off" first, so leaving the screen that
 * way arms nothing.
 */
package com.example.agent4d

import android.app.Activity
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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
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

class BuyTicketResult : AppCompatActivity() {

    /**
     * Request code for the contact picker result. It equals requestSendSms without clashing,
     * because activity results and permission results arrive through separate callbacks.
     */
    val REQUEST_PHONE_NUMBER         = 1
    val requestSendSms               = 1
    /**
     * Assigned only when the Print item is tapped, and read only inside the listeners attached in
     * that same branch, so it is initialised before any use.
     */
    lateinit var btPrint : BtPrint
    /**
     * Ticket id sent as the last argument of voidTicket. A missing ResultCurrentId extra becomes
     * the text "null" through toString.
     */
    var result_current_id = ""
    /**
     * Lifecycle flag with three values: "" after a resume, "on" while onPause has a session clear
     * pending, and "off" once the activity is navigating away, which stops onPause from arming the
     * timer.
     */
    var set_timer         = ""
    /**
     * QR content from the ResultQr extra. It is handed to doPrint and carried along when the
     * activity restarts itself.
     */
    var qr_url            = ""
    /**
     * Holds the pending session clear. onResume replaces it, because a java.util.Timer cannot
     * schedule again after cancel.
     */
    var timer             = Timer()

    /**
     * Passed to the GlobalData password modal helpers. They are loaded in onCreate and stay null
     * until the first instance is created.
     */
    companion object {
        var animShowGlobal: Animation?=null
        var animHideGlobal: Animation?=null
    }

    /**
     * Only the Share branch returns true. Every other item falls through to false, so the bar
     * never marks New, Print or Void as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navTicketNew -> {
                // Marked off before leaving, so the onPause that follows schedules no session
                // clear.
                set_timer = "off"
                val intent = Intent(this@BuyTicketResult, CompanyList::class.java)
                // CLEAR_TASK with NEW_TASK makes CompanyList the only activity in a new task, so
                // Back cannot return to this result.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                this@BuyTicketResult.startActivity(intent)
            }
            R.id.navTicketPrint -> {
                // Opening the print panel hides the phone number panel so the two never overlap.
                val cardPrinterConnect = findViewById<LinearLayout>(R.id.ticketPrinterBluetooth)
                cardPrinterConnect.visibility = View.VISIBLE

                val rlPhoneNumber = findViewById<RelativeLayout>(R.id.ticketResultPhoneNumber)
                rlPhoneNumber.visibility      = View.INVISIBLE

                val printSwitch      = findViewById<Switch>(R.id.printSwitch)
                val printLoading     = findViewById<ProgressBar>(R.id.printLoading)
                val printInfo        = findViewById<TextView>(R.id.printInfo)
                val transactionButton = findViewById<Button>(R.id.transactionButton)
                // A fresh BtPrint is built on every Print tap. The two listeners below are set
                // again each time, replacing those from the earlier tap.
                btPrint = BtPrint(printSwitch, printLoading, printInfo, transactionButton)

                findViewById<Button>(R.id.transactionButton)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val printSwitch = findViewById<Switch>(R.id.printSwitch)
                            // The switch is read at tap time. If it is unchecked, no connection is
                            // attempted and only a toast appears.
                            if (printSwitch.isChecked)
                            {
                                // The callback reports through a map. "success" equal to false
                                // means failure, with the reason under "text"; any other value
                                // counts as connected and prints.
                                btPrint.socketConnect{ result: HashMap<String, Any> ->
                                    if(result["success"]==false)
                                    {
                                        // Only this failure branch posts its view updates through
                                        // runOnUiThread.
                                        runOnUiThread(Runnable {
                                            val printInfo = findViewById<TextView>(R.id.printInfo)
                                            printInfo.setText(result["text"].toString())

                                            val printSwitch = findViewById<Switch>(R.id.printSwitch)
                                            // Unchecking the switch means the next tap shows the
                                            // not-connected toast until the agent turns it on
                                            // again.
                                            printSwitch.isChecked = false

                                            Toast.makeText(
                                                this@BuyTicketResult,
                                                resources.getString(R.string.alert_cannot_connect_to_printer),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        })
                                    }
                                    else
                                    {
                                        val ticketResultTxt = findViewById<TextView>(R.id.ticketResultTxt)
                                        val result_str = ticketResultTxt.text.toString().trim()
                                        // The trimmed ticket text gets four trailing newlines,
                                        // e.g. "A\nB" is sent as "A\nB\n\n\n\n", together with
                                        // qr_url.
                                        btPrint.doPrint(result_str + "\n\n\n\n",qr_url)

                                        val cardPrinterConnect = findViewById<LinearLayout>(R.id.ticketPrinterBluetooth)
                                        // The panel closes after the print call, so reprinting
                                        // needs another Print tap.
                                        cardPrinterConnect.visibility = View.INVISIBLE

                                        Toast.makeText(
                                            this@BuyTicketResult,
                                            resources.getString(R.string.alert_successfully_print_report),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                            else
                            {
                                Toast.makeText(this@BuyTicketResult, resources.getString(R.string.alert_bluetooth_not_conneted), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })

                findViewById<Button>(R.id.transactionButtonClose)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val cardPrinterConnect = findViewById<LinearLayout>(R.id.ticketPrinterBluetooth)
                            cardPrinterConnect.visibility = View.INVISIBLE
                        }
                    })

            }
            R.id.navTicketShare -> {
                val ticketResultTxt = findViewById<TextView>(R.id.ticketResultTxt)
                // Whatever the view currently shows is shared. After a successful void, that is
                // the server's note rather than the original ticket.
                val result_str = ticketResultTxt.text.toString().trim()

                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, result_str)
                startActivity(Intent.createChooser(intent, "Share via"))
                return@OnNavigationItemSelectedListener true
            }
            // Voiding takes two steps: this confirm dialog, then the password modal whose button
            // calls doTicketVoid.
            R.id.navTicketVoid -> {
                // setup the alert builder
                val builder = AlertDialog.Builder(this@BuyTicketResult)
                builder.setTitle("Warning!!!")
                builder.setMessage(resources.getString(R.string.alert_are_you_sure_want_to_cancel_this_ticket))

                // add the buttons
                builder.setPositiveButton("YES", DialogInterface.OnClickListener { dialog, which ->
                    val ticketBottomNavAction = findViewById<BottomNavigationView>(R.id.ticketBottomNavAction)
                    // The bar stays hidden while the password modal is open. Cancel or a
                    // successful void shows it again.
                    ticketBottomNavAction.visibility = View.GONE

                    GlobalData().loadShowModalPassword(this@BuyTicketResult, animShowGlobal)
                })

                builder.setNegativeButton("No", DialogInterface.OnClickListener { dialog, which ->

                })

                // create and show the alert dialog
                val dialog = builder.create()
                dialog.show()
            }

        }
        return@OnNavigationItemSelectedListener false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket_result)

        val ticketResultTxt = findViewById<TextView>(R.id.ticketResultTxt)
        // Extras are read with safe calls, so a missing ResultStr leaves the text view empty.
        val result_str = intent?.extras?.getString("ResultStr")
        ticketResultTxt.setText(result_str)

        val result_id = intent?.extras?.getString("ResultCurrentId")
        result_current_id = result_id.toString()

        // For QR
        val result_qr = intent?.extras?.getString("ResultQr")
        qr_url = result_qr.toString()

        // Load animation resource
        animShowGlobal = AnimationUtils.loadAnimation(this ,R.anim.view_show )
        // These are later handed to GlobalData when the password modal opens and closes.
        animHideGlobal = AnimationUtils.loadAnimation(this ,R.anim.view_hide )

        val actionBar = supportActionBar
        actionBar!!.title = resources.getString(R.string.dashboardmenu_buy_ticket)
        actionBar.setDisplayHomeAsUpEnabled(true)

        actionBar.setDisplayHomeAsUpEnabled(true)

        val navigation = findViewById<BottomNavigationView>(R.id.ticketBottomNavAction)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        findViewById<TextView>(R.id.keyinPasswordCancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val ticketBottomNavAction = findViewById<BottomNavigationView>(R.id.ticketBottomNavAction)
                    // Cancel undoes the YES step of the void dialog: the bar is visible again and
                    // the modal closes with the hide animation.
                    ticketBottomNavAction.visibility = View.VISIBLE

                    GlobalData().loadCloseModalPassword(this@BuyTicketResult, animHideGlobal)
                }
            })

        findViewById<Button>(R.id.keyinPasswordButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    doTicketVoid()
                }
            })
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar Up arrow goes through onBackPressed, so both lead to the Dashboard.
        onBackPressed()
        return true
    }

    /**
     * super is not called, so Back never just pops this activity. It always opens Dashboard as the
     * only activity of a new task.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Dashboard::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        this@BuyTicketResult.startActivity(intent)
    }

    /**
     * Opens the system picker limited to phone entries. If no app can handle it, resolveActivity
     * returns null and nothing happens.
     */
    private fun loadContacts(){
        val contactPickerIntent = Intent(Intent.ACTION_PICK)
        contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

        if (contactPickerIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(contactPickerIntent, REQUEST_PHONE_NUMBER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and other request codes are ignored.
        if (requestCode == REQUEST_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            val contactUri = data?.data

            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )

            // The projection asks only for NUMBER. The first row's value replaces the phone field
            // text.
            val cursor = contentResolver.query(contactUri!!, projection, null, null, null)!!

            if (cursor.moveToFirst()) {
                val phone_number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                val ticketResultPhoneNumberTxt = findViewById<EditText>(R.id.ticketResultPhoneNumberTxt)
                ticketResultPhoneNumberTxt.setText(phone_number)
            }
            // The cursor is closed whether or not a row was found.
            cursor.close()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // An empty grantResults array, which Android gives when the request is interrupted,
            // skips sending.
            requestSendSms -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) sendSMS()
        }

        // Re-draw bet Layout
        val ticketResultTxt = findViewById<TextView>(R.id.ticketResultTxt)
        // From here on the activity restarts itself for every request code, granted or not. It
        // carries the current text, id and QR so the screen looks the same.
        val result_msg = ticketResultTxt.text.toString().trim()
        // Marked off so the onPause caused by the restart arms no session clear.
        set_timer    = "off"
        val intent = Intent(this@BuyTicketResult, BuyTicketResult::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("ResultStr", result_msg)
        intent.putExtra("ResultCurrentId", result_current_id)
        intent.putExtra("ResultQr", qr_url)
        this@BuyTicketResult.startActivity(intent)
        finish()
    }

    private fun sendSMS() {

            val ticketResultPhoneNumberTxt = findViewById<EditText>(R.id.ticketResultPhoneNumberTxt)
            val phone_number = ticketResultPhoneNumberTxt.text.toString().trim()

            val ticketResultTxt = findViewById<TextView>(R.id.ticketResultTxt)
            val result_msg = ticketResultTxt.text.toString().trim()

            // An empty phone field means nothing is sent and no toast appears.
            if(phone_number!="")
            {
                val SENT: String = "SMS_SENT"
                val DELIVERED: String = "SMS_DELIVERED"

                // Both pending intents use request code 0 with distinct actions, so they are
                // separate broadcasts. Only single-part sends attach them.
                val sentPI: PendingIntent = PendingIntent.getBroadcast(applicationContext, 0, Intent(SENT), 0)

                val deliveredPI: PendingIntent = PendingIntent.getBroadcast(applicationContext, 0, Intent(DELIVERED), 0)

                val smsManager: SmsManager = SmsManager.getDefault()
                // Texts over 16 characters go through divideMessage and the multipart call, which
                // passes no sent or delivery intents. For example, a 17-character ticket takes the
                // multipart path.
                if(result_msg.length>16) {
                    val messagelist: ArrayList<String> = smsManager.divideMessage(result_msg)
                    smsManager.sendMultipartTextMessage(phone_number, null, messagelist, null, null);
                }
                else
                {
                    smsManager.sendTextMessage(phone_number, null, result_msg, sentPI, deliveredPI)
                }

                Toast.makeText(this, resources.getString(R.string.contact_send_report_to_this_number) + " " + phone_number, Toast.LENGTH_LONG).show()
            }
    }

    /**
     * SharedPrefManager is cleared before the redirect, so the login screen starts with no stored
     * user.
     */
    fun logOut()
    {
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    /**
     * Besides opening MainActivity in a fresh task, it sets the flag to off so onPause arms no
     * timer.
     */
    private fun loginRedirect() {
        set_timer    = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        this@BuyTicketResult.startActivity(intent)
    }

    /**
     * Asks the server whether the stored token is still accepted and whether this build's version
     * matches. onResume calls it after a pause that armed the timer.
     */
    private fun checkLogin() {
        val ticketResultLayoutProgressBar = findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar)
        ticketResultLayoutProgressBar.visibility = View.VISIBLE

        val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey
        )

        call.enqueue(object : Callback<LoginCheckResponse> {

            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                // A missing body, as with a non-2xx reply, goes to onFailure wrapped in
                // HttpException. onFailure only hides the spinner.
                val dataResponse = response.body() ?: return onFailure(call, HttpException(response))
                val ticketResultLayoutProgressBar = findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar)
                ticketResultLayoutProgressBar.visibility = View.INVISIBLE
                // A negative status clears stored data, opens login and toasts the server's
                // message.
                if (dataResponse.data.status < 0) {
                    logOut()
                    Toast.makeText(this@BuyTicketResult, dataResponse.data.msg, Toast.LENGTH_LONG).show()
                }
                else
                {
                    // Any version string that differs from the local one, older or newer, sends
                    // the user to Download with the server's link and version.
                    if(dataResponse.data.appversion != GlobalData().appversion)
                    {
                        set_timer = "off"
                        val intent = Intent(this@BuyTicketResult, Download::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                        this@BuyTicketResult.startActivity(intent)
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                val ticketResultLayoutProgressBar = findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar)
                ticketResultLayoutProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * voidTicket is sent only after checkPasswordLogin returns status 1. The language defaults to
     * "en" when the Setting preferences have no My_Lang entry.
     */
    fun doTicketVoid() {

        val ticketResultLayoutProgressBar = findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar)
        ticketResultLayoutProgressBar.visibility = View.VISIBLE

        val keyinPasswordText = findViewById<TextView>(R.id.keyinPasswordText)
        val inputPassword = keyinPasswordText.text.toString()

        val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkPasswordLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("My_Lang", "en"),
            inputPassword
        )

        call.enqueue(object : Callback<LoginCheckResponse> {

            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val loginResponse = response.body()

                // With safe calls, a null body counts as rejected and falls to the else branch.
                if(loginResponse?.data?.status==1)
                {
                    val call: Call<BetVoidResponse> = RetrofitClient.getInstance().api.voidTicket(
                        SharedPrefManager.getInstance(this@BuyTicketResult).user.token,
                        GlobalData().device,
                        GlobalData().appversion,
                        GlobalData().passkey,
                        SharedPrefManager.getInstance(this@BuyTicketResult).user.account.id.toString(),
                        result_current_id.toString()
                    )

                    call.enqueue(object : Callback<BetVoidResponse> {

                        override fun onResponse(call: Call<BetVoidResponse>, response: Response<BetVoidResponse>) {
                            val dataResponse = response.body() ?: return onFailure(call, HttpException(response))

                            // On status 1 the ticket text becomes the server's HTML note, and the
                            // Void item is removed so this screen cannot void the same ticket
                            // again.
                            if (dataResponse.data.status == 1) {
                                val ticketResultTxt = findViewById<TextView>(R.id.ticketResultTxt)
                                ticketResultTxt.text = Html.fromHtml(dataResponse.data.note_detail.toString())

                                val navigation: BottomNavigationView = findViewById(R.id.ticketBottomNavAction)
                                navigation.menu.removeItem(R.id.navTicketVoid)

                                val ticketBottomNavAction = findViewById<BottomNavigationView>(R.id.ticketBottomNavAction)
                                ticketBottomNavAction.visibility = View.VISIBLE

                                GlobalData().loadCloseModalPassword(this@BuyTicketResult, animHideGlobal)
                            } else if (dataResponse.data.status < 0) {
                                logOut()
                                Toast.makeText(this@BuyTicketResult, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this@BuyTicketResult, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                            }
                            val ticketResultLayoutProgressBar = findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar)
                            ticketResultLayoutProgressBar.visibility = View.INVISIBLE
                        }

                        override fun onFailure(call: Call<BetVoidResponse>, t: Throwable) {
                            Toast.makeText(this@BuyTicketResult, t.message, Toast.LENGTH_LONG).show()

                            val ticketResultLayoutProgressBar = findViewById<RelativeLayout>(R.id.ticketResultLayoutProgressBar)
                            ticketResultLayoutProgressBar.visibility = View.INVISIBLE
                        }
                    })
                }
                else
                {
                    Toast.makeText(this@BuyTicketResult, loginResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    keyinPasswordText.requestFocus()
                    // Clearing and focusing the field lets the agent retype after a rejected
                    // password.
                    keyinPasswordText.setText("")
                }

                // This runs when this callback ends, which in the accepted case is right after
                // voidTicket is enqueued and before its reply arrives. The inner callbacks set the
                // spinner again.
                ticketResultLayoutProgressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                Toast.makeText(this@BuyTicketResult, t.message, Toast.LENGTH_LONG).show()
                ticketResultLayoutProgressBar.visibility = View.GONE
            }
        })

    }

    override fun onResume() {
        super.onResume()
        try {
            // timer task start
            if(set_timer=="on") {
                timer.cancel()
                timer = Timer()

                set_timer = ""
                // Resetting to "" lets a later pause arm again. checkLogin then checks the token
                // with the server.
                checkLogin()
            }
            // timer task end

            // Make sure that user already login
            // If the user is not login then redirect to Login Page
            if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                loginRedirect()
            }
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // timer task start
        if(set_timer!="off") {
            set_timer = "on"
            val TIME_INTERVAL: Long = 60*1000 // 60 seconds
            // After 60 000 ms away, the task clears SharedPrefManager from the Timer's own
            // background thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@BuyTicketResult).clear()
                }
            }, TIME_INTERVAL)
        }
        // timer task end
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
