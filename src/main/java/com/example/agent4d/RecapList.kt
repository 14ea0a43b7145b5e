/*
 * Shows a company's recap lines for one draw date and period, fetched from the server when the
 * screen is created. onCreate reads the company code, draw date and period from the intent and
 * passes them to loadInboxList. Its callback either fills the list or sends the user to the
 * dashboard or the login screen. The set_timer text is state shared across the lifecycle: onPause
 * arms a one-minute session clear unless set_timer is already "off", and onResume cancels that
 * timer and re-checks the login and app version. Each path that starts another activity first sets
 * set_timer to "off", so leaving never arms the clear.
 */
package com.example.agent4d

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.models.RecapResponse
import com.example.agent4d.storage.SharedPrefManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class RecapList : AppCompatActivity() {

    /**
     * Counts the rows added by the load. listContent holds the same row texts without the header
     * and separator lines that result_inbox carries.
     */
    var result_idx = 0
    var listContent = ArrayList<String>()
    var listId = ArrayList<String>()
    /**
     * Backs the ListView adapter: a header line, a dashed separator, then one entry per returned
     * row.
     */
    var result_inbox = ArrayList<String>()
    var drawDate : String = ""
    var companyCode : String = ""
    var period : String = ""
    /**
     * Passed as the request path to the recaps call.
     */
    var apiurl = "/admin/bets/recaps.json"
    /**
     * Lifecycle flag: "" when idle, "on" while a pause timer is armed, "off" once the activity is
     * navigating away, so onPause must not arm one.
     */
    var set_timer = ""
    /**
     * Replaced rather than reused after cancel, because a cancelled java.util.Timer rejects new
     * tasks with IllegalStateException.
     */
    var timer = Timer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_list)

        // ListView
        val listView = findViewById<ListView>(R.id.inboxListListView)
        listView.visibility = View.VISIBLE
        val progressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        progressBar.visibility = View.INVISIBLE

        val msg = findViewById<TextView>(R.id.inboxListMsg)
        msg.visibility = View.INVISIBLE

        // Get Extra Data
        // A missing extra becomes the text "null" here, not "", so only an extra that is present
        // and empty takes the no-date branch in the list header.
        drawDate = intent?.extras?.getString("ResultDrawDate").toString()

        companyCode = intent?.extras?.getString("ResultCompanyCode").toString()

        period = intent?.extras?.getString("ResultPeriod").toString()

        // Set Title
        val actionbar = supportActionBar
        // The title is the recap string followed by the company code in brackets. A missing extra
        // shows as [null].
        actionbar!!.title = (resources.getString(R.string.recap)+" [" + companyCode + "]")

        //set back button
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)


        loadInboxList()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Replaces the default back behaviour: instead of finishing, it restarts Recap in a fresh task
     * with the same company code, which clears this screen's task.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Recap::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("ResultCompanyCode", companyCode)
        startActivity(intent)
    }

    private fun loadInboxList() {

        // Loading
        val progressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        progressBar.visibility = View.VISIBLE

        // Sends the token, device data, company code, draw date and period. Retrofit delivers the
        // callback on the main thread, so the callback can touch views directly.
        RetrofitClient.getInstance().api.recaps(apiurl,
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,GlobalData().appversion,GlobalData().passkey,companyCode,drawDate,period)
            .enqueue(object : Callback<RecapResponse> {
                override fun onResponse(
                    call: Call<RecapResponse>,
                    response: Response<RecapResponse>
                ) {
                    val resData = response.body()
                    val progressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                    progressBar.visibility = View.INVISIBLE

                    // Status 1 is success. A null status goes to onFailure, a negative status logs
                    // out, and any other value goes to the dashboard.
                    if (resData?.data?.status == 1) {

                        // With company "ABC" and draw date "X", the header reads "ABC - X". With
                        // an empty draw date it is just "ABC".
                        if(drawDate==""){
                            result_inbox.add(companyCode)
                        }else{
                            result_inbox.add(companyCode+" - "+drawDate)
                        }

                        result_inbox.add("-----------------------")
                        for (row in resData.data?.data!!) {
                            result_inbox.add(row.str)
                            listContent.add(row.str)
                            result_idx ++
                        }

                        val myListAdapter = MyDataList(this@RecapList, result_inbox)
                        val listView = findViewById<ListView>(R.id.inboxListListView)
                        listView.adapter = myListAdapter
                    } else if ((resData?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                        // logOut clears prefs and already starts MainActivity. The server message
                        // is still toasted afterwards.
                        logOut()
                        Toast.makeText(this@RecapList, resData?.data?.msg, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@RecapList, resData?.data?.msg, Toast.LENGTH_LONG).show()
                        set_timer = "off"
                        val intent = Intent(this@RecapList, Dashboard::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }
                }

                // Shared by network errors and the null-status case above. The error text is
                // toasted and the user is sent to the dashboard in a new task.
                override fun onFailure(call: Call<RecapResponse>, t: Throwable) {
                    val progressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                    progressBar.visibility = View.INVISIBLE
                    Toast.makeText(this@RecapList, t.message, Toast.LENGTH_LONG).show()
                    set_timer = "off"
                    val intent = Intent(this@RecapList, Dashboard::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            })
    }

    /**
     * Clears stored preferences before redirecting, so the next screen starts without the saved
     * session.
     */
    private fun logOut() {
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }
    private fun loginRedirect() {
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Called only from onResume after a pause timer was armed. It confirms the session is still
     * valid and that the installed app version matches the server's.
     */
    private fun checkLogin() {
        // Loading
        val progressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        progressBar.visibility = View.VISIBLE
        RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,GlobalData().appversion,GlobalData().passkey)
            .enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    val resData = response.body()
                    val progressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                    progressBar.visibility = View.INVISIBLE
                    // A missing status is handled by onFailure, which here only hides the progress
                    // bar and leaves the user on this screen.
                    if ((resData?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                        logOut()
                        Toast.makeText(this@RecapList, resData?.data?.msg, Toast.LENGTH_LONG).show()
                    } else {
                        // Any mismatch sends the user to Download with the server's link and
                        // version, and finish() removes this screen.
                        if(resData?.data?.appversion != GlobalData().appversion){
                            set_timer = "off"
                            val intent = Intent(this@RecapList, Download::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.putExtra(
                                "ResultDownloadUrl",
                                resData?.data?.link
                            )
                            intent.putExtra(
                                "ResultDownloadVersion",
                                resData?.data?.appversion
                            )
                            startActivity(intent)
                            finish()
                        }
                    }
                }

                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                    val progressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                    progressBar.visibility = View.INVISIBLE
                }
            })
    }
    /**
     * If a pause timer was armed, cancelling it keeps the session when the user returns within a
     * minute. The user-id check runs on every resume regardless, and a user id of "0" is treated
     * as logged out.
     */
    override fun onResume() {
        super.onResume()
        try{
            if(set_timer=="on") {
                timer.cancel()
                timer = Timer();
                set_timer = ""
                checkLogin()
            }
            val user = SharedPrefManager.getInstance(this).user
            if (user.id.toString() == "0") {
                loginRedirect()
            }
        }catch(e:Exception){

        }
    }

    /**
     * Skipped when set_timer is "off", that is, when this pause comes from leaving through one of
     * the redirects.
     */
    override fun onPause() {
        super.onPause()
        if(set_timer!="off") {
            set_timer = "on"
            // Clear the session if the activity stays paused for a minute
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@RecapList).clear()
                }
            }, 60000)
        }
    }

    /**
     * Converts yyyy-MM-dd text to dd/MM/yyyy. Input whose start does not match throws
     * ParseException, and text after a matching date is ignored.
     */
    @Throws(ParseException::class)
    fun changeDateFormat(inputDate: String): String {
        // Define the input date format
        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Define the output date format
        val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // Parse the input date string
        val date = inputFormat.parse(inputDate)
        // Format the parsed date to the desired output format
        return outputFormat.format(date)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
