/*
 * Robolectric tests for MainActivity as the page and the system see it. They cover what it loads
 * into the WebView, the scripts it sends through evaluateJavascript, and the values its JavaScript
 * interface returns. They also cover back-key handling, deep links, the update snackbar, the push
 * token and the permission request at start. Each test starts a fresh app through startApp and
 * reads the recorded scripts from the page shadow. Many steps idle the main looper, sometimes for
 * a set time, so that delayed or posted work has run before the asserts.
 */
package de.fenlebex.android.tomapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.webkit.ConsoleMessage
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.InstallStatus
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Builds the exact deep-link script the activity is expected to send, with the procedure in
     * double quotes. Comparisons are character for character, so any change to the quoting breaks
     * the tests that use it.
     */
    private fun deepLink(procedure: String) = "window.TOMapp.controller.requestDeeplinkProcedure(\"$procedure\");"

    @Test
    fun startShowsTheTomPage() {
        val activity = startApp().get()
        val page = activity.page
        // The page is expected to be loaded as data with the bundled assets folder as base URL, so
        // relative paths in it resolve inside the assets. The check that the data contains the
        // "Store created." logging ties this to the deep-link test below.
        assertEquals("file:///android_asset/dist/", page.lastLoadDataWithBaseURL.baseUrl)
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("console.log('Store created.');"))
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.userAgentString.endsWith(" Android-TOMapp/1.0.0"))
        assertNotNull(page.getJavascriptInterface("Android"))
        // On the host, font scale and display scale both default to 1.0. Both values are expected
        // among the scripts sent at start.
        assertTrue(page.scripts.containsAll(listOf("window.FONT_SCALE = 1.0", "window.DISPLAY_SCALE = 1.0")))
    }

    @Test
    fun backKeyAsksThePageForThePreviousScreen() {
        val activity = startApp().get()
        // The back key does not finish the activity directly. It asks the page first, and the
        // page's answer in the callback decides.
        activity.onBackPressed()
        assertEquals("TOMapp.controller.requestPreviousScreen()", activity.page.lastEvaluatedJavascript)
        // An answer of "true" means the page went back one screen, so the activity stays. An
        // answer of "false" means the page had nowhere to go back to, and the activity finishes.
        activity.page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        activity.page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageHearsForegroundAndBackground() {
        val controller = startApp()
        val scripts = controller.get().page.scripts
        assertTrue(scripts.contains("window.dispatchEvent(new Event('applicationWillEnterForeground'));"))
        assertTrue(scripts.contains("window.dispatchEvent(new Event('applicationDidBecomeActive'));"))
        // ProcessLifecycleOwner reports the move to the background only after a short delay. The
        // looper is therefore idled for one second before the last script is checked.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("window.dispatchEvent(new Event('applicationDidEnterBackground'));", scripts.last())
    }

    @Test
    fun deepLinkAtStartAndAsNewIntentIsAskedAgainOnceTheStoreIsCreated() {
        // A procedure in the launch intent is expected to be sent to the page as a deep link
        // during start.
        val controller = startApp("orders")
        val page = controller.get().page
        assertTrue(page.scripts.contains(deepLink("orders")))
        // A new intent that arrives while the app is running sends its procedure at once.
        controller.newIntent(Intent().putExtra("procedure", "invoices"))
        assertEquals(deepLink("invoices"), page.lastEvaluatedJavascript)
        // The page logs "Store created." once its store exists, and the activity is expected to
        // react to that console message.
        val storeCreated = ConsoleMessage("Store created.", "", 1, ConsoleMessage.MessageLevel.LOG)
        page.webChromeClient.onConsoleMessage(storeCreated)
        // Clearing the recorded scripts shows what the console message alone causes. Only the
        // newest pending procedure, "invoices" and not "orders", is sent again within 2.5 seconds.
        page.scripts.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(listOf(deepLink("invoices")), page.scripts)
        // answered: nothing is pending any more
        page.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        // Once the callback has answered, nothing is pending, so a second "Store created." must
        // send nothing. The list still holds only the earlier resend.
        page.webChromeClient.onConsoleMessage(storeCreated)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, page.scripts.size)
    }

    @Test
    fun pageReadsTheDeviceFacts() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = startApp().get()
        // Each interface value is compared with the system value it should mirror. zoomScale is
        // the current density divided by the stable density, so for example 480 dpi over a stable
        // 320 dpi gives 1.5.
        assertEquals(activity.resources.configuration.fontScale, activity.android("fontScale"))
        assertEquals(activity.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE.toFloat(), activity.android("zoomScale"))
        assertEquals(Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID), activity.android("androidId"))
        // Because the NFC feature was declared, nfcSupported is true. The adapter starts disabled,
        // and enabling it through the shadow flips nfcEnabled.
        assertEquals(true, activity.android("nfcSupported"))
        assertEquals(false, activity.android("nfcEnabled"))
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true)
        assertEquals(true, activity.android("nfcEnabled"))
    }

    @Test
    fun leaveAppMovesTheTaskToBack() {
        val activity = startApp().get()
        // leaveApp is expected to move the task to the back rather than finish the activity.
        activity.android("leaveApp")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun updateCheckGoesOnWithoutPlayStoreAndADownloadedUpdateOffersRestart() {
        val activity = startApp().get()
        // The host has no app store. The idle lets the update check run into that, and the
        // activity must still be running afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(activity.isFinishing)
        // Calls the activity's install-state listener directly with a DOWNLOADED status, as the
        // update manager would. The other fields are zero.
        activity.onStateUpdate(object : InstallState() {
            override fun installStatus() = InstallStatus.DOWNLOADED
            override fun installErrorCode() = 0
            override fun bytesDownloaded() = 0L
            override fun totalBytesToDownload() = 0L
            override fun packageName() = activity.packageName
        })
        shadowOf(Looper.getMainLooper()).idle()
        // The snackbar's text and action views are found through Material's own ids, since they
        // belong to the library's layout.
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("An update has just been downloaded.", snackbar.text.toString())
        assertEquals("RESTART", activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).text.toString())
    }

    @Test
    fun tokenIsNullWhileTheFetchFails() {
        val activity = startApp().get()
        // Firebase fetches one token at a time: once this one has failed, so has the app's
        val fetch = FirebaseMessaging.getInstance().token
        // Tasks.await must not run on the main thread, so it runs on a worker that is joined.
        // runCatching absorbs the failure or the 10-second timeout.
        thread { runCatching { Tasks.await(fetch, 10, TimeUnit.SECONDS) } }.join()
        assertFalse(fetch.isSuccessful)
        // Runs queued main-looper work so that any handling of the failed fetch has happened
        // before the token is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.android("token"))
    }

    /** The user answers the permission request sent at start; kpermissions reports it to the activity. */
    private fun answerPermissions(activity: MainActivity, result: Int) {
        // The shadow holds the request kpermissions sent at start. Answering with that request
        // code routes the result back into kpermissions.
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission receives the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun permissionsAskedAtStartAndAllGrantedShowsAToast() {
        // notifications need the user's consent from API 33 on
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        // With SDK_INT raised, the start request is expected to include POST_NOTIFICATIONS after
        // CAMERA.
        val activity = startApp().get()
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // The shadow application grants the permissions as well, so a later permission check
        // agrees with the granted answer.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals("Permissions granted: CAMERA, POST_NOTIFICATIONS", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rationaleDialogAsksAgain() {
        val activity = startApp().get()
        val first = shadowOf(activity).lastRequestedPermission
        // With the rationale flag set for both permissions, the denial counts as ordinary. The
        // rationale dialog is expected, naming both permissions.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith(": CAMERA, POST_NOTIFICATIONS"))
        // The positive button resends the request, so a new request replaces the first one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun permanentlyDeniedDialogLeadsToTheAppSettings() {
        val activity = startApp().get()
        // With no rationale flags, kpermissions treats a denial as permanent, which leads to the
        // settings dialog.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        // Clears the activities started so far, so the next one read is the settings screen opened
        // by the button.
        shadowOf(activity).clearNextStartedActivities()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith(": CAMERA, POST_NOTIFICATIONS"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen must open on this app's own package.
        assertEquals("package:de.fenlebex.android.tomapp", settings.dataString)
    }
}
