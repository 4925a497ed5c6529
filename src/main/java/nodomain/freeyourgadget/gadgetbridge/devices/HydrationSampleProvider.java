/*
 * Stores and sums a device's logged water intake. addEntry builds a sample from the volume, the
 * chosen day and the timestamp, and hands it to the inherited addSample. getDayTotals reads this
 * device's rows whose day falls in a range and adds up their volumes per day; getDayTotal asks for
 * a one-day range. Totals are grouped by the stored day field, not by the timestamp, so the day
 * the caller passes decides where an entry counts.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.Device;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHydrationSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHydrationSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The water the user logged on a device, summed per day; a day is its number since 1970-01-01. */
public class HydrationSampleProvider extends AbstractTimeSampleProvider<GenericHydrationSample> {
    public HydrationSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    /**
     * Example: 1970-01-11 gives 10, and dates before 1970 give negative days.
     */
    public static int toDay(LocalDate date) {
        return (int) date.toEpochDay();
    }

    @Override
    public AbstractDao<GenericHydrationSample, ?> getSampleDao() {
        return getSession().getGenericHydrationSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        return GenericHydrationSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return GenericHydrationSampleDao.Properties.DeviceId;
    }

    @Override
    public GenericHydrationSample createSample() {
        return new GenericHydrationSample();
    }

    /** Logs the amount drunk at the time, counted on the given day. */
    public void addEntry(double volumeMl, int day, long timestamp) {
        // The day is stored as given and is not worked out from the timestamp, so an entry can be
        // counted on a day other than the one its timestamp falls in.
        GenericHydrationSample sample = new GenericHydrationSample();
        sample.volumeMl = volumeMl;
        sample.day = day;
        sample.timestamp = timestamp;
        addSample(sample);
    }

    public double getDayTotal(int day) {
        // A day with no entries is missing from the map, so null becomes 0.0.
        Double total = getDayTotals(day, day).get(day);
        return total == null ? 0.0 : total;
    }

    /** The total of each day from fromDay to toDay that has entries. */
    public Map<Integer, Double> getDayTotals(int fromDay, int toDay) {
        // A TreeMap keeps the days in ascending order for the caller.
        Map<Integer, Double> totals = new TreeMap<>();
        Device dbDevice = DBHelper.findDevice(getDevice(), getSession());
        // With no database record for the device there is nothing to query, so an empty map is
        // returned.
        if (dbDevice == null) {
            return totals;
        }
        // SQL BETWEEN includes both ends, so fromDay equal to toDay yields that one day.
        List<GenericHydrationSample> samples = getSession().getGenericHydrationSampleDao().queryBuilder()
                .where(GenericHydrationSampleDao.Properties.DeviceId.eq(dbDevice.id),
                        GenericHydrationSampleDao.Properties.Day.between(fromDay, toDay))
                .list();
        for (GenericHydrationSample sample : samples) {
            // Example: entries of 250 and 300 ml on day 19000 leave 19000 mapped to 550.0.
            Double total = totals.get(sample.day);
            totals.put(sample.day, (total == null ? 0.0 : total) + sample.volumeMl);
        }
        return totals;
    }
}
