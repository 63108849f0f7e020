/*
 * Collects a username and password, rejects blank fields, and sends them through RestImpl, which
 * reports back on a private EventBus owned by this activity. The activity registers on that bus
 * only when a login is attempted and unregisters in onDestroy. The two onEvent overloads then
 * receive either an HttpError or the raw response text. A response with the success marker saves
 * the username to the "User" preferences, which SplashActivity reads to skip this screen, and
 * opens HomeActivity. Any other response restores the button and shows an error dialog.
 */
package com.syvilia.vertimaxinc.incident

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.syvilia.vertimaxinc.incident.api.RestImpl
import com.syvilia.vertimaxinc.incident.api.entity.HttpError

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {
    // A private bus rather than the default one, so only events posted by the RestImpl created in
    // login reach this activity's onEvent methods.
    private var eventBus: EventBus = EventBus()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        username.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Any keystroke clears a blank-field error set by the login button, so the message
            // disappears as soon as the user starts correcting the field.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!usernameLayout.error.isNullOrEmpty()) {
                    usernameLayout.error = ""
                }
            }

        })

        password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Same clearing rule as for the username field.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!passwordLayout.error.isNullOrEmpty()) {
                    passwordLayout.error = ""
                }
            }

        })

        btnLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The username is checked first, so when both fields are empty only its error
                // shows, and each check returns before any request is sent.
                if(username.text!!.isEmpty()) {
                    usernameLayout.error = "Username cannot be blank"
                    usernameLayout.requestFocus()
                    return
                }

                if(password.text!!.isEmpty()) {
                    passwordLayout.error = "Password cannot be blank"
                    passwordLayout.requestFocus()
                    return
                }

                // Hiding the button while the progress indicator shows blocks a second tap until
                // one of the onEvent callbacks restores it.
                btnLogin.visibility = View.GONE
                progressLogin.visibility = View.VISIBLE

                login(username.text.toString(), password.text.toString())
            }
        })
    }

    private fun login(uname: String, pwd: String) {
        // The check lets the user retry, because EventBus throws if the same subscriber registers
        // twice.
        if (!eventBus.isRegistered(this))
            eventBus.register(this)

        // Each attempt creates a new RestImpl, but all of them share the API cached in RestClient.
        var login: RestImpl = RestImpl(eventBus)
        login.userLogin(uname, pwd)
    }

    // EventBus callback for a failed login request
    fun onEvent(error: HttpError) {
        btnLogin.visibility = View.VISIBLE
        progressLogin.visibility = View.GONE
        // Both a connection failure and a non-2xx status arrive here, and both show the same
        // message.
        Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show()
    }

    // EventBus callback with the server's response body
    fun onEvent(msg: String) {
        // Success is judged by a substring of the body text, not by HTTP status, so any successful
        // body containing the marker anywhere counts.
        if (msg.contains("Login Success")) {
            progressLogin.visibility = View.GONE
            // SplashActivity routes straight to HomeActivity whenever this stored value is
            // non-empty.
            getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("username", username.text.toString()).apply()

            val intent = Intent(this, HomeActivity::class.java)
            // Finishing this activity right after starting HomeActivity removes the login screen,
            // so Back does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        } else {
            btnLogin.visibility = View.VISIBLE
            progressLogin.visibility = View.GONE
            AlertDialog.Builder(this).setTitle("Unable to login")
                    .setMessage("Username and password are incorrect.")
                    .setPositiveButton("Try Again", { dialog, _ -> dialog.dismiss() }).show()
        }
    }

    override fun onDestroy() {
        // Registration only happens after the first attempt, hence the guard; unregistering stops
        // the bus from holding a destroyed activity.
        if (eventBus.isRegistered(this))
            eventBus.unregister(this)
        super.onDestroy()
    }
}
