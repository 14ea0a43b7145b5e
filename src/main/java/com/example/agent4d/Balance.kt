/*
 * Lets the user pick a date range and request either a personal or an agent balance report,
 * opening BalanceResult with the returned text and the chosen dates when the server answers with
 * status 1. Both buttons send the stored session token, device, app version, passkey and the dates
 * with slashes turned into dashes. A negative status from either request, or from the login check
 * run on every resume, clears the session and opens the login screen. The set_timer field ties the
 * lifecycle together: onPause schedules a session clear one minute later unless it is "off",
 * onResume cancels a scheduled clear, and onDestroy keeps one alive.
 */
package com.example.agent4d

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.BalanceResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class Balance : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance)

        //topbar menu
        val actionbar: ActionBar? = supportActionBar

        //set actionbar title
        actionbar!!.setTitle(resources.getString(R.string.dashboardmenu_balance))
        // The Up arrow goes through onSupportNavigateUp to onBackPressed, so it leads to the
        // Dashboard rather than simply finishing this screen.
        actionbar!!.setDisplayHomeAsUpEnabled(true)
        actionbar!!.setDisplayHomeAsUpEnabled(true)

        //date picker
        val c = Calendar.getInstance()
        // Today's date is read once here. It is both the date every picker opens on and the
        // default text of both fields. Calendar.MONTH is zero-based, which is why the month is
        // shifted by one wherever it is shown.
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val startDate: EditText = findViewById(R.id.balanceStartDateTxt)
        val endDate: EditText = findViewById(R.id.balanceEndDateTxt)

        startDate.setOnClickListener {
            // The picker always opens on the date captured in onCreate, not on the field's current
            // text. The chosen date is written as d/m/y with no zero padding, so 5 March 2024
            // becomes "5/3/2024".
            val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, y, m, d ->
                startDate.setText("" + d + "/" + (m + 1) + "/" + y)
            }, year, month, day)
            datePickerDialog.show()
        }

        endDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, y, m, d ->
                endDate.setText("" + d + "/" + (m + 1) + "/" + y)
            }, year, month, day)
            datePickerDialog.show()
        }

        val buttonPersonal = findViewById<Button>(R.id.balancePersonalBtn)
        buttonPersonal.setOnClickListener {
            //progress bar
            val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
            // The progress overlay stays visible until onResponse or onFailure hides it, so every
            // exit path of the callback must reach one of those hide steps.
            progressWrapper.visibility = View.VISIBLE

            val api = RetrofitClient.getInstance().api
            val user_token = SharedPrefManager.getInstance(this).user.token
            val user_device = GlobalData().device
            val user_appversion = GlobalData().appversion
            val user_passkey = GlobalData().passkey

            val user_dateFrom_var: EditText = findViewById(R.id.balanceStartDateTxt)
            var user_dateFrom = user_dateFrom_var.text.toString()
                // Only the separators change: "5/3/2024" is sent as "5-3-2024", still day first
                // and unpadded.
                user_dateFrom = user_dateFrom.replace("/", "-");

            val user_dateTo_var: EditText = findViewById(R.id.balanceEndDateTxt)
            var user_dateTo = user_dateTo_var.text.toString()
            user_dateTo = user_dateTo.replace("/", "-");

            //passing parameters
            val call = api.balance(
                user_token,
                user_device,
                user_appversion,
                user_passkey,
                user_dateFrom,
                user_dateTo
            )

            // The request runs asynchronously. With Retrofit on Android, the callbacks are
            // delivered on the main thread, so they can touch views and start activities directly.
            call.enqueue(object : Callback<BalanceResponse> {
                override fun onResponse(call: Call<BalanceResponse>, response: Response<BalanceResponse>) {
                    val responseBody = response.body()
                    if (responseBody?.data?.status == 1) {
                        // The flag is set to "off" before leaving, so the onPause caused by
                        // finish() schedules no session clear.
                        set_timer = "off"
                        val i = Intent(this@Balance, BalanceResult::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        // If messages is null, the extra holds the text "null", because a nullable
                        // value's toString yields that.
                        i.putExtra("ResultStr", responseBody?.data?.messages.toString())
                        //return with date
                        val startDate: EditText = findViewById(R.id.balanceStartDateTxt)
                        // The extras carry the slashed text from the fields, the same form that
                        // onCreate restores from "ResultDateFrom" and "ResultDateTo" when this
                        // screen is opened again with them.
                        i.putExtra("ResultDateFrom", startDate.text.toString())
                        val endDate: EditText = findViewById(R.id.balanceEndDateTxt)
                        i.putExtra("ResultDateTo", endDate.text.toString())
                        startActivity(i)
                        finish()
                    } else {
                        // A missing body, data or status is handed to onFailure with an
                        // HttpException built from the response. That shows a toast, hides the
                        // overlay and returns at once, so the hide step below is skipped. A
                        // negative status logs out with a long toast. Any other status except 1
                        // (for example 0) only shows the server's msg.
                        if ((responseBody?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                            logOut()
                            Toast.makeText( this@Balance, responseBody?.data?.msg, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText( this@Balance, responseBody?.data?.msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                    //progress bar
                    val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
                    progressWrapper.visibility = View.INVISIBLE
                }

                // This handles network errors, and also the null-status case routed here from
                // onResponse. The toast shows the throwable's message.
                override fun onFailure(call: Call<BalanceResponse>, t: Throwable) {
                    //progress bar
                    Toast.makeText( this@Balance, t.message, Toast.LENGTH_SHORT).show()
                    val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
                    progressWrapper.visibility = View.INVISIBLE

                }
            })
        }

        // Same flow as the personal button: read the fields, send the request, then open
        // BalanceResult, log out or show msg. The only difference is that it calls balanceAgent.
        val buttonAgent = findViewById<Button>(R.id.balanceAgentBtn)
        buttonAgent.setOnClickListener {
            //progress bar
            val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
            progressWrapper.visibility = View.VISIBLE

            val api = RetrofitClient.getInstance().api
            val user_token = SharedPrefManager.getInstance(this).user.token
            val user_device = GlobalData().device
            val user_appversion = GlobalData().appversion
            val user_passkey = GlobalData().passkey

            val user_dateFrom_var: EditText = findViewById(R.id.balanceStartDateTxt)
            var user_dateFrom = user_dateFrom_var.text.toString()
            user_dateFrom = user_dateFrom.replace("/", "-");

            val user_dateTo_var: EditText = findViewById(R.id.balanceEndDateTxt)
            var user_dateTo = user_dateTo_var.text.toString()
            user_dateTo = user_dateTo.replace("/", "-");

            //passing parameters
            val call = api.balanceAgent(
                user_token,
                user_device,
                user_appversion,
                user_passkey,
                user_dateFrom,
                user_dateTo
            )

            call.enqueue(object : Callback<BalanceResponse> {
                override fun onResponse(call: Call<BalanceResponse>, response: Response<BalanceResponse>) {
                    val responseBody = response.body()
                    if (responseBody?.data?.status == 1) {
                        set_timer = "off"
                        val i = Intent(this@Balance, BalanceResult::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        i.putExtra("ResultStr", responseBody?.data?.messages.toString())

                        //return with date
                        val startDate: EditText = findViewById(R.id.balanceStartDateTxt)
                        i.putExtra("ResultDateFrom", startDate.text.toString())
                        val endDate: EditText = findViewById(R.id.balanceEndDateTxt)
                        i.putExtra("ResultDateTo", endDate.text.toString())
                        startActivity(i)
                        finish()
                    } else {
                        if ((responseBody?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                            logOut()
                            Toast.makeText( this@Balance, responseBody?.data?.msg, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText( this@Balance, responseBody?.data?.msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                    //progress bar
                    val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
                    progressWrapper.visibility = View.INVISIBLE
                }

                override fun onFailure(call: Call<BalanceResponse>, t: Throwable) {
                    //progress bar
                    Toast.makeText( this@Balance, t.message, Toast.LENGTH_SHORT).show()
                    val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
                    progressWrapper.visibility = View.INVISIBLE

                }
            })
        }

        //if use back date, resume data
        val custom_month = month + 1
        // A missing extra makes getString return null, and toString turns it into "null", which is
        // why that text is checked alongside the empty string.
        var ResultDateFrom = getIntent()?.getExtras()?.getString("ResultDateFrom").toString()
        var ResultDateTo = getIntent()?.getExtras()?.getString("ResultDateTo").toString()
        // Only the start extra decides the branch. When it is absent, both fields show today, for
        // example "5/3/2024". Otherwise both fields are restored from the extras.
        if (ResultDateFrom == "" || ResultDateFrom == "null") {
            startDate.setText("$day/$custom_month/$year")
            endDate.setText("$day/$custom_month/$year")
        } else {
            startDate.setText("$ResultDateFrom")
            endDate.setText("$ResultDateTo")
        }
    }

    // topbar menu
    override fun onSupportNavigateUp(): Boolean {
        // Returning true reports that the Up navigation was handled.
        onBackPressed()
        return true
    }

    /**
     * super is not called, so this activity is not finished by Back. It starts the Dashboard with
     * CLEAR_TOP and NEW_TASK instead, after setting set_timer to "off" so the resulting pause does
     * not schedule a session clear.
     */
    override fun onBackPressed() {
        set_timer = "off";
        val i = Intent(this@Balance, Dashboard::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    // clear session and go to login screen
    internal fun logOut() {
        //delete session and redirect
        SharedPrefManager.getInstance(this).clear()
        // Stored session data is cleared before the redirect, so the login screen starts with no
        // token.
        loginRedirect()
    }

    // redirect login screen
    private fun loginRedirect() {
        // The flag is set to "off" so that leaving for the login screen does not schedule a
        // second, delayed clear.
        set_timer = "off";
        val i = Intent(this@Balance, MainActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    // check login again
    private fun checkLogin() {
        //progress bar
        val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
        progressWrapper.visibility = View.VISIBLE

        val api = RetrofitClient.getInstance().api
        val user = SharedPrefManager.getInstance(this).user
        // This uses the same four credentials as the balance calls, but no dates.
        val call = api.checkLogin(user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey)
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val responseBody = response.body()

                //progress bar
                val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
                // The overlay is hidden before the status is examined. That way it ends hidden on
                // every branch, including the early return below.
                progressWrapper.visibility = View.INVISIBLE

                // A null status is routed to onFailure, which here only hides the overlay, with no
                // toast. A negative status logs out.
                if ((responseBody?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText( this@Balance, responseBody?.data?.msg, Toast.LENGTH_LONG).show()
                } else {
                    //check installed version and server version to force install version
                    if (responseBody?.data?.appversion != GlobalData().appversion) {
                        // Any mismatch sends the user to the Download screen with the server's
                        // link and version, including when the server sends no version. Because of
                        // the finish() that follows, this screen is not kept.
                        set_timer = "off";
                        val i = Intent(this@Balance, Download::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        i.putExtra("ResultDownloadUrl", responseBody?.data?.link)
                        i.putExtra("ResultDownloadVersion", responseBody?.data?.appversion)
                        startActivity(i)
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                //progress bar
                val progressWrapper: RelativeLayout = findViewById(R.id.balanceWrapperProgressBar)
                progressWrapper.visibility = View.INVISIBLE

            }
        })
    }

    // on activity resume, cancel the pending session clear, then check login
    override fun onResume() {
        super.onResume()
        // Any exception thrown while cancelling the timer, starting the login check or reading the
        // user id is caught and ignored.
        try {
            //timer
            if (set_timer == "on") {
                // A cancelled java.util.Timer rejects new tasks, so a fresh Timer replaces it
                // before the next onPause can schedule one. Resetting the flag to "" allows
                // scheduling again.
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // check login again
            checkLogin()

            //if no user id, redirect to login page
            val user_id = SharedPrefManager.getInstance(this).user.id
            // The id is compared through its text form, so only a value printing as "0" triggers
            // the redirect. The redirect happens while the checkLogin request is still in flight.
            if (user_id.toString() == "0") {
                this.loginRedirect()
            }

        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()

        //timer: clear the session if the activity stays paused for a minute
        if (set_timer != "off") {
            // "on" marks a clear as pending. onResume will cancel it, and onDestroy will leave it
            // running.
            set_timer = "on"
            // After 60000 ms (one minute) the task clears the stored session on the Timer's own
            // thread. If the user returns before then, onResume cancels it.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@Balance).clear()
                }
            }, 60000)
        }
    }

    /**
     * A single Timer holds at most the one pending clear task scheduled by onPause. It is replaced
     * whenever onResume cancels it.
     */
    var timer = Timer()
    /**
     * "" means idle, "on" means a clear is scheduled, and "off" means the activity is navigating
     * away and must not schedule one.
     */
    var set_timer: String = ""

    /**
     * super runs first. After that, the Timer is cancelled only when no session clear is pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
