// Stand-in for Health Connect's units (see HealthConnectClient.kt).
package androidx.health.connect.client.units

class Length private constructor(val inMeters: Double) {
    companion object { @JvmStatic fun meters(value: Double) = Length(value) }
}

class Energy private constructor(val inKilocalories: Double) {
    companion object { @JvmStatic fun kilocalories(value: Double) = Energy(value) }
}

class Mass private constructor(val inKilograms: Double) {
    companion object { @JvmStatic fun kilograms(value: Double) = Mass(value) }
}

class Temperature private constructor(val inCelsius: Double) {
    companion object { @JvmStatic fun celsius(value: Double) = Temperature(value) }
}

class Percentage(val value: Double)
