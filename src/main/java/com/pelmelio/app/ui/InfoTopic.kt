/*
 * Holds a fixed catalogue of help topics, one enum constant per metric or app feature, each
 * holding only constant data. Each constant bundles a title, an icon from BrandIcons, a colour
 * selector, the explanatory body text, and two optional strings: a typical-range line and a
 * further-reading link, both null when omitted. The colour is stored as a function of BrandColors
 * rather than as a Color, so a caller must pass in a palette, and the topic then resolves to
 * whatever colour that palette gives the chosen role. There is no mutable state and no required
 * call order.
 */
package com.pelmelio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelmelio.app.ui.theme.BrandColors
import com.pelmelio.app.ui.theme.BrandIcons

/**
 * Plain-English explanations of the metrics, each with an optional typical range
 * and an optional link for further reading.
 */
enum class InfoTopic(val title: String, val icon: ImageVector, val color: (BrandColors) -> Color, val body: String, val typical: String? = null, val link: String? = null) {
    /**
     * Declaration order here is the order that values() and entries return, so moving a constant
     * changes any list built from them. This entry passes all six arguments by position, so
     * neither optional parameter falls back to null. The pulse role chosen here is shared with ECG
     * and FITNESS.
     */
    HEART_RATE(
        "Heart rate", BrandIcons.heart, { it.pulse },
        "Your watch measures heart rate with green light under the case (optical sensor), about every 10 minutes and continuously during workouts. Resting heart rate is the lowest steady rate of your day: it drops as fitness improves and rises with stress, illness, alcohol or poor sleep.",
        "Resting adults: usually 50–100 bpm. Trained athletes can be lower.",
        "https://en.wikipedia.org/wiki/Heart_rate",
    ),
    /**
     * The calm colour role is shared by HRV, WEIGHT and JOURNAL, so these three render in the same
     * colour under any palette.
     */
    HRV(
        "Heart-rate variability (HRV)", BrandIcons.hrv, { it.calm },
        "HRV is the tiny variation in time between heartbeats. Higher is generally a sign of good recovery; it falls with stress, illness, hard training or short sleep. Compare it with your own baseline, not with other people: it varies a lot from person to person. PelmeLio shows RMSSD in milliseconds.",
        "Highly individual (often 20–80 ms). Watch your trend.",
        "https://en.wikipedia.org/wiki/Heart_rate_variability",
    ),
    /**
     * The air role is shared by SPO2, BREATHING and BMI.
     */
    SPO2(
        "Blood oxygen (SpO2)", BrandIcons.spo2, { it.air },
        "SpO2 is how much of your blood's haemoglobin carries oxygen. Start a spot check from the watch menu, or let the watch measure overnight. Keep still with the watch snug above the wrist bone.",
        "Healthy at rest: 95–100 %. Below 92 % persistently is worth discussing with a doctor.",
        "https://en.wikipedia.org/wiki/Oxygen_saturation_(medicine)",
    ),
    /**
     * The warm role is shared only with CALORIES.
     */
    TEMPERATURE(
        "Temperature", BrandIcons.temperature, { it.warm },
        "Watches with a temperature sensor estimate body temperature from the skin and heat flow at the wrist, every minute. It needs a few days of wear to learn your baseline. Changes from your normal are more meaningful than the exact number: a rise can mean fever, illness or cycle changes.",
        "Typical body temperature: 36.1–37.2 °C (97–99 °F).",
        "https://en.wikipedia.org/wiki/Human_body_temperature",
    ),
    BREATHING(
        "Breathing rate", BrandIcons.lungs, { it.air },
        "Breaths per minute, measured while you're still, mostly overnight. A higher rate than usual can come with illness, fever or stress.",
        "Adults at rest: 12–20 breaths per minute.",
        "https://en.wikipedia.org/wiki/Respiratory_rate",
    ),
    /**
     * The move role is the most reused: STEPS, BATTERY, WALKS, READINESS and PRIVACY all select
     * it.
     */
    STEPS(
        "Steps and distance", BrandIcons.steps, { it.move },
        "Counted by the watch's motion sensor all day. Distance is estimated from your steps and height (set in your profile). Your daily goal is set on the Watch tab and shown on the watch's progress dial.",
        "A common goal is 7,000–10,000 steps a day.",
        "https://en.wikipedia.org/wiki/Pedometer",
    ),
    /**
     * No typical text is given, so link must be passed by name. Passed by position, this string
     * would land in the typical parameter instead. Here typical stays null and link is set.
     */
    CALORIES(
        "Active calories", BrandIcons.flame, { it.warm },
        "Energy you spent moving, on top of what your body burns at rest. Estimated from movement, heart rate and your profile (age, height, weight).",
        link = "https://en.wikipedia.org/wiki/Energy_homeostasis",
    ),
    /**
     * The night role is shared with STAY_CONNECTED.
     */
    SLEEP(
        "Sleep", BrandIcons.sleep, { it.night },
        "The watch detects sleep by itself from movement and heart rate, and splits the night into light, deep and REM sleep plus time awake. Efficiency is time asleep divided by time in bed. Regular bed and wake times matter as much as total hours.",
        "Adults: 7–9 hours a night. Deep sleep is often 10–25 %, REM 20–25 %.",
        "https://en.wikipedia.org/wiki/Sleep_cycle",
    ),
    /**
     * The typical slot here holds a disclaimer rather than a range. The enum does not tell the two
     * apart, since it is just a nullable String.
     */
    ECG(
        "ECG", BrandIcons.ecg, { it.pulse },
        "A 30-second single-lead ECG: start it from the watch, then rest two fingers of your other hand on the bezel. The watch checks the rhythm itself and labels it (for example Normal or possible AFib). Recordings are saved here and can be shared with a doctor.",
        "Not a medical diagnosis. If you have symptoms such as chest pain, call emergency services.",
        "https://en.wikipedia.org/wiki/Electrocardiography",
    ),
    /**
     * Five positional arguments are given, so typical is set and link keeps its null default.
     */
    BATTERY(
        "Watch battery", BrandIcons.battery, { it.move },
        "PelmeLio reads the battery at every sync, warns you when it runs low, and tells you when charging starts and when it's full. The estimate is based on how fast it drained recently.",
        "Battery life depends on the model, from about a week to several weeks; frequent SpO2 checks and workouts use more.",
    ),
    /**
     * Only the four required arguments are given, so typical and link are both null. Any reader of
     * these fields must handle null for this entry, as well as for BATTERY, CALORIES, READINESS,
     * JOURNAL and PRIVACY in one field or the other.
     */
    STAY_CONNECTED(
        "Stay connected", BrandIcons.bluetooth, { it.night },
        "Like the official app, PelmeLio keeps a Bluetooth link to your watch in the background so it syncs on its own and the watch never sits waiting for its phone. Android requires a silent notification while this runs. Bluetooth LE uses very little battery.",
    ),
    /**
     * The body describes a 10 % moving average. That smoothing is only text here; nothing in this
     * enum computes it.
     */
    WEIGHT(
        "Weight trend", BrandIcons.ruler, { it.calm },
        "Your weight can swing 1–2 kg (2–4 lb) from day to day with water, salt, food and hormones. The trend line smooths that noise (a 10 % moving average), so it shows the real direction. Weigh in at the same time each morning, after the bathroom and before breakfast.",
        "A sustainable change is about 0.25–1 % of body weight per week.",
        "https://en.wikipedia.org/wiki/Human_body_weight",
    ),
    BMI(
        "BMI (body mass index)", BrandIcons.target, { it.air },
        "BMI is weight divided by height squared. It's a quick population-level guide, but it can't tell muscle from fat, and it fits some ages and builds poorly. Athletes often score 'above the range' while being very fit. Use it as one signal among many.",
        "Adults: 18.5–24.9 is the usual healthy range (WHO).",
        "https://en.wikipedia.org/wiki/Body_mass_index",
    ),
    WALKS(
        "GPS walks", BrandIcons.distance, { it.move },
        "Walks are measured with your phone's GPS, which is more accurate than counting steps. If you get into a car, bus or train, PelmeLio notices fast movement without steps, leaves that stretch out, and ends the walk after 3 minutes. Your route stays on this phone; the map style is your choice in Settings.",
        "Brisk walking is about 5–6 km/h (3–4 mph). 150 minutes a week is a common health goal.",
        "https://en.wikipedia.org/wiki/Walking",
    ),
    /**
     * The typical string packs four score bands into one line separated by middle dots, with no
     * link. A caller that wants the bands one by one would have to split this text itself.
     */
    READINESS(
        "Readiness", BrandIcons.bolt, { it.move },
        "A simple 0–100 summary of how recovered you look today, compared with your own normal: last night's sleep, heart-rate variability, resting heart rate and temperature. It needs about 5 days of wear to learn your baseline. It's a nudge, not a rule: how you feel matters more.",
        "80+ ready · 60–79 steady · 40–59 take it easier · below 40 rest.",
    ),
    /**
     * This entry reuses BrandIcons.heart and the pulse role, so it looks exactly like HEART_RATE.
     * Only the title and text tell the two apart.
     */
    FITNESS(
        "Fitness estimate (VO2max)", BrandIcons.heart, { it.pulse },
        "VO2max is how much oxygen your body can use during hard exercise: a strong marker of heart and lung fitness. PelmeLio estimates it from how fast you walk compared with your heart rate (brisk walks of 10+ minutes). It's a rough estimate, not a lab test, but the trend over months is meaningful: it rises with regular brisk walking and exercise.",
        "Adults often range 25–50 ml/kg/min; higher is fitter, and it declines slowly with age.",
        "https://en.wikipedia.org/wiki/VO2_max",
    ),
    /**
     * Like STAY_CONNECTED, this entry has neither typical nor link, so both are null.
     */
    JOURNAL(
        "Journal", BrandIcons.book, { it.calm },
        "Tag your days (alcohol, late caffeine, a hard workout, stress…). PelmeLio compares the nights after tagged days with the others and tells you what seems to change your sleep, HRV and resting heart rate. It shows a pattern, not proof, and needs at least 3 tagged and 3 untagged days.",
    ),
    /**
     * As with CALORIES, link is passed by name with typical left null. This is the last constant,
     * and the trailing comma before the closing brace is valid Kotlin.
     */
    PRIVACY(
        "Your data stays yours", BrandIcons.shield, { it.move },
        "Your watch is paired with keys created on this phone. No Withings account, no cloud: readings are stored only on this phone. If you link a server, everything is encrypted on the phone first with your recovery key, so the server can't read it. Health Connect export is optional and write-only.",
        link = "https://health-companion.example",
    ),
}
