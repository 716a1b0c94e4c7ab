/*
 * Shows one image through a pan and zoom matrix with a transparent annotation layer on top that
 * the user can draw on. One of the initialize overloads loads the image, scales it down and
 * pre-rotates it by the sum of the base and annotation rotations. While isInit_ is false, each
 * layout pass fits the matrix and redraws the annotations. onTouchEventProc sends touches either
 * to drawing, which maps screen points through SPtoLP into image coordinates and then stores and
 * sends the finished draw, or to drag and pinch handling, which edits matrix_ and clamps it with
 * matrixTurning. onDraw paints the content and the annotation bitmaps through the same matrix_, so
 * strokes stay aligned with the image.
 */
package com.BriteTor.Ta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.BriteTor.Ta.Crypto.SeedXHelperCSS;
import com.BriteTor.Ta.Main2.SharePages.ContentFactory;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.Utils.Logout;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class TFXWhiteBoardView extends TFXContentBaseView {
	private static final String TAG = "TFXWhiteBoardView";
	private static final boolean D = false;
	/**
	 * Gesture states: None between gestures, Drag after a one-finger down, Zoom once a second
	 * finger lands more than 10 px from the first.
	 */
	private static final int kTFXWhiteBoardGestureModeNone = 0;
	private static final int kTFXWhiteBoardGestureModeDrag = 1;
	private static final int kTFXWhiteBoardGestureModeZoom = 2;

	private View baseView_;
	/**
	 * matrix_ is the live content-to-view transform that onDraw uses; savedMatrix_ is a snapshot
	 * taken when a gesture starts; savedMatrix2_ is the last accepted transform, which
	 * matrixTurning falls back to when a zoom goes out of range.
	 */
	private android.graphics.Matrix matrix_ = new android.graphics.Matrix();
	private android.graphics.Matrix savedMatrix_ = new android.graphics.Matrix();
	private android.graphics.Matrix savedMatrix2_ = new android.graphics.Matrix();
	private int gestureMode_ = kTFXWhiteBoardGestureModeNone;
	/**
	 * start is the first finger position for a drag; mid and oldDist are the midpoint and finger
	 * spacing when a pinch starts, and the pinch scale is newDist / oldDist.
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	private boolean isInit_ = false;
	/**
	 * Zoom bounds that calcZoomScaleRange can widen; baseScale_ is the rescale rate reported by
	 * the loader, used to convert between scaled-bitmap pixels and original-image coordinates.
	 */
	private float minScale_ = 0.3f;
	private float maxScale_ = 2.0f;
	private double baseScale_ = 1.0f;

	private Bitmap contentBitmap_ = null;
	private Canvas annotationCanvas_ = null;
	private Bitmap annotationBitmap_ = null;
	private boolean enableDragMode_ = false;
	private Paint transparentPaint_ = new Paint();

	private final Object lockAnnotations_ = new Object();
	/**
	 * Both rotations count quarter turns; for example base 3 and annotation 2 give a sum of 1,
	 * which is 90 degrees.
	 */
	private int baseRotate_ = 0;
	private int annotationRotate_ = 0;
	/**
	 * Stored annotations in drawing order; initialize(long, long) replaces the list and
	 * saveAnnotation writes it out.
	 */
	ArrayList<TFDraw> annotations_ = new ArrayList<TFDraw>();

	public synchronized int getRotateSum(){ return (baseRotate_ + annotationRotate_) % 4; }

	/**
	 * Hand markers keyed by user code, so each user has at most one, redrawn in ascending code
	 * order.
	 */
	public TreeMap<Long, TFDraw> mapHands_ = new TreeMap<Long, TFDraw>();

	public TFXWhiteBoardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		transparentPaint_.setColor(getResources().getColor(android.R.color.transparent));
		// With the CLEAR transfer mode this paint erases the pixels it covers instead of painting
		// over them.
		transparentPaint_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		transparentPaint_.setAntiAlias(true);

		this.setBackgroundColor(0xff000000);

		// Inflated without attaching, then added explicitly as a child of this view.
		baseView_ = LayoutInflater.from(context).inflate(R.layout.general_content_view, this, false);
		addView(baseView_);

		// View groups skip onDraw by default; without this call the bitmaps would never be
		// painted.
		this.setWillNotDraw(false);
	}

	public TFXWhiteBoardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TFXWhiteBoardView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Maps the bitmap's full bounds through a copy of matrix_. For example, a 1000x500 bitmap at
	 * scale 0.5 translated by (40,100) gives (40,100)-(540,350). contentBitmap_ must not be null.
	 */
	public synchronized RectF getContentDisplayPos() {
		RectF contentRectF = new RectF(0, 0, contentBitmap_.getWidth(), contentBitmap_.getHeight());
		Matrix copiedMatrix = new Matrix(matrix_);
		copiedMatrix.mapRect(contentRectF);
		return contentRectF;
	}

	/**
	 * Starts from the range 0.3 to 2.0 and widens it so both fit scales stay reachable. For
	 * example, with a 1080x1920 view and a 4000x1000 bitmap, scaleX is 0.27 and scaleY is 1.92, so
	 * min becomes 0.27 and max stays 2.0.
	 */
	public void calcZoomScaleRange() {
		if (contentBitmap_ == null) return;

		float vw = this.getWidth();
		float vh = this.getHeight();
		float cw = contentBitmap_.getWidth();
		float ch = contentBitmap_.getHeight();

		float scaleX = vw / cw;
		float scaleY = vh / ch;

		minScale_ = 0.3f;
		if (scaleX < minScale_ || scaleY < minScale_) {
			minScale_ = scaleX > scaleY ? scaleY : scaleX;
		}

		maxScale_ = 2.0f;
		if (scaleX > maxScale_ || scaleY > maxScale_) {
			maxScale_ = scaleX > scaleY ? scaleX : scaleY;
		}
	}

	/**
	 * Loads from a file path and resets the base ids to 0 while keeping the current rotations. A
	 * null result from the loader only leaves contentBitmap_ as it was, and the method returns
	 * true in every case.
	 */
	public boolean initialize(String filename) {
		super.initialize(0, 0);
		try {
			RescaledBitmapParam rescaledBitmapParam
					= Functions.loadRescaledImageFile(filename);
			if (rescaledBitmapParam != null) {
				Log.e(TAG,  "159 Load Image : {" + rescaledBitmapParam.mnWidth + "" +
						", " + rescaledBitmapParam.mnHeight + "} ({" +
						rescaledBitmapParam.mBitmap.getWidth() + ", " +
						rescaledBitmapParam.mBitmap.getHeight() + "}, " +
						"scale " + rescaledBitmapParam.dbRescaledRate + ")");

				// The bitmap is stored already rotated, so all later size and matrix math uses the
				// rotated width and height; clearing mBitmap drops the parameter object's
				// reference to the unrotated source.
				baseScale_ = rescaledBitmapParam.dbRescaledRate;
				contentBitmap_ = null;
				contentBitmap_ = rotateBitmap(rescaledBitmapParam.mBitmap, (baseRotate_ + annotationRotate_) % 4);
				rescaledBitmapParam.mBitmap = null;
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG,  "initialize() OutOfMemoryError ", e);
		} catch (Exception e){
			Log.e(TAG,  "initialize() error", e);
		}

		// Resetting this makes the next onLayout refit the matrix to the new bitmap.
		isInit_ = false;
		return true;
	}

	/**
	 * Same steps as the path overload, but the image is read from a Uri through the view's
	 * context.
	 */
	public boolean initialize(String filename, Uri uri) {
		super.initialize(0, 0);
		try {
			RescaledBitmapParam rescaledBitmapParam
					= Functions.loadRescaledImageFile(this.getContext(), uri);
			if (rescaledBitmapParam != null) {
				Log.e(TAG,  "191 Load Image : {" + rescaledBitmapParam.mnWidth + "" +
						", " + rescaledBitmapParam.mnHeight + "} ({" +
						rescaledBitmapParam.mBitmap.getWidth() + ", " +
						rescaledBitmapParam.mBitmap.getHeight() + "}, " +
						"scale " + rescaledBitmapParam.dbRescaledRate + ")");

				baseScale_ = rescaledBitmapParam.dbRescaledRate;
				contentBitmap_ = null;
				contentBitmap_ = rotateBitmap(rescaledBitmapParam.mBitmap, (baseRotate_ + annotationRotate_) % 4);
				rescaledBitmapParam.mBitmap = null;
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG,  "initialize() OutOfMemoryError ", e);
		} catch (Exception e){
			Log.e(TAG,  "initialize() error", e);
		}

		isInit_ = false;
		return true;
	}

	/**
	 * Same body as initialize(String, Uri), including the id reset and the forced refit on the
	 * next layout.
	 */
	public boolean getBitmapFromUri(String filename, Uri uri) {
		super.initialize(0, 0);
		try {
			RescaledBitmapParam rescaledBitmapParam
					= Functions.loadRescaledImageFile(this.getContext(), uri);
			if (rescaledBitmapParam != null) {
				Log.e(TAG,  "191 Load Image : {" + rescaledBitmapParam.mnWidth + "" +
						", " + rescaledBitmapParam.mnHeight + "} ({" +
						rescaledBitmapParam.mBitmap.getWidth() + ", " +
						rescaledBitmapParam.mBitmap.getHeight() + "}, " +
						"scale " + rescaledBitmapParam.dbRescaledRate + ")");

				baseScale_ = rescaledBitmapParam.dbRescaledRate;
				contentBitmap_ = null;
				contentBitmap_ = rotateBitmap(rescaledBitmapParam.mBitmap, (baseRotate_ + annotationRotate_) % 4);
				rescaledBitmapParam.mBitmap = null;
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG,  "initialize() OutOfMemoryError ", e);
		} catch (Exception e){
			Log.e(TAG,  "initialize() error", e);
		}

		isInit_ = false;
		return true;
	}

	/**
	 * Returns false only when the content id is unknown. Reads the rotation and the saved
	 * annotations under the annotation lock, then loads the image, decrypting it to a temporary
	 * file first when the stored file is encrypted.
	 */
	@Override
	public boolean initialize(long contentID, long fileID) {
		super.initialize(contentID, fileID);

		Log.d(TAG, "217 [181004] initialize");
		ContentInfo contentInfo = SharingManager.getInstance().getContentManager().getContentByID(contentID);
		if (contentInfo == null) return false;

		ContentFileInfo contentFileInfo = contentInfo.getFileByID(fileID);
		synchronized (lockAnnotations_) {
			baseRotate_ = contentInfo.rotate();
			// A one-element array serves as an out-parameter for the rotation saved with the
			// annotations; null means none was recorded, and 0 is used.
			Integer[] annotationRotate = new Integer[1];
			annotations_ = ContentManager.readAnnotations(contentFileInfo.contentID(), contentFileInfo.fileID(), annotationRotate);
			if (annotationRotate[0] == null) {
				annotationRotate_ = 0;
			} else {
				annotationRotate_ = annotationRotate[0];
			}
		}

		try {
			String fullfilename = ContentManager.getContentFilePath(contentFileInfo.contentID(), contentFileInfo.fileID(), false);
			RescaledBitmapParam rescaledBitmapParam;
			if (SeedXHelperCSS.INSTANCE.getSeedXUtil().isEncryptedFile(fullfilename)) {
				String localTempPath = ContentManager.getBaseTempPath();
				File dirTempPath = new File(localTempPath);
				if (!dirTempPath.exists()) {
					dirTempPath.mkdirs();
				}
				// The file name comes from elapsed time since boot, which gives each call its own
				// file under the temp directory.
				String nowTime = "t" + SystemClock.elapsedRealtime();
				String output = localTempPath + "/" + nowTime + ".png";
				String inputFile = SeedXHelperCSS.INSTANCE.getSeedXUtil().decryptFile(fullfilename, output);
				// The finally block deletes the decrypted copy whether or not decoding succeeds.
				try {
					rescaledBitmapParam = Functions.loadRescaledImageFile(inputFile);
				} finally {
					File decFile = new File(inputFile);
					decFile.delete();
				}
			} else {
				rescaledBitmapParam = Functions.loadRescaledImageFile(fullfilename);
			}

			if (rescaledBitmapParam != null) {
				Logout.d(TAG,  "initialize() Load Image : {" + rescaledBitmapParam.mnWidth + "" +
						", " + rescaledBitmapParam.mnHeight + "} ({" +
						rescaledBitmapParam.mBitmap.getWidth() + ", " +
						rescaledBitmapParam.mBitmap.getHeight() + "}, " +
						"scale = " + rescaledBitmapParam.dbRescaledRate +
						", baseRotate_ = " + baseRotate_ + ", annotationRotate_ = " + annotationRotate_ + ")");

				baseScale_ = rescaledBitmapParam.dbRescaledRate;
				contentBitmap_ = null;
				contentBitmap_ = rotateBitmap(rescaledBitmapParam.mBitmap, (baseRotate_ + annotationRotate_) % 4);
				rescaledBitmapParam.mBitmap = null;
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e){
		}

		// Forces a refit on the next layout pass.
		isInit_ = false;

		return true;
	}

	/**
	 * Refits only while isInit_ is false. VR mode requires VR contents, at least one displayed
	 * user video and no external video; it fits the height (-3), and otherwise the session's
	 * view1FitMode goes through calcScale.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(isInit_ == false) {
			Logout.d(TAG, "onLayout() view1FitMode :" + Main.getInstance().getSessionInfo().view1FitMode);

			boolean isVRMode =
					Main.getInstance().getSessionInfo().isContentsVRMode()
							&& UserManager.getInstance().getDisplayUserVideoCount() > 0
							&& !Main.getInstance().getSessionInfo().isUsingExternalVideo();

			if ( isVRMode ) {
				// fit height
				initMatrix(calcScale(-3L));
			} else {
				initMatrix(calcScale(Main.getInstance().getSessionInfo().view1FitMode));
			}
			redrawAnnotation();
		}
	}

	/**
	 * Sets a uniform scale and centres the content, using the integer-truncated scaled size. For
	 * example, with a 1080x1920 view, a 2000x1000 bitmap and ratio 0.54, the content is 1080x540
	 * and the translation is (0,690). Dragging is enabled only if the content overflows the view
	 * on either axis.
	 */
	public void initMatrix(float ratio) {
		if (contentBitmap_ == null) return;

		synchronized (matrix_) {
			// After reset, getValues returns identity values, so the skew and perspective entries
			// written back stay at identity.
			matrix_.reset();

			float[] matrixValues = new float[9];
			matrix_.getValues(matrixValues);

			float vw = this.getWidth();
			float vh = this.getHeight();
			float cw = contentBitmap_.getWidth();
			float ch = contentBitmap_.getHeight();

			matrixValues[Matrix.MSCALE_X] = ratio;
			matrixValues[Matrix.MSCALE_Y] = ratio;
			matrixValues[Matrix.MTRANS_X] = (vw - (int)(cw * ratio)) / 2;
			matrixValues[Matrix.MTRANS_Y] = (vh - (int)(ch * ratio)) / 2;

			enableDragMode_ = (int)(cw * ratio) > vw || (int)(ch * ratio) > vh;

			matrix_.setValues(matrixValues);

			// Records this fit as the fallback that matrixTurning restores when a zoom leaves the
			// allowed range.
			savedMatrix2_.set(matrix_);
		}
	}

	/**
	 * A negative ratio keeps the scale the gesture produced, but restores savedMatrix2_ if that
	 * scale falls outside the min to max range; a ratio of zero or more forces that scale, with no
	 * range check. Then each axis is centred if the content is smaller than the view, and
	 * otherwise its translation is clamped into [view - content, 0]. For example, with vw 1000 and
	 * wTrans 1500, a translation of -700 becomes -500 and one of 50 becomes 0.
	 */
	private void matrixTurning(Matrix m, float ratio){
		if( contentBitmap_ == null ) return;

		float[] matrixValues = new float[9];
		m.getValues(matrixValues);

		float[] saved2MatrixValues = new float[9];
		savedMatrix2_.getValues(saved2MatrixValues);

		if(ratio < 0){
			if(matrixValues[Matrix.MSCALE_X] > maxScale_ || matrixValues[Matrix.MSCALE_X] < minScale_){
				matrixValues[Matrix.MSCALE_X] = saved2MatrixValues[Matrix.MSCALE_X];
				matrixValues[Matrix.MSCALE_Y] = saved2MatrixValues[Matrix.MSCALE_X];
				matrixValues[Matrix.MTRANS_X] = saved2MatrixValues[Matrix.MTRANS_X];
				matrixValues[Matrix.MTRANS_Y] = saved2MatrixValues[Matrix.MTRANS_Y];
			}
		}else{
			matrixValues[Matrix.MSCALE_X] = ratio;
			matrixValues[Matrix.MSCALE_Y] = ratio;
		}

		float vw = this.getWidth();
		float vh = this.getHeight();
		float cw = contentBitmap_.getWidth();
		float ch = contentBitmap_.getHeight();

		float wTrans = cw * matrixValues[Matrix.MSCALE_X];
		// Height also uses the X scale, because the scale is always uniform.
		float hTrans = ch * matrixValues[Matrix.MSCALE_X];

		if (wTrans < vw) {
			matrixValues[Matrix.MTRANS_X] = (vw - wTrans) / 2;
		} else {
			double baseTransX = matrixValues[Matrix.MTRANS_X];
			if (baseTransX < vw - wTrans) {
				matrixValues[Matrix.MTRANS_X] = vw - wTrans;
			}

			if (matrixValues[Matrix.MTRANS_X] > 0) {
				matrixValues[Matrix.MTRANS_X] = 0;
			}
		}

		if(hTrans < vh){
			matrixValues[Matrix.MTRANS_Y] = (vh - hTrans) / 2;
		}else{
			double baseTransY = matrixValues[Matrix.MTRANS_Y];
			if(baseTransY < vh - hTrans){
				matrixValues[Matrix.MTRANS_Y] = vh - hTrans;
			}

			if(matrixValues[Matrix.MTRANS_Y] > 0){
				matrixValues[Matrix.MTRANS_Y] = 0;
			}
		}

		enableDragMode_ = (wTrans > vw || hTrans > vh);

		m.setValues(matrixValues);

		// The clamped result becomes the new fallback for later zooms.
		savedMatrix2_.set(m);

		this.invalidate();
	}

	@Override
	public boolean performClick() {
		return super.performClick();   // Calls the super implementation, which generates an AccessibilityEvent and calls the onClick() listener on the view, if any
	}

	/**
	 * True from a touch down until the up or the second finger lifts.
	 */
	public boolean inProgressGesture(){
		if(gestureMode_ == kTFXWhiteBoardGestureModeNone){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Converts the touch into image coordinates, creates a type 6 hand draw with the tool's
	 * current colour and thickness, stamps it with the local user, stores it in mapHands_ in place
	 * of that user's previous marker, sends it with zero content and file ids, and redraws.
	 */
	private void addHand(MotionEvent event){
		int pos[] = new int[2];
		this.getLocationInWindow(pos);

		float absoluteX = event.getX() - pos[0];
		float absoluteY = event.getY() - pos[1];

		Point point = SPtoLP((int)absoluteX, (int)absoluteY);

		// draw type 6: hand
		TFDraw draw = TFDrawFactory.createDraw( 6,
				ContentFactory.INSTANCE.getDrawingTool().getColor(),
				ContentFactory.INSTANCE.getDrawingTool().getThickness(),
				true);
		if( draw == null ) return;

		draw.setUserCode(Main.getInstance().getSessionInfo().myCode());
		draw.setUserName(Main.getInstance().getSessionInfo().myName());
		draw.setStartPoint(point);

		addAnnotation(draw);

		Main.getInstance().sendMessageSubContentsDrawDataToDTS(0, (byte) 1, 0, 0, draw);
		redrawAnnotation();
		// Annotation이 변경되었음을 인식하고 반영
	}

	/**
	 * State of the stroke in progress: drawStartPoint_ is set on touch down, currentDraw_ is
	 * created once the finger moves far enough, and drawPreviousPoint_ is the last accepted point,
	 * used for throttling.
	 */
	private TFDraw currentDraw_ = null;
	private PointF drawStartPoint_ = null;
	private PointF drawPreviousPoint_ = null;
	/**
	 * The hand tool places its marker at once. Other tools only record the start point, keeping an
	 * existing one. The method always returns false.
	 */
	private boolean onTouchEventProcForDrawingTouchBegan(MotionEvent event) {
		if (ContentFactory.INSTANCE.getDrawingTool().getMethod() == 6) {
			addHand(event);
		} else {
			if (drawStartPoint_ == null) {
				int pos[] = new int[2];
				this.getLocationInWindow(pos);

				float absoluteX = event.getX() - pos[0];
				float absoluteY = event.getY() - pos[1];

				drawStartPoint_ = new PointF(absoluteX, absoluteY);
			}
		}
		return false;
	}

	private float twoPointDistance(PointF first, PointF second) {
		float x = first.x - second.x;
		float y = first.y - second.y;
		return (float) Math.sqrt((x * x) + (y * y));
	}

	/**
	 * Minimum move in screen pixels; shorter moves are ignored, which filters jitter and keeps a
	 * tap from producing a zero-size shape.
	 */
	private static final float MIN_DRAW_MOVE_POINT = 6f;
	/**
	 * Subtracts the content's displayed top-left corner, divides by the display rate, then
	 * multiplies by baseScale_. For example, left 40, rate 0.5, baseScale_ 2 and px 140 give (100
	 * / 0.5) * 2 = 400. A rate of 0, from an empty display rect, is replaced by 1 to avoid
	 * dividing by zero.
	 */
	public Point SPtoLP(float px, float py) {

		Point point = new Point();

		int rotateSum = getRotateSum();
		RectF contentPos = getContentDisplayPos();
		double rate = 0;
		if (rotateSum == 1 || rotateSum == 3) {
			rate = (double) contentPos.height() / contentBitmap_.getHeight();
		}
		else {
			rate = (double) contentPos.width() / contentBitmap_.getWidth();
		}

		if (rate == 0) rate = 1;

		point.x = (int)((px - contentPos.left) / rate * baseScale_);
		point.y = (int)((py - contentPos.top) / rate * baseScale_);

		return point;
	}

	/**
	 * The first move beyond the threshold creates currentDraw_ with both its start and current
	 * points mapped. Later moves must be at least the threshold from the last accepted point;
	 * curves (type 1) append the point and other shapes replace their end point. Returns true only
	 * when a point is accepted, and false when no start point was recorded.
	 */
	private boolean onTouchEventProcForDrawingTouchMove(MotionEvent event){
		int method = ContentFactory.INSTANCE.getDrawingTool().getMethod();
		int color = ContentFactory.INSTANCE.getDrawingTool().getColor();
		int thickness = ContentFactory.INSTANCE.getDrawingTool().getThickness();
		if (method == 6) return false;

		if (drawStartPoint_ == null) return false;

		int pos[] = new int[2];
		this.getLocationInWindow(pos);

		float absoluteX = event.getX() - pos[0];
		float absoluteY = event.getY() - pos[1];
		PointF current = new PointF(absoluteX, absoluteY);

		if(currentDraw_ == null){
			if(twoPointDistance(drawStartPoint_, current) < MIN_DRAW_MOVE_POINT) return false;

			currentDraw_ = TFDrawFactory.createDraw(method, color, thickness, true);

			if( currentDraw_ == null ) return false;

			Point startPointLP = SPtoLP(drawStartPoint_.x, drawStartPoint_.y);
			Point currentPointLP = SPtoLP(current.x, current.y);

			currentDraw_.setUserCode(Main.getInstance().getSessionInfo().myCode());
			currentDraw_.setUserName(Main.getInstance().getSessionInfo().myName());
			currentDraw_.setStartPoint(startPointLP);
			currentDraw_.setEndPoint(currentPointLP);

			drawPreviousPoint_ = current;
		} else {
			if(twoPointDistance(drawPreviousPoint_, current) < MIN_DRAW_MOVE_POINT) return false;

			drawPreviousPoint_ = current;

			// The stroke is changed under the annotation lock, so a redraw holding that lock never
			// sees it half updated.
			synchronized (lockAnnotations_) {
				Point currentPointLP = SPtoLP(current.x, current.y);

				// draw type 1: curve
				if (currentDraw_.type() == 1) {
					((TFDrawCurve) currentDraw_).addPoint(currentPointLP);
				}
				else {
					currentDraw_.setEndPoint(currentPointLP);
				}
			}
		}

		redrawAnnotation();
		// Annotation이 변경되었음을 인식하고 반영

		return true;
	}

	/**
	 * The start point is always cleared, so the next touch down records a new one. A draw that
	 * fails isValid is dropped. A valid one is sent only if open-content slot 1 exists, and is
	 * then stored and redrawn; true means a draw was committed.
	 */
	private boolean onTouchEventProcForDrawingTouchUp(MotionEvent event) {
		int method = ContentFactory.INSTANCE.getDrawingTool().getMethod();
		drawStartPoint_ = null;
		if (method == 6) return false;

		if (currentDraw_ != null) {
			if (!currentDraw_.isValid()) {
				currentDraw_ = null;
				return false;
			}

			SharingManager.OpenContentInfo openContentInfo = SharingManager.getInstance().getOpenContent(1);

			if (openContentInfo != null) {
				Main.getInstance().sendMessageSubContentsDrawData(0, (byte) 1, openContentInfo.contentID, openContentInfo.fileID, currentDraw_);
			}
			addAnnotation(currentDraw_);
			currentDraw_ = null;
			redrawAnnotation();
			// Annotation이 변경되었음을 인식하고 반영
			return true;
		}

		return false;
	}

	public boolean onTouchEventProcForDrawing(MotionEvent event) {
		// Masking removes the pointer-index bits, so only the base action is compared; only down,
		// move and up are handled, and anything else returns false.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				return onTouchEventProcForDrawingTouchBegan(event);

			case MotionEvent.ACTION_UP:
				return onTouchEventProcForDrawingTouchUp(event);

			case MotionEvent.ACTION_MOVE:
				return onTouchEventProcForDrawingTouchMove(event);

			default:
				break;
		}
		return false;
	}

	/**
	 * Each move rebuilds matrix_ from the snapshot taken at the start of the gesture plus the
	 * total offset or spacing ratio, so error does not build up across moves. A second finger more
	 * than 10 px away switches to zoom, and setting refMatrix there clamps the matrix at once.
	 * Returns whether the matrix was changed.
	 */
	private boolean onTouchEventProcForScroll(MotionEvent event) {
		boolean refMatrix = false;

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action){
			case MotionEvent.ACTION_DOWN:
				synchronized(matrix_){
					savedMatrix_.set(matrix_);
				}
				start.set(event.getX(), event.getY());
				gestureMode_ = kTFXWhiteBoardGestureModeDrag;
				break;

			case MotionEvent.ACTION_UP:
				// Passes the tap on to click handling and accessibility through the base class.
				super.performClick();
				gestureMode_ = kTFXWhiteBoardGestureModeNone;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if(oldDist > 10f){
					synchronized(matrix_){
						savedMatrix_.set(matrix_);
					}
					midPoint(mid, event);
					gestureMode_ = kTFXWhiteBoardGestureModeZoom;
					refMatrix = true;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Zero is the None gesture mode.
				gestureMode_ = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				if(gestureMode_ == kTFXWhiteBoardGestureModeDrag){
					// Panning is allowed only when the content overflows the view.
					if(enableDragMode_ == true){
						synchronized(matrix_){
							matrix_.set(savedMatrix_);
							matrix_.postTranslate(event.getX() - start.x, event.getY() - start.y);
							refMatrix = true;
						}
					}else{
						refMatrix = false;
					}
				}else if(gestureMode_ == kTFXWhiteBoardGestureModeZoom){
					float newDist = spacing(event);
					// The 10 px floor keeps the scale from jumping when the fingers nearly touch;
					// oldDist is always above 10 in zoom mode.
					if(newDist > 10f){
						synchronized(matrix_){
							matrix_.set(savedMatrix_);
							float scale = (newDist / oldDist);
							matrix_.postScale(scale, scale, mid.x, mid.y);
							refMatrix = true;
						}
					}else{
						refMatrix = false;
					}
				}

				break;
		}

		if(refMatrix) {
			synchronized (matrix_) {
				// -1 keeps the gesture's scale and reverts it if it is out of range.
				matrixTurning(matrix_, -1);
			}
		}

		return refMatrix;
	}

	public boolean onTouchEventProc(MotionEvent event, boolean drawingMode) {
		if (drawingMode) { // Drawing Mode
			return onTouchEventProcForDrawing(event);
		}
		else { // Flick Mode
			return onTouchEventProcForScroll(event);
		}
	}

	/**
	 * Called only where at least two pointers are down: on a pointer down or while zoom mode is
	 * set.
	 */
	private float spacing(MotionEvent event){
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event){
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private Paint paint_ = new Paint();
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);

		if(contentBitmap_ == null) return;

		canvas.save();

		canvas.drawBitmap(contentBitmap_, matrix_, paint_);

		if(annotationBitmap_ != null){
			canvas.drawBitmap(annotationBitmap_, matrix_, paint_);
		}

		canvas.restore();
	}

	/**
	 * The index counts clockwise quarter turns; odd values swap width and height. Index 0 returns
	 * a mutable RGB_565 copy, which has no alpha. A negative index stays negative after % and
	 * turns counter-clockwise.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int rotateIndex) {
		rotateIndex = rotateIndex % 4;
		if (rotateIndex == 0)
			return source.copy(Bitmap.Config.RGB_565, true);

		Matrix matrix = new Matrix();
		matrix.postRotate(rotateIndex * 90);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Allocates a new ARGB_8888 bitmap the size of the content on every call and clears it to
	 * transparent. On OutOfMemoryError it returns false with annotationBitmap_ null, so onDraw
	 * shows the content alone.
	 */
	private boolean createCanvasForAnnotation() {
		if(contentBitmap_ == null) return false;
		annotationBitmap_ = null;

		int w = contentBitmap_.getWidth();
		int h = contentBitmap_.getHeight();

		try {
			annotationBitmap_ = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch(OutOfMemoryError e) { return false; }

		if(annotationBitmap_ == null) {
			annotationBitmap_ = null;
			return false;
		}

		annotationBitmap_.eraseColor(0);

		annotationCanvas_ = new Canvas(annotationBitmap_);
		return true;
	}

	/**
	 * Rebuilds the overlay from scratch: stored annotations first, then hand markers, then the
	 * stroke in progress on top. Each draw receives baseScale_, the factor SPtoLP multiplied in.
	 * An exception ends the redraw without invalidating.
	 */
	public void redrawAnnotation(){
		if(contentBitmap_ == null) return;
		synchronized (lockAnnotations_) {
			try {
				if (createCanvasForAnnotation() == true) {
					annotationCanvas_.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					for (TFDraw draw : annotations_) {
						draw.draw(annotationCanvas_, baseScale_);
					}

					for(Map.Entry<Long, TFDraw> elem : mapHands_.entrySet()){
						TFDraw draw = elem.getValue();
						draw.draw(annotationCanvas_, baseScale_);
					}

					if (currentDraw_ != null) {
						currentDraw_.draw(annotationCanvas_, baseScale_);
					}

					invalidate();
				}
			} catch(Exception e) {
				return;
			}
		}
	}

	/**
	 * Type 6 draws replace the earlier marker for the same user code; all other draws are
	 * appended, and duplicates are kept.
	 */
	public void addAnnotation(TFDraw draw){
		synchronized (lockAnnotations_) {
			// hand draws are kept one per user
			if (draw.type() == 6 ) {
				mapHands_.put(draw.userCode(), draw);
			}
			else {
				annotations_.add(draw);
			}
		}
	}

	/**
	 * Clears both collections without redrawing; call redrawAnnotation afterwards for the change
	 * to appear on screen.
	 */
	public void deleteAllAnnotation(boolean deleteByRest){
		synchronized (lockAnnotations_) {
			annotations_.clear();
			mapHands_.clear();
		}
	}

	public boolean enableDrawing() { return enableDrawing_; }

	public void setEnableDrawing(boolean flag){ enableDrawing_ = flag; }

	private boolean enableDrawing_ = false;

	/**
	 * Turns drawing off through the same setter that callers use.
	 */
	public synchronized void drawEnd(){
		setEnableDrawing(false);
	}

	/**
	 * -2 fits the width, -3 fits the height, and any other mode fits everything using the smaller
	 * scale; the result is clamped to the zoom range. For example, a 1080x1920 view and a
	 * 2000x1000 bitmap give fit all 0.54 and fit height 1.92.
	 */
	private float calcScale(long scaleMode) {
		if( contentBitmap_ == null ) return 1;

		float vw = this.getWidth();
		float vh = this.getHeight();
		float cw = contentBitmap_.getWidth();
		float ch = contentBitmap_.getHeight();

		float scaleX = vw / cw;
		float scaleY = vh / ch;

		float ratio = 1;

		if (scaleMode == -2L) {
			// fit width
			ratio = scaleX;
		}
		else if (scaleMode == -3L) {
			// fit height
			ratio = scaleY;
		}
		else {
			// fit all

			ratio = scaleX < scaleY ? scaleX : scaleY;
		}

		if(ratio > maxScale_){
			ratio = maxScale_;
		}
		else if(ratio < minScale_){
			ratio = minScale_;
		}

		return ratio;
	}

	/**
	 * Mode 1 means 1x and 2 means 2x; -1, -2 and -3 go through calcScale; 30 to 200 are
	 * percentages, for example 150 gives 1.5. Any other value returns right after the base call.
	 * An explicit ratio is not range-clamped; only the translation is.
	 */
	@Override
	public void setScaleMode(long scaleMode){
		super.setScaleMode(scaleMode);
		float ratio = 1;
		if( scaleMode == 1L ) {
			ratio = 1;
		}
		else if( scaleMode == 2L ) {
			ratio = 2;
		}
		else if(scaleMode == -1L || scaleMode == -2L || scaleMode == -3L){
			ratio = calcScale(scaleMode);
		}
		else if (scaleMode >= 30L && scaleMode <= 200L){
			// scaleMode / 100 = ratio
			ratio = (float)scaleMode / (float)100;
		}
		else{
			return;
		}

		Logout.d(TAG, "setScaleMode() - mode : " + scaleMode + ", scale : " + ratio);

		synchronized(matrix_){
			matrixTurning(matrix_, ratio);
		}
	}

	/**
	 * Writes only the stored annotations, not the hand markers, with the annotation rotation
	 * narrowed to a byte, under the current content and file ids.
	 */
	public void saveAnnotation() {
		synchronized (lockAnnotations_) {
			SharingManager.getInstance().getContentManager();
			ContentManager.writeAnnotations(contentID(), fileID(), (byte)annotationRotate_, annotations_);
		}
	}
}
