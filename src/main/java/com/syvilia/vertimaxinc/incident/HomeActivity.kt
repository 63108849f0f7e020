/*
 * Hosts a set of report forms in a WebView, picked through a three-tab TabLayout and an end-side
 * drawer menu. The first two tabs show form titles and load the matching page; the third opens the
 * drawer. Choosing a drawer item moves titles between the tabs and the drawer, disabling the items
 * now in the tabs and enabling the one that left them. File uploads requested by the page go
 * through a custom dialog for album or camera, with runtime permission checks. The result reaches
 * the page through a stored callback in onActivityResult. Logout clears the saved user preferences
 * and returns to the login screen.
 */
package com.syvilia.vertimaxinc.incident

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_home.*
import java.io.File
import java.io.IOException

class HomeActivity : AppCompatActivity() {

    /**
     * Distinct request codes, so onRequestPermissionsResult and onActivityResult can tell the
     * storage, camera, album and capture flows apart.
     */
    companion object {
        private const val PERMISSION_REQUEST_STORAGE = 1
        private const val PERMISSION_REQUEST_CAMERA = 2
        private const val REQUEST_CODE_ALBUM = 3
        private const val REQUEST_CODE_CAMERA = 4
    }

    /**
     * Title of the drawer item just chosen; setTabItem stores it and setSideMenuEnableDisable
     * disables the drawer item with that title.
     */
    var latestMenuDisable: String = ""
    /**
     * Title that was in tab 0 before a swap; it moves to tab 1, so its drawer item stays disabled.
     */
    var previousMenuDisable: String = ""
    /**
     * Title that was in tab 1 before a swap; it drops off the tabs, so its drawer item is enabled
     * again.
     */
    var hideMenuEnable: String = ""

    /**
     * Pending file-chooser answer for the page. The paths that end a pick hand it results or null
     * and then clear it, so a later request starts fresh.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Path of the temp file given to the camera, with a "file:" prefix; the capture result is
     * built from this path, not from the returned Intent.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * Built on first use in showChooserDialog and reused afterwards, so its listeners are set only
     * once.
     */
    private var dialog: Dialog? = null
    /**
     * True means a dismissal counts as a cancel and answers the page with null. The album and
     * camera clicks set it to false before dismissing, so the callback survives into the started
     * activity. The dismiss listener sets it back to true.
     */
    private var resetCallback: Boolean = true

    /**
     * The WebView is set up before the tabs because setUpTabView selects tab 0, which already
     * loads a page and needs the clients in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setUpWebView()
        setUpTabView()
        setUpDrawerListener()
        setUpNavigationListener()

        // Closing the drawer selects tab 0. When tab 0 is already selected this fires
        // onTabReselected, which reloads it, and this is how a title placed there by setTabItem
        // gets loaded. It also moves selection off tab 2, so tapping tab 2 again fires
        // onTabSelected and reopens the drawer.
        drawer_layout.addDrawerListener(
                object : DrawerLayout.DrawerListener {
                    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                        /* no-op */
                    }

                    override fun onDrawerOpened(drawerView: View) {
                        /* no-op */
                    }

                    override fun onDrawerClosed(drawerView: View) {
                        tabView!!.getTabAt(0)!!.select()
                    }

                    override fun onDrawerStateChanged(newState: Int) {
                        /* no-op */
                    }
                })

        // Tab 2 gets a custom TextView and underlined text; its title matches no form string, so
        // loadWebView ignores it and the tab only opens the drawer.
        val tabItemView = LayoutInflater.from(this).inflate(R.layout.tab_item, null) as TextView
        tabView!!.getTabAt(2)!!.setCustomView(tabItemView)
        tabView!!.getTabAt(2)!!.setText(Html.fromHtml("<u>" + "View More >" + "</u>"))
    }

    /**
     * Sets drawer menu navigation listener
     */
    private fun setUpNavigationListener() {
        val menu = navigationView.menu
        val injuryMenuItem = menu.findItem(R.id.injury_illness)
        val propertyDamageMenuItem = menu.findItem(R.id.property_damage)
        // These two items start disabled. After that, an item is enabled again only when
        // setSideMenuEnableDisable finds its title leaving tab 1.
        disableMenuItem(injuryMenuItem)
        disableMenuItem(propertyDamageMenuItem)
        // Each listed id goes through setTabItem; any other id only closes the drawer. Returning
        // true marks the item as handled.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.security_incident -> setTabItem(menu, R.id.security_incident)
                R.id.emp_cont_monitor -> setTabItem(menu, R.id.emp_cont_monitor)
                R.id.safety_harness -> setTabItem(menu, R.id.safety_harness)
                R.id.safety_bag -> setTabItem(menu, R.id.safety_bag)
                R.id.roofers_kit -> setTabItem(menu, R.id.roofers_kit)
                R.id.hazard_report -> setTabItem(menu, R.id.hazard_report)
                R.id.non_conformance -> setTabItem(menu, R.id.non_conformance)
                R.id.injury_illness -> setTabItem(menu, R.id.injury_illness)
                R.id.property_damage -> setTabItem(menu, R.id.property_damage)
            }
            drawer_layout.closeDrawer(GravityCompat.END)
            true
        }
    }

    /**
     * Sets TabItem of TabLayout
     */
    private fun setTabItem(menu: Menu, menuItemId: Int) {
        // Example: tabs read [A, B] and the user picks C. The fields become latest=C, previous=A,
        // hide=B. C and A are disabled, B is enabled, and the tabs become [C, A]. The three titles
        // must be read before the setText calls below overwrite the tab texts. The page for C
        // loads once the drawer closes and tab 0 is selected.
        val item = menu.findItem(menuItemId)
        latestMenuDisable = item!!.title.toString()
        previousMenuDisable = tabView!!.getTabAt(0)!!.text.toString()
        hideMenuEnable = tabView!!.getTabAt(1)!!.text.toString()
        setSideMenuEnableDisable(menu)
        tabView!!.getTabAt(1)!!.setText(tabView!!.getTabAt(0)!!.text)
        tabView!!.getTabAt(0)!!.setText(item.title)
    }

    /**
     * Enable disable side menu item based on tab item
     */
    private fun setSideMenuEnableDisable(menu: Menu) {
        // Items are matched by their displayed title, so menu titles must be unique and equal to
        // the tab texts. Each chain acts on the first match only; a title that matches nothing
        // changes nothing. findItem with !! throws if the menu lacks any of these ids.
        val securityIncidentMenu = menu.findItem(R.id.security_incident)
        val employeeSubContractorMenu = menu.findItem(R.id.emp_cont_monitor)
        val safetyHarnessCheckListMenu = menu.findItem(R.id.safety_harness)
        val safetyBagCheckListMenu = menu.findItem(R.id.safety_bag)
        val roofersKitMenu = menu.findItem(R.id.roofers_kit)
        val hazardReportMenu = menu.findItem(R.id.hazard_report)
        val nonConformanceMenu = menu.findItem(R.id.non_conformance)
        val injuryMenuItem = menu.findItem(R.id.injury_illness)
        val propertyDamageMenuItem = menu.findItem(R.id.property_damage)

        if (latestMenuDisable == securityIncidentMenu!!.title.toString()) {
            disableMenuItem(securityIncidentMenu)
        } else if (latestMenuDisable == employeeSubContractorMenu!!.title.toString()) {
            disableMenuItem(employeeSubContractorMenu)
        } else if (latestMenuDisable == safetyHarnessCheckListMenu!!.title.toString()) {
            disableMenuItem(safetyHarnessCheckListMenu)
        } else if (latestMenuDisable == safetyBagCheckListMenu!!.title.toString()) {
            disableMenuItem(safetyBagCheckListMenu)
        } else if (latestMenuDisable == roofersKitMenu!!.title.toString()) {
            disableMenuItem(roofersKitMenu)
        } else if (latestMenuDisable == hazardReportMenu!!.title.toString()) {
            disableMenuItem(hazardReportMenu)
        } else if (latestMenuDisable == nonConformanceMenu!!.title.toString()) {
            disableMenuItem(nonConformanceMenu)
        } else if (latestMenuDisable == injuryMenuItem!!.title.toString()) {
            disableMenuItem(injuryMenuItem)
        } else if (latestMenuDisable == propertyDamageMenuItem!!.title.toString()) {
            disableMenuItem(propertyDamageMenuItem)
        }

        // The title pushed from tab 0 to tab 1 is still shown in a tab, so its item stays
        // disabled.
        if (previousMenuDisable == securityIncidentMenu!!.title.toString()) {
            disableMenuItem(securityIncidentMenu)
        } else if (previousMenuDisable == employeeSubContractorMenu!!.title.toString()) {
            disableMenuItem(employeeSubContractorMenu)
        } else if (previousMenuDisable == safetyHarnessCheckListMenu!!.title.toString()) {
            disableMenuItem(safetyHarnessCheckListMenu)
        } else if (previousMenuDisable == safetyBagCheckListMenu!!.title.toString()) {
            disableMenuItem(safetyBagCheckListMenu)
        } else if (previousMenuDisable == roofersKitMenu!!.title.toString()) {
            disableMenuItem(roofersKitMenu)
        } else if (previousMenuDisable == hazardReportMenu!!.title.toString()) {
            disableMenuItem(hazardReportMenu)
        } else if (previousMenuDisable == nonConformanceMenu!!.title.toString()) {
            disableMenuItem(nonConformanceMenu)
        } else if (previousMenuDisable == injuryMenuItem!!.title.toString()) {
            disableMenuItem(injuryMenuItem)
        } else if (previousMenuDisable == propertyDamageMenuItem!!.title.toString()) {
            disableMenuItem(propertyDamageMenuItem)
        }

        // Enabling runs last; the title that fell out of tab 1 becomes selectable in the drawer
        // again.
        if (hideMenuEnable == securityIncidentMenu!!.title.toString()) {
            enableMenuItem(securityIncidentMenu)
        } else if (hideMenuEnable == employeeSubContractorMenu!!.title.toString()) {
            enableMenuItem(employeeSubContractorMenu)
        } else if (hideMenuEnable == safetyHarnessCheckListMenu!!.title.toString()) {
            enableMenuItem(safetyHarnessCheckListMenu)
        } else if (hideMenuEnable == safetyBagCheckListMenu!!.title.toString()) {
            enableMenuItem(safetyBagCheckListMenu)
        } else if (hideMenuEnable == roofersKitMenu!!.title.toString()) {
            enableMenuItem(roofersKitMenu)
        } else if (hideMenuEnable == hazardReportMenu!!.title.toString()) {
            enableMenuItem(hazardReportMenu)
        } else if (hideMenuEnable == nonConformanceMenu!!.title.toString()) {
            enableMenuItem(nonConformanceMenu)
        } else if (hideMenuEnable == injuryMenuItem!!.title.toString()) {
            enableMenuItem(injuryMenuItem)
        } else if (hideMenuEnable == propertyDamageMenuItem!!.title.toString()) {
            enableMenuItem(propertyDamageMenuItem)
        }
    }

    /**
     * Disable Menu Item
     */
    private fun disableMenuItem(menuItem: MenuItem) {
        val spanText = SpannableString("")
        spanText.setSpan(TextAppearanceSpan(this, R.style.DisableColor), 0, spanText.length, 0)
        // A disabled item can't be tapped, so the navigation listener never gets it and a title
        // can't end up in both tabs.
        menuItem.isEnabled = false
    }

    /**
     * Enable Menu Item
     */
    private fun enableMenuItem(menuItem: MenuItem) {
        val spanText = SpannableString("")
        spanText.setSpan(TextAppearanceSpan(this, R.style.EnableColor), 0, spanText.length, 0)
        menuItem.isEnabled = true
    }

    private fun setUpDrawerListener() {
    }

    /**
     * Sets up TabView listeners and selects the first tab
     */
    private fun setUpTabView() {
        val userInfo = getSharedPreferences("User", Activity.MODE_PRIVATE)
        val employeeName = userInfo.getString("username", "")
        // Reselection is handled like selection, so tapping the current tab reloads its form, and
        // reselecting tab 0 after the drawer closes loads a newly set title.
        tabView!!.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab) {
                        when (tab.position) {
                            0 -> {
                                loadWebView(tab.text.toString())
                            }
                            1 -> {
                                loadWebView(tab.text.toString())
                            }
                            2 -> {
                                drawer_layout.openDrawer(GravityCompat.END)
                            }
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                        /* no-op */
                    }

                    override fun onTabSelected(tab: TabLayout.Tab) {
                        when (tab.position) {
                            0 -> {
                                loadWebView(tab.text.toString())
                            }
                            1 -> {
                                loadWebView(tab.text.toString())
                            }
                            2 -> {
                                drawer_layout.openDrawer(GravityCompat.END)
                            }
                        }
                    }
                })
        // Triggers the first page load from tab 0's starting text.
        tabView!!.getTabAt(0)!!.select()
    }

    /**
     * Load Web view based on the selected tab text
     */
    private fun loadWebView(tabItem: String) {
        // Compares the tab text with string resources; text that matches none, such as the tab 2
        // label, loads nothing. Drawer titles reach this only through the tabs, so they must equal
        // these strings. Each branch loads the same page with a different type query value.
        when (tabItem) {
            this.getString(R.string.injury_or_illness) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Incident%20Report")
            }
            this.getString(R.string.property_damage) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Property%20Damage")
            }
            this.getString(R.string.security_incident) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Security%20Incident")
            }
            this.getString(R.string.emp_cont_monitoring) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Employee/Subcontractor%20Monitoring")
            }
            this.getString(R.string.safety_harness) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Safety%20Harness%20Checklist")
            }
            this.getString(R.string.safety_bag) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Safety%20Bag%20Checklist")
            }
            this.getString(R.string.roof_kit_insp) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Roofers%20Kit%20Inspection")
            }
            this.getString(R.string.hazard_report) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Hazard%20Report")
            }
            this.getString(R.string.non_conformance) -> {
                webView.loadUrl("https://reports.example/portal/trainingqualapp.php?key=YOUR_API_KEY&emailpp=1&type=Non-Conformance%20Report")
            }
        }
    }

    /**
     * Sets WebView with some configuration
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setUpWebView() {
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // JavaScript and file access are enabled for the form pages.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.settings.allowFileAccess = true

        webView.isScrollbarFadingEnabled = false
        // Progress is shown while a page loads and hidden once it finishes.
        webView.webViewClient =
                object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        progressWebView.visibility = View.VISIBLE
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        progressWebView.visibility = View.GONE
                    }

                    // Every link is loaded in this same WebView and true is returned, so
                    // navigation stays inside the app instead of opening another app.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        view.loadUrl(request.url.toString())
                        return true
                    }
                }

        webView.webChromeClient = object : WebChromeClient() {
            // A request still pending is answered with null before the new one is stored, so the
            // older one does not wait forever. Returning true tells the WebView the app will
            // deliver the answer through the stored callback.
            override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {
                if (mFilePathCallback != null) {
                    mFilePathCallback!!.onReceiveValue(null)
                    mFilePathCallback = null
                }
                mFilePathCallback = filePathCallback
                showChooserDialog()
                return true
            }
        }
    }

    private fun showChooserDialog() {
        // If permission is missing, the check below requests it and returns false; the dialog is
        // shown later from onRequestPermissionsResult.
        if (isStoragePermissionGranted()) {
            if (dialog == null) {
                dialog = Dialog(this@HomeActivity)
                dialog!!.setTitle(R.string.file_chooser)
                dialog!!.setContentView(R.layout.dialog_chooser_layout)
                val window = dialog!!.window
                if (window != null) {
                    window.setLayout(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                // Dismissing by back or outside touch answers the page with null; album and camera
                // clicks skip this because they set resetCallback to false first.
                dialog!!.setOnDismissListener {
                    if (resetCallback) {
                        if (mFilePathCallback != null) {
                            mFilePathCallback!!.onReceiveValue(null)
                            mFilePathCallback = null
                        }
                    }
                    resetCallback = true
                }
                // Picks an image from external media; the chosen URI comes back in
                // onActivityResult under REQUEST_CODE_ALBUM.
                dialog!!.findViewById<TextView>(R.id.text_album).setOnClickListener {
                    resetCallback = false
                    dialog!!.dismiss()
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                    startActivityForResult(
                            intent,
                            REQUEST_CODE_ALBUM
                    )
                }
                // The camera flow runs its own permission check and starts the capture with
                // REQUEST_CODE_CAMERA.
                dialog!!.findViewById<TextView>(R.id.text_camera).setOnClickListener {
                    resetCallback = false
                    dialog!!.dismiss()
                    openCamera()
                }
            }
            dialog!!.show()
        }
    }

    private fun openCamera() {
        if (isCameraPermissionGranted()) {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // If no app handles image capture, nothing starts.
            if (cameraIntent.resolveActivity(this@HomeActivity.packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    // No camera opens, so the page's request is answered with null here.
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                        mFilePathCallback = null
                    }
                }

                if (photoFile != null) {
                    // The camera gets a content URI from FileProvider. Its authority, the package
                    // name plus ".provider", must match a provider declared for the app. The plain
                    // file path is kept for the result.
                    mCameraPhotoPath = "file:" + photoFile.absolutePath
                    cameraIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", photoFile)
                    )
                    startActivityForResult(
                            cameraIntent,
                            REQUEST_CODE_CAMERA
                    )
                }
            }
        }
    }

    /**
     * File.createTempFile adds random characters between prefix and suffix, giving names like
     * JPEG_<millis>_<random>.jpg that stay unique within the same millisecond. If
     * getExternalFilesDir returns null, createTempFile falls back to the default temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = System.currentTimeMillis()
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir("Images")
        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
        )
    }

    /**
     * results stays null on a cancel or when data is missing, and null tells the page the pick was
     * cancelled. The callback is answered and cleared for any request code that reaches here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var results: Array<Uri>? = null

        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_ALBUM) {
                if (data != null) {
                    // For the album flow, the picked image's URI arrives as the Intent's data
                    // string.
                    val dataString = data.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                        Log.d("CustomChooserActivity", dataString)
                    }
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                // The capture writes to the file passed as EXTRA_OUTPUT, so the stored path is
                // used as the result.
                if (mCameraPhotoPath != null) {
                    results = arrayOf(Uri.parse(mCameraPhotoPath!!))
                    Log.d("CustomChooserActivity", mCameraPhotoPath ?: "")
                }
            }
        }
        if (mFilePathCallback != null) {
            mFilePathCallback!!.onReceiveValue(results)
        }
        mFilePathCallback = null
    }

    /**
     * Back steps through the WebView's history first and leaves the activity only when there is
     * none.
     */
    override fun onBackPressed() {
        if (webView.canGoBack())
            webView.goBack()
        else
            super.onBackPressed()
    }

    /**
     * Below API 23 permissions are granted at install, so the answer is true. Otherwise it returns
     * true only when the permission is already held. If not, it starts a request and returns
     * false, and the caller resumes from onRequestPermissionsResult.
     */
    private fun isStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST_STORAGE
                )
            }
        } else {
            return true
        }
        return false
    }

    /**
     * Same pattern as the storage check, for CAMERA; a grant resumes openCamera from
     * onRequestPermissionsResult.
     */
    private fun isCameraPermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        PERMISSION_REQUEST_CAMERA
                )
            }
        } else {
            return true
        }
        return false
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for a single permission, so only the first result is checked. On a
        // denial nothing is reopened and the page's request is answered with null.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant resumes whichever flow the permission request interrupted.
            if (requestCode == PERMISSION_REQUEST_STORAGE) {
                showChooserDialog()
            } else if (requestCode == PERMISSION_REQUEST_CAMERA) {
                openCamera()
            }
        } else if (mFilePathCallback != null) {
            mFilePathCallback!!.onReceiveValue(null)
            mFilePathCallback = null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        // Inflates the menu that holds the logout item.
        inflater.inflate(R.menu.home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.logout -> {
                // Logout needs confirmation; "No" only closes the dialog.
                AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Do you want to logout?")
                    .setPositiveButton("Yes") { _, _ ->
                        performLogout()
                    }
                    .setNegativeButton("No") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Performs logout of the application
     */
    private fun performLogout() {
        // Clears the whole "User" preferences file, the same one setUpTabView reads the username
        // from.
        val userPrefs = getSharedPreferences("User", Activity.MODE_PRIVATE)
        userPrefs.edit().clear().apply()

        // CLEAR_TOP removes activities above an existing LoginActivity in the task, and finish
        // removes this activity, so Back does not return here.
        val goToLogin = Intent(this, LoginActivity::class.java)
        goToLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        goToLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(goToLogin)
        finish()
    }
}
