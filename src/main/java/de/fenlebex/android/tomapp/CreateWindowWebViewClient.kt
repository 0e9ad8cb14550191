/*
 * Sends every page that a popup WebView starts loading, or tries to navigate to, out to a Custom
 * Tab instead of rendering it in place. onPageStarted opens the tab for the starting URL.
 * shouldOverrideUrlLoading opens it for the request URL and returns true so the WebView never
 * loads it. Both skip the launch when the activity's sContext is null. Load errors are only
 * logged.
 */
package de.fenlebex.android.tomapp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent

class CreateWindowWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        if (error != null) {
            Log.i(
                "onError",
                error.description.toString()
            )
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.i("onCreateWindow", url.toString())
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        // sContext holds the application context rather than an activity, and starting an activity
        // from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.sContext?.let {
            customTabsIntent.launchUrl(
                it,
                Uri.parse(url)
            )
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.i(
            "shouldOverrideUrlLoading",
            request?.url.toString()
        )
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.sContext?.let {
            if (request != null) {
                request.url?.let { url ->
                    customTabsIntent.launchUrl(
                        it,
                        url
                    )
                }
            }
        }
        // True cancels the load in this WebView even when no tab was launched because the context
        // or URL was null.
        return true
    }
}
