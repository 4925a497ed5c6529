package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The preference screens (XML resources) of a device's settings: the root screens shown first,
 * and the screens listed under the key of a sub-screen that opens them.
 */
public class DeviceSpecificSettings {
    private final List<Integer> rootScreens = new ArrayList<>();
    private final Map<String, List<Integer>> subScreens = new LinkedHashMap<>();

    public void addRootScreen(int preferenceScreenXml) {
        rootScreens.add(preferenceScreenXml);
    }

    public void addSubScreen(String screenKey, int preferenceScreenXml) {
        List<Integer> screens = subScreens.get(screenKey);
        if (screens == null) {
            screens = new ArrayList<>();
            subScreens.put(screenKey, screens);
        }
        screens.add(preferenceScreenXml);
    }

    public List<Integer> getRootScreens() {
        return rootScreens;
    }

    public Map<String, List<Integer>> getSubScreens() {
        return subScreens;
    }
}
