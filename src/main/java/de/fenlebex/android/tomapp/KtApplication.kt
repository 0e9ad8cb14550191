/*
 * Application class whose only job is inheriting MultiDexApplication's multidex support; onCreate
 * adds nothing.
 */
package de.fenlebex.android.tomapp

import androidx.multidex.MultiDexApplication

class KtApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
    }
}
