/*
 * Robolectric tests of the login screen against a small HTTP login server on loopback: blank-field
 * errors, a correct password that saves the user and opens home, a posted form, a failure dialog,
 * and the toast shown when no server answers. The companion object starts one server for the whole
 * class and publishes its base URL through the "incident.login.url" system property before any
 * activity is built. The server's answer arrives asynchronously, so logins are driven through a
 * helper that polls while idling the main looper.
 */
package com.syvilia.vertimaxinc.incident

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.syvilia.vertimaxinc.incident.api.RestClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.LoginServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    companion object {
        /**
         * The one account both the first server and any restarted one accept.
         */
        private val accounts = mapOf("ann" to "secret")

        // RestClient keeps the first address it is given, so one server serves the whole class.
        private var server = LoginServer(0, accounts)

        init {
            // The companion init runs when the class is first loaded, before the first instance
            // builds an activity, so the property is set before RestClient first reads it; port 0
            // picks a free port, which is read back here.
            System.setProperty("incident.login.url", "http://127.0.0.1:${server.port()}/app/")
        }
    }

    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val button = login.findViewById<View>(R.id.btnLogin)

    /**
     * No error gives "", so tests compare against an empty string rather than null.
     */
    private fun error(layout: Int) = login.findViewById<TextInputLayout>(layout).error?.toString() ?: ""

    private fun type(field: Int, text: String) = login.findViewById<EditText>(field).setText(text)

    /**
     * Waits at most 10 s in 20 ms steps, idling the main looper each time so posted callbacks run;
     * on timeout it simply returns and the caller's asserts fail.
     */
    private fun logInAndWait(password: String, answered: () -> Boolean) {
        type(R.id.username, "ann")
        type(R.id.password, password)
        button.performClick()
        // The button hides right on the click, before any answer, so a second tap cannot send
        // another request.
        assertEquals(View.GONE, button.visibility)
        val until = System.currentTimeMillis() + 10_000
        while (!answered() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * An empty default means nothing was saved.
     */
    private fun savedUser() = login.getSharedPreferences("User", Context.MODE_PRIVATE).getString("username", "")

    @Test
    fun blankFieldsGetAnErrorThatTypingClears() {
        button.performClick()
        assertEquals("Username cannot be blank", error(R.id.usernameLayout))
        type(R.id.username, "ann")
        // Typing clears the error without another click.
        assertEquals("", error(R.id.usernameLayout))

        button.performClick()
        assertEquals("Password cannot be blank", error(R.id.passwordLayout))
        type(R.id.password, "s")
        assertEquals("", error(R.id.passwordLayout))
        // Failed validation never hides the button, unlike a request in flight.
        assertEquals(View.VISIBLE, button.visibility)
    }

    @Test
    fun theRightPasswordSavesTheUserAndOpensHome() {
        logInAndWait("secret") { login.isFinishing }
        assertEquals("ann", savedUser())
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test
    fun thePasswordGoesInThePostedFormNotTheUrl() {
        // request() builds the call without running it, so the form can be checked without any
        // server.
        val request = RestClient.getClient().userLogin("ann", "secret").request()
        assertEquals("POST", request.method())
        assertFalse(request.url().toString().contains("secret"))
    }

    @Test
    fun aWrongPasswordShowsUnableToLogin() {
        // The wait ends as soon as any dialog exists.
        logInAndWait("wrong") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Unable to login", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("", savedUser())
        assertFalse(login.isFinishing)
        assertEquals(View.VISIBLE, button.visibility)
    }

    @Test
    fun withNoServerTheToastShowsAndTheButtonComesBack() {
        // With the server stopped the connection fails, which drives the no-connection path.
        server.stop()
        try {
            logInAndWait("secret") { button.visibility == View.VISIBLE }
            assertEquals("Please check internet connection", ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, login.findViewById<View>(R.id.progressLogin).visibility)
            assertTrue(savedUser().isNullOrEmpty())
        } finally {
            // The restart reuses the port because RestClient keeps its first address; a server on
            // a new port would never be reached by later tests.
            server = LoginServer(server.port(), accounts)
        }
    }
}
