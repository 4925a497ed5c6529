/*
 * Builds one activity sample per second by merging three stored streams for the same device and
 * session: step samples, heart-rate samples and sleep-stage samples. Steps and heart rate fill
 * fields in a TreeMap keyed by epoch second. Sleep stages are turned into start and end boundaries
 * in milliseconds, and each sample's raw kind is then looked up from those boundaries. The first
 * and latest lookups take the earliest or latest timestamp among the steps and heart-rate streams
 * and rebuild the single sample at that second.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.zeblaze.stratos4pro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractTimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.devices.GenericHeartRateSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.devices.GenericSleepStageSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.devices.Stratos4ProStepsSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.devices.generic_hr.GenericHeartRateActivitySampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericActivitySample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHeartRateSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericSleepStageSample;
import nodomain.freeyourgadget.gadgetbridge.entities.Stratos4ProStepsSample;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind;

public final class Stratos4ProActivitySampleProvider extends GenericHeartRateActivitySampleProvider {
   /**
    * All three providers are built in the constructor with the same device and session as this
    * provider, so every query reads the same device's data.
    */
   public final Stratos4ProStepsSampleProvider stepsProvider;
   public final GenericHeartRateSampleProvider hrProvider;
   public final GenericSleepStageSampleProvider sleepProvider;

   public Stratos4ProActivitySampleProvider(GBDevice device, DaoSession session) {
      super(device, session);
      this.stepsProvider = new Stratos4ProStepsSampleProvider(device, session);
      this.hrProvider = new GenericHeartRateSampleProvider(device, session);
      this.sleepProvider = new GenericSleepStageSampleProvider(device, session);
   }

   // Returns the activity sample for the second of the given millisecond timestamp, creating it if missing.
   public static final GenericActivitySample getAllActivitySamples$at(TreeMap map,
         Stratos4ProActivitySampleProvider provider, long timestampMillis) {
      // Integer division truncates, so 1700000000999 ms becomes second 1700000000. Samples that
      // fall in the same second share one entry, and a later sample overwrites the fields an
      // earlier one set.
      int timestamp = (int) (timestampMillis / 1000L);
      Integer key = timestamp;
      Object existing = map.get(key);
      if (existing == null) {
         GenericActivitySample sample = new GenericActivitySample();
         existing = sample;
         sample.mProvider = provider;
         sample.timestamp = timestamp;
         // The new sample is stored so that later lookups for this second reuse it instead of
         // creating a duplicate.
         map.put(key, existing);
      }
      return (GenericActivitySample) existing;
   }

   @Override
   public final List getAllActivitySamples(int start, int end) {
      // The TreeMap keeps the seconds in ascending order, so the returned list is sorted by time.
      TreeMap samplesBySecond = new TreeMap<>();
      // start and end are seconds. Multiplying by the long 1000L avoids int overflow: 1700000000
      // becomes 1700000000000 ms.
      long startMillis = start * 1000L;
      long endMillis = end * 1000L + 999L;

      for (Stratos4ProStepsSample stepsSample : (List<Stratos4ProStepsSample>) this.stepsProvider.getAllSamples(startMillis, endMillis)) {
         GenericActivitySample sample = getAllActivitySamples$at(samplesBySecond, this, stepsSample.timestamp);
         sample.steps = stepsSample.steps;
         sample.distanceCm = stepsSample.distanceCm;
         sample.activeCalories = stepsSample.activeCalories;
      }

      // Heart rate runs second, so a second that has only a heart-rate sample gets a new entry
      // whose step fields keep their defaults.
      for (GenericHeartRateSample hrSample : (List<GenericHeartRateSample>) this.hrProvider.getAllSamples(startMillis, endMillis)) {
         getAllActivitySamples$at(samplesBySecond, this, hrSample.timestamp).heartRate = hrSample.heartRate;
      }

      // The values view is live, so setting rawKind on these objects below also changes the
      // objects that are copied out at the end.
      Collection samples = samplesBySecond.values();
      // Sleep stage start and end times mapped to the activity kind beginning there
      TreeMap<Long, ActivityKind> sleepWaysResult = new TreeMap<>();
      AbstractTimeSampleProvider provider = this.sleepProvider;
      // The last stage that starts before the window is included, so a stage that began earlier
      // but runs into the window still adds its boundaries. listOfNotNull gives an empty list when
      // there is no earlier stage.
      List lastSampleBefore = CollectionsKt.listOfNotNull(provider.getLastSampleBefore(startMillis));
      List sleepSamples = provider.getAllSamples(startMillis, endMillis);
      List allSleepSamples = CollectionsKt.plus(lastSampleBefore, sleepSamples);

      for (Object item : allSleepSamples) {
         GenericSleepStageSample sleepSample = (GenericSleepStageSample) item;
         ActivityKind kind;
         // Stage codes 1 to 4 map to deep, light, awake and REM sleep. Any other code maps to
         // UNKNOWN.
         switch (sleepSample.stage) {
            case 1:
               kind = ActivityKind.DEEP_SLEEP;
               break;
            case 2:
               kind = ActivityKind.LIGHT_SLEEP;
               break;
            case 3:
               kind = ActivityKind.AWAKE_SLEEP;
               break;
            case 4:
               kind = ActivityKind.REM_SLEEP;
               break;
            default:
               kind = ActivityKind.UNKNOWN;
               break;
         }
         Long stageStart = sleepSample.timestamp;
         sleepWaysResult.put(stageStart, kind);
         // duration is given in minutes
         long timestamp = sleepSample.timestamp;
         // The end boundary is marked UNKNOWN. For a stage at 1000000 ms lasting 30 minutes, the
         // end is 1000000 + 30 × 60000 = 2800000 ms.
         sleepWaysResult.put(sleepSample.duration * 60000L + timestamp, ActivityKind.UNKNOWN);
      }

      // The per-sample lookup is skipped when no sleep stage added a boundary.
      if (!sleepWaysResult.isEmpty()) {
         for (GenericActivitySample sample : (Collection<GenericActivitySample>) samples) {
            // The stage a second falls in is the one of the last boundary at or before it.
            Map.Entry<Long, ActivityKind> boundary = sleepWaysResult.floorEntry(sample.timestamp * 1000L);
            ActivityKind kind = boundary != null ? boundary.getValue() : null;
            // A null or UNKNOWN result leaves rawKind unchanged, so seconds outside any sleep
            // stage keep the kind they already had.
            if (kind != null && kind != ActivityKind.UNKNOWN) {
               sample.rawKind = kind.code;
            }
         }
      }

      return new ArrayList<>(samplesBySecond.values());
   }

   @Override
   public final GenericActivitySample getFirstActivitySample(int timestamp) {
      Stratos4ProStepsSample stepsSample = (Stratos4ProStepsSample) this.stepsProvider.getNextSampleAfter(timestamp * 1000L);
      Long stepsTime = stepsSample != null ? Long.valueOf(stepsSample.timestamp) : null;
      GenericHeartRateSample hrSample = (GenericHeartRateSample) this.hrProvider.getNextSampleAfter(timestamp * 1000L);
      // Takes the earlier of the two first timestamps after the timestamp and ignores a stream with
      // no sample. Steps at 5000 ms and heart rate at 3000 ms give 3000. When both streams are
      // empty the result is null.
      Long firstTime = (Long) CollectionsKt.minOrNull(ArraysKt.filterNotNull(new Long[]{stepsTime,
            hrSample != null ? Long.valueOf(hrSample.timestamp) : null}));
      if (firstTime != null) {
         int second = (int) (firstTime / 1000L);
         // Rebuilds the merged sample for that single second. The result is null if the window
         // query returns no sample.
         return (GenericActivitySample) CollectionsKt.firstOrNull(this.getAllActivitySamples(second, second));
      }
      return null;
   }

   @Override
   public final GenericActivitySample getLatestActivitySample() {
      // The current time is cut down to a whole second and then expressed again in milliseconds,
      // which is the upper bound for both latest-sample queries.
      long end = (int) (System.currentTimeMillis() / 1000L) * 1000L;
      Stratos4ProStepsSample stepsSample = (Stratos4ProStepsSample) this.stepsProvider.getLatestSample(end);
      Long stepsTime = stepsSample != null ? Long.valueOf(stepsSample.timestamp) : null;
      GenericHeartRateSample hrSample = (GenericHeartRateSample) this.hrProvider.getLatestSample(end);
      // Takes the later of the two latest timestamps, so a newer heart-rate reading wins over
      // older step data.
      Long latest = (Long) CollectionsKt.maxOrNull(ArraysKt.filterNotNull(new Long[]{stepsTime,
            hrSample != null ? Long.valueOf(hrSample.timestamp) : null}));
      if (latest != null) {
         int second = (int) (latest / 1000L);
         return (GenericActivitySample) CollectionsKt.firstOrNull(this.getAllActivitySamples(second, second));
      }
      return null;
   }

   @Override
   public final GenericActivitySample getFirstActivitySample() {
      // Unlike the overload that takes a timestamp, this one has no lower time bound and starts
      // from each stream's very first stored sample.
      Stratos4ProStepsSample stepsSample = (Stratos4ProStepsSample) this.stepsProvider.getFirstSample();
      Long stepsTime = stepsSample != null ? Long.valueOf(stepsSample.timestamp) : null;
      GenericHeartRateSample hrSample = (GenericHeartRateSample) this.hrProvider.getFirstSample();
      Long firstUsefulSampleTime = (Long) CollectionsKt.minOrNull(ArraysKt.filterNotNull(new Long[]{stepsTime,
            hrSample != null ? Long.valueOf(hrSample.timestamp) : null}));
      if (firstUsefulSampleTime != null) {
         int second = (int) (firstUsefulSampleTime / 1000L);
         return (GenericActivitySample) CollectionsKt.firstOrNull(this.getAllActivitySamples(second, second));
      }
      return null;
   }
}
