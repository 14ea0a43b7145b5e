/*
 * Holds the request constants that activities read by constructing a new GlobalData at each use,
 * so they see these initial values. It also holds helpers that show or hide the password overlay
 * in a given activity's layout, with an animation and the soft keyboard.
 */
package com.example.agent4d

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.animation.Animation
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.agent4d.models.InboxListResponse

class GlobalData : Application() {
    var passkey: String = "YOUR_API_PASSKEY"
    var device: String = "android"
    /**
     * Compared with the version returned by checkLogin, and any mismatch sends the user to the
     * Download screen.
     */
    var appversion: String = "1.0.1.7"
    var listInboxDataResponse: List<InboxListResponse> = listOf()

    fun loadCloseModalPassword(
        activity: Activity,
        animHide: Animation?,
    ) {
        val keyinPassword = activity.findViewById<RelativeLayout>(R.id.keyinPassword)
        val keyinPasswordWrapper = activity.findViewById<RelativeLayout>(R.id.keyinPasswordWrapper)
        val keyinPasswordText = activity.findViewById<TextView>(R.id.keyinPasswordText)
        // The overlay is hidden and animated, the keyboard is closed through the wrapper's window
        // token, and the typed text is cleared so the next show starts empty.
        keyinPassword.visibility = View.GONE
        keyinPassword.startAnimation(animHide)

        val keyboard: EventKeyboard = EventKeyboard()
        keyboard.closeKeyboard(activity, keyinPasswordWrapper.windowToken)
        keyinPasswordText.setText("")
    }

    fun loadShowModalPassword(
        activity: Activity,
        animShow: Animation?,
    ) {
        val keyinPassword = activity.findViewById<RelativeLayout>(R.id.keyinPassword)
        val keyinPasswordText = activity.findViewById<TextView>(R.id.keyinPasswordText)

        keyinPassword.visibility = View.VISIBLE
        keyinPassword.startAnimation(animShow)

        // Focus is requested before the keyboard opens, so typing goes into the password field.
        keyinPasswordText.requestFocus()
        val keyboard: EventKeyboard = EventKeyboard()
        keyboard.openKeyboard(activity, keyinPasswordText)
    }

    var timer_interval: Int = 5000
}
