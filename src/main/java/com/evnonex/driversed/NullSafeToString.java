package com.evnonex.driversed;

/**
 * Calls toString() on the given object if it is not null.
 */
public final class NullSafeToString
{
    public static void callToStringIfNotNull(Object o)
    {
        if (o != null)
            o.toString();
        return;
    }
}
