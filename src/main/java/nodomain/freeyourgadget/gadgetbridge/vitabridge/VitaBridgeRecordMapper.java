/*
 * Converts Health Connect records of many kinds into plain entry objects and gathers them, one
 * list per kind, for a single SyncRecords result. The caller makes a Builder with a ZoneId, calls
 * add once for each record in any order, and then calls build. The add method dispatches on the
 * record's runtime type, formats every instant through VitaBridgeJson.formatTimestamp with the
 * builder's zone and the record's own offset, reduces unit objects to fixed units, and appends an
 * entry to the matching list. The only shared state is the set of lists, which build copies into
 * the result.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.BasalMetabolicRateRecord;
import androidx.health.connect.client.records.BloodGlucoseRecord;
import androidx.health.connect.client.records.BloodPressureRecord;
import androidx.health.connect.client.records.BodyFatRecord;
import androidx.health.connect.client.records.BodyTemperatureRecord;
import androidx.health.connect.client.records.BodyWaterMassRecord;
import androidx.health.connect.client.records.BoneMassRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.ElevationGainedRecord;
import androidx.health.connect.client.records.ExerciseRoute;
import androidx.health.connect.client.records.ExerciseRouteResult;
import androidx.health.connect.client.records.ExerciseSegment;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord;
import androidx.health.connect.client.records.HydrationRecord;
import androidx.health.connect.client.records.LeanBodyMassRecord;
import androidx.health.connect.client.records.OxygenSaturationRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.RespiratoryRateRecord;
import androidx.health.connect.client.records.RestingHeartRateRecord;
import androidx.health.connect.client.records.SkinTemperatureRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.SpeedRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord;
import androidx.health.connect.client.records.Vo2MaxRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.BloodGlucose;
import androidx.health.connect.client.units.Length;
import androidx.health.connect.client.units.Temperature;

import com.google.gson.Gson;

import java.time.ZoneId;
import java.time.ZoneOffset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class VitaBridgeRecordMapper {

    public static final class Builder {
        /**
         * One list per supported record kind, filled only by add and read by build. They are public,
         * final and untyped, so the compiler does not check element types. Each list holds only the
         * entry class its add branch creates, for example WeightEntry in weight and PercentageEntry in
         * both bodyFat and spo2. ArrayList has no locking, so calls to add from more than one thread
         * need outside synchronization.
         */
        public final ArrayList activeCaloriesBurned;
        public final ArrayList basalMetabolicRate;
        public final ArrayList bloodGlucose;
        public final ArrayList bloodPressure;
        public final ArrayList bodyFat;
        public final ArrayList bodyTemperature;
        public final ArrayList bodyWaterMass;
        public final ArrayList boneMass;
        public final ArrayList distance;
        public final ArrayList elevationGained;
        public final ArrayList exerciseSessions;
        public final ArrayList heartRate;
        public final ArrayList hrvRmssd;
        public final ArrayList hydration;
        public final ArrayList leanBodyMass;
        public final ArrayList respiratoryRate;
        public final ArrayList restingHeartRate;
        public final ArrayList skinTemperature;
        public final ArrayList sleepSessions;
        public final ArrayList speed;
        public final ArrayList spo2;
        public final ArrayList steps;
        public final ArrayList totalCaloriesBurned;
        public final ArrayList vo2Max;
        public final ArrayList weight;
        /**
         * Zone passed to every formatTimestamp call alongside the record's own offset, so one Builder
         * formats every record it collects against the same zone.
         */
        public final ZoneId zoneId;

        /**
         * Starts every list empty, so a build with no add calls yields a SyncRecords whose twenty-five
         * lists are all empty rather than null.
         */
        public Builder(ZoneId zoneId) {
            this.zoneId = zoneId;
            this.weight = new ArrayList();
            this.bodyFat = new ArrayList();
            this.bodyWaterMass = new ArrayList();
            this.leanBodyMass = new ArrayList();
            this.boneMass = new ArrayList();
            this.basalMetabolicRate = new ArrayList();
            this.sleepSessions = new ArrayList();
            this.heartRate = new ArrayList();
            this.restingHeartRate = new ArrayList();
            this.hrvRmssd = new ArrayList();
            this.spo2 = new ArrayList();
            this.steps = new ArrayList();
            this.exerciseSessions = new ArrayList();
            this.activeCaloriesBurned = new ArrayList();
            this.totalCaloriesBurned = new ArrayList();
            this.distance = new ArrayList();
            this.bloodPressure = new ArrayList();
            this.bloodGlucose = new ArrayList();
            this.bodyTemperature = new ArrayList();
            this.skinTemperature = new ArrayList();
            this.respiratoryRate = new ArrayList();
            this.vo2Max = new ArrayList();
            this.hydration = new ArrayList();
            this.elevationGained = new ArrayList();
            this.speed = new ArrayList();
        }

        /**
         * Routes the record through a chain of instanceof checks; the first matching branch builds one
         * entry, appends it and returns, so each record lands in exactly one list. A record of any
         * type not tested here matches no branch and is dropped without error. Identity fields are
         * read before dispatch because every entry type begins with the same id, client record id and
         * origin package triple.
         */
        public final void add(Record record) {
            // The metadata id, the client record id and the origin package name are copied into every
            // entry, so consumers can tell records apart and trace which app wrote each one.
            Metadata metadata = record.getMetadata();
            String id = metadata.getId();
            String clientRecordId = metadata.getClientRecordId();
            String packageName = metadata.getDataOrigin().getPackageName();
            if (record instanceof WeightRecord) {
                Gson gson = VitaBridgeJson.gson;
                WeightRecord weightRecord = (WeightRecord) record;
                // Point-in-time records carry a single instant and a single zone offset; both go to
                // formatTimestamp together with the builder's zone.
                String time = VitaBridgeJson.formatTimestamp(weightRecord.getTime(), this.zoneId, weightRecord.getZoneOffset());
                // Mass is normalised through getKilograms, so a record stored in another mass unit
                // still comes out in kilograms.
                double kilograms = weightRecord.getWeight().getKilograms();
                WeightEntry weightEntry = new WeightEntry(id, clientRecordId, packageName, time, kilograms);
                this.weight.add(weightEntry);
                return;
            }
            if (record instanceof BodyFatRecord) {
                Gson gson = VitaBridgeJson.gson;
                BodyFatRecord bodyFatRecord = (BodyFatRecord) record;
                String time = VitaBridgeJson.formatTimestamp(bodyFatRecord.getTime(), this.zoneId, bodyFatRecord.getZoneOffset());
                // The percentage's raw value field is stored as-is; the same PercentageEntry shape is
                // reused for oxygen saturation further down.
                double value = bodyFatRecord.getPercentage().getValue();
                PercentageEntry percentageEntry = new PercentageEntry(id, clientRecordId, packageName, time, value);
                this.bodyFat.add(percentageEntry);
                return;
            }
            if (record instanceof BodyWaterMassRecord) {
                Gson gson = VitaBridgeJson.gson;
                BodyWaterMassRecord bodyWaterMassRecord = (BodyWaterMassRecord) record;
                String time = VitaBridgeJson.formatTimestamp(bodyWaterMassRecord.getTime(), this.zoneId, bodyWaterMassRecord.getZoneOffset());
                // Body water, lean body mass and bone mass share the MassEntry shape and differ only
                // in the list they are appended to.
                double kilograms = bodyWaterMassRecord.getMass().getKilograms();
                MassEntry massEntry = new MassEntry(id, clientRecordId, packageName, time, kilograms);
                this.bodyWaterMass.add(massEntry);
                return;
            }
            if (record instanceof LeanBodyMassRecord) {
                Gson gson = VitaBridgeJson.gson;
                LeanBodyMassRecord leanBodyMassRecord = (LeanBodyMassRecord) record;
                String time = VitaBridgeJson.formatTimestamp(leanBodyMassRecord.getTime(), this.zoneId, leanBodyMassRecord.getZoneOffset());
                double kilograms = leanBodyMassRecord.getMass().getKilograms();
                MassEntry massEntry = new MassEntry(id, clientRecordId, packageName, time, kilograms);
                this.leanBodyMass.add(massEntry);
                return;
            }
            // Same kilogram normalisation as the two mass branches above; only the destination list
            // differs.
            if (record instanceof BoneMassRecord) {
                Gson gson = VitaBridgeJson.gson;
                BoneMassRecord boneMassRecord = (BoneMassRecord) record;
                String time = VitaBridgeJson.formatTimestamp(boneMassRecord.getTime(), this.zoneId, boneMassRecord.getZoneOffset());
                double kilograms = boneMassRecord.getMass().getKilograms();
                MassEntry massEntry = new MassEntry(id, clientRecordId, packageName, time, kilograms);
                this.boneMass.add(massEntry);
                return;
            }
            if (record instanceof BasalMetabolicRateRecord) {
                Gson gson = VitaBridgeJson.gson;
                BasalMetabolicRateRecord basalMetabolicRateRecord = (BasalMetabolicRateRecord) record;
                String time = VitaBridgeJson.formatTimestamp(basalMetabolicRateRecord.getTime(), this.zoneId, basalMetabolicRateRecord.getZoneOffset());
                // Power is normalised through getKilocaloriesPerDay, whatever unit the record holds.
                // Worked example: a rate stored as 100 W gives about 2065 kcal/day; 1 W gives about
                // 20.65 kcal/day.
                double kilocaloriesPerDay = basalMetabolicRateRecord.getBasalMetabolicRate().getKilocaloriesPerDay();
                BmrEntry bmrEntry = new BmrEntry(id, clientRecordId, packageName, time, kilocaloriesPerDay);
                this.basalMetabolicRate.add(bmrEntry);
                return;
            }
            // Sleep sessions keep separate start and end offsets, and the session's title, notes and
            // stage list travel into a single SleepSessionEntry.
            if (record instanceof SleepSessionRecord) {
                Gson gson = VitaBridgeJson.gson;
                SleepSessionRecord sleepSessionRecord = (SleepSessionRecord) record;
                ZoneOffset endZoneOffset = sleepSessionRecord.getEndZoneOffset();
                ZoneOffset startZoneOffset = sleepSessionRecord.getStartZoneOffset();
                String startTime = VitaBridgeJson.formatTimestamp(sleepSessionRecord.getStartTime(), this.zoneId, startZoneOffset);
                String endTime = VitaBridgeJson.formatTimestamp(sleepSessionRecord.getEndTime(), this.zoneId, endZoneOffset);
                String title = sleepSessionRecord.getTitle();
                String notes = sleepSessionRecord.getNotes();
                List stages = sleepSessionRecord.getStages();
                // collectionSizeOrDefault returns the list's size when it is a Collection, so the
                // ArrayList is pre-sized exactly; 10 is used only for a non-collection iterable.
                ArrayList stageEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(stages, 10));
                Iterator iterator = stages.iterator();
                while (iterator.hasNext()) {
                    SleepSessionRecord.Stage stage = (SleepSessionRecord.Stage) iterator.next();
                    Gson stageGson = VitaBridgeJson.gson;
                    // Each stage start is formatted with the session's start offset and each stage end
                    // with the session's end offset, not with offsets of its own. The stage code is
                    // copied unchanged, and an empty stage list yields an empty stageEntries.
                    String stageStartTime = VitaBridgeJson.formatTimestamp(stage.getStartTime(), this.zoneId, startZoneOffset);
                    String stageEndTime = VitaBridgeJson.formatTimestamp(stage.getEndTime(), this.zoneId, endZoneOffset);
                    stageEntries.add(new SleepStageEntry(stageStartTime, stageEndTime, stage.getStage()));
                }
                SleepSessionEntry sleepSessionEntry = new SleepSessionEntry(id, clientRecordId, packageName, startTime, endTime, title, notes, stageEntries);
                this.sleepSessions.add(sleepSessionEntry);
                return;
            }
            // Heart rate is a series: one entry holds the session bounds plus one HeartRateSampleEntry
            // per sample, in the record's sample order.
            if (record instanceof HeartRateRecord) {
                Gson gson = VitaBridgeJson.gson;
                HeartRateRecord heartRateRecord = (HeartRateRecord) record;
                ZoneOffset startZoneOffset = heartRateRecord.getStartZoneOffset();
                String startTime = VitaBridgeJson.formatTimestamp(heartRateRecord.getStartTime(), this.zoneId, startZoneOffset);
                String endTime = VitaBridgeJson.formatTimestamp(heartRateRecord.getEndTime(), this.zoneId, heartRateRecord.getEndZoneOffset());
                List samples = heartRateRecord.getSamples();
                ArrayList sampleEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(samples, 10));
                Iterator iterator = samples.iterator();
                while (iterator.hasNext()) {
                    HeartRateRecord.Sample sample = (HeartRateRecord.Sample) iterator.next();
                    Gson sampleGson = VitaBridgeJson.gson;
                    // Every sample time uses the series' start offset; the end offset is used only for
                    // the series end time.
                    String sampleTime = VitaBridgeJson.formatTimestamp(sample.getTime(), this.zoneId, startZoneOffset);
                    long beatsPerMinute = sample.getBeatsPerMinute();
                    sampleEntries.add(new HeartRateSampleEntry(sampleTime, beatsPerMinute));
                }
                HeartRateSeriesEntry heartRateSeriesEntry = new HeartRateSeriesEntry(id, clientRecordId, packageName, startTime, endTime, sampleEntries);
                this.heartRate.add(heartRateSeriesEntry);
                return;
            }
            // Resting heart rate is a single reading, so it takes the point shape with one time and a
            // beats-per-minute count instead of a sample list.
            if (record instanceof RestingHeartRateRecord) {
                Gson gson = VitaBridgeJson.gson;
                RestingHeartRateRecord restingHeartRateRecord = (RestingHeartRateRecord) record;
                String time = VitaBridgeJson.formatTimestamp(restingHeartRateRecord.getTime(), this.zoneId, restingHeartRateRecord.getZoneOffset());
                long beatsPerMinute = restingHeartRateRecord.getBeatsPerMinute();
                HeartRatePointEntry heartRatePointEntry = new HeartRatePointEntry(id, clientRecordId, packageName, time, beatsPerMinute);
                this.restingHeartRate.add(heartRatePointEntry);
                return;
            }
            if (record instanceof HeartRateVariabilityRmssdRecord) {
                Gson gson = VitaBridgeJson.gson;
                HeartRateVariabilityRmssdRecord heartRateVariabilityRmssdRecord = (HeartRateVariabilityRmssdRecord) record;
                String time = VitaBridgeJson.formatTimestamp(heartRateVariabilityRmssdRecord.getTime(), this.zoneId, heartRateVariabilityRmssdRecord.getZoneOffset());
                // The RMSSD value in milliseconds is copied without scaling into HrvEntry.
                double heartRateVariabilityMillis = heartRateVariabilityRmssdRecord.getHeartRateVariabilityMillis();
                HrvEntry hrvEntry = new HrvEntry(id, clientRecordId, packageName, time, heartRateVariabilityMillis);
                this.hrvRmssd.add(hrvEntry);
                return;
            }
            if (record instanceof OxygenSaturationRecord) {
                Gson gson = VitaBridgeJson.gson;
                OxygenSaturationRecord oxygenSaturationRecord = (OxygenSaturationRecord) record;
                String time = VitaBridgeJson.formatTimestamp(oxygenSaturationRecord.getTime(), this.zoneId, oxygenSaturationRecord.getZoneOffset());
                // Oxygen saturation reuses PercentageEntry, so consumers tell it apart from body fat
                // only by which list it sits in.
                double value = oxygenSaturationRecord.getPercentage().getValue();
                PercentageEntry percentageEntry = new PercentageEntry(id, clientRecordId, packageName, time, value);
                this.spo2.add(percentageEntry);
                return;
            }
            // Interval records such as steps format the start and end instants separately, each with
            // its own offset.
            if (record instanceof StepsRecord) {
                Gson gson = VitaBridgeJson.gson;
                StepsRecord stepsRecord = (StepsRecord) record;
                String startTime = VitaBridgeJson.formatTimestamp(stepsRecord.getStartTime(), this.zoneId, stepsRecord.getStartZoneOffset());
                String endTime = VitaBridgeJson.formatTimestamp(stepsRecord.getEndTime(), this.zoneId, stepsRecord.getEndZoneOffset());
                long count = stepsRecord.getCount();
                StepsEntry stepsEntry = new StepsEntry(id, clientRecordId, packageName, startTime, endTime, count);
                this.steps.add(stepsEntry);
                return;
            }
            // Exercise sessions are the only branch that looks at route data. The route is resolved
            // first into a status string and a point list, and then the session fields and segments
            // are gathered into one ExerciseSessionEntry.
            if (record instanceof ExerciseSessionRecord) {
                ExerciseSessionRecord exerciseSessionRecord = (ExerciseSessionRecord) record;
                ZoneOffset endZoneOffset = exerciseSessionRecord.getEndZoneOffset();
                ZoneOffset startZoneOffset = exerciseSessionRecord.getStartZoneOffset();
                ExerciseRouteResult exerciseRouteResult = exerciseSessionRecord.getExerciseRouteResult();
                // Both defaults survive when the route result is neither Data nor ConsentRequired:
                // routeStatus stays null and routePoints stays the shared empty list.
                String routeStatus = null;
                List routePoints = CollectionsKt.emptyList();
                // Only the Data variant carries locations; each one becomes an
                // ExerciseRoutePointEntry, timed with the session's start offset.
                if (exerciseRouteResult instanceof ExerciseRouteResult.Data) {
                    List<ExerciseRoute.Location> locations = ((ExerciseRouteResult.Data) exerciseRouteResult).getExerciseRoute().getRoute();
                    ArrayList pointEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(locations, 10));
                    for (ExerciseRoute.Location location : locations) {
                        Gson locationGson = VitaBridgeJson.gson;
                        String locationTime = VitaBridgeJson.formatTimestamp(location.getTime(), this.zoneId, startZoneOffset);
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        Length altitude = location.getAltitude();
                        // Altitude and both accuracies are optional on a location, so each is boxed to
                        // a Double in metres or left null, and a missing value stays null rather than
                        // becoming zero.
                        Double altitudeMeters = altitude != null ? Double.valueOf(altitude.getMeters()) : null;
                        Length horizontalAccuracy = location.getHorizontalAccuracy();
                        Double horizontalAccuracyMeters = horizontalAccuracy != null ? Double.valueOf(horizontalAccuracy.getMeters()) : null;
                        Length verticalAccuracy = location.getVerticalAccuracy();
                        pointEntries.add(new ExerciseRoutePointEntry(locationTime, latitude, longitude, altitudeMeters, horizontalAccuracyMeters, verticalAccuracy != null ? Double.valueOf(verticalAccuracy.getMeters()) : null));
                    }
                    // A Data result with no locations is marked "empty" rather than "available", so
                    // consumers can tell an empty recorded route from one that was never returned.
                    if (!pointEntries.isEmpty()) {
                        routeStatus = "available";
                    } else {
                        routeStatus = "empty";
                    }
                    routePoints = pointEntries;
                } else if (exerciseRouteResult instanceof ExerciseRouteResult.ConsentRequired) {
                    routeStatus = "consent_required";
                }
                Gson gson = VitaBridgeJson.gson;
                // Session times are formatted after the route step; neither depends on the other, so
                // the order only affects which values are ready first.
                String startTime = VitaBridgeJson.formatTimestamp(exerciseSessionRecord.getStartTime(), this.zoneId, startZoneOffset);
                String endTime = VitaBridgeJson.formatTimestamp(exerciseSessionRecord.getEndTime(), this.zoneId, endZoneOffset);
                int exerciseType = exerciseSessionRecord.getExerciseType();
                String title = exerciseSessionRecord.getTitle();
                String notes = exerciseSessionRecord.getNotes();
                List segments = exerciseSessionRecord.getSegments();
                // Segments are pre-sized the same way as the stages, and an empty segment list yields
                // an empty segmentEntries.
                ArrayList segmentEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(segments, 10));
                Iterator iterator = segments.iterator();
                while (iterator.hasNext()) {
                    ExerciseSegment exerciseSegment = (ExerciseSegment) iterator.next();
                    Gson segmentGson = VitaBridgeJson.gson;
                    // As with sleep stages, segment starts use the session's start offset and segment
                    // ends use its end offset.
                    String segmentStartTime = VitaBridgeJson.formatTimestamp(exerciseSegment.getStartTime(), this.zoneId, startZoneOffset);
                    String segmentEndTime = VitaBridgeJson.formatTimestamp(exerciseSegment.getEndTime(), this.zoneId, endZoneOffset);
                    int segmentType = exerciseSegment.getSegmentType();
                    // The segment type code and the repetitions count are copied without translation.
                    segmentEntries.add(new ExerciseSegmentEntry(segmentStartTime, segmentEndTime, segmentType, exerciseSegment.getRepetitions()));
                }
                ExerciseSessionEntry exerciseSessionEntry = new ExerciseSessionEntry(id, clientRecordId, packageName, startTime, endTime, exerciseType, title, notes, segmentEntries, routeStatus, routePoints);
                this.exerciseSessions.add(exerciseSessionEntry);
                return;
            }
            if (record instanceof ActiveCaloriesBurnedRecord) {
                Gson gson = VitaBridgeJson.gson;
                ActiveCaloriesBurnedRecord activeCaloriesBurnedRecord = (ActiveCaloriesBurnedRecord) record;
                String startTime = VitaBridgeJson.formatTimestamp(activeCaloriesBurnedRecord.getStartTime(), this.zoneId, activeCaloriesBurnedRecord.getStartZoneOffset());
                String endTime = VitaBridgeJson.formatTimestamp(activeCaloriesBurnedRecord.getEndTime(), this.zoneId, activeCaloriesBurnedRecord.getEndZoneOffset());
                // Energy is normalised through getKilocalories, so records stored in other energy
                // units all come out in kcal.
                double kilocalories = activeCaloriesBurnedRecord.getEnergy().getKilocalories();
                CaloriesEntry caloriesEntry = new CaloriesEntry(id, clientRecordId, packageName, startTime, endTime, kilocalories);
                this.activeCaloriesBurned.add(caloriesEntry);
                return;
            }
            if (record instanceof TotalCaloriesBurnedRecord) {
                Gson gson = VitaBridgeJson.gson;
                TotalCaloriesBurnedRecord totalCaloriesBurnedRecord = (TotalCaloriesBurnedRecord) record;
                String startTime = VitaBridgeJson.formatTimestamp(totalCaloriesBurnedRecord.getStartTime(), this.zoneId, totalCaloriesBurnedRecord.getStartZoneOffset());
                String endTime = VitaBridgeJson.formatTimestamp(totalCaloriesBurnedRecord.getEndTime(), this.zoneId, totalCaloriesBurnedRecord.getEndZoneOffset());
                // Total calories share the CaloriesEntry shape with active calories and differ only in
                // the target list.
                double kilocalories = totalCaloriesBurnedRecord.getEnergy().getKilocalories();
                CaloriesEntry caloriesEntry = new CaloriesEntry(id, clientRecordId, packageName, startTime, endTime, kilocalories);
                this.totalCaloriesBurned.add(caloriesEntry);
                return;
            }
            if (record instanceof DistanceRecord) {
                Gson gson = VitaBridgeJson.gson;
                DistanceRecord distanceRecord = (DistanceRecord) record;
                String startTime = VitaBridgeJson.formatTimestamp(distanceRecord.getStartTime(), this.zoneId, distanceRecord.getStartZoneOffset());
                String endTime = VitaBridgeJson.formatTimestamp(distanceRecord.getEndTime(), this.zoneId, distanceRecord.getEndZoneOffset());
                // Distance is reduced to metres through getMeters, whatever unit the record holds.
                double meters = distanceRecord.getDistance().getMeters();
                DistanceEntry distanceEntry = new DistanceEntry(id, clientRecordId, packageName, startTime, endTime, meters);
                this.distance.add(distanceEntry);
                return;
            }
            if (record instanceof BloodPressureRecord) {
                Gson gson = VitaBridgeJson.gson;
                BloodPressureRecord bloodPressureRecord = (BloodPressureRecord) record;
                String time = VitaBridgeJson.formatTimestamp(bloodPressureRecord.getTime(), this.zoneId, bloodPressureRecord.getZoneOffset());
                // Systolic and diastolic are read in mmHg, while body position and measurement
                // location stay numeric codes.
                double systolic = bloodPressureRecord.getSystolic().getMillimetersOfMercury();
                double diastolic = bloodPressureRecord.getDiastolic().getMillimetersOfMercury();
                int bodyPosition = bloodPressureRecord.getBodyPosition();
                int measurementLocation = bloodPressureRecord.getMeasurementLocation();
                BloodPressureEntry bloodPressureEntry = new BloodPressureEntry(id, clientRecordId, packageName, time, systolic, diastolic, bodyPosition, measurementLocation);
                this.bloodPressure.add(bloodPressureEntry);
                return;
            }
            if (record instanceof BloodGlucoseRecord) {
                Gson gson = VitaBridgeJson.gson;
                BloodGlucoseRecord bloodGlucoseRecord = (BloodGlucoseRecord) record;
                BloodGlucose bloodGlucose = bloodGlucoseRecord.getLevel();
                String time = VitaBridgeJson.formatTimestamp(bloodGlucoseRecord.getTime(), this.zoneId, bloodGlucoseRecord.getZoneOffset());
                // Both figures come from their getters, so they are correct whatever unit the record
                // was stored in.
                double millimolesPerLiter = bloodGlucose.getMillimolesPerLiter();
                // Worked example: 5.5 mmol/L gives 5.5 / 0.0555…, which is 99 mg/dL.
                double milligramsPerDeciliter = bloodGlucoseRecord.getLevel().getMilligramsPerDeciliter();
                // Specimen source, meal type and relation to meal are copied as integer codes, with no
                // mapping to names.
                int specimenSource = bloodGlucoseRecord.getSpecimenSource();
                int mealType = bloodGlucoseRecord.getMealType();
                int relationToMeal = bloodGlucoseRecord.getRelationToMeal();
                BloodGlucoseEntry bloodGlucoseEntry = new BloodGlucoseEntry(id, clientRecordId, packageName, time, millimolesPerLiter, milligramsPerDeciliter, specimenSource, mealType, relationToMeal);
                this.bloodGlucose.add(bloodGlucoseEntry);
                return;
            }
            if (record instanceof BodyTemperatureRecord) {
                Gson gson = VitaBridgeJson.gson;
                BodyTemperatureRecord bodyTemperatureRecord = (BodyTemperatureRecord) record;
                String time = VitaBridgeJson.formatTimestamp(bodyTemperatureRecord.getTime(), this.zoneId, bodyTemperatureRecord.getZoneOffset());
                // The temperature is normalised to Celsius through getCelsius.
                double value = bodyTemperatureRecord.getTemperature().getCelsius();
                int measurementLocation = bodyTemperatureRecord.getMeasurementLocation();
                TemperatureEntry temperatureEntry = new TemperatureEntry(id, clientRecordId, packageName, time, value, measurementLocation);
                this.bodyTemperature.add(temperatureEntry);
                return;
            }
            // Skin temperature pairs an optional baseline with a list of deltas across the record's
            // interval.
            if (record instanceof SkinTemperatureRecord) {
                Gson gson = VitaBridgeJson.gson;
                SkinTemperatureRecord skinTemperatureRecord = (SkinTemperatureRecord) record;
                ZoneOffset startZoneOffset = skinTemperatureRecord.getStartZoneOffset();
                String startTime = VitaBridgeJson.formatTimestamp(skinTemperatureRecord.getStartTime(), this.zoneId, startZoneOffset);
                String endTime = VitaBridgeJson.formatTimestamp(skinTemperatureRecord.getEndTime(), this.zoneId, skinTemperatureRecord.getEndZoneOffset());
                Temperature temperature = skinTemperatureRecord.getBaseline();
                // The baseline is optional, so the entry carries null when none is recorded rather
                // than a zero that would read as a real baseline.
                Double baseline = null;
                if (temperature != null) {
                    baseline = temperature.getCelsius();
                }
                int measurementLocation = skinTemperatureRecord.getMeasurementLocation();
                List deltas = skinTemperatureRecord.getDeltas();
                ArrayList deltaEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(deltas, 10));
                Iterator iterator = deltas.iterator();
                while (iterator.hasNext()) {
                    SkinTemperatureRecord.Delta delta = (SkinTemperatureRecord.Delta) iterator.next();
                    Gson deltaGson = VitaBridgeJson.gson;
                    // Every delta time uses the record's start offset, and each delta is read in
                    // Celsius.
                    String deltaTime = VitaBridgeJson.formatTimestamp(delta.getTime(), this.zoneId, startZoneOffset);
                    double value = delta.getDelta().getCelsius();
                    deltaEntries.add(new SkinTemperatureDeltaEntry(deltaTime, value));
                }
                SkinTemperatureEntry skinTemperatureEntry = new SkinTemperatureEntry(id, clientRecordId, packageName, startTime, endTime, baseline, measurementLocation, deltaEntries);
                this.skinTemperature.add(skinTemperatureEntry);
                return;
            }
            if (record instanceof RespiratoryRateRecord) {
                Gson gson = VitaBridgeJson.gson;
                RespiratoryRateRecord respiratoryRateRecord = (RespiratoryRateRecord) record;
                String time = VitaBridgeJson.formatTimestamp(respiratoryRateRecord.getTime(), this.zoneId, respiratoryRateRecord.getZoneOffset());
                // Breaths per minute pass through as a plain double; no unit object is involved.
                double rate = respiratoryRateRecord.getRate();
                RespiratoryRateEntry respiratoryRateEntry = new RespiratoryRateEntry(id, clientRecordId, packageName, time, rate);
                this.respiratoryRate.add(respiratoryRateEntry);
                return;
            }
            if (record instanceof Vo2MaxRecord) {
                Gson gson = VitaBridgeJson.gson;
                Vo2MaxRecord vo2MaxRecord = (Vo2MaxRecord) record;
                String time = VitaBridgeJson.formatTimestamp(vo2MaxRecord.getTime(), this.zoneId, vo2MaxRecord.getZoneOffset());
                // The VO2 max figure is already a plain double in mL/min/kg, and the measurement
                // method stays an integer code.
                double vo2MillilitersPerMinuteKilogram = vo2MaxRecord.getVo2MillilitersPerMinuteKilogram();
                int measurementMethod = vo2MaxRecord.getMeasurementMethod();
                Vo2MaxEntry vo2MaxEntry = new Vo2MaxEntry(id, clientRecordId, packageName, time, vo2MillilitersPerMinuteKilogram, measurementMethod);
                this.vo2Max.add(vo2MaxEntry);
                return;
            }
            if (record instanceof HydrationRecord) {
                Gson gson = VitaBridgeJson.gson;
                HydrationRecord hydrationRecord = (HydrationRecord) record;
                String startTime = VitaBridgeJson.formatTimestamp(hydrationRecord.getStartTime(), this.zoneId, hydrationRecord.getStartZoneOffset());
                String endTime = VitaBridgeJson.formatTimestamp(hydrationRecord.getEndTime(), this.zoneId, hydrationRecord.getEndZoneOffset());
                // Volume is normalised to litres through getLiters.
                double liters = hydrationRecord.getVolume().getLiters();
                HydrationEntry hydrationEntry = new HydrationEntry(id, clientRecordId, packageName, startTime, endTime, liters);
                this.hydration.add(hydrationEntry);
                return;
            }
            if (record instanceof ElevationGainedRecord) {
                Gson gson = VitaBridgeJson.gson;
                ElevationGainedRecord elevationGainedRecord = (ElevationGainedRecord) record;
                String startTime = VitaBridgeJson.formatTimestamp(elevationGainedRecord.getStartTime(), this.zoneId, elevationGainedRecord.getStartZoneOffset());
                String endTime = VitaBridgeJson.formatTimestamp(elevationGainedRecord.getEndTime(), this.zoneId, elevationGainedRecord.getEndZoneOffset());
                // Elevation gain over the interval is reduced to metres through getMeters.
                double meters = elevationGainedRecord.getElevation().getMeters();
                ElevationGainedEntry elevationGainedEntry = new ElevationGainedEntry(id, clientRecordId, packageName, startTime, endTime, meters);
                this.elevationGained.add(elevationGainedEntry);
                return;
            }
            // The last branch has no return because nothing follows it, and a record of any other type
            // falls out of add here with no effect.
            if (record instanceof SpeedRecord) {
                Gson gson = VitaBridgeJson.gson;
                SpeedRecord speedRecord = (SpeedRecord) record;
                ZoneOffset startZoneOffset = speedRecord.getStartZoneOffset();
                String startTime = VitaBridgeJson.formatTimestamp(speedRecord.getStartTime(), this.zoneId, startZoneOffset);
                String endTime = VitaBridgeJson.formatTimestamp(speedRecord.getEndTime(), this.zoneId, speedRecord.getEndZoneOffset());
                List samples = speedRecord.getSamples();
                ArrayList sampleEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(samples, 10));
                Iterator iterator = samples.iterator();
                while (iterator.hasNext()) {
                    SpeedRecord.Sample sample = (SpeedRecord.Sample) iterator.next();
                    Gson sampleGson = VitaBridgeJson.gson;
                    // Sample times use the series' start offset, the same rule as the heart rate
                    // samples.
                    String sampleTime = VitaBridgeJson.formatTimestamp(sample.getTime(), this.zoneId, startZoneOffset);
                    // Both speeds are derived from getMetersPerSecond. Worked example: 2.5 m/s gives
                    // 2.5 / 0.2777…, which is 9 km/h.
                    double metersPerSecond = sample.getSpeed().getMetersPerSecond();
                    // Second value is the speed in km/h
                    sampleEntries.add(new SpeedSampleEntry(sampleTime, metersPerSecond, sample.getSpeed().getMetersPerSecond() / 0.2777777777777778d));
                }
                // One SpeedSeriesEntry per record holds all its samples, so a record with no samples
                // still yields an entry with an empty list.
                SpeedSeriesEntry speedSeriesEntry = new SpeedSeriesEntry(id, clientRecordId, packageName, startTime, endTime, sampleEntries);
                this.speed.add(speedSeriesEntry);
            }
        }

        /**
         * Kotlin's toList copies each list into a new read-only list, so adding to this Builder after
         * build does not change a SyncRecords already returned. The constructor's arguments follow a
         * fixed order that must match SyncRecords' parameter order; swapping two lists would compile,
         * because the lists are untyped, but would put entries under the wrong kind.
         */
        public final SyncRecords build() {
            return new SyncRecords(CollectionsKt.toList(this.weight), CollectionsKt.toList(this.bodyFat), CollectionsKt.toList(this.bodyWaterMass), CollectionsKt.toList(this.leanBodyMass), CollectionsKt.toList(this.boneMass), CollectionsKt.toList(this.basalMetabolicRate), CollectionsKt.toList(this.sleepSessions), CollectionsKt.toList(this.heartRate), CollectionsKt.toList(this.restingHeartRate), CollectionsKt.toList(this.hrvRmssd), CollectionsKt.toList(this.spo2), CollectionsKt.toList(this.steps), CollectionsKt.toList(this.exerciseSessions), CollectionsKt.toList(this.activeCaloriesBurned), CollectionsKt.toList(this.totalCaloriesBurned), CollectionsKt.toList(this.distance), CollectionsKt.toList(this.bloodPressure), CollectionsKt.toList(this.bloodGlucose), CollectionsKt.toList(this.bodyTemperature), CollectionsKt.toList(this.skinTemperature), CollectionsKt.toList(this.respiratoryRate), CollectionsKt.toList(this.vo2Max), CollectionsKt.toList(this.hydration), CollectionsKt.toList(this.elevationGained), CollectionsKt.toList(this.speed));
        }
    }
}
