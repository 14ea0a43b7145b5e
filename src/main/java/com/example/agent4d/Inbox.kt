/*
 * Builds the history search form, loads the selectable agents from the server and sends the chosen
 * filters to InboxList as string extras. When InboxList (or any caller) returns those same extras,
 * onCreate puts them back into the form after reversing the date format. The agent request and the
 * spinner listeners share listAgent, listAgentTmp, current_id and current_status, so their order
 * must stay aligned. An idle timer clears the stored user 60 seconds after onPause, and onResume
 * cancels it. set_timer is "off" before each deliberate navigation so that no clear is scheduled.
 */
package com.example.agent4d

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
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

class Inbox : AppCompatActivity() {
    /**
     * Agent names in the same order as listAgentTmp, so a spinner position indexes both lists.
     */
    var listAgent: ArrayList<String> = ArrayList<String>()
    var listAgentTmp: List<AccountAgentListResponse>  = emptyList()
    /**
     * The selected label is copied into current_status and sent as ResultStatus.
     */
    var listStatus: ArrayList<String> = arrayListOf("Outstanding", "Win", "Loss")
    var current_id: String = ""
    var current_status: String = ""
    /**
     * "on" means onPause has scheduled a clear, "off" means the activity is leaving on purpose,
     * and "" means idle.
     */
    var set_timer: String = ""
    /**
     * A cancelled Timer cannot schedule again, so onResume replaces it after cancelling.
     */
    var timer= Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)

        // Setup the action bar for back button
        val actionbar = supportActionBar
        actionbar!!.title = resources.getString(R.string.dashboardmenu_history)
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        // Get the extra intent values (if any)
        val resultDrawDate: String = intent.extras?.getString("ResultDrawDate").toString().replace("-","/")
        val resultCurrentId: String = intent.extras?.getString("ResultCurrentId").toString()
        // Stays empty unless an agent id in the server list equals resultCurrentId.
        var resultCurrentUsername: String = ""
        var resultPeriod: String = intent.extras?.getString("ResultPeriod").toString()
        var resultStatus: String = intent.extras?.getString("ResultStatus").toString()
        var resultNumber: String = intent.extras?.getString("ResultNumber").toString()
        var resultDiscount: String = intent.extras?.getString("ResultDiscount").toString()

        // Show layout tag for the progress bar
        findViewById<RelativeLayout>(R.id.inboxLayoutProgressBar).visibility = View.VISIBLE

        // Get the data from server and show the list
        val call: Call<AccountAgentResponse> = RetrofitClient.getInstance().api.accountAgent(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey
        )
        call.enqueue(object : Callback<AccountAgentResponse> {
            override fun onResponse(call: Call<AccountAgentResponse>, response: Response<AccountAgentResponse>) {
                val dataResponse = response.body()
                findViewById<RelativeLayout>(R.id.inboxLayoutProgressBar).visibility = View.INVISIBLE
                // Status 1 is treated as success. The !! throws if data is present but status is
                // null.
                if (dataResponse != null && dataResponse.data != null && dataResponse.data.status!!.toInt() == 1) {
                    listAgentTmp = dataResponse.data.data
                    for (agentlist in listAgentTmp) {
                        if (resultCurrentId == agentlist.id.toString()) {
                            resultCurrentUsername = agentlist.name
                        }
                        listAgent.add(agentlist.name)
                    }
                    // buildPickAgent first selects the logged-in username, and the block below
                    // then replaces that with the previously searched agent, so this order
                    // matters.
                    buildPickAgent(listAgent)

                    if (resultCurrentUsername != "") {
                        // For example, if agent "B" with id 7 sits at index 1 and resultCurrentId
                        // is "7", index 1 is selected.
                        findViewById<Spinner>( R.id.inboxAgentSelect).setSelection(listAgent.indexOf(resultCurrentUsername))
                    }
                }
                else {
                    // A null body, data or status exits through onFailure with an HttpException
                    // built from the response. A negative status logs the user out, and any other
                    // status only shows the server message.
                    if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))).toInt() < 0) {
                        logOut()
                        Toast.makeText(this@Inbox, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@Inbox, dataResponse?.data?.msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Shared with the null-body path above, so both show the error and hide the progress
            // bar.
            override fun onFailure(call: Call<AccountAgentResponse>, t: Throwable) {
                Toast.makeText(this@Inbox, t.message, Toast.LENGTH_SHORT).show()
                findViewById<RelativeLayout>(R.id.inboxLayoutProgressBar).visibility = View.INVISIBLE
            }

        })

        // Get the current date
        val c = Calendar.getInstance()
        // Today's date, used as the date picker's starting point no matter what the field holds.
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val startDate = findViewById<EditText>(R.id.inboxDrawDateTxt)
        val spinner = findViewById<Spinner>(R.id.inboxStatusCmd)
        // Backed by listStatus, so the getPosition call below finds labels at their list index.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listStatus)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // attaching data adapter to spinner
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Get selected value at given position
                val selectedValue: String = parent.getItemAtPosition(position).toString()
                // current_status holds the label of the most recent selection.
                current_status = selectedValue
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }

        // Get the date after user selects the date
        startDate.setOnClickListener(View.OnClickListener {
            val dpd = DatePickerDialog(
                this, { view, year, monthOfYear, dayOfMonth ->
                    val custom_month = monthOfYear+1
                    startDate.setText(dayOfMonth.toString() + "/" + custom_month.toString() + "/" + year)
                }, year, month, day
            )
            dpd.show()
        })

        // Restore the previous search values
        if (resultDrawDate != "" && resultDrawDate != "null") {
            startDate.setText(resultDrawDate)

            findViewById<EditText>(R.id.inboxPeriodTxt).setText(resultPeriod)
            findViewById<EditText>(R.id.inboxNumberTxt).setText(resultNumber)
            findViewById<CheckBox>(R.id.showDiscountCheckBox).setChecked(resultDiscount.toBoolean())

            // For example, "Win" gives position 1.
            val spinnerPosition: Int = adapter.getPosition(resultStatus)
            spinner.setSelection(spinnerPosition)
        }

        // Search if button is clicked
        findViewById<Button>(R.id.InboxSearchBtn).setOnClickListener {
            loadInbox()
        }

        // attaching data adapter to spinner
        val spinnerAgent = findViewById<Spinner>(R.id.inboxAgentSelect)
        spinnerAgent.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Get the agent id at given position
                current_id = listAgentTmp[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    // Go back if the navigation up button is clicked
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Stops onPause from scheduling the session clear while leaving for Dashboard.
        set_timer = "off"
        val intent = Intent(this, Dashboard::class.java)
        // NEW_TASK with CLEAR_TASK removes the existing task, so Dashboard starts as the only
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    // Show the agent listing
    private fun buildPickAgent(listAgent: ArrayList<String>) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listAgent)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(R.id.inboxAgentSelect)
        spinner.adapter = adapter

        // Set default selected agent from shared preference
        findViewById<Spinner>(R.id.inboxAgentSelect).setSelection(listAgent.indexOf(SharedPrefManager.getInstance(this).user.username))
    }

    // Open the inbox list with the search values
    private fun loadInbox() {
        set_timer = "off"
        val intent = Intent(this, InboxList::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // "/" becomes "-" here, and onCreate reverses it when the extras come back.
        intent.putExtra("ResultDrawDate", findViewById<EditText>(R.id.inboxDrawDateTxt).text.toString().replace("/","-"))
        // current_id is set only once an agent is selected, otherwise it is sent as "".
        intent.putExtra("ResultCurrentId", current_id)
        intent.putExtra("ResultPeriod", findViewById<EditText>(R.id.inboxPeriodTxt).text.toString())
        intent.putExtra("ResultNumber", findViewById<EditText>(R.id.inboxNumberTxt).text.toString())
        intent.putExtra("ResultDiscount", findViewById<CheckBox>(R.id.showDiscountCheckBox).isChecked().toString())
        intent.putExtra("ResultStatus", current_status)
        startActivity(intent)
        finish()
    }

    // Logout if user token has been expired
    private fun logOut() {
        // The stored user is cleared before redirecting, so the login screen starts without a
        // saved session.
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    // Redirect to login if the user is not login before
    private fun loginRedirect() {
        // Marked "off" so the pause caused by this redirect does not schedule a clear.
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)

    }

    // Check whether it is still login or not and version is active or not
    private fun checkLogin() {
        // Called from onResume, so it runs each time the screen comes back into view.
        findViewById<RelativeLayout>(R.id.inboxLayoutProgressBar).visibility = View.VISIBLE

        val call: Call<LoginCheckResponse> = RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey
        )
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val dataResponse = response.body()
                findViewById<RelativeLayout>(R.id.inboxLayoutProgressBar).visibility = View.INVISIBLE

                // A null status leads to onFailure, which here only hides the progress bar. A
                // negative status logs out. Otherwise the server's appversion is compared with the
                // local one.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))).toInt() < 0) {
                    logOut()
                    Toast.makeText(this@Inbox, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                } else if (dataResponse?.data?.appversion != GlobalData().appversion) {
                    set_timer = "off"
                    val intent = Intent(this@Inbox, Download::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                    intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                    startActivity(intent)
                    finish()
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.inboxLayoutProgressBar).visibility = View.INVISIBLE
            }

        })
    }
    override fun onResume() {
        super.onResume()
        try {
            // Coming back before the 60 seconds pass cancels the pending clear, so the session
            // survives a short pause.
            if (set_timer == "on") {
                timer.cancel()
                timer= Timer()
                set_timer = ""
            }
            // Runs asynchronously. The id check below uses whatever is stored at this moment.
            checkLogin()
            if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                loginRedirect()
            }
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        // Skipped when set_timer is "off", so deliberate navigation never schedules a clear.
        if (set_timer != "off") {
            set_timer = "on"
            // Runs on the Timer's own thread 60000 ms after the pause, unless onResume cancels it
            // first.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@Inbox).clear()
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
