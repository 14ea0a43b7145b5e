/*
 * Shows a search form that takes a draw date and a period for one company code and passes them on
 * to RecapList. onCreate fills the form from the launching intent's extras, and the search button
 * hands the typed values on. The set_timer string links the lifecycle methods. onPause schedules a
 * session wipe after 60 seconds unless set_timer is "off". onResume cancels that wipe and
 * re-checks the login through checkLogin, which can log out or send the user to Download. Each
 * navigation method sets set_timer to "off" first, so leaving through this screen never schedules
 * the wipe.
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
import com.example.agent4d.storage.SharedPrefManager
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class Recap : AppCompatActivity()  {

    /**
     * Holds "" at first, "on" while a wipe is scheduled and "off" once this screen starts another;
     * onPause, onResume and onDestroy branch on these exact strings.
     */
    var set_timer: String = ""
    /**
     * A cancelled java.util.Timer cannot schedule again, so onResume swaps in a fresh instance
     * after each cancel.
     */
    var timer = Timer()
    var companyCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recap)

        val ResultDrawDate = intent?.extras?.getString("ResultDrawDate")
        // A missing extra turns into the text "null" through toString, which the check before
        // prefilling rejects; dashes become slashes to match the picker's separator.
        var search_ResultDrawDate = ResultDrawDate.toString().replace("-", "/")

        val ResultPeriod = intent?.extras?.getString("ResultPeriod")
        var search_ResultPeriod = ResultPeriod.toString()

        // With no extra this holds "null", which then shows in the title and goes to RecapList as
        // is.
        companyCode = intent?.extras?.getString("ResultCompanyCode").toString()

        var actionbar = supportActionBar
        actionbar!!.title = resources.getString(R.string.recap) + " [" + companyCode + "]"
        //set back button
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        // The picker always opens on the date this screen was created, not on the last date
        // picked.
        val c = Calendar.getInstance()

        var mYear: Int = c.get(Calendar.YEAR)
        var mMonth: Int = c.get(Calendar.MONTH)
        var mDay: Int = c.get(Calendar.DAY_OF_MONTH)

        val txtDate: EditText = findViewById(R.id.historyDrawDateTxt)
        txtDate.setOnClickListener {

            val dpd = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    // Display Selected date in textbox
                    var custom_month: Int = monthOfYear + 1
                    txtDate.setText("" + dayOfMonth + "/" + custom_month + "/" + year)
                },
                mYear,
                mMonth,
                mDay
            )
            dpd.show()
        }

        // The period is filled in only when a date was also passed.
        if(search_ResultDrawDate != "" && search_ResultDrawDate != "null") {
            txtDate.setText(search_ResultDrawDate)
            var period = findViewById<EditText>(R.id.historyPeriodTxt)
            period.setText(search_ResultPeriod)
        }

        val searchBtn = findViewById<Button>(R.id.historySearchBtn)
        searchBtn.setOnClickListener {
            loadInbox()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is not called, so this screen is not finished here; RecapList's CLEAR_TOP start clears
     * it from the stack instead.
     */
    override fun onBackPressed() {
        set_timer = "off"
        var intent = Intent(this, RecapCompany::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * The fields are sent as typed, with no checks, so empty fields reach RecapList as empty
     * strings.
     */
    private fun loadInbox() {
        set_timer = "off"
        var intent = Intent(this, RecapList::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        var txtDate: EditText = findViewById(R.id.historyDrawDateTxt)
        intent.putExtra("ResultDrawDate", txtDate.text.toString())
        var period = findViewById<EditText>(R.id.historyPeriodTxt)
        intent.putExtra("ResultPeriod", period.text.toString())
        intent.putExtra("ResultCompanyCode", companyCode)
        startActivity(intent)
        finish()
    }

    private fun logOut() {
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    /**
     * Marks the screen "off" so the pause caused by this start does not schedule a wipe.
     */
    private fun loginRedirect() {
        set_timer = "off"
        var intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun checkLogin() {
        var progressBar = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
        progressBar.visibility = View.VISIBLE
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
            override fun onResponse(
                call: Call<LoginCheckResponse>,
                response: Response<LoginCheckResponse>
            ) {
                val dataResponse = response.body()
                var progressBar = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
                progressBar.visibility = View.INVISIBLE

                // A null body or status goes to onFailure with an HttpException built from the
                // response, which hides the progress bar; a negative status logs out and shows the
                // server message.
                if((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@Recap, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                }
                else {
                    // Any version mismatch, a null one included, opens Download with the server's
                    // link and version.
                    if (dataResponse?.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"
                        var i = Intent(this@Recap, Download::class.java)
                        i.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        i.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                        i.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                        startActivity(i)
                        finish()
                    }

                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {

                var progressBar = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
                progressBar.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        try {
            // "on" means a wipe is still pending from onPause, so returning within 60 seconds
            // cancels it.
            if(set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // checkLogin only queues its call, so the stored user id is checked at once, before
            // the server answers; an id of "0" sends the user to login.
            checkLogin();
            val user_id = SharedPrefManager.getInstance(this).user.id.toString()
            if(user_id == "0") {
                loginRedirect()
            }
        } catch (e:Exception){

        }
    }

    override fun onPause() {
        super.onPause()
        // 60000 ms is 60 seconds; the task runs on the Timer's own thread, not the main thread.
        if(set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@Recap).clear()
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
