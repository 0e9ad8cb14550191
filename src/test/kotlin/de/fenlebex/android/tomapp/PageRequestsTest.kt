/*
 * Robolectric tests for the ways the page reaches outside the WebView: file inputs, links, new
 * windows and downloads. Each test starts the app and drives the chrome client, the view client or
 * the JavaScript interface the way the WebView would. It then checks the intent that was started
 * or the download that was enqueued. FileInput and request are minimal fakes of what the WebView
 * passes in. Turning on checkActivities near the end of two tests makes unresolvable intents fail,
 * which exercises the failure paths.
 */
package de.fenlebex.android.tomapp

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageRequestsTest {
    /**
     * A multi-select input that accepts any type and asks for no capture.
     */
    private class FileInput : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * A main-frame GET with a user gesture and no headers, as a tapped link produces.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun fileInputOffersCameraAndPickerAndHandsTheFilesToThePage() {
        val activity = startApp().get()
        val chosen = mutableListOf<List<Uri>?>()
        // Records every delivery, with a cancel recorded as null, so chosen.last() always shows
        // the latest outcome.
        val callback = ValueCallback<Array<Uri>> { chosen += it?.toList() }
        fun choose(): Intent {
            // Returning true tells the WebView that the callback will be answered later.
            assertTrue(activity.page.webChromeClient.onShowFileChooser(activity.webView, callback, FileInput()))
            val started = shadowOf(activity).nextStartedActivityForResult
            // REQUEST_SELECT_FILE is the code that routes the chooser's result back to the pending
            // callback.
            assertEquals(REQUEST_SELECT_FILE, started.requestCode)
            return started.intent
        }
        val chooser = choose()
        // The chooser wraps a multi-select picker and offers exactly one camera intent as an
        // initial choice.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        assertEquals("de.fenlebex.android.tomapp", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)

        val first = Uri.parse("content://media/external/images/1")
        val second = Uri.parse("content://media/external/images/2")
        // Multi-select pickers return the files as ClipData items, and both are expected to reach
        // the page in order.
        val picked = ClipData.newRawUri("", first)
        picked.addItem(ClipData.Item(second))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = picked })
        assertEquals(listOf(first, second), chosen.last())

        // A successful result with no data means the camera path was taken. The page receives a
        // file URI for the photo under the app's external Pictures folder.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, null)
        val photo = chosen.last()!!.single()
        assertEquals("file", photo.scheme)
        assertTrue(photo.path!!.startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path))
        // A cancel hands null to the callback.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(chosen.last())

        shadowOf(activity.application).checkActivities(true)
        // Once unresolved intents fail, the chooser cannot be opened. The chrome client must
        // return false and show a toast.
        assertFalse(activity.page.webChromeClient.onShowFileChooser(activity.webView, callback, FileInput()))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksOpenInCustomTabsOrTheirAppsAndNewWindowsInCustomTabs() {
        val activity = startApp().get()
        // Drops the intents started during launch so that open reads only the intent for its own
        // link.
        shadowOf(activity).clearNextStartedActivities()
        fun open(url: String): Intent {
            assertTrue(activity.page.webViewClient.shouldOverrideUrlLoading(activity.webView, request(url)))
            return shadowOf(activity).nextStartedActivity
        }
        // Web links open in a custom tab, which the session extra shows.
        val tab = open("https://tom.example/help")
        assertEquals("https://tom.example/help", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // mailto and tel links go to their apps through SENDTO and DIAL.
        assertEquals(Intent.ACTION_SENDTO, open("mailto:support@tom.example").action)
        assertEquals(Intent.ACTION_DIAL, open("tel:+4930123456").action)
        val transport = activity.webView.WebViewTransport()
        // onCreateWindow must accept the request and hand a new WebView back through the
        // transport. That window stays invisible, and the first page it starts opens in a custom
        // tab instead.
        assertTrue(activity.page.webChromeClient.onCreateWindow(activity.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val window = transport.webView
        assertEquals(View.INVISIBLE, window.visibility)
        shadowOf(window).webViewClient.onPageStarted(window, "https://tom.example/report", null)
        val report = shadowOf(activity).nextStartedActivity
        assertEquals("https://tom.example/report", report.dataString)
        assertTrue(report.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        shadowOf(activity.application).checkActivities(true)
        // A scheme no app handles still counts as handled. The ActivityNotFoundException is
        // expected in the log.
        assertTrue(activity.page.webViewClient.shouldOverrideUrlLoading(activity.webView, request("tomapp-unknown:x")))
        assertTrue(ShadowLog.getLogsForTag("TOMWebViewClient::dep").any { it.msg.contains("ActivityNotFoundException") })
    }

    @Test
    fun downloadFileEnqueuesAnAuthorizedRequestIntoDownloads() {
        val activity = startApp().get()
        val url = "https://tom.example/files/report.pdf"
        // The session cookie must be carried over from CookieManager into the download request.
        CookieManager.getInstance().setCookie(url, "session=42")
        // The page passes the URL and a token, and the token is expected to become a bearer
        // Authorization header.
        activity.android("downloadFile", url, "t0ken")
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(manager).getRequest(0))
        assertTrue(request.requestHeaders.contains(Pair.create("Authorization", "Bearer t0ken")))
        assertTrue(request.requestHeaders.contains(Pair.create("cookie", "session=42")))
        // Both the title and the file name come from the URL's last path segment, and the file
        // lands in the public Downloads folder.
        assertEquals("report.pdf", request.title)
        assertEquals("report.pdf", request.destination.lastPathSegment)
        assertTrue(request.destination.path!!.contains(Environment.DIRECTORY_DOWNLOADS))
    }
}
