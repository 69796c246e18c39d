package com.evnonex.driversed;

/**
 * Calls toString() on the given object if it is not null.
 */
public final class DriversEdActivity$$ExternalSyntheticToStringIfNotNull0 {
    public static void m(Object object) {
        if (object != null) {
            object.toString();
        }
    }
}
