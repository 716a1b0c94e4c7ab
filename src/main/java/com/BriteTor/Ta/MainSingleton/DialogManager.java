/*
 * Holds references to the app's open dialogs so any of them can be closed from one place, and
 * creates the indeterminate wait dialog. Each DismissDialog overload closes a dialog when it is
 * present and returns null, so callers write "field = DismissDialog(field)" to close the dialog
 * and clear its reference in one step. Wait-dialog requests can also arrive as a Message whose
 * payload says whether to show or hide the dialog.
 */
package com.BriteTor.Ta.MainSingleton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Message;

import java.util.HashMap;

public class DialogManager {
	/**
	 * Each field is null when its dialog is not held, and DismissAllDialog resets all of them to
	 * null.
	 */
	public AlertDialog      dialogAskRetryConnect = null;
	public ProgressDialog   dialogWaitMessage = null;
	public AlertDialog      dialogCheckWifi = null;
	public AlertDialog      mAlertdialogDeleteDocFile = null;
	public AlertDialog mAlertdialogExitProgram = null;
	public AlertDialog mAlertdialogRequestDraw = null;
	public AlertDialog mAlertdialogReconnect = null;
	public Dialog dialogCallPermission = null;
	public AlertDialog dialogColorPicker = null;
	
	
	private static class DialogManagerHolder {
		public static final DialogManager instance = new DialogManager();
	}
	
	public static DialogManager getInstance() { return DialogManagerHolder.instance; }
	
	private DialogManager() {}
	
	/**
	 * Overload resolution chooses the ProgressDialog, AlertDialog or Dialog version from each
	 * field's declared type, and each one leaves its field null.
	 */
	public void DismissAllDialog() {
		dialogAskRetryConnect = DismissDialog(dialogAskRetryConnect);
		dialogWaitMessage = DismissDialog(dialogWaitMessage);
		dialogCheckWifi = DismissDialog(dialogCheckWifi);
		mAlertdialogExitProgram = DismissDialog (mAlertdialogExitProgram);
		mAlertdialogReconnect = DismissDialog(mAlertdialogReconnect);
		mAlertdialogRequestDraw = DismissDialog(mAlertdialogRequestDraw);
		mAlertdialogDeleteDocFile =  DismissDialog( mAlertdialogDeleteDocFile );
		dialogCallPermission =  DismissDialog( dialogCallPermission );
		
		dialogColorPicker = DismissDialog(dialogColorPicker);
	}
	
	public void OnFinish() {
		DismissAllDialog();
	}

	public static AlertDialog DismissDialog(AlertDialog dialog)
    {
    	if ( dialog != null ) {
	        dialog.dismiss();
    	}
        return null;
    }
	
	public static ProgressDialog DismissDialog(ProgressDialog dialog)
    {
    	if ( dialog != null ) {
	        dialog.dismiss();
    	}
        return null;
    }
	/**
	 * A null title leaves the title unset. With showdialog false, the dialog is built but not
	 * shown, and the caller must show it.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message, String title, boolean indeterminate, boolean cancelable, boolean showdialog)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		
		if(title != null)
			dialog.setTitle(title);
		
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		
		if(showdialog)
			dialog.show();
		
		return dialog;
	}
	
	public static Dialog DismissDialog(Dialog dialog)
    {
    	if ( dialog != null ) {
	        dialog.dismiss();
    	}
        return null;
    }
	
    /**
     * Any wait dialog that is already open is dismissed before a new one is created, so only one
     * is ever referenced. The new dialog is indeterminate and cannot be cancelled by the user.
     */
    public void showWaitDialog(Context activity, final String _msg, final String _title, boolean _isShow) {
    	if ( _isShow ) {
    		dialogWaitMessage = DismissDialog(dialogWaitMessage);
    		dialogWaitMessage = createProgressDialog( activity, _msg, _title, true, false, true );
    	} else {
    		dialogWaitMessage = DismissDialog(dialogWaitMessage);
    	}
    }
    
    /**
     * A null payload hides the wait dialog. Otherwise the payload must be a HashMap with a Boolean
     * under "show" and optional Strings under "title" and "message".
     */
    public void onMessageShowWaitMessage(Context activity, Message msg) {
    	if(msg.obj == null) {
    		showWaitDialog(null, null, null, false);
    	}
    	else {
    		HashMap message = (HashMap) msg.obj;
			boolean _is_show = (Boolean)message.get("show");
			String _title = (String)message.get("title");
			String _msg = (String)message.get("message");
			showWaitDialog(activity, _msg, _title, _is_show);
    	}
    }
}
