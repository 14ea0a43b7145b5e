/*
 * Inflates the keypad layout into itself and routes every key's click to onClick, which edits text
 * through whatever InputConnection was last set. The host must call setInputConnection before taps
 * have any effect.
 */
package com.example.agent4d

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.LinearLayout

/**
 * BuyTicket's on-screen keypad: digits, '*', '#', Enter and Delete, typed into an InputConnection.
 */
class MyKeyboard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), View.OnClickListener {
    private var inputConnection: InputConnection? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.keyboard, this, true)
        // All fourteen keys share this listener; onClick tells them apart by view id.
        intArrayOf(
            R.id.keyboard_0, R.id.keyboard_1, R.id.keyboard_2, R.id.keyboard_3, R.id.keyboard_4,
            R.id.keyboard_5, R.id.keyboard_6, R.id.keyboard_7, R.id.keyboard_8, R.id.keyboard_9,
            R.id.keyboard_star, R.id.keyboard_hash, R.id.keyboard_enter, R.id.keyboard_delete
        ).forEach { findViewById<Button>(it).setOnClickListener(this) }
    }

    fun setInputConnection(ic: InputConnection) {
        inputConnection = ic
    }

    override fun onClick(v: View) {
        // Until setInputConnection is called, taps are ignored.
        val ic = inputConnection ?: return
        when (v.id) {
            // With nothing selected, one character before the cursor is removed; otherwise
            // committing "" replaces the selection.
            R.id.keyboard_delete ->
                if (TextUtils.isEmpty(ic.getSelectedText(0))) ic.deleteSurroundingText(1, 0) else ic.commitText("", 1)
            R.id.keyboard_enter -> ic.commitText("\n", 1)
            else -> ic.commitText((v as Button).text, 1)
        }
    }
}
