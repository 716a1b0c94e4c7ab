/*
 * Mutable holder for one public long value named environment.
 */
package com.BriteTor.Ta.MainSingleton;

public class PrivateEnvVer1 {
	public long environment;
}
