/*
 * Fills a dialog listing pending call-permission requests and lets the user accept one or clear
 * them all. The adapter is built over the list returned by CallPermissionManager, so the dialog
 * and the manager share one ArrayList; removing from it and then calling refreshList is what
 * updates the rows. initDialog must run before Add or refreshList do anything, because both return
 * early while the adapter is null. Each row's Accept button carries its position as a tag and
 * routes back to this object's onClick, which shows a confirmation box before the call is
 * accepted.
 */
package com.BriteTor.Ta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.BriteTor.Ta.MainSingleton.CallPermissionManager;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.Utils.MessageBox;

import java.util.ArrayList;

public class CallPermissionDialog implements View.OnClickListener, AdapterView.OnItemClickListener
{
	
	private CallPermissionItemAdapter mAdapterCallPermission = null;
	private Activity parent_ = null;
	private Dialog dialog_ = null;
	/**
	 * Holds the request chosen in onClickAccept, so the confirmation box's OK handler, which runs
	 * later, can still reach it.
	 */
	private CallPermissionItem mSelectedCPI = null;
	
	public CallPermissionDialog(Activity parent, Dialog dialog)
	{
	
		parent_ = parent;
		dialog_ = dialog;
	}
	
	public void initDialog()
	{

		dialog_.findViewById(R.id.btnCallPermissionDeleteAll).setOnClickListener(this);
		dialog_.findViewById(R.id.btnCallPermissionClose).setOnClickListener(this);
	
		mAdapterCallPermission = new CallPermissionItemAdapter(parent_, R.layout.call_permission_menu_item, CallPermissionManager.getInstance().getCallPermissionList());
		ListView lvnetwork = (ListView) dialog_.findViewById(R.id.lstCallPermission);
		lvnetwork.setAdapter( mAdapterCallPermission);
		lvnetwork.setOnItemClickListener(this);
	}
	
	
	/**
	 * Adding through the adapter also adds to the manager's list, because the adapter wraps that
	 * same ArrayList.
	 */
	public void Add(CallPermissionItem newItem )
	{	
		if(mAdapterCallPermission == null) return;

		mAdapterCallPermission.add(newItem);
	}
	public void refreshList(){
		if(mAdapterCallPermission==null) return;
		mAdapterCallPermission.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnCallPermissionDeleteAll){
			// Clears the manager's list and closes the dialog instead of refreshing it, so no
			// stale rows stay on screen.
			CallPermissionManager.getInstance().removeAllPermissionCall();
			dialog_.dismiss();
			
			return;
		}
		if(v.getId() == R.id.btnCallPermissionClose){
			dialog_.dismiss();
			return;
		}

		if(v.getId() == R.id.btnCallPermissionAccept)
		{
			// The tag is the row position set in getView. It indexes the manager's list, which is
			// also the adapter's list.
			int position = (Integer) v.getTag(); 
 			onClickAccept(position);
			return;
		}		
	}
	
	/**
	 * Matches on both request ID and type, so one user can hold several requests of different
	 * types; only the first match is removed.
	 */
	private void removeItemInList(CallPermissionItem item )
	{
		ArrayList<CallPermissionItem> permisionList =  CallPermissionManager.getInstance().getCallPermissionList();
		
		if(permisionList == null ) return;
		for( int i = 0 ; i < permisionList.size(); i++ )
		{
			CallPermissionItem cpi = permisionList.get(i);
			if(cpi.mlRequestID == item.mlRequestID && cpi.mlType == item.mlType)
			{
				permisionList.remove(i);
				return;
			}
		}
	}
	
	private void onClickAccept(int index)
	{	
		ArrayList<CallPermissionItem> permisionList =  CallPermissionManager.getInstance().getCallPermissionList();
		
		if(permisionList == null ) return;
		// A position can go stale between drawing and the click, so out-of-range indexes are
		// ignored.
		if(index < 0 )return;
		if(index>=permisionList.size()) return;

		mSelectedCPI = permisionList.get(index);
		if(mSelectedCPI == null) return;
		
		
		String sMessage = parent_.getString(R.string.ids_permission_0005, UserManager.getInstance().getUserName(mSelectedCPI.mlRequestID), mSelectedCPI.getTypeToString() );
		
		MessageBox.create(parent_).setMessage(sMessage)
        .setPositiveButton(R.string.ids_app_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
            	 // Removes the row and refreshes before doAcceptCall, so the row is gone whatever
            	 // the accept call does. Once the list is empty, the list dialog is closed as well
            	 // as this box.
            	 removeItemInList(mSelectedCPI);
 				refreshList();
            	Main.getInstance().doAcceptCall(mSelectedCPI);
            	
            	
            	ArrayList<CallPermissionItem> permisionList =  CallPermissionManager.getInstance().getCallPermissionList();
        		
        		if(permisionList == null ) return;
        		if(permisionList != null && permisionList.size() == 0)
        		{
        			dialog_.dismiss();
        		}		

             	dlg.dismiss();
            } 
        })
       .setNegativeButton(R.string.ids_app_cancel, new DialogInterface.OnClickListener() {
    
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                
            }
       }).show();	

	}
	/**
	 * Returns the outer dialog object so the inner adapter can pass it to setOnClickListener; a
	 * bare this there would mean the adapter.
	 */
	private CallPermissionDialog getClickListerner() 
	{
		
		return this;
	}
	

	
	/**
	 * Row taps do nothing; only the Accept button acts.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{

	}



	/**
	 * Builds each row from the requester's name, looked up in UserManager, and the permission type
	 * text.
	 */
	private class CallPermissionItemAdapter extends ArrayAdapter<CallPermissionItem> {

		private int                         m_layoutview_resourceid;
		private ArrayList<CallPermissionItem>  m_items;

		public CallPermissionItemAdapter(Context context,
				                      int layoutview_resourceid,
				                      ArrayList<CallPermissionItem> items) {
			super(context, layoutview_resourceid, items);

			m_items                 = items;
			m_layoutview_resourceid = layoutview_resourceid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View convertViewTemp = convertView;

			// Inflates a row only when no recycled view is offered; recycled rows are refilled
			// below.
			if (convertViewTemp == null) {
				LayoutInflater vi    = (LayoutInflater) parent_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertViewTemp      = vi.inflate(m_layoutview_resourceid, null);
			}
			CallPermissionItem connection = m_items.get(position);

			if (connection == null) {
				return convertViewTemp;
			}
			

			TextView txtRequestUser       = (TextView)convertViewTemp.findViewById(R.id.txtCallPermissionRequestUser);
			if(txtRequestUser != null)
			{
				txtRequestUser.setText(UserManager.getInstance().getUserName(connection.mlRequestID));
			}
			TextView txtType       = (TextView)convertViewTemp.findViewById(R.id.txtCallPermissionType);
			if(txtType != null)
			{
				txtType.setText(connection.getTypeToString());
			}
			// the row position is stored so onClick can find the item
			Button btnAccept = (Button)         convertViewTemp.findViewById(R.id.btnCallPermissionAccept);
			// The tag and listener are reset on every call because a recycled button may still
			// carry another row's position.
			btnAccept.setTag(position);
			btnAccept.setOnClickListener(getClickListerner());

			return convertViewTemp;
		}
		
	}
	
}
