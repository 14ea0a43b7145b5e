/*
 * Shows a twelve-entry menu that opens other screens, lets the user switch the app language,
 * change password, log out or close the app, and checks the stored session with the server each
 * time the screen resumes. The saved language is applied in onCreate before the menu labels are
 * read, so the labels come out in that language. The set_timer field ties the lifecycle methods
 * together. Navigation started from this screen sets it to "off" so onPause schedules nothing.
 * Otherwise onPause sets "on" and schedules a session clear after 60000 ms, and onResume cancels
 * that pending clear when it sees "on". checkLogin logs out on a negative server status and sends
 * the user to the Download screen when the server's app version differs from the local one.
 */
package com.example.agent4d

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.agent4d.api.Api
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class Dashboard : AppCompatActivity() {
    /**
     * Holds "", "on" or "off". "off" marks that the activity is leaving on purpose, "on" marks
     * that a delayed session clear is pending on timer, and "" is the state after onResume has
     * cancelled it.
     */
    var set_timer: String = ""
    /**
     * Replaced by a fresh Timer after each cancel in onResume, because a cancelled java.util.Timer
     * rejects any further schedule call.
     */
    var timer: Timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // Runs before the labels below are read from resources, so they come out in the stored
        // language, which is "in" when nothing has been saved yet.
        loadLocale()

        // Labels and icons are paired by index to build each row, and that order must also match
        // the position checks in the click listener, so adding or moving an entry means editing
        // all three together.
        val listMenu = arrayOf(resources.getString(R.string.dashboardmenu_buy_ticket), resources.getString(R.string.dashboardmenu_history), resources.getString(R.string.dashboardmenu_invoice), resources.getString(R.string.dashboardmenu_balance), resources.getString(R.string.dashboardmenu_total_stakes), resources.getString(R.string.dashboardmenu_results), resources.getString(R.string.dashboardmenu_winning), resources.getString(R.string.dashboardmenu_fight_number_winning), resources.getString(R.string.recap), resources.getString(R.string.dashboardmenu_meaning), resources.getString(R.string.dashboardmenu_account_statistic), resources.getString(R.string.dashboardmenu_guideline))
        val iconMenu = arrayOf(R.drawable.icon_buy_ticket, R.drawable.icon_inbox, R.drawable.icon_bet_history, R.drawable.icon_balance, R.drawable.icon_total_stakes, R.drawable.icon_results, R.drawable.icon_winning, R.drawable.icon_fight_number_winning, R.drawable.invoice_icon, R.drawable.icon_meaning, R.drawable.icon_account_statistic, R.drawable.icon_guideline)

        val myListAdapter = MyListMenu(this, listMenu, iconMenu)
        val menuListView = findViewById<ListView>(R.id.menu_list_view)
        menuListView.setAdapter(myListAdapter)

        // Each tap maps the row position to a target activity. The starting value, CompanyList,
        // covers any position outside 0 to 11.
        findViewById<ListView>(R.id.menu_list_view).onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Marks the exit as deliberate so that onPause does not schedule the session
                // clear.
                set_timer = "off"
                var intent = Intent(this@Dashboard, CompanyList::class.java)

                if (position == 0) {
                    intent = Intent(this@Dashboard, CompanyList::class.java)
                } else if (position == 1) {
                    intent = Intent(this@Dashboard, Inbox::class.java)
                } else if (position == 2) {
                    intent = Intent(this@Dashboard, BetHistory::class.java)
                } else if (position == 3) {
                    intent = Intent(this@Dashboard, Balance::class.java)
                } else if (position == 4) {
                    intent = Intent(this@Dashboard, TotalStakes::class.java)
                } else if (position == 5) {
                    intent = Intent(this@Dashboard, Result::class.java)
                } else if (position == 6) {
                    intent = Intent(this@Dashboard, Winnings::class.java)
                } else if (position == 7) {
                    intent = Intent(this@Dashboard, FightNumberWinning::class.java)
                } else if (position == 8) {
                    intent = Intent(this@Dashboard, RecapCompany::class.java)
                } else if (position == 9) {
                    intent = Intent(this@Dashboard, Meaning::class.java)
                } else if (position == 10) {
                    intent = Intent(this@Dashboard, AccountStatistic::class.java)
                } else if (position == 11) {
                    intent = Intent(this@Dashboard, Guideline::class.java)
                }
                // The new activity starts in a fresh task and the existing task, this screen
                // included, is cleared, so Back does not return here.
                intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.top_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Each language item saves the choice, finishes this activity and relaunches it with
            // its own launch intent, so onCreate rebuilds the menu with the new labels.
            R.id.idn -> {
                setLocale("in")
                set_timer = "off"
                finish()
                startActivity(intent)
            }
            R.id.en -> {
                setLocale("en")
                set_timer = "off"
                finish()
                startActivity(intent)
            }
            R.id.chi -> {
                setLocale("zh")
                set_timer = "off"
                finish()
                startActivity(intent)
            }
            R.id.topbar_change_password -> {
                set_timer = "off"
                val intent = Intent(this, AccountPassword::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
            R.id.topbar_logout -> {
                logOut()
            }
            // Asks for confirmation first. Proceed only finishes this activity, and Cancel
            // dismisses the dialog.
            R.id.topbar_exit -> {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setMessage(getResources().getString(R.string.alert_do_you_want_to_close_this_application))
                    .setCancelable(false)
                    .setPositiveButton("Proceed", { dialog, id ->
                        finish()
                    })
                    .setNegativeButton("Cancel", { dialog, id ->
                        dialog.cancel()
                    })
                val alert = dialogBuilder.create()
                alert.setTitle(getResources().getString(R.string.alert_confirmation_alert))
                alert.show()
            }
            else -> {
                println("`else` in Kotlin`when` blocks are `default` in Java `switch` blocks")
            }
        }
        // Every branch falls through to the superclass call, so the items handled above still
        // return its result rather than true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sets the process default locale and this activity's resource configuration to the language
     * code. It then stores the code under "My_Lang" in the "Setting" preferences so that
     * loadLocale can restore it. apply writes it asynchronously.
     */
    private fun setLocale(lang: String) {
        val myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val conf = Configuration()
        conf.locale = myLocale
        baseContext.resources.updateConfiguration(conf, baseContext.resources.displayMetrics)

        val editor: SharedPreferences.Editor = this.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
        editor.putString("My_Lang", lang)
        editor.apply()
    }

    /**
     * Reads the saved language, falling back to "in" when none is stored, and applies it through
     * setLocale, which also writes it back.
     */
    private fun loadLocale() {
        val prefs = getSharedPreferences("Setting", Activity.MODE_PRIVATE)
        val language = prefs.getString("My_Lang", "in")
        if (language != null) {
            setLocale(language)
        }
    }

    /**
     * Clears all stored user data through SharedPrefManager before returning to the login screen.
     */
    private fun logOut() {
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    private fun loginRedirect()
    {
        // Set before leaving so that the onPause that follows does not schedule a session clear.
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun checkLogin()
    {
        // The progress overlay shown here is hidden again in both onResponse and onFailure.
        val dashboardWrapperProgressBar: RelativeLayout = findViewById<RelativeLayout>(R.id.dashboardWrapperProgressBar)
        dashboardWrapperProgressBar.visibility = View.VISIBLE

        val api: Api = RetrofitClient.getInstance().api
        // The stored token is sent together with the device, app version and passkey values from
        // GlobalData. Both api and call are nullable here. If either is null, no request is sent,
        // neither callback runs and the overlay stays visible.
        val call: Call<LoginCheckResponse?>? = api?.checkLogin(SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey)

        call?.enqueue(object: Callback<LoginCheckResponse?> {
            override fun onResponse(call: Call<LoginCheckResponse?>, response: Response<LoginCheckResponse?>) {
                val dataResponse: LoginCheckResponse? = response.body()
                dashboardWrapperProgressBar.visibility = View.INVISIBLE

                // A reply without data.status is handled as a failure. A negative status means the
                // server rejected the session, so it logs out and shows the server's message.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logOut()
                    Toast.makeText(this@Dashboard, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                } else {
                    // Any difference from the local version, older or newer, counts, and so does a
                    // null appversion in the reply. The user is then sent to Download with the
                    // server's link and version as extras, and this screen finishes.
                    if (dataResponse!!.data?.appversion != GlobalData().appversion)
                    {
                        set_timer = "off"
                        val intent = Intent(this@Dashboard, Download::class.java)
                        intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent?.putExtra("ResultDownloadUrl", dataResponse!!.data?.link)
                        intent?.putExtra("ResultDownloadVersion", dataResponse!!.data?.appversion)
                        startActivity(intent)
                        finish()
                    }
                }
            }
            override fun onFailure(call: Call<LoginCheckResponse?>, t: Throwable) {
                dashboardWrapperProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Any exception thrown in this block is caught and ignored, and the screen stays as it is.
        try {
            // "on" means onPause scheduled a session clear that has not yet been cancelled.
            if (set_timer.equals("on"))
            {
                // A cancelled Timer cannot be reused, so a new one is created for the next
                // onPause.
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // The server's answer arrives asynchronously, so the user id check below runs before
            // the reply is handled.
            checkLogin()

            if (SharedPrefManager.getInstance(this).user.id.toString().equals("0"))
            {
                loginRedirect()
            }
        } catch (ex: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()

        // Only a leave not started from this screen's own navigation schedules the clear. Every
        // navigation path here has already set "off".
        if (!set_timer.equals("off")) {
            set_timer = "on"
            // The task runs on the Timer's own background thread 60000 ms later, unless onResume
            // cancels the timer first.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // clear the stored session after a minute in the background
                    SharedPrefManager.getInstance(this@Dashboard).clear()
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
