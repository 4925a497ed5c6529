/*
 * Parts of VitaBridgeWatchfacePreviewResolver.resolveBlocking kept out of the build: the Zepp OS
 * preview of .zpk/.zip/.wfz files and the Xiaomi preview (with the Amazfit probe) of .bin files.
 * They read the files through the firmware helpers of devices of the larger program that this one
 * does not support; without them those files go to the generic zip scan, as they did when a
 * helper failed. Each stood at the start of its extension's branch.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.net.Uri
import nodomain.freeyourgadget.gadgetbridge.devices.huami.amazfitbip.AmazfitBipFWHelper
import nodomain.freeyourgadget.gadgetbridge.devices.huami.zeppos.ZeppOsFwHelper
import nodomain.freeyourgadget.gadgetbridge.devices.xiaomi.XiaomiFWHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfacePreviewResolver.PreviewResult
import nodomain.freeyourgadget.vitabridge.R

internal fun zeppOsPreviewParked(context: Context, uri: Uri): PreviewResult? {
                try {
                    // Any exception from the helper is swallowed, so a file it cannot read still
                    // gets the generic zip scan below.
                    val helper = ZeppOsFwHelper(uri, context, emptyList(), emptySet())
                    val app = helper.gbDeviceApp
                    val small = app?.previewImage
                    if (small != null) {
                        val bmp = scaleDown(small)
                        return PreviewResult(
                            bmp,
                            subtitle = context.getString(R.string.vb_r2_dev_wf_preview_zeppos),
                            isWatchfaceCandidate = true
                        )
                    }
                } catch (_: Throwable) { }
    return null
}

internal fun xiaomiPreviewParked(context: Context, uri: Uri): PreviewResult? {
                try {
                    // Only files the helper classifies as a watchface use its preview. Everything
                    // else continues to the Amazfit probe and the zip scan.
                    val xh = XiaomiFWHelper(context, uri)
                    if (xh.isTypeWatchface) {
                        val raw = xh.watchfacePreview
                        if (raw != null) {
                            return PreviewResult(
                                scaleDown(raw),
                                subtitle = context.getString(R.string.vb_r2_dev_wf_preview_xiaomi),
                                isWatchfaceCandidate = true
                            )
                        }
                    }
                } catch (_: Throwable) { }
                // The probe's result is discarded and any failure is ignored. Either way, control
                // continues to the generic zip scan.
                try {
                    // Amazfit 固件只做探测，没有可用的预览路径
                    AmazfitBipFWHelper(context, uri).firmwareInfo.firmwareType
                } catch (_: Throwable) { }
    return null
}
