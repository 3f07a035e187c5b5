/*
 * Defines the closed set of alert rule kinds as a sealed class, so a when over Rule can be
 * exhaustive. Each of the seven data classes overrides id and enabled and adds its own settings.
 */
package com.pelmelio.alerts

sealed class Rule {
    /**
     * Above and Below need an explicit id; other kinds default to a fixed string, so two of one
     * kind share an id unless one is set.
     */
    abstract val id: String
    /**
     * Every kind defaults enabled to true.
     */
    abstract val enabled: Boolean

    data class Above(
        override val id: String,
        val metric: String,
        val threshold: Double,
        val forMinutes: Int = 0,
        override val enabled: Boolean = true,
    ) : Rule()

    data class Below(
        override val id: String,
        val metric: String,
        val threshold: Double,
        val forMinutes: Int = 0,
        override val enabled: Boolean = true,
    ) : Rule()

    data class EcgNotNormal(
        override val id: String = "ecg",
        override val enabled: Boolean = true,
    ) : Rule()

    data class BatteryLow(
        override val id: String = "battery",
        val percent: Int = 15,
        override val enabled: Boolean = true,
    ) : Rule()

    data class IllnessSigns(
        override val id: String = "illness",
        override val enabled: Boolean = true,
    ) : Rule()

    data class Inactive(
        override val id: String = "inactive",
        val hours: Int = 4,
        val fromHour: Int = 9,
        val toHour: Int = 20,
        override val enabled: Boolean = true,
    ) : Rule()

    data class NoData(
        override val id: String = "nodata",
        val hours: Int = 12,
        override val enabled: Boolean = true,
    ) : Rule()
}
