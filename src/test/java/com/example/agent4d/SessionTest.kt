package com.example.agent4d

import android.widget.EditText
import com.example.agent4d.storage.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SessionTest : AppTest() {
    @Test
    fun loginOpensDashboardAndSavesTheUser() {
        val main = start(MainActivity::class.java)
        main.findViewById<EditText>(R.id.editTextEmail).setText("agent01")
        main.findViewById<EditText>(R.id.editTextPassword).setText("secret1")
        click(main, R.id.buttonLogin)
        assertEquals(Dashboard::class.java.name, nextScreen(main).component!!.className)
        assertEquals("agent01", SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).user.username)
    }
}
