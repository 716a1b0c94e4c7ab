/*
 * String key names for server type, IP, port, result and error message; being abstract, the class
 * has no direct instances.
 */
package com.BriteTor.Ta.Keys;

public abstract class ServerInfoKeys {
    public static final String SERVER_TYPE = "serverType";
    public static final String SERVER_IP = "serverIP";
    public static final String PORT = "serverPort";
    public static final String RESULT = "result";

    public static final String ERR_MSG = "errmsg";
}
