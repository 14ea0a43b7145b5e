/*
 * Shows the draw results for one date as swipeable tabs, and guards the user's session while the
 * screen is in the background. onCreate loads results for the date field's text, and loads them
 * again when a date is picked or the list is swiped down. callDrawResult makes an asynchronous
 * Retrofit request and binds the returned list to the ViewPager and TabLayout; a negative status
 * clears the session and opens login. The shared set_timer string links the lifecycle methods:
 * onPause schedules a session clear unless it is "off", and onResume cancels that clear and calls
 * checkLogin, which may open Download when the app versions differ.
 */
package com.example.agent4d

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.example.TabPagerAdapter
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.models.ResultResponse
import com.example.agent4d.storage.SharedPrefManager
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class Result : AppCompatActivity() {

    /**
     * Matched against requestCode in onActivityResult.
     */
    val REQUEST_PHONE_NUMBER = 1
    val requestSendSms = 1

    private var btPrint: BtPrint? = null

    /**
     * Holds "" at first, "on" while onPause has a session clear pending, and "off" once back,
     * login redirect or Download is leaving this screen, so onPause schedules nothing.
     */
    var set_timer = ""
    /**
     * Replaced with a new Timer in onResume, since a cancelled java.util.Timer throws on any later
     * schedule call.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        //swipe refresh
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_container)

        //action bar
        val actionbar = supportActionBar
        actionbar!!.title = resources.getString(R.string.dashboardmenu_results)
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        //date picker

        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // Calendar months count from 0, which is what DatePickerDialog expects for its starting
        // selection.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val drawDate = findViewById<EditText>(R.id.resultDrawDateTxt)
        drawDate.setOnClickListener {
            val datePickerDialog = DatePickerDialog(this@Result, object: DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // The picker also gives a 0-based month, so day 5 with monthOfYear 2 is
                    // written as "5/3/" plus the year and sent as "5-3-" plus the year.
                    val customMonth = monthOfYear + 1
                    drawDate.setText("$dayOfMonth/$customMonth/$year")
                    // Reads the date back from the field and swaps slashes for dashes, the same
                    // form the other two load paths send.
                    callDrawResult(findViewById<EditText>(R.id.resultDrawDateTxt).text.toString().replace("/", "-"))
                }
            }, year, month, day)
            datePickerDialog.show()
        }

        // The first load uses whatever text the layout gives the field, before any date is picked.
        callDrawResult(findViewById<EditText>(R.id.resultDrawDateTxt).text.toString().replace("/", "-"))

        //reload result
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            callDrawResult(findViewById<EditText>(R.id.resultDrawDateTxt).text.toString().replace("/", "-"))
            // Turns the swipe spinner off at once; the progress overlay shows the request while it
            // runs.
            swipeRefreshLayout.isRefreshing = false
        })

    }

    //call api results
    var listName = ArrayList<String>()
    var listIcon = ArrayList<String>()

    /**
     * Shows the progress overlay, then sends the session token, the GlobalData values and the
     * dash-separated date; the callbacks run later.
     */
    internal fun callDrawResult(drawDate: String) {
        findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).setVisibility(View.VISIBLE)

        val call = RetrofitClient
                .getInstance().api.drawResult(SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey, drawDate)

        call.enqueue(object : Callback<ResultResponse> {

            override fun onResponse(call: Call<ResultResponse>, response: Response<ResultResponse>) {
                // A missing body goes to onFailure, wrapped in an HttpException, so the overlay is
                // still hidden.
                val dataResponse = response.body() ?: return onFailure(call, HttpException(response))

                if (dataResponse.data?.status == 1) {
                    var listData= dataResponse.data?.data

                    // listData!! throws if status is 1 but the list is null; each new result
                    // replaces the adapter, and with it the tabs.
                    val fragmentAdapter = TabPagerAdapter(this@Result, supportFragmentManager, listData!!)
                    val viewPager = findViewById<ViewPager>(R.id.viewpager_main)
                    viewPager.adapter = fragmentAdapter

                    val tabLayout = findViewById<TabLayout>(R.id.tabs_main)
                    tabLayout.setupWithViewPager(viewPager)
                    // Sets custom tab views only for the entries in listIcon.
                    setupTabIcons(tabLayout)

                    findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).setVisibility(View.INVISIBLE)
                } else if (dataResponse.data?.status!! < 0) {

                    logOut()

                    Toast.makeText(this@Result, dataResponse.data?.msg, Toast.LENGTH_LONG).show()
                } else {
                    // Any other status only hides the overlay, and the tabs already shown stay.
                    findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).setVisibility(View.INVISIBLE)
                }
            }

            override fun onFailure(call: Call<ResultResponse>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).setVisibility(View.INVISIBLE)
            }
        })
    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Setting "off" stops onPause from scheduling a session clear; the clear-task flags leave
     * Dashboard as the only activity in the new task.
     */
    override fun onBackPressed() {
        set_timer="off"

        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reads the phone number column from the first row of the picked contact; contactUri!! and
        // cursor!! throw if the result has no data or the query returns null.
        if (requestCode == REQUEST_PHONE_NUMBER) {
            if (resultCode == RESULT_OK) {

                val contactUri = data?.data
                val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)

                val cursor = contentResolver.query(
                        contactUri!!, projection, null, null, null)
                if (cursor!!.moveToFirst()) {
                    val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val mobilenumber = cursor.getString(numberIndex)
                }
                cursor.close()
            }
        }
    }

    /**
     * counter matches listIcon[i] to listName[i] and to tab i, so listName needs at least as many
     * entries as listIcon. getTabAt returns null past the last tab, and ?. then skips it.
     */
    private fun setupTabIcons(tabLayout: TabLayout) {

        val inflater = LayoutInflater.from(applicationContext)
        var counter = 0

        for(listIcon in listIcon) {

            var view = inflater.inflate(R.layout.custom_tab, null, false)
            val image = view.findViewById<ImageView>(R.id.CustomTabIcon)
            val name = view.findViewById<TextView>(R.id.CustomTabText)
            val customTabTitle = view.findViewById<LinearLayout>(R.id.CustomTabTitle)

            Picasso.get().load(listIcon).into(image)
            name.text = listName[counter]

            tabLayout.getTabAt(counter)?.setCustomView(customTabTitle)

            counter++
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hides the overlay whatever the grant results are.
        findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).setVisibility(View.INVISIBLE)
    }

    private fun logOut() {
        //delete session
        SharedPrefManager.getInstance(this).clear()

        loginRedirect()
    }
    private fun loginRedirect(){
        // Marked "off" so pausing this activity during the redirect schedules no session clear.
        set_timer="off"
        //redirect to login
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
    /**
     * Checks the stored token with the server and compares the server's app version with the local
     * one.
     */
    private fun checkLogin(){

        findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).setVisibility(View.VISIBLE)

        val call = RetrofitClient
                .getInstance().api.checkLogin(SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion, GlobalData().passkey)

        call.enqueue(object : Callback<LoginCheckResponse?> {
            override fun onResponse(call: Call<LoginCheckResponse?>, response: Response<LoginCheckResponse?>) {
                val dataResponse = response.body() ?: return onFailure(call, HttpException(response))

                findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).setVisibility(View.INVISIBLE)

                // status!! throws if data or status is null; a negative value logs out just as in
                // callDrawResult.
                if (dataResponse.data?.status!! < 0) {

                    logOut()

                    Toast.makeText(this@Result, dataResponse.data?.msg, Toast.LENGTH_LONG).show()

                } else {
                    // Any difference in version, not only a newer one, opens Download with the
                    // link and version as extras and finishes this activity.
                    if(dataResponse.data?.appversion!=GlobalData().appversion) {
                        set_timer="off"

                        val intent = Intent(this@Result, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("ResultDownloadUrl", dataResponse.data?.link)
                        intent.putExtra("ResultDownloadVersion", dataResponse.data?.appversion)
                        startActivity(intent)
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse?>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.resultWrapperProgressBar).setVisibility(View.INVISIBLE)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Any exception from these steps is caught and ignored, so resuming goes on.
        try{
            // "on" means a clear is pending; cancelling it before the minute is up keeps the
            // session, and checkLogin then checks it with the server.
            if(set_timer=="on"){
                timer.cancel()
                timer= Timer()
                set_timer=""
                checkLogin()
            }
            // A user id whose text is "0" is taken as no user, and sends the screen to login.
            if(SharedPrefManager.getInstance(this).user.id.toString()=="0"){
                loginRedirect()
            }
        }catch(e: Exception){

        }
    }

    override fun onPause() {
        super.onPause()
        // Unless the screen is being left on purpose, the session is cleared 60000 ms (1000*60*1,
        // one minute) after pausing.
        if(set_timer!="off"){
            set_timer="on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own thread, not the UI thread.
                    SharedPrefManager.getInstance(this@Result).clear()
                }
            }, (1000*60*1).toLong())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
