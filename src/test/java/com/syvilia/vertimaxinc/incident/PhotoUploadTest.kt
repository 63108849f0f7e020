/*
 * Robolectric tests of how the home screen answers a page's request for a file. When the page
 * asks, the activity first needs storage permission, then shows a chooser dialog with album and
 * camera options; the album starts ACTION_PICK, and the camera asks for CAMERA permission and then
 * starts a capture into a file handed over through a FileProvider. Every outcome, including
 * dismissing, cancelling and denial, comes back through the page's ValueCallback, which the tests
 * record in answers. Permission prompts get no real answer here, so tests grant on the shadow
 * application and call onRequestPermissionsResult themselves.
 */
package com.syvilia.vertimaxinc.incident

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoUploadTest {

    private val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private val webView = home.findViewById<WebView>(R.id.webView)

    /** What the page was handed, one entry per answer. */
    private val answers = mutableListOf<List<Uri>?>()

    /** The page's part: it asks for a file. */
    private fun pageAsksForAFile() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Each answer adds a list or null, so answers shows both how often the page was answered
        // and with what; listOf(null) means one answer carrying nothing.
        val callback = ValueCallback<Array<Uri>?> { answers.add(it?.toList()) }
        // Calls the chrome client the way the WebView would when the page asks for a file.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params)
    }

    private fun grant(vararg permissions: String) = shadowOf(home.application).grantPermissions(*permissions)

    /** The user grants the permissions of the last request; returns what was asked for. */
    private fun grantWhatWasAsked(): List<String> {
        // The last permission request the activity made, with its request code.
        val asked = shadowOf(home).lastRequestedPermission
        grant(*asked.requestedPermissions)
        // Granting makes later permission checks pass, and the explicit callback stands in for the
        // user's answer; one GRANTED entry covers the single permission each request here is shown
        // to ask for.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        return asked.requestedPermissions.toList()
    }

    /**
     * Gives null when no dialog has been shown in this test, which the storage test relies on.
     */
    private fun chooser() = ShadowDialog.getLatestDialog()

    /** The actions of the screens started for a result since the last call. */
    private fun started() = generateSequence { shadowOf(home).nextStartedActivityForResult }.map { it.intent.action }.toList()

    /**
     * The option is a view id inside the chooser dialog, such as the album or camera text.
     */
    private fun pick(option: Int) = chooser().findViewById<TextView>(option).performClick()

    @Test
    fun albumHandsThePickedImageToThePage() {
        // Holding storage already skips the permission request, so the chooser shows at once.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        pageAsksForAFile()
        assertTrue(chooser().isShowing)
        pick(R.id.text_album)

        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        val image = Uri.parse("content://media/external/images/media/7")
        // Passing the picker's own intent lets the activity match the result to its request.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        // Exactly one answer, holding the one picked image.
        assertEquals(listOf(listOf(image)), answers)
    }

    // FileProvider keeps its roots for the process while the host gives each test new storage,
    // so this is the one test that shoots.
    @Test
    fun cameraOnceGrantedShootsIntoANewImagesFileThroughTheProviderAndHandsItToThePage() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The package manager resolves no camera by default, so one is registered for the capture
        // intent.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(home.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        pageAsksForAFile()
        pick(R.id.text_camera)
        // Without CAMERA permission no capture starts before the request is answered.
        assertFalse(MediaStore.ACTION_IMAGE_CAPTURE in started())
        assertEquals(listOf(Manifest.permission.CAMERA), grantWhatWasAsked())

        val shot = shadowOf(home).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // EXTRA_OUTPUT is where the camera app is told to write the photo.
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        assertEquals("com.syvilia.vertimaxinc.incident.provider", output.authority)
        // The camera result carries no data; the photo lives in the file passed as EXTRA_OUTPUT.
        shadowOf(home).receiveResult(shot.intent, Activity.RESULT_OK, null)

        // The page gets a file: URI to that same file in the app's "Images" folder, not the
        // provider's content URI; the file exists although nothing wrote to it, so it is created
        // before the capture starts.
        val photo = answers.single()!!.single()
        assertEquals("file", photo.scheme)
        assertEquals(home.getExternalFilesDir("Images"), File(photo.path!!).parentFile)
        assertTrue(File(photo.path!!).exists())
        assertEquals(File(photo.path!!).name, output.lastPathSegment)
    }

    @Test
    fun dismissingOrCancellingHandsThePageNull() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        pageAsksForAFile()
        // Dismissing without a pick still answers the page, once the dismiss listener has run on
        // the looper.
        chooser().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null), answers)

        pageAsksForAFile()
        pick(R.id.text_album)
        // A cancelled album pick also hands the page null, adding a second entry.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), answers)
    }

    @Test
    fun grantingStorageOpensTheChooserThatAskedForIt() {
        pageAsksForAFile()
        // Without storage permission no chooser shows until the request is answered.
        assertNull(chooser())
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), grantWhatWasAsked())
        assertTrue(chooser().isShowing)
        // Granting only opens the chooser; the page is not answered until something is picked or
        // dismissed.
        assertTrue(answers.isEmpty())
    }

    @Test
    fun denyingStorageHandsThePageNull() {
        pageAsksForAFile()
        val asked = shadowOf(home).lastRequestedPermission
        // On denial no chooser shows, and the page gets null instead of waiting.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(chooser())
        assertEquals(listOf(null), answers)
    }
}
