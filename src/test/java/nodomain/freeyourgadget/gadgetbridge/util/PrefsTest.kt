/*
 * Checks that GBPrefs parses integers, ISO dates and the weight unit from values stored as
 * strings, and that text it cannot parse gives back the default it was passed.
 */
package nodomain.freeyourgadget.gadgetbridge.util

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.model.WeightUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Test
    fun valuesStoredAsTextAreParsedAndUnreadableOnesGiveTheDefault() {
        val shared = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("t", Context.MODE_PRIVATE)
        shared.edit().putString("height", " 180").putString("goal", "lots").putString("born", "1990-02-03")
            .putString("bad_date", "3.2.1990").putString("unit_weight", "pound").apply()
        val prefs = GBPrefs(shared)
        // The leading space in " 180" does not stop it being read as 180.
        assertEquals(180, prefs.getInt("height", 175))
        // "lots" is not a number, so the default 8000 is returned.
        assertEquals(8000, prefs.getInt("goal", 8000))
        assertEquals(LocalDate.of(1990, 2, 3), prefs.getLocalDate("born", "2000-01-01"))
        // "3.2.1990" is not in yyyy-MM-dd form, so the default string is parsed instead.
        assertEquals(LocalDate.of(2000, 1, 1), prefs.getLocalDate("bad_date", "2000-01-01"))
        // The "unit_weight" value "pound" maps to WEIGHT_POUND.
        assertEquals(WeightUnit.WEIGHT_POUND, prefs.weightUnit)
    }
}
