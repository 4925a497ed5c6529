/*
 * The per-app notification settings in the database, one NotificationAppEntry row (the config as
 * JSON) per configured package, mirrored in configsFlow once loaded. Every write goes to the
 * database first and is published to configsFlow only after its commit.
 */
package nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps

import com.google.gson.Gson
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.entities.NotificationAppEntry
import nodomain.freeyourgadget.gadgetbridge.entities.NotificationAppEntryDao
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object NotificationAppRepository {
    val LOG: Logger = LoggerFactory.getLogger(NotificationAppRepository::class.java)
    private val gson = Gson()

    /** The stored configs by package name; empty until ensureLoaded succeeds. */
    val configsFlow = MutableStateFlow<Map<String, NotificationAppConfig>>(emptyMap())
    /** The database session the configs were loaded from; the cache holds for that database. */
    @Volatile private var loadedFrom: DaoSession? = null

    /** Loads the stored configs once; false when the database can't be read. */
    @Synchronized
    fun ensureLoaded(): Boolean = try {
        GBApplication.acquireDbReadOnly().use { handler ->
            if (loadedFrom !== handler.session) {
                publish(handler.session.notificationAppEntryDao.loadAll()
                    .associate { it.packageName to gson.fromJson(it.config, NotificationAppConfig::class.java) })
                loadedFrom = handler.session
            }
        }
        true
    } catch (e: Exception) {
        LOG.error("Failed to load notification configs", e)
        false
    }

    fun publish(configs: Map<String, NotificationAppConfig>) {
        configsFlow.value = configs
    }

    fun findRow(session: DaoSession, packageName: String): NotificationAppEntry? =
        session.notificationAppEntryDao.queryBuilder()
            .where(NotificationAppEntryDao.Properties.PackageName.eq(packageName)).unique()

    fun deleteRow(session: DaoSession, entry: NotificationAppEntry) = session.notificationAppEntryDao.delete(entry)

    fun write(session: DaoSession, config: NotificationAppConfig) {
        val row = findRow(session, config.packageName) ?: NotificationAppEntry(null, config.packageName, "")
        row.config = gson.toJson(config)
        session.notificationAppEntryDao.insertOrReplace(row)
    }

    /** Applies [update] to the package's config (a fresh one when none is stored); false on failure. */
    fun update(packageName: String, update: (NotificationAppConfig) -> NotificationAppConfig): Boolean = synchronized(this) {
        if (!ensureLoaded()) return false
        val current = configsFlow.value
        val config = update(current[packageName] ?: NotificationAppConfig(packageName))
        try {
            saveAppConfigs(current.values.filter { it.packageName != packageName } + config)
            true
        } catch (e: Exception) {
            LOG.error("Failed to store the notification config of {}", packageName, e)
            false
        }
    }

    /** Throws when the database can't be read. */
    fun loadAppConfigs(): List<NotificationAppConfig> {
        check(ensureLoaded()) { "notification configs can't be loaded" }
        return configsFlow.value.values.toList()
    }

    /** Stores exactly the configured ones of [configs], in one transaction, and publishes them. */
    @Synchronized
    fun saveAppConfigs(configs: List<NotificationAppConfig>) {
        val kept = configs.filter { it.isConfigured }.associateBy { it.packageName }
        GBApplication.acquireDB().use { handler ->
            handler.database.beginTransaction()
            try {
                val session = handler.session
                session.notificationAppEntryDao.loadAll().filter { it.packageName !in kept }.forEach { deleteRow(session, it) }
                kept.values.forEach { write(session, it) }
                handler.database.setTransactionSuccessful()
            } finally {
                handler.database.endTransaction()
            }
        }
        publish(kept)
    }
}

/** How the configs act on a notification, and the replacement rules of one app. */
object NotificationAppRules {
    /** Whether an app with this send state gets its notifications sent. */
    @JvmStatic
    fun resolveState(sendState: NotificationAppSendState?, defaultAction: NotificationDefaultAction): Boolean =
        when (sendState) {
            NotificationAppSendState.SEND -> true
            NotificationAppSendState.DO_NOT_SEND -> false
            else -> defaultAction == NotificationDefaultAction.SEND
        }

    /** The pattern with [flags], case-insensitive when [ignoreCase]; null when it doesn't compile. */
    fun compile(flags: Int, pattern: String, ignoreCase: Boolean): Pattern? = try {
        Pattern.compile(pattern, if (ignoreCase) flags or Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE else flags)
    } catch (e: PatternSyntaxException) {
        null
    }

    class Rules(val packageName: String, val replacements: MutableList<NotificationAppReplacement>) {
        suspend fun write() = withContext(Dispatchers.IO) {
            NotificationAppRepository.update(packageName) { it.copy(replacements = replacements.toList()) }
        }
    }

    suspend fun load(packageName: String): Rules = withContext(Dispatchers.IO) {
        NotificationAppRepository.ensureLoaded()
        Rules(packageName, NotificationAppRepository.configsFlow.value[packageName]?.replacements.orEmpty().toMutableList())
    }
}
