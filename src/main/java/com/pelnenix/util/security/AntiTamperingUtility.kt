/*
 * Checks at runtime whether the app's package name and debuggable flag look like a release build,
 * and shows a non-cancelable alert on the given activity when either check fails; startDetection
 * runs the checks, then the alert.
 */
package com.pelnenix.util.security

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.pm.ApplicationInfo

import com.pelnenix.bearing.R

/**
 * Verifies whether the app has been tampered with or not.
 */
object AntiTamperingUtility {
    /**
     * True only when the name begins with the fixed prefix, so a build under any other package id
     * fails.
     */
    fun verifyPackageNameValid(packageName: String): Boolean =
            packageName.startsWith("com.pelnenix.apppsDEx1QkbN")

    fun verifyDebuggableFlagOff(applicationInfo: ApplicationInfo): Boolean =
            applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0

    private fun wasApplicationTamperedWith(context: Application): Boolean {
        val packageNameInListOfValidIds = verifyPackageNameValid(context.packageName)
        // Reports tampering when either check fails.
        return !(packageNameInListOfValidIds && verifyDebuggableFlagOff(context.applicationInfo))
    }

    private fun triggerTamperingAlert(activity: Activity) {
        AlertDialog.Builder(activity)
                .setTitle(R.string.security_anti_tampering_alert_title)
                .setMessage(R.string.security_anti_tampering_alert_message)
                .setCancelable(false)
                .setNegativeButton(R.string.universal_ok) { dialog, _ -> dialog.dismiss() }
                .setOnCancelListener { dialog -> dialog.dismiss() }
                .create()
                .show()
    }

    @JvmStatic
    fun startDetection(activity: Activity?) {
        // A null activity skips detection entirely.
        activity?.let {
            if (wasApplicationTamperedWith(it.application)) {
                triggerTamperingAlert(it)
            }
        }
    }
}
