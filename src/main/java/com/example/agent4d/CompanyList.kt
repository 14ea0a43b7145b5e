/*
 * Fetches a list of companies from the server, shows their titles in a list and opens the ticket
 * purchase screen for a tapped company unless it is marked closed. loadInboxList sends the
 * request, and its callback fills parallel lists in response order; the click handler then reads
 * the same lists by row position. The set_timer string links the lifecycle methods: onPause
 * schedules a session clear unless it is "off", and onResume cancels that clear and runs
 * checkLogin when it is "on". Each deliberate move to another screen sets "off" first, so leaving
 * on purpose never schedules the clear.
 */
package com.example.agent4d

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.CompaniesResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class CompanyList : AppCompatActivity() {

    /**
     * Counts the companies appended by the list response, one per entry.
     */
    var result_idx :Int = 0

    /**
     * Parallel lists: index i in each refers to the same company, in server order. The click
     * position can index them because the adapter is built from result_inbox in that same order.
     */
    var listContent:ArrayList<String> = ArrayList<String>()
    var listId:ArrayList<String> = ArrayList<String>()
    var listClose:ArrayList<String> = ArrayList<String>()
    var result_inbox:ArrayList<String> = ArrayList<String>()
    var status = ""
    /**
     * Relative path passed as the first argument of the companies call.
     */
    var apiurl = "/admin/companies/list.json"
    /**
     * Holds "", "on" or "off". "on" means onPause has scheduled a session clear, and "off" means
     * the activity is leaving on purpose and must not schedule one.
     */
    var set_timer = ""
    /**
     * A cancelled java.util.Timer cannot schedule again, so onResume replaces it after cancelling.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_list)

        var inboxListListView = findViewById<ListView>(R.id.inboxListListView)
        inboxListListView.visibility = View.VISIBLE

        var inboxListLayoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        inboxListLayoutProgressBar.visibility = View.INVISIBLE

        var inboxListMsg = findViewById<TextView>(R.id.inboxListMsg)
        inboxListMsg.visibility = View.INVISIBLE

        // Throws if the activity's theme provides no support action bar.
        var actionBar = supportActionBar!!
        actionBar.title = resources.getString(R.string.betting)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)

        loadInboxList()

        findViewById<ListView>(R.id.inboxListListView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {

                // is_close was stored as a string, so a company with is_close 1 becomes "1" and
                // only gets the toast.
                if(listClose[position] == "1"){

                    Toast.makeText(this@CompanyList, resources.getString(R.string.betting_is_over), Toast.LENGTH_LONG).show()

                }else{

                    // Must come before finish(), because finishing triggers onPause, which would
                    // otherwise schedule the session clear.
                    set_timer = "off"

                    var intent_buyticket = Intent(this@CompanyList, BuyTicket::class.java)
                    // Clearing the task leaves BuyTicket as the only activity.
                    intent_buyticket.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    // BuyTicket receives the company code under the key "ResultCompanyCode".
                    intent_buyticket.putExtra("ResultCompanyCode",listId[position])

                    startActivity(intent_buyticket)
                    finish()

                }

            }
        })

    }

    override fun onSupportNavigateUp(): Boolean {

        onBackPressed()
        return true
    }

    /**
     * super is not called. Starting Dashboard with CLEAR_TASK removes this activity instead.
     */
    override fun onBackPressed() {
        set_timer = "off"

        var intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
    }

    private fun loadInboxList() {

        var inboxListLayoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        inboxListLayoutProgressBar.visibility = View.VISIBLE

        // Sends the stored user token, the device, app version and passkey values from GlobalData,
        // and "ticket" as the last argument.
        val call = RetrofitClient.getInstance().api.companies(
            apiurl,
            SharedPrefManager.getInstance(this@CompanyList).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            "ticket"
        )

        call.enqueue(object : Callback<CompaniesResponse> {

            override fun onResponse(call: Call<CompaniesResponse>, response: Response<CompaniesResponse>) {

                var dataResponse = response.body()

                var inboxListLayoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                inboxListLayoutProgressBar.visibility = View.INVISIBLE

                // A response counts as success only when it has a body and data.status is exactly
                // 1.
                if (dataResponse != null && dataResponse.data?.status == 1) {

                    // Throws if the success payload carries no company list. Entries are appended
                    // without clearing, which fits because the request is made once, from
                    // onCreate.
                    for (company in dataResponse.data?.data!!){

                        result_inbox.add(company.title)

                        listContent.add(company.title)
                        listId.add(company.code)
                        listClose.add(company.is_close.toString())

                        result_idx += 1

                    }

                    var myDataList = MyDataList(this@CompanyList, result_inbox)
                    var inboxListListView = findViewById<ListView>(R.id.inboxListListView)
                    inboxListListView.adapter = myDataList

                }else{

                    // If the body, data or status is null, the elvis operator returns through
                    // onFailure with an HttpException built from the response. A negative status
                    // logs out. Any other status, for example 0, shows the server message and
                    // returns to Dashboard.
                    if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0){

                        logOut()
                        Toast.makeText(this@CompanyList, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()

                    }else{

                        Toast.makeText(this@CompanyList, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()

                        set_timer = "off"

                        var intent = Intent(this@CompanyList, Dashboard::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                        startActivity(intent)

                    }

                }

            }

            // Reached on network errors and when onResponse passes on an unusable response. In
            // both cases it shows the throwable's message and returns to Dashboard.
            override fun onFailure(call: Call<CompaniesResponse>, t: Throwable) {

                var inboxListLayoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                inboxListLayoutProgressBar.visibility = View.INVISIBLE

                Toast.makeText(this@CompanyList, t.message, Toast.LENGTH_LONG).show()

                set_timer = "off"

                var intent = Intent(this@CompanyList, Dashboard::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                startActivity(intent)

            }
        })
    }

    /**
     * Clears the stored user data before redirecting, so MainActivity starts with no saved
     * session.
     */
    private fun logOut() {
        SharedPrefManager.getInstance(this@CompanyList).clear()
        loginRedirect()
    }

    private fun loginRedirect(){
        set_timer = "off"

        var intent = Intent(this@CompanyList, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
    }

    /**
     * Asks the server whether the stored token is still valid. A negative status logs out.
     * Otherwise, a server app version that differs from GlobalData's sends the user to Download
     * with the server's link and version.
     */
    private fun checkLogin() {

        var inboxListLayoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        inboxListLayoutProgressBar.visibility = View.VISIBLE

        val call = RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this@CompanyList).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey
        )

        call.enqueue(object : Callback<LoginCheckResponse> {

            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {

                var dataResponse = response.body()

                var inboxListLayoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                inboxListLayoutProgressBar.visibility = View.INVISIBLE

                // The same null fallback as the company list: a missing body, data or status goes
                // to onFailure.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0){

                    logOut()
                    Toast.makeText(this@CompanyList, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()

                }else{

                    if (dataResponse?.data?.appversion != GlobalData().appversion){

                        set_timer = "off"

                        var intent = Intent(this@CompanyList, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                        intent.putExtra("ResultDownloadUrl",dataResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion",dataResponse?.data?.appversion)

                        startActivity(intent)
                        finish()

                    }

                }

            }

            // Unlike the list request, a failed check only hides the spinner, and the user stays
            // on this screen.
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {

                var inboxListLayoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                inboxListLayoutProgressBar.visibility = View.INVISIBLE

            }
        })
    }

    override fun onResume() {
        super.onResume()
        try{

            // On return within the minute, cancelling the timer stops the pending clear. The check
            // then confirms the session with the server.
            if (set_timer == "on"){

                timer.cancel()
                timer = Timer()
                set_timer = ""

                checkLogin()

            }

            // A stored user id of 0 is taken to mean nobody is logged in, so the login screen
            // opens.
            if (SharedPrefManager.getInstance(this@CompanyList).user.id.toString() == "0"){

                loginRedirect()

            }
        }catch (e:Exception){}
    }

    override fun onPause() {
        super.onPause()

        // Skipped when the activity is leaving on purpose.
        if (set_timer != "off"){

            set_timer = "on"

            // Clears the stored session if the screen stays in the background for a minute
            timer.schedule(object : TimerTask() {
                // Runs on the Timer's own background thread, not the UI thread.
                override fun run() {
                    SharedPrefManager.getInstance(this@CompanyList).clear()

                }
            }, 1000 * 60)

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
