/*
 * Redraws the cloud MCP key list in a container each time it is called with fetched items and an
 * active count. It first stores both values in shared Ref holders and updates the count line. It
 * then shows either a single empty-state box or one row per item, with a 1dp hairline between
 * rows. Each row shows a title and meta text. A copy capsule appears only when the secret store
 * has a matching local key, and a revoke capsule confirms in a dialog before it calls the cloud
 * API. State set by the click handlers (dirty flag, selected item, status text) lives in Refs
 * owned by the caller, so the enclosing screen can read it after callbacks run.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.time.Instant
import java.time.ZoneId

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudMcpTokenItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Api
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.LocalMcpKeyEntry
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeButtons.rowCapsule
import nodomain.freeyourgadget.vitabridge.R

/**
 * Implemented as a function object of (items, activeCount), so it can be passed wherever such a
 * callback is expected; it keeps no state of its own beyond the references it was built with.
 */
internal class CloudKeysListUpdate(
    private val listRef: Ref.ObjectRef<List<CloudMcpTokenItem>?>,
    private val indexRef: Ref.IntRef,
    private val countView: TextView,
    private val activity: AppCompatActivity,
    private val container: LinearLayout,
    private val store: VitaBridgeSecretStore,
    private val template: AssistantPromptTemplate,
    private val session: CloudV1Session,
    private val onChanged: () -> Unit,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val dirtyRef: Ref.BooleanRef,
    private val statusView: TextView,
    private val selectedRef: Ref.ObjectRef<CloudMcpTokenItem?>,
    private val pendingRef: Ref.ObjectRef<LocalMcpKeyEntry?>,
) : (List<CloudMcpTokenItem>, Int) -> Unit {
    override fun invoke(items: List<CloudMcpTokenItem>, activeCount: Int) {
                // The refs are written before the empty check, so the caller sees the latest list
                // and count even when the method returns early with the placeholder.
                listRef.element = items
                indexRef.element = activeCount
                countView.text = activity.getString(
                    R.string.vb_cloud_keys_count,
                    items.size,
                    activeCount,
                )
                // Clearing first makes every call a full rebuild, so calling again with the same
                // items never duplicates rows.
                container.removeAllViews()
                if (items.isEmpty()) {
                    val empty = TextView(activity)
                    empty.text = activity.getString(R.string.vb_cloud_keys_empty)
                    empty.textSize = 13f
                    empty.setTextColor(activity.getColor(R.color.vb_ink3))
                    empty.setBackgroundResource(R.drawable.vb_bg_box_sunk_r12)
                    empty.setPadding(
                        activity.dp(12), activity.dp(12),
                        activity.dp(12), activity.dp(12),
                    )
                    container.addView(empty)
                    return
                }
                // A prefix counts as current only when the stored session exists and holds a
                // non-blank MCP token. A store read that throws gives null, and then no row gets
                // the current tag.
                val currentPrefix = runCatching { store.cloudV1Session() }.getOrNull()
                    ?.takeIf { !it.mcpToken.isNullOrBlank() }?.mcpTokenPrefix
                val currentBadge = activity.getString(R.string.vb_cloud_keys_current_tag)
                for ((i, item) in items.withIndex()) {
                    // A separator goes before every row except the first, so three items produce
                    // two hairlines.
                    if (i > 0) {
                        val rule = View(activity)
                        rule.setBackgroundColor(activity.getColor(R.color.vb_hair))
                        rule.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(1),
                        )
                        container.addView(rule)
                    }
                    // If the lookup throws, the item is treated as having no local key, which
                    // hides the copy capsule and rules out the current tag.
                    val local = runCatching { store.findLocalMcpKey(item.id, item.tokenPrefix) }.getOrNull()
                    // All three conditions must hold. For example, if the session prefix and the
                    // item prefix are both "abc" but no local entry is found, the row is not
                    // marked current.
                    val isCurrent = currentPrefix != null && currentPrefix == item.tokenPrefix && local != null
                    val createdAt = item.createdAt
                    // A blank date shows an em dash. Otherwise the value is parsed as an ISO-8601
                    // instant and formatted in the device time zone. If parsing fails, the first
                    // 10 characters of the raw string are shown instead.
                    val created = if (createdAt.isBlank()) {
                        "\u2014"
                    } else {
                        runCatching {
                            VitaBridgeCloudAuthDialogs.KEY_DATE_FMT.format(
                                Instant.parse(createdAt).atZone(ZoneId.systemDefault()),
                            )
                        }.getOrElse { createdAt.take(10) }
                    }
                    val lastUsed = item.lastUsedAt
                    // A null or blank last-used value selects the "never" template, which has no
                    // time slot. Any other value is parsed like the created date, and on failure
                    // falls back to its first 16 characters.
                    val meta = if (lastUsed.isNullOrBlank()) {
                        activity.getString(R.string.vb_cloud_keys_meta_never, item.tokenPrefix, created)
                    } else {
                        val lastUsedText = if (lastUsed.isBlank()) {
                            "\u2014"
                        } else {
                            runCatching {
                                VitaBridgeCloudAuthDialogs.KEY_TIME_FMT.format(
                                    Instant.parse(lastUsed).atZone(ZoneId.systemDefault()),
                                )
                            }.getOrElse { lastUsed.take(16) }
                        }
                        activity.getString(
                            R.string.vb_cloud_keys_meta_used,
                            item.tokenPrefix,
                            created,
                            lastUsedText,
                        )
                    }
                    val row = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        // In the text column below, a width of 0 with weight 1 gives the column
                        // all leftover width, which pushes the capsules to the row's end edge.
                        setPadding(activity.dp(2), activity.dp(10), activity.dp(2), activity.dp(10))
                    }
                    val textCol = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ).apply { marginEnd = activity.dp(8) }
                    }
                    val title = TextView(activity).apply {
                        // The current row gets the tag after a middle dot and a teal title colour;
                        // all other rows use the plain label and the default ink.
                        val displayLabel = if (isCurrent) "${item.label} · $currentBadge" else item.label
                        text = displayLabel
                        textSize = 14f
                        setTypeface(null, Typeface.BOLD)
                        setTextColor(activity.getColor(if (isCurrent) R.color.vb_teal_ink else R.color.vb_ink))
                    }
                    val metaLine = TextView(activity).apply {
                        text = meta
                        textSize = 11.5f
                        setTextColor(activity.getColor(R.color.vb_ink3))
                        setPadding(0, activity.dp(2), 0, 0)
                    }
                    textCol.addView(title)
                    textCol.addView(metaLine)
                    row.addView(textCol)
                    // The copy capsule is only added when a matching local key was found, because
                    // the click handler needs that entry to reveal or mask the key.
                    if (local != null) {
                        val copyBtn = rowCapsule(
                            activity,
                            activity.getString(R.string.vb_cloud_keys_copy_action),
                            VitaBridgeButtons.Tone.TONAL,
                            12,
                            onClick = {
                                    val raw = runCatching { store.revealLocalMcpKey(local) }.getOrNull()
                                if (raw.isNullOrBlank()) {
                                    // If revealing throws or returns blank, the masked display
                                    // form is copied instead, and the click ends without launching
                                    // the copy flow.
                                    VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(
                                        activity,
                                        activity.getString(R.string.vb_cloud_keys_label),
                                        local.displayMasked,
                                    )
                                    return@rowCapsule
                                }
                                activity.lifecycleScope.launch {
                                    // This runs in the activity's lifecycle scope, so it is
                                    // cancelled with the activity; it receives the raw key, the
                                    // item label, the template and the session's MCP hint.
                                    copyRevealChoiceAndExit(
                                        activity = activity,
                                        context = activity,
                                        template = template,
                                        mcpHint = session.mcpHint,
                                        rawKey = raw,
                                        label = item.label,
                                    )
                                }
                                },
                        )
                        copyBtn.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { marginEnd = activity.dp(4) }
                        row.addView(copyBtn)
                    }
                    row.addView(rowCapsule(
                        activity,
                        activity.getString(R.string.vb_cloud_keys_revoke_action),
                        VitaBridgeButtons.Tone.DANGER_TONAL,
                        12,
                        onClick = {
                                if (item.id <= 0) {
                                    // An item without an id (0 in the list) cannot be revoked, so an error alert
                                    // is shown and no shared state is touched.
                                    activity.showStyledAlert(
                                        AlertSpec(
                                            titleRes = R.string.vb_cloud_keys_title,
                                            messageRes = R.string.vb_cloud_keys_unsupported,
                                            kind = AlertKind.ERROR,
                                            confirmRes = android.R.string.ok,
                                        ),
                                    )
                                    return@rowCapsule
                                }
                                val wasDirty = dirtyRef.element
                                dirtyRef.element = true
                                statusView.visibility = View.GONE
                                selectedRef.element = item
                                AlertDialog.Builder(activity, R.style.VitaBridge_AlertDialog)
                                    .setTitle(R.string.vb_cloud_keys_title)
                                    .setMessage(
                                        activity.getString(
                                            R.string.vb_cloud_keys_revoke_body,
                                            item.label,
                                        ),
                                    )
                                    .setPositiveButton(R.string.vb_cloud_keys_revoke_confirm) { _, _ ->
                                        activity.lifecycleScope.launch {
                                            // The busy indicator is always hidden in the finally
                                            // block, so it goes away whether the revoke succeeds
                                            // or throws.
                                            VitaBridgeCloudAuthDialogs.showBusyProgress(activity, activity.getString(R.string.vb_cloud_keys_revoke_busy))
                                            try {
                                                val api = CloudV1Api(store = store)
                                                // The revoke uses the session's API token and the
                                                // item id. On success, the status shows a done
                                                // message and onChanged lets the caller reload the
                                                // list.
                                                api.revokeMcpToken(session.apiToken, item.id)
                                                dirtyRef.element = true
                                                statusView.text = activity.getString(R.string.vb_cloud_keys_revoke_done)
                                                statusView.visibility = View.VISIBLE
                                                onChanged()
                                            } catch (e: Exception) {
                                                // On failure, the status text comes from the
                                                // exception, and the selection is cleared, so the
                                                // item no longer counts as selected.
                                                statusView.text = CloudV1Api.messageFromException(e, activity)
                                                statusView.visibility = View.VISIBLE
                                                selectedRef.element = null
                                            } finally {
                                                VitaBridgeCloudAuthDialogs.hideBusyProgress(activity)
                                            }
                                        }
                                    }
                                    .setNegativeButton(R.string.vb_settings_cancel) { _, _ ->
                                        dirtyRef.element = wasDirty
                                        selectedRef.element = null
                                        }
                                    .show()
                                },
                    ))
                    container.addView(row)
                }
    }
}
