package de.fenlebex.android.tomapp

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Starts TOMapp in Robolectric, the host that stands in for the device, as Android starts it:
 * a new process with the content providers that the manifest declares, then MainActivity from
 * the launcher intent.
 */
fun startApp(procedure: String? = null): ActivityController<MainActivity> {
    newProcess()
    val app = RuntimeEnvironment.getApplication()
    val info = app.packageManager.getPackageInfo(
        app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
    )
    // Android creates providers with a higher initOrder first.
    for (provider in info.providers.sortedByDescending { it.initOrder }) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
    }
    // This needs a launcher activity in the manifest; without one, the !! throws.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    procedure?.let { intent.putExtra("procedure", it) }
    // setup() runs create, start, post-create, resume and makes the activity visible.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Robolectric keeps androidx.startup's and the process lifecycle's singletons between tests; a new process has none. */
private fun newProcess() {
    fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    // With no instance, AppInitializer is built again on the next start, as in a new process.
    field(AppInitializer::class.java, "sInstance").set(null, null)
    (field(Class.forName("androidx.lifecycle.LifecycleDispatcher"), "initialized").get(null) as AtomicBoolean).set(false)
    val owner = ProcessLifecycleOwner.get()
    // A fresh registry and counters describe a process with no started activity and nothing
    // waiting to be sent.
    field(ProcessLifecycleOwner::class.java, "registry").set(owner, LifecycleRegistry(owner))
    for ((name, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
        field(ProcessLifecycleOwner::class.java, name).set(owner, value)
    }
}

/** Keeps every script that the app sends to the page, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    /**
     * Tests may clear this list to look only at what comes after.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // super still records the last script and its callback.
        super.evaluateJavascript(script, callback)
    }
}

/** The host has no WebView provider to read a file chooser's result; a device's gives the picked file, or null. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

val MainActivity.webView: WebView
    get() = findViewById(R.id.webView)

val MainActivity.page: ShadowPageWebView
    get() = Shadow.extract(webView)

/** Calls the app's JavaScript interface `Android` as the page does. */
fun MainActivity.android(method: String, vararg args: Any?): Any? {
    val api = page.getJavascriptInterface("Android")
    // The first method with that name is called, so the arguments must fit that one. isAccessible
    // covers an interface object of a non-public class.
    return api.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(api, *args)
}

/** The README's start: `mvn -q test -Dtest=StartApp [-Dprocedure=...]` */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Without -Dprocedure, the app starts with no deep link.
        val activity = startApp(System.getProperty("procedure")).get()
        println("Loaded " + activity.page.lastLoadDataWithBaseURL?.baseUrl + ": " + activity.page.lastLoadDataWithBaseURL?.data)
        println("JavaScript sent to the page:\n" + activity.page.scripts.joinToString("\n"))
    }
}
