/*
 * Holds one pending permission request as a requester ID and a type code, and maps the type to
 * display text through Main's string resources.
 */
package com.BriteTor.Ta;

public class CallPermissionItem
{
	/**
	 * getTypeToString compares mlType to each of these codes with ==, so a value such as 3 matches
	 * none and yields an empty string.
	 */
	public static final int CALL_VA        = 0;	
	public static final int CALL_MODERATOR = 1;	

	public static final int CALL_SHARE     = 2;	
	public static final int CALL_DRAW      = 4;	
	
	public long  mlRequestID = 0;
	public long  mlType      = 0;	
	public CallPermissionItem(long  requestID , long type)
	{
		mlRequestID = requestID;
		mlType      = type; 
	}
	
	public String getTypeToString()
	{
		if( mlType == CALL_VA){
			return Main.getInstance().getString(R.string.ids_permission_0001);//CALL_VA
		}else if( mlType == CALL_MODERATOR){
			return Main.getInstance().getString(R.string.ids_permission_0002);//CALL_MODERATOR
		}else if( mlType == CALL_SHARE){
			return Main.getInstance().getString(R.string.ids_permission_0003);//CALL_SHARE
		}else if( mlType == CALL_DRAW){
			return Main.getInstance().getString(R.string.ids_permission_0004);//CALL_DRAW
		}
		return "";
	}
	
}
