// Stand-in for Health Connect's record metadata (see HealthConnectClient.kt).
package androidx.health.connect.client.records.metadata

class Device(val type: Int, val manufacturer: String?, val model: String?) {
    companion object { const val TYPE_WATCH = 1 }
}

class Metadata private constructor(
    val recordingMethod: Int,
    val device: Device?,
    val clientRecordId: String?,
    val clientRecordVersion: Long,
) {
    companion object {
        const val RECORDING_METHOD_ACTIVELY_RECORDED = 1
        const val RECORDING_METHOD_AUTOMATICALLY_RECORDED = 2

        @JvmStatic fun autoRecorded(device: Device, clientRecordId: String, clientRecordVersion: Long) =
            Metadata(RECORDING_METHOD_AUTOMATICALLY_RECORDED, device, clientRecordId, clientRecordVersion)

        @JvmStatic fun activelyRecorded(device: Device, clientRecordId: String, clientRecordVersion: Long) =
            Metadata(RECORDING_METHOD_ACTIVELY_RECORDED, device, clientRecordId, clientRecordVersion)
    }
}
