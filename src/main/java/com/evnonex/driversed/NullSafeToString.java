package com.evnonex.driversed;

public final class NullSafeToString
{
    public static void callToStringIfNotNull(Object o)
    {
        if (o != null)
            o.toString();
        return;
    }
}
