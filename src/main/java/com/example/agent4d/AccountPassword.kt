/*
 * Lets a signed-in user change their password, then handles session expiry while the screen is in
 * the background. savePassword checks that both fields are filled in and sends the stored token,
 * device data, language and both passwords through the API. On success it shows a tinted toast and
 * restarts Dashboard in a cleared task. onPause, onResume and onDestroy share set_timer and timer:
 * pausing schedules a session clear one minute later, while resuming cancels it and runs
 * checkLogin. Each deliberate navigation away sets set_timer to "off" first, so the pause it
 * causes schedules no clear.
 */
package com.example.agent4d

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.models.RegisterResponse
import com.example.agent4d.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class AccountPassword : AppCompatActivity() {
    /**
     * Each getter calls findViewById on every access, so each use looks the view up again and
     * works only after setContentView in onCreate.
     */
    private val passwordButton get() = findViewById<View>(R.id.passwordButton)
    private val passwordOldPassword get() = findViewById<TextView>(R.id.passwordOldPassword)
    private val passwordNewsPassword get() = findViewById<TextView>(R.id.passwordNewsPassword)
    private val passwordLayoutProgressBar get() = findViewById<View>(R.id.passwordLayoutProgressBar)


    //Logout
    var timer: Timer = Timer()
    /**
     * Takes the values "" (idle), "on" (onPause has scheduled a clear) or "off" (the screen is
     * leaving on purpose).
     */
    var set_timer: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_password)

        //Top Bar
        supportActionBar!!.title = resources.getString(R.string.topbar_change_password)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //Button
        passwordButton.setOnClickListener { savePassword() }

        //Open Keyboard
        passwordOldPassword.requestFocus()
        EventKeyboard().openKeyboard(this, passwordOldPassword);

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does not call super, so Back opens a fresh Dashboard task rather than only finishing this
     * screen.
     */
    override fun onBackPressed() {
        set_timer = "off"
        val intent = Intent(this, Dashboard::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    //Save Password
    fun savePassword() {
        // Both values are trimmed, so a field of only spaces counts as empty and outer spaces are
        // never sent.
        var old_password = passwordOldPassword.text.toString().trim()
        var news_password = passwordNewsPassword.text.toString().trim()
        // Only the first empty field gets an error, and the method returns before the progress bar
        // or any request.
        if (old_password.length == 0) {
            passwordOldPassword.error = resources.getString(R.string.alert_old_password_required)
            passwordOldPassword.requestFocus()
            return
        }
        if (news_password.length == 0) {
            passwordNewsPassword.error = resources.getString(R.string.alert_new_password_required)
            passwordNewsPassword.requestFocus()
            return
        }
        passwordLayoutProgressBar.visibility = View.VISIBLE
        // The language comes from the "Setting" preferences and falls back to "en" when "My_Lang"
        // was never stored.
        val call = RetrofitClient.getInstance().api.changePassword(SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion,
            GlobalData().passkey, getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en"), old_password, news_password)
        call.enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                val dataResponse = response.body()
                passwordLayoutProgressBar.visibility = View.GONE

                // Success needs a body whose status is exactly 1, while a missing body or any
                // other status, such as 0 or -1, takes the else branch.
                if (dataResponse != null && dataResponse.data?.status == 1) {
                    //Alert Message Success
                    set_timer = "off"
                    val toast = Toast.makeText(this@AccountPassword, dataResponse.data?.msg, Toast.LENGTH_LONG)
                    // toast.view can be null, and then both tinting steps are skipped and the
                    // toast keeps its default look.
                    val toastView = toast.view
                    if (toastView != null) {
                        val background = toastView.background
                        if (background != null) {
                            background.setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)
                        }
                    }
                    if (toastView != null) {
                        val text = toastView.findViewById<TextView>(android.R.id.message)
                        if (text != null) {
                            text.setTextColor(resources.getColor(R.color.colorWhite))
                        }
                    }
                    toast.show()
                    val intent = Intent(this@AccountPassword, Dashboard::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } else {
                    Toast.makeText(this@AccountPassword, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                }

            }

            // Network or parsing failures show the exception's message and hide the progress bar,
            // and the typed passwords stay in the fields.
            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                Toast.makeText(this@AccountPassword, t.message, Toast.LENGTH_LONG).show()
                passwordLayoutProgressBar.visibility = View.GONE
            }
        })
    }

    /** Logout **/
    private fun logout() {
        // Clears the stored user before the redirect, so MainActivity starts with no session.
        SharedPrefManager.getInstance(this).clear()
        loginRedirect()
    }

    /** Log In Redirect**/
    private fun loginRedirect() {
        set_timer = "off"
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /** Check Login **/
    private fun checkLogin() {
        passwordLayoutProgressBar.visibility = View.VISIBLE
        val call = RetrofitClient.getInstance().api.checkLogin(
            SharedPrefManager.getInstance(this).user.token, GlobalData().device, GlobalData().appversion,
            GlobalData().passkey
        )
        call.enqueue(object : Callback<LoginCheckResponse> {
            override fun onResponse(call: Call<LoginCheckResponse>, response: Response<LoginCheckResponse>) {
                val dataResponse = response.body()
                passwordLayoutProgressBar.visibility = View.INVISIBLE

                // If the body, data or status is null, the Elvis operator returns early through
                // onFailure with an HttpException built from the response, and that path only
                // hides the progress bar. A negative status logs out.
                if ((dataResponse?.data?.status ?: return onFailure(call, HttpException(response))) < 0) {
                    logout()
                    Toast.makeText(this@AccountPassword, dataResponse?.data?.msg, Toast.LENGTH_LONG).show()
                } else {
                    // Any mismatch, including a null server version, opens Download with its link
                    // and version and finishes this screen. For example, a local "1.2" against a
                    // server "1.3" takes this path.
                    if (dataResponse?.data?.appversion != GlobalData().appversion) {
                        set_timer = "off"
                        val intent = Intent(this@AccountPassword, Download::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                        intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                        startActivity(intent)
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<LoginCheckResponse>, t: Throwable) {
                passwordLayoutProgressBar.visibility = View.INVISIBLE
            }
        })
    }

    /** Timer **/
    override fun onResume() {
        super.onResume()
        try {
            // A return before the clear has run cancels it. A cancelled Timer cannot schedule
            // again, so a new one is made for the next pause.
            if (set_timer == "on") {
                timer.cancel()
                timer = Timer()
                set_timer = ""
                checkLogin()
            }
            // A stored user id of 0, such as after the scheduled clear has run, sends the user to
            // login.
            if (SharedPrefManager.getInstance(this).user.id.toString() == "0") {
                loginRedirect()
            }
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Clear the session if the app stays in the background for a minute
        if (set_timer != "off") {
            set_timer = "on"
            // The task runs on the Timer's own background thread 60000 ms, which is 60 seconds,
            // after the pause.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    SharedPrefManager.getInstance(this@AccountPassword).clear()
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
