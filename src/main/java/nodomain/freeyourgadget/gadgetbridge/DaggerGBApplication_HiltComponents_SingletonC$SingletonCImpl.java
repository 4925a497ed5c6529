/*
 * The application's component, as Hilt would generate it for GBApplication: it hands out the
 * app-wide singletons that entry points ask for (EntryPointAccessors.fromApplication).
 */
package nodomain.freeyourgadget.gadgetbridge;

import android.content.Context;

import androidx.preference.PreferenceManager;

import dagger.hilt.internal.GeneratedComponent;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeEntryPoint;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepository;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepositoryImpl;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeSettingsDataSource;

public final class DaggerGBApplication_HiltComponents_SingletonC$SingletonCImpl implements GeneratedComponent, ThemeEntryPoint {
    private final ThemeRepository themeRepository;

    public DaggerGBApplication_HiltComponents_SingletonC$SingletonCImpl(Context context) {
        themeRepository = new ThemeRepositoryImpl(new ThemeSettingsDataSource(PreferenceManager.getDefaultSharedPreferences(context)));
    }

    @Override
    public ThemeRepository themeRepository() {
        return themeRepository;
    }
}
