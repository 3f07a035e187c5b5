/*
 * Builds the day's reminders for moving, water, bedtime and medication, plus an hourly buzz on the
 * watch, and wakes the app for them through AlarmManager broadcasts to ReminderReceiver. No state
 * is kept between calls: each call reads the config fresh from the stored JSON. schedule arms both
 * alarms. handle posts whatever is due, may buzz the watch, then calls schedule to arm the next
 * alarm. chime buzzes the watch and re-arms only the chime alarm.
 */
package com.pelmelio.app.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.pelmelio.app.core.WatchManager
import com.pelmelio.control.CommandMessages
import com.pelmelio.wpp.Message
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Reminders {

    private val zone get() = ZoneId.systemDefault()

    /** Items due after [from] on its day and the next, sorted by time. */
    private fun upcoming(c: ReminderConfig, from: LocalDateTime): List<Pair<LocalDateTime, Due>> {
        val out = mutableListOf<Pair<LocalDateTime, Due>>()
        val today = from.toLocalDate()
        for (d in listOf(today, today.plusDays(1))) {
            // Hours run from moveFrom+1 to moveTo inclusive, so moveFrom 9 and moveTo 12 give
            // 10:00, 11:00 and 12:00. The check lambda returns null when enough steps were taken,
            // which suppresses the reminder.
            if (c.move) for (h in (c.moveFrom + 1)..c.moveTo) {
                out += d.atTime(h, 0) to Due(
                    "move", "Time to move", "",
                ) { m ->
                    val cutoff = Instant.now().epochSecond - 60 * 60
                    // Adds up the step samples from the past hour, using the sample limit of 500
                    // passed here.
                    val steps = m.store.samples("steps", cutoff, 500).sumOf { it.value }.toInt()
                    if (steps < c.moveSteps)
                        "Only $steps steps in the last hour. A short walk helps your back, mood and blood sugar." else null
                }
            }
            if (c.water) {
                var t = d.atTime(c.waterFrom, 0)
                // The loop includes waterTo exactly on the hour: from 8, to 20, every 90 minutes
                // gives 8:00, 9:30 and so on up to 20:00.
                while (t.hour < c.waterTo || (t.hour == c.waterTo && t.minute == 0)) {
                    out += t to Due("water", "Drink some water", "A glass of water now keeps you going.")
                    // The interval is raised to at least 30 minutes, so a zero or negative setting
                    // cannot stall the loop.
                    t = t.plusMinutes(c.waterEveryMin.coerceAtLeast(30).toLong())
                }
            }
            if (c.bedtime) {
                // If the bedtime string cannot be parsed, no bedtime item is added, and no error
                // is raised.
                val t = runCatching { LocalTime.parse(c.bedtimeAt) }.getOrNull()
                if (t != null) out += d.atTime(t).minusMinutes(30) to Due(
                    "bedtime", "Bedtime in 30 minutes", "Dim the lights and put screens away: regular bedtimes improve sleep quality.")
            }
            for (med in c.meds.filter { it.on }) {
                // A medication whose time cannot be parsed is skipped.
                val t = runCatching { LocalTime.parse(med.at) }.getOrNull() ?: continue
                out += d.atTime(t) to Due("med:${med.id}", "Medication: ${med.label}", "It's ${med.at}: time for ${med.label}.")
            }
        }
        // Only items strictly after from are kept. Scanning tomorrow as well means an item is
        // still found late in the evening.
        return out.filter { it.first.isAfter(from) }.sortedBy { it.first }
    }

    private fun nextChime(c: ReminderConfig, from: LocalDateTime): LocalDateTime? {
        if (!c.chime) return null
        // Starts at the next full hour and checks up to 48 hours ahead. The range
        // chimeFrom..chimeTo is inclusive, and it is empty when chimeFrom is greater than chimeTo,
        // which returns null.
        var t = from.withMinute(0).withSecond(0).withNano(0).plusHours(1)
        repeat(48) {
            if (t.hour in c.chimeFrom..c.chimeTo) return t
            t = t.plusHours(1)
        }
        return null
    }

    /** Time signal: an hourly buzz on the paired watch.
     *  Exact alarm when allowed, inexact otherwise; re-armed after each chime. */
    fun scheduleChime(ctx: Context) {
        val c = ReminderConfig.fromJson(WatchManager.get(ctx).prefs.remindersJson)
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Request code 78 keeps this PendingIntent apart from the reminder one (77), so
        // FLAG_UPDATE_CURRENT does not replace the other alarm.
        val pi = PendingIntent.getBroadcast(ctx, 78,
            Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.CHIME),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val next = nextChime(c, LocalDateTime.now()) ?: run { am.cancel(pi); return }
        val at = next.atZone(zone).toInstant().toEpochMilli()
        // From API 31, exact alarms need permission; without it, the alarm may fire within a
        // one-minute window instead.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setWindow(AlarmManager.RTC_WAKEUP, at, 60_000, pi)
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    fun chime(ctx: Context) {
        val m = WatchManager.get(ctx)
        // Only when a watch is paired.
        if (m.prefs.watchMac != null) CoroutineScope(Dispatchers.Main).launch {
            m.op("hourly buzz", quiet = true) { s ->
                s.send(Message(m.schema.cmd("VIBRATOR"), listOf(
                    m.schema.encode("VibratorSetSimple",
                        "durationOnMs" to 350, "durationOffMs" to 0, "nbLoop" to 1))))
            }
        }
        // The chime is re-armed even when no watch is paired.
        scheduleChime(ctx)
    }

    /** Schedules the next wake for the nearest upcoming item. */
    fun schedule(ctx: Context) {
        scheduleChime(ctx)
        val m = WatchManager.get(ctx)
        val c = ReminderConfig.fromJson(m.prefs.remindersJson)
        val am = ctx.getSystemService(AlarmManager::class.java)
        val pi = PendingIntent.getBroadcast(ctx, 77,
            Intent(ctx, ReminderReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // If nothing is upcoming, any pending reminder alarm is cancelled.
        val next = upcoming(c, LocalDateTime.now()).firstOrNull()
            ?: run { am.cancel(pi); return }
        val at = next.first.atZone(zone).toInstant().toEpochMilli()
        // Inexact window of up to 5 minutes after the due time.
        am.setWindow(AlarmManager.RTC_WAKEUP, at, 5 * 60000L, pi)
    }

    /** Runs when an alarm fires: posts whatever is due and reschedules. */
    fun handle(ctx: Context) {
        val m = WatchManager.get(ctx)
        val c = ReminderConfig.fromJson(m.prefs.remindersJson)
        val now = LocalDateTime.now()
        // Accepts items due from 10 minutes ago up to one minute ahead, which covers the alarm's
        // 5-minute window. If a key appears more than once, only its earliest item is kept.
        val due = upcoming(c, now.minusMinutes(10))          // 10 min grace
            .filter { !it.first.isAfter(now.plusMinutes(1)) }
            .map { it.second }.distinctBy { it.key }
        var anyPerformed = false
        for (d in due) {
            // A check that returns null means the reminder isn't needed right now.
            val text = d.check?.invoke(m) ?: d.text.takeIf { d.check == null }
            if (text != null) {
                m.notifier.reminder(d.key, d.title, text)
                anyPerformed = true
            }
        }
        // One buzz covers all reminders posted in this run.
        if (anyPerformed && c.vibrateWatch && m.prefs.watchMac != null) {
            CoroutineScope(Dispatchers.Main).launch {
                m.op("reminder", quiet = true) { it.send(CommandMessages.findWatch(m.schema, 2)) }
            }
        }
        // Re-arms both the reminder alarm and the chime alarm.
        schedule(ctx)
    }
}
