/*
 * Builds a map of HTTP headers describing the app build, device and screen. It adds a bearer
 * Authorization entry from UserStore's token, read fresh on every call.
 */
package com.jalvalor.dazi_app.core.net

import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import com.jalvalor.dazi_app.JalvalorApp
import com.jalvalor.dazi_app.core.session.UserStore

object DeviceHeaders {
    /**
     * Throws if the package manager cannot find the app's own package.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun build(): Map<String, String> {
        val ctx = JalvalorApp.appContext
        val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists only from API 28; older devices fall back to the deprecated int
        // versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkg.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            pkg.versionCode.toString()
        }
        // A null ANDROID_ID becomes an empty header value rather than dropping the header.
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // The smallest width in dp picks the device type below: 600 or more gives pad, while 411
        // gives phone.
        val widthDp = Resources.getSystem().configuration.smallestScreenWidthDp
        val map = mutableMapOf(
            "platform" to "android",
            "accept" to "application/json",
            "X-platform" to "android",
            "X-os" to "android",
            "X-app-version" to (pkg.versionName ?: ""),
            "X-app-version-code" to versionCode,
            "X-browser-version" to "",
            "X-device-id" to androidId,
            "X-device-model" to (Build.MODEL ?: ""),
            "X-device-type" to (if (widthDp >= 600) "pad" else "phone"),
            "X-host-name" to (Build.BRAND ?: ""),
            "X-os-name" to "android",
            "X-os-version" to (Build.VERSION.RELEASE ?: ""),
        )
        val token = UserStore.token
        if (!token.isNullOrEmpty()) {
            map["Authorization"] = "Bearer $token"
        }
        return map
    }
}
