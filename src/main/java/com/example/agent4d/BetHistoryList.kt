/*
 * Shows bet invoices for the draw filters that BetHistory passes in, one page at a time: load more
 * appends the next page and swipe refresh starts again from the first. loadBetHistoryList sends
 * the current apiurl with the stored token and those filters. A status of 1 hands the rows to
 * BuildInflater().ListInvoice, a negative status logs out, and any other result or a failed call
 * returns to BetHistory. set_timer links the lifecycle methods: onPause schedules a session clear
 * unless a navigation has set it to off, and onResume cancels that clear and checks the login and
 * app version again.
 */
package com.example.agent4d

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.functions.BuildInflater
import com.example.agent4d.models.InvoiceResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class BetHistoryList : AppCompatActivity() {
    var result_idx : Int = 0
    var listContent : ArrayList<String> = ArrayList<String>()
    var listId : ArrayList<String> = ArrayList<String>()
    var listNote : ArrayList<String> = ArrayList<String>()
    var listActive : ArrayList<String> = ArrayList<String>()
    var listAllowVoid : ArrayList<String> = ArrayList<String>()
    var result_inbox : ArrayList<String> = ArrayList<String>()
    /**
     * The same list instance goes to BuildInflater().ListInvoice on every page load and is never
     * replaced here, so the swipe-refresh handler can rely on it.
     */
    private val checkedValues : ArrayList<String> = ArrayList<String>()
    /**
     * These five filters come from the launching intent, go with every invoices request, and are
     * handed back to BetHistory on back navigation.
     */
    var drawDate : String = ""
    var number : String = ""
    var currentId : String = ""
    var period : String = ""
    var status : String = ""
    /**
     * This is the first page path. After each successful page it is replaced by next_url, so load
     * more requests that URL; swipe refresh sets it back to the first page.
     */
    var apiurl : String = "/admin/bets/invoices.json"
    /**
     * Holds one of three values. An empty string means no clear is pending. "on" means onPause has
     * scheduled a session clear. "off" means the activity is leaving through its own navigation,
     * so onPause schedules nothing.
     */
    var set_timer : String = ""
    /**
     * onResume replaces this after cancelling it, because a cancelled java.util.Timer cannot
     * schedule another task.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bet_history_list)
        var swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).setVisibility(View.INVISIBLE)
        findViewById<TextView>(R.id.inboxListMsg).setVisibility(View.INVISIBLE)
        findViewById<LinearLayout>(R.id.invoiceListWrapperLoadMore).setVisibility(View.INVISIBLE)
        // A missing extra becomes the text "null", because toString on a null String? returns
        // "null", and that text is then sent as a filter.
        drawDate = intent?.extras?.getString("ResultDrawDate").toString()
        period = intent?.extras?.getString("ResultPeriod").toString()
        currentId = intent?.extras?.getString("ResultCurrentId").toString()
        status = intent?.extras?.getString("ResultStatus").toString()
        number = intent?.extras?.getString("ResultNumber").toString()
        val actionbar = supportActionBar
        actionbar!!.title = resources.getString(R.string.dashboardmenu_invoice)
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar?.setDisplayHomeAsUpEnabled(true)
        loadBetHistoryList()
        // Passing true tells the response handler that an empty page should not replace the list
        // with the not-found message.
        findViewById<Button>(R.id.invoiceListLoadMore).setOnClickListener {
            loadBetHistoryList(true)
        }
        swipeContainer.setOnRefreshListener {
            // Start again from the first page, with no rows. Unticking each line first lets its
            // listener empty checkedValues and hide the void bar.
            apiurl = "/admin/bets/invoices.json"
            val grid = findViewById<LinearLayout>(R.id.invoiceListGrid)
            for (i in 0 until grid.childCount) grid.getChildAt(i).findViewById<CheckBox?>(R.id.invoiceNumber)?.isChecked = false
            grid.removeAllViews()
            loadBetHistoryList()
            swipeContainer.isRefreshing = false
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Instead of calling super, this reopens BetHistory in a cleared task with the same five
     * filters, so that screen shows the same draw again. Setting set_timer to off first stops
     * onPause from scheduling a session clear.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, BetHistory::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("ResultDrawDate",drawDate)
        intent.putExtra("ResultPeriod",period)
        intent.putExtra("ResultCurrentId",currentId)
        intent.putExtra("ResultNumber",number)
        intent.putExtra("ResultStatus",status)
        startActivity(intent)
    }
    /**
     * Rows from each successful page are added through ListInvoice, and apiurl moves to next_url
     * so that the next call fetches the following page.
     */
    fun loadBetHistoryList(loadMore: Boolean = false) {
        findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).setVisibility(View.VISIBLE)
        val call = RetrofitClient
            .getInstance()
            .api
            .invoices(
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
            )
        call.enqueue(object: Callback<InvoiceResponse> {
            override fun onResponse(
                call: Call<InvoiceResponse>,
                response: Response<InvoiceResponse>
            ) {
                var dataResponse = response.body()
                findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).setVisibility(View.INVISIBLE)
                if(dataResponse?.data?.status == 1) {
                    // The first load with zero rows shows the not-found message and hides the
                    // scroll view. A load more that returns zero rows skips this and goes to the
                    // else branch, which still updates the load-more button and passes the empty
                    // list on.
                    if ((dataResponse?.data?.data?.size!! <= 0) && (!loadMore)) {
                        findViewById<TextView>(R.id.inboxListMsg).setText(getResources().getString(R.string.alert_data_not_found_on_this_period))
                        findViewById<TextView>(R.id.inboxListMsg).setVisibility(View.VISIBLE)
                        findViewById<NestedScrollView>(R.id.invoiceListWrappaerScroll).setVisibility(View.GONE)
                        return
                    } else {
                        // An empty next_url marks the last page, so the load-more button is hidden
                        // and apiurl keeps its old value.
                        if (dataResponse?.data?.next_url != "") {
                            findViewById<LinearLayout>(R.id.invoiceListWrapperLoadMore).setVisibility(View.VISIBLE)
                            apiurl = dataResponse?.data?.next_url!!
                        } else {
                            findViewById<LinearLayout>(R.id.invoiceListWrapperLoadMore).setVisibility(View.INVISIBLE)
                        }
                    }
                    BuildInflater().ListInvoice(this@BetHistoryList, dataResponse?.data?.data!!, drawDate, period, currentId, status, number, checkedValues)
                } else if((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@BetHistoryList, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    return
                } else {
                    Toast.makeText(this@BetHistoryList, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                    set_timer = "off"
                    val intent = Intent(this@BetHistoryList, BetHistory::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }

            override fun onFailure(call: Call<InvoiceResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).setVisibility(View.INVISIBLE)
                Toast.makeText(this@BetHistoryList, t.message, Toast.LENGTH_LONG).show()
                set_timer = "off"
                val intent = Intent(this@BetHistoryList, BetHistory::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        })
    }
    /**
     * The stored session is cleared before the redirect, so MainActivity opens with no user.
     */
    private fun logOut(){
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }
    private fun loginRedirect() {
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
    private fun checkLogin(){
        findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).setVisibility(View.VISIBLE)
        val call = RetrofitClient
            .getInstance()
            .api
            .checkLogin(
                SharedPrefManager.getInstance(this).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey
            )
        call.enqueue(object: Callback<LoginCheckResponse> {
            override fun onResponse(
                call: Call<LoginCheckResponse>,
                response: Response<LoginCheckResponse>
            ) {
                var loginResponse = response.body()
                findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).setVisibility(View.INVISIBLE)
                // A null status here only hides the progress bar, because this onFailure does
                // nothing else.
                if((loginResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@BetHistoryList, loginResponse?.data?.msg, Toast.LENGTH_LONG).show()
                } else {
                    // A server app version that differs from GlobalData().appversion sends the
                    // user to Download with the link and version, and this activity is finished.
                    if(loginResponse?.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"
                        val intent = Intent(this@BetHistoryList, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra("ResultDownloadUrl",loginResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion",loginResponse?.data?.appversion)
                        startActivity(intent)
                        finish()
                    }
                }
            }
            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.inboxListLayoutProgressBar).setVisibility(View.INVISIBLE)
            }
        })
    }
    override fun onResume() {
        super.onResume()
        try {
            // This is true only when onPause ran without a navigation turning the timer off.
            // Cancelling drops the pending clear if the minute has not yet passed.
            if(set_timer.equals("on")) {
                timer.cancel()
                timer = Timer()
                set_timer = ""
                checkLogin()
            }
            // This catches a session that is already gone, for example one cleared by the timer
            // while the app was in the background.
            if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                loginRedirect()
            }
        } catch (e : Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // No clear is scheduled when set_timer is off. The delay 1 * 60 * 1000 is 60000
        // milliseconds.
        if(set_timer != "off") {
            set_timer = "on"
            // Clear the stored session if the app stays in the background for a minute
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@BetHistoryList).clear()
                }
            }, 1 * 60 * 1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
