/*
 * The languages the app offers, as the `language` preference stores them.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

object VitaBridgeLanguageOptions {
    enum class Option(val code: String, val label: String) {
        SIMPLIFIED_CHINESE("zh-CN", "简体中文"),
        ENGLISH("en", "English"),
    }
}
