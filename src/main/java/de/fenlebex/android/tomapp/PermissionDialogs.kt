/*
 * Turns a kpermissions result, a list of per-permission statuses, into feedback for the user. The
 * three outcomes are a toast naming the granted permissions, a dialog whose positive button
 * resends the same request, and a dialog that opens the system's details screen for this app. Each
 * function filters the same result through names with its own status predicate, so the caller
 * picks the function that matches the outcome it received.
 */
package de.fenlebex.android.tomapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.isGranted
import com.fondesa.kpermissions.isPermanentlyDenied
import com.fondesa.kpermissions.request.PermissionRequest
import com.fondesa.kpermissions.shouldShowRationale

/**
 * Keeps only the statuses that match which and joins their short names with the default ", "
 * separator. For example, "android.permission.CAMERA" becomes "CAMERA", and no match gives an
 * empty string.
 */
private fun List<PermissionStatus>.names(which: (PermissionStatus) -> Boolean) =
    filter(which).joinToString { it.permission.substringAfterLast('.') }

fun showGrantedToast(context: Context, result: List<PermissionStatus>) {
    Toast.makeText(
        context,
        "Permissions granted: " + result.names { it.isGranted() },
        Toast.LENGTH_SHORT
    ).show()
}

fun showRationaleDialog(context: Context, result: List<PermissionStatus>, request: PermissionRequest) {
    AlertDialog.Builder(context)
        .setTitle("Permissions required")
        .setMessage("TOMapp needs these permissions to scan codes and show notifications: " + result.names { it.shouldShowRationale() })
        .setPositiveButton("Request again") { _, _ -> request.send() }
        .setNegativeButton("Cancel", null)
        .show()
}

fun showPermanentlyDeniedDialog(context: Context, result: List<PermissionStatus>) {
    AlertDialog.Builder(context)
        .setTitle("Permissions denied")
        .setMessage("These permissions were permanently denied, they can be allowed in the app's settings: " + result.names { it.isPermanentlyDenied() })
        .setPositiveButton("Settings") { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The "package:" URI built from this app's own package name makes the settings screen
            // open on this app rather than on a list of all apps.
            intent.data = Uri.parse("package:" + context.packageName)
            context.startActivity(intent)
        }
        .setNegativeButton("Cancel", null)
        .show()
}
