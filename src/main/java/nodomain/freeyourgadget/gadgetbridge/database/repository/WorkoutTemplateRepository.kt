/*
 * Stores workout templates per device: a WORKOUT_TEMPLATE row with the name, sport and note, and
 * one WORKOUT_TEMPLATE_STEP row per top-level step holding the step tree as JSON. Listing checks
 * each template against the device's spec, so the list can mark what the device would refuse.
 */
package nodomain.freeyourgadget.gadgetbridge.database.repository

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.entities.WorkoutTemplateDao
import nodomain.freeyourgadget.gadgetbridge.entities.WorkoutTemplateStep
import nodomain.freeyourgadget.gadgetbridge.entities.WorkoutTemplateStepDao
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutDuration
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutDurationType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutNodeType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutStepNode
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutStepType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTarget
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTargetType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTemplate
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateValidator
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutValidationIssue
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import nodomain.freeyourgadget.gadgetbridge.entities.WorkoutTemplate as WorkoutTemplateRow

/**
 * Each public function opens its own database access and closes it through use when its block
 * ends, even on an exception. loadAll and load open read-only access, while save and duplicate
 * open writable access. deleteSteps works in the session its caller passes in.
 */
object WorkoutTemplateRepository {
    @JvmField
    val LOG: Logger = LoggerFactory.getLogger(WorkoutTemplateRepository::class.java)

    /** A stored template with the problems the device's spec finds in it. */
    data class Entry(val id: Long, val template: WorkoutTemplate, val issues: List<WorkoutValidationIssue>)

    /** The device's templates, by name. */
    fun loadAll(device: GBDevice, spec: WorkoutTemplateSpec): List<Entry> =
        GBApplication.acquireDbReadOnly().use { handler ->
            val session = handler.daoSession
            // findDevice does not create a row, so a device that was never stored gives an empty
            // list here.
            val deviceRow = DBHelper.findDevice(device, session) ?: return emptyList()
            // Entries are built without issues first and then copied with the validator's result.
            // Sorting uses the lowercased name, so "apple" and "Bike" come out as apple, Bike,
            // whereas a case-sensitive sort would put Bike first.
            session.workoutTemplateDao.queryBuilder()
                .where(WorkoutTemplateDao.Properties.DeviceId.eq(deviceRow.id))
                .list()
                .map { row -> Entry(row.id, toTemplate(session, row), emptyList()) }
                .map { it.copy(issues = WorkoutTemplateValidator.validate(it.template, spec)) }
                .sortedBy { it.template.name.lowercase() }
        }

    /**
     * Gives null when no template has this id. The steps come back in their stored position order.
     */
    fun load(id: Long): WorkoutTemplate? =
        GBApplication.acquireDbReadOnly().use { handler ->
            handler.daoSession.workoutTemplateDao.load(id)?.let { toTemplate(handler.daoSession, it) }
        }

    /** Stores [template] as a new template of [device] and gives its id. */
    fun save(device: GBDevice, template: WorkoutTemplate): Long =
        GBApplication.acquireDB().use { handler ->
            val session = handler.daoSession
            // getDevice stores the device row first if it is new, so a template can be saved for a
            // device that was never stored. It also rewrites the device's stored name, alias, type
            // and model. The null id lets the DAO assign one.
            val row = WorkoutTemplateRow(null, DBHelper.getDevice(device, session).id,
                template.name, template.activityKind.code, template.note)
            // insert returns the new row id, and each step row needs it as its template id. The
            // steps can therefore only be written after the template row.
            val id = session.workoutTemplateDao.insert(row)
            // Each top-level step becomes one row, with its list index as the position and its
            // whole subtree as one JSON string. Three steps, for example, become rows at positions
            // 0, 1 and 2.
            template.steps.forEachIndexed { position, step ->
                session.workoutTemplateStepDao.insert(WorkoutTemplateStep(null, id, position, encode(step).toString()))
            }
            id
        }

    /** Copies a template with its steps under [newName] and gives the copy's id. */
    fun duplicate(templateId: Long, newName: String): Long? =
        GBApplication.acquireDB().use { handler ->
            val session = handler.daoSession
            // An unknown id returns null before anything is written.
            val row = session.workoutTemplateDao.load(templateId) ?: return null
            // The copy keeps the device, sport and note of the source; only the name differs.
            val id = session.workoutTemplateDao.insert(WorkoutTemplateRow(null, row.deviceId, newName, row.activityKind, row.note))
            // Step rows are copied with their JSON and positions unchanged, so the copy decodes to
            // the same steps in the same order.
            for (step in steps(session, templateId)) {
                session.workoutTemplateStepDao.insert(WorkoutTemplateStep(null, id, step.position, step.data))
            }
            id
        }

    /**
     * Removes all step rows of a template in one delete statement and leaves the template row
     * itself.
     */
    fun deleteSteps(session: DaoSession, templateId: Long) {
        session.workoutTemplateStepDao.queryBuilder()
            .where(WorkoutTemplateStepDao.Properties.TemplateId.eq(templateId))
            .buildDelete().executeDeleteWithoutDetachingEntities()
        // The bulk delete bypasses the session's entity cache. clear() drops every cached entity
        // of the session, so a later load cannot hand back step rows that are already deleted.
        session.clear()
    }

    /**
     * Ordering by position restores the order the steps were saved in.
     */
    private fun steps(session: DaoSession, templateId: Long): List<WorkoutTemplateStep> =
        session.workoutTemplateStepDao.queryBuilder()
            .where(WorkoutTemplateStepDao.Properties.TemplateId.eq(templateId))
            .orderAsc(WorkoutTemplateStepDao.Properties.Position)
            .list()

    /**
     * A null name becomes the empty string, and the sport is rebuilt from its stored code.
     */
    private fun toTemplate(session: DaoSession, row: WorkoutTemplateRow) = WorkoutTemplate(
        ActivityKind.fromCode(row.activityKind), row.name ?: "", row.note,
        steps(session, row.id).map { decode(JSONObject(it.data)) },
    )

    /**
     * The stepType, duration, target and children keys are written only when set. exerciseId,
     * repeatCount and legActivityKind are always put, but JSONObject.put with a null value removes
     * the key, so a null leaves them out too. decode's has checks then read a missing key back as
     * null.
     */
    private fun encode(node: WorkoutStepNode): JSONObject = JSONObject().apply {
        put("type", node.type.name)
        put("localId", node.localId)
        node.stepType?.let { put("stepType", it.name) }
        node.duration?.let { d -> put("duration", JSONObject().put("type", d.type.name).put("value", d.value).put("plus", d.plus)) }
        node.target?.let { put("target", encode(it)) }
        node.secondaryTarget?.let { put("secondaryTarget", encode(it)) }
        put("exerciseId", node.exerciseId)
        put("repeatCount", node.repeatCount)
        put("legActivityKind", node.legActivityKind?.code)
        // Children are written only when there are any. decode treats a missing key as an empty
        // list, so a leaf round-trips unchanged.
        if (node.children.isNotEmpty()) put("children", JSONArray(node.children.map(::encode)))
    }

    /**
     * A bound, zone or enumValue that is null drops its key, and decodeTarget reads that back as
     * null.
     */
    private fun encode(target: WorkoutTarget): JSONObject = JSONObject()
        .put("type", target.type.name).put("low", target.low).put("high", target.high)
        .put("zone", target.zone).put("enumValue", target.enumValue)

    /**
     * Reverses encode. type and localId are required, and getString or getInt throws JSONException
     * when either is absent. Enum names go through valueOf, which throws IllegalArgumentException
     * for a name the enum does not have.
     */
    private fun decode(json: JSONObject): WorkoutStepNode {
        // The range below runs zero times when the key is missing, so children!! is reached only
        // when the array exists.
        val children = json.optJSONArray("children")
        // optLong and optInt give 0 for a missing key, so only the has checks tell an absent field
        // (null) from a stored 0. optString gives the empty string, which stepType treats as
        // absent.
        return WorkoutStepNode(
            type = WorkoutNodeType.valueOf(json.getString("type")),
            localId = json.getInt("localId"),
            stepType = json.optString("stepType").takeIf { it.isNotEmpty() }?.let(WorkoutStepType::valueOf),
            duration = json.optJSONObject("duration")?.let { d ->
                WorkoutDuration(WorkoutDurationType.valueOf(d.getString("type")), d.optLong("value").takeIf { d.has("value") }, d.optBoolean("plus"))
            },
            target = json.optJSONObject("target")?.let(::decodeTarget),
            secondaryTarget = json.optJSONObject("secondaryTarget")?.let(::decodeTarget),
            exerciseId = json.optString("exerciseId").takeIf { json.has("exerciseId") },
            repeatCount = json.optInt("repeatCount").takeIf { json.has("repeatCount") },
            legActivityKind = json.optInt("legActivityKind").takeIf { json.has("legActivityKind") }?.let(ActivityKind::fromCode),
            children = (0 until (children?.length() ?: 0)).map { decode(children!!.getJSONObject(it)) },
        )
    }

    /**
     * The same has checks keep absent fields null. For example, a target object holding only type
     * and "low": 120 gives low 120 and high, zone and enumValue null.
     */
    private fun decodeTarget(json: JSONObject) = WorkoutTarget(
        WorkoutTargetType.valueOf(json.getString("type")),
        json.optLong("low").takeIf { json.has("low") },
        json.optLong("high").takeIf { json.has("high") },
        json.optInt("zone").takeIf { json.has("zone") },
        json.optString("enumValue").takeIf { json.has("enumValue") },
    )
}
