/*
 * Shows guideline HTML from the server in a WebView and guards the stored session while the screen
 * is open. onCreate sends the guide request with the device, passkey, app version and stored user
 * token, and a progress overlay stays up until a callback fires. The set_timer field links the
 * lifecycle methods: onPause schedules a clear of the stored session and marks "on", and onResume
 * cancels it and runs checkLogin. Navigating away marks "off" so no clear is scheduled. checkLogin
 * can send the user to login, or to a download screen when the server's app version differs.
 */
package com.example.agent4d

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.GuideLineResponse
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.storage.SharedPrefManager

import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class Guideline : AppCompatActivity() {

    private var btPrint: com.example.agent4d.BtPrint? = null
    /**
     * Takes three values: "" when idle, "on" once onPause has scheduled a session clear on timer,
     * and "off" when this screen is being left so onPause schedules nothing.
     */
    var set_timer: String = ""
    /**
     * A cancelled Timer accepts no new tasks, so onResume replaces it after cancelling it.
     */
    var timer: Timer = Timer()

    val requestSendSms = 1

    val REQUEST_PHONE_NUMBER = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guideline)
        val actionbar = supportActionBar
        //set actionbar title
        actionbar!!.title = resources.getString(R.string.dashboardmenu_guideline)
        //set back button
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        val layout_parent= findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
        layout_parent.visibility = View.VISIBLE

        val txtGuideline = findViewById<WebView>(R.id.txtGuideline)
        // The WebView stays hidden behind the overlay until the request settles; each branch of
        // the callbacks swaps them back, except a negative status, which leaves the screen.
        txtGuideline.visibility = View.INVISIBLE

        val retrofit = RetrofitClient.getInstance()
        val apiInterface = retrofit.api
        val call: Call<GuideLineResponse> = apiInterface.guide(GlobalData().device,GlobalData().passkey,GlobalData().appversion, SharedPrefManager.getInstance(this).user.token)
        call.enqueue(object : Callback<GuideLineResponse> {
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            override fun onResponse(call: Call<GuideLineResponse>, response: Response<GuideLineResponse>) {
                val mGsonResponse = response.body()

                if ((mGsonResponse?.data?.status == 1)) {

                    // With a null base URL, the Setting name text is rendered directly as HTML
                    // content.
                    findViewById<WebView>(R.id.txtGuideline).loadDataWithBaseURL(null, mGsonResponse?.data?.data?.Setting?.name, "text/html", "UTF-8", null);

                    findViewById<WebView>(R.id.txtGuideline).visibility = View.VISIBLE
                    val layout_parent= findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
                    layout_parent.visibility = View.INVISIBLE

                }
                else{
                    // A missing body or data gives a null status, which is routed to onFailure
                    // with an HttpException built from the response, so the overlay is still
                    // hidden. Status below 0 means the session is rejected, while any other value
                    // other than 1 (such as 0 or 2) just reveals an empty WebView.
                    if((mGsonResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0){
                        logOut()
                        Toast.makeText(this@Guideline,mGsonResponse?.data?.msg,Toast.LENGTH_LONG).show()
                    }else{
                        findViewById<WebView>(R.id.txtGuideline).visibility = View.VISIBLE
                        val layout_parent= findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
                        layout_parent.visibility = View.INVISIBLE
                    }
                }
            }
            override fun onFailure(call: Call<GuideLineResponse>, t: Throwable) {
                findViewById<WebView>(R.id.txtGuideline).visibility = View.VISIBLE
                val layout_parent= findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
                layout_parent.visibility = View.INVISIBLE
                return
            }
        })

    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Marking "off" before starting Dashboard stops the onPause that follows from scheduling a
        // session clear.
        set_timer = "off"
        val intent = Intent(this, Dashboard::class.java)
        // CLEAR_TASK together with NEW_TASK starts Dashboard in a fresh task, so this activity is
        // not left on the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }


    private fun logOut() {
        // Stored preferences are cleared before the redirect, so the login screen starts without a
        // saved user.
        SharedPrefManager.getInstance(this).clear()

        loginRedirect()
    }

    private fun loginRedirect() {
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun checkLogin() {
        val layout_parent= findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
        layout_parent.visibility = View.VISIBLE

        val retrofit = RetrofitClient.getInstance()
        val call: Call<LoginCheckResponse> = retrofit.api.checkLogin(SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion,GlobalData().passkey)
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val mGsonResponse = response.body()

                val layout_parent= findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
                layout_parent.visibility = View.INVISIBLE

                // This uses the same null-to-onFailure routing as the guide request, and the
                // overlay is already hidden before the status is checked.
                if((mGsonResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0){
                    logOut()
                    Toast.makeText(this@Guideline,mGsonResponse?.data?.msg,Toast.LENGTH_LONG).show()
                }else{
                    // Any mismatch, including a null appversion in the reply, opens Download with
                    // the link and version as extras and finishes this activity. Matching versions
                    // do nothing further.
                    if(mGsonResponse?.data?.appversion != GlobalData().appversion){
                        set_timer = "off"
                        val intent = Intent(this@Guideline, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("ResultDownloadUrl",mGsonResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion",mGsonResponse?.data?.appversion)
                        startActivity(intent)
                        finish()
                    }
                }


            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                val layout_parent= findViewById<RelativeLayout>(R.id.guidelineLayoutProgressBar)
                layout_parent.visibility = View.INVISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        try {
            // Only "on" means onPause scheduled a clear. Resuming within 60000 ms cancels it, so
            // the session is kept and is then re-checked with the server.
            if(set_timer == "on"){
                timer.cancel()
                timer = Timer()
                set_timer = ""
                checkLogin()
            }
            // A stored user id of "0" is taken as no login and sends the user to MainActivity. Any
            // exception from these steps is caught and dropped, so the resume itself still
            // completes.
            if(SharedPrefManager.getInstance(this).user.id.toString().equals("0")){
                loginRedirect()
            }
        }catch (e:Exception){

        }

    }

    override fun onPause() {
        super.onPause()
        // "off" means the screen is being left for another activity, so no clear is scheduled for
        // this pause.
        if(!set_timer.equals("off")) {
            set_timer = "on"
            // clear the stored session if the app stays in the background for a minute
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@Guideline).clear()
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
