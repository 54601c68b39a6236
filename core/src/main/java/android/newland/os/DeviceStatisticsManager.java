/*
 * Provides a statistics accessor whose getInstance and both getters return null and whose init
 * does nothing, so callers here receive no instance or data.
 */
package android.newland.os;

import android.content.Context;

public class DeviceStatisticsManager {

    public static DeviceStatisticsManager getInstance(Context context) {
        return null;
    }

    public void init() {

    }

    /**
     * statistics info
     */
    public String getDeviceStatisticsInfo() {
        return null;
    }

    /**
     * statistics info for the given key name
     */
    public String getDeviceStatisticsInfo(String keyName) {
        return null;
    }

}
