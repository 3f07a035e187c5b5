// Stand-in for Health Connect's HealthPermission (see HealthConnectClient.kt).
package androidx.health.connect.client.permission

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
import kotlin.reflect.KClass

object HealthPermission {
    private val NAMES: Map<KClass<out Record>, String> = mapOf(
        StepsRecord::class to "STEPS", DistanceRecord::class to "DISTANCE",
        ActiveCaloriesBurnedRecord::class to "ACTIVE_CALORIES_BURNED", HeartRateRecord::class to "HEART_RATE",
        HeartRateVariabilityRmssdRecord::class to "HEART_RATE_VARIABILITY", OxygenSaturationRecord::class to "OXYGEN_SATURATION",
        BodyTemperatureRecord::class to "BODY_TEMPERATURE", RespiratoryRateRecord::class to "RESPIRATORY_RATE",
        SleepSessionRecord::class to "SLEEP", WeightRecord::class to "WEIGHT", ExerciseSessionRecord::class to "EXERCISE",
    )

    @JvmStatic fun getWritePermission(recordType: KClass<out Record>): String =
        "android.permission.health.WRITE_" + (NAMES[recordType] ?: throw IllegalArgumentException("no permission for $recordType"))
}
