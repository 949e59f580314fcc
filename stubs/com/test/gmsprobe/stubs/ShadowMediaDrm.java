// Stand-in for the Widevine DRM of a real device, which Robolectric does not have: a shadow of
// android.media.MediaDrm whose constructor opens nothing, so release has nothing to free, and
// whose getPropertyByteArray gives the device's own bytes for the asked property.
// robolectric.properties names it; for the tests and the start only.
package com.test.gmsprobe.stubs;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final Map<String, byte[]> deviceProperties = new HashMap<>();

    /** Gives the device's DRM these bytes for the property. */
    public static void setDeviceProperty(String name, byte[] value) {
        deviceProperties.put(name, value);
    }

    /**
     * The UUID is ignored, so any scheme gets a working object; a real MediaDrm throws
     * UnsupportedSchemeException for a scheme the device does not support.
     */
    @Implementation
    protected void __constructor__(UUID uuid) {
    }

    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        return deviceProperties.get(name);
    }

    @Implementation
    protected void release() {
    }

    @Resetter
    public static void reset() {
        deviceProperties.clear();
    }
}
