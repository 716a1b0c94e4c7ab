/*
 * Shows the device's gallery images, newest first, in a grid that starts with three fixed tiles:
 * no effect, blur and color. The constructor runs one MediaStore query and keeps the cursor open
 * until close(). Adapter positions 0 to 2 are the fixed tiles, and position p from 3 up maps to
 * cursor row p - 3. Clicks reach the listener set by setOnPhotoClickListener with code -3, -2 or
 * -1 for the fixed tiles, or with the cursor row for a photo. Below Android Q a thumbnail loads
 * from the row's DATA path; from Q on it loads from a content Uri built from _ID.
 */
package com.BriteTor.Ta.Main2.SharePages;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

final class SelectBackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	final private static int VIEWTYPE_NOEFFECT = 0;
	final private static int VIEWTYPE_BLUR = 1;
	final private static int VIEWTYPE_COLOR = 2;
	final private static int VIEWTYPE_PHOTO = 3;

	/**
	 * Looks up onPhotoClickListener when the click happens, not when the tile is bound, so setting
	 * the listener to null also silences tiles that are already on screen.
	 */
	private final class DefaultOnPhotoClickListener implements View.OnClickListener {
		final private int position;
		DefaultOnPhotoClickListener(final int pos) {
			position = pos;
		}
		public void onClick(final View view) {
			if(onPhotoClickListener != null) {
				onPhotoClickListener.onClick(view, position);
			}
		}
	}

	/**
	 * position is -3, -2 or -1 for the fixed tiles, otherwise the cursor row, which is the adapter
	 * position minus 3.
	 */
	interface OnClickListener {
		void onClick(final View view, final int position);
	}

	private OnClickListener onPhotoClickListener = null;

	void setOnPhotoClickListener(final OnClickListener listener) {
		onPhotoClickListener = listener;
	}

	final private Context context;
	final private Cursor cursor;

	/**
	 * These indexes are resolved once in the constructor and are -1 when the query returned no
	 * cursor; every reader checks that the cursor is non-null before using them.
	 */
	final private int columnID;
	final private int columnData;
	final private int columnDisplayName;

	SelectBackgroundAdapter(final Context cont) {
		context = cont;
		final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.DISPLAY_NAME,
				MediaStore.Images.ImageColumns.ORIENTATION
		};
		final String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " desc";
		// ContentResolver.query can return null; the adapter then shows only the three fixed
		// tiles.
		final Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, sortOrder);
		if(cursor != null){
			columnID = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
			columnData = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			columnDisplayName = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
		}else{
			columnID = -1;
			columnData = -1;
			columnDisplayName = -1;
		}
		this.cursor = cursor;
	}

	/**
	 * After closing, getItemCount falls back to 3, and the position lookups return null or ""
	 * because each one checks isClosed.
	 */
	void close() {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Appends the row's _ID to the external images Uri, so ID 42 gives .../images/media/42.
	 * Returns null if the cursor is null or closed, or if moveToPosition fails for an out-of-range
	 * row.
	 */
	Uri getItemUriByPosition(final int position) {
		if (cursor != null && ! cursor.isClosed() && cursor.moveToPosition(position)) {
			final String TAG = "getItemUriByPosition";
			Log.d(TAG, "cursor.getColumnCount()");
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(columnID));
		}
		return null;
	}

	/**
	 * Returns "" instead of null when the row cannot be read, and callers treat an empty string as
	 * no image.
	 */
	String getDataByPosition(final int position) {
		final String result;
		if (cursor != null && ! cursor.isClosed() && cursor.moveToPosition(position)) {
			result = cursor.getString(columnData);
		} else {
			result = "";
		}
		return result;
	}

	String getDisplayNameByPosition(final int position) {
		final String result;
		if (cursor != null && ! cursor.isClosed() && cursor.moveToPosition(position)) {
			result = cursor.getString(columnDisplayName);
		} else {
			result = "";
		}
		return result;
	}

	@Nullable
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		// getItemViewType only produces the four constants, so the default branch is not reached
		// through this adapter.
		return switch (viewType) {
			default -> null;
			case VIEWTYPE_NOEFFECT -> new IViewHolders.SimpleItemViewHolder(context, parent, R.layout.selectbackgrounditem_none);
			case VIEWTYPE_BLUR -> new IViewHolders.SimpleItemViewHolder(context, parent, R.layout.selectbackgrounditem_blur);
			case VIEWTYPE_COLOR -> new IViewHolders.SimpleItemViewHolder(context, parent, R.layout.selectbackgrounditem_color);
			case VIEWTYPE_PHOTO -> new IViewHolders.BackgroundPhotoItemViewHolder(context, parent);
		};
	}

	private void onBindViewHolderNoEffect(final IViewHolders.SimpleItemViewHolder holder) {
		if(holder != null && holder.button != null) {
			holder.button.setOnClickListener(new DefaultOnPhotoClickListener(-3));
		}
	}

	private void onBindViewHolderBlur(final IViewHolders.SimpleItemViewHolder holder) {
		if(holder != null && holder.button != null) {
			holder.button.setOnClickListener(new DefaultOnPhotoClickListener(-2));
		}
	}

	private void onBindViewHolderColor(final IViewHolders.SimpleItemViewHolder holder) {
		if(holder != null && holder.button != null) {
			holder.button.setOnClickListener(new DefaultOnPhotoClickListener(-1));
		}
	}

	/**
	 * position is already the cursor row. Glide runs with the memory cache and disk cache off, so
	 * every bind decodes the image again. When there is no path or Uri, the holder gets the
	 * placeholder and loses its click listener, so a recycled holder keeps neither the old photo
	 * nor the old target.
	 */
	private void onBindViewHolderPhoto(final IViewHolders.BackgroundPhotoItemViewHolder holder, final int position) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			final String dataStr = getDataByPosition(position);
			if(holder != null && holder.button != null && !dataStr.isEmpty()) {
				Glide.with(context)
						.load(dataStr)
						.skipMemoryCache(true)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.placeholder(R.drawable.svg_photo_24_cecece)
						.into(holder.button);
				holder.button.setOnClickListener(new DefaultOnPhotoClickListener(position));
			}else if(holder != null && holder.button != null) {
				holder.button.setImageResource(R.drawable.svg_photo_24_cecece);
				holder.button.setOnClickListener(null);
			}
		}else{
			final Uri uri = getItemUriByPosition(position);
			if(holder != null && holder.button != null && uri != null) {
				Glide.with(context)
						.load(uri)
						.skipMemoryCache(true)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.placeholder(R.drawable.svg_photo_24_cecece)
						.into(holder.button);
				holder.button.setOnClickListener(new DefaultOnPhotoClickListener(position));
			}else if(holder != null && holder.button != null) {
				holder.button.setImageResource(R.drawable.svg_photo_24_cecece);
				holder.button.setOnClickListener(null);
			}
		}
	}

	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
		// These cases must agree with getItemViewType, or the casts fail; for example, adapter
		// position 5 binds a photo holder to cursor row 2.
		switch (position) {
			case 0 -> onBindViewHolderNoEffect((IViewHolders.SimpleItemViewHolder)holder);
			case 1 -> onBindViewHolderBlur((IViewHolders.SimpleItemViewHolder)holder);
			case 2 -> onBindViewHolderColor((IViewHolders.SimpleItemViewHolder)holder);
			default -> onBindViewHolderPhoto((IViewHolders.BackgroundPhotoItemViewHolder)holder, position - 3);
		}
	}

	@Override
	public int getItemCount() {
		int photoCount = 0;
		if(cursor != null && ! cursor.isClosed()){
			photoCount = cursor.getCount();
		}
		// For example, 10 gallery images give 13 items.
		photoCount += 3; // none, blur, color
		return photoCount;
	}

	@Override
	public int getItemViewType(final int position) {
		return switch (position) {
			default -> VIEWTYPE_PHOTO;
			case 0 -> VIEWTYPE_NOEFFECT;
			case 1 -> VIEWTYPE_BLUR;
			case 2 -> VIEWTYPE_COLOR;
		};
	}
}
