package com.jalnetra.wearlibrary.wear.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one document (an image) fitted into the view, with pinch and double-tap zoom and panning.
 *
 * The view loads nothing itself: setDocumentCallback asks the callback for the full image at once
 * (loadFullDocumentImage), and the answer comes back through setFullDocumentImage. While the
 * full image is shown magnified (zoomed past the point where its own pixels suffice), the view
 * asks for a sharper picture of the visible part, 300 ms after a gesture ends, through
 * loadZoomedDocumentImage, and draws the answer given to setZoomedDocumentImage over that part.
 *
 * Zoom requests describe the visible part as documentRect, in fractions (0..1) of the document's
 * width and height, and give documentMaxWidth x documentMaxHeight, the size in pixels of the whole
 * document at the current zoom: the answer is the document scaled to (at most) that size and cut
 * to documentRect, so it is about as large as the view. screenWidth x screenHeight is the view's
 * size.
 */
public class ZoomableDocumentView extends View {

	/**
	 * Told every time the zoom changes; 1 means the document fits the view.
	 */
	public interface OnZoomListener {
		void onZoomChange(float zoom);
	}

	/**
	 * Supplies the pictures of the document; each answer is given back to the view by the
	 * implementation (setFullDocumentImage, setZoomedDocumentImage), possibly later.
	 */
	public interface DocumentContentCallback {
		void loadFullDocumentImage(int maxWidth, int maxHeight);

		void loadZoomedDocumentImage(RectF documentRect, int documentMaxWidth, int documentMaxHeight,
				int screenWidth, int screenHeight);
	}

	private static final float MAX_ZOOM = 8f;
	private static final float DOUBLE_TAP_ZOOM = 3f;
	private static final long ZOOM_REQUEST_DELAY_MS = 300;
	private static final long ZOOM_ANIMATION_MS = 250;
	/** At most this many zoom requests are remembered while their answers are awaited. */
	private static final int MAX_PENDING_REQUESTS = 8;

	private OnZoomListener onZoomListener;
	private DocumentContentCallback documentCallback;

	private Bitmap fullImage;
	private Bitmap zoomedImage;
	/** The part of the document zoomedImage shows, in fractions of the document. */
	private final RectF zoomedRect = new RectF();
	/** Zoom requests not answered yet, oldest first. */
	private final List<RectF> pendingRequests = new ArrayList<>();
	private int lastRequestMaxWidth;

	/** 1 fits the document into the view. */
	private float zoom = 1f;
	/** The document point (in fractions) shown at the view's centre. */
	private float centerX = 0.5f;
	private float centerY = 0.5f;

	private boolean touching;
	private ValueAnimator zoomAnimator;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final RectF drawRect = new RectF();

	private final Runnable zoomRequest = new Runnable() {
		@Override
		public void run() {
			requestZoomedImage();
		}
	};

	public ZoomableDocumentView(Context context) {
		super(context);
		init();
	}

	public ZoomableDocumentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomableDocumentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		scaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
		// Double tap zooms in steps; the double-tap-and-drag zoom would fight with it.
		scaleDetector.setQuickScaleEnabled(false);

		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (zoom > 1f && !scaleDetector.isInProgress()) {
					panBy(distanceX, distanceY);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (zoom > 1.01f) {
					animateZoom(1f, e.getX(), e.getY());
				} else {
					animateZoom(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	public void setOnZoomListener(OnZoomListener listener) {
		this.onZoomListener = listener;
	}

	/**
	 * Starts showing a new document: forgets the current one, resets the zoom and asks the callback
	 * for the full image right away, with the view's size (or the screen's, while the view has not
	 * been laid out, as when it is hidden until the image arrives).
	 */
	public void setDocumentCallback(DocumentContentCallback callback) {
		fullImage = null;
		resetCamera();
		this.documentCallback = callback;
		requestFullImage();
	}

	/**
	 * Asks for the full image again (after the document has changed, for example rotated). The
	 * current image stays on screen until the new one is set.
	 */
	public void reload() {
		resetCamera();
		requestFullImage();
	}

	/**
	 * Shows the document fitted into the view; a null bitmap shows nothing.
	 */
	public void setFullDocumentImage(Bitmap bitmap) {
		fullImage = bitmap;
		dropZoomedImage();
		clampCenter();
		invalidate();
		scheduleZoomRequest();
	}

	/**
	 * Draws bitmap over documentRect, which must be a rect this view asked for through
	 * loadZoomedDocumentImage since the last reset; answers to older requests, to requests
	 * made before a reset, and answers arriving when the zoom is back to 1 are dropped.
	 */
	public void setZoomedDocumentImage(Bitmap bitmap, RectF documentRect) {
		if (bitmap == null || documentRect == null || fullImage == null || zoom <= 1f) {
			return;
		}
		int index = pendingRequests.indexOf(documentRect);
		if (index < 0) {
			return;
		}
		// Requests older than this one will not be shown any more.
		pendingRequests.subList(0, index + 1).clear();
		zoomedImage = bitmap;
		zoomedRect.set(documentRect);
		invalidate();
	}

	/**
	 * Back to the fitted document: zoom 1, centred, without the sharper part.
	 */
	public void resetCamera() {
		cancelZoomAnimation();
		removeCallbacks(zoomRequest);
		dropZoomedImage();
		centerX = 0.5f;
		centerY = 0.5f;
		setZoom(1f);
		invalidate();
	}

	private void requestFullImage() {
		if (documentCallback == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		documentCallback.loadFullDocumentImage(width, height);
	}

	private void dropZoomedImage() {
		zoomedImage = null;
		zoomedRect.setEmpty();
		pendingRequests.clear();
		lastRequestMaxWidth = 0;
	}

	private void scheduleZoomRequest() {
		removeCallbacks(zoomRequest);
		if (zoom > 1f) {
			postDelayed(zoomRequest, ZOOM_REQUEST_DELAY_MS);
		}
	}

	/**
	 * Asks for the visible part, unless the full image is still sharp enough at this zoom, a finger
	 * is still down, or the same part at the same size was already asked for or is shown.
	 */
	private void requestZoomedImage() {
		if (documentCallback == null || fullImage == null || touching || zoom <= 1f
				|| getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		float scale = getScale();
		if (scale <= 1f) {
			return;
		}
		RectF visible = getVisibleDocumentRect();
		int documentMaxWidth = Math.round(fullImage.getWidth() * scale);
		int documentMaxHeight = Math.round(fullImage.getHeight() * scale);

		if (!pendingRequests.isEmpty() && lastRequestMaxWidth == documentMaxWidth
				&& pendingRequests.get(pendingRequests.size() - 1).equals(visible)) {
			return;
		}
		if (zoomedImage != null && zoomedRect.contains(visible) && zoomedRect.width() > 0
				&& zoomedImage.getWidth() / zoomedRect.width() >= documentMaxWidth * 0.9f) {
			return;
		}

		if (pendingRequests.size() >= MAX_PENDING_REQUESTS) {
			pendingRequests.remove(0);
		}
		pendingRequests.add(new RectF(visible));
		lastRequestMaxWidth = documentMaxWidth;
		documentCallback.loadZoomedDocumentImage(visible, documentMaxWidth, documentMaxHeight,
				getWidth(), getHeight());
	}

	/** Screen pixels per pixel of the full image. */
	private float getScale() {
		if (fullImage == null || getWidth() <= 0 || getHeight() <= 0) {
			return 1f;
		}
		float fit = Math.min((float) getWidth() / fullImage.getWidth(),
				(float) getHeight() / fullImage.getHeight());
		return fit * zoom;
	}

	/** Half the view's width, in fractions of the document. */
	private float halfVisibleWidth() {
		return getWidth() / 2f / (getScale() * fullImage.getWidth());
	}

	private float halfVisibleHeight() {
		return getHeight() / 2f / (getScale() * fullImage.getHeight());
	}

	private RectF getVisibleDocumentRect() {
		float halfWidth = halfVisibleWidth();
		float halfHeight = halfVisibleHeight();
		return new RectF(Math.max(0f, centerX - halfWidth), Math.max(0f, centerY - halfHeight),
				Math.min(1f, centerX + halfWidth), Math.min(1f, centerY + halfHeight));
	}

	/**
	 * Keeps the view covered by the document where it is larger than the view, and centred where
	 * it is smaller.
	 */
	private void clampCenter() {
		if (fullImage == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		centerX = clampAxis(centerX, halfVisibleWidth());
		centerY = clampAxis(centerY, halfVisibleHeight());
	}

	private static float clampAxis(float center, float halfVisible) {
		if (halfVisible >= 0.5f) {
			return 0.5f;
		}
		return Math.max(halfVisible, Math.min(1f - halfVisible, center));
	}

	private void setZoom(float newZoom) {
		if (newZoom != zoom) {
			zoom = newZoom;
			if (onZoomListener != null) {
				onZoomListener.onZoomChange(zoom);
			}
		}
	}

	/**
	 * Zooms to newZoom (kept within 1 and MAX_ZOOM) so that the document point under the view
	 * point (focusX, focusY) stays there as far as the document's edges allow.
	 */
	private void zoomTo(float newZoom, float focusX, float focusY) {
		newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
		if (fullImage == null || getWidth() <= 0 || getHeight() <= 0) {
			setZoom(newZoom);
			return;
		}
		float offsetX = focusX - getWidth() / 2f;
		float offsetY = focusY - getHeight() / 2f;
		float scale = getScale();
		float documentX = centerX + offsetX / (scale * fullImage.getWidth());
		float documentY = centerY + offsetY / (scale * fullImage.getHeight());

		setZoom(newZoom);
		scale = getScale();
		centerX = documentX - offsetX / (scale * fullImage.getWidth());
		centerY = documentY - offsetY / (scale * fullImage.getHeight());
		clampCenter();
		invalidate();
		scheduleZoomRequest();
	}

	/** Moves the document by (-distanceX, -distanceY) screen pixels. */
	private void panBy(float distanceX, float distanceY) {
		float scale = getScale();
		centerX += distanceX / (scale * fullImage.getWidth());
		centerY += distanceY / (scale * fullImage.getHeight());
		clampCenter();
		invalidate();
		scheduleZoomRequest();
	}

	private void animateZoom(float target, final float focusX, final float focusY) {
		cancelZoomAnimation();
		zoomAnimator = ValueAnimator.ofFloat(zoom, target);
		zoomAnimator.setDuration(ZOOM_ANIMATION_MS);
		zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				zoomTo((Float) animation.getAnimatedValue(), focusX, focusY);
			}
		});
		zoomAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				scheduleZoomRequest();
			}
		});
		zoomAnimator.start();
	}

	private void cancelZoomAnimation() {
		if (zoomAnimator != null) {
			ValueAnimator animator = zoomAnimator;
			zoomAnimator = null;
			animator.cancel();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (fullImage == null) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			cancelZoomAnimation();
			removeCallbacks(zoomRequest);
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// A pinch belongs to this view, whichever way its fingers move.
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}

		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			scheduleZoomRequest();
		}
		return true;
	}

	/**
	 * True while zoomed and the document can still be panned that way, so that a pager or the
	 * swipe-to-dismiss leaves the drag to this view.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (fullImage == null || zoom <= 1f || getWidth() <= 0) {
			return false;
		}
		return canPan(centerX, halfVisibleWidth(), direction, fullImage.getWidth());
	}

	@Override
	public boolean canScrollVertically(int direction) {
		if (fullImage == null || zoom <= 1f || getHeight() <= 0) {
			return false;
		}
		return canPan(centerY, halfVisibleHeight(), direction, fullImage.getHeight());
	}

	private boolean canPan(float center, float halfVisible, int direction, int imageSize) {
		if (halfVisible >= 0.5f) {
			return false;
		}
		// Half a screen pixel, in fractions of the document.
		float epsilon = 0.5f / (getScale() * imageSize);
		return direction < 0 ? center > halfVisible + epsilon : center < 1f - halfVisible - epsilon;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clampCenter();
		scheduleZoomRequest();
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelZoomAnimation();
		removeCallbacks(zoomRequest);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (fullImage == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		float scale = getScale();
		int imageWidth = fullImage.getWidth();
		int imageHeight = fullImage.getHeight();

		canvas.save();
		canvas.translate(getWidth() / 2f - centerX * imageWidth * scale,
				getHeight() / 2f - centerY * imageHeight * scale);
		canvas.scale(scale, scale);
		canvas.drawBitmap(fullImage, 0, 0, paint);
		if (zoomedImage != null) {
			drawRect.set(zoomedRect.left * imageWidth, zoomedRect.top * imageHeight,
					zoomedRect.right * imageWidth, zoomedRect.bottom * imageHeight);
			canvas.drawBitmap(zoomedImage, null, drawRect, paint);
		}
		canvas.restore();
	}
}
