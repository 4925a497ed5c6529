/*
 * Builds the FieldDefinition subclass that matches a FIT field's type.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit

import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.baseTypes.BaseType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionActivitiyType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionAlarm
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionAlarmLabel
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionAlarmMode
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBandedExercisesExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBatteryStatus
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBattleRopeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBenchPressExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBikeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBikeOutdoorExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBool
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCalfRaiseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCardioExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCarryExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionChopExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCoordinate
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCoreExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCoursePoint
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCrunchExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCurlExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionDateTime
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionDayOfWeek
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionDeadliftExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionDisplayMeasure
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionEcgRhythmClassification
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionEllipticalExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionEvent
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionEventType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionExerciseCategory
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionExerciseLoadCategory
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionFileType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionFitBaseUnit
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionFloorClimbExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionFlyeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionGoal
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionGoalRecurrence
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionGoalSource
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHipRaiseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHipStabilityExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHipSwingExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHotKey
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHrvStatus
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHyperextensionExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionIndoorBikeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionIndoorRowExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionIntensity
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLadderExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLanguage
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLateralRaiseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLegCurlExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLegRaiseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLocalDateTime
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLocationSymbol
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLungeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionMoveExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionOlympicLiftExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPlankExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPlyoExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPoseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPullUpExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPushUpExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionRowExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionRunExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionRunIndoorExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSandbagExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSettingsChangeType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionShoulderPressExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionShoulderStabilityExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionShrugExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSide
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSitUpExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSledExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSledgeHammerExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSleepLevel
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSport
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSquatExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionStairStepperExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSubSport
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSuspensionExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSwimStroke
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTemperature
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTireExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTone
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTotalBodyExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTricepsExtensionExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWarmUpExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWaterType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWeatherAqi
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWeatherReport
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWeatherStatus
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWktStepDuration
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWktStepTarget
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWktSwimDrill
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWktSwimEffort
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWorkoutEquipment
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitions

/**
 * Turns a field's parsed attributes into a FieldDefinition object, choosing the subclass by the
 * position of fieldTypes in the FieldDefinitions enum rather than by the constant's name. The
 * single create method keeps no state between calls and constructs a new object on every call.
 * Callers pass the attributes as scale, length, baseUnit, offset, fieldName, baseType, fieldTypes,
 * but every constructor called here takes length, baseUnit, baseType and fieldName first, then
 * scale and offset. So the factory also reorders the arguments for each class it builds.
 */
object FieldDefinitionFactory {
    // Picks the field-definition subclass by the ordinal of fieldTypes; without a type a plain
    // FieldDefinition is built. The numbers must stay in step with the declaration order of
    // FieldDefinitions: inserting or reordering a constant there shifts every later mapping.
    // An ordinal past 94 throws UnsupportedOperationException naming the constant.
    @JvmStatic
    fun create(
        scale: Double,
        length: Int,
        baseUnit: Int,
        offset: Int,
        fieldName: String,
        baseType: BaseType,
        fieldTypes: FieldDefinitions?,
    ): FieldDefinition {
        // A field with no FieldDefinitions entry keeps the caller's scale and offset unchanged,
        // just as most typed branches below do.
        if (null == fieldTypes) {
            // Constructor argument order differs from create's own parameter order. A branch
            // copied from here must keep length, baseUnit, baseType, fieldName, scale, offset.
            // Swapping scale (Double) with offset (Int) would not compile, but swapping length
            // with baseUnit, both Int, would compile and silently mis-size the field.
            return FieldDefinition(length, baseUnit, baseType, fieldName, scale, offset)
        } else {
            // ordinal is the zero-based declaration position. For example, the fourth constant
            // declared in FieldDefinitions has ordinal 3 and always lands on the file-type branch,
            // whatever that constant is called.
            return when (fieldTypes.ordinal) {
                // Ordinals 0 to 7 do not follow the alphabetical run of class names that begins at
                // ordinal 8. When adding or moving a constant, find its slot by its position in
                // FieldDefinitions, not by looking for its name here.
                0 -> FieldDefinitionAlarm(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 1 forwards the caller's scale and offset unchanged, as do ordinals 0, 2,
                // 4 and every ordinal from 7 to 94. Only ordinals 3, 5 and 6 deviate.
                1 -> FieldDefinitionBool(length, baseUnit, baseType, fieldName, scale, offset)
                // A constant inserted ahead of position 2 in FieldDefinitions would make the
                // constant now at ordinal 2 arrive here as 3. It would then be built as
                // FieldDefinitionFileType with scale forced to 1.0 instead of as
                // FieldDefinitionDayOfWeek.
                2 -> FieldDefinitionDayOfWeek(length, baseUnit, baseType, fieldName, scale, offset)
                // This type ignores the given scale and offset and always uses scale 1.0 and
                // offset 0.
                3 -> FieldDefinitionFileType(length, baseUnit, baseType, fieldName, 1.0, 0)
                // Ordinal 4 sits between the fixed-scale file-type branch and the two date-time
                // branches. Unlike those, it passes the caller's scale and offset through.
                4 -> FieldDefinitionTemperature(length, baseUnit, baseType, fieldName, scale, offset)
                // This type is built without any scale or offset.
                5 -> FieldDefinitionDateTime(length, baseUnit, baseType, fieldName)
                // This type ignores the given scale and offset and always uses scale 1.0 with
                // a fixed offset.
                6 -> FieldDefinitionLocalDateTime(length, baseUnit, baseType, fieldName, 1.0, -631065600)
                // The fixed offset -631065600 used for ordinal 6 above is the negative of
                // FitFile.FIT_EPOCH_OFFSET. From ordinal 7 to the end, every branch forwards all
                // six arguments unchanged.
                7 -> FieldDefinitionCoordinate(length, baseUnit, baseType, fieldName, scale, offset)
                // From here through ordinal 94 the class names run in alphabetical order, which
                // helps when looking for a branch. The ordinal numbers alone decide which branch
                // matches.
                8 -> FieldDefinitionActivitiyType(length, baseUnit, baseType, fieldName, scale, offset)
                9 -> FieldDefinitionAlarmLabel(length, baseUnit, baseType, fieldName, scale, offset)
                10 -> FieldDefinitionAlarmMode(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 11 is the first of many exercise-name classes. Each is built exactly
                // like the other typed branches, so they differ only in the class chosen.
                11 -> FieldDefinitionBandedExercisesExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                12 -> FieldDefinitionBatteryStatus(length, baseUnit, baseType, fieldName, scale, offset)
                13 -> FieldDefinitionBattleRopeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // A field whose fieldTypes has ordinal 14 gets
                // FieldDefinitionBenchPressExerciseName, built with the scale and offset the
                // caller read from its own field description.
                14 -> FieldDefinitionBenchPressExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                15 -> FieldDefinitionBikeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                16 -> FieldDefinitionBikeOutdoorExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                17 -> FieldDefinitionCalfRaiseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 18 is matched purely by number. Renaming the constant at that position
                // in FieldDefinitions changes nothing here, while moving it does.
                18 -> FieldDefinitionCardioExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                19 -> FieldDefinitionCarryExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                20 -> FieldDefinitionChopExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                21 -> FieldDefinitionCoreExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 22 is not an exercise name. It sits among them only because of its
                // alphabetical place and is constructed the same way.
                22 -> FieldDefinitionCoursePoint(length, baseUnit, baseType, fieldName, scale, offset)
                23 -> FieldDefinitionCrunchExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                24 -> FieldDefinitionCurlExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                25 -> FieldDefinitionDeadliftExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 26 forwards baseUnit unchanged like every other branch. The class
                // receives the unit exactly as the caller passed it.
                26 -> FieldDefinitionDisplayMeasure(length, baseUnit, baseType, fieldName, scale, offset)
                27 -> FieldDefinitionEcgRhythmClassification(length, baseUnit, baseType, fieldName, scale, offset)
                28 -> FieldDefinitionEllipticalExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // With one constant inserted before position 29 in FieldDefinitions, the constant
                // now at ordinal 29 would become 30 and be built as FieldDefinitionEventType
                // instead of FieldDefinitionEvent. No error would be raised, because 30 is still
                // handled.
                29 -> FieldDefinitionEvent(length, baseUnit, baseType, fieldName, scale, offset)
                30 -> FieldDefinitionEventType(length, baseUnit, baseType, fieldName, scale, offset)
                31 -> FieldDefinitionExerciseCategory(length, baseUnit, baseType, fieldName, scale, offset)
                32 -> FieldDefinitionExerciseLoadCategory(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 33 maps to the base-unit class. Like the rest, it still receives the
                // caller's baseUnit argument rather than a fixed one.
                33 -> FieldDefinitionFitBaseUnit(length, baseUnit, baseType, fieldName, scale, offset)
                34 -> FieldDefinitionFloorClimbExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                35 -> FieldDefinitionFlyeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinals 36 to 38 are three consecutive goal-related classes. Their order here
                // must match the order of the corresponding constants in FieldDefinitions, or each
                // goal field gets the wrong subclass.
                36 -> FieldDefinitionGoal(length, baseUnit, baseType, fieldName, scale, offset)
                37 -> FieldDefinitionGoalRecurrence(length, baseUnit, baseType, fieldName, scale, offset)
                38 -> FieldDefinitionGoalSource(length, baseUnit, baseType, fieldName, scale, offset)
                39 -> FieldDefinitionHipRaiseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                40 -> FieldDefinitionHipStabilityExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                41 -> FieldDefinitionHipSwingExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                42 -> FieldDefinitionHotKey(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 43 builds FieldDefinitionHrvStatus with the caller's arguments. No
                // branch in this range adjusts scale or offset, unlike the date-time branches near
                // the top.
                43 -> FieldDefinitionHrvStatus(length, baseUnit, baseType, fieldName, scale, offset)
                44 -> FieldDefinitionHyperextensionExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                45 -> FieldDefinitionIndoorBikeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                46 -> FieldDefinitionIndoorRowExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 47 falls in the middle of the exercise-name classes but is a separate
                // kind. It is built the same way because every branch from 7 on shares one
                // argument list.
                47 -> FieldDefinitionIntensity(length, baseUnit, baseType, fieldName, scale, offset)
                48 -> FieldDefinitionLadderExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 49 builds FieldDefinitionLanguage. A shift of one in FieldDefinitions
                // above this point would give language fields FieldDefinitionLadderExerciseName or
                // FieldDefinitionLateralRaiseExerciseName instead.
                49 -> FieldDefinitionLanguage(length, baseUnit, baseType, fieldName, scale, offset)
                50 -> FieldDefinitionLateralRaiseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                51 -> FieldDefinitionLegCurlExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                52 -> FieldDefinitionLegRaiseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 53 builds FieldDefinitionLocationSymbol with scale and offset passed
                // through.
                53 -> FieldDefinitionLocationSymbol(length, baseUnit, baseType, fieldName, scale, offset)
                54 -> FieldDefinitionLungeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                55 -> FieldDefinitionMoveExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                56 -> FieldDefinitionOlympicLiftExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                57 -> FieldDefinitionPlankExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                58 -> FieldDefinitionPlyoExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                59 -> FieldDefinitionPoseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                60 -> FieldDefinitionPullUpExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                61 -> FieldDefinitionPushUpExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                62 -> FieldDefinitionRowExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                63 -> FieldDefinitionRunExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                64 -> FieldDefinitionRunIndoorExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                65 -> FieldDefinitionSandbagExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 66 builds FieldDefinitionSettingsChangeType. It sits between
                // exercise-name classes purely by alphabetical position.
                66 -> FieldDefinitionSettingsChangeType(length, baseUnit, baseType, fieldName, scale, offset)
                67 -> FieldDefinitionShoulderPressExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                68 -> FieldDefinitionShoulderStabilityExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                69 -> FieldDefinitionShrugExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 70 builds FieldDefinitionSide with the caller's scale and offset.
                70 -> FieldDefinitionSide(length, baseUnit, baseType, fieldName, scale, offset)
                71 -> FieldDefinitionSitUpExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                72 -> FieldDefinitionSledExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                73 -> FieldDefinitionSledgeHammerExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinals 74, 75 and 78 are the sleep-level, sport and sub-sport classes. They
                // are interleaved with exercise names, so counting positions in FieldDefinitions
                // is the reliable way to check them.
                74 -> FieldDefinitionSleepLevel(length, baseUnit, baseType, fieldName, scale, offset)
                75 -> FieldDefinitionSport(length, baseUnit, baseType, fieldName, scale, offset)
                76 -> FieldDefinitionSquatExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                77 -> FieldDefinitionStairStepperExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                78 -> FieldDefinitionSubSport(length, baseUnit, baseType, fieldName, scale, offset)
                79 -> FieldDefinitionSuspensionExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 80 builds FieldDefinitionSwimStroke. FieldDefinitionTemperature, which
                // would fall here alphabetically, is at ordinal 4 instead.
                80 -> FieldDefinitionSwimStroke(length, baseUnit, baseType, fieldName, scale, offset)
                81 -> FieldDefinitionTireExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                82 -> FieldDefinitionTone(length, baseUnit, baseType, fieldName, scale, offset)
                83 -> FieldDefinitionTotalBodyExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                84 -> FieldDefinitionTricepsExtensionExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                85 -> FieldDefinitionWarmUpExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinals 86 to 89 are the water-type and three weather classes, in that order.
                86 -> FieldDefinitionWaterType(length, baseUnit, baseType, fieldName, scale, offset)
                87 -> FieldDefinitionWeatherAqi(length, baseUnit, baseType, fieldName, scale, offset)
                88 -> FieldDefinitionWeatherReport(length, baseUnit, baseType, fieldName, scale, offset)
                89 -> FieldDefinitionWeatherStatus(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinals 90 to 93 are the four workout-step and swim classes. Their names share
                // the Wkt prefix as it stands.
                90 -> FieldDefinitionWktStepDuration(length, baseUnit, baseType, fieldName, scale, offset)
                91 -> FieldDefinitionWktStepTarget(length, baseUnit, baseType, fieldName, scale, offset)
                92 -> FieldDefinitionWktSwimDrill(length, baseUnit, baseType, fieldName, scale, offset)
                93 -> FieldDefinitionWktSwimEffort(length, baseUnit, baseType, fieldName, scale, offset)
                // Ordinal 94 is the highest handled. A 96th constant (ordinal 95) added to
                // FieldDefinitions without a matching branch above the else reaches the exception.
                94 -> FieldDefinitionWorkoutEquipment(length, baseUnit, baseType, fieldName, scale, offset)
                else -> throw UnsupportedOperationException(fieldTypes.toString())
            }
        }
    }
}
