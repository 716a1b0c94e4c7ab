/*
 * A plain holder of two long fields and a viewMode short.
 */
package com.BriteTor.Ta.MainSingleton;

public class SupremacyEnvVer1 {
    public long environment;
    public long fileSender;
    public short viewMode;
}
