/*
 * Builds the sorted list of launchable apps for per-app selection, resolves app labels, and
 * restarts a chosen app after disconnect. The app list comes from launcher activities; it drops
 * this app and blank labels, keeps one entry per package and sorts by label.
 * refreshAfterDisconnect runs on the main-thread handler. It tries to kill the app's background
 * processes and clear its cache, then starts its launch intent 450 ms later. Each cleanup step
 * catches its own failures, so the relaunch is still scheduled.
 */
package com.zendalor.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log

object PerAppVpnHelper {
    private const val TAG = "PerAppVpn"
    /**
     * Bound to the main looper, so every posted cleanup and relaunch runs on the UI thread in
     * posting order.
     */
    private val handler = Handler(Looper.getMainLooper())

    data class AppEntry(
        val packageName: String,
        val label: String,
        val icon: Drawable,
    )

    /**
     * Falls back to the package name when the package is not found, so callers always get a label
     * string.
     */
    fun appLabel(context: Context, packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        packageName
    }

    fun loadLaunchableApps(context: Context): List<AppEntry> {
        val pm = context.packageManager
        val self = context.packageName
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One package can expose several launcher activities, and distinctBy keeps the first
        // surviving entry per package. Labels are trimmed before filtering, and sorting uses
        // lowercase, so "apple" sorts before "Banana".
        return pm.queryIntentActivities(intent, 0)
            .asSequence()
            .map { resolve ->
                AppEntry(
                    packageName = resolve.activityInfo.packageName,
                    label = resolve.loadLabel(pm).toString().trim(),
                    icon = resolve.loadIcon(pm),
                )
            }
            .filter { it.packageName != self && it.label.isNotBlank() }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    fun refreshAfterDisconnect(context: Context, packageName: String) {
        // The application context is captured because the work runs later on the handler and
        // should not hold the caller's context.
        val appContext = context.applicationContext
        handler.post {
            killAndClearCache(appContext, packageName)
            // The relaunch is posted from inside the first runnable, so the 450 ms delay starts
            // when cleanup finishes, not when refreshAfterDisconnect is called.
            handler.postDelayed({ relaunch(appContext, packageName) }, 450L)
        }
    }

    private fun killAndClearCache(context: Context, packageName: String) {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission; a failure is
            // only logged, so the cache step still runs.
            am.killBackgroundProcesses(packageName)
        } catch (e: Exception) {
            Log.w(TAG, "killBackgroundProcesses failed", e)
        }
        try {
            val pm = context.packageManager
            // The method is found by reflection because it is not in the public PackageManager
            // API. The observer is passed as null, so no completion callback arrives.
            val observer = Class.forName("android.content.pm.IPackageDataObserver")
            val method = pm.javaClass.getMethod(
                "deleteApplicationCacheFiles",
                String::class.java,
                observer,
            )
            method.invoke(pm, packageName, null)
        } catch (_: Exception) {
            // Hidden API, best effort only.
        }
    }

    private fun relaunch(context: Context, packageName: String) {
        // Returns without relaunching when the package has no launch activity.
        val launch = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
        // NEW_TASK is required when starting from a non-Activity context, and CLEAR_TASK removes
        // the app's existing task so it opens fresh.
        launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK,
        )
        try {
            context.startActivity(launch)
        } catch (e: Exception) {
            Log.w(TAG, "relaunch $packageName failed", e)
        }
    }
}
