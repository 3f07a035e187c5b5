package com.pelmelio.app.core

import android.content.Context
import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.Severity
import com.pelmelio.app.data.HealthStore
import com.pelmelio.app.net.Webhooks
import com.pelmelio.app.notify.CheckInReceiver
import com.pelmelio.app.notify.Notifier
import com.pelmelio.insights.Fitness
import com.pelmelio.insights.IllnessModel
import com.pelmelio.insights.JournalInsights
import com.pelmelio.insights.Streaks
import com.pelmelio.insights.WeighIn
import com.pelmelio.sleep.SleepAnalysis
import com.pelmelio.wpp.Sync
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class WatchManager(private val context: Context) {

    private val store: HealthStore = HealthStore(context)
    private val prefs = com.pelmelio.app.data.Prefs(context)
    private val notifier: Notifier = Notifier(context)
    private val account: Account = Account(context)
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val log: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
    private val dataVersion: MutableStateFlow<Int> = MutableStateFlow(0)

    /** Asks the user "Are you OK?" on the phone and, if paired, on the watch; escalates on timeout. */
    fun startCheckIn(cause: Alert) {
        // A check-in already pending is left as it is, so repeated causes neither re-notify nor
        // restart the timeout.
        if (prefs.checkInPendingUtc > 0L) return
        // Stored in epoch seconds; zero means none pending, which answerCheckIn and
        // escalateCheckIn both rely on.
        prefs.checkInPendingUtc = Instant.now().epochSecond
        notifier.checkIn(cause.message)
        if (prefs.watchMac != null) {
            scope.launch {
                op("check-in", true) { session -> session.checkIn() }
            }
        }
        CheckInReceiver.scheduleTimeout(context, 10)
        log("== check-in: asked \"Are you OK?\" (${cause.message})")
    }

    /** Marks the pending check-in as answered: stop waiting; no escalation, no alert. */
    fun answerCheckIn() {
        if (prefs.checkInPendingUtc == 0L) return
        prefs.checkInPendingUtc = 0L
        notifier.cancelCheckIn()
        log("== check-in: answered \"I'm OK\"")
    }

    /** Escalates a still-pending check-in to an urgent alert. */
    fun escalateCheckIn() {
        // Returns quietly when the check-in was answered first, so a late timeout never raises an
        // alert.
        val since = prefs.checkInPendingUtc.takeIf { it > 0L } ?: return
        // Cleared before alerting so that a second timeout cannot escalate the same check-in
        // twice.
        prefs.checkInPendingUtc = 0L
        val a = Alert(
            "me", "checkin", Instant.now().epochSecond, Severity.URGENT,
            "No answer to \"Are you OK?\" for ${(Instant.now().epochSecond - since) / 60L}" +
                " min after a long time without movement",
        )
        store.addAlert(a)
        notifier.alert(a)
        account.queueAlert(a)
        fireWebhook(
            Webhooks.Event.ALERT, "PelmeLio check-in", a.message,
            JSONObject().put("rule", "checkin").put("severity", "urgent"), true,
        )
        log("!! check-in: no answer, caregivers alerted")
    }

    /** Yesterday and today compared with the baseline; null until there are 5 baseline days. */
    fun illnessWarning(): String? {
        val days = listOf(-1, 0).map { offset ->
            val (from, to) = dayBounds(offset)
            val vitals = vitalsFor(from, to, DayData.load(this, from, to))
            // One day short of 5 baseline days makes the whole warning null, since the return
            // leaves illnessWarning, not just the map.
            if (vitals.baselineDays < 5) return null
            val restingHr = vitals.restingHr
            val restingHrBaseline = vitals.restingHrBaseline
            val hrv = vitals.hrv
            val hrvBaseline = vitals.hrvBaseline
            IllnessModel.Day(
                vitals.tempDev,
                if (restingHr != null && restingHrBaseline != null) restingHr - restingHrBaseline else null,
                if (hrv != null && hrvBaseline != null && hrvBaseline > 0.0) hrv / hrvBaseline else null,
            )
        }
        return IllnessModel.check(days)
    }

    /** Time of the last step sample with at least 20 steps in the past day. */
    fun lastActiveUtc(): Long? =
        store.samples("steps", Instant.now().epochSecond - 86400L, 5000)
            .lastOrNull { it.value >= 20.0 }?.utc

    /** Journal tags are stored as one sample at local noon of their day. */
    private fun tagUtc(day: LocalDate): Long =
        day.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()

    fun tagsOn(day: java.time.LocalDate): Set<String> {
        val s = tagUtc(day)
        return JournalInsights.TAGS.filter { tag ->
            store.samples("tag_${tag.id}", s, 1).firstOrNull()?.utc == s
        }.map { it.id }.toSet()
    }

    fun setTag(day: LocalDate, id: String, on: Boolean) {
        val utc = tagUtc(day)
        // Deleting first keeps at most one sample per tag and day, and lets on=false simply clear
        // it.
        store.deleteSample("tag_$id", utc)
        if (on) {
            store.addSamples(listOf(Sync.Sample(utc, 0L, "tag_$id", 1.0)))
        }
        // Bumped on every call, even when nothing changed, so observers reload.
        dataVersion.value = dataVersion.value + 1
    }

    /** Effects of journal tags on the following night, over the last 90 days. */
    fun journalEffects(): List<String> {
        val zone = ZoneId.systemDefault()
        val since = Instant.now().epochSecond - 90 * 86400L
        val tagged = JournalInsights.TAGS.associate { tag ->
            tag.id to store.samples("tag_${tag.id}", since, 1000)
                .map { Instant.ofEpochSecond(it.utc).atZone(zone).toLocalDate() }.toSet()
        }.filterValues { it.isNotEmpty() }
        if (tagged.isEmpty()) return emptyList()
        val nights = SleepAnalysis.nights(
            listOf("sleep_level", "heart_rate", "hrv_rmssd").flatMap { store.samples(it, since, 100_000) }
        )
        // Nights are keyed by the local date they end on; two nights ending the same day keep only
        // the last.
        val nightByDay = nights.associateBy { Instant.ofEpochSecond(it.end).atZone(zone).toLocalDate() }
        // A tagged day is paired with the night that ends on the next morning.
        val outcomes = (0..90).map { LocalDate.now(zone).minusDays(it + 1L) }.mapNotNull { date ->
            nightByDay[date.plusDays(1L)]?.let { night ->
                JournalInsights.Outcome(date, night.asleepS / 3600.0, night.hrvAvg, night.hrMin)
            }
        }
        return JournalInsights.effects(tagged, outcomes)
    }

    fun streaks(): StreakInfo {
        val zone = java.time.ZoneId.systemDefault()
        val today = java.time.LocalDate.now(zone)
        val from = today.minusDays(120).atStartOfDay(zone).toEpochSecond()
        fun day(utc: Long) =
            java.time.Instant.ofEpochSecond(utc).atZone(zone).toLocalDate()
        val goal = prefs.profile?.stepGoal ?: 10000
        val stepDays = store.samples("steps", from, 200_000).groupBy { day(it.utc) }
            .mapValues { it.value.sumOf { s -> s.value } >= goal }
        val sleepGoalH = (prefs.profile?.sleepGoalS ?: 28800) / 3600.0
        val sleepDays = SleepAnalysis.nights(store.samples("sleep_level", from, 200_000))
            .associate { day(it.end) to (it.asleepS / 3600.0 >= sleepGoalH * 0.9) }
        val weightDays = store.samples("weight_kg", from, 5000)
            .associate { day(it.utc) to true }
        val weekAgo = Instant.now().epochSecond - 7 * 86400
        return StreakInfo(
            Streaks.current(stepDays, today), Streaks.best(stepDays),
            Streaks.current(sleepDays, today), Streaks.current(weightDays, today),
            store.walks(50).count { it.start >= weekAgo },
        )
    }

    fun fitnessEstimate(): Pair<Double, String>? {
        val profile = prefs.profile ?: return null
        // Age is the difference in calendar years, so it can be one too high before the birthday.
        val age = java.time.LocalDate.now().year -
            java.time.Instant.ofEpochSecond(profile.birthUtc).atZone(java.time.ZoneOffset.UTC).year
        // Resting HR: mean of the lowest tenth of the last two weeks' readings.
        val hrs = store.samples("heart_rate", Instant.now().epochSecond - 14 * 86400, 20_000)
            .map { it.value }.sorted()
        // Fewer than 20 readings is too little for a stable lowest tenth; with 20 readings the
        // mean covers the 2 lowest.
        if (hrs.size < 20) return null
        // Integer division floors, e.g. 57 readings average the lowest 5.
        val resting = hrs.take(hrs.size / 10).average()
        // First qualifying walk that yields an estimate.
        val vo2 = store.walks(30).filter { it.movingS >= 600 && it.distanceM >= 800 }
            .firstNotNullOfOrNull { w ->
                val walkHr = store.samples("heart_rate", w.start, 2000)
                    .filter { it.utc <= w.end }.map { it.value }
                if (walkHr.size < 2) return@firstNotNullOfOrNull null
                // Speed passed in metres per second, e.g. 1200 m over 900 s gives about 1.33.
                Fitness.vo2max(w.distanceM / w.movingS, walkHr.average(), resting, age)
            } ?: return null
        return vo2 to Fitness.label(vo2, age)
    }

    fun weighIns(): List<WeighIn> =
        store.samples("weight_kg", 0L, 100_000).map { WeighIn(it.utc, it.value) }

}
