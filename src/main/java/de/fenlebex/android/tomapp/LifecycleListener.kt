/*
 * Relays process-wide foreground and background transitions into the loaded page as DOM events on
 * window, so page scripts can listen for them. MainActivity registers it with
 * ProcessLifecycleOwner.
 */
package de.fenlebex.android.tomapp

import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class LifecycleListener(view: WebView)  : LifecycleObserver {
    private var webView : WebView? = view;

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // app moved to foreground
        Log.d("Lifecycle", "Returning to foreground…");
        // Fired in this order, willEnterForeground before didBecomeActive. The script results are
        // ignored.
        webView?.evaluateJavascript(
            "window.dispatchEvent(new Event('applicationWillEnterForeground'));"
        ) { s -> }
        webView?.evaluateJavascript(
            "window.dispatchEvent(new Event('applicationDidBecomeActive'));"
        ) { s -> }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        // app moved to background
        Log.d("Lifecycle", "Moving to background…");
        // ON_STOP comes from the process lifecycle, so it fires only once no activity of the app
        // is started, not on every activity stop.
        webView?.evaluateJavascript(
            "window.dispatchEvent(new Event('applicationDidEnterBackground'));"
        ) { s -> }
    }

}
