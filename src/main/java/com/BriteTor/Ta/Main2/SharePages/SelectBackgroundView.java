/*
 * Lets the user pick a background (none, blur, a solid color or a gallery photo), stores the
 * choice in TConfig and applies it to the TTomsk given through setSelectBackgroundTomsk. The
 * constructor checks image-read permission: READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE
 * below. Without permission it creates no adapter and the grid stays hidden. With permission,
 * adapter clicks go to photoClickBehaviour, which branches on the tile code and loads photo
 * bitmaps through Functions. setSelectBackgroundTomsk must run before any tile click or delegate
 * method, because these dereference the TTomsk without a null check.
 */
package com.BriteTor.Ta.Main2.SharePages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.Camera.TTomsk;
import com.BriteTor.Ta.Functions;
import com.BriteTor.Ta.Main;
import com.BriteTor.Ta.MainSingleton.DialogManager;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.RescaledBitmapParam;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.UiComponents.ColorPicker;
import com.BriteTor.Ta.UiComponents.ViewCustomAnimator;
import com.BriteTor.Ta.Utils.BitmapFactory;
import com.BriteTor.Ta.Utils.Constants;

public final class SelectBackgroundView extends BaseView {
	final String TAG = "SelectBackgroundView";

	/**
	 * These are values for copy; this class stores copy and returns it from isCopy but does not
	 * interpret it.
	 */
	public static int isCopyTomsk = 1;
	public static int isCreateTomsk = 2;
	public static int isNothing =0;

	private final IViewHolders.SelectBackgroundViewHolder viewHolder;
	private final PhotoLocation photoLocation;

	private final GridLayoutManager layoutManager;
	private final ViewCustomAnimator photosAnimator;
	private final ViewCustomAnimator photoOverlayAnimator;

	private final SelectBackgroundAdapter selectBackgroundAdapter;
	/**
	 * Pixels added to the y of overlay touch events: 0 on tablets or without permission, otherwise
	 * 33dp.
	 */
	private final float tabViewHeight;
	private TTomsk selectBackgroundTomsk = null;
	/**
	 * Set only on the first color-tile click; the other handlers reset it to gray when it is
	 * non-null.
	 */
	private View selectColorButton = null;


	private ColorPicker colorPicker = null;

	private int copy = 0;

	public SelectBackgroundView(final Context context) {
		this(context, null);
	}

	public SelectBackgroundView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TTomsk getSelectBackgroundTomsk() {
		return selectBackgroundTomsk;
	}

	public void openTomskPipeline(){
		selectBackgroundTomsk.openTomskPipeline();
	}
	public void setBlur(){selectBackgroundTomsk.setBlur();}


	public void changeBackgroundMode(){
		selectBackgroundTomsk.changeBackgroundMode();
	}

	public void releaseTomskPipeline() {
		selectBackgroundTomsk.releaseTomskPipeline();
	}

	public int isCopy(){
		return copy;
	}

	public void setSelectBackgroundTomsk(final TTomsk tomsk, final int isCopy) {
		selectBackgroundTomsk = tomsk;
		copy = isCopy;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view leaves the window with its screen, and the gallery's cursor goes with it.
		if (selectBackgroundAdapter != null) {
			selectBackgroundAdapter.close();
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull final Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged invoke");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Holds the chosen photo's location, which is cleared on every show and hide. What counts as
	 * valid depends on the SDK: a non-empty path below Q, or a non-null Uri from Q on. Its methods
	 * lock on the instance, the same monitor that showBehaviour takes explicitly.
	 */
	private static class PhotoLocation {
		private String data = "";
		private String displayName = "";
		private Uri uri = null;
		private int x;
		private int y;

		synchronized void reset() {
			data = "";
			displayName = "";
			uri = null;
		}

		synchronized boolean isValid() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				return !data.isEmpty();
			}else {
				return (uri != null);
			}
		}
	}

	/**
	 * A non-clickable view removes the adapter's listener, so every tile ignores taps; making it
	 * clickable again puts photoClickBehaviour back.
	 */
	@Override
	public void setClickable(final boolean clickable) {
		super.setClickable(clickable);
		if (selectBackgroundAdapter != null) {
			selectBackgroundAdapter.setOnPhotoClickListener(clickable ? photoClickBehaviour : null);
		}
	}

	@Override
	protected void showBehaviour() {
		// Clears the photo location, sets the grid to 3 columns, fades the grid in with its scale
		// forced back to 1, and hides the overlay at once.
		final UiBehaviour behaviour = UiBehaviour.instanceOf(() -> {
			synchronized (photoLocation) {
				photoLocation.reset();
			}

			layoutManager.setSpanCount(3);

			photosAnimator.cancelAllAnimators().setVisibility(View.VISIBLE).createAnimator(ViewCustomAnimator.Preset.FadeIn).start();
			photosAnimator.setScaleX(1.0f);
			photosAnimator.setScaleY(1.0f);
			photoOverlayAnimator.cancelAllAnimators().setVisibility(View.INVISIBLE);
		});
		// The same work runs immediately on the main thread and goes through dispatch from any
		// other thread; removePrevious is called first in both cases.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			behaviour.removePrevious().run();
		} else {
			behaviour.removePrevious().dispatch();
		}
	}

	@Override
	protected void hideBehaviour() {
		// Unlike showBehaviour, this runs on the calling thread with no looper check.
		photoLocation.reset();
		photosAnimator.cancelAllAnimators().setVisibility(View.INVISIBLE);
		photoOverlayAnimator.cancelAllAnimators().setVisibility(View.INVISIBLE);
	}

	/**
	 * The codes -3, -2 and -1 match those that SelectBackgroundAdapter binds to its fixed tiles.
	 */
	private final SelectBackgroundAdapter.OnClickListener photoClickBehaviour = new SelectBackgroundAdapter.OnClickListener() {
		private void onNoEffectClicked() {
			if(selectColorButton != null) {
				selectColorButton.setBackgroundColor(ContextCompat.getColor(Main.getInstance().getAppContext(), R.color.colorAchromatic5));
			}
			// Mode 0 clears the stored bitmap and resets the color to opaque white before telling
			// the TTomsk.
			TConfig.getInstance().setSelectBackgroundMode(0);
			TConfig.getInstance().setSelectBackgroundBitmap(null);
			TConfig.getInstance().setSelectBackgroundColor(0xFFFFFFFF);
			selectBackgroundTomsk.setNone();

		}

		private void onBlurClicked() {
			if(selectColorButton != null) {
				selectColorButton.setBackgroundColor(ContextCompat.getColor(Main.getInstance().getAppContext(), R.color.colorAchromatic5));
			}
			TConfig.getInstance().setSelectBackgroundMode(1);
			TConfig.getInstance().setSelectBackgroundBitmap(null);
			TConfig.getInstance().setSelectBackgroundColor(0xFFFFFFFF);
			selectBackgroundTomsk.setBlur();
		}
		// Sets mode 2 before the dialog appears. The dialog cannot be cancelled and has only OK,
		// so it closes only through OK, which applies whatever color TConfig holds at that moment
		// as a solid bitmap and paints the remembered button with it.
		private void onColorClicked (final View view){
			if(selectColorButton == null ) {
				selectColorButton = view;
			}
			TConfig.getInstance().setSelectBackgroundMode(2);
			colorPicker = new ColorPicker(Main.getInstance().getActivity());

			DialogManager.getInstance().dialogColorPicker = new AlertDialog.Builder(Main.getInstance().getActivity())
					.setView(colorPicker)
					.setTitle(null)
					.setCancelable(false)
					.setPositiveButton("OK", (dialog, which) -> {

						selectBackgroundTomsk.setBackgroundImage(BitmapFactory.createSolidColorBitmap(TConfig.getInstance().getSelectBackgroundColor()));
						selectColorButton.setBackgroundColor(TConfig.getInstance().getSelectBackgroundColor());
						dialog.dismiss();
					})
					.show();
		}

		// Also sets mode 2. It reads path, display name and Uri for the row, then loads by path
		// below Q or by Uri from Q on. If loading yields null, the current background stays as it
		// was.
		private void onPhotoClicked(final int position) {
			if(selectColorButton != null) {
				selectColorButton.setBackgroundColor(ContextCompat.getColor(Main.getInstance().getAppContext(), R.color.colorAchromatic5));
			}

			if(selectBackgroundAdapter != null) {
				TConfig.getInstance().setSelectBackgroundMode(2);
				final RecyclerView photos = viewHolder.photos;

				final String dataStr = selectBackgroundAdapter.getDataByPosition(position);
				final String displayNameStr = selectBackgroundAdapter.getDisplayNameByPosition(position);
				final Uri uri = selectBackgroundAdapter.getItemUriByPosition(position);

				final Bitmap bmp;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					bmp = getBitmapFromUri(dataStr);
				} else {
					bmp = getBitmapFromUri(displayNameStr, uri);
				}

				if (bmp != null) {
					selectBackgroundTomsk.setBackgroundImage(bmp);
				}

			}
		}
		public void onClick(final View view, final int position) {
			switch (position) {
				case -3 -> onNoEffectClicked();
				case -2 -> onBlurClicked();
				case -1 -> onColorClicked(view);
				default -> onPhotoClicked(position);
			}
		}
	};

	/**
	 * Permission decides the layout: without it, both animators still wrap the hidden views, but
	 * the adapter is null and tabViewHeight is 0.
	 */
	public SelectBackgroundView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.photoLocation = new PhotoLocation();
		viewHolder = new IViewHolders.SelectBackgroundViewHolder(context, this);
		final boolean bFileAccessPermissionGranted;

		if (Build.VERSION.SDK_INT >= 33) {
			bFileAccessPermissionGranted = (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_MEDIA_IMAGES)
					== PackageManager.PERMISSION_GRANTED);
		} else {
			bFileAccessPermissionGranted = (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED);
		}

		layoutManager = new GridLayoutManager(context, 3);
		if (!bFileAccessPermissionGranted) {
			viewHolder.photos.setVisibility(View.INVISIBLE);
			viewHolder.photoOverlay.setVisibility(View.INVISIBLE);
			photosAnimator = new ViewCustomAnimator(viewHolder.photos);
			photoOverlayAnimator = new ViewCustomAnimator(viewHolder.photoOverlay);
			selectBackgroundAdapter = null;
			tabViewHeight = 0;
		} else {
			final SelectBackgroundAdapter selectBackgroundAdapter1 = new SelectBackgroundAdapter(context);
			selectBackgroundAdapter = selectBackgroundAdapter1;
			selectBackgroundAdapter1.setOnPhotoClickListener(photoClickBehaviour);
			photosAnimator = new ViewCustomAnimator(viewHolder.photos);
			photoOverlayAnimator = new ViewCustomAnimator(viewHolder.photoOverlay);
			if(TConfig.getInstance().isTablet()) {
				tabViewHeight = 0.0f;
			} else {
				tabViewHeight = Constants.convertDipToPx(context, 33.0f);
			}
			// Shifts overlay touches down by the top margin plus the tab height; for example, a
			// 100px margin and a 99px tab move y by 199. The listener returns true, so it consumes
			// touches even when the overlay is not visible.
			viewHolder.photoOverlay.setOnTouchListener((v, event0) -> {
				if (viewHolder.photoOverlay.getVisibility() == VISIBLE) {
					final int viewMarginTop = ContentFactory.Layout.INSTANCE.getViewMarginTop(context);
					event0.setLocation(event0.getX(), event0.getY() + (viewMarginTop + (int) tabViewHeight));
					viewHolder.photoOverlay.onTouchEventProc(event0, false);
				}
				return true;
			});
			viewHolder.photos.setVisibility(View.INVISIBLE);
			viewHolder.photoOverlay.setVisibility(View.INVISIBLE);
			viewHolder.photos.setLayoutManager(layoutManager);
			viewHolder.photos.setClickable(true);
			viewHolder.photos.setHasFixedSize(true);
			viewHolder.photos.setAdapter(selectBackgroundAdapter1);
		}
	}

	/**
	 * Loads a rescaled bitmap from the content Uri. It takes the bitmap out of the result and
	 * nulls the result's field, so only the caller holds it. An OutOfMemoryError or any Exception
	 * is logged and gives null.
	 */
	public Bitmap getBitmapFromUri(final String displayName,final Uri imageUri) {
		final String TAG = "SelectBackgroundView";

		Bitmap bitmap = null;

		try {
			final RescaledBitmapParam loadedInputImage = Functions.loadRescaledImageFile(getContext(), imageUri);

			if (loadedInputImage != null) {
				Log.d(TAG, "getBitmapFromUri Image : {" + loadedInputImage.mnWidth + ", " + loadedInputImage.mnHeight + "} ({" + loadedInputImage.mBitmap.getWidth() + ", " + loadedInputImage.mBitmap.getHeight() + "}, scale " + loadedInputImage.dbRescaledRate + ")");
				bitmap = loadedInputImage.mBitmap;
				loadedInputImage.mBitmap = null;

			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "initialize() OutOfMemoryError ", e);
		} catch (Exception e) {
			Log.e(TAG, "initialize() error", e);
		}
		return bitmap;
	}

	/**
	 * Does the same as the Uri variant but loads from a file path, which is used below Android Q.
	 */
	public Bitmap getBitmapFromUri(final String dataStr) {
		final String TAG = "SelectBackgroundView";

		Bitmap bitmap = null;

		try {
			final RescaledBitmapParam loadedInputImage = Functions.loadRescaledImageFile(dataStr);

			if (loadedInputImage != null) {
				Log.d(TAG, "159 Load Image : {" + loadedInputImage.mnWidth + ", " + loadedInputImage.mnHeight + "} ({" + loadedInputImage.mBitmap.getWidth() + ", " + loadedInputImage.mBitmap.getHeight() + "}, scale " + loadedInputImage.dbRescaledRate + ")");
				bitmap = loadedInputImage.mBitmap;
				loadedInputImage.mBitmap = null;

			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "initialize() OutOfMemoryError ", e);
		} catch (Exception e) {
			Log.e(TAG, "initialize() error", e);
		}
		return bitmap;
	}
}
