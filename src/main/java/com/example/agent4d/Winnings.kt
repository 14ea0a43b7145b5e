/*
 * Lets the user pick a date and fetch either personal or agent winnings for it from the API,
 * sending the stored session token and the date with slashes turned into dashes. A status of 1
 * hands the returned messages and the chosen date to WinningResult in a fresh task, a negative
 * status clears the session and goes to login, and any other status only shows the server message.
 * The set_timer string ties the lifecycle methods together: onPause schedules a one-minute session
 * clear unless it is "off", and onResume cancels that clear, rebuilds the Timer and re-checks the
 * login. Every path that leaves by its own navigation sets "off" first so that leaving does not
 * schedule a clear.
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
import androidx.appcompat.app.AppCompatActivity
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.models.WinningResponse
import com.example.agent4d.storage.SharedPrefManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class Winnings : AppCompatActivity() {
    /**
     * Holds the pending session-clear task; onResume replaces it after cancelling because a
     * cancelled Timer cannot schedule again.
     */
    var timer = Timer()
    /**
     * "" is idle, "on" means onPause has scheduled a clear, and "off" means this activity is
     * navigating away so onPause must not schedule one.
     */
    var set_timer : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_winning)

        val actionbar = supportActionBar
        actionbar!!.setTitle(resources.getString(R.string.dashboardmenu_winning))
        actionbar!!.setDisplayHomeAsUpEnabled(true)
        actionbar!!.setDisplayHomeAsUpEnabled(true)

        // Today's date seeds both the picker's initial selection and the default field text set at
        // the end of onCreate.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val edittextStartDate = this.findViewById<EditText>(R.id.winningStartDateTxt)
        // The picker always opens at the date captured in onCreate, not at the field's current
        // text; its months are zero-based, so day 5, monthOfYear 2 becomes "5/3/…", with no zero
        // padding.
        edittextStartDate.setOnClickListener {

            val datePickerDialog =
                DatePickerDialog(
                    this@Winnings,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        val custom_month = monthOfYear + 1
                        edittextStartDate.setText("" + dayOfMonth + "/" + custom_month + "/" + year)
                    },
                    year,
                    month,
                    day
                )
            datePickerDialog.show()
        }

        val buttonPersonal = this.findViewById<Button>(R.id.winningPersonalBtn)
        buttonPersonal.setOnClickListener {

            val pgsBar =
                this.findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
            pgsBar.setVisibility(View.VISIBLE)

            // The field text goes out with "/" replaced by "-", so "5/3/Y" is sent as "5-3-Y".
            val call = RetrofitClient.getInstance().api.winningPersonal(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device, GlobalData().appversion, GlobalData().passkey,findViewById<EditText>(R.id.winningStartDateTxt).text.toString().replace("/","-")
            )

            call.enqueue(object : Callback<WinningResponse> {
                override fun onResponse(
                    call: Call<WinningResponse>,
                    response: Response<WinningResponse>
                ) {

                    val dataResponse = response.body()

                    // Success needs a body, non-null data and status exactly 1; every other case
                    // falls to the else branch.
                    if (dataResponse != null && dataResponse.data != null && dataResponse.data.status==1) {
                        // Set before startActivity and finish so that the onPause that follows
                        // does not schedule the session clear.
                        set_timer = "off"

                        val intent = Intent(
                            this@Winnings,
                            WinningResult::class.java
                        )
                        intent.putExtra("ResultStr", dataResponse.data.messages.toString())
                        intent.putExtra("ResultDateFrom", findViewById<EditText>(R.id.winningStartDateTxt).text.toString())

                        // Clearing the task makes WinningResult the only activity, so back from it
                        // cannot land here.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {

                        // A null body, data or status skips the rest via onFailure, which gets an
                        // HttpException built from the response and hides the progress bar itself;
                        // a negative status logs out, and any other value such as 0 or 2 only
                        // shows the message.
                        if((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                            logOut()
                            Toast.makeText(this@Winnings, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                        }
                        else {
                            Toast.makeText(this@Winnings, dataResponse?.data?.msg, Toast.LENGTH_SHORT).show()
                        }
                    }

                    // Reached after either toast branch, and also after the success branch has
                    // already called finish.
                    val pgsBar = findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
                    pgsBar.setVisibility(View.INVISIBLE)
                }

                override fun onFailure(call: Call<WinningResponse>, t: Throwable) {
                    // The toast text is the throwable's message, which may be null.
                    Toast.makeText(this@Winnings, t.message, Toast.LENGTH_SHORT).show()

                    val pgsBar = findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
                    pgsBar.setVisibility(View.INVISIBLE)
                }
            })
        }

        val buttonAgent = this.findViewById<Button>(R.id.winningAgentBtn)
        // Same flow as the personal button except for the winningAgent call, so a change to one
        // handler usually belongs in both.
        buttonAgent.setOnClickListener {

            val pgsBar =
                this.findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
            pgsBar.setVisibility(View.VISIBLE)

            val call = RetrofitClient.getInstance().api.winningAgent(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device , GlobalData().appversion, GlobalData().passkey,findViewById<EditText>(R.id.winningStartDateTxt).text.toString().replace("/","-")
            )

            call.enqueue(object : Callback<WinningResponse> {
                override fun onResponse(
                    call: Call<WinningResponse>,
                    response: Response<WinningResponse>
                ) {

                    val dataResponse = response.body()

                    if (dataResponse != null && dataResponse.data != null && dataResponse.data.status==1) {
                        set_timer = "off"

                        val intent = Intent(
                            this@Winnings,
                            WinningResult::class.java
                        )
                        intent.putExtra("ResultStr", dataResponse.data.messages.toString())
                        intent.putExtra("ResultDateFrom", findViewById<EditText>(R.id.winningStartDateTxt).text.toString())

                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {

                        if((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                            logOut()
                            Toast.makeText(this@Winnings, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                        }
                        else {
                            Toast.makeText(this@Winnings, dataResponse?.data?.msg, Toast.LENGTH_SHORT).show()
                        }
                    }

                    val pgsBar = findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
                    pgsBar.setVisibility(View.INVISIBLE)
                }

                override fun onFailure(call: Call<WinningResponse>, t: Throwable) {
                    Toast.makeText(this@Winnings, t.message, Toast.LENGTH_SHORT).show()

                    val pgsBar = findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
                    pgsBar.setVisibility(View.INVISIBLE)
                }
            })
        }

        val custom_month = month + 1

        // A "ResultDateFrom" extra restores an earlier date; when it is absent the value is null,
        // whose toString is "null", which is why that string is tested alongside the empty one.
        val ResultDateFrom = if(intent!=null && intent.getExtras()!=null) intent.getExtras()!!.getString("ResultDateFrom") else null

        if(ResultDateFrom.toString()!="" && ResultDateFrom.toString()!="null")
            edittextStartDate.setText(ResultDateFrom.toString())
        else
            edittextStartDate.setText("" + day + "/" + custom_month + "/" + year)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow reuses the back path, so both end at Dashboard.
        onBackPressed()
        return true
    }

    /**
     * Does not call super and does not call finish; it starts Dashboard in a cleared task, with
     * set_timer set first so the pause that follows schedules no clear.
     */
    override fun onBackPressed() {
        set_timer = "off"

        val intent = Intent(this@Winnings, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    internal fun logOut() {
        // The stored session is wiped before the redirect, so MainActivity starts with no saved
        // user.
        SharedPrefManager.getInstance(this).clear()

        loginRedirect()
    }

    private fun loginRedirect() {
        // Marked "off" because this redirect is reached both from logOut and from onResume, and
        // the pause that follows must not schedule a clear.
        set_timer = "off"

        val intent = Intent(this@Winnings, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Runs on every resume and hides the progress bar before judging the reply; a null status is
     * routed to onFailure, a negative one logs out, and otherwise any appversion that differs from
     * GlobalData().appversion, including null, moves to Download with the link and version.
     */
    private fun checkLogin() {

        val pgsBar =
            this.findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
        pgsBar.setVisibility(View.VISIBLE)

        val call = RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device, GlobalData().appversion, GlobalData().passkey
        )

        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(
                call: Call<LoginCheckResponse>,
                response: Response<LoginCheckResponse>
            ) {

                val dataResponse = response.body()

                val pgsBar = findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
                pgsBar.setVisibility(View.INVISIBLE)

                if((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@Winnings, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                }
                else {
                    if (dataResponse?.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"

                        val intent = Intent(this@Winnings, Download::class.java)
                        intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)

                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                val pgsBar = findViewById<RelativeLayout>(R.id.winningWrapperProgressBar)
                pgsBar.setVisibility(View.INVISIBLE)
            }
        })
    }

    override fun onResume() {
        super.onResume()

        try {
            // "on" means a clear was scheduled at the last pause; cancelling drops it if it has
            // not yet run, and resetting to "" lets the next pause schedule again.
            if(set_timer=="on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // The login check is issued first, and it returns at once since the call is only
            // enqueued; the id test below then runs on whatever user is stored.
            checkLogin()

            // A stored user whose id reads "0" is treated as signed out and sent to login.
            if(SharedPrefManager.getInstance(this).user.id.toString()=="0") {
                loginRedirect()
            }
        }
        catch (e: Exception) {

        }

    }

    override fun onPause() {
        super.onPause()

        // Each pause that is not "off" adds a task to the current Timer, and the cancel in
        // onResume discards all of them together.
        if(set_timer!="off") {
            set_timer = "on"

            // Clears the stored session if the activity stays in the background for a minute
            val task = object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@Winnings).clear()
                }
            }
            timer.schedule(task, 60000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
