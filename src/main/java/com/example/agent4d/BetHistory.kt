/*
 * Shows a bet history search form (draw date, period, number, status and agent) and hands the
 * entered values to BetHistoryList. On create it refills the form from any extras passed in, then
 * loads the agent list from the server in the background and fills the agent spinner once it
 * arrives. The set_timer field links the lifecycle methods. Leaving through back, search or a
 * redirect sets it to "off", while any other pause schedules a session clear one minute later,
 * which onResume cancels. Each resume also checks the login and the app version with the server.
 */
package com.example.agent4d

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.AccountAgentListResponse
import com.example.agent4d.models.AccountAgentResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class BetHistory : AppCompatActivity() {
    /**
     * Agent names in server order, so index i matches listAgentTmp[i], which the agent spinner
     * listener relies on.
     */
    var listAgent = ArrayList<String>()
    /**
     * Agent records from the server, read by position when an agent is picked; it stays empty
     * until the request succeeds.
     */
    var listAgentTmp: List<AccountAgentListResponse> = emptyList()
    var listStatus = arrayListOf("Outstanding", "Win", "Loss")
    /**
     * Id of the agent chosen in the spinner, sent on as ResultCurrentId; it stays empty until the
     * spinner reports a selection.
     */
    var current_id: String = ""
    var current_status: String = ""
    /**
     * An empty value means idle, "on" means a session clear is scheduled, and "off" means the
     * screen is being left on purpose, so onPause schedules nothing.
     */
    var set_timer: String = ""
    /**
     * Replaced in onResume after cancel, because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    var timer: Timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bet_history)
        supportActionBar!!.title = resources.getString(R.string.dashboardmenu_invoice)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Missing extras become the string "null" through toString, which the draw date check
        // further down screens out; dashes in the passed date are turned back into slashes for
        // display.
        val resultDrawDate = intent.extras?.getString("ResultDrawDate").toString().replace("-","/")
        val resultCurrentId = intent.extras?.getString("ResultCurrentId").toString()
        var resultCurrentUsername = ""
        val resultPeriod= intent.extras?.getString("ResultPeriod").toString()
        val resultStatus = intent.extras?.getString("ResultStatus").toString()
        val resultNumber= intent.extras?.getString("ResultNumber").toString()

        val progressBarLayout = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
        progressBarLayout.visibility = View.VISIBLE

        val retrofit = RetrofitClient.getInstance()
        val api = retrofit.api

        val sharedPref = SharedPrefManager.getInstance(this)
        val call = api.accountAgent(sharedPref.user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey)
        // The result arrives later, so the agent spinner is empty until then, while the restored
        // text fields below are filled right away.
        call.enqueue(object : Callback<AccountAgentResponse> {
            override fun onResponse(call: Call<AccountAgentResponse>, response: Response<AccountAgentResponse>) {
                val dataResponse = response.body()
                val progressBarLayout = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
                progressBarLayout.visibility =  View.INVISIBLE
                // Status 1 means success; a status below zero means the session is no longer
                // valid; any other value only shows the server's message.
                if (dataResponse?.data?.status==1) {
                    listAgentTmp = dataResponse?.data?.data!!
                    for (item in listAgentTmp) {
                        if(resultCurrentId==item.id.toString()) {
                            // Remembers the name of the agent passed in the extras, so it can be
                            // reselected after the default selection.
                            resultCurrentUsername=item.name
                        }
                        listAgent.add(item.name)
                    }
                    // This first selects the logged-in username; the check below then replaces
                    // that selection with the passed agent, if one matched.
                    buildPickAgent(listAgent)
                    if(resultCurrentUsername !=""){
                        findViewById<Spinner>(R.id.historyAgentSelect).setSelection(listAgent.indexOf(resultCurrentUsername))
                    }
                } else if((dataResponse?.data?.status ?: return onFailure(call, HttpException(response)))<0) {
                    logOut()
                    Toast.makeText( this@BetHistory, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                }  else {
                    Toast.makeText(this@BetHistory, dataResponse?.data?.msg, Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<AccountAgentResponse>, t: Throwable) {
                Toast.makeText(this@BetHistory, t.message, Toast.LENGTH_SHORT).show()
                val progressBarLayout = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
                progressBarLayout.visibility = View.INVISIBLE
            }
        })



        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val startDate = findViewById<EditText>(R.id.historyDrawDateTxt)

        val spinner = findViewById<Spinner>(R.id.historyStatusCmd)
        // Statuses are the fixed labels in listStatus, and the chosen label itself is passed on as
        // ResultStatus.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listStatus)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val selectedValue = parent.getItemAtPosition(position).toString()
                    current_status=selectedValue
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        startDate.setOnClickListener {
            // The dialog always opens on today's date from the Calendar above, not on the text
            // already in the field.
            val dpd = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                val custom_month = monthOfYear + 1
                // The month is zero-based in the callback, so picking month index 2 and day 5
                // writes "5/3/" followed by the year, without zero padding.
                startDate.setText("$dayOfMonth/$custom_month/$year")
            }, year, month, day)
            dpd.show()
        }

        // The other fields are restored only when a draw date was passed in.
        if(resultDrawDate!="" && resultDrawDate!="null") {
            startDate.setText(resultDrawDate)
            findViewById<EditText>(R.id.historyPeriodTxt).setText(resultPeriod)
            findViewById<EditText>(R.id.historyNumberTxt).setText(resultNumber)
            val spinnerPosition: Int = adapter.getPosition(resultStatus)
            spinner.setSelection(spinnerPosition)
        }


        findViewById<Button>(R.id.historySearchBtn).setOnClickListener {
            loadInbox()
        }

        val spinnerAgent = findViewById<Spinner>(R.id.historyAgentSelect)
        spinnerAgent.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // This works only because listAgent and listAgentTmp were filled in the same
                    // loop, which keeps their positions aligned.
                    current_id = listAgentTmp[position].id
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Setting "off" keeps onPause from scheduling a session clear while the app moves to Dashboard
     * in a fresh task.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun buildPickAgent(listAgent: ArrayList<String>) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listAgent)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.historyAgentSelect).adapter = adapter
        // Preselects the logged-in user's own name in the agent list.
        findViewById<Spinner>(R.id.historyAgentSelect)
            .setSelection(listAgent.indexOf(SharedPrefManager.getInstance(this).user.username))
    }

    private fun loadInbox() {
        // Setting "off" stops the pause that follows from scheduling a session clear; slashes in
        // the date are sent as dashes and are turned back when this screen is opened with them.
        set_timer = "off"
        val intent = Intent(this, BetHistoryList::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("ResultDrawDate", findViewById<EditText>(R.id.historyDrawDateTxt).text.toString().replace("/", "-"))
        intent.putExtra("ResultCurrentId", current_id)
        intent.putExtra("ResultPeriod", findViewById<EditText>(R.id.historyPeriodTxt).text.toString())
        intent.putExtra("ResultNumber", findViewById<EditText>(R.id.historyNumberTxt).text.toString())
        intent.putExtra("ResultStatus", current_status)
        startActivity(intent)
        this.finish()
    }

    private fun logOut() {
        // Clears the stored session before returning to the login screen.
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    private fun loginRedirect() {
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * A negative status logs the user out; otherwise, a server app version that differs from
     * GlobalData().appversion sends the user to Download.
     */
    private fun checkLogin() {
        val progressBarLayout = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
        progressBarLayout.visibility = View.VISIBLE

        val retrofit = RetrofitClient.getInstance()
        val api = retrofit.api

        val sharedPref = SharedPrefManager.getInstance(this)
        val call = api.checkLogin(sharedPref.user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey)
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val dataResponse = response.body()
                val progressBarLayout = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
                progressBarLayout.visibility =  View.INVISIBLE
                // A null body, data or status goes to onFailure, which here only hides the
                // progress overlay and shows no message.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response)))<0) {
                    // LOG OUT
                    logOut()
                    Toast.makeText( this@BetHistory, dataResponse?.data?.msg,Toast.LENGTH_LONG).show()
                } else {
                    val serverVer = dataResponse?.data?.appversion
                    val currentVer = GlobalData().appversion
                    // Any difference in version, not only a newer server version, opens the
                    // download screen.
                    if(serverVer!=currentVer) {
                        set_timer = "off"
                        val intent = Intent(this@BetHistory, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                        startActivity(intent)
                        this@BetHistory.finish()
                    }
                }
            }
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                val progressBarLayout = findViewById<RelativeLayout>(R.id.historyLayoutProgressBar)
                progressBarLayout.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        try {
            // Resuming after a pause of under a minute discards the pending session clear by
            // cancelling the whole timer.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            checkLogin()

            val sharedPref = SharedPrefManager.getInstance(this)
            // A stored user id of "0" is treated as no logged-in user.
            if (sharedPref.user.id.toString() == "0") {
                loginRedirect()
            }
        } catch (e: Exception) { }
    }

    override fun onPause() {
        super.onPause()
        if (set_timer != "off") {
            set_timer = "on"
            // 1000*60 ms is one minute; if the screen stays in the background that long, the
            // stored session is cleared on the timer's thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@BetHistory).clear()
                }
            }, 1000*60)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
