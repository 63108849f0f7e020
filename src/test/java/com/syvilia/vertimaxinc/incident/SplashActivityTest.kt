/*
 * Checks that the splash screen opens nothing for its first 2.5 s, opens something by 3 s, and
 * picks login when no username is saved and home when one is.
 */
package com.syvilia.vertimaxinc.incident

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun screenAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Each call builds a new splash, so the second one sees the username committed between the
        // two calls.
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun opensLoginWithNoSavedUserAndHomeWithOne() {
        assertEquals(LoginActivity::class.java.name, screenAfterSplash())
        RuntimeEnvironment.getApplication().getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("username", "ann").commit()
        assertEquals(HomeActivity::class.java.name, screenAfterSplash())
    }
}
