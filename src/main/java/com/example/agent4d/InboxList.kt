/*
 * Shows a paged list of bet entries that the server returns for the draw date, period, id, number
 * and status passed in the launching Intent, and opens InboxResult for a tapped row. onCreate
 * reads those extras and calls loadInboxList. Its callback appends each row's fields to parallel
 * lists that share one index, so a list position picks the matching content, code, id, note,
 * active, allow-void and QR values. Load More repeats the request against the next_url the server
 * last sent. onPause and onResume share set_timer and timer: leaving the screen arms a delayed
 * session clear unless a navigation set the flag to "off" first, and returning cancels it and
 * rechecks the login.
 */
package com.example.agent4d

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.InboxResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class InboxList : AppCompatActivity() {

    /**
     * Read from the "ResultDiscount" extra with String.toBoolean, so only the text "true" (any
     * case) turns it on. When on, each row uses its discount note and discount QR, but only where
     * the discount note is non-empty.
     */
    var is_discount = false
    /**
     * Counts the rows appended across all pages and is never reset. Before a load-more page is
     * appended, result_idx - 1 is the index of the last row already shown.
     */
    var result_idx = 0
    /**
     * The lists from here to listAllowVoid gain exactly one entry each for every server row, all
     * in the same loop pass. This keeps them the same length and lets one list position address
     * the same bet in every list.
     */
    var listContent: ArrayList<String> = arrayListOf()
    var listId: ArrayList<String> = arrayListOf()
    var listNote: ArrayList<String> = arrayListOf()
    var listQr: ArrayList<String> = arrayListOf()
    var listActive: ArrayList<String> = arrayListOf()
    var listAllowVoid: ArrayList<String> = arrayListOf()

    /**
     * Backs the MyDataList adapter and holds the same strings as listContent, so adapter positions
     * match the parallel lists.
     */
    var result_inbox: ArrayList<String> = arrayListOf()
    var listCode: ArrayList<String> = arrayListOf()
    var drawDate = ""
    var number = ""
    var currentId = ""
    var period = ""
    var status = ""
    /**
     * Starts as the first-page path. After each successful page with a non-empty next_url it is
     * replaced by that URL, so the next loadInboxList call fetches the following page.
     */
    var apiurl = "/admin/bets/bet_inbox.json"

    /**
     * "on" means onPause armed the clear timer. "off" means a navigation is under way and no timer
     * may be armed. "" is the neutral state after onResume cancels a timer.
     */
    var set_timer = ""
    /**
     * Swapped for a new Timer after cancel in onResume, because java.util.Timer rejects schedule
     * calls once it has been cancelled.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox_list)

        val listView = findViewById<ListView>(R.id.inboxListListView)
        listView.visibility = View.VISIBLE

        val layoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        layoutProgressBar.visibility = View.INVISIBLE

        val msg = findViewById<TextView>(R.id.inboxListMsg)
        msg.visibility = View.INVISIBLE

        val loadMore = findViewById<RelativeLayout>(R.id.inboxListWrapperLoadMore)
        loadMore.visibility = View.INVISIBLE

        // Uses Any?.toString, so a missing extra becomes the text "null" rather than a Kotlin
        // null, and that text is what is sent to the server and passed on.
        drawDate = intent?.extras?.getString("ResultDrawDate").toString()
        period = intent?.extras?.getString("ResultPeriod").toString()
        currentId = intent?.extras?.getString("ResultCurrentId").toString()
        status = intent?.extras?.getString("ResultStatus").toString()
        number = intent?.extras?.getString("ResultNumber").toString()
        is_discount = intent?.extras?.getString("ResultDiscount").toString().toBoolean()

        // The non-null assertion throws if the activity theme provides no support action bar.
        var actionbar = supportActionBar!!
        actionbar.title = resources.getString(R.string.dashboardmenu_history)
        actionbar.setDisplayHomeAsUpEnabled(true)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadInboxList()

        var listViewResult = findViewById<ListView>(R.id.inboxListListView);
        listViewResult.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Set before leaving so that onPause, which runs as this activity goes away, does
                // not schedule the session clear.
                set_timer = "off"
                val intent = Intent(this@InboxList, InboxResult::class.java)
                // The cleared task plus finish() leave InboxResult as the only activity. It gets
                // the original query extras so it can rebuild this screen's request later.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                // Pass Current State Variable
                intent.putExtra("ResultDrawDate", drawDate)
                intent.putExtra("ResultPeriod", period)
                intent.putExtra("ResultCurrentId", currentId)
                intent.putExtra("ResultStatus", status)
                intent.putExtra("ResultNumber", number)
                intent.putExtra("ResultDiscount", is_discount.toString())

                // position comes from the adapter over result_inbox, which has the same length as
                // every parallel list, so each index read here exists.
                intent.putExtra("ResultCurrentSelectedContent", listContent[position])
                intent.putExtra("ResultCurrentSelectedCode", listCode[position])
                intent.putExtra("ResultCurrentSelectedId", listId[position])
                intent.putExtra("ResultCurrentSelectedNote", listNote[position])
                intent.putExtra("ResultCurrentSelectedActive", listActive[position])
                intent.putExtra("ResultCurrentSelectedAllowVoid", listAllowVoid[position])
                intent.putExtra("ResultCurrentSelectedQr", listQr[position])

                startActivity(intent)
                finish()
            }
        })

        // Init Button Load More
        val btnLoadMore = findViewById<Button>(R.id.inboxListLoadMore)
        btnLoadMore.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                // Reuses apiurl, which now holds the last next_url, and appends to the existing
                // lists instead of replacing them.
                loadInboxList(true)
            }
        })
    }

    /**
     * Routes the toolbar Up arrow through onBackPressed so both paths reach Inbox with the same
     * extras.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super, so Back starts Inbox in a cleared task carrying the query extras
     * instead of popping this activity.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Inbox::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Pass Current State Variable
        intent.putExtra("ResultDrawDate", drawDate)
        intent.putExtra("ResultPeriod", period)
        intent.putExtra("ResultCurrentId", currentId)
        intent.putExtra("ResultNumber", number)
        intent.putExtra("ResultDiscount", is_discount.toString())
        intent.putExtra("ResultStatus", status)

        startActivity(intent)
    }

    /**
     * When isLoadMore is true this is a "load more" request. It keeps the rows already loaded and
     * scrolls to where the user was.
     */
    private fun loadInboxList(isLoadMore: Boolean = false)
    {
        // Stays visible until onResponse or onFailure hides it.
        var layoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        layoutProgressBar.visibility = View.VISIBLE

        // Sends apiurl, the stored token and the GlobalData values together with the query fields.
        // On later calls apiurl is the server-supplied next page.
        RetrofitClient.getInstance().api.inbox(
            apiurl,
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey,
            drawDate,
            period,
            currentId,
            number,
            status
        ).enqueue(object : Callback<InboxResponse>
        {
            override fun onResponse(call: Call<InboxResponse>, response: Response<InboxResponse>)
            {
                var checkResponse: InboxResponse? = response.body();

                var layoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                layoutProgressBar.visibility = View.INVISIBLE

                // Status 1 means the page is usable. Any other status, or a missing body, is
                // handled in the else branch.
                if (checkResponse?.data?.status != null && checkResponse?.data?.status == 1)
                {
                    // A non-empty next_url shows Load More and becomes the next request path. An
                    // empty string hides the button, so the last page offers no further load.
                    if(checkResponse?.data?.next_url != "")
                    {
                        val loadMore = findViewById<RelativeLayout>(R.id.inboxListWrapperLoadMore)
                        loadMore.visibility = View.VISIBLE
                        apiurl=checkResponse?.data?.next_url!!
                    }
                    else
                    {
                        val loadMore = findViewById<RelativeLayout>(R.id.inboxListWrapperLoadMore)
                        loadMore.visibility = View.INVISIBLE
                    }

                    // Computed before this page's rows are counted. For example, with 20 rows
                    // already loaded it is 19.
                    val focus_item_idx = result_idx - 1
                    // The discount note and discount QR are used only when is_discount is on and
                    // the discount note is non-empty. Otherwise the plain note_detail and qr_url
                    // are used.
                    checkResponse?.data?.data?.forEach { data ->
                        if(is_discount && data.Bet.note_detail_discount != "")
                        {
                            result_inbox.add(data.Bet.note_detail_discount)
                            listContent.add(data.Bet.note_detail_discount)
                            listCode.add(data.Bet.company_code)
                            listQr.add(data.Bet.qr_discount_url)
                        }
                        else
                        {
                            result_inbox.add(data.Bet.note_detail)
                            listContent.add(data.Bet.note_detail)
                            listCode.add(data.Bet.company_code)
                            listQr.add(data.Bet.qr_url)
                        }

                        // Added on both branches so every list grows by one per row.
                        listId.add(data.Bet.id.toString())
                        listNote.add(data.Bet.note)
                        listActive.add(data.Bet.active.toString())
                        listAllowVoid.add(data.Bet.allow_void.toString())
                        result_idx++
                    }

                    // result_idx counts every page, so zero means no row has ever arrived. The
                    // empty message is shown only on the first load, not on an empty extra page.
                    if(result_idx==0)
                    {
                        if(!isLoadMore) {
                            val msg = findViewById<TextView>(R.id.inboxListMsg)
                            msg.text =
                                resources.getString(R.string.alert_data_not_found_on_this_period)
                            msg.visibility = View.VISIBLE
                        }

                        val listView = findViewById<ListView>(R.id.inboxListListView)
                        listView.visibility = View.INVISIBLE
                    }
                    else
                    {
                        // The adapter is rebuilt over the whole accumulated list, which resets the
                        // scroll. setSelection then jumps to the last row of the previous page.
                        // For example, 20 rows plus 10 new ones select index 19.
                        if(isLoadMore) {
                            var adapter = MyDataList(this@InboxList, result_inbox)
                            val listView = findViewById<ListView>(R.id.inboxListListView)
                            listView.adapter = adapter
                            findViewById<ListView>(R.id.inboxListListView).setSelection(focus_item_idx)
                        }else{
                            var adapter = MyDataList(this@InboxList, result_inbox)
                            val listView = findViewById<ListView>(R.id.inboxListListView)
                            listView.adapter = adapter
                        }
                    }
                }
                else
                {
                    // If the body, data or status is null, the elvis operator returns through
                    // onFailure with an HttpException built from this response. A negative status
                    // clears the stored user and goes to login. Any other status shows the server
                    // message and reopens Inbox without the query extras.
                    if((checkResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0){
                        logOut()
                        Toast.makeText(this@InboxList, checkResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    }else{
                        Toast.makeText(this@InboxList, checkResponse?.data?.msg, Toast.LENGTH_LONG)
                            .show()
                        set_timer = "off"
                        val intent = Intent(this@InboxList, Inbox::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }
                }
            }

            // Reached for network or conversion errors and for the null-status case above. It
            // shows the error text and returns to Inbox in a cleared task.
            override fun onFailure(call: Call<InboxResponse>, t: Throwable) {
                var layoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                layoutProgressBar.visibility = View.INVISIBLE
                Toast.makeText(this@InboxList, t.message, Toast.LENGTH_LONG).show()
                set_timer = "off"
                val intent = Intent(this@InboxList, Inbox::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        })
    }

    /**
     * Clears the stored preferences before leaving, so the login screen starts without a token.
     */
    private fun logOut(){
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    /**
     * Also used by onResume when the stored user id reads "0". It marks set_timer "off" so that
     * leaving does not arm the timer.
     */
    private fun loginRedirect()
    {
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Called only from onResume after a paused period armed the timer. A negative status logs out.
     * Otherwise the app version is compared, and a request failure only hides the progress bar.
     */
    private fun checkLogin() {
        var layoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
        layoutProgressBar.visibility = View.VISIBLE

        RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this).user.token,
            GlobalData().device,
            GlobalData().appversion,
            GlobalData().passkey
        ).enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(
                call: Call<LoginCheckResponse>,
                response: Response<LoginCheckResponse>
            ) {
                var checkResponse: LoginCheckResponse? = response.body();

                var layoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                layoutProgressBar.visibility = View.INVISIBLE

                if((checkResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0){
                    logOut()
                    Toast.makeText(this@InboxList, checkResponse?.data?.msg, Toast.LENGTH_LONG).show()
                }else{
                    // Any difference from the local version, not only a newer one, opens Download
                    // with the server's link and version and finishes this screen.
                    if(checkResponse?.data?.appversion != GlobalData().appversion){
                        set_timer = "off"
                        val intent = Intent(this@InboxList, Download::class.java)
                        intent.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                        intent.putExtra("ResultDownloadUrl", checkResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion", checkResponse?.data?.appversion)

                        startActivity(intent)
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                var layoutProgressBar = findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar)
                layoutProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Stop the Timer
        try {
            // "on" means onPause armed the clear. Cancelling here stops it if it has not run yet.
            // A fresh Timer is needed because a cancelled one cannot schedule again.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""

                checkLogin()
            }

            // If the delayed clear already ran or the user was otherwise logged out, a stored user
            // id of "0" sends the user to the login screen.
            if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                loginRedirect()
            }
        }catch (e: Exception){}
    }

    override fun onPause() {
        super.onPause()

        // Run the Timer to Logout
        if(set_timer != "off") {
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own background thread, not the UI thread. It clears the
                    // stored preferences unless onResume cancelled the timer first.
                    SharedPrefManager.getInstance(this@InboxList).clear()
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
