/*
 * Opens a Bluetooth socket to a bonded device off the main thread and writes print data to it.
 * socketConnect shows progress and disables the transaction button, runs connect on a new thread,
 * then posts to the main looper to restore the views, show the result text and pass the result map
 * to the callback. Both doPrint overloads write to the socket field that a successful connect
 * sets.
 */
package com.example.agent4d

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import java.io.IOException
import java.util.UUID

/**
 * Bluetooth ticket printer: connects to the paired printer over a serial (SPP) socket and writes
 * text, and ESC/POS QR codes, to it.
 */
class BtPrint(
    private val printSwitch: Switch,
    private val printLoading: ProgressBar,
    private val printInfo: TextView,
    private val transactionButton: Button
) {
    var socket: BluetoothSocket? = null

    fun socketConnect(callback: (HashMap<String, Any>) -> Unit) {
        printLoading.visibility = View.VISIBLE
        printInfo.text = "Connecting..."
        transactionButton.isEnabled = false
        Thread {
            val result = connect()
            Handler(Looper.getMainLooper()).post {
                printLoading.visibility = View.INVISIBLE
                printInfo.text = result["text"].toString()
                transactionButton.isEnabled = true
                callback(result)
            }
        }.start()
    }

    private fun connect(): HashMap<String, Any> {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return result(false, "No Bluetooth adapter")
        if (!adapter.isEnabled) return result(false, "Bluetooth is off")
        return try {
            val devices = adapter.bondedDevices.orEmpty()
            // The first bonded device whose name contains "print", in any case, is preferred; a
            // null name counts as empty, so with no match the first bonded device is used, and an
            // empty set gives the failure result.
            val device = devices.firstOrNull { it.name.orEmpty().contains("print", true) } ?: devices.firstOrNull()
                ?: return result(false, "No paired printer")
            socket?.close()
            val s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
            s.connect()
            // The field is set only after connect() returns, so a failed attempt never stores the
            // new socket.
            socket = s
            result(true, "Connected to ${device.name}")
        } catch (e: Exception) {
            result(false, "Connect failed: ${e.message}")
        }
    }

    /**
     * socketConnect shows the "text" entry in printInfo; the callback reads "success".
     */
    private fun result(success: Boolean, text: String) = hashMapOf<String, Any>("success" to success, "text" to text)

    fun doPrint(text: String) {
        doPrint(text, "")
    }

    fun doPrint(text: String, qrUrl: String) {
        try {
            // Before any connect this returns without writing.
            val out = socket?.outputStream ?: return
            out.write(text.toByteArray())
            if (qrUrl.isNotEmpty()) {
                val data = qrUrl.toByteArray()
                // The length goes out as two bytes, low first: a 20-byte URL gives n = 23, sent as
                // 23 and 0; a 300-byte URL gives n = 303, sent as 47 and 1.
                val n = data.size + 3
                out.write(byteArrayOf(0x1D, 0x28, 0x6B, (n % 256).toByte(), (n / 256).toByte(), 0x31, 0x50, 0x30))
                out.write(data)
                out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0A))
            }
            out.flush()
        } catch (e: IOException) {
            printInfo.text = e.message
        }
    }
}
