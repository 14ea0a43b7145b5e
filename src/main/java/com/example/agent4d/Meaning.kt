/*
 * Runs a screen that sends the number and description the user enters to the server's meaning
 * call, and on success opens MeaningResult with the server's messages. A negative status from the
 * server clears the stored session and goes to MainActivity. Each resume re-checks the login and
 * opens Download when the server reports a different app version. The string set_timer links
 * onPause, onResume, onDestroy and every deliberate exit. "on" means a 60-second session clear is
 * scheduled, "off" means the activity is leaving on purpose, and "" means neither. Fields are
 * refilled from the "ResultNumber"/"ResultDesc" extras when this screen is opened with them.
 */
package com.example.agent4d

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.models.MeaningResponse
import com.example.agent4d.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class Meaning : AppCompatActivity() {
    /**
     * Holds "", "on" or "off" and is compared by exact string. Every navigation away sets "off" so
     * the following onPause schedules no auto-logout.
     */
    var set_timer: String = ""
    /**
     * Replaced in onResume after cancel, because a cancelled java.util.Timer throws
     * IllegalStateException on any later schedule call.
     */
    var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meaning)

        // SET CUSTOM TITLE
        val actionbar = getSupportActionBar()
        // The !! throws if the activity's theme provides no support action bar.
        actionbar!!.setTitle(resources.getString(R.string.dashboardmenu_meaning))

        // show ACTION BAR back button
        actionbar!!.setDisplayHomeAsUpEnabled(true)

        // show ACTION BAR back button
        actionbar!!.setDisplayHomeAsUpEnabled(true)

        // MEANING
        findViewById<Button>(R.id.meaningBtn).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // The progress overlay stays visible until one of the callbacks below hides it.
                findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar).visibility = View.VISIBLE

                // MEANING - POST METHOD
                RetrofitClient.getInstance()
                    .getApi()
                    .meaning(SharedPrefManager.getInstance(this@Meaning).user.token,
                        GlobalData().device,
                        GlobalData().appversion,
                        GlobalData().passkey,
                    findViewById<EditText>(R.id.meaningNumberTxt).text.toString(),
                    findViewById<EditText>(R.id.meaningDescTxt).text.toString()
                    )
                    .enqueue(object : Callback<MeaningResponse> {
                        override fun onResponse(
                            call: Call<MeaningResponse>,
                            response: Response<MeaningResponse>
                        ) {
                            // A null body, such as on an HTTP error status, is sent to onFailure
                            // wrapped in HttpException, so the user sees a toast and the overlay
                            // is hidden.
                            val DataResponse = response.body() ?: return onFailure(call, HttpException(response))

                            // Status 1 is the only success case. set_timer is set to "off" first
                            // so the onPause caused by finish() does not schedule a session clear.
                            if(DataResponse?.data!!.status != null && DataResponse?.data!!.status == 1) {
                                set_timer = "off"

                                val intent = Intent(this@Meaning, MeaningResult::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

                                // The number and description go out under the keys MeaningResult reads.
                                intent.putExtra("ResultStr", DataResponse?.data!!.messages.toString())
                                // The fields are read again when the response arrives, so the
                                // extras carry the text as it is then, which may differ from what
                                // was sent.
                                intent.putExtra("ResultNumber", findViewById<EditText>(R.id.meaningNumberTxt).text.toString())
                                intent.putExtra("ResultDesc", findViewById<EditText>(R.id.meaningDescTxt).text.toString())

                                startActivity(intent)
                                finish()
                            } else if((DataResponse.data!!.status ?: return onFailure(call, HttpException(response))) < 0){
                                logOut()
                                Toast.makeText(this@Meaning, DataResponse.data!!.msg, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this@Meaning, DataResponse.data!!.msg, Toast.LENGTH_SHORT).show()
                            }

                            // Hides the overlay on every path that reaches here, including the
                            // success path after finish() has been called.
                            findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar).visibility = View.INVISIBLE
                        }

                        override fun onFailure(call: Call<MeaningResponse>, t: Throwable){
                            Toast.makeText(this@Meaning, t.message, Toast.LENGTH_SHORT).show()
                            findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar).visibility = View.INVISIBLE
                        }
                    })
            }

        })

        // Retrieve new data from previous activity
        val result_number = intent?.extras?.getString("ResultNumber").toString()
        val result_desc = intent?.extras?.getString("ResultDesc").toString()

        // Only a real value overwrites the field, so opening without extras leaves the layout's
        // defaults.
        if(result_number != "" && result_number != "null"){
            findViewById<EditText>(R.id.meaningNumberTxt).setText(result_number)
        }
        if(result_desc != "" && result_desc != "null"){
            findViewById<EditText>(R.id.meaningDescTxt).setText(result_desc)
        }


    }

    // BACK BUTTON - ACTION BAR
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * super is not called, so this activity is not finished here. Leaving depends on the Dashboard
     * intent, and CLEAR_TOP removes this screen only if Dashboard is already below it in the task.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    // LOGOUT FUNCTION
    internal fun logOut(){
        // The stored session is wiped before the redirect, so MainActivity starts with no user.
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    // LOGIN REDIRECT
    private fun loginRedirect(){
        // Set to "off" so the onPause caused by leaving does not schedule a second clear.
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }


    // CHECK LOGIN
    private fun checkLogin(){
        // Sends the stored token with the device details. The response handles both a rejected
        // session and an app version mismatch.
        findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar).visibility = View.VISIBLE

        // CHECK LOGIN - POST METHOD
        RetrofitClient.getInstance()
            .getApi()
            .checkLogin(
                SharedPrefManager.getInstance(this@Meaning).user.token,
                GlobalData().device,
                GlobalData().appversion,
                GlobalData().passkey
            )
            .enqueue(object : Callback<LoginCheckResponse> {
                override fun onResponse(
                    call: Call<LoginCheckResponse>,
                    response: Response<LoginCheckResponse>
                ) {
                    // As in the meaning call, a null body is handed to onFailure, which here only
                    // hides the overlay.
                    val DataResponse = response.body() ?: return onFailure(call, HttpException(response))

                    findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar).visibility = View.INVISIBLE

                    // A negative status means the server rejected the token, so the session is
                    // cleared and the user is sent to login.
                    if(DataResponse?.data!!.status!! < 0){
                        logOut()
                        Toast.makeText(this@Meaning, DataResponse.data!!.msg, Toast.LENGTH_LONG).show()
                    } else {
                        // UPGRADE APP
                        if(DataResponse.data!!.appversion != GlobalData().appversion){
                            set_timer = "off"
                            val intent = Intent(this@Meaning, Download::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("ResultDownloadUrl", DataResponse?.data!!.link)
                            intent.putExtra("ResultDownloadVersion", DataResponse?.data!!.appversion)

                            startActivity(intent)
                            finish()
                        }
                    }
                }

                // Failures are silent apart from hiding the overlay, so a network error leaves the
                // user on this screen.
                override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable){
                    findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar).visibility = View.INVISIBLE
                }
            })
    }

    override fun onResume() {
        super.onResume()

        // Only exceptions thrown synchronously in this block are ignored. The network callbacks
        // run later, outside it.
        try {
            // "on" means onPause scheduled a clear. Cancelling drops that pending task, and the
            // new Timer is needed for the next onPause.
            if(set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
            }

            // Runs on every resume, including the first one after onCreate.
            checkLogin()

            // A stored user id of "0" is treated as no logged-in user.
            if(SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                loginRedirect()
            }
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()

        // Example: the user presses Home, set_timer goes from "" to "on", and the task fires after
        // 60000 ms unless onResume cancels it first.
        if(set_timer != "off"){
            set_timer = "on"
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own background thread, not the UI thread.
                    SharedPrefManager.getInstance(this@Meaning).clear()
                }
            }, 60000) // 60 secs delay before AUTO LOGOUT action
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // A session clear that onPause has scheduled still runs; else the Timer's thread ends here.
        if (set_timer != "on") timer.cancel()
    }
}
