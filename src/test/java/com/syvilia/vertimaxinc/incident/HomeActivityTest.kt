/*
 * Robolectric tests of the home screen: its WebView loads a report form chosen by tab, its page
 * client shows progress and keeps links inside the WebView, tab two opens the end drawer whose
 * pick rotates the tabs, back steps through WebView history before leaving, and logout clears the
 * saved user. JUnit makes a new test instance per method, so the field initializers build a fresh
 * activity for every test. The only state shared with other screens is the "User" preference file.
 */
package com.syvilia.vertimaxinc.incident

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views and WebView
     * clients exist before any test body runs.
     */
    private val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private val webView = home.findViewById<WebView>(R.id.webView)

    /**
     * The `!!` makes a test fail at once if the tab layout has fewer tabs than asked for.
     */
    private fun tab(position: Int) = home.findViewById<TabLayout>(R.id.tabView).getTabAt(position)!!

    /**
     * The value stays percent-encoded, so a form typed "Incident Report" reads back as
     * "Incident%20Report"; if the URL has no "type=", substringAfter returns the whole URL.
     */
    private fun loadedType() = shadowOf(webView).lastLoadedUrl.substringAfter("type=")

    /**
     * Runs every main-looper task due within the next two seconds, so dialog dismissals and work
     * posted by button clicks have finished before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Draws frames while time passes: the host draws none, and the drawer slides in draw passes. */
    private fun slideDrawer() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Thirty rounds give the drawer 600 ms of clock; a 1x1 bitmap is enough because only the
        // draw pass matters, not the pixels.
        home.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun loadsTabZeroFormOnOpeningAndTabOneFormWhenPicked() {
        // Opening the screen alone loads tab zero's form, with no selection needed.
        assertEquals("Incident%20Report", loadedType())
        tab(1).select()
        assertEquals("Property%20Damage", loadedType())
    }

    @Test
    fun showsProgressWhileAPageLoadsAndKeepsLinksInTheWebView() {
        val client = shadowOf(webView).webViewClient
        val progress = home.findViewById<View>(R.id.progressWebView)
        // The client is called directly, as the WebView would call it, so no page is really
        // fetched.
        client.onPageStarted(webView, "https://reports.example/next", null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(webView, "https://reports.example/next")
        assertEquals(View.GONE, progress.visibility)

        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://reports.example/next")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the app handled the link itself by loading it into the same WebView, which
        // the next assert confirms.
        assertTrue(client.shouldOverrideUrlLoading(webView, link))
        assertEquals("https://reports.example/next", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun tabTwoOpensTheDrawerAndAPickRotatesTheTabsAndLoadsTheNewForm() {
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = home.findViewById<NavigationView>(R.id.navigationView).menu
        // Tab two is not a form but the trigger for the drawer.
        assertEquals("View More >", tab(2).text.toString())
        // Forms already shown on tabs zero and one are disabled in the menu, so they cannot be
        // picked a second time.
        assertFalse(menu.findItem(R.id.injury_illness).isEnabled)
        assertFalse(menu.findItem(R.id.property_damage).isEnabled)

        tab(2).select()
        slideDrawer()
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))

        // Fires the navigation view's selection listener just as a tap on that item would.
        menu.performIdentifierAction(R.id.hazard_report, 0)
        slideDrawer()
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
        // The picked form takes tab zero, injury or illness ends up on tab one, and property
        // damage, now on no tab, becomes pickable again while the two shown forms are disabled.
        assertEquals(home.getString(R.string.hazard_report), tab(0).text)
        assertEquals(home.getString(R.string.injury_or_illness), tab(1).text)
        assertFalse(menu.findItem(R.id.hazard_report).isEnabled)
        assertFalse(menu.findItem(R.id.injury_illness).isEnabled)
        assertTrue(menu.findItem(R.id.property_damage).isEnabled)
        // Selection moves to tab zero and its form loads, so the drawer tab is not left selected.
        assertEquals(0, home.findViewById<TabLayout>(R.id.tabView).selectedTabPosition)
        assertEquals("Hazard%20Report", loadedType())
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        // Two entries make canGoBack true, so the first back press has a page to return to.
        shadowOf(webView).pushEntryToHistory("https://reports.example/a")
        shadowOf(webView).pushEntryToHistory("https://reports.example/b")
        // The first press goes back one page instead of finishing; after it the history has no
        // earlier entry, so the second press finishes the activity.
        home.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(home.isFinishing)
        assertFalse(webView.canGoBack())
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun logoutAsksAndYesClearsTheUserAndOpensLogin() {
        // This is the same preference file that login writes the username to.
        val user = home.getSharedPreferences("User", Context.MODE_PRIVATE)
        user.edit().putString("username", "ann").commit()

        shadowOf(home).clickMenuItem(R.id.logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // "No" only closes the dialog and leaves the saved user untouched.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("ann", user.getString("username", ""))

        shadowOf(home).clickMenuItem(R.id.logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // "Yes" removes the key itself rather than blanking it, starts login, and finishes home so
        // back cannot return to it.
        assertFalse(user.contains("username"))
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertTrue(home.isFinishing)
    }
}
