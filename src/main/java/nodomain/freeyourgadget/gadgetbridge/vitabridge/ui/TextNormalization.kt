/*
 * Text forms that searches compare: the FAQ matches its query against questions and answers
 * without regard to case, accents or spacing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.text.Normalizer
import java.util.Locale

object TextNormalization {
    /** Lower case without accents and with single spaces: " Café  Sync" becomes "cafe sync". */
    fun faqSearchNormalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()
}
