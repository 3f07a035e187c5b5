/*
 * Checks that the app name, the widget layout with all the view ids VitalsWidget writes, and the
 * manrope font resource resolve under Robolectric.
 */
package com.pelmelio.app

import android.view.LayoutInflater
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun `resources resolve by the numbers in R, and the widget layout inflates with its views`() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("PelmeLio", app.getString(R.string.app_name))
        assertEquals("PelmeLio", app.packageManager.getApplicationLabel(app.applicationInfo).toString())
        // Inflated without a parent, so the root view is the layout's own top element.
        val root = LayoutInflater.from(app).inflate(R.layout.widget_vitals, null)
        assertEquals(R.id.w_root, root.id)
        for (id in listOf(R.id.w_label, R.id.w_score, R.id.w_hr, R.id.w_steps, R.id.w_battery)) assertTrue(root.findViewById<TextView>(id) != null)
        // The font is read as raw bytes, the same way the theme loads it.
        assertTrue(app.resources.openRawResource(R.font.manrope).use { it.readBytes().size } > 1000)
    }
}
