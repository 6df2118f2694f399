/*
 * A plain holder with public fields and no logic. Others read and write it directly: BaseActivity
 * takes btMac from it, and HttpLink replaces token on the main thread.
 */
package com.jaltato.zhlexing.common;

/**
 * The signed-in user and the bound device, as the app holds them while it runs.
 */
public class DeviceSession {
    public boolean loggedIn = false;
    public String loginId;
    public String userName;
    public String userPassword;
    public String token;
    public long loginTime;

    public boolean deviceBound = false;
    public String deviceNumber;
    public String deviceNickname;
    public String btMac;
    public String btImei;
    public String deviceImei;
    public String deviceIccid;
    public String deviceVersion;
    public int deviceType = 0;
    public int deviceState = 0;
}
