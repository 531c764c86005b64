/*
 * Bottom sheet that lists launchable apps and reports the chosen package name for per-app VPN.
 * show builds the dialog and hands the app load to a single worker thread; the result returns on
 * the UI thread, is stored in allApps and rendered, and only then is the dialog shown. Search text
 * runs filter over allApps, renderList rebuilds the rows, and a row tap dismisses the sheet before
 * calling onSelected. show shuts the worker down after one task, so an instance loads the list
 * only once.
 */
package com.zendalor.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zendalor.core.PerAppVpnHelper
import com.zendalor.databinding.BottomSheetAppPickerBinding
import java.util.concurrent.Executors

/**
 * Нижний лист выбора приложения для per-app VPN.
 * Список строится в фоне — при открытии не зависает UI.
 * По тапу на строку вызывает [onSelected] с пакетом и закрывается.
 */
class AppPickerSheet(
    private val activity: AppCompatActivity,
    private val onSelected: (packageName: String) -> Unit,
) {

    /**
     * Runs only the one app load submitted by show.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Kept as a field so row click listeners can dismiss the sheet.
     */
    private var dialog: BottomSheetDialog? = null
    /**
     * Written and read only on the UI thread; it stays empty until the load finishes.
     */
    private var allApps: List<PerAppVpnHelper.AppEntry> = emptyList()

    fun show() {
        val b = BottomSheetAppPickerBinding.inflate(LayoutInflater.from(activity))
        val dialog = BottomSheetDialog(activity)
        // Делаем фон контейнера листа прозрачным.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(
                R.id.design_bottom_sheet
            )
            sheet?.setBackgroundResource(android.R.color.transparent)
        }
        dialog.setContentView(b.root)
        // The sheet opens at three quarters of the screen height, e.g. 2400 px gives a peek of
        // 1800 px.
        dialog.behavior.peekHeight = (activity.resources.displayMetrics.heightPixels * 0.75).toInt()
        this.dialog = dialog

        b.appSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                renderList(b.appList, filter(s?.toString().orEmpty()))
            }
        })

        worker.execute {
            val apps = PerAppVpnHelper.loadLaunchableApps(activity)
            // The list is stored and rendered on the UI thread, and the dialog is shown only once
            // rows exist.
            activity.runOnUiThread {
                allApps = apps
                renderList(b.appList, apps)
                this.dialog?.show()
            }
        }
        // The one load runs to its end; then the worker thread exits.
        worker.shutdown()
    }

    private fun filter(query: String): List<PerAppVpnHelper.AppEntry> {
        // Trimmed and lowercased, so "  YouT" becomes "yout" and matches the label "YouTube" or
        // any package name containing it; a blank query returns the full list.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return allApps
        return allApps.filter {
            it.label.lowercase().contains(q) || it.packageName.lowercase().contains(q)
        }
    }

    private fun renderList(container: LinearLayout, apps: List<PerAppVpnHelper.AppEntry>) {
        // Each call replaces the rows instead of appending to them.
        container.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        if (apps.isEmpty()) {
            val empty = TextView(activity).apply {
                text = activity.getString(com.zendalor.R.string.per_app_picker_empty)
                setTextColor(activity.getColor(com.zendalor.R.color.text_muted))
                // These padding values are raw pixels, not dp.
                setPadding(0, 24, 0, 24)
            }
            container.addView(empty)
            return
        }
        for (app in apps) {
            val row = inflater.inflate(com.zendalor.R.layout.item_app_picker, container, false)
            row.findViewById<ImageView>(com.zendalor.R.id.appIcon).setImageDrawable(app.icon)
            row.findViewById<TextView>(com.zendalor.R.id.appLabel).text = app.label
            row.findViewById<TextView>(com.zendalor.R.id.appPackage).text = app.packageName
            row.setOnClickListener {
                // The dialog is dismissed before the callback runs, so the callback sees a closed
                // sheet.
                dialog?.dismiss()
                onSelected(app.packageName)
            }
            container.addView(row)
        }
    }
}
