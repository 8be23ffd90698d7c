/*
 * Pages through local image files on a black background, decoding each file off the UI thread and
 * showing a spinner until it is ready. setFilePaths installs a FilePagerAdapter, and its
 * setPrimaryItem stores the current page's TouchImageView in mCurrentView. Both touch handlers
 * read mCurrentView to decide who gets a gesture. The pager gets it when the image allows paging,
 * or when the image sits at an edge and the drag points past that edge. Otherwise the handlers
 * return false and the pager does not take the event. handleMotionEvent records the down position
 * in last, and move and up deltas are measured from it.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.List;

public class FileViewPager extends ViewPager {

	public FileViewPager(Context context) {
		super(context);
		init();
	}

	public FileViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setFilePaths(List<String> filePaths, int initialFile) {
		FilePagerAdapter adapter = new FilePagerAdapter(getContext(), filePaths);

		// Keeps one page on each side of the current one alive. Pages further away are destroyed
		// through destroyItem.
		this.setOffscreenPageLimit(1);
		this.setAdapter(adapter);
		this.setCurrentItem(initialFile);
	}

	private void init() {
		this.setBackgroundColor(0xFF000000);
	}

	/**
	 * Position of the first pointer at ACTION_DOWN. Move and up deltas are computed relative to
	 * it.
	 */
	private PointF last;
	private TouchImageView mCurrentView;

	/**
	 * Returns {dx, dy} from the down point for MOVE and UP, and null for DOWN and other actions.
	 * For example, a down at (100, 50) followed by a move to (60, 55) returns {-40, 5}, which is a
	 * drag to the left.
	 */
	private float[] handleMotionEvent(MotionEvent motionEvent) {
		PointF curr;
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last = new PointF(motionEvent.getX(0), motionEvent.getY(0));
			break;
		case MotionEvent.ACTION_MOVE:
			curr = new PointF(motionEvent.getX(0), motionEvent.getY(0));
			return new float[] { curr.x - last.x, curr.y - last.y };
		case MotionEvent.ACTION_UP:
			curr = new PointF(motionEvent.getX(0), motionEvent.getY(0));
			return new float[] { curr.x - last.x, curr.y - last.y };
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		try {
			// On ACTION_UP the pager always receives the event first, so a drag it was tracking
			// can finish even when the checks below return false.
			if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				super.onTouchEvent(motionEvent);
			}
			float[] difference = handleMotionEvent(motionEvent);
			// Any exception thrown in these branches is caught below, logged, and the event is
			// reported as not handled.
			if (mCurrentView != null && mCurrentView.pagerCanScroll()) {
				return super.onTouchEvent(motionEvent);
			}
			// Dragging left while the image is at its right edge
			else if (difference != null && mCurrentView.onRightSide
					&& difference[0] < 0) {
				return super.onTouchEvent(motionEvent);
			}
			// Dragging right while the image is at its left edge
			else if (difference != null && mCurrentView.onLeftSide
					&& difference[0] > 0) {
				return super.onTouchEvent(motionEvent);
			}
			// No drag distance, but the image is at an edge: let the pager
			// have the event
			else if (difference == null
					&& (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
				return super.onTouchEvent(motionEvent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning false means the pager did not handle the event.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		try {
			// Interception follows the same rules as onTouchEvent, so the pager takes over the
			// gesture only when the image permits it.
			if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				super.onInterceptTouchEvent(motionEvent);
			}
			float[] difference = handleMotionEvent(motionEvent);
			// The image allows the pager to scroll
			if (mCurrentView != null && mCurrentView.pagerCanScroll()) {
				return super.onInterceptTouchEvent(motionEvent);
			}
			// Dragging left while the image is at its right edge
			else if (difference != null && mCurrentView.onRightSide && difference[0]<0) {
				return super.onInterceptTouchEvent(motionEvent);
			}
			// Dragging right while the image is at its left edge
			else if (difference != null && mCurrentView.onLeftSide && difference[0] > 0) {
				return super.onInterceptTouchEvent(motionEvent);
			}
			// No drag distance, but the image is at an edge: let the pager
			// have the event
			else if (difference == null
					&& (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
				return super.onInterceptTouchEvent(motionEvent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Not intercepting leaves the gesture to the TouchImageView for panning and zooming.
		return false;
	}

	/**
	 * Pages through local image files, one FileView per path.
	 */
	private static class FilePagerAdapter extends PagerAdapter {

		/**
		 * getCount reads this list's size on every call.
		 */
		protected final List<String> mResources;
		protected final Context mContext;

		public FilePagerAdapter() {
			mResources = null;
			mContext = null;
		}

		/**
		 * Create an instance of this class to display the images stored at
		 * the given file paths.
		 * 
		 * @param containerContext
		 *            The Context used to create the page views.
		 * @param filePaths
		 *            The image file paths, one per page.
		 */
		public FilePagerAdapter(final Context containerContext,
				List<String> filePaths) {
			mResources = filePaths;
			mContext = containerContext;
		}

		@Override
		public void destroyItem(final ViewGroup collection, final int position,
				final Object view) {
			((FileView) view).destroy();
			collection.removeView((FileView) view);
		}

		@Override
		public int getCount() {
			return mResources.size();
		}

		@Override
		public void finishUpdate(final ViewGroup container) {
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// instantiateItem returns the page view itself, so the key object and the view are the
			// same instance.
			return view.equals(object);
		}

		@Override
		public void restoreState(final Parcelable state, final ClassLoader ld) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(final ViewGroup container) {
		}

		@Override
		public void setPrimaryItem(final ViewGroup container,
				final int position, final Object object) {
			super.setPrimaryItem(container, position, object);
			FileView view = ((FileView) object);
			FileViewPager galleryContainer = (FileViewPager) container;
			// This gives the touch handlers the image of the page that is now in front.
			galleryContainer.mCurrentView = view.getImageView();
		}

		@Override
		public Object instantiateItem(final ViewGroup collection,
				final int position) {
			final FileView iv = new FileView(mContext);
			iv.setUrl(mResources.get(position));
			iv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Adding at index 0 places the new page beneath the pager's existing children.
			collection.addView(iv, 0);
			return iv;
		}
	}

	/**
	 * A page that shows an indeterminate spinner until its image has been decoded, then replaces
	 * the spinner with a TouchImageView.
	 */
	private static class FileView extends RelativeLayout {
		protected Context mContext;
		protected TouchImageView mImageView;
		protected ProgressBar mProgressBar;

		private boolean isLoading;

		public FileView(Context ctx) {
			super(ctx);
			mContext = ctx;
			init();
		}

		public FileView(Context ctx, AttributeSet attr) {
			super(ctx, attr);
			mContext = ctx;
			init();
		}

		public TouchImageView getImageView() {
			return mImageView;
		}
		protected void init() {
			mImageView = new TouchImageView(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			float density = getResources().getDisplayMetrics().density;
			// 1 dp margins on the left and right, so at density 2 each margin is 2 px.
			params.setMargins((int) (1 * density), 0, (int) (1 * density), 0);
			mImageView.setLayoutParams(params);
			this.addView(mImageView);
			// The image stays hidden until onPostExecute supplies a bitmap.
			mImageView.setVisibility(View.GONE);

			mProgressBar = new ProgressBar(mContext, null,
					android.R.attr.progressBarStyleSmall);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.CENTER_IN_PARENT);
			mProgressBar.setLayoutParams(params1);
			mProgressBar.setIndeterminate(true);
			this.addView(mProgressBar);
		}

		public void setUrl(String path) {
			// isLoading is never cleared, so only the first path given to this view is loaded. The
			// adapter calls setUrl once for each new page.
			if (!isLoading) {
				isLoading = true;
				new ImageLoadTask().execute(path);
			}
		}

		public void destroy() {
		}

		public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
			@Override
			protected Bitmap doInBackground(String... filePaths) {
				// Only the first path is used. A missing file or a read error is logged and yields
				// a null bitmap.
				String path = filePaths[0];
				Bitmap bm = null;
				try {
					BufferedInputStream bis = new BufferedInputStream(
							new FileInputStream(path), 8192);
					try {
						bm = BitmapFactory.decodeStream(bis);
					} finally {
						// Closing in finally releases the file even when decoding throws.
						bis.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap bm) {
				// On a null bitmap the spinner stays visible and the image stays hidden.
				if (bm != null) {
					mImageView.setImageBitmap(bm);
					mImageView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}
			}
		}

	}

}
