/*
 * Holds thirteen untyped public fields whose contents depend entirely on which constructor built
 * the instance. The no-argument constructor fills them with maps, a list and 24-element float
 * arrays. Only such an instance suits recordExtrema, which keeps a per-date IntRange map in
 * filterDeviceLayout. The camera constructor stores a config plus twelve lazily cached Dagger
 * providers, and the two view constructors store the widgets passed in. Callers must cast each
 * field to whatever their chosen constructor put there.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.camera.camera2.config.DaggerCameraAppComponent$CameraAppComponentImpl;
import androidx.camera.camera2.config.DaggerCameraAppComponent$CameraComponentImpl;
import androidx.camera.camera2.config.DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider;
import androidx.camera.camera2.config.UseCaseCameraConfig;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import dagger.internal.DoubleCheck;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.ranges.IntRange;

import okhttp3.internal.cache.CacheStrategy;

import org.mapsforge.map.android.view.MapView;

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
        this.filterDevice = new CacheStrategy((byte) 24);
        this.filterKind = new LinkedHashMap();
        this.filterPeriod = new LinkedHashMap();
        this.filterDeviceLayout = new LinkedHashMap();
        this.filterKindLayout = new ArrayList();
        // Each of the three float arrays starts as 24 zeros.
        this.filterToLayout = new float[24];
        this.filterFrom = new float[24];
        this.filterName = new float[24];
    }

    /**
     * Every field except applyFilterButton gets its own provider, told what to build by a distinct
     * index from 0 to 11. DoubleCheck.provider creates nothing until the first get() and then
     * returns that same result on later calls. Handing this to the providers before all fields are
     * assigned therefore triggers no construction inside this constructor.
     */
    public SportActivityFilterBinding(DaggerCameraAppComponent$CameraAppComponentImpl appComponent, DaggerCameraAppComponent$CameraComponentImpl cameraComponent, UseCaseCameraConfig useCaseCameraConfig) {
        this.applyFilterButton = useCaseCameraConfig;
        this.resetFilterButton = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 1));
        this.filterDevice = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 2));
        this.filterKind = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 7));
        this.filterPeriod = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 8));
        this.filterDeviceLayout = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 6));
        this.filterKindLayout = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 9));
        this.filterToLayout = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 5));
        this.filterFrom = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 11));
        this.filterName = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 10));
        this.filterTo = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 4));
        this.filterItems = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 3));
        this.filterItemsCount = DoubleCheck.provider(new DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider(appComponent, cameraComponent, this, 0));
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

    /**
     * Assigns views by parameter name, so field types differ from the other view constructor; here
     * resetFilterButton holds a ListView and filterDevice a MapView. rootView is again not kept.
     */
    public SportActivityFilterBinding(ScrollView rootView, Button applyFilterButton, ListView resetFilterButton, MapView filterDevice, TextView filterItemsCount, Button filterKind, ProgressBar filterPeriod, TextView filterKindLayout, ListView filterToLayout, ImageView filterName, MaterialSwitch filterTo, MaterialSwitch filterItems, TextInputEditText filterFrom, TextInputLayout filterDeviceLayout) {
        this.applyFilterButton = applyFilterButton;
        this.resetFilterButton = resetFilterButton;
        this.filterDevice = filterDevice;
        this.filterItemsCount = filterItemsCount;
        this.filterKind = filterKind;
        this.filterPeriod = filterPeriod;
        this.filterKindLayout = filterKindLayout;
        this.filterToLayout = filterToLayout;
        this.filterName = filterName;
        this.filterTo = filterTo;
        this.filterItems = filterItems;
        this.filterFrom = filterFrom;
        this.filterDeviceLayout = filterDeviceLayout;
    }
}
