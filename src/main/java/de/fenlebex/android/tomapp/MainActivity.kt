/*
 * Hosts the app's single-page web front end in a WebView and bridges it to native features.
 * onCreate requests permissions, fetches the messaging token, configures the WebView, loads the
 * bundled index.html, registers the lifecycle observer and checks for an in-app update. Deep-link
 * procedures from intents are pushed into the page through requestDeeplinkProcedure and resent
 * when the page logs "Store created.". TOMWebViewClient routes navigation to Custom Tabs or other
 * apps. TOMChromeClient handles popups and the file chooser, whose result returns through
 * onActivityResult. JavaScriptInterface, exposed as window.Android, offers scanning, downloads,
 * device info and leaving the app.
 */
package de.fenlebex.android.tomapp

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.anyShouldShowRationale
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import de.fenlebex.android.tomapp.databinding.ActivityMainBinding
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

/**
 * Request code used by the legacy openFileChooser overloads.
 */
const val FILECHOOSER_RESULTCODE = 1

/**
 * Request code for the chooser started in onShowFileChooser; onActivityResult matches it to answer
 * uploadMessage.
 */
const val REQUEST_SELECT_FILE = 100

/**
 * Request code for the immediate update flow; onActivityResult only logs a non-OK result for it.
 */
const val REQUEST_UPDATE = 200

class MainActivity : AppCompatActivity(), PermissionRequest.Listener, InstallStateUpdatedListener {
    private lateinit var binding: ActivityMainBinding
    /**
     * Pending callback from onShowFileChooser. It is answered and cleared in onActivityResult, or
     * answered with null if a new chooser opens first.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private var mUploadMessage: ValueCallback<Uri?>? = null
    /**
     * Holds the "file:" URI of the temp image the camera may write. onActivityResult reports it
     * only when no picked URIs came back and the result is OK.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * Set to the application context in onCreate. The popup client, androidId and downloadFile
     * read it, so it must be assigned before the page can call them.
     */
    var sContext: Context? = null
    var downloadID: Long = -1
    /**
     * Deep-link procedure name from the latest intent. It is cleared once the page answers
     * requestDeeplinkProcedure, so a non-null value tells onConsoleMessage a resend is still due.
     */
    var procedure: String? = null
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Filled asynchronously in onCreate; token() returns null until that task succeeds.
     */
    private var firebaseToken: String? = null
    /**
     * Lazy because binding is assigned only in onCreate, so the first access must come after
     * inflation.
     */
    private val lifecycleListener: LifecycleListener by lazy {
        LifecycleListener(binding.webView)
    }
    /**
     * CAMERA is always requested; POST_NOTIFICATIONS is added only on API 33 and up, where it is a
     * runtime permission.
     */
    private val request: PermissionRequest by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissionsBuilder(
                Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS
            ).build()
        else permissionsBuilder(
            Manifest.permission.CAMERA
        ).build()
    }

    /**
     * Identifier the page passed to scanBarcode or scanNFC. It is read and cleared when a scan
     * result arrives, so a second scan started before the first returns overwrites it.
     */
    private var callbackIdentifier: String? = null

    override fun onBackPressed() {
        // The result arrives as a JSON-encoded string. Only the literal false falls through to the
        // default back handling; any other value, such as "null" or "true", consumes the press.
        binding.webView.evaluateJavascript("TOMapp.controller.requestPreviousScreen()") {
            if (it == "false") {
                super.onBackPressed()
            }
        }
    }

    private fun setupLifecycleListener() {
        // Observes the whole process's lifecycle, not just this activity, so LifecycleListener's
        // events follow the app going to and from the background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleListener)
    }

    private fun checkForUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        // Registering makes onStateUpdate receive install progress for the lifetime of the
        // manager.
        appUpdateManager!!.registerListener(this)
        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                // This example applies an immediate update. To apply a flexible update
                // instead, pass in AppUpdateType.FLEXIBLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // The flow's outcome comes back to onActivityResult under REQUEST_UPDATE.
                appUpdateManager!!.startUpdateFlowForResult(
                    appUpdateInfo, AppUpdateType.IMMEDIATE, this, REQUEST_UPDATE
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // appUpdateManager stays null until checkForUpdate runs in onCreate. Checking on every
        // resume still offers the restart when a download finished while the app was away.
        appUpdateManager?.appUpdateInfo?.let {
            it.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate()
                }
            }
        }
    }

    /**
     * Listener callback registered in checkForUpdate; only the DOWNLOADED state is acted on.
     */
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate()
        }
    }

    private fun popupSnackbarForCompleteUpdate() {
        val snackbar = Snackbar.make(
            findViewById(R.id.activity_main_layout),
            "An update has just been downloaded.",
            Snackbar.LENGTH_INDEFINITE
        )
        // completeUpdate installs the downloaded update and restarts the app; the snackbar stays
        // until tapped because of LENGTH_INDEFINITE.
        snackbar.setAction("RESTART") { appUpdateManager?.completeUpdate() }
        snackbar.setActionTextColor(resources.getColor(R.color.colorAccent, null))
        snackbar.show()
    }

    private fun isPermissionGranted(permission: String) =
        ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED

    companion object {
        const val REQUEST_PERMISSION = 1
    }

    /**
     * Handles the results of the camera and notification permission request.
     *
     * @param result the result of both the camera and notification permissions.
     */
    override fun onPermissionsResult(result: List<PermissionStatus>) {
        // Branches are tested in order. A result with any permanently denied entry shows only that
        // dialog, even if others need a rationale, and mixed results that match none of the three
        // show nothing.
        when {
            result.anyPermanentlyDenied() -> showPermanentlyDeniedDialog(
                this,
                result
            )
            result.anyShouldShowRationale() -> showRationaleDialog(
                this,
                result,
                request
            )
            result.allGranted() -> showGrantedToast(
                this,
                result
            )
        }
    }

    /**
     * The activity's lifecycle method start.
     *
     * @param savedInstanceState as the previously saved [Bundle] instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // requestWindowFeature above must run before any content is set, so it precedes
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val myWebView = binding.webView
        // The listener is attached before send so onPermissionsResult receives the outcome.
        request.addListener(this)
        request.send()

        // Asynchronous: the page may call Android.token() before firebaseToken is filled. A failed
        // task leaves it null.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.e("newToken", "received a new token")
                firebaseToken = task.result
            }
        })

        // Assigned before the page loads because the JavaScript interface and popup client read
        // it.
        sContext = applicationContext

        val webSettings = myWebView.settings
        webSettings.setSupportZoom(false)
        webSettings.setSupportMultipleWindows(true)
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true;
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.blockNetworkLoads = false;
        // Fixed at 100 so the system font scale does not resize page text; the scale is handed to
        // the page as window.FONT_SCALE instead.
        webSettings.textZoom = 100;
        val fontScale = resources.configuration.fontScale

        // Ratio of the current density to the device's stable density, for example 480 / 420 ≈
        // 1.14 after the user enlarges display size, and 1.0 at the default.
        val displayScale = resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE.toFloat();
        // Exposed to page scripts as window.Android.
        myWebView.addJavascriptInterface(JavaScriptInterface(), "Android")
        // Appends a fixed marker to the default agent so requests from this WebView can be told
        // apart.
        webSettings.userAgentString = webSettings.userAgentString + " Android-TOMapp/1.0.0"

        WebView.setWebContentsDebuggingEnabled(true)

        myWebView.webChromeClient = TOMChromeClient()
        myWebView.webViewClient = TOMWebViewClient()
        // With splitting off, a multi-touch gesture goes to one child view only.
        myWebView.setMotionEventSplittingEnabled(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }

        // The observer is attached before the page loads. The update check comes after, so its
        // flow can cover the loaded UI.
        setupLifecycleListener()
        loadHtmlPage()

        checkForUpdate()

        if (intent != null) {
            Log.i("DeepLink", intent.toString())
            // With no extra, procedure is null, and procedure.toString() yields the text null,
            // which quote turns into the JS string "null".
            procedure = intent.getStringExtra("procedure")
            // This runs right after loading starts. The callback clears procedure, and until it
            // does, onConsoleMessage may resend it once the page logs "Store created.".
            myWebView.evaluateJavascript("window.TOMapp.controller.requestDeeplinkProcedure(" + JSONObject.quote(procedure.toString()) + ");") {
                Log.i("DeepLink", "received response " + it)
                procedure = null
            }
            // Logged before the callback runs, so it shows the value that is still pending.
            Log.i("DeepLink", "has procedure " + procedure)
        }

        // Sets globals in whatever document is current when the script runs.
        myWebView.evaluateJavascript("window.FONT_SCALE = " + fontScale, null)
        myWebView.evaluateJavascript("window.DISPLAY_SCALE = " + displayScale, null)
    }

    /**
     * Reached when MainActivity already exists, for example via the notification's
     * CLEAR_TOP|SINGLE_TOP intent. The procedure goes straight to the live page with the same
     * clear-on-answer rule.
     */
    override fun onNewIntent(intent: Intent?) {
        // leave handling to Javascript since the WebView will recognize its previous state
        super.onNewIntent(intent)
        // handle deep link
        if (intent != null) {
            Log.i("DeepLink:I", intent.toString())
            procedure = intent.getStringExtra("procedure")
            binding.webView.evaluateJavascript("window.TOMapp.controller.requestDeeplinkProcedure(" + JSONObject.quote(procedure.toString()) + ");") {
                Log.i("DeepLink:I", "received response " + it)
                procedure = null
            }
            Log.i("DeepLink:I", "has procedure " + procedure)
        }
    }

    /**
     * Returns the whole asset as one string, or null on IOException. Lines are joined with no
     * separator because readLine drops terminators, so the HTML reaches the WebView without
     * newlines.
     */
    private fun getHtmlFromAsset(): String? {
        val sb = StringBuilder()
        try {
            val inputStream = assets.open("dist/index.html") // Relative path
            val br = BufferedReader(InputStreamReader(inputStream))
            var line = br.readLine()
            while (line != null) {
                sb.append(line)
                line = br.readLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return sb.toString()
    }

    private fun loadHtmlPage() {
        val html = getHtmlFromAsset()
        if (html != null) {
            // The base URL makes the page's relative script and style paths resolve inside the
            // bundled dist folder.
            binding.webView.loadDataWithBaseURL(
                "file:///android_asset/dist/", html, "text/html", "UTF-8", null
            )
        } else {
            // A missing asset leaves the WebView empty and shows only this toast.
            Toast.makeText(this, R.string.no_such_page, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("MainActivity", "onActivityResult $requestCode and ${intent.extras}, $data")
        // An update result returns early, so the chooser handling below never runs for it.
        if (requestCode == REQUEST_UPDATE) {
            if (resultCode != RESULT_OK) {
                Log.i(
                    "MainActivity",
                    "Update flow failed! Result code: $resultCode"
                )
            }
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        else if (requestCode == REQUEST_SELECT_FILE) {
            // Returns without calling super when no chooser callback is pending.
            if (uploadMessage == null) return
            val results: Array<Uri>? =
                if (mCameraPhotoPath != null && resultCode == RESULT_OK) {
                    Log.i("MainActivity", "onActivityResult using mCameraPhotoPath $mCameraPhotoPath")
                    arrayOf(Uri.parse(mCameraPhotoPath))
                } else {
                    Log.i("MainActivity", "onActivityResult posting result with $data")
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        data
                    )
                }
            // Multi-select results arrive in clipData. The array is sized to its item count, and
            // slots whose item has no URI stay null.
            val imgResults = arrayOfNulls<Uri>(data?.clipData?.itemCount ?: 0)
            for (i in 0 until (data?.clipData?.itemCount ?: 0)) {
                Log.i("MainActivity", "onActivityResult posting result with ${data?.clipData?.getItemAt(i)?.uri}")
                data?.clipData?.getItemAt(i)?.uri?.let {
                    imgResults[i] = it
                }
            }
            var additionalResults: Array<Uri>? = null
            data?.data?.let {
                // A single picked URI arrives in data.data and is used only on RESULT_OK.
                if (resultCode == RESULT_OK) additionalResults = arrayOf(it)
            }
            Log.i("MainActivity", "onActivityResult data check  $data == null && data.data ${data?.clipData} == null || resultCode ${resultCode}!= Activity.RESULT_OK")
            Log.i("MainActivity", "onActivityResult results are ${results.toString()} and result is ${imgResults.size}")
            // Precedence: clipData URIs first, then the single data URI, then results. For
            // example, one gallery pick with OK gives data.data even though mCameraPhotoPath is
            // set. A camera shot that returns no data gives the camera path, and a cancel gives
            // null.
            if (imgResults.isEmpty()) {
                Log.i("MainActivity", "onActivityResult posting result with null")
                uploadMessage?.onReceiveValue(additionalResults ?: results)
            }
            else {
                Log.i("MainActivity", "onActivityResult posting result with not null")
                // The cast lets any null slots from clipData reach the callback unchanged.
                @Suppress("UNCHECKED_CAST")
                uploadMessage?.onReceiveValue(imgResults as Array<Uri>)
            }
            // Both are reset so the next chooser starts with no pending callback or camera path.
            uploadMessage = null
            mCameraPhotoPath = null

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Takes over every navigation the page attempts and never lets this WebView load it.
     */
    private inner class TOMWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // The request is assumed non-null; the URL string is handed to the String overload so
            // both entry points share one path.
            val url = request!!.url.toString()
            Log.i("TOMWebViewClient", url)
            return shouldOverrideUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            Log.i("TOMWebViewClient::dep", url)
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                // Only the prefix is tested. For example, "mailto:a@b" uses ACTION_SENDTO,
                // "tel:123" is switched to ACTION_DIAL, and any other non-http scheme uses
                // ACTION_VIEW.
                var action = if (url.startsWith("mailto")) Intent.ACTION_SENDTO else Intent.ACTION_VIEW;
                action = if (url.startsWith("tel")) Intent.ACTION_DIAL else action
                val intent = Intent(action)
                intent.data = Uri.parse(url)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // If no app handles the scheme, the tap is only logged and the page stays put.
                    Log.e("TOMWebViewClient::dep", e.toString())
                }
            }
            else {
                val builder = CustomTabsIntent.Builder()
                val customTabsIntent = builder.build()
                // Launched from the activity itself, so unlike the popup client no NEW_TASK flag
                // is added.
                customTabsIntent.launchUrl(this@MainActivity, Uri.parse(url))
            }
            // Always true, so link taps never replace the bundled page.
            return true
        }
    }

    /**
     * Internal class that handles chrome-related requests, dialogs and events.
     */
    inner class TOMChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // The page's console message "Store created." triggers a resend of a deep link that is
            // still pending.
            if (consoleMessage.message() == "Store created." && procedure != null) {
                Log.i("DeepLink", "store ready, requesting " + procedure)
                // procedure is read again when the 2500 ms delay expires. If the earlier call's
                // answer cleared it by then, the text "null" is sent.
                Handler(Looper.getMainLooper()).postDelayed({
                    binding.webView.evaluateJavascript("window.TOMapp.controller.requestDeeplinkProcedure(" + JSONObject.quote(procedure.toString()) + ");") {
                        Log.i("DeepLink", "delayed received response " + it)
                        procedure = null
                    }
                }, 2500)

            }
            return super.onConsoleMessage(consoleMessage)
        }

        // For Android < 3.0
        fun openFileChooser(uploadMsg: ValueCallback<Uri?>) {
            Log.i("TOMChromeClient", "openFileChooser generic")
            // Keeps the callback in mUploadMessage and opens a chooser for any type with
            // multi-select.
            mUploadMessage = uploadMsg
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            i.type = "*/*"
            this@MainActivity.startActivityForResult(
                Intent.createChooser(i, "Image Browser"),
                FILECHOOSER_RESULTCODE
            )
        }

        lateinit var currentPhotoPath: String

        @Throws(IOException::class)
        private fun createImageFile(): File {
            // Create an image file name
            val imageFileName = "image_"
            val storageDir =
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // createTempFile inserts a random part between prefix and suffix, so each call makes a
            // new file in the app's Pictures dir, or the default temp dir when that dir is null.
            val imageFile = File.createTempFile(imageFileName, ".jpg", storageDir)
            currentPhotoPath = imageFile.absolutePath
            return imageFile
        }

        fun openFileChooser(uploadMsg: ValueCallback<*>, acceptType: String) {
            Log.i("TOMChromeClient", "openFileChooser 3.0+")
            // Forwards to the single-argument overload, ignoring acceptType.
            @Suppress("UNCHECKED_CAST")
            openFileChooser(uploadMsg as ValueCallback<Uri?>)
        }

        @Suppress("VIRTUAL_MEMBER_HIDDEN")
        fun openFileChooser(
            uploadMsg: ValueCallback<Uri?>, acceptType: String,
            capture: String
        ) { // For Android 4.1+
            Log.i("TOMChromeClient", "openFileChooser 4.1+")
            // Forwards to the single-argument overload, ignoring acceptType and capture.
            openFileChooser(uploadMsg)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {

            Log.i("TOMChromeClient", "onShowFileChooser")
            // A still-pending callback is answered with null, as a cancel, before the new one
            // replaces it.
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }
            uploadMessage = filePathCallback


            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // Create the File where the photo should go
            var photoFile: File? = null
            // A creation failure is swallowed. The camera entry is still offered, but without
            // EXTRA_OUTPUT and without setting mCameraPhotoPath.
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created

            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app. The camera gets
                // this content URI, while the page is later given the file: form kept in
                // mCameraPhotoPath.
                val photoUri: Uri = FileProvider.getUriForFile(
                    this@MainActivity,
                    "de.fenlebex.android.tomapp",
                    photoFile
                )
                mCameraPhotoPath = "file:" + photoFile.absolutePath
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                Log.i("MainActivity", "put extra $photoUri")
            }

            // Builds the content picker from the page's accept parameters and forces multi-select
            // on; fileChooserParams is assumed non-null.
            val contentSelectionIntent = fileChooserParams!!.createIntent()
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

            // The camera is offered as an extra entry beside the content picker in one chooser.
            val intentArray = arrayOf<Parcelable>(takePictureIntent)

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Datei auswählen")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

            // True promises WebView that uploadMessage will be answered in onActivityResult. When
            // no chooser can start, the callback is dropped and false is returned.
            return try {
                this@MainActivity.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                true
            } catch (e: ActivityNotFoundException) {
                uploadMessage = null
                Toast.makeText(applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG)
                    .show()
                false
            }
        }

        /**
         * Handles window.open and target=_blank popups, enabled by setSupportMultipleWindows and
         * javaScriptCanOpenWindowsAutomatically.
         */
        override fun onCreateWindow(
            webview: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            Log.i("onCreateWindow", webview.toString())
            // Earlier popup WebViews are removed first, so hidden children do not pile up under
            // the main view.
            webview.removeAllViews()

            val newWebView = WebView(
                this@MainActivity
            )
            // The hidden child never shows content; its client forwards the popup's first URL to a
            // Custom Tab.
            newWebView.webViewClient = CreateWindowWebViewClient(this@MainActivity)
            newWebView.visibility = View.INVISIBLE

            webview.addView(newWebView)

            // The engine attaches the popup to whatever WebView is placed in the transport;
            // sendToTarget completes the handoff.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()

            return true
        }

    }

    /**
     * Javascript interface class used to make methods available to
     * the HTML5 part of the TOM project.
     */
    private inner class JavaScriptInterface {
        /**
         * registerForActivityResult must run before the activity is STARTED. This holds because
         * the interface object is constructed in onCreate.
         */
        private val scanLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(
            ScanContract()
        ) { result: ScanIntentResult ->
            if (result.contents == null && result.originalIntent != null) {
                if (result.originalIntent!!.hasExtra(Intents.Scan.MISSING_CAMERA_PERMISSION)) {
                    Log.d("MainActivity", "Cancelled scan due to missing camera permission")
                    Toast.makeText(
                        this@MainActivity,
                        "Cancelled due to missing camera permission",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            else if (result.contents != null && result.originalIntent != null) {
                Log.d("MainActivity", "Scanned " + result.contents)
                // The boolean extra NFC_RESULT on the returned intent picks the type tag; when it
                // is absent, the tag is barcode.
                val hasNFCData = result.originalIntent!!.getBooleanExtra("NFC_RESULT", false)
                Log.i("MainActivity", "has nfcData " + hasNFCData)
                val identifier = this@MainActivity.callbackIdentifier
                this@MainActivity.callbackIdentifier = null
                Log.i("MainActivity", "Scanned " + result.contents + ", posting to " + identifier + " as " + if (hasNFCData) "nfc" else "barcode")
                binding.webView.evaluateJavascript(
                    "window.onMessageReceive('" + identifier + "', null, " + JSONObject.quote(result.contents.trim()) + ", '" + (if (hasNFCData) "nfc" else "barcode") + "');",
                    null
                )
            }
        }

        @JavascriptInterface
        fun token(): String? {
            // Returns null until the messaging token task in onCreate has succeeded.
            return firebaseToken
        }
        
        @JavascriptInterface
        fun fontScale(): Float {
            return resources.configuration.fontScale
        }

        @JavascriptInterface
        fun zoomScale(): Float {
            // Same formula as window.DISPLAY_SCALE but recomputed on each call, so it follows
            // later display-size changes.
            return resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE.toFloat();
        }

        @JavascriptInterface
        fun androidId(): String? {
            // Returns the device's ANDROID_ID setting through the stored application context.
            return Settings.Secure.getString(
                sContext?.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }

        @JavascriptInterface
        fun nfcSupported(): Boolean {
            // A null default adapter means the device has no NFC hardware.
            return NfcAdapter.getDefaultAdapter(this@MainActivity) != null
        }

        @JavascriptInterface
        fun nfcEnabled(): Boolean {
            // False both when there is no adapter and when NFC is switched off.
            return NfcAdapter.getDefaultAdapter(this@MainActivity)?.isEnabled == true
        }

        @JavascriptInterface
        fun scanBarcode(identifier: String) {
            Log.i("MainActivity", "scanBarcode with " + identifier)
            val options = ScanOptions()
            options.setCaptureActivity(CaptureActivity::class.java)
            options.addExtra("scanType", "barcode")
            options.setBeepEnabled(false)
            callbackIdentifier = identifier
            scanLauncher.launch(options)
        }

        @JavascriptInterface
        fun scanNFC(identifier: String) {
            Log.i("MainActivity", "scanNFC with " + identifier)
            val options = ScanOptions()
            options.setCaptureActivity(CaptureActivity::class.java)
            options.addExtra("scanType", "nfc")
            options.setBeepEnabled(false)
            callbackIdentifier = identifier
            scanLauncher.launch(options)
        }

        @JavascriptInterface
        fun downloadFile(url: String, token: String?) {
            Log.i("downloadFile", url)
            // set request headers
            val request = DownloadManager.Request(
                Uri.parse(
                    url
                )
            )

            // A null token is sent as the text "Bearer null". The WebView's cookies for the URL
            // are copied so the download shares the page's session.
            request.addRequestHeader("Authorization", "Bearer $token")
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            request.setDescription("Downloading file...")
            val fileName =
                URLUtil.guessFileName(url, null, null)
            request.setTitle(fileName)
            // Visibility of the download Progress Notification
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Destination of the File to Download
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            val dm =
                sContext!!.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The download id returned by enqueue is discarded.
            dm.enqueue(request)
        }

        @JavascriptInterface
        fun leaveApp() {
            Log.i("MainActivity", "Pause app in response to the onBackPressed procedure request")
            // Interface methods are called off the main thread, so the call is posted to the UI
            // thread. The task moves behind others without finishing the activity.
            runOnUiThread {
                moveTaskToBack(true);
            }
        }
    }

}
