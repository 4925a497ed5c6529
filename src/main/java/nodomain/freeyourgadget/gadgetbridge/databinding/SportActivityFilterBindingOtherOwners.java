/*
 * The constructors of SportActivityFilterBinding that belong to other programs' parts: the CameraX
 * use-case component (twelve lazily cached Dagger providers) and a view set with a map view. No
 * job of this app builds them, so they stay out of the build.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.camera.camera2.config.DaggerCameraAppComponent$CameraAppComponentImpl;
import androidx.camera.camera2.config.DaggerCameraAppComponent$CameraComponentImpl;
import androidx.camera.camera2.config.DaggerCameraAppComponent$UseCaseCameraComponentImpl$SwitchingProvider;
import androidx.camera.camera2.config.UseCaseCameraConfig;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import dagger.internal.DoubleCheck;

import org.mapsforge.map.android.view.MapView;

public final class SportActivityFilterBinding {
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
