/*
 * Extension helpers on the Health Connect activity for getting WorkManager, choosing the history
 * length in a dialog, running a deferred data pull and opening Health Connect settings with a
 * fallback message.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.work.WorkManager

import nodomain.freeyourgadget.vitabridge.R

/**
 * Uses the application context so the WorkManager instance does not hold on to the activity.
 */
internal fun VitaBridgeHealthConnectActivity.createWorkManager(): WorkManager =
    WorkManager.getInstance(applicationContext)

internal fun VitaBridgeHealthConnectActivity.chooseHistoryDays() {
    val days = intArrayOf(7, 14, 30)
    val labels = arrayOf(
        getString(R.string.vb_ui_s_2a0a052c),
        getString(R.string.vb_ui_s_f6845cc9),
        getString(R.string.vb_ui_s_279e4c24),
    )
    // The dialog opens with the first label preselected. On confirm, applyHistoryDays receives the
    // days array together with the chosen index.
    VitaBridgeDialogs.showSingleChoice(
        this,
        getText(R.string.vb_ui_s_7a1384be),
        ArrayList(labels.map { label -> VitaBridgeDialogs.ChoiceItem(label, null) }),
        0,
        positiveText = getText(R.string.vb_ui_s_51b76ccf),
    ) { index -> applyHistoryDays(days, index) }
}

internal fun VitaBridgeHealthConnectActivity.pullExternalDataWhenIdle() {
    runWhenIdle { pullExternalData() }
}

internal fun VitaBridgeHealthConnectActivity.openHealthConnectSettingsOrToast() {
    // A false result means the settings screen could not be opened, and the user gets a toast
    // instead.
    if (!openHealthConnectSettings(this, false)) {
        toast(getString(R.string.vb_ui_s_1eaf2396))
    }
}
