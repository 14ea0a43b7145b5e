/*
 * A date-driven stakes lookup screen: the user picks a start date, then fetches a total for
 * themselves or as an agent. Either button sends the stored session token, device fields and the
 * date with slashes turned to dashes through Retrofit, and on status 1 opens TotalStakesResult
 * with the returned messages and the date. The set_timer string is shared by the lifecycle
 * methods. onPause schedules a session clear after a minute, and onResume cancels it and rechecks
 * the login. Every deliberate navigation away first sets "off" so no clear gets scheduled, and a
 * negative status from any call logs the user out.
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
import com.example.agent4d.models.TotalStakesResponse
import com.example.agent4d.storage.SharedPrefManager

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class TotalStakes : AppCompatActivity()
{
    /**
     * Holds "" when idle, "on" once onPause has scheduled a clear, and "off" when the screen is
     * being left on purpose, which stops onPause from scheduling anything.
     */
    var set_timer = ""
    /**
     * A java.util.Timer cannot schedule again once cancelled, which is why onResume replaces it
     * after cancelling.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_total_stakes)

        val actionbar = supportActionBar!!
        actionbar.title = resources.getString(R.string.dashboardmenu_total_stakes)
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        //Date Startdate

        val c: Calendar = Calendar.getInstance()
        // Today's date is the dialog's starting point and the fallback text of the date field;
        // Calendar.MONTH is zero-based, so month runs 0 to 11.
        val year: Int = c.get(Calendar.YEAR)
        val month: Int = c.get(Calendar.MONTH)
        val day: Int = c.get(Calendar.DAY_OF_MONTH)

        val startDate = findViewById<EditText>(R.id.totalStakesStartDateTxt)
        startDate.setOnClickListener(
            View.OnClickListener {

                // The dialog always opens at today's date, not at whatever date the field
                // currently shows.
                val datePickerDialog = DatePickerDialog(
                    this@TotalStakes,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        var custom_month = monthOfYear + 1
                        // monthOfYear is zero-based, so monthOfYear 2 on day 5 becomes the text
                        // 5/3/ followed by the year, without zero padding.
                        startDate.setText("" + dayOfMonth + "/" + custom_month + "/" + year)

                    },
                    year,
                    month,
                    day
                )

                datePickerDialog.show()
            }
        )
        //End Date Startdate

        findViewById<Button>(R.id.totalStakesPersonalBtn).setOnClickListener {
            // The overlay stays visible until one of the two callbacks hides it.
            val progressBar: RelativeLayout = findViewById(R.id.totalStakesWrapperProgressBar)
            progressBar.visibility = View.VISIBLE
            // The field text in d/m/yyyy form is sent as d-m-yyyy, so 5/3/ plus the year goes out
            // as 5-3- plus the year.
            val call: Call<TotalStakesResponse> = RetrofitClient
                .getInstance()
                .api
                .totalStakes(
                    SharedPrefManager.getInstance(this@TotalStakes).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    findViewById<EditText>(R.id.totalStakesStartDateTxt)!!.text.toString().replace("/", "-")
                )
            // On Android, Retrofit delivers these callbacks on the main thread, so they can touch
            // views and start activities directly.
            call.enqueue(object : Callback<TotalStakesResponse> {
                override fun onResponse(
                    call: Call<TotalStakesResponse>,
                    response: Response<TotalStakesResponse>
                ) {
                    val dataResponse = response.body()
                    // Only status 1 counts as success; the safe calls make a missing body or data
                    // fall through to the else branch.
                    if (dataResponse?.data?.status == 1)
                    {
                        // "off" is set before finish so the onPause that follows does not schedule
                        // a session clear.
                        set_timer = "off"
                        val intent = Intent(this@TotalStakes, TotalStakesResult::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        // Calling toString on a null messages value passes the text "null".
                        intent.putExtra("ResultStr", dataResponse?.data?.messages.toString())
                        // The date goes back in slash form; a TotalStakes opened with this extra
                        // restores it in onCreate.
                        intent.putExtra(
                            "ResultDateFrom",
                            findViewById<EditText>(R.id.totalStakesStartDateTxt)!!.text.toString()
                        )

                        startActivity(intent)
                        finish()
                    } else {
                        // If the body, data or status is null, the elvis returns from onResponse
                        // through onFailure with an HttpException built from the response, which
                        // shows its message and hides the overlay.
                        when {
                            (dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0 -> {
                                // A negative status means the session is no longer valid: stored
                                // data is cleared and the login screen opens, with the server's
                                // message shown for longer.
                                logOut()
                                Toast.makeText(this@TotalStakes, dataResponse?.data?.msg, Toast.LENGTH_LONG)
                                    .show()
                            }
                            else -> {
                                // Any other status than 1 or a negative one keeps the user here
                                // with the server's message.
                                Toast.makeText(this@TotalStakes, dataResponse?.data?.msg, Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
                    // Reached on every path except the elvis early return, which hides the overlay
                    // in onFailure instead.
                    progressBar.visibility = View.INVISIBLE
                }

                override fun onFailure(call: Call<TotalStakesResponse>, t: Throwable) {
                    Toast.makeText(this@TotalStakes, t.message, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                }
            })

        }

        // Follows the same flow as the personal button, but calls totalStakesAgent.
        findViewById<Button>(R.id.totalStakesAgentBtn).setOnClickListener {
            val progressBar: RelativeLayout = findViewById(R.id.totalStakesWrapperProgressBar)
            progressBar.visibility = View.VISIBLE
            // The same token, device fields and dashed date as the personal request, sent to the
            // agent endpoint.
            val call: Call<TotalStakesResponse> = RetrofitClient
                .getInstance()
                .api
                .totalStakesAgent(
                    SharedPrefManager.getInstance(this@TotalStakes).user.token,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    findViewById<EditText>(R.id.totalStakesStartDateTxt)!!.text.toString().replace("/", "-")
                )
            call.enqueue(object : Callback<TotalStakesResponse> {
                override fun onResponse(
                    call: Call<TotalStakesResponse>,
                    response: Response<TotalStakesResponse>
                ) {
                    val dataResponse = response.body()
                    if (dataResponse?.data?.status == 1)
                    {
                        set_timer = "off"
                        val intent = Intent(this@TotalStakes, TotalStakesResult::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("ResultStr", dataResponse?.data?.messages.toString())
                        intent.putExtra(
                            "ResultDateFrom",
                            findViewById<EditText>(R.id.totalStakesStartDateTxt)!!.text.toString()
                        )

                        startActivity(intent)
                        finish()
                    } else {
                        when {
                            (dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0 -> {
                                logOut()
                                Toast.makeText(this@TotalStakes, dataResponse?.data?.msg, Toast.LENGTH_LONG)
                                    .show()
                            }
                            else -> {
                                Toast.makeText(this@TotalStakes, dataResponse?.data?.msg, Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
                    progressBar.visibility = View.INVISIBLE
                }

                override fun onFailure(call: Call<TotalStakesResponse>, t: Throwable) {
                    Toast.makeText(this@TotalStakes, t.message, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                }
            })

        }

        // Adds one to the zero-based month for the default field text.
        var custom_month = month + 1
        val bundle :Bundle ?=intent?.extras

        // Present when the screen is reopened with the date of an earlier lookup.
        var savedDate = bundle?.getString("ResultDateFrom")

        // Calling toString on a missing extra yields "null", so both an empty and a "null" string
        // fall back to today's date.
        if (savedDate.toString() != "" && savedDate.toString() != "null")
        {
            startDate.setText(savedDate.toString())
        }
        else
        {
            startDate.setText("" + day + "/" + custom_month + "/" + year)
        }
    }

    /**
     * Routing the up arrow through onBackPressed makes it navigate exactly like back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Sets "off" first, then brings up Dashboard with CLEAR_TOP, which removes activities above an
     * existing Dashboard instance.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Stored user data is cleared before the redirect, so the login screen starts without a
     * session.
     */
    fun logOut() {
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    private fun loginRedirect() {
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Runs on each onResume. A negative status logs out; any other status compares the server's
     * appversion with the local one and, on any difference, including a null from the server,
     * opens Download with the link and version and finishes this screen.
     */
    private fun checkLogin() {
        val progressBar: RelativeLayout = findViewById(R.id.totalStakesWrapperProgressBar)
        progressBar.visibility = View.VISIBLE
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
                // The overlay is hidden before branching, so every outcome of the check clears it.
                progressBar.visibility = View.INVISIBLE
                when {
                    (dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0 -> {
                        logOut()
                        Toast.makeText(this@TotalStakes, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        if (dataResponse?.data?.appversion != GlobalData().appversion)
                        {
                            set_timer = "off"
                            val intent = Intent(this@TotalStakes, Download::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                            intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }

            // A network failure here only hides the overlay and shows nothing.
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                progressBar.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        try {
            // "on" means onPause scheduled a clear; coming back within the minute cancels it, and
            // a fresh Timer replaces the cancelled one so a later onPause can schedule again.
            if(set_timer == "on")
            {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // checkLogin is asynchronous, so the user id test below runs before its answer
            // arrives.
            checkLogin()
            val user_id: String = SharedPrefManager.getInstance(this).user.id.toString()
            // An id of "0" is treated as no signed-in user and sends the screen to login.
            if (user_id == "0") {
                loginRedirect()
            }
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Clear the stored session if the app stays in the background for a minute
        if(set_timer != "off")
        {
            set_timer = "on"
            // The task runs on the Timer's own thread after 60000 ms and only clears stored
            // preferences, without navigating; the next onResume's checks then act on the cleared
            // session.
            timer.schedule(object : TimerTask() {
                override fun run() {

                    SharedPrefManager.getInstance(this@TotalStakes).clear()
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
