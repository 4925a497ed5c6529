/*
 * Dialogs and page pieces of the cloud account: status banners and the security notice of the
 * account screen, the waiting-list dialog, the API-key manager (list, create, copy, revoke) and
 * the shared helpers of the sign-in screens (error text, banner, sensitive clipboard, busy
 * indicator, capability probe). Network calls run on the IO dispatcher.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.PersistableBundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudCreateMcpTokenResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudMcpTokenItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Api
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.LocalMcpKeyEntry
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudRequest
import nodomain.freeyourgadget.gadgetbridge.vitabridge.buildAssistantPrompt
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeCloudAuthDialogs {
    /**
     * Formats a key's creation or use date as a four-digit year, month and day, zero-padded and
     * joined by hyphens, with no time part.
     */
    val KEY_DATE_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    /**
     * Same date pattern plus a 24-hour clock time with zero-padded hours and minutes, for places
     * where the day alone is not precise enough.
     */
    val KEY_TIME_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * At most one busy dialog per activity. Weak keys let a finished activity be collected even if
     * hideBusyProgress was never called for it.
     */
    private val busyDialogs = WeakHashMap<Activity, Dialog>()

    /** Puts [value] on the clipboard marked as sensitive, so the system does not preview it. */
    fun copySensitiveToClipboard(context: Context, label: String, value: String) {
        // The label is the clip's name in its description, and the value is the text that is
        // pasted.
        val clip = ClipData.newPlainText(label, value)
        clip.description.extras = PersistableBundle().apply {
            // From API 33 the platform constant is used. Older devices get the same extra key
            // written as a literal, because the constant does not exist there.
            putBoolean(if (Build.VERSION.SDK_INT >= 33) ClipDescription.EXTRA_IS_SENSITIVE else "android.content.extra.IS_SENSITIVE", true)
        }
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(clip)
    }

    /**
     * Restyles an existing TextView in place, so the caller keeps ownership of the view and can
     * hide it again later.
     */
    fun showBanner(view: TextView, context: Context, text: CharSequence, error: Boolean) {
        // Error banners use the coral ink and tint, and all others use teal.
        view.text = text
        view.setTextColor(context.getColor(if (error) R.color.vb_coral else R.color.vb_teal_ink))
        // A fresh drawable is built on every call, so switching between error and non-error
        // colours never leaves the old fill behind.
        view.background = GradientDrawable().apply {
            cornerRadius = context.dp(12).toFloat()
            setColor(context.getColor(if (error) R.color.vb_coral_tint else R.color.vb_teal_tint))
        }
        view.setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
        // The view may start out GONE, as in the create-key dialog, so each call makes it visible.
        view.visibility = View.VISIBLE
    }

    /**
     * Error text for both the sign-in screens and the key dialogs comes from
     * CloudV1Api.messageFromException, so all of them phrase failures the same way.
     */
    fun formatCloudError(context: Context, error: Throwable): String = CloudV1Api.messageFromException(error, context)

    /** The server's capabilities, or null when it cannot be reached or answers with an error. */
    suspend fun fetchCapabilitiesQuietly(server: String): CloudAuthCapabilities? = withContext(Dispatchers.IO) {
        // Any failure of the capability request becomes null, so a caller cannot tell an
        // unreachable server from an error answer.
        runCatching { VitaBridgeCloudClient(server).getAuthCapabilities() }.getOrNull()
    }

    /**
     * Takes the first locale of the current configuration as a BCP 47 tag. The waiting list
     * receives it with the e-mail address.
     */
    fun currentLocaleTag(context: Context): String = context.resources.configuration.locales[0].toLanguageTag()

    /**
     * Replaces any busy dialog already open for this activity. Otherwise the old one would stay on
     * screen with no map entry left to dismiss it.
     */
    fun showBusyProgress(activity: Activity, text: String) {
        hideBusyProgress(activity)
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(activity.dp(24), activity.dp(20), activity.dp(24), activity.dp(20))
            addView(ProgressBar(activity))
            addView(TextView(activity).apply { this.text = text; setPadding(activity.dp(16), 0, 0, 0) })
        }
        // The dialog cannot be cancelled, so back or an outside tap leaves it open. Only
        // hideBusyProgress closes it, and each show needs a matching hide.
        busyDialogs[activity] = AlertDialog.Builder(activity).setView(row).setCancelable(false).show()
    }

    fun hideBusyProgress(activity: Activity) {
        // remove returns null when no dialog is registered, so hiding twice, or without a show,
        // does nothing.
        busyDialogs.remove(activity)?.dismiss()
    }

    /** How the cloud keeps the data: retention, e-mailed codes of [codeDigits] digits, keys that can be revoked. */
    fun buildSecurityNoticeSection(context: Context, retentionDays: Int, codeDigits: Int): View =
        banner(context, context.getText(R.string.vb_cloud_security_title),
            context.getString(R.string.vb_cloud_security_body, retentionDays, codeDigits), R.color.vb_sunk, R.color.vb_ink2, null, null)

    /**
     * The action button appears only when both actionLabel and action are given.
     */
    fun buildAmberStatusBanner(
        context: Context,
        title: CharSequence,
        body: CharSequence,
        actionLabel: CharSequence? = null,
        action: (() -> Unit)? = null,
    ): View = banner(context, title, body, R.color.vb_amber_tint, R.color.vb_amber_ink, actionLabel, action)

    fun buildBetaPerkBanner(context: Context): View =
        banner(context, context.getText(R.string.vb_cloud_beta_perk_row_title), context.getText(R.string.vb_cloud_beta_perk_row_sub),
            R.color.vb_teal_tint, R.color.vb_teal_ink, null, null)

    /**
     * Builds a rounded vertical card with a title at size 15 and a body at size 13, both in the
     * same ink colour, with an optional secondary button below.
     */
    private fun banner(
        context: Context,
        title: CharSequence,
        body: CharSequence,
        background: Int,
        ink: Int,
        actionLabel: CharSequence?,
        action: (() -> Unit)?,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(14))
        this.background = GradientDrawable().apply {
            cornerRadius = context.dp(16).toFloat()
            setColor(context.getColor(background))
        }
        addView(VitaBridgeDialogs.label(context, title, 15f, ink, true))
        addView(VitaBridgeDialogs.label(context, body, 13f, ink, false).apply { setPadding(0, context.dp(4), 0, 0) })
        // A label without an action, or an action without a label, adds no button.
        if (actionLabel != null && action != null) {
            // -2 is WRAP_CONTENT in both directions, so the button takes its own width instead of
            // the card's.
            addView(VitaBridgeButtons.full(context, actionLabel, VitaBridgeButtons.Tone.SECONDARY) { action() },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = context.dp(10) })
        }
    }

    /** Asks for an e-mail address and puts it on the server's waiting list. */
    fun showWaitlistDialog(context: Context, server: String) {
        val field = VitaBridgeDialogs.Field(context, VitaBridgeDialogs.InputFieldSpec(
            label = context.getText(R.string.vb_cloud_email_row_title),
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        ), View.NO_ID, true)
        // The dialog's title and its confirm button share the waiting-list action text, and the
        // body explains that capacity is full.
        val builder = VitaBridgeDialogs.Builder(context, context.getText(R.string.vb_cloud_waitlist_action), context.getText(R.string.vb_cloud_capacity_full_body))
        builder.addContent(field.root, 12)
        builder.addActions(context.getText(android.R.string.cancel), context.getText(R.string.vb_cloud_waitlist_action)) {
            // The address is read and trimmed only when confirm is pressed. The value is not
            // checked before it is sent.
            val email = field.value.trim()
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                val result = withContext(Dispatchers.IO) {
                    // runCatching turns a network failure into a failed Result, and fold below
                    // sorts the outcomes.
                    runCatching { VitaBridgeCloudClient(server).joinWaitlist(email, currentLocaleTag(context)) }
                }
                // The client's boolean picks the message: true gives the "already on the list"
                // text, false the "joined" text. A failure gives the formatted error.
                val text = result.fold(
                    { already -> context.getString(if (already) R.string.vb_cloud_waitlist_already else R.string.vb_cloud_waitlist_joined) },
                    { formatCloudError(context, it) },
                )
                // lifecycleScope runs on the main dispatcher, so the toast is shown on the UI
                // thread after the IO block returns.
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            }
        }
        builder.dialog.show()
    }

    /** Creates an API key with [label] on the server and keeps it in the local key vault. */
    fun createApiKey(session: CloudV1Session, secrets: VitaBridgeSecretStore, label: String): CloudCreateMcpTokenResult {
        // The client points at the server the session belongs to.
        val client = VitaBridgeCloudClient(session.server)
        // The result is cast to CloudCreateMcpTokenResult, so any other return type throws a
        // ClassCastException here.
        val created = client.executeWithAutoRefresh(secrets, session, VitaBridgeCloudRequest(client, label, 3)) as CloudCreateMcpTokenResult
        // The key is stored on the phone only after the server call returns. A thrown error skips
        // the save and propagates to the caller.
        secrets.saveLocalMcpKey(created.id, created.label, created.mcpToken, created.mcpTokenPrefix)
        return created
    }

    /**
     * Asks for a label and creates a key. With [forImmediateCopy] the assistant prompt for the new
     * key goes straight to the clipboard; otherwise the key is shown with its copy buttons.
     */
    fun showCreateApiKeyDialog(
        activity: AppCompatActivity,
        session: CloudV1Session,
        store: VitaBridgeSecretStore,
        forImmediateCopy: Boolean,
        template: AssistantPromptTemplate,
        onCreated: (CloudCreateMcpTokenResult) -> Unit,
    ) {
        val field = VitaBridgeDialogs.Field(activity, VitaBridgeDialogs.InputFieldSpec(
            label = activity.getText(R.string.vb_cloud_keys_label),
            hint = activity.getText(R.string.vb_cloud_keys_default_label),
        ), View.NO_ID, false)
        val banner = TextView(activity).apply { visibility = View.GONE }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0)
            addView(field.root)
            addView(banner, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(10) })
        }
        val action = if (forImmediateCopy) R.string.vb_cloud_keys_create_and_copy_action else R.string.vb_cloud_keys_create_action
        // The positive button gets a null listener here and is rewired once the dialog is shown. A
        // builder listener would close the dialog on every tap, even while the request runs.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.vb_cloud_keys_create_action)
            .setView(content)
            .setPositiveButton(action, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // This shared flag blocks a second submit from a double tap. createApiKeyAndReport
        // receives it, so that function decides when it is cleared.
        val submitting = Ref.BooleanRef()
        dialog.setOnShowListener {
            // getButton returns a button only after the dialog is shown, which is why the wiring
            // sits in the show listener.
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.setOnClickListener {
                if (submitting.element) return@setOnClickListener
                submitting.element = true
                positive.isEnabled = false
                positive.alpha = 0.45f
                positive.text = activity.getString(R.string.vb_cloud_submitting)
                // An empty or blank entry falls back to the default label text. For example, "   "
                // is trimmed to "" and then replaced.
                val label = field.value.trim().ifEmpty { activity.getString(R.string.vb_cloud_keys_default_label) }
                activity.lifecycleScope.launch {
                    createApiKeyAndReport(submitting, activity, session, store, label, dialog, forImmediateCopy, template, onCreated, positive, banner)
                }
            }
        }
        dialog.show()
    }

    /**
     * The key manager: the account's keys with copy and revoke, and a button for a new key.
     * [onCacheChanged] runs whenever the keys kept on this phone may have changed.
     */
    fun showApiKeyManager(
        context: AppCompatActivity,
        session: CloudV1Session,
        secrets: VitaBridgeSecretStore,
        promptTemplate: AssistantPromptTemplate,
        onCacheChanged: () -> Unit,
    ) {
        // countView and statusView take turns on screen: a successful load shows the count, and a
        // failed load shows the error text instead.
        val countView = TextView(context).apply { setTextColor(context.getColor(R.color.vb_ink2)) }
        val statusView = TextView(context).apply { setTextColor(context.getColor(R.color.vb_ink3)) }
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(20), context.dp(8), context.dp(20), 0)
            addView(countView)
            addView(statusView)
            addView(list)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.vb_cloud_keys_title)
            .setView(content)
            .setPositiveButton(R.string.vb_cloud_keys_create_action, null)
            .setNegativeButton(R.string.vb_cloud_keys_close, null)
            .create()
        // Holds the running list-load job. Dismissing the dialog cancels it, and so does a revoke
        // started with this same ref.
        val jobRef = Ref.ObjectRef<Job?>()
        // The load lambda is stored in a ref because the render and load helpers below need it
        // before it is assigned. It is set before any load can start, since load() first runs in
        // the show listener.
        val loadRef = Ref.ObjectRef<(suspend () -> Unit)?>()
        // The refresh callback first runs onCacheChanged, then starts a new list load and stores
        // its job in jobRef, where it can be cancelled.
        val render = CloudKeysListUpdate(
            Ref.ObjectRef(), Ref.IntRef(), countView, context, list, secrets, promptTemplate, session,
            { onCacheChanged(); jobRef.element = context.lifecycleScope.launch { loadCloudKeys(context, session, secrets, {}, loadRef, statusView, countView) } },
            jobRef, Ref.BooleanRef(), statusView, Ref.ObjectRef(), Ref.ObjectRef(),
        )
        // Fetches the key list and renders it with the active count, then shows the count and
        // hides any earlier error.
        loadRef.element = {
            val tokens = CloudV1Api(secrets).listMcpTokens()
            render(tokens.tokens, tokens.activeCount)
            countView.visibility = View.VISIBLE
            statusView.visibility = View.GONE
        }
        val load = CloudKeysLoadStart(countView, statusView, context, jobRef, session, secrets, onCacheChanged, loadRef)
        // The create button and the first load are set up only once the dialog is on screen, so
        // the button exists and the list starts loading as the dialog opens.
        dialog.setOnShowListener {
            val create = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val showCreate = ShowCreateApiKeyAction(Ref.BooleanRef(), context, session, secrets, promptTemplate, { load() }, jobRef)
            create.setOnClickListener { showCreate(dialog, create) }
            load()
        }
        // Cancelling on dismiss keeps a late response from rendering into a closed dialog.
        dialog.setOnDismissListener { jobRef.element?.cancel() }
        dialog.show()
    }

    /** Revokes the key [id] and reloads the list through [onRevoked]; a running list load in [resultRef] is cancelled. */
    suspend fun revokeTokenAndRefresh(
        activity: AppCompatActivity,
        session: CloudV1Session,
        store: VitaBridgeSecretStore,
        id: Int,
        label: String,
        template: AssistantPromptTemplate,
        onRevoked: () -> Unit,
        resultRef: Ref.ObjectRef<Job?>,
    ) {
        // Any load still in flight is cancelled first, so an older list cannot render after the
        // revoke's refresh.
        resultRef.element?.cancel()
        // If the revoke throws, the exception propagates: the toast and onRevoked are skipped, and
        // the list is not reloaded.
        CloudV1Api(store).revokeMcpToken(session.apiToken, id)
        Toast.makeText(activity, activity.getString(R.string.vb_cloud_keys_revoked_labeled, label), Toast.LENGTH_SHORT).show()
        onRevoked()
    }
}

/** Loads the key list through [loadRef]; a failure shows in [statusView] and hides [view]. */
internal suspend fun loadCloudKeys(
    activity: AppCompatActivity,
    session: CloudV1Session,
    store: VitaBridgeSecretStore,
    onDone: () -> Unit,
    loadRef: Ref.ObjectRef<(suspend () -> Unit)?>,
    statusView: TextView,
    view: View,
) {
    // When no load lambda is set, nothing is fetched, but onDone still runs.
    try {
        loadRef.element?.invoke()
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown, so closing the dialog is not shown as an error and onDone is
        // skipped.
        throw e
    } catch (e: Exception) {
        // On failure the given view is hidden and the error message takes its place.
        view.visibility = View.GONE
        statusView.text = CloudV1Api.messageFromException(e, activity)
        statusView.visibility = View.VISIBLE
    }
    // Runs after a successful load or a handled failure, but not after a cancellation.
    onDone()
}

/** Copies the assistant prompt for a key of this phone, built from the session's server and the raw key. */
internal suspend fun copyRevealChoiceAndExit(
    activity: AppCompatActivity,
    context: Context,
    template: AssistantPromptTemplate,
    mcpHint: String,
    rawKey: String,
    label: String,
) {
    // The session is read on the IO dispatcher. When no session is stored, the prompt states a
    // 30-day retention.
    val retentionDays = withContext(Dispatchers.IO) { VitaBridgeSecretStore(context).cloudV1Session()?.retentionDays ?: 30 }
    // The prompt holds the raw key, so it goes through the sensitive clipboard path to keep it out
    // of clipboard previews.
    VitaBridgeCloudAuthDialogs.copySensitiveToClipboard(context, "VitaBridge AI Connect", buildAssistantPrompt(context, template, mcpHint, rawKey, retentionDays))
    activity.copyToastAndroid12(activity.getString(R.string.vb_cloud_copy_connect_ok_labeled, label))
}

/** From Android 13 the system confirms a copy itself, so the app's own toast is shown only before that. */
fun AppCompatActivity.copyToastAndroid12(text: String) {
    if (Build.VERSION.SDK_INT < 33) Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/**
 * Only ERROR changes how the alert looks: it makes the confirm button destructive.
 */
enum class AlertKind { INFO, ERROR }

/**
 * All four fields are resource ids and are resolved to text only when the alert is shown.
 */
data class AlertSpec(val titleRes: Int, val messageRes: Int, val kind: AlertKind, val confirmRes: Int)

fun AppCompatActivity.showStyledAlert(spec: AlertSpec) {
    /**
     * With no cancel text and an empty confirm action, the alert has one button that only closes
     * it.
     */
    VitaBridgeDialogs.showConfirm(this, getText(spec.titleRes), getText(spec.messageRes), getText(spec.confirmRes),
        cancelText = null, destructive = spec.kind == AlertKind.ERROR) {}
}
