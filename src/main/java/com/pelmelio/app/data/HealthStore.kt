package com.pelmelio.app.data

import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.wpp.Sync
import java.io.File
import java.io.IOException

/** Health data store. */
interface HealthStore {

    /** Insert samples. */
    fun addSamples(samples: List<Sync.Sample>): Int

    /** Newest sample for [metric], or null. */
    fun latest(metric: String): Sync.Sample?

    /** Samples for [metric] since [sinceUtc], capped at [limit]. */
    fun samples(metric: String, sinceUtc: Long, limit: Int = 5000): List<Sync.Sample>

    /** Un-uploaded rows (id, sample), capped at [limit]. */
    fun samplesNotUploaded(limit: Int = 2000): List<Pair<Long, Sync.Sample>>

    /**
     * Row ids come from samplesNotUploaded; passing other ids marks unrelated rows.
     */
    fun markUploaded(rowIds: List<Long>)

    /** Delete one sample. */
    fun deleteSample(metric: String, utc: Long)

    /** Newest timestamp across samples, or null. */
    fun newestUtc(): Long?

    fun addAlert(alert: Alert)

    /**
     * Returns at most limit alerts.
     */
    fun alerts(limit: Int = 100): List<Alert>

    /** Insert one raw battery reading. */
    fun addBattery(reading: BatteryReading)

    /** Battery readings since [sinceUtc]. */
    fun battery(sinceUtc: Long): List<BatteryReading>

    /** Most recent battery reading, or null. */
    fun lastBattery(): BatteryReading?

    fun addEcg(recording: EcgRecording): Long

    /**
     * Returns at most limit recordings.
     */
    fun ecgs(limit: Int = 100): List<EcgRecording>

    /**
     * Returns null when no recording has this id.
     */
    fun ecg(id: Long): EcgRecording?

    fun ecgsNotUploaded(): List<EcgRecording>

    /**
     * Takes the id returned by addEcg or read from ecgsNotUploaded.
     */
    fun markEcgUploaded(id: Long)

    /** Insert a walk row; returns its id. */
    fun addWalk(walk: Walk): Long

    /**
     * Matches the stored row by walk.id, so the id must come from addWalk.
     */
    fun updateWalk(walk: Walk)

    /**
     * Returns at most limit walks.
     */
    fun walks(limit: Int = 200): List<Walk>

    /**
     * Returns null when no walk has this id.
     */
    fun walk(id: Long): Walk?

    fun addWalkPoints(walkId: Long, points: List<WalkPoint>)

    /**
     * Points belong to the walk whose id was passed to addWalkPoints.
     */
    fun walkPoints(walkId: Long): List<WalkPoint>

    /** Delete a walk. */
    fun deleteWalk(id: Long)

    /** Key/value settings. */
    fun getKv(key: String): String?
    fun putKv(key: String, value: String)

    /** The database schema version. */
    fun getSchemaVersion(): Int

    /** Copies the database to [file]. */
    @Throws(IOException::class)
    fun backupTo(file: File)

    /**
     * Call once the store is no longer used; later calls may fail.
     */
    fun close()
}
