/*
 * Reshapes a device settings preference tree: it unwraps small sub-screens into their parent,
 * removes hidden entries, detaches the developer screen, and builds titled category cards. A
 * sub-screen is unwrapped only if it ends up with one to three visible leaves and every dependency
 * still resolves. If any check fails, the tree is left unchanged. The VitaBridgeFlattenedSettings passed in
 * as inheritedDeps collects what flattening produces: a map from each moved preference to its
 * former screen's key and title, a list of moved preferences, and refresh handles. semanticBucket
 * reads that title map as a fallback, so it gives its fuller answer only after flattening has run.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettings
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsFragment
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSetting
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettings
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingsRefreshHandle
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.FilePickerSetting
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.FolderPickerSetting
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.GroupSetting
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.ScreenSetting
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.XmlScreenSetting
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object VitaBridgeDeviceSpecificSettingsGrouper {
    val LOG: Logger = LoggerFactory.getLogger(VitaBridgeDeviceSpecificSettingsGrouper::class.java)

    /**
     * Any preference with one of these keys is removed wherever removeHiddenKeys finds it. The
     * keys are also part of RETAINED_SCREEN_KEYS, so these screens are never flattened either.
     */
    val HIDDEN_ROOT_KEYS: Set<String> = setOf(
        "pref_screen_device_card",    // Device card
        "pref_screen_activity_info",  // Activity info
    )

    /**
     * flattenPreferenceScreen returns null at once for a screen with one of these keys, so such
     * screens always keep their wrapper.
     */
    val RETAINED_SCREEN_KEYS: Set<String> = setOf(
        "pref_screen_developer",      // Developer tools
        "pref_screen_battery",        // Battery
    ) + HIDDEN_ROOT_KEYS

    // Health bucket: read-back / measurement / fetch / configure health data.
    val HEALTH_KEYWORDS: Array<String> = arrayOf(
        // English
        "heart", "hr_", "bpm", "sleep", "spo2", "oxygen", "stress",
        "step", "activity", "workout", "sport",
        "weight", "scale", "body", "bmi", "impedance",
        "calorie", "goal", "breath", "temperature", "temp",
        "ecg", "bp", "pressure",
        "health", "sync", "fetch",
        // Chinese (zh-CN) — short unambiguous fragments only.
        "\u5fc3\u7387", "\u7761\u7720", "\u8840\u6c27", "\u538b\u529b", "\u6b65\u6570",
        "\u8fd0\u52a8", "\u953b\u70bc", "\u4f53\u91cd", "\u4f53\u8102", "\u5065\u5eb7",
        "\u76d1\u6d4b", "\u91c7\u96c6", "\u540c\u6b65",
        "\u76ee\u6807",
        "\u4e45\u5750", // long sitting
    )

    // Interaction bucket: notifications, calls, alarms, day-to-day UX.
    val INTERACTION_KEYWORDS: Array<String> = arrayOf(
        // English
        "notif", "alert", "call", "sms", "alarm", "remind",
        "vibrat", "dnd", "do_not_disturb",
        "night",
        "music", "media", "camera", "find",
        "weather", "calendar",
        "canned", "reply", "contact",
        "gesture", "wrist", "tap", "button",
        "shortcut",
        "inactivity", "sedentary",
        // Chinese (zh-CN)
        "\u901a\u77e5",   // 通知
        "\u63d0\u9192",   // 提醒
        "\u6765\u7535",   // 来电
        "\u95f9\u949f",   // 闹钟
        "\u9707\u52a8",   // 震动
        "\u52ff\u6270",   // 勿扰
        "\u591c\u95f4",   // 夜间
        "\u97f3\u4e50",   // 音乐
        "\u62cd\u7167",   // 拍照
        "\u5929\u6c14",   // 天气
        "\u65e5\u5386",   // 日历
        "\u62ac\u8155",   // 抬腕
        "\u624b\u52bf",   // 手势
        "\u6309\u952e",   // 按键
        "\u67e5\u627e",   // 查找
        "\u5feb\u6377",   // 快捷
    )

    data class BucketItem(
        val key: String,                    // index of the preference in the partitioned list
        val dependency: String?,            // null = no dependency
        val preferredBucket: Int,           // 0=Health, 1=Interaction, 2=System
    )

    /**
     * Adapters that present fields of a VitaBridgeSettingsScreenInspector through the SharedPreferences,
     * SharedPreferences.Editor and Context interfaces.
     */
    class ScratchScreen {
        // Forwards every put, remove and clear to the editor held in encoder.deviceEditor,
        // while its own commit and apply do nothing. flattenPreferenceScreen calls apply on that
        // same editor only after all its guards have passed.
        class StagedEditor(private val encoder: VitaBridgeSettingsScreenInspector) : SharedPreferences.Editor {
            /**
             * The editor is looked up again on every call rather than cached, so it always follows
             * the encoder's current field.
             */
            private fun e() = encoder.deviceEditor

            override fun putString(key: String?, value: String?): SharedPreferences.Editor = apply { e().putString(key, value) }
            override fun putStringSet(key: String?, values: Set<String?>?): SharedPreferences.Editor = apply { e().putStringSet(key, values) }
            override fun putInt(key: String?, value: Int): SharedPreferences.Editor = apply { e().putInt(key, value) }
            override fun putLong(key: String?, value: Long): SharedPreferences.Editor = apply { e().putLong(key, value) }
            override fun putFloat(key: String?, value: Float): SharedPreferences.Editor = apply { e().putFloat(key, value) }
            override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor = apply { e().putBoolean(key, value) }

            override fun remove(key: String?): SharedPreferences.Editor = apply { e().remove(key) }
            override fun clear(): SharedPreferences.Editor = apply { e().clear() }

            /**
             * Always reports success without writing anything.
             */
            override fun commit(): Boolean = true
            override fun apply() {}
        }

        // Reads are delegated to the SharedPreferences in encoder.devicePrefs, but edit
        // hands out the editor from encoder.stagedEditor instead.
        class ScratchPrefs(private val encoder: VitaBridgeSettingsScreenInspector) : SharedPreferences by encoder.devicePrefs {
            override fun edit(): SharedPreferences.Editor =
                encoder.stagedEditor
        }

        // Returns the same SharedPreferences from encoder.scratchPrefs for every name and mode.
        class Manager(private val encoder: VitaBridgeSettingsScreenInspector, ctx: Context) : ContextWrapper(ctx) {
            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
                encoder.scratchPrefs
        }
    }

    /**
     * Adds a category named title to screen at position order and moves children into it, numbered
     * 0, 1, 2… in list order. For an empty list nothing is added, so no empty card ever appears.
     */
    fun addCard(
        screen: PreferenceScreen,
        key: String,
        title: String,
        order: Int,
        children: List<Preference>,
    ) {
        if (children.isEmpty()) return
        val ctx = screen.context
        // The category is added to the screen before any children, so it already belongs to the
        // screen's hierarchy when they join.
        PreferenceCategory(ctx).apply {
            this.key = key
            this.title = title
            this.order = order
            isIconSpaceReserved = false
            screen.addPreference(this)
        }.also { cat ->
            children.forEachIndexed { i, pref ->
                pref.order = i
                cat.addPreference(pref)
            }
        }
    }

    /**
     * A group's wrapper may be dropped only if it is visible, does not disable its dependents,
     * depends on nothing, and its key is not retained. Otherwise the wrapper itself carries state
     * that other preferences rely on.
     */
    fun PreferenceGroup.canRemoveWrapper(retainedKeys: Set<String>): Boolean =
        isVisible && !shouldDisableDependents() && dependency.isNullOrEmpty() && key !in retainedKeys

    /**
     * Children are sorted with Preference's own comparison (order, then title), which gives the
     * order in which they are shown.
     */
    fun PreferenceGroup.children(): List<Preference> =
        (0 until preferenceCount).map { getPreference(it) }.sorted()

    // Detaches the developer screen from this group or from a nested non-screen group.
    fun PreferenceGroup.detachByKey(): Preference? {
        // The children are copied into a list first, so removing one does not shift the indices
        // still to be visited. Only the first match is removed and returned.
        for (child in (0 until preferenceCount).map { getPreference(it) }) {
            if (child.key == "pref_screen_developer") {
                removePreference(child)
                return child
            }
            // Nested screens are not searched, so a developer screen inside a sub-screen stays
            // where it is.
            if (child is PreferenceGroup && child !is PreferenceScreen) {
                child.detachByKey()?.let { return it }
            }
        }
        return null
    }

    // Replaces small sub-screens inside [root] by their leaf preferences, recursing into categories.
    fun PreferenceScreen.flattenShallowScreens(
        subScreens: DeviceSpecificSettings,
        specialSettings: DeviceSettings?,
        fragment: DeviceSpecificSettingsFragment,
        refreshable: Set<String>,
        retainedKeys: Set<String>,
        inheritedDeps: VitaBridgeFlattenedSettings,
        root: PreferenceGroup,
    ) {
        // A sorted snapshot taken before any screen is flattened. Comparing it with the result
        // shows whether anything changed.
        val childSnapshot = root.children()
        val transformed = childSnapshot.flatMap { child ->
            when (child) {
                is PreferenceCategory -> {
                    // The category is flattened in place and kept as a single child, so its own
                    // position is unchanged.
                    this@flattenShallowScreens.flattenShallowScreens(
                        subScreens,
                        specialSettings,
                        fragment,
                        refreshable,
                        retainedKeys,
                        inheritedDeps,
                        child,
                    )
                    listOf(child)
                }
                is PreferenceScreen -> child.flattenPreferenceScreen(
                    this@flattenShallowScreens,
                    subScreens,
                    specialSettings,
                    fragment,
                    refreshable,
                    retainedKeys,
                    inheritedDeps,
                    root,
                ) ?: listOf(child)
                else -> listOf(child)
            }
        }

        // Leaves moved by flattenPreferenceScreen keep their old order values. For example, a
        // screen at position 2 that is replaced by two leaves once numbered 0 and 1 would sort
        // ahead of its siblings. Renumbering with the snapshot's sequence puts them back at
        // positions 2 and 3.
        if (childSnapshot != transformed) {
            // Renumber so the order matches the new sequence of children.
            transformed.forEachIndexed { index, preference ->
                preference.order = index
            }
        }
    }

    /**
     * Tries to replace this sub-screen with its leaves inside root and returns the moved leaves,
     * or null to keep the screen. Every check that can return null runs before any change to the
     * tree. The only exceptions are the staged edits and refresh handle from the inspector,
     * which are cleaned up in finally when the method does not complete.
     */
    private fun PreferenceScreen.flattenPreferenceScreen(
        rootScreen: PreferenceScreen,
        subScreens: DeviceSpecificSettings,
        specialSettings: DeviceSettings?,
        fragment: DeviceSpecificSettingsFragment,
        refreshable: Set<String>,
        retainedKeys: Set<String>,
        inheritedDeps: VitaBridgeFlattenedSettings,
        root: PreferenceGroup,
    ): List<Preference>? {
        val key = this.key
        // Screens that open an intent or fragment, carry a click listener, or are listed as
        // retained are never unwrapped, because they do more than hold preferences.
        if (key in RETAINED_SCREEN_KEYS || !canRemoveWrapper(retainedKeys) || intent != null) return null
        if (!this.fragment.isNullOrBlank() || onPreferenceClickListener != null) return null
        // null means some nested group could not be unwrapped, so the whole screen stays.
        val allLeaves = leaves(retainedKeys, refreshable) ?: return null
        val visibleLeaves = allLeaves.count { it.isVisible }
        // An early exit: four or more visible leaves already rule the screen out, before any
        // inspector is built. For example, 5 visible leaves returns null here.
        if (allLeaves.isNotEmpty() && visibleLeaves > 3) return null
        val special = key?.let { k ->
            specialSettings?.let { DeviceSettings.findScreen(k, it.callsToExecute) }
        }
        // Special settings are consulted only when the screen has no preferences of its own yet.
        val specialLeaves = if (this.preferenceCount == 0) special?.children ?: emptyList() else emptyList()
        // Any nested screen or file or folder picker in the special settings needs its own page,
        // so flattening is refused.
        if (
            specialLeaves.asSequence().flatMap { it.modelTree() }.any {
                it is ScreenSetting || it is XmlScreenSetting || it is FilePickerSetting || it is FolderPickerSetting
            }
        ) return null
        val subScreenIds = key?.let { registeredScreenContent(subScreens, it) }.orEmpty()
        // No encoder is built when there is nothing extra to load. taggedLeaves is then empty and
        // nothing needs cleanup.
        val encoder = if (subScreenIds.isEmpty() && specialLeaves.isEmpty()) {
            null
        } else {
            try {
                VitaBridgeSettingsScreenInspector(rootScreen, fragment, specialLeaves, subScreenIds)
            } catch (e: RuntimeException) {
                // A RuntimeException while building the encoder is logged and only leaves this
                // screen unflattened.
                LOG.warn("Could not inspect device settings screen {}", key, e)
                return null
            }
        }
        try {
            val taggedLeaves = if (encoder == null) {
                emptyList()
            } else {
                encoder.screen.leaves(retainedKeys, refreshable) ?: return null
            }
            val promotedLeaves = allLeaves + taggedLeaves
            val finalVisibleLeaves = promotedLeaves.count { it.isVisible }
            // Leaves from both sources are counted together and must total 1 to 3. For example, 2
            // direct leaves plus 2 tagged leaves makes 4, so the screen is kept.
            if (finalVisibleLeaves < 1 || finalVisibleLeaves >= 4) return null
            val screenTree = tree().toSet()
            // Keys of everything under this screen, including the screen itself, which would
            // vanish if the screen were removed.
            val hiddenSpecialKeys = screenTree.mapNotNull { it.key }.toSet()
            // Everything else in the whole root screen, which stays in place.
            val retainedSpecialPrefs = rootScreen.tree()
                .filterNot { it in screenTree }
                .toList()
            val retainedSpecialKeys = retainedSpecialPrefs.mapNotNull { it.key }.toSet()
            val promotedKeys = promotedLeaves.mapNotNull { it.key }
            // Two leaves with the same key would clash once they share a parent, so duplicates
            // block flattening.
            if (promotedKeys.size != promotedKeys.toSet().size) return null
            // A moved leaf must not reuse a key that already exists elsewhere in the tree.
            if (promotedKeys.any { it in retainedSpecialKeys }) return null
            val finalKeyScope = promotedKeys.toMutableSet().apply { addAll(retainedSpecialKeys) }
            // Every moved leaf's dependency must name a moved leaf or a preference that stays.
            // Otherwise it would point at nothing after the move.
            if (
                promotedLeaves.any {
                    val dep = it.dependency
                    !dep.isNullOrEmpty() && dep !in finalKeyScope
                }
            ) return null
            // Preferences outside this screen must not depend on keys that would disappear with it.
            if (retainedSpecialPrefs.any { it.dependency in hiddenSpecialKeys && it.dependency !in promotedKeys }) return null

            // Everything goes into bucket 0, so this call only sorts the leaves so that each one
            // comes after the leaf it depends on. getValue(0) cannot fail, because the check above
            // guarantees at least one leaf.
            val buckets = partitionPreferences(promotedLeaves) { 0 }

            // Publish: permanent side-effects only after every guard has passed.
            val parentTitle = "${key.orEmpty()} ${title ?: ""}"
            val bucketPreferences = buckets.getValue(0)

            // Leaves are removed from their old parents in reverse order, before the screen that
            // holds them is removed from root.
            bucketPreferences.asReversed().forEach {
                it.parent?.removePreference(it)
            }

            root.removePreference(this)

            // The editor's apply is called only here, after every guard has passed, which is the
            // only point where the edits collected through StagedEditor are handed on.
            if (encoder != null) {
                encoder.deviceEditor.apply()
            }

            // Each leaf is appended to root and mapped to its former screen's key and title, which
            // semanticBucket later uses as a fallback.
            bucketPreferences.forEach { p ->
                root.addPreference(p)
                @Suppress("UNCHECKED_CAST")
                inheritedDeps.formerScreenTitles[p] = parentTitle
                // A leaf lifted out of a refreshable screen is recorded in liftedFromRefreshable when its own
                // key is not refreshable, so the link to the screen's refresh is not lost.
                if (key in refreshable && p.key !in refreshable) {
                    @Suppress("UNCHECKED_CAST")
                    inheritedDeps.liftedFromRefreshable.add(p)
                }
            }

            if (encoder != null) {
                // The handle is taken out of the encoder before being stored, so the finally block
                // finds null and does not clean up a handle that is still in use.
                val handle = encoder.refreshHandle
                encoder.refreshHandle = null
                if (handle != null) {
                    @Suppress("UNCHECKED_CAST")
                    inheritedDeps.refreshHandles.add(handle)
                }
            }

            return bucketPreferences
        } finally {
            // Release a refresh handle that was not handed over.
            if (encoder != null) {
                // Reached on every early return and every exception after the encoder was built.
                // The refresh handle is cleaned up there because it was never handed over.
                val handle = encoder.refreshHandle
                encoder.refreshHandle = null
                handle?.cleanup()
            }
        }
    }

    // Collects the leaf preferences of this group, unwrapping removable categories.
    // Returns null when a nested group cannot be unwrapped.
    fun PreferenceGroup.leaves(
        retainedKeys: Set<String>,
        refreshable: Set<String>,
    ): MutableList<Preference>? {
        // For example, a category holding two plain preferences adds both preferences here, and
        // the category itself is left out.
        val out = mutableListOf<Preference>()
        for (child in this.children()) when (child) {
            is PreferenceCategory -> {
                val grandKids = child.leaves(retainedKeys, refreshable) ?: return null
                when {
                    // A category with no leaves adds nothing. A category that cannot be removed,
                    // or whose key is refreshable, makes the whole call return null.
                    grandKids.isEmpty() -> continue  // OMIT
                    child.canRemoveWrapper(retainedKeys) && child.key !in refreshable -> out.addAll(grandKids)  // PROM
                    else -> return null  // BLOCK
                }
            }
            is PreferenceGroup -> return null  // BLOCK: any other group, including sub-screens.
            else -> if (child.key != "searchPreference") out += child
        }
        return out
    }

    /**
     * Walks this preference and all its descendants depth-first, parents first, with each group's
     * children in sorted order.
     */
    private fun Preference.tree(): Sequence<Preference> = sequence {
        yield(this@tree)
        if (this@tree is PreferenceGroup) this@tree.children().forEach { yieldAll(it.tree()) }
    }

    /**
     * The same walk over the settings model, going into GroupSetting children.
     */
    private fun DeviceSetting.modelTree(): Sequence<DeviceSetting> = sequence {
        yield(this@modelTree)
        if (this@modelTree is GroupSetting) this@modelTree.children.forEach { yieldAll(it.modelTree()) }
    }

    /**
     * Dependency-preserving partition for children inside a collapsed screen body.
     *
     * A preference joins the bucket of the preference it depends on. Order is preserved at
     * every level: the partition is computed globally first, then emitted through a
     * parent-first, stable topological projection.
     */
    fun partitionPreferences(
        items: List<Preference>,
        preferredBucket: (Preference) -> Int,
    ): Map<Int, List<Preference>> {
        // Maps each key to the index, as a string, of the first item that has it, so a dependency
        // on a duplicated key resolves to its first occurrence.
        val firstIndexByKey = mutableMapOf<String, String>()
        items.forEachIndexed { index, item ->
            item.key?.let { firstIndexByKey.putIfAbsent(it, index.toString()) }
        }

        // A dependency on a key that no item has becomes null and is treated as no dependency.
        val joinedItems = items.mapIndexed { index, item ->
            BucketItem(
                key = index.toString(),
                dependency = item.dependency?.let(firstIndexByKey::get),
                preferredBucket = preferredBucket(item),
            )
        }

        val byKey = joinedItems.associateBy { it.key }
        val assignedGroup = mutableMapOf<String, Int>()

        // Follows the dependency chain to its end and takes the bucket found there, remembering
        // each result so every item is resolved only once. For example, with keys x, y, z, y
        // depending on z, and preferred buckets 0, 1, 2, y takes z's bucket 2.
        fun bucketOf(item: BucketItem, visiting: MutableSet<String>): Int {
            assignedGroup[item.key]?.let { return it }

            val dependency = item.dependency?.takeIf { it in byKey }
            // If an item is met again in the same chain, there is a cycle. The item then falls
            // back to its own preferred bucket, which ends the recursion.
            val group = if (dependency == null || !visiting.add(item.key)) {
                item.preferredBucket
            } else {
                bucketOf(byKey.getValue(dependency), visiting)
            }

            assignedGroup[item.key] = group
            return group
        }

        // Each item starts with a fresh visiting set; results from earlier items are reused
        // through assignedGroup.
        joinedItems.forEach { bucketOf(it, mutableSetOf()) }

        // groupBy keeps the original item order inside each bucket.
        val partitionedItems = joinedItems
            .groupBy { assignedGroup.getValue(it.key) }
            .mapValues { (_, itemsInGroup) ->
                val ordered = mutableListOf<BucketItem>()
                val emitted = mutableSetOf<String>()
                val groupByKey = itemsInGroup.associateBy { it.key }

                // Places an item's dependency ahead of it when both are in the same bucket. In the
                // x, y, z example, bucket 2 comes out as z, y. The visiting set stops cycles.
                fun emitWithParentFirst(item: BucketItem, visiting: MutableSet<String>) {
                    if (item.key in emitted) return

                    item.dependency
                        ?.takeIf { it in groupByKey && visiting.add(item.key) }
                        ?.let { emitWithParentFirst(groupByKey.getValue(it), visiting) }

                    // An item already placed while resolving a later item is not added again.
                    if (emitted.add(item.key)) ordered += item
                }

                itemsInGroup.forEach { emitWithParentFirst(it, mutableSetOf()) }
                ordered
            }

        // Map the bucket items back to the original preferences by index.
        return partitionedItems.mapValues { (_, itemsInGroup) ->
            itemsInGroup.map { items[it.key.toInt()] }
        }
    }

    /**
     * Returns the sub-screen contents listed under key in subScreens, without the one matching the
     * screen's own XML. A key for which fromKey returns null has no own XML, so nothing is excluded.
     */
    fun registeredScreenContent(
        subScreens: DeviceSpecificSettings,
        key: String,
    ): List<Int> {
        val screen = DeviceSpecificSettingsScreen.fromKey(key)
        val ownXml = screen?.xml
        return subScreens.subScreens[key].orEmpty().filterNot { it == ownXml }
    }

    // Removes preferences with hidden keys, descending into nested groups but not into sub-screens.
    fun PreferenceGroup.removeHiddenKeys() {
        (0 until preferenceCount).map { getPreference(it) }.forEach { child ->
            if (child.key in HIDDEN_ROOT_KEYS) removePreference(child)
            else if (child is PreferenceGroup && child !is PreferenceScreen) child.removeHiddenKeys()
        }
    }

    /**
     * Keyword-based semantic classifier: 0 = health, 1 = interaction, 2 = system.
     *
     * Matches lowercase substrings of the combined key, title and summary, falling back to the
     * title recorded for the screen the preference was lifted from. Health keywords are checked
     * before interaction keywords.
     */
    fun semanticBucket(
        pref: Preference,
        deps: VitaBridgeFlattenedSettings,
    ): Int {
        // Key, title and summary are joined so that a keyword in any of them counts. For example,
        // key "pref_heart_rate" contains "heart" and gives 0.
        val haystack = "${pref.key.orEmpty()} ${pref.title ?: ""} ${pref.summary ?: ""}"
        // When the preference's own text matches no keyword, the key and title of the screen it
        // was moved out of are tried. That entry exists only for leaves moved by
        // flattenPreferenceScreen. With no match either, the result is 2.
        return haystack.semanticBucket()
            ?: deps.formerScreenTitles[pref]?.semanticBucket()
            ?: 2  // System
    }

    private fun String.semanticBucket(): Int? {
        // Matching ignores case. Keywords are plain substrings, so short ones such as "bp" or
        // "tap" also match inside longer words.
        val k = lowercase()
        return when {
            // Health is checked first, so text holding both kinds of keyword, such as
            // "notif_heart", gives 0.
            HEALTH_KEYWORDS.any { it in k.replace("inactivity", "") } -> 0
            INTERACTION_KEYWORDS.any { it in k } -> 1
            else -> null
        }
    }
}
