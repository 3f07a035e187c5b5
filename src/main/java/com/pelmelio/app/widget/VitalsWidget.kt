/*
 * Home-screen widget that fills every placed instance with one RemoteViews built from today's
 * stored data. refresh is the single path: the platform's onUpdate calls it, and as a companion
 * function it can be called from anywhere with a context. It loads the day's data, derives
 * readiness from it and writes the texts and tap action.
 */
package com.pelmelio.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.pelmelio.app.R
import com.pelmelio.app.core.DayData
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.core.dayBounds
import com.pelmelio.app.core.vitalsFor
import com.pelmelio.app.notify.Notifier
import com.pelmelio.insights.ReadinessModel

/** Home-screen widget: today's readiness, heart rate, steps and the watch's battery. */
class VitalsWidget : AppWidgetProvider() {
    /**
     * The ids the platform passes are ignored, because refresh looks up every placed instance
     * itself.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

    companion object {
        /** Fills every placed widget from the store; a tap opens the app. */
        fun refresh(context: Context) {
            // Without a widget manager there is nothing to update.
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, VitalsWidget::class.java))
            // With no widget placed, the store is not read at all.
            if (ids.isEmpty()) return
            val m = WatchManager.get(context)
            // dayBounds(0) gives the bounds of today.
            val (start, end) = dayBounds(0)
            val day = DayData.load(m, start, end)
            val readiness = ReadinessModel.readiness(vitalsFor(m, start, end, day))
            val open = Notifier.openApp(context)
            val views = RemoteViews(context.packageName, R.layout.widget_vitals).apply {
                setTextViewText(R.id.w_label, "Readiness · ${readiness.label}")
                // A missing score shows a dash instead of a number.
                setTextViewText(R.id.w_score, readiness.score?.toString() ?: "–")
                // Shows the last heart-rate sample of the day, cut to a whole number, or a dash
                // when there is none.
                setTextViewText(R.id.w_hr, day.hr.lastOrNull()?.let { "♥ ${it.value.toInt()}" } ?: "♥ –")
                setTextViewText(R.id.w_steps, "${day.steps} steps")
                setTextViewText(R.id.w_battery, m.battery.value?.let { "${it.percent} %" } ?: "– %")
                // The tap action is only set when openApp returns an intent.
                if (open != null) setOnClickPendingIntent(R.id.w_root, open)
            }
            // The same views go to every placed instance.
            manager.updateAppWidget(ids, views)
        }
    }
}
