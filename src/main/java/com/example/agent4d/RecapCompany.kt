/*
 * Shows the companies list fetched from the server and, on a tap, opens Recap with that company's
 * code. loadInboxList runs once from onCreate and fills result_inbox and listId in the same
 * response order, so a row position also indexes listId. The set_timer string coordinates the
 * lifecycle: onPause schedules a session clear unless it is "off", and onResume cancels a pending
 * clear and re-validates with checkLogin. Each navigation to another screen first sets it to
 * "off", so leaving on purpose never schedules the clear.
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

class RecapCompany : AppCompatActivity() {
    /**
     * Counts the rows appended by a successful load.
     */
    var result_idx: Int = 0;
    var listContent: ArrayList<String> = ArrayList();
    /**
     * Company codes, index-aligned with result_inbox; the click handler reads it by row position.
     */
    var listId: ArrayList<String> = ArrayList();
    /**
     * Titles handed to the adapter, so its rows follow this order.
     */
    var result_inbox: ArrayList<String> = ArrayList()
    var status: String = ""
    var apiurl: String = "/admin/companies/list.json";
    /**
     * Holds "" at start, "on" while onPause has a clear scheduled, and "off" once the screen is
     * being left deliberately.
     */
    var set_timer: String = "";
    /**
     * Swapped for a fresh Timer after cancel in onResume, because a cancelled java.util.Timer
     * cannot schedule tasks again.
     */
    var timer: Timer = Timer();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_company_list)

        // List shown, spinner and message hidden until loadInboxList turns the spinner on.
        findViewById<ListView>(R.id.inboxListListView).visibility = View.VISIBLE;
        findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).visibility = View.INVISIBLE;
        findViewById<TextView>(R.id.inboxListMsg).visibility = View.INVISIBLE;

        supportActionBar!!.title = resources.getString(R.string.recap);
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadInboxList();


        findViewById<ListView>(R.id.inboxListListView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                // Set before leaving so the onPause that follows skips scheduling the session
                // clear.
                set_timer = "off";
                val intent = Intent(this@RecapCompany, Recap::class.java)
                // Clearing the task drops this screen and everything under it, so Back from Recap
                // cannot return here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Works because listId was filled in the same order as the adapter's titles, so
                // position 2 is the third company's code.
                intent.putExtra("ResultCompanyCode", listId[position]);
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super; it always sends the user to a fresh Dashboard task instead of just
     * closing.
     */
    override fun onBackPressed() {
        this.set_timer = "off";
        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }


    /**
     * Appends to the lists without clearing them, so calling it a second time would duplicate
     * rows.
     */
    private fun loadInboxList() {

        findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).visibility = View.VISIBLE

        val call = RetrofitClient.getInstance()
            .api
            .companies(
                apiurl,
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey,
                ""
            )

        call.enqueue(object : Callback<CompaniesResponse> {
            override fun onResponse(call: Call<CompaniesResponse>, response: Response<CompaniesResponse>) {
                val dataResponse = response.body();
                findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).visibility = View.INVISIBLE;
                // A missing body, data or status is routed to onFailure with an HttpException
                // built from the response; only status 1 fills the list.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) == 1) {
                    // Each item adds its title twice and its code once, keeping all three lists
                    // the same length.
                    for (result in dataResponse.data!!.data) {
                        result_inbox.add(result.title);
                        listContent.add(result.title);
                        listId.add(result.code);
                        result_idx++;
                    }
                    val adapter = MyDataList(this@RecapCompany, result_inbox)
                    findViewById<ListView>(R.id.inboxListListView).adapter = adapter
                } else if (dataResponse.data?.status!! < 0) {
                    logOut();
                    Toast.makeText(this@RecapCompany, dataResponse.data?.msg, Toast.LENGTH_LONG)
                        .show()
                } else {
                    // Any other status, such as 0 or 2, shows the server message and falls back to
                    // the Dashboard.
                    Toast.makeText(this@RecapCompany, dataResponse.data?.msg, Toast.LENGTH_LONG)
                        .show();
                    this@RecapCompany.set_timer = "off";
                    val intent = Intent(this@RecapCompany, Dashboard::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }

            // Network errors and the empty-response case above both end here with the error text
            // and a return to the Dashboard.
            override fun onFailure(call: Call<CompaniesResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).visibility = View.INVISIBLE;
                Toast.makeText(this@RecapCompany, t.message, Toast.LENGTH_LONG).show();
                this@RecapCompany.set_timer = "off";
                val intent = Intent(this@RecapCompany, Dashboard::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        })
    }

    private fun logOut() {
        // Clears the stored user before redirecting, so MainActivity starts without a token.
        SharedPrefManager.getInstance(this).clear();
        loginRedirect();
    }

    private fun loginRedirect() {
        this.set_timer = "off";
        val intent = Intent(this@RecapCompany, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }


    /**
     * Only runs from onResume after a pending clear was cancelled, re-checking the token and the
     * installed version.
     */
    private fun checkLogin() {

        findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).visibility = View.VISIBLE;

        val call = RetrofitClient.getInstance()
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
                val dataResponse = response.body();
                findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).visibility =
                    View.INVISIBLE;
                // Same null routing as the list call; a negative status logs out.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut();
                    Toast.makeText(this@RecapCompany, dataResponse.data?.msg, Toast.LENGTH_LONG)
                        .show()
                } else if (dataResponse.data?.appversion != GlobalData().appversion) {
                    this@RecapCompany.set_timer = "off";
                    val intent = Intent(this@RecapCompany, Download::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link);
                    intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion);
                    startActivity(intent)
                    finish()
                }

            }

            // A failed check only hides the spinner and keeps the user on this screen.
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).visibility =
                    View.INVISIBLE;
            }
        })
    }

    override fun onResume() {
        super.onResume();
        // Any exception here, including from reading the stored user, is swallowed and the screen
        // stays open.
        try {
            // "on" means onPause scheduled a clear; cancelling here stops it if the user returns
            // within the 60000 ms.
            if (set_timer == "on") {
                timer.cancel();
                timer = Timer();
                set_timer = "";
                checkLogin();
            }

            var userid = SharedPrefManager.getInstance(this).user.id;
            // The id is compared as text, so a stored id of 0 sends the user to login.
            if ("${userid}" == "0") {
                loginRedirect();
            }
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause();
        // Skipped when set_timer is "off", since the screen is being left through a deliberate
        // navigation.
        if (set_timer != "off") {
            set_timer = "on";
            // Clears the stored session if the screen stays in the background for a minute.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@RecapCompany).clear();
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
