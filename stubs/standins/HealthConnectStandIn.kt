/*
 * Stand-in for the Health Connect system service ("healthconnect", android.health.connect.
 * HealthConnectManager, API 34+), which Robolectric does not publish. The app reaches it the way
 * it reaches the real one: androidx connect-client asks Context.getSystemService("healthconnect")
 * (getSdkStatus) and then calls HealthConnectManager from HealthConnectClientUpsideDownImpl.
 * ShadowHealthServicesInitializer publishes a binder under that name, so the platform's own
 * service fetcher builds the real HealthConnectManager; ShadowHealthConnectManager answers the
 * calls the app makes (insert/update, read with paging, delete, change tokens and change logs)
 * from records kept in memory, as the service does: records travel as the platform's
 * RecordInternal, get an id, the writer's package and a modification time, and every write is
 * logged for the changes feed. Read and write permissions are the app's granted runtime
 * permissions (android.permission.health.*), as connect-client reads them; grant/revoke and
 * answerPermissionRequest stand in for the Health Connect permission screen; StandIns.start
 * grants -Dhealthconnect.granted=all|perm,perm (for the start command). Both shadows are listed in
 * src/test/resources/robolectric.properties.
 */
package standins

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsRequestUsingIds
import android.health.connect.ReadRecordsResponse
import android.health.connect.RecordIdFilter
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.Record
import android.health.connect.internal.datatypes.InstantRecordInternal
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.health.connect.internal.datatypes.utils.RecordMapper
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper
import android.os.OutcomeReceiver
import android.os.Process
import android.os.ext.SdkExtensions
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executor

/** The service's state: records by id, the change log and the change tokens handed out. */
object HealthConnectStandIn {
    private class Change(val id: String, val type: Int, val packageName: String, val deletedAt: Long?)
    private class Token(val position: Int, val types: Set<Int>, val packages: Set<String>)

    private val records = LinkedHashMap<String, RecordInternal<*>>()
    private val changes = ArrayList<Change>()
    private val tokens = ArrayList<Token>()

    /** The device the records belong to: each test's application starts with an empty service. */
    private var owner: Any? = null

    private fun fresh() {
        val app = RuntimeEnvironment.getApplication()
        if (owner !== app) {
            owner = app
            reset()
        }
    }

    /** Package that writes and reads while set: another app using the service. */
    @Volatile var callingPackage: String? = null

    /** Runs [block] as the app [packageName], e.g. a scale app writing weigh-ins. */
    fun <T> actingAs(packageName: String, block: () -> T): T {
        callingPackage = packageName
        try { return block() } finally { callingPackage = null }
    }

    /** The records now stored, as the platform records a reader gets. */
    @Synchronized
    fun stored(): List<Record> = fresh().let { records.values.map { it.toExternalRecord() } }

    /** Grants as the permission screen does: in the package's grant state and for checkSelfPermission. */
    fun grant(context: Context, permissions: Collection<String>) {
        permissions.forEach { context.packageManager.grantRuntimePermission(context.packageName, it, Process.myUserHandle()) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.toTypedArray())
    }

    fun revoke(context: Context, permissions: Collection<String>) {
        permissions.forEach { context.packageManager.revokeRuntimePermission(context.packageName, it, Process.myUserHandle()) }
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*permissions.toTypedArray())
    }

    /** The app's health permissions from its manifest. */
    fun declared(context: Context): List<String> =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty().filter { it.startsWith("android.permission.health.") }

    /**
     * The permission screen: answers the activity's pending permission request as the user would,
     * allowing every requested health permission or none.
     */
    fun answerPermissionRequest(activity: Activity, allow: Boolean = true) {
        val request = checkNotNull(shadowOf(activity).lastRequestedPermission) { "no permission request" }
        if (allow) grant(activity, request.requestedPermissions.filter { it.startsWith("android.permission.health.") })
        val results = request.requestedPermissions.map { activity.checkSelfPermissionGranted(it) }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    private fun Context.checkSelfPermissionGranted(permission: String): Int =
        if (grantedPermissions(this).contains(permission)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED

    private fun grantedPermissions(context: Context): Set<String> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        val names = info.requestedPermissions.orEmpty()
        return names.indices.filter { (info.requestedPermissionsFlags[it] and 2) != 0 }.map { names[it] }.toSet()
    }

    /** Grants what -Dhealthconnect.granted names ("all": every health permission in the manifest). */
    fun grantAtStart(context: Context) {
        val granted = System.getProperty("healthconnect.granted").orEmpty()
        if (granted.isNotBlank()) grant(context, if (granted == "all") declared(context) else granted.split(','))
    }

    @Synchronized
    fun reset() {
        owner = RuntimeEnvironment.getApplication()
        records.clear()
        changes.clear()
        tokens.clear()
    }

    private fun caller(): String = fresh().let { callingPackage ?: RuntimeEnvironment.getApplication().packageName }

    /** Checks the caller's permission for a record type; other apps hold their own grants. */
    private fun allowed(type: Int, write: Boolean): Boolean {
        if (callingPackage != null) return true
        val category = RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(type)
        val permission = if (write) HealthPermissions.getHealthWritePermission(category) else HealthPermissions.getHealthReadPermission(category)
        return permission in grantedPermissions(RuntimeEnvironment.getApplication())
    }

    private fun require(type: Int, write: Boolean) {
        if (!allowed(type, write)) throw HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't have permission for record type $type")
    }

    private fun typeOf(recordClass: Class<out Record>) = RecordMapper.getInstance().getRecordType(recordClass)

    @Synchronized
    fun insert(list: List<Record>): List<Record> {
        val caller = caller()
        val now = System.currentTimeMillis()
        return list.map { record ->
            require(record.recordType, write = true)
            val internal = record.toRecordInternal()
            // A client record id names the record for its writer: writing it again replaces it.
            val existing = internal.clientRecordId?.let { clientId ->
                records.values.firstOrNull { it.recordType == internal.recordType && it.packageName == caller && it.clientRecordId == clientId }
            }
            internal.setUuid(existing?.uuid ?: UUID.randomUUID())
            internal.setPackageName(caller)
            internal.setLastModifiedTime(now)
            store(internal)
            internal.toExternalRecord()
        }
    }

    @Synchronized
    fun update(list: List<Record>) {
        val caller = caller()
        for (record in list) {
            require(record.recordType, write = true)
            val internal = record.toRecordInternal()
            val old = records[internal.uuid.toString()]
            if (old == null || old.packageName != caller) {
                throw HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "No record ${internal.uuid} of this app")
            }
            internal.setPackageName(caller)
            internal.setLastModifiedTime(System.currentTimeMillis())
            store(internal)
        }
    }

    private fun store(internal: RecordInternal<*>) {
        val id = internal.uuid.toString()
        records[id] = internal
        changes.add(Change(id, internal.recordType, internal.packageName, null))
    }

    private fun remove(id: String) {
        val old = records.remove(id) ?: return
        changes.add(Change(id, old.recordType, old.packageName, System.currentTimeMillis()))
    }

    private fun start(record: RecordInternal<*>): Long = when (record) {
        is InstantRecordInternal<*> -> record.timeInMillis
        is IntervalRecordInternal<*> -> record.startTimeInMillis
        else -> 0L
    }

    private fun offsetSeconds(record: RecordInternal<*>): Int = when (record) {
        is InstantRecordInternal<*> -> record.zoneOffsetInSeconds
        is IntervalRecordInternal<*> -> record.startZoneOffsetInSeconds
        else -> 0
    }

    /** A record matches a time filter when it starts (or happens) inside [start, end). */
    private fun inRange(record: RecordInternal<*>, filter: TimeRangeFilter?): Boolean {
        val time = start(record)
        return when (filter) {
            null -> true
            is TimeInstantRangeFilter -> {
                val from = filter.startTime?.toEpochMilli() ?: Long.MIN_VALUE
                val to = filter.endTime?.toEpochMilli() ?: Long.MAX_VALUE
                time >= from && time < to
            }
            is LocalTimeRangeFilter -> {
                val local = Instant.ofEpochMilli(time).atOffset(ZoneOffset.ofTotalSeconds(offsetSeconds(record))).toLocalDateTime()
                (filter.startTime == null || !local.isBefore(filter.startTime)) && (filter.endTime == null || local.isBefore(filter.endTime))
            }
            else -> true
        }
    }

    @Synchronized
    fun <T : Record> read(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val type = typeOf(request.recordType)
        val caller = caller()
        // Without READ an app still reads what it wrote itself.
        val ownOnly = !allowed(type, write = false)
        if (ownOnly) require(type, write = true)
        val candidates = records.values.filter { it.recordType == type && (!ownOnly || it.packageName == caller) }
        @Suppress("UNCHECKED_CAST")
        fun external(list: List<RecordInternal<*>>) = list.map { it.toExternalRecord() as T }
        if (request is ReadRecordsRequestUsingIds<T>) {
            val wanted = candidates.filter { record ->
                request.recordIdFilters.any { it.id == record.uuid.toString() || (it.clientRecordId != null && it.clientRecordId == record.clientRecordId) }
            }
            return ReadRecordsResponse(external(wanted), -1)
        }
        request as ReadRecordsRequestUsingFilters<T>
        val origins = request.dataOrigins.map { it.packageName }.toSet()
        val matching = candidates
            .filter { inRange(it, request.timeRangeFilter) && (origins.isEmpty() || it.packageName in origins) }
            .sortedBy { start(it) }
            .let { if (request.isAscending) it else it.reversed() }
        // The page token is the position of the next page's first record.
        val from = request.pageToken.coerceAtLeast(0L).toInt()
        val to = minOf(matching.size, from + request.pageSize)
        val next = if (to < matching.size) to.toLong() else -1L
        return ReadRecordsResponse(external(matching.subList(minOf(from, to), to)), next)
    }

    @Synchronized
    fun delete(recordClass: Class<out Record>, filter: TimeRangeFilter) {
        val type = typeOf(recordClass)
        require(type, write = true)
        val caller = caller()
        records.values.filter { it.recordType == type && it.packageName == caller && inRange(it, filter) }
            .map { it.uuid.toString() }.forEach(::remove)
    }

    @Synchronized
    fun delete(ids: List<RecordIdFilter>) {
        val caller = caller()
        for (filter in ids) {
            val type = typeOf(filter.recordType)
            require(type, write = true)
            records.values.filter { record ->
                record.recordType == type && record.packageName == caller &&
                    (record.uuid.toString() == filter.id || (filter.clientRecordId != null && record.clientRecordId == filter.clientRecordId))
            }.map { it.uuid.toString() }.forEach(::remove)
        }
    }

    @Synchronized
    fun changesToken(request: ChangeLogTokenRequest): String {
        fresh()
        val types = request.recordTypes.map(::typeOf).toSet()
        types.forEach { require(it, write = false) }
        tokens.add(Token(changes.size, types, request.dataOriginFilters.map { it.packageName }.toSet()))
        return (tokens.size - 1).toString()
    }

    @Synchronized
    fun changeLogs(request: ChangeLogsRequest): ChangeLogsResponse {
        fresh()
        val token = request.token.toIntOrNull()?.let { tokens.getOrNull(it) }
            ?: throw HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "Invalid changes token ${request.token}")
        val matches = (token.position until changes.size).filter { index ->
            val change = changes[index]
            change.type in token.types && (token.packages.isEmpty() || change.packageName in token.packages)
        }
        val page = matches.take(request.pageSize)
        val position = if (page.size < matches.size) page.last() + 1 else changes.size
        // Each record appears once, as it stands now: upserted, or deleted.
        val latest = LinkedHashMap<String, Change>()
        page.map { changes[it] }.forEach { latest[it.id] = it }
        val upserted = latest.values.filter { it.deletedAt == null }.mapNotNull { records[it.id] }
        val deleted = latest.values.filter { it.deletedAt != null && it.id !in records }
            .map { ChangeLogsResponse.DeletedLog(it.id, it.deletedAt!!) }
        tokens.add(Token(position, token.types, token.packages))
        return ChangeLogsResponse(RecordsParcel(upserted), deleted, (tokens.size - 1).toString(), page.size < matches.size)
    }
}

/** Publishes the "healthconnect" service so that the platform's own fetcher creates the manager. */
@Implements(className = "android.health.connect.HealthServicesInitializer", isInAndroidSdk = false, minSdk = 34)
class ShadowHealthServicesInitializer {
    companion object {
        @JvmStatic
        @Implementation
        fun registerServiceWrappers() {
            // The module of Android 15 (SDK extension 13), whose record types include skin
            // temperature; Robolectric's build properties carry no extension level.
            ReflectionHelpers.setStaticField(SdkExtensions::class.java, "U_EXTENSION_INT", 13)
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
            Shadow.directlyOn<Any?, Any>(Class.forName("android.health.connect.HealthServicesInitializer") as Class<Any>, "registerServiceWrappers")
        }
    }
}

/** The manager's calls, answered from [HealthConnectStandIn] through the caller's executor. */
@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    private fun <R> answer(executor: Executor, callback: OutcomeReceiver<R, HealthConnectException>, call: () -> R) {
        val result = try {
            Result.success(call())
        } catch (e: HealthConnectException) {
            Result.failure(e)
        }
        executor.execute {
            result.onSuccess { callback.onResult(it) }.onFailure { callback.onError(it as HealthConnectException) }
        }
    }

    @Implementation
    protected fun insertRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) =
        answer(executor, callback) { InsertRecordsResponse(HealthConnectStandIn.insert(records)) }

    @Implementation
    protected fun updateRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<Void?, HealthConnectException>) =
        answer(executor, callback) { HealthConnectStandIn.update(records); null }

    @Implementation
    protected fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) =
        answer(executor, callback) { HealthConnectStandIn.read(request) }

    @Implementation
    protected fun deleteRecords(recordType: Class<out Record>, timeRangeFilter: TimeRangeFilter, executor: Executor, callback: OutcomeReceiver<Void?, HealthConnectException>) =
        answer(executor, callback) { HealthConnectStandIn.delete(recordType, timeRangeFilter); null }

    @Implementation
    protected fun deleteRecords(recordIds: List<RecordIdFilter>, executor: Executor, callback: OutcomeReceiver<Void?, HealthConnectException>) =
        answer(executor, callback) { HealthConnectStandIn.delete(recordIds); null }

    @Implementation
    protected fun getChangeLogToken(request: ChangeLogTokenRequest, executor: Executor, callback: OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException>) =
        answer(executor, callback) { ChangeLogTokenResponse(HealthConnectStandIn.changesToken(request)) }

    @Implementation
    protected fun getChangeLogs(request: ChangeLogsRequest, executor: Executor, callback: OutcomeReceiver<ChangeLogsResponse, HealthConnectException>) =
        answer(executor, callback) { HealthConnectStandIn.changeLogs(request) }
}
