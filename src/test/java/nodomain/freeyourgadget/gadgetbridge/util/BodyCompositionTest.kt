/*
 * Checks BodyCompositionCalculator.compute on one plausible weigh-in, and checks that an
 * implausible impedance or height gives null.
 */
package nodomain.freeyourgadget.gadgetbridge.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BodyCompositionTest {
    @Test
    fun weighInGivesLeanMassBasedCompositionAndImplausibleInputsGiveNone() {
        // Male, 30 years, 180 cm, 80 kg, 500 ohm: lean mass 0.205*80 + 0.637*64.8 - 0.18*30 + 12.5 = 64.78 kg.
        val c = BodyCompositionCalculator.compute(1, 30, 180, 80f, 500f)!!
        // Fat is (80 - 64.78) / 80 = 19.0 percent.
        assertEquals(19.0f, c.bodyFatPercent, 0.1f)
        assertEquals(59.1f, c.bodyWaterPercent, 0.1f)
        assertEquals(61.5f, c.muscleMassKg, 0.1f)
        assertEquals(1769, c.basalMetabolicRate)
        // An impedance of 90 ohm gives null, and so does a height of 90 cm with the first argument
        // 0.
        assertNull(BodyCompositionCalculator.compute(1, 30, 180, 80f, 90f))
        assertNull(BodyCompositionCalculator.compute(0, 30, 90, 80f, 500f))
    }
}
