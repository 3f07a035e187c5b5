// Stand-in for Health Connect's record classes (see HealthConnectClient.kt): the fields that the
// export sets, in the order that it passes them.
package androidx.health.connect.client.records

import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Temperature
import java.time.Instant
import java.time.ZoneOffset

interface Record { val metadata: Metadata }

class StepsRecord(val startTime: Instant, val startZoneOffset: ZoneOffset?, val endTime: Instant, val endZoneOffset: ZoneOffset?,
                  val count: Long, override val metadata: Metadata) : Record

class DistanceRecord(val startTime: Instant, val startZoneOffset: ZoneOffset?, val endTime: Instant, val endZoneOffset: ZoneOffset?,
                     val distance: Length, override val metadata: Metadata) : Record

class ActiveCaloriesBurnedRecord(val startTime: Instant, val startZoneOffset: ZoneOffset?, val endTime: Instant, val endZoneOffset: ZoneOffset?,
                                 val energy: Energy, override val metadata: Metadata) : Record

class HeartRateRecord(val startTime: Instant, val startZoneOffset: ZoneOffset?, val endTime: Instant, val endZoneOffset: ZoneOffset?,
                      val samples: List<Sample>, override val metadata: Metadata) : Record {
    class Sample(val time: Instant, val beatsPerMinute: Long)
}

class HeartRateVariabilityRmssdRecord(val time: Instant, val zoneOffset: ZoneOffset?, val heartRateVariabilityMillis: Double,
                                      override val metadata: Metadata) : Record

class OxygenSaturationRecord(val time: Instant, val zoneOffset: ZoneOffset?, val percentage: Percentage, override val metadata: Metadata) : Record

class BodyTemperatureRecord(val time: Instant, val zoneOffset: ZoneOffset?, override val metadata: Metadata,
                            val temperature: Temperature, val measurementLocation: Int) : Record

class RespiratoryRateRecord(val time: Instant, val zoneOffset: ZoneOffset?, val rate: Double, override val metadata: Metadata) : Record

class SleepSessionRecord(val startTime: Instant, val startZoneOffset: ZoneOffset?, val endTime: Instant, val endZoneOffset: ZoneOffset?,
                         override val metadata: Metadata, val title: String?, val notes: String?, val stages: List<Stage>) : Record {
    class Stage(val startTime: Instant, val endTime: Instant, val stage: Int)

    companion object {
        const val STAGE_TYPE_AWAKE = 1
        const val STAGE_TYPE_SLEEPING = 2
        const val STAGE_TYPE_LIGHT = 3
        const val STAGE_TYPE_DEEP = 4
        const val STAGE_TYPE_REM = 5
    }
}

class WeightRecord(val time: Instant, val zoneOffset: ZoneOffset?, val weight: Mass, override val metadata: Metadata) : Record

class ExerciseSessionRecord(val startTime: Instant, val startZoneOffset: ZoneOffset?, val endTime: Instant, val endZoneOffset: ZoneOffset?,
                            override val metadata: Metadata, val exerciseType: Int, val title: String?, val notes: String?) : Record {
    companion object { const val EXERCISE_TYPE_WALKING = 1 }
}
