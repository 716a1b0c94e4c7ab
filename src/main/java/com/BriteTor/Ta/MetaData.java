/*
 * Holds the Maps API key read from the app manifest's meta-data. initialize must run first; until
 * then, or when the manifest has no meta-data, getGeoApiKey returns an empty string.
 */
package com.BriteTor.Ta;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MetaData {
    private static String geoApiKey = "";


    private MetaData() {}

    static void initialize(Context context) {
        // Context가 없다면, MetaData 를 초기화하지 않음
        if (context == null) return;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo != null) {
                Bundle metaData = applicationInfo.metaData;
                if (metaData != null) {
                    // Bundle.getString returns null when this key is absent, so the stored key can
                    // be null rather than empty.
                    geoApiKey = metaData.getString("com.google.android.geo.API_KEY");
                } else {
                    geoApiKey = "";
                }
            }

        } catch (Exception e) {
            // If the package lookup fails, the exception is printed and the key keeps its previous
            // value.
            e.printStackTrace();
        }
    }

    public static String getGeoApiKey() {
        return geoApiKey;
    }

}
