// SuspendLambda is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.content.Context
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalServiceTokenStore
import nodomain.freeyourgadget.gadgetbridge.externalservices.endurain.EndurainApiClient
import nodomain.freeyourgadget.gadgetbridge.externalservices.endurain.EndurainTokenManager
import nodomain.freeyourgadget.gadgetbridge.externalservices.wanderer.WandererTokenManager
import nodomain.freeyourgadget.gadgetbridge.model.workout.Workout
import nodomain.freeyourgadget.gadgetbridge.util.InternetUtils
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudCreateMcpTokenResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudMcpTokenItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeCloudAuthDialogs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeRouteCanvasView
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDetailActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDeviceResolver

import org.slf4j.Logger
import org.slf4j.LoggerFactory

// Coroutine body shared by several suspending blocks; classId selects which one runs
internal class UploadOutcomeSuspend(
    // First captured value (context, cloud session, server URL or detail activity)
    @JvmField val capturedContext: Any?,
    // Second captured value
    @JvmField val target: Any?,
    // Third captured value
    @JvmField val workout: Any?,
    continuation: Continuation<Any?>?,
    @JvmField val classId: Byte
) :
    SuspendLambda(2, continuation),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {

    // Owning fragment for the upload body, the coroutine scope for the others
    @JvmField
    var outer: Any? = null

    /**
     * Convenience constructor for the upload body. It fixes classId to 0 and stores the owning
     * fragment in outer; the other bodies get outer from create instead.
     */
    constructor(
        fragment: WorkoutDetailsFragment,
        context: Context,
        target: EndurainUploadTarget,
        workout: Workout,
        continuation: Continuation<Any?>?
    ) : this(context, target, workout, continuation, 0) {
        // outer must be set here because invokeSuspend for classId 0 casts it to
        // WorkoutDetailsFragment to reach the device, and a null would fail that cast.
        outer = fragment
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(o: Any?, completion: Continuation<*>): Continuation<Unit> {
        // completion is widened to Continuation<Any?> so it can be passed to the primary
        // constructor.
        val continuation = completion as Continuation<Any?>
        // create builds a new instance with the same captured values and classId, so each call to
        // invoke runs on its own object. For classIds 1 to 4 the scope argument o becomes outer;
        // classId 0 keeps the fragment instead.
        when (classId.toInt()) {
            0 -> {
                return UploadOutcomeSuspend(
                    outer as WorkoutDetailsFragment,
                    capturedContext as Context,
                    target as EndurainUploadTarget,
                    workout as Workout,
                    continuation
                ) as Continuation<Unit>
            }

            1 -> {
                val uploadOutcomeSuspend = UploadOutcomeSuspend(capturedContext, target, workout, continuation, 1)
                uploadOutcomeSuspend.outer = o
                return uploadOutcomeSuspend as Continuation<Unit>
            }

            2 -> {
                val uploadOutcomeSuspend = UploadOutcomeSuspend(capturedContext, target, workout, continuation, 2)
                uploadOutcomeSuspend.outer = o
                return uploadOutcomeSuspend as Continuation<Unit>
            }

            3 -> {
                val uploadOutcomeSuspend = UploadOutcomeSuspend(capturedContext, target, workout, continuation, 3)
                uploadOutcomeSuspend.outer = o
                return uploadOutcomeSuspend as Continuation<Unit>
            }

            else -> {
                // Any classId other than 0 to 3 is rebuilt as 4, so the route-preview body in
                // invokeSuspend handles every unmatched id.
                val uploadOutcomeSuspend = UploadOutcomeSuspend(capturedContext, target, workout, continuation, 4)
                uploadOutcomeSuspend.outer = o
                return uploadOutcomeSuspend as Continuation<Unit>
            }
        }
    }

    /**
     * Function2 entry point. create wraps the scope and completion in a new instance, and
     * invokeSuspend is started on it with a successful Unit result.
     */
    override fun invoke(
        o: CoroutineScope,
        continuation: Continuation<Any?>
    ): Any? {
        val unit = Unit
        // The cast holds because every branch of create returns this class.
        return (this.create(o, continuation) as UploadOutcomeSuspend).invokeSuspend(Result.success(unit))
    }

    /**
     * No body here suspends, so each runs to the end in one call and returns its value directly.
     * Each calls result.getOrThrow first, so a failed resume result is rethrown rather than used
     * as data.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId.toInt()) {
            // Upload body: for one Endurain or Wanderer target, it decides whether the workout
            // needs a new upload, a resync or nothing.
            0 -> {
                val context = capturedContext as Context
                result.getOrThrow()

                val fragment = outer as WorkoutDetailsFragment
                val gbDevice = fragment.gbDevice
                // The track provider is fetched before any check because every upload and resync
                // path passes it on.
                val activityTrackProvider = gbDevice.deviceCoordinator
                    .getActivityTrackProvider(context, gbDevice)

                val target = this.target as EndurainUploadTarget
                val w = workout as Workout

                val summary = w.summary
                val workoutData = w.data
                // A summary without a database id cannot be matched to stored upload rows, so it
                // is reported as not applicable and is not uploaded.
                val localId = summary.id ?: return WorkoutUploader.SyncOutcome.NotApplicable
                // The hash of the current summary is compared with the stored one below, and a
                // difference leads to a resync.
                val sourceHash = WorkoutUploadStore.sourceHashOf(summary, null)
                // Reads the stored upload row for this summary and the target's service. When
                // there is no row, control goes straight to uploadNew at the end.
                val upload = WorkoutUploadStore.rowsForSummaries(listOf(localId))[localId]?.get(target.service)

                // Only rows with status 1 are checked against the remote service; a row with any
                // other status falls through to a new upload.
                if (upload != null && upload.status == 1) {
                    val remoteActivityId = upload.remoteActivityId
                    if (remoteActivityId != null) {
                        // Starts as FAILED, so any path that cannot finish the lookup ends as a
                        // failed outcome rather than a reupload. This covers a missing server
                        // preference, a non-numeric id and a timeout.
                        var lookup = RemoteLookup.FAILED
                        // A target classId of 0 queries Endurain by numeric activity id; any other
                        // value queries Wanderer by trail id.
                        when (target.classId.toInt()) {
                            0 -> {
                                // The stored id must parse as an Int: "42" gives 42, while "abc"
                                // gives null and leaves the lookup FAILED.
                                val activityId = remoteActivityId.toIntOrNull()
                                if (activityId != null) {
                                    val server = GBApplication.getPrefs().preferences.getString("endurain_server", null)
                                    if (server != null) {
                                        val mgr = EndurainTokenManager(context, "endurain_tokens")
                                        val client = EndurainApiClient(server, mgr)
                                        // The latch turns the callback-based token refresh into a
                                        // blocking wait, so the lookup result can be read on this
                                        // thread.
                                        val latch = CountDownLatch(1)
                                        var found = lookup
                                        // The lookup runs once the token refresh has finished
                                        mgr.performTokenRefresh(server) {
                                            found = client.lookupActivity(activityId)
                                            latch.countDown()
                                        }
                                        // If the callback has not counted down within 90 seconds,
                                        // lookup stays FAILED and any later result from the
                                        // callback is ignored.
                                        if (latch.await(90, TimeUnit.SECONDS)) {
                                            lookup = found
                                        }
                                    }
                                }
                            }

                            else -> {
                                val server = GBApplication.getPrefs().preferences.getString("wanderer_server", null)
                                if (server != null) {
                                    val mgr: ExternalServiceTokenStore = WandererTokenManager(context, "wanderer_tokens")

                                    val logger: Logger = LoggerFactory.getLogger(WandererTokenManager::class.java)

                                    // exists has three values. It is true for any 2xx status,
                                    // false only for 404, and null for any other status or an
                                    // exception; null leaves lookup FAILED.
                                    val exists: Boolean? = try {
                                        val uri = Uri.parse(server + "/api/v1/trail/" + remoteActivityId)
                                        val headers = LinkedHashMap<String, String>()
                                        // The bearer header is added only when an api_token is
                                        // stored; otherwise the request is sent without
                                        // authorization.
                                        val apiToken = mgr.preferences.getString("api_token", null)
                                        if (apiToken != null) {
                                            headers.put("Authorization", "Bearer $apiToken")
                                        }
                                        val statusCode = InternetUtils.doStringRequestWithStatus(uri, headers = headers).statusCode
                                        when {
                                            // For example, status 204 counts as present, while 410
                                            // or a missing status is logged and treated as
                                            // unknown.
                                            statusCode != null && statusCode in 200..299 -> true
                                            statusCode == 404 -> false
                                            else -> {
                                                logger.warn("Looking up trail {} failed (status {})", remoteActivityId, statusCode)
                                                null
                                            }
                                        }
                                    } catch (e: Exception) {
                                        logger.error("Error looking up trail {}", remoteActivityId, e)
                                        null
                                    }
                                    when (exists) {
                                        true -> lookup = RemoteLookup.PRESENT
                                        false -> lookup = RemoteLookup.GONE
                                        null -> {}
                                    }
                                }
                            }
                        }
                        // GONE deletes the stale row and uploads the workout again as new. FAILED
                        // returns a failure and leaves the row untouched. PRESENT goes on to the
                        // hash comparison.
                        when (lookup) {
                            RemoteLookup.GONE -> {
                                WorkoutUploader.LOG.info("Service {} no longer holds activity {} of summary {}, uploading it again", target.service, remoteActivityId, localId)
                                WorkoutUploadStore.delete(target.service, localId)
                                return WorkoutUploader.uploadNew(
                                    context,
                                    gbDevice,
                                    activityTrackProvider,
                                    target,
                                    summary,
                                    sourceHash,
                                    workoutData
                                )
                            }
                            RemoteLookup.FAILED -> return WorkoutUploader.SyncOutcome.Failed(null)
                            RemoteLookup.PRESENT -> {}
                        }
                    }
                    // Equal hashes with no recorded error mean the remote copy matches. Otherwise
                    // resyncWorkout updates it, using the existing upload row.
                    return if (upload.sourceHash == sourceHash && upload.lastError == null) {
                        WorkoutUploader.SyncOutcome.AlreadyInStep
                    } else {
                        WorkoutUploader.resyncWorkout(context, gbDevice, activityTrackProvider, target, summary, upload, sourceHash, workoutData)
                    }
                }
                // Reached when no row exists or its status is not 1.
                return WorkoutUploader.uploadNew(context, gbDevice, activityTrackProvider, target, summary, sourceHash, workoutData)
            }

            // Revokes a cloud MCP token through the session's server. The matching local key is
            // removed only after that call returns without throwing.
            1 -> {
                result.getOrThrow()
                val session = capturedContext as CloudV1Session
                val store = target as VitaBridgeSecretStore
                val item = workout as CloudMcpTokenItem

                // runCatching turns any exception from the client or the store into a failed
                // Result, which is returned as the coroutine's value instead of being thrown.
                return runCatching {
                    val client = VitaBridgeCloudClient(session.server)
                    client.executeWithAutoRefresh(store, null) { tok ->
                        client.revokeMcpToken(tok, item.id)
                    }
                    store.removeLocalMcpKey(item.id, item.tokenPrefix)
                    Unit
                }
            }

            // Creates an MCP token with the given label and stores its id, label, token and prefix
            // locally. On success the Result carries the creation result.
            2 -> {
                result.getOrThrow()
                val session = capturedContext as CloudV1Session
                val store = target as VitaBridgeSecretStore
                val label = workout as String

                return runCatching {
                    val client = VitaBridgeCloudClient(session.server)
                    val token: CloudCreateMcpTokenResult = client.executeWithAutoRefresh(store, null) { tok ->
                        client.createMcpToken(tok, label)
                    }!!
                    // The local key is saved only if creation did not throw, so a failed request
                    // leaves no local entry.
                    store.saveLocalMcpKey(token.id, token.label, token.mcpToken, token.mcpTokenPrefix)
                    token
                }
            }

            // Joins the waitlist with the email and the activity's current locale tag. The Result
            // wraps whatever joinWaitlist returns, or the exception it throws.
            3 -> {
                result.getOrThrow()
                val server = capturedContext as String
                val email = target as String
                val activity = workout as AppCompatActivity
                return runCatching {
                    val client = VitaBridgeCloudClient(server)
                    client.joinWaitlist(email, VitaBridgeCloudAuthDialogs.currentLocaleTag(activity))
                }
            }

            else -> {
                // Route-preview body. It returns the summary paired with its device only when
                // offline maps exist, the workout resolves to a known device and the summary
                // loads; in every other case it returns null.
                val nativeId = workout as Long
                result.getOrThrow()

                val context = capturedContext as VitaBridgeWorkoutDetailActivity
                // Without offline maps, nothing else is looked up.
                if (!VitaBridgeRouteCanvasView.hasOfflineMaps(context)) {
                    return null
                }
                val appInstance = GBApplication.appInstance
                // When there is no application instance, the device list is treated as empty.
                val devices = if (appInstance != null) {
                    Collections.unmodifiableList(appInstance.deviceManagerInstance.deviceList)
                } else {
                    null
                }
                val inMemoryDevices = devices ?: emptyList()
                val target = this.target as UnifiedWorkout
                // The resolver matches the in-memory devices by address through the supplied
                // selector.
                val resolve = VitaBridgeWorkoutDeviceResolver.resolve(
                    target.isLocalDb,
                    nativeId,
                    target.localDeviceAddress,
                    inMemoryDevices
                ) { it.address }
                // Any decision other than DEVICE_FOUND ends with null.
                if (resolve !is VitaBridgeWorkoutDeviceResolver.Decision.DEVICE_FOUND) {
                    return null
                }
                // use closes the read-only database handle. Any exception while loading is caught
                // and treated like a missing row.
                val summary: BaseActivitySummary? = runCatching {
                    GBApplication.acquireDbReadOnly().use { db ->
                        db.daoSession.baseActivitySummaryDao.load(nativeId)
                    }
                }.getOrNull()
                if (summary == null) {
                    return null
                }
                // Here resolve is known to be DEVICE_FOUND, so its device can be read.
                return Pair(summary, resolve.device)
            }
        }
    }
}
