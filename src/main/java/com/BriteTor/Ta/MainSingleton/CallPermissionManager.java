/*
 * Tracks pending call permission requests as a list of items keyed by the requester's code and a
 * request type, plus the dialog that presents them. Adding a request skips exact duplicates.
 * Removal works either per user or on the whole list. Both add and remove return the resulting
 * count so callers can update their display.
 */
package com.BriteTor.Ta.MainSingleton;

import com.BriteTor.Ta.CallPermissionDialog;
import com.BriteTor.Ta.CallPermissionItem;
import com.BriteTor.Ta.TUser;

import java.util.ArrayList;
import java.util.Iterator;

public class CallPermissionManager {
	private CallPermissionDialog mCallPermissionDialog = null;
	private ArrayList<CallPermissionItem> mCallPermissions = new ArrayList<CallPermissionItem>();
	private static class CallPermissionManagerHolder {
		public static final CallPermissionManager instance = new CallPermissionManager();
	}
	
	public static CallPermissionManager getInstance() {
		return CallPermissionManagerHolder.instance;
	}

	private CallPermissionManager() {
	}
	
	public CallPermissionDialog getCallPermissionDialog() {
		return mCallPermissionDialog;
	}
	public void setCallPermissionDialog(CallPermissionDialog callPermissionDialog) {
		this.mCallPermissionDialog = callPermissionDialog;
	}

	public ArrayList<CallPermissionItem> getCallPermissionList() {
		return mCallPermissions;
	}
	
	/**
	 * An existing item with the same caller code and type is kept and no new one is added. With
	 * two entries, repeating one of them still returns 2.
	 */
	public int addNewPermissionCall(byte type, TUser caller) {
		for ( CallPermissionItem item : mCallPermissions ) {
			if ( (item.mlRequestID == caller.code())  &&  (item.mlType == type) ) {
				return mCallPermissions.size();
			}
		}
		CallPermissionItem item = new CallPermissionItem(caller.code(), type); 
		mCallPermissions.add(item);
		return mCallPermissions.size();
	}

	/**
	 * Removes every item from this user, whatever its type. Removing through the iterator keeps
	 * the loop valid while the list shrinks.
	 */
	public int removePermissionCallByUser(TUser user) {
		Iterator<CallPermissionItem> iter = mCallPermissions.iterator();
		while (iter.hasNext()) {
			if (iter.next().mlRequestID == user.code())
				iter.remove();
		}
		return mCallPermissions.size();
	}
	
	public void removeAllPermissionCall() {		
		synchronized (mCallPermissions) {
			mCallPermissions.clear();
		}
	}
}
