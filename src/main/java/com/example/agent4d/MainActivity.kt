/*
 * Drives a login screen. On creation it applies a saved language, pre-fills the stored username
 * and wires the login button; on every resume it asks the server to check the stored token and app
 * version. A button press validates the email and password fields, then sends them with device,
 * passkey and app version values from GlobalData through RetrofitClient. Both network calls run
 * asynchronously and share one progress overlay, shown before each request and hidden in their
 * callbacks. A successful login stores the user and token through SharedPrefManager and opens the
 * dashboard as a new task, while a version mismatch opens the download screen the same way.
 */
package com.example.agent4d

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.LoginCheckResponse
import com.example.agent4d.models.LoginResponse
import com.example.agent4d.storage.SharedPrefManager

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class MainActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Reads the saved language and reapplies it, which also writes the same preference back.
        this.loadLocale()

        val sharedPref: SharedPrefManager? = SharedPrefManager.getInstance(this)

        // Calling toString on a null username yields the text "null", so that value and "0" are
        // both treated as no saved user and leave the field empty.
        var username: String =
            sharedPref!!.getUser()!!.username.toString()
        if ((username == "null") || (username == "0"))
            username = ""
        findViewById<EditText>(R.id.editTextEmail).setText(username)

        // The activity itself is the click listener, and onClick routes by view id.
        findViewById<Button>(R.id.buttonLogin).setOnClickListener(this)

        val actionbar = supportActionBar!!
        actionbar.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorWhite)))
    }


    /**
     * Replaces the default locale and the base context's configuration with the given language
     * code. It then saves the code under My_Lang in the private Setting preferences so loadLocale
     * finds it later; apply writes in the background.
     */
    private fun setLocale(lang: String) {

        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )
        val editor =
            getSharedPreferences("Setting", MODE_PRIVATE).edit()
        editor.putString("My_Lang", lang)
        editor.apply()
    }

    // load language saved in shared preferences
    private fun loadLocale() {
        // With nothing saved, the code "in" is used, so a first launch always sets that language.
        val language = getSharedPreferences("Setting", MODE_PRIVATE)
            .getString("My_Lang", "in")
        if (language != null)
            setLocale(language)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Checks run in order and stop at the first failure, putting the error and focus on the
     * offending field; the request is sent only when all of them pass.
     */
    private fun userLogin() {
        val email: String = findViewById<EditText>(R.id.editTextEmail).text.toString().trim()
        val password: String = findViewById<EditText>(R.id.editTextPassword).text.toString().trim()

        //validating inputs
        if (email.isEmpty()) {
            findViewById<EditText>(R.id.editTextEmail).setError(resources.getString(R.string.alert_email_is_required))
            findViewById<EditText>(R.id.editTextEmail).requestFocus()
            return
        }
        if (password.isEmpty()) {
            findViewById<EditText>(R.id.editTextPassword).error =
                resources.getString(R.string.alert_password_required)
            findViewById<EditText>(R.id.editTextPassword).requestFocus()
            return
        }
        // Length is counted after trimming, so " abcde " has 5 characters and is rejected, while
        // "abcdef" passes.
        if (password.length < 6) {
            findViewById<EditText>(R.id.editTextPassword).error =
                resources.getString(R.string.alert_password_should_be_atleast_6_character_long)
            findViewById<EditText>(R.id.editTextPassword).requestFocus()
            return
        }

        // The overlay stays visible until one of the callbacks below hides it.
        findViewById<RelativeLayout>(R.id.mainWrapperProgressBar).visibility = View.VISIBLE
        val retrofitClient = RetrofitClient.getInstance()
        val call: Call<LoginResponse> = retrofitClient
            .getApi()
            .userLogin(
                email,
                password,
                GlobalData().device,
                GlobalData().passkey,
                GlobalData().appversion
            )

        // enqueue returns at once; Retrofit runs these callbacks later on the main thread, which
        // is why they can touch views directly.
        call.enqueue(object : Callback<LoginResponse?> {
            override fun onResponse(
                call: Call<LoginResponse?>,
                response: Response<LoginResponse?>
            ) {
                val loginResponse = response.body()
                findViewById<RelativeLayout>(R.id.mainWrapperProgressBar).visibility = View.INVISIBLE

                // Only a body whose data has status 1 counts as success; a missing body, missing
                // data or any other status falls through to the error toast.
                if (loginResponse?.data != null && loginResponse.data!!.status == 1) {
                    SharedPrefManager.getInstance(applicationContext)
                        .saveUser(loginResponse.data!!.data, loginResponse.data!!.token)

                    val intent = Intent(this@MainActivity, Dashboard::class.java)
                    // Clearing the task removes this screen, so pressing Back on the dashboard
                    // does not return to login.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    this@MainActivity.startActivity(intent)
                } else {
                    // The toast shows the server's msg, which is null when the body or its data is
                    // missing.
                    Toast.makeText(
                        this@MainActivity,
                        loginResponse?.data?.msg,
                        Toast.LENGTH_LONG
                    ).show()
                    findViewById<EditText>(R.id.editTextPassword).requestFocus()
                }
            }

            override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.mainWrapperProgressBar).visibility = View.INVISIBLE
                // Network and conversion failures show the throwable's message.
                Toast.makeText(this@MainActivity, t.message, Toast.LENGTH_LONG)
                    .show()
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonLogin -> {
                userLogin()
            }
        }
    }

    /**
     * Sends the token saved by an earlier login, together with the device, app version and passkey
     * values.
     */
    private fun checkLogin() {

        findViewById<RelativeLayout>(R.id.mainWrapperProgressBar).visibility = View.VISIBLE

        Log.d("Status", "Checking login")
        val retrofitClient = RetrofitClient.getInstance()

        val call: Call<LoginCheckResponse> = retrofitClient
            .getApi()
            .checkLogin(
                SharedPrefManager.getInstance(this@MainActivity)!!.getUser().token,
                GlobalData().device,GlobalData().appversion,GlobalData().passkey
            )

        call.enqueue(object : Callback<LoginCheckResponse?> {
            override fun onResponse(
                call: Call<LoginCheckResponse?>,
                response: Response<LoginCheckResponse?>
            ) {
                // A response without a body is passed to onFailure as an HttpException, so the
                // overlay is still hidden.
                val dataResponse = response.body() ?: return onFailure(call, HttpException(response))
                findViewById<RelativeLayout>(R.id.mainWrapperProgressBar).visibility = View.INVISIBLE

                // a different app version on the server sends the user to the download screen
                if(dataResponse?.data?.appversion != GlobalData().appversion) {
                    val intent = Intent(this@MainActivity, Download::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // The Download screen receives the server's link and version as extras under
                    // these keys.
                    intent.putExtra("ResultDownloadUrl", dataResponse?.data?.link)
                    intent.putExtra("ResultDownloadVersion", dataResponse?.data?.appversion)
                    this@MainActivity.startActivity(intent)
                    // finish closes this activity. When the versions match, none of this block
                    // runs and the login form stays open.
                    finish()
                }
            }

            // Failures only hide the overlay; no message is shown.
            override fun onFailure(call: Call<LoginCheckResponse?>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.mainWrapperProgressBar).visibility = View.INVISIBLE
            }

        })
    }

    /**
     * Runs the check on every resume, including the first one after onCreate and each later return
     * to this screen.
     */
    override fun onResume() {
        super.onResume()
        try{
            this.checkLogin()
        }catch (e: Exception){

        }

    }
}
