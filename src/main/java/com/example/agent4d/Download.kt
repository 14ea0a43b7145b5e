/*
 * Shows the version handed over by the dashboard and, when the button is tapped, opens the
 * handed-over link in whatever app handles ACTION_VIEW. Both values arrive as the
 * "ResultDownloadVersion" and "ResultDownloadUrl" extras. A second path queues the file with the
 * system DownloadManager into the public Downloads folder. That path runs from the
 * permission-result callback when the request code equals STORAGE_PERMISSION_CODE.
 */
package com.example.agent4d

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class Download : AppCompatActivity() {
    private val STORAGE_PERMISSION_CODE = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download)

        // Calling toString on a missing extra yields the text "null" rather than a null value, so
        // neither the title nor the URL is ever null.
        val appversion = intent?.extras?.getString("ResultDownloadVersion").toString()
        val downloadUrl = intent?.extras?.getString("ResultDownloadUrl").toString()

        findViewById<TextView>(R.id.downloadTitle).text = getResources().getString(R.string.download_download_version) + " " + appversion

        findViewById<Button>(R.id.buttonDownload).setOnClickListener {
            val openURL = Intent(Intent.ACTION_VIEW)
            // Uri.parse does not validate the text, and startActivity throws
            // ActivityNotFoundException if no installed app handles the Intent.
            openURL.data = Uri.parse(downloadUrl)
            startActivity(openURL)
        }
    }

    private fun startDownloading() {
        val downloadUrl = intent?.extras?.getString("ResultDownloadUrl").toString()
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setTitle("Download")
        request.setDescription(getResources().getString(R.string.download_application_is_downloading) + "...")
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The file name joins a fixed prefix with this app's own version from GlobalData, not the
        // newer version shown in the title.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "gdwin28-" + GlobalData().appversion + ".apk")

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_PERMISSION_CODE) {
            startDownloading()
        } else {
            // Shown for any request code other than STORAGE_PERMISSION_CODE.
            Toast.makeText(this, getResources().getString(R.string.download_permission_denied), Toast.LENGTH_LONG).show()
        }
    }
}
