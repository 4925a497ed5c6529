package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

/** The kinds of window the statistics cover. */
enum class PeriodKind { WEEK, MONTH, YEAR, CUSTOM }
