/*
 * Shows the splash layout for three seconds, then closes itself. It opens HomeActivity if
 * LoginActivity has saved a username in the "User" preferences, or LoginActivity otherwise. The
 * preference is read once in onCreate, before the delay starts.
 */
package com.syvilia.vertimaxinc.incident

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val splashTime = 3000L
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // A missing key returns the empty default, which also leads to the login screen.
        var username = getSharedPreferences("User", Context.MODE_PRIVATE).getString("username", "")

        handler.postDelayed(object : Runnable {
            override fun run() {
                var intent: Intent
                if (username.isNullOrEmpty()) {
                    intent = Intent(this@SplashActivity, LoginActivity::class.java)
                } else {
                    intent = Intent(this@SplashActivity, HomeActivity::class.java)
                }

                startActivity(intent)
                finish()
            }

        }, splashTime)
    }

    override fun onDestroy() {
        // Leaving before the delay ends must not start the next screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
