/*
 * Holds thirteen untyped public fields whose contents depend entirely on which constructor built
 * the instance. The no-argument constructor fills them with maps, a list, the day's local sleep
 * collector and 24-element float arrays. Only such an instance suits recordExtrema, which keeps a
 * per-date IntRange map in filterDeviceLayout. The view constructor stores the widgets passed in.
 * The camera constructor (Dagger providers) and the map view constructor stand in
 * SportActivityFilterBindingOtherOwners.java, out of the build. Callers must cast each field to
 * whatever their chosen constructor put there.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;


import java.time.LocalDate;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.ranges.IntRange;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader;



public final class SportActivityFilterBinding {

    /**
     * Fields are typed Object so each constructor can store a different kind of value; readers
     * must cast to the type that the constructor they used assigned.
     */
    public final Object applyFilterButton;
    public final Object resetFilterButton;
    public final Object filterDevice;
    public final Object filterKind;
    public final Object filterPeriod;
    public final Object filterDeviceLayout;
    public final Object filterKindLayout;
    public final Object filterToLayout;
    public final Object filterFrom;
    public final Object filterName;
    /**
     * These three are not final and the no-argument constructor never sets them, so on such an
     * instance they stay null until assigned from outside.
     */
    public Object filterItems;
    public Object filterItemsCount;
    public Object filterTo;

    public SportActivityFilterBinding() {
        // Creates fresh, empty containers; the map put in filterDeviceLayout is the one
        // recordExtrema reads and writes, keyed by date.
        this.applyFilterButton = new LinkedHashMap();
        this.resetFilterButton = new LinkedHashMap();
        this.filterDevice = new VitaBridgeTodaySnapshotLoader.LocalSleep();
        this.filterKind = new LinkedHashMap();
        this.filterPeriod = new LinkedHashMap();
        this.filterDeviceLayout = new LinkedHashMap();
        this.filterKindLayout = new ArrayList();
        // Each of the three float arrays starts as 24 zeros.
        this.filterToLayout = new float[24];
        this.filterFrom = new float[24];
        this.filterName = new float[24];
    }

    // Widens the range stored for the date so that it covers low..high
    public void recordExtrema(LocalDate date, int low, int high) {
        // Calling getClass() makes a null date throw NullPointerException before the map is
        // touched.
        date.getClass();
        // The cast succeeds only on an instance from the no-argument constructor; the other
        // constructors store non-map values in this field, and the cast then throws
        // ClassCastException.
        LinkedHashMap rangesByDate = (LinkedHashMap) this.filterDeviceLayout;
        IntRange range = (IntRange) rangesByDate.get(date);
        // An unseen date stores low..high exactly as given. Otherwise the bounds merge: a stored
        // 5..10 with low 3 and high 8 becomes 3..10. Putting an existing key keeps its original
        // position in the LinkedHashMap, so iteration stays in first-seen date order.
        rangesByDate.put(date, range == null ? new IntRange(low, high) : new IntRange(Math.min(range.getFirst(), low), Math.max(range.getLast(), high)));
    }

    /**
     * Stores each passed view in the same-named field; rootView is accepted but not kept.
     */
    public SportActivityFilterBinding(LinearLayout rootView, MaterialButton applyFilterButton, AutoCompleteTextView filterDevice, TextInputLayout filterDeviceLayout, TextInputEditText filterFrom, LinearLayout filterItems, TextView filterItemsCount, AutoCompleteTextView filterKind, TextInputLayout filterKindLayout, TextInputEditText filterName, AutoCompleteTextView filterPeriod, TextInputEditText filterTo, TextInputLayout filterToLayout, MaterialButton resetFilterButton) {
        this.applyFilterButton = applyFilterButton;
        this.filterDevice = filterDevice;
        this.filterDeviceLayout = filterDeviceLayout;
        this.filterFrom = filterFrom;
        this.filterItems = filterItems;
        this.filterItemsCount = filterItemsCount;
        this.filterKind = filterKind;
        this.filterKindLayout = filterKindLayout;
        this.filterName = filterName;
        this.filterPeriod = filterPeriod;
        this.filterTo = filterTo;
        this.filterToLayout = filterToLayout;
        this.resetFilterButton = resetFilterButton;
    }
}
