/*
 * Hosts a set of views as swipeable pages by placing a ViewPager, sized to fill the layout, inside
 * this LinearLayout. Page views live only in the adapter's list: the layout's setters and getters
 * pass through the pager to the adapter, and replacing the list makes the pager rebuild every
 * page. The same list is walked to pass ambient-mode, activity-result and destroy events to the
 * pages whose type handles them. The keyboard and drawer come from the hosting activity, which
 * must be a WearActivityBase.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.util.Arrays;
import java.util.List;

@UserClass
public class PagerActivityLayout extends LinearLayout implements AmbientView {

	/**
	 * Created in init by every constructor, so it is non-null after construction, and it is the
	 * layout's only child.
	 */
	@FieldMetadata(field = -1693865315236688416L)
	private CustomViewPager pager;

	/*
	 * Adapter serving a fixed list of views as pages; it starts with a single empty placeholder view.
	 */
	@UserClass
	private static class CustomViewPagerAdapter extends PagerAdapter {

		@FieldMetadata(field = 187168790631642165L)
		private final ViewPager pager;

		@FieldMetadata(field = -2995496938111940121L)
		private final Context context;

		/**
		 * Replaced as a whole by setContentViews; the ViewPager reads it through getCount,
		 * instantiateItem and setPrimaryItem.
		 */
		@FieldMetadata(field = 5128373742546246535L)
		private List<? extends View> contentViews;

		public CustomViewPagerAdapter(final ViewPager pager) {
			super();

			this.pager = pager;

			context = pager.getContext();

			// A one-view placeholder makes getCount return 1, so getContentView works before any
			// real pages are set.
			this.contentViews = Arrays.asList(new View(context));
		}

		@MethodMetadata(method = 318741862766547220L)
		public void setContentViews(final List<? extends View> contentViews) {

			this.contentViews = contentViews;

			notifyDataSetChanged();
		}

		@MethodMetadata(method = -5974608111752858592L)
		public List<? extends View> getContentViews() {

			return this.contentViews;
		}

		/**
		 * Throws IndexOutOfBoundsException when the position is outside the current list.
		 */
		@MethodMetadata(method = -1563217112618490240L)
		public View getPageAt(final int position) {

			return this.contentViews.get(position);
		}

		@Override
		@MethodMetadata(method = 3220594607209399317L)
		public CharSequence getPageTitle(final int position) {

			return "";
		}

		@Override
		@MethodMetadata(method = -916962981658463084L)
		public int getCount() {

			return this.contentViews.size();
		}

		/**
		 * Returning POSITION_NONE for every object makes the ViewPager treat each existing page as
		 * gone after notifyDataSetChanged. It then destroys and re-instantiates all pages, which
		 * the wholesale list swap in setContentViews needs.
		 */
		@Override
		@MethodMetadata(method = 3688510089291132648L)
		public int getItemPosition(final Object object) {

			return POSITION_NONE;
		}

		/**
		 * instantiateItem returns the page view itself as its key, so a page matches its key only
		 * when the two are equal.
		 */
		@Override
		@MethodMetadata(method = 58129960488570965L)
		public boolean isViewFromObject(final View view, final Object object) {

			return view.equals(object);
		}

		@Override
		@MethodMetadata(method = 2393770396774629588L)
		public void finishUpdate(final ViewGroup container) {

			// Nothing to do!
		}

		@Override
		@MethodMetadata(method = -1721153091791433480L)
		public void restoreState(final Parcelable state, final ClassLoader loader) {

			// Nothing to do!
		}

		/**
		 * No adapter state is saved; restoreState ignores what it gets, so pages come back from
		 * whatever list is set after re-creation.
		 */
		@Override
		@MethodMetadata(method = 2561718970421664123L)
		public Parcelable saveState() {

			return null;
		}

		@Override
		@MethodMetadata(method = -277283413832056949L)
		public void startUpdate(final ViewGroup container) {

			// Nothing to do!
		}

		/**
		 * The ViewPager calls this with the page now in front. In the loop, object == view
		 * compares references, so for three calendar pages with the middle one current, only the
		 * middle gets true.
		 */
		@Override
		@MethodMetadata(method = 434595504965285625L)
		public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {

			super.setPrimaryItem(container, position, object);

			// Tell calendar pages whether they are the currently shown page.
			for (final View view : this.contentViews) {

				if (view instanceof CalendarViewActivityLayout) {

					((CalendarViewActivityLayout) view).setIsUserVisibleHint(object == view);
				}
			}
		}

		@Override
		@MethodMetadata(method = 180846142751712129L)
		public void destroyItem(final ViewGroup container, final int position, final Object object) {

			container.removeView((View) object);
		}

		@Override
		@MethodMetadata(method = -1936591337992441652L)
		public Object instantiateItem(final ViewGroup container, final int position) {

			// The view itself is both the page added to the container and the key handed back,
			// which isViewFromObject relies on.
			container.addView(this.contentViews.get(position), 0);

			return this.contentViews.get(position);
		}
	}

	@UserClass
	private static class CustomViewPager extends ViewPager {

		public CustomViewPager(final Context context) {
			super(context);

			init();
		}

		public CustomViewPager(final Context context, final AttributeSet attrs) {
			super(context, attrs);

			init();
		}

		@MethodMetadata(method = 341599269862142055L)
		private void init() {

			// Keeps up to 10 pages on each side of the current one attached. Pages within that
			// range, up to 21 in all, are not destroyed while swiping.
			setOffscreenPageLimit(10);

			setAdapter(new CustomViewPagerAdapter(this));

			setOverScrollMode(View.OVER_SCROLL_NEVER);

			// Multiplying by 0f always yields 0, so pages are laid out with no gap whatever the
			// screen density.
			final int margin = (int) (getResources().getDisplayMetrics().density * 0f);

			setPageMargin(margin);
		}

		/**
		 * Adds nothing to ViewPager's own scroll handling.
		 */
		@Override
		@MethodMetadata(method = -967365691892523456L)
		protected void onPageScrolled(final int position, final float positionOffset,
				final int positionOffsetPixels) {

			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@MethodMetadata(method = -2956767967693550976L)
		public void showContentView() {

			showContentView(0);
		}

		@MethodMetadata(method = -1242155369984908289L)
		public void showContentView(final int index) {

			setCurrentItem(index);
		}

		/**
		 * Shows the page holding the given view; does nothing if the view is not one of the pages.
		 */
		@MethodMetadata(method = 2782305670909345273L)
		public void showContentView(final View view) {

			// Pages are matched by reference, not equals, so the loop counts its way to the
			// matching position. For pages [a, b, c] and view c, index reaches 2 before
			// setCurrentItem.
			int index = 0;

			for (final View child : getPagerAdapter().getContentViews()) {

				if (view == child) {

					setCurrentItem(index);

					return;
				}

				index++;
			}
		}

		@MethodMetadata(method = -2645706578992123808L)
		public void setContentView(final View view) {

			setContentViews(view);
		}

		@MethodMetadata(method = -4875030145470287201L)
		public void setContentViews(final View... views) {

			// Arrays.asList wraps the array in a fixed-size list, so later writes to the array
			// show up in the pages. An empty call leaves the pager with zero pages.
			getPagerAdapter().setContentViews(Arrays.asList(views));
		}

		@MethodMetadata(method = -3419937010026720288L)
		public void setContentViews(final List<? extends View> contentViews) {

			getPagerAdapter().setContentViews(contentViews);
		}

		/**
		 * Returns the first page. This throws if an empty list was set.
		 */
		@MethodMetadata(method = 1665628667983316817L)
		public View getContentView() {

			return getPagerAdapter().getContentViews().get(0);
		}

		@MethodMetadata(method = -5206140675251507512L)
		public List<? extends View> getContentViews() {

			return getPagerAdapter().getContentViews();
		}

		/**
		 * The cast holds because init installs a CustomViewPagerAdapter and nothing shown replaces
		 * it.
		 */
		@MethodMetadata(method = -1043323667219689555L)
		private CustomViewPagerAdapter getPagerAdapter() {

			return (CustomViewPagerAdapter) getAdapter();
		}
	}

	public PagerActivityLayout(final Context context) {
		super(context);

		init();
	}

	public PagerActivityLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PagerActivityLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	@MethodMetadata(method = -771993617698997616L)
	private void init() {

		this.pager = new CustomViewPager(getContext());

		addView(this.pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Throws ClassCastException if the view's context is not a WearActivityBase activity;
	 * getDrawer relies on the same cast.
	 */
	public Keyboard getKeyboard() {

		final WearActivityBase activity = (WearActivityBase) getContext();

		return activity.getKeyboard();
	}

	public ActivityDrawer getDrawer() {

		final WearActivityBase activity = (WearActivityBase) getContext();

		return activity.getDrawer();
	}

	public void showContentView() {

		this.pager.showContentView(0);
	}

	public void showContentView(final int index) {

		this.pager.showContentView(index);
	}

	public void showContentView(final View view) {

		this.pager.showContentView(view);
	}

	public void setContentView(final View view) {

		this.pager.setContentViews(view);
	}

	public void setContentViews(final View... views) {

		this.pager.setContentViews(views);
	}

	public void setContentViews(final List<? extends View> contentViews) {

		this.pager.setContentViews(contentViews);
	}

	public View getContentView() {

		return this.pager.getContentView();
	}

	public List<? extends View> getContentViews() {

		return this.pager.getContentViews();
	}

	/**
	 * Only pages that themselves implement AmbientView are told. Other pages stay as they were
	 * across ambient changes.
	 */
	@Override
	public void onEnterAmbient(final Bundle ambientDetails) {

		for (final View view : this.pager.getContentViews()) {

			if (view instanceof AmbientView) {

				((AmbientView) view).onEnterAmbient(ambientDetails);
			}
		}
	}

	@Override
	public void onExitAmbient() {

		for (final View view : this.pager.getContentViews()) {

			if (view instanceof AmbientView) {

				((AmbientView) view).onExitAmbient();
			}
		}
	}

	@Override
	public void onUpdateAmbient() {

		for (final View view : this.pager.getContentViews()) {

			if (view instanceof AmbientView) {

				((AmbientView) view).onUpdateAmbient();
			}
		}
	}

	public void addOnPageChangeListener(final ViewPager.OnPageChangeListener onPageChangeListener) {

		this.pager.addOnPageChangeListener(onPageChangeListener);
	}

	public void removeOnPageChangeListener(final ViewPager.OnPageChangeListener onPageChangeListener) {

		this.pager.removeOnPageChangeListener(onPageChangeListener);
	}

	/**
	 * RT handles the result for this layout first. After that each SearchableListActivityLayout
	 * page gets the same request code, result code and intent, in list order.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		RT.onActivityResult(this, requestCode, resultCode, intent);

		for (final View view : this.pager.getContentViews()) {

			if (view instanceof SearchableListActivityLayout) {

				((SearchableListActivityLayout) view).onActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	/*
	 * Forwards the activity's destruction to the pages that need to release resources.
	 */
	public void onActivityDestroy() {

		// The two checks are separate ifs rather than else-if, so a page matching both types gets
		// both calls, the form call first.
		for (final View view : this.pager.getContentViews()) {

			if (view instanceof FormActivityLayout) {

				((FormActivityLayout) view).onActivityDestroy();
			}

			if (view instanceof SearchableListActivityLayout) {

				((SearchableListActivityLayout) view).onActivityDestroy();
			}
		}
	}
}
