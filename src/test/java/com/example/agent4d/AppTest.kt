package com.example.agent4d

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.android.internal.telephony.ISms
import com.example.agent4d.api.RetrofitClient
import com.example.agent4d.models.BetDataResponse
import com.example.agent4d.storage.SharedPrefManager
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import retrofit2.Retrofit

/** Base of the app's tests: the server stand-in of stubs/ started once per JVM, a fresh session per test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetSession() {
        startStub()
        SharedPrefManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Robolectric has no "isms" service, which SmsManager.divideMessage asks for on SDK 35.
        ShadowServiceManager.addBinderService("isms", ISms::class.java,
            ReflectionHelpers.createDelegatingProxy(ISms::class.java, object { fun asBinder() = Binder() }))
    }

    /** Logs in through the app's own Api and stores the session as MainActivity does. */
    fun login(user: String = "agent01", password: String = "secret1") {
        val data = RetrofitClient.getInstance().api.userLogin(user, password, "android", GlobalData().passkey, GlobalData().appversion).execute().body()!!.data
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(data.data, data.token)
    }

    /** Places a bet through the app's Api for the logged-in user, in the form BuyTicket sends. */
    fun bet(account: String, company: String, vararg lines: String): BetDataResponse {
        val token = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).user.token
        val data = RetrofitClient.getInstance().api.buyTicket(token, "android", GlobalData().appversion, GlobalData().passkey,
            account, "D|#$company|" + lines.joinToString("|")).execute().body()!!.data
        assertEquals(data.msg, 1, data.status)
        return data
    }

    /** Switches the shadow Bluetooth adapter on, with a paired printer or with none. */
    fun pairPrinter(paired: Boolean = true) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(if (paired) setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")) else emptySet())
    }

    /** What BtPrint has written to the printer's socket so far. */
    fun printed(bt: BtPrint): String {
        val sink = shadowOf(bt.socket!!).outputStreamSink
        return String(ByteArray(sink.available()).also { sink.read(it) })
    }

    fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until every call of the app's Api has been answered and handled. */
    fun settle() {
        val dispatcher = (ReflectionHelpers.getField<Retrofit>(RetrofitClient.getInstance(), "retrofit").callFactory() as OkHttpClient).dispatcher()
        waitFor("replies") { dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the block with RetrofitClient pointed at the url, and at the stand-in again after it. */
    fun <T> withApi(url: String, block: () -> T): T {
        val instance = RetrofitClient::class.java.getDeclaredField("mInstance").apply { isAccessible = true }
        val stub = System.getProperty("agent4d.api.url")
        try {
            instance.set(null, null)
            System.setProperty("agent4d.api.url", url)
            return block()
        } finally {
            instance.set(null, null)
            System.setProperty("agent4d.api.url", stub)
        }
    }

    /** Runs the block against a server that answers HTTP 500 with no body, to the paths given or to all, and passes the rest to the stand-in. */
    fun <T> serverError(vararg paths: String, block: () -> T): T {
        val stub = System.getProperty("agent4d.api.url").trimEnd('/')
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            if (paths.isEmpty() || x.requestURI.path in paths) x.sendResponseHeaders(500, -1)
            else {
                val c = URL(stub + x.requestURI).openConnection() as HttpURLConnection
                c.doOutput = true
                c.setRequestProperty("Content-Type", x.requestHeaders.getFirst("Content-Type"))
                c.outputStream.use { x.requestBody.copyTo(it) }
                val body = c.inputStream.readBytes()
                x.sendResponseHeaders(c.responseCode, body.size.toLong())
                x.responseBody.write(body)
            }
            x.close()
        }
        server.start()
        try {
            return withApi("http://127.0.0.1:${server.address.port}/", block)
        } finally {
            server.stop(0)
        }
    }

    /** Asserts that the latest toast shows the HTTP 500 that serverError answers. */
    fun assertServerErrorToast(what: String = "toast") {
        val toast = ShadowToast.getTextOfLatestToast().orEmpty()
        assertTrue("$what: $toast", toast.startsWith("HTTP 500"))
    }

    /** Waits for the activity to start the next screen and returns that intent. */
    fun nextScreen(activity: Activity): Intent {
        var next: Intent? = null
        waitFor("next screen") { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** Starts the screen that the intent names, as Android would. */
    fun <T : Activity> follow(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    fun edit(activity: Activity, id: Int, s: String) = activity.findViewById<EditText>(id).setText(s)
    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    companion object {
        /** The stand-in's port comes from the build (agent4d.stub.port); RetrofitClient's setting points there. */
        fun startStub() {
            if (System.getProperty("agent4d.stub.started") != null) return
            val process = runStub(System.getProperty("agent4d.stub.port", "18080").toInt(), File("target/stub.log"))
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            System.setProperty("agent4d.stub.started", "1")
        }

        /** Runs the stand-in on the port, from the given seed file if any, and waits until it listens. */
        fun runStub(port: Int, log: File, vararg seed: String): Process {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "stubs/AgentServer.java", port.toString(), *seed)
                .redirectErrorStream(true).redirectOutput(log).start()
            val end = System.currentTimeMillis() + 60000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(process.isAlive && System.currentTimeMillis() < end) { "stub did not start: " + log.readText() }
                Thread.sleep(200)
            }
            return process
        }
    }
}
