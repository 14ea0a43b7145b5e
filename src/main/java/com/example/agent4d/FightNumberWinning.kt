/*
 * Shows a screen where the user picks a start date and submits it to the fightNumberWinning API
 * call, moving to FightNumberWinningResult when the status is 1. Each request sends the stored
 * user token along with the device, app version and passkey from GlobalData. The set_timer string
 * ties the lifecycle methods together. onPause schedules a session clear 60 seconds later unless
 * set_timer is "off", and onResume cancels that pending clear and re-checks the login. Every
 * deliberate navigation away sets "off" first, so it schedules no clear.
 */
package com.example.agent4d

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.FightNumberWinningResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class FightNumberWinning : AppCompatActivity() {

    /**
     * onResume replaces this with a new Timer after cancelling it, because a cancelled Timer
     * cannot schedule further tasks.
     */
    var timer = Timer()
    /**
     * "" means no clear is pending, "on" means onPause has scheduled one, and "off" means the
     * screen is being left by navigation, so onPause must not schedule one.
     */
    var set_timer = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fight_number_winning)

        val actionbar = supportActionBar!!
        actionbar.title = resources.getString(R.string.dashboardmenu_fight_number_winning)
        actionbar.setDisplayHomeAsUpEnabled(true)

        actionbar.setDisplayHomeAsUpEnabled(true)

        // The date read here seeds the picker's initial selection and the default field text at
        // the end of onCreate.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val startDate = findViewById<EditText>(R.id.fightNumberWinningStartDateTxt)
        startDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val startDateDialog =
                    DatePickerDialog(
                        this@FightNumberWinning,
                        DatePickerDialog.OnDateSetListener { view, mYear, monthOfYear, dayOfMonth ->
                            val custom_month = monthOfYear + 1
                            // DatePickerDialog months run from 0, so custom_month adds 1; picking
                            // day 7 with monthOfYear 0 writes "7/1/" followed by the year, without
                            // zero padding.
                            startDate.setText("$dayOfMonth/$custom_month/$mYear")
                        }, year, month, day
                    )

                // The picker opens at the date onCreate read, not at the date already in the
                // field.
                startDateDialog.show()
            }
        })

        val submitBtn = findViewById<Button>(R.id.fightNumberWinningBtn)
        submitBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val progressBar =
                    findViewById<RelativeLayout>(R.id.fightNumberWinningWrapperProgressBar)

                // Shown here and hidden again in both callbacks, so every outcome of the request
                // removes it.
                progressBar.visibility = View.VISIBLE

                var retrofit = RetrofitClient.getInstance()
                var api = retrofit.api

                val token = SharedPrefManager.getInstance(this@FightNumberWinning).user.token
                val device = GlobalData().device
                val appversion = GlobalData().appversion
                val passkey = GlobalData().passkey
                val start_date = findViewById<EditText>(R.id.fightNumberWinningStartDateTxt)
                // Slashes become dashes, so "7/1/" plus the year is sent as "7-1-" plus the year.
                val call = api.fightNumberWinning(
                    token,
                    device,
                    appversion,
                    passkey,
                    start_date.text.toString().replace("/", "-")
                )

                call.enqueue(object : Callback<FightNumberWinningResponse> {
                    override fun onResponse(
                        call: Call<FightNumberWinningResponse>,
                        response: Response<FightNumberWinningResponse>
                    ) {
                        val dataResponse = response.body()
                        Log.d("TAG", dataResponse?.data?.status.toString())
                        // On success the result screen gets the message text and the start date
                        // still in slash form, and finish together with the clear-task flags
                        // removes this screen.
                        if (dataResponse?.data?.status == 1) {
                            // Set to "off" before leaving, so the onPause caused by startActivity
                            // schedules no session clear.
                            set_timer = "off"
                            val intent = Intent(
                                this@FightNumberWinning,
                                FightNumberWinningResult::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra(
                                "ResultStr",
                                dataResponse?.data?.messages.toString()
                            )
                            intent.putExtra(
                                "ResultDateFrom",
                                start_date.text.toString()
                            )
                            startActivity(intent)
                            finish()
                        } else {
                            // A missing body or data has no status, so the elvis passes an
                            // HttpException built from the response to onFailure and returns,
                            // which shows its message and hides the progress bar. A negative
                            // status logs out; any other status only shows the server's message.
                            if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                                logOut()
                                Toast.makeText(
                                    this@FightNumberWinning,
                                    dataResponse?.data?.msg,
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(
                                    this@FightNumberWinning,
                                    dataResponse?.data?.msg,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        // Also reached after startActivity and finish on success.
                        val progressBar =
                            findViewById<RelativeLayout>(R.id.fightNumberWinningWrapperProgressBar)
                        progressBar.visibility = View.INVISIBLE
                    }

                    override fun onFailure(call: Call<FightNumberWinningResponse>, t: Throwable) {
                        Toast.makeText(this@FightNumberWinning, t.message, Toast.LENGTH_SHORT)
                            .show()

                        val progressBar =
                            findViewById<RelativeLayout>(R.id.fightNumberWinningWrapperProgressBar)
                        progressBar.visibility = View.INVISIBLE
                    }
                })
            }
        })

        val custom_month = month + 1
        // toString turns a missing extra into the text "null", which is why both "" and "null"
        // fall back to the current date.
        val ResultDateFrom = intent?.extras?.getString("ResultDateFrom").toString()

        if (ResultDateFrom == "" || ResultDateFrom == "null") {
            startDate.setText("$day/$custom_month/$year")
        } else {
            startDate.setText("$ResultDateFrom")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routed through onBackPressed, so the up arrow and the back key both lead to Dashboard.
        onBackPressed()
        return true
    }

    /**
     * super is not called, so the default back handling is replaced; starting Dashboard with
     * CLEAR_TASK and NEW_TASK clears the existing task, this activity included.
     */
    override fun onBackPressed() {
        set_timer = "off"
        var intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Clears the stored user before the redirect, so the login screen starts with no saved token;
     * both API callbacks call this on a negative status.
     */
    fun logOut() {
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    private fun loginRedirect() {
        set_timer = "off"
        var intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Called from each onResume, so the token is re-verified by the server every time the screen
     * returns to the foreground.
     */
    private fun checkLogin() {
        val progressBar =
            findViewById<RelativeLayout>(R.id.fightNumberWinningWrapperProgressBar)

        progressBar.visibility = View.VISIBLE

        val retrofit = RetrofitClient.getInstance()
        val api = retrofit.api

        val token = SharedPrefManager
            .getInstance(this)
            .user
            .token

        val device = GlobalData().device
        val appversion = GlobalData().appversion
        val passkey = GlobalData().passkey

        val call = api.checkLogin(
            token,
            device,
            appversion,
            passkey
        )

        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(
                call: Call<LoginCheckResponse>,
                response: Response<LoginCheckResponse>
            ) {
                val dataResponse = response.body()
                val progressBar =
                    findViewById<RelativeLayout>(R.id.fightNumberWinningWrapperProgressBar)

                progressBar.visibility = View.INVISIBLE

                // Same null-status rule as submit, but onFailure here only hides the progress bar
                // and shows no message; a negative status logs out.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(
                        this@FightNumberWinning,
                        dataResponse?.data?.msg,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Any difference between the server's version and the GlobalData one, higher
                    // or lower, opens the Download screen with the server's link and version.
                    if (dataResponse?.data?.appversion != GlobalData().appversion) {
                        // Set to "off" so that leaving for Download does not arm the session
                        // clear.
                        set_timer = "off"
                        val intent = Intent(this@FightNumberWinning, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra(
                            "ResultDownloadUrl",
                            dataResponse?.data?.link
                        )
                        intent.putExtra(
                            "ResultDownloadVersion",
                            dataResponse?.data?.appversion
                        )
                        startActivity(intent)
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                val progressBar =
                    findViewById<RelativeLayout>(R.id.fightNumberWinningWrapperProgressBar)

                progressBar.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Any exception from these steps is caught and ignored.
        try {
            // cancel timer
            if (set_timer == "on") {
                // Cancels only a clear that onPause armed, then installs a fresh Timer for the
                // next pause.
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }


            // checkLogin is asynchronous, so the stored-id check below runs before its response
            // arrives.
            checkLogin()

            // check user login
            if ("${SharedPrefManager.getInstance(this).user.id}" == "0") {
                // The stored id is compared as text, and a value that renders as "0" sends the
                // user to MainActivity.
                loginRedirect()
            }
        } catch (e: Exception) {
        }

    }

    override fun onPause() {
        super.onPause()

        // start timeout
        if (set_timer != "off") {
            // Marking the clear as pending lets onResume cancel it and makes onDestroy leave it
            // running.
            set_timer = "on"
            // The task fires 60000 ms, or 60 seconds, after the pause unless onResume cancels it
            // first, and it clears the stored user data on the Timer's own thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@FightNumberWinning).clear()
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
