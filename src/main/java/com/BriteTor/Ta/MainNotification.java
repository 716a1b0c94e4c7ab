/*
 * Keeps chat items and lists them in a panel inside the parent Activity. receiveMessage sends code
 * 86 to a single append plus a pop-up dialog, sends code 87 to a list append, and ignores other
 * codes. Until show() first runs, items go straight into listItems. show() then builds an adapter
 * over that same list, and later appends go through the adapter so the ListView refreshes and
 * scrolls to the end. The methods touch views, so calls belong on the main thread.
 */
package com.BriteTor.Ta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MainNotification implements View.OnClickListener
{
    private final static String TAG = "MainNotification";
    /**
     * Guarded by synchronized accessors, so isShow() can be polled from another thread.
     */
    private boolean            isShow               = false;
    private Activity           parent_              = null;
    private NotificationAdapter  notificationAdapter = null;
    /**
     * Handed to the adapter, which works on this same list, so its size always matches the rows
     * shown.
     */
    private ArrayList<MainChatItem> listItems       = new ArrayList<MainChatItem>();
    private ListView            listViewNotification = null;
    
    public MainNotification( final Activity p_parent )
    {
        super();
                
        this.parent_ = p_parent;
    }

    
    //#################### listeners ####################//
    @Override
    public void onClick( final View p_src )
    {
        if( p_src.getId() == R.id.main_notification_close )
        {
            hide();
        }
    }

    
    //#################### getters & setters ####################//
    public synchronized boolean isShow() { return this.isShow; }

    private synchronized void setShow( boolean p_isShow ) { this.isShow = p_isShow; }

    //#################### publics ####################//
    public void receiveMessage( final Message message )
    {
        // message.obj must be a MainChatItem for 86 and a List of MainChatItem for 87. Another
        // object type throws ClassCastException.
        if( message.what == 86 )
        {
            appendChatItem( (MainChatItem)message.obj);
            alertNotification( (MainChatItem)message.obj);
        }
        else if( message.what == 87 )
        {
            this.appendChatItemList( (List<MainChatItem>)message.obj );
        }
    }
    
    /**
     * The close listener is set on every call. The adapter and ListView are created once and
     * reused, and the selection moves to the end so the newest item shows.
     */
    public synchronized void show()
    {
        this.setShow( true );
        
        ( (FrameLayout)this.parent_.findViewById( R.id.main_contents_notification ) ).setVisibility( View.VISIBLE );
        
        ( (ImageButton)this.parent_.findViewById( R.id.main_notification_close ) ).setOnClickListener( this );
        
        if( this.notificationAdapter == null ) 
        	this.notificationAdapter = new NotificationAdapter( this.parent_, R.layout.main_chat_item, this.listItems );
        if( this.listViewNotification == null )
            this.listViewNotification = (ListView)this.parent_.findViewById( R.id.main_notification_list );
        
        this.listViewNotification.setAdapter( this.notificationAdapter );
        this.listViewNotification.setSelection( this.listItems.size() );
    }
    
    /**
     * Only hides the panel; the items stay, so a later show() lists them again.
     */
    public synchronized void hide()
    {
        this.setShow( false );
        
        ( (FrameLayout)this.parent_.findViewById( R.id.main_contents_notification ) ).setVisibility( View.GONE ); 
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        private LinearLayout content;
        private LinearLayout contentWithBG;
        private TextView        txtInfo;
        private TextView        txtMessage;
    }
    
    private class NotificationAdapter extends ArrayAdapter<MainChatItem>
    {
        private int                    resourceID;
        private ArrayList<MainChatItem> items;

        public NotificationAdapter( final Context p_context, final int p_resourceId, final ArrayList<MainChatItem> p_items)
        {
            super( p_context, p_resourceId, p_items );

            this.items      = p_items;
            this.resourceID = p_resourceId;
        }

        /**
         * A row is inflated and its holder stored as the tag only when convertView is null;
         * otherwise the recycled row is reused. The info line prints mszTime as year/month/day
         * hour:minute:second with no zero padding, so minute 7 shows as 7. Every item shown needs
         * a non-null mszTime.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            final MainChatItem message = this.getItem( position );
            ViewHolder holder;
            LayoutInflater vi = (LayoutInflater) parent_.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            
            if( convertView == null )
            {
                convertView = vi.inflate( R.layout.main_chat_item, null );

                holder = createViewHolder( convertView );

                convertView.setTag( holder );
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            setAlignment( holder );
            holder.txtMessage.setText( message.mszChat );
            holder.txtInfo.setText((int)message.mszTime.wYear+"/"+(int)message.mszTime.wMonth+"/"+(int)message.mszTime.wDay+" "+(int)message.mszTime.wHour+":"+(int)message.mszTime.wMinute+":"+(int)message.mszTime.wSecond);

            return convertView;
        }
    }

    private ViewHolder createViewHolder( View v )
    {
        ViewHolder holder       = new ViewHolder();
        holder.txtMessage       = (TextView) v.findViewById( R.id.main_chat_item_text );
        holder.content          = (LinearLayout) v.findViewById( R.id.main_chat_item_layout );
        holder.contentWithBG    = (LinearLayout) v.findViewById( R.id.main_chat_item_background );
        holder.txtInfo          = (TextView) v.findViewById( R.id.main_chat_item_info );

        return holder;
    }

    /**
     * Left-aligns the row. Right alignment is cleared with a 0 anchor before ALIGN_PARENT_LEFT is
     * added, so the two rules never coexist.
     */
    private void setAlignment( ViewHolder holder )
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
        lp.gravity = Gravity.LEFT;

        holder.contentWithBG.setLayoutParams( lp );
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
        lp1.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 0 );
        lp1.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
        holder.content.setLayoutParams( lp1 );

        lp = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
        lp.gravity = Gravity.LEFT;
        holder.txtMessage.setLayoutParams( lp );

        lp = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
        lp.gravity = Gravity.LEFT;
        holder.txtInfo.setLayoutParams( lp );
        holder.txtInfo.setTextColor( ContextCompat.getColor( parent_, R.color.colorPrimary3 ) );
    }

    /**
     * Before show() the item goes into listItems directly. Afterwards adapter.add() adds it to
     * that same list and notifies the ListView. Null is ignored.
     */
    public void appendChatItem( final MainChatItem item )
    {
        if( item == null )
            return;

        if( this.notificationAdapter != null )
        {
            this.notificationAdapter.add( item );
            
            if( this.listViewNotification != null )
            {
                this.listViewNotification.setSelection( this.listItems.size() );
            }
        }
        else
        {
            this.listItems.add( item );
        }
    }

    /**
     * Same routing as appendChatItem for a whole list; a null list is ignored.
     */
    public void appendChatItemList( final List<MainChatItem> p_list)
    {
        if( p_list == null )
            return;

        if( this.notificationAdapter != null )
        {
            this.notificationAdapter.addAll( p_list );
            
            if( this.listViewNotification != null )
            {
                this.listViewNotification.setSelection( this.listItems.size() );
            }
        }
        else
        {
            this.listItems.addAll( p_list );
        }
    }
    
    /**
     * Each call opens a new dialog with the item's text and an OK button that only dismisses it.
     * item must not be null.
     */
    public void alertNotification( final MainChatItem item )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parent_);
        builder.setTitle(R.string.ids_notification_title);
        builder.setMessage(item.mszChat);
        builder.setPositiveButton(R.string.ids_app_ok, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
    
}
