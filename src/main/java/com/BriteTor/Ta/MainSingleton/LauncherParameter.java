/*
 * Turns a map of string launch parameters into typed fields for user, server, session, breakout
 * and exam settings. Every value is trimmed, and a missing or unparseable number falls back to a
 * fixed default. Applying the map also pushes video encoding limits into TPreset as a side effect.
 * The constructor applies an empty map, so each field and the TPreset values start at their
 * defaults. A few fields have setters so they can change after launch.
 */
package com.BriteTor.Ta.MainSingleton;

import com.BriteTor.Ta.TPreset;

import java.util.HashMap;

public class LauncherParameter {
	private String mPrivateServerAddress = null;
	/**
	 * Comes from the "free_va" key in set: only the value 1 turns own video off.
	 */
	public boolean isEnableMyVideoOn() { return enableMyVideoOn; }
	private boolean enableMyVideoOn = false;  
    

	/**
	 * Read from "__private_server_address" and null when that key is absent.
	 */
	public String privateServerAddress() { return mPrivateServerAddress; }
	
    // params I can get from !!creator!!
    private String creatorID_ = null;
    public String creatorID() { return creatorID_; }
    
    // params I can get from !!user information!!
    private long   userCode_;
    /**
     * No map key feeds this value, so it stays 0 until setUserCode is called.
     */
    public void setUserCode(long value) { userCode_ = value; }
    public long    userCode() { return userCode_; }

    private String userID_;
    public String userID() { return userID_; }

    private String userName_;
    public String userName() { return userName_; }

    private long   userType_;
    public long    userType() { return userType_; }

    private long   userFunc_;
    public long userFunc() { return userFunc_; }

    private String dtsIP_;
    public void setDtsIP(String dtsIP) { dtsIP_ = dtsIP; }
    public String dtsIP() { return dtsIP_; }

    private int dtsPort_;
    public void setDtsPort(int dtsPort) { dtsPort_ = dtsPort; }
    public int dtsPort() { return dtsPort_; }

    private String cssIP_;
    public void setCssIP(String cssIP) { cssIP_ = cssIP; }
    public String cssIP() { return cssIP_; }

    private int cssPort_;
    public void setCssPort(int cssPort) { cssPort_ = cssPort; }
    public int cssPort() { return cssPort_; }

    private String externalID_;
    public String externalID() { return externalID_; }

    // params I can get from !!! session information !!!
    private long sessionID_;
    public void setSessionID(long sessionID) { this.sessionID_ = sessionID; }
    public long sessionID() { return sessionID_; }

    private String sessionName_;
    public void setSessionName(String sessionName) { this.sessionName_ = sessionName; }
    public String sessionName() { return sessionName_; }

    private long eventID_;

    public String sessionCheck() { return "12345"; }
    public String sessionPassword() { return ""; }
    public String partnerID() { return partnerID_; }
    private String partnerID_;
    public String companyID() { return companyID_; }
    private String companyID_;

    /// for breakout
    private boolean breakoutEnable;
    public boolean isBreakoutEnable() {return breakoutEnable;}
    
    private int breakoutStatus;
    public void setBreakoutStatus(int status) {this.breakoutStatus = status;}
    public int breakoutStatus() {return this.breakoutStatus;}
    
    private long mainSessionID;
    public void setMainSessionID(long mainSessionID) {this.mainSessionID = mainSessionID;}
    public long mainSessionID() {return mainSessionID;}
    
    private long breakoutSessionID;
    public void setBreakoutSessionID(long breakoutSessionID) {this.breakoutSessionID = breakoutSessionID;}
    public long breakoutSessionID() {return breakoutSessionID;}
    
    private int breakoutNumber;
    public void setBreakoutNumber(int breakoutNumber) {this.breakoutNumber = breakoutNumber;}
    public int breakoutNumber() {return breakoutNumber;}

    /// end for breakout
    private String examURL;
    public String examURL() {return examURL;}
    /**
     * The value is trimmed before parsing. For example, " 42 " gives 42, while null or "4x" gives
     * defVal.
     */
    private long stringToLong(String value, long defVal)
    {
        if(value == null)
            return defVal;

        try
        {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defVal;
        }
    }
    /**
     * Works like stringToLong, and a number outside the int range, such as "3000000000", also
     * falls back to defVal.
     */
    private int stringToInt(String value, int defVal)
    {
        if(value == null)
            return defVal;
        try
        {
            return Integer.parseInt(value.trim());
        }catch (Exception e) {

            return defVal;
        }
    }
    /**
     * A null value stays null instead of turning into an empty string.
     */
    private String trimString(String value)
    {
        if(value == null)
            return null;
        return value.trim();
    }
    /**
     * An empty map gives user type 1, user function -1, ports 0, null strings, own video allowed,
     * and TPreset values of 15, 2000 and 1280 by 720.
     */
    public LauncherParameter()
    {
        HashMap<String, String> hash = new HashMap<String, String>();
        set(hash);
    }

    /**
     * Every field is overwritten, so a key missing from a later map resets its field to the
     * default and does not keep the earlier value.
     */
    public void	set(HashMap<String, String> hash)
    {
	    mPrivateServerAddress = trimString(hash.get("__private_server_address"));
	    
	    creatorID_ = trimString(hash.get("creator"));
	    userID_ = trimString(hash.get("user_id"));
	    userName_ = trimString(hash.get("user_name"));
	    userType_ = stringToLong(hash.get("user_type"), 1);
	    userFunc_ = stringToLong(hash.get("user_func"), -1);
	    dtsIP_ = trimString(hash.get("dts_address"));
	    dtsPort_ = stringToInt(hash.get("dts_port"), 0);
	    cssIP_ = trimString(hash.get("css_address"));
	    cssPort_ = stringToInt(hash.get("css_port"), 0);
	    
	    externalID_ = trimString(hash.get("extID"));
	    sessionID_ = stringToLong(hash.get("session_id"), 0);
	    sessionName_ = trimString(hash.get("session_name"));
	    partnerID_ = trimString(hash.get("partnerID"));
	    companyID_ = trimString(hash.get("companyID"));
	    // Any non-zero number, such as "2", enables breakout, while a missing or non-numeric value
	    // disables it.
	    breakoutEnable = 0 != stringToInt(hash.get("breakout_enable"), 0);
	    breakoutStatus = stringToInt(hash.get("breakout_status"), 0);
	    
	    mainSessionID    = stringToLong(hash.get("breakout_main_session_id"), 0);
	    breakoutSessionID = stringToLong(hash.get("breakout_user_session_id"), 0);
	    breakoutNumber = stringToInt(hash.get("breakout_user_session_num"), 0);
	    
	    examURL = trimString(hash.get("exam_url"));

	    // own video is allowed unless "free_va" is 1
	    enableMyVideoOn = (1 == stringToInt(hash.get("free_va"), 0)) ? false : true;

        // Each value is parsed as a long and then cast to int before it goes to TPreset. The
        // defaults are 15 for frame rate, 2000 for bitrate, and 1280 by 720 for maximum size.
        TPreset.setVideoEncodeFrameRate((int) stringToLong(hash.get("default_video_frame"), 15L));
        TPreset.setVideoEncodeBitrate((int) stringToLong(hash.get("mobile_max_bitrate"), 2000L));
        TPreset.setVideoEncodeMaxSize((int) stringToLong(hash.get("mobile_max_width"), 1280L), (int) stringToLong(hash.get("mobile_max_heigt"), 720L));
	}
}
