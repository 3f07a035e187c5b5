/*
 * Reads stored health samples from the local store, turns each metric into Health Connect records
 * and inserts them in batches of 500. Each record type is built only when its write permission has
 * been granted. Activity and heart-rate samples are summed or grouped by clock hour, while the
 * other readings become one record each after a range check. Every record gets a client id derived
 * from its metric and time, plus a version taken from the current time, so exporting the same span
 * again updates the earlier records instead of adding copies.
 */
package com.pelmelio.app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Temperature
import com.pelmelio.app.data.HealthStore
import com.pelmelio.sleep.SleepAnalysis
import com.pelmelio.sleep.Stage
import com.pelmelio.wpp.Sync
import java.time.Instant
import java.time.ZoneId
import kotlin.reflect.KClass

/**
 * Writes recorded data into Health Connect, one record type per granted write permission.
 */
class HealthConnectExport(
    private val context: Context,
    private val store: HealthStore,
    private val model: () -> String?,
    private val log: (String) -> Unit,
) {
    /**
     * A getter, so the model lambda is called again for every record's metadata, with a fixed
     * fallback name when it returns null.
     */
    private val device get() = Device(Device.TYPE_WATCH, "Withings", model() ?: "Withings watch")

    /**
     * Takes the offset at each instant rather than once, so records on either side of a
     * daylight-saving change get their own offsets.
     */
    private fun zone(t: Instant) =
        ZoneId.systemDefault().rules.getOffset(t)

    /**
     * Health Connect keeps one record per client id and replaces it when the same id comes again
     * with a higher version.
     */
    private fun meta(id: String, version: Long) =
        Metadata.autoRecorded(device, "ownbeat:$id", version)

    fun available(): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    suspend fun missingPermissions(): Set<String> {
        // Without the SDK every permission counts as missing, and no client is created.
        if (!available()) return PERMISSIONS
        val hc = HealthConnectClient.getOrCreate(context)
        return PERMISSIONS - hc.permissionController.getGrantedPermissions()
    }

    /** Writes everything recorded since [sinceUtc]. Returns the number of records written. */
    suspend fun export(sinceUtc: Long): Int {
        // Returns 0 without asking for permissions when the SDK is not available.
        if (!available()) return 0
        val hc = HealthConnectClient.getOrCreate(context)
        val granted = hc.permissionController.getGrantedPermissions()

        // Start three hours before sinceUtc, rounded down to a whole hour.
        val dayStart = (sinceUtc - 3 * 3600) - ((sinceUtc - 3 * 3600) % 3600)
        // With sinceUtc 20000, the window start above is 20000 − 10800 = 9200, rounded down to
        // 7200. One version, the current time in milliseconds, is shared by every record of this
        // run, so a later run outranks it.
        val version = System.currentTimeMillis()
        val records = ArrayList<Record>()

        // --- Activity: one summed record per hour. ---
        if (allowed(granted, StepsRecord::class)) {
            // Sums are truncated to whole steps and floored at zero. The hour's start second keys
            // the id, so an hour exported again replaces its earlier count.
            records += store.samples("steps", dayStart, 50_000).hourly { s, e, xs ->
                StepsRecord(s, zone(s), e, zone(e), xs.sumOf { it.value }.toLong().coerceAtLeast(0),
                    meta("steps:${s.epochSecond}", version))
            }.filter { it.count > 0 }
        }
        if (allowed(granted, DistanceRecord::class)) {
            // Hours whose summed distance is not positive are dropped.
            records += store.samples("distance_m", dayStart, 50_000).hourly { s, e, xs ->
                DistanceRecord(s, zone(s), e, zone(e), Length.meters(xs.sumOf { it.value }),
                    meta("distance:${s.epochSecond}", version))
            }.filter { it.distance.inMeters > 0.0 }
        }
        if (allowed(granted, ActiveCaloriesBurnedRecord::class)) {
            // Calories are summed per hour as kilocalories, and hours summing to zero or less are
            // dropped.
            records += store.samples("calories", dayStart, 50_000).hourly { s, e, xs ->
                ActiveCaloriesBurnedRecord(s, zone(s), e, zone(e),
                    Energy.kilocalories(xs.sumOf { it.value }),
                    meta("active_kcal:${s.epochSecond}", version))
            }.filter { it.energy.inKilocalories > 0.0 }
        }

        // --- Heart rate: continuous and spot samples, grouped into hourly records. ---
        if (allowed(granted, HeartRateRecord::class)) {
            // Continuous and spot readings go into one list, so the same hour's record holds both
            // kinds.
            val hr = (store.samples("heart_rate", dayStart, 50_000) +
                store.samples("heart_rate_spot", dayStart, 5_000))
            // Values outside 1 to 300 are dropped and the rest truncated to whole beats, for
            // example 72.9 becomes 72. An hour with no value left produces no record.
            records += hr.hourly { s, e, xs ->
                HeartRateRecord(s, zone(s), e, zone(e),
                    xs.filter { it.value in 1.0..300.0 }.map {
                        // Keeps each sample time inside the record's own start and end.
                        HeartRateRecord.Sample(Instant.ofEpochSecond(it.utc).coerceIn(s, e),
                            it.value.toLong())
                    },
                    meta("hr:${s.epochSecond}", version))
            }.filter { it.samples.isNotEmpty() }
        }

        // --- Point-in-time records. ---
        if (allowed(granted, HeartRateVariabilityRmssdRecord::class)) {
            // Readings outside 1 to 200 are skipped, and each kept reading becomes one record
            // keyed by its timestamp.
            store.samples("hrv_rmssd", dayStart, 10_000).filter { it.value in 1.0..200.0 }.forEach {
                val t = Instant.ofEpochSecond(it.utc)
                records += HeartRateVariabilityRmssdRecord(t, zone(t), it.value,
                    meta("hrv:${it.utc}", version))
            }
        }
        if (allowed(granted, OxygenSaturationRecord::class)) {
            (store.samples("spo2", dayStart, 10_000) +
                store.samples("spo2_night", dayStart, 10_000)).filter { it.value in 50.0..100.0 }.forEach {
                val t = Instant.ofEpochSecond(it.utc)
                // The metric name is part of the id, so readings from both metrics at the same
                // second do not share an id.
                records += OxygenSaturationRecord(t, zone(t), Percentage(it.value),
                    meta("spo2:${it.metric}:${it.utc}", version))
            }
        }
        if (allowed(granted, BodyTemperatureRecord::class)) {
            // Only readings within the first minute of each ten-minute slot.
            store.samples("body_temperature", dayStart, 50_000)
                .filter { it.value in 30.0..45.0 && (it.utc % 600) < 60 }.forEach {
                val t = Instant.ofEpochSecond(it.utc)
                // The filter keeps a reading at utc 1200 (1200 % 600 = 0) and skips one at 1260
                // (remainder 60), thinning the series to at most one minute in ten.
                records += BodyTemperatureRecord(t, zone(t), meta("temp:${it.utc}", version),
                    Temperature.celsius(it.value), 9)
            }
        }
        if (allowed(granted, RespiratoryRateRecord::class)) {
            // Readings outside 4 to 60 are skipped.
            store.samples("respiratory_rate", dayStart, 10_000).filter { it.value in 4.0..60.0 }.forEach {
                val t = Instant.ofEpochSecond(it.utc)
                records += RespiratoryRateRecord(t, zone(t), it.value, meta("rr:${it.utc}", version))
            }
        }

        // --- Sleep: one session per night found in the sleep-level samples. ---
        if (allowed(granted, SleepSessionRecord::class)) {
            // Reads from 18 hours before the window so that a night that started earlier is still
            // present in the samples.
            val levels = store.samples("sleep_level", dayStart - 18 * 3600, 50_000)
            for (night in SleepAnalysis.nights(levels)) {
                val s = Instant.ofEpochSecond(night.start)
                val e = Instant.ofEpochSecond(night.end)
                // The night's start second keys the id, so a night found again replaces its
                // earlier session.
                records += SleepSessionRecord(s, zone(s), e, zone(e),
                    meta("sleep:${night.start}", version), "Sleep", null,
                    night.stages.filter { it.end > it.start }.map {
                        // Stages with no positive length were filtered out just above.
                        SleepSessionRecord.Stage(Instant.ofEpochSecond(it.start),
                            Instant.ofEpochSecond(it.end), stageType(it.stage))
                    })
            }
        }

        // --- Weight: looks back a further 30 days. ---
        if (allowed(granted, WeightRecord::class)) {
            // Readings outside 20 to 350 kg are skipped.
            store.samples("weight_kg", dayStart - 30 * 86400, 10_000).filter { it.value in 20.0..350.0 }.forEach {
                val t = Instant.ofEpochSecond(it.utc)
                records += WeightRecord(t, zone(t), Mass.kilograms(it.value), meta("weight:${it.utc}", version))
            }
        }

        // --- Workouts: recorded walks. ---
        if (allowed(granted, ExerciseSessionRecord::class)) {
            // Keeps walks ending at or after the window start with a positive duration. They use
            // actively recorded metadata, unlike the other records.
            store.walks(100).filter { it.end >= dayStart && it.end > it.start }.forEach {
                val s = Instant.ofEpochSecond(it.start)
                val e = Instant.ofEpochSecond(it.end)
                // The note gives the distance in kilometres with two decimals, for example 3456 m
                // becomes "3.46 km by GPS".
                records += ExerciseSessionRecord(s, zone(s), e, zone(e),
                    Metadata.activelyRecorded(device, "ownbeat:walk:${it.start}", version),
                    ExerciseSessionRecord.EXERCISE_TYPE_WALKING, "Walk",
                    "%.2f km by GPS".format(it.distanceM / 1000.0))
            }
        }

        // Batches go in one after another. An exception from one leaves this method after earlier
        // batches are already stored.
        records.chunked(500).forEach { hc.insertRecords(it) }   // insert in batches of 500
        if (records.isNotEmpty()) log("== Health Connect: ${records.size} records written")
        // Counts every record sent, including those that replace records from an earlier run.
        return records.size
    }

    private fun allowed(granted: Set<String>, type: KClass<out Record>) =
        HealthPermission.getWritePermission(type) in granted

    /**
     * Any stage other than the four named ones is written as generic sleep.
     */
    private fun stageType(s: Stage): Int = when (s) {
        Stage.AWAKE -> SleepSessionRecord.STAGE_TYPE_AWAKE
        Stage.REM -> SleepSessionRecord.STAGE_TYPE_REM
        Stage.DEEP -> SleepSessionRecord.STAGE_TYPE_DEEP
        Stage.LIGHT -> SleepSessionRecord.STAGE_TYPE_LIGHT
        else -> SleepSessionRecord.STAGE_TYPE_SLEEPING
    }

    /** Groups samples by clock hour. Each block ends at the latest sample end (a sample counts at
     *  least a minute), clipped to the hour and never shorter than a minute. */
    private fun <R> List<Sync.Sample>.hourly(
        make: (Instant, Instant, List<Sync.Sample>) -> R,
    ): List<R> {
        // The key is the sample time rounded down to its hour, and groups keep the order in which
        // their hour first appears. For samples at h+100 with no duration and at h+1500 lasting
        // 300 s, the latest end is h+1800.
        return groupBy { it.utc - (it.utc % 3600) }.map { (h, xs) ->
            val ends = xs.maxOf { it.utc + it.durationS.coerceAtLeast(60) }
            // A sample at h+3590 lasting 600 s would reach h+4190, so the block is clipped to
            // h+3600.
            val end = minOf(ends, h + 3600)
            // Even if clipping left the block short, its end is at least a minute after the hour
            // start.
            make(Instant.ofEpochSecond(h), Instant.ofEpochSecond(maxOf(end, h + 60)), xs)
        }
    }

    companion object {
        /**
         * Covers the same eleven record types that export checks, one write permission each.
         */
        val PERMISSIONS: Set<String> = setOf(
            StepsRecord::class, DistanceRecord::class, ActiveCaloriesBurnedRecord::class,
            HeartRateRecord::class, HeartRateVariabilityRmssdRecord::class,
            OxygenSaturationRecord::class, BodyTemperatureRecord::class,
            RespiratoryRateRecord::class, SleepSessionRecord::class, WeightRecord::class,
            ExerciseSessionRecord::class,
        ).map { HealthPermission.getWritePermission(it) }.toSet()
    }
}
