/*
 * Drives a looping, auto-advancing banner on a RecycleViewPager. setup builds a LoopPagerAdapter
 * whose two extra edge pages let the pager wrap around, starts on the first real page, installs a
 * page-change listener that moves the pager off edge copies, wires item clicks, and posts a
 * self-repeating scroll task. getRealPosition maps an adapter position back to a real page index,
 * and both PageListener callbacks receive that mapped index.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class BannerController {
	/**
	 * Delay in milliseconds before the first auto-scroll step, between steps, and before
	 * re-checking after a recent touch.
	 */
	private static final int AUTO_SCROLL_INTERVAL = 10 * 1000;

	public interface PageListener {
		void onPageSettled(int index);
		void onItemSelected(int index);
	}
	
	public interface ViewProvider {
		View getView(int position);
	}
	
	private RecycleViewPager viewPager;
	private PageListener listener;
	/**
	 * Number of real pages given to setup; getPreviousIndex wraps results into 0 to pageCount - 1.
	 */
	private int pageCount;
	/**
	 * Kept in a field so the task can re-post itself by reference.
	 */
	private Runnable scrollTask;
	
	/**
	 * Holds the real pages plus a copy of the last page in front and a copy of
	 * the first page at the end, so that paging can loop around.
	 */
	public final class LoopPagerAdapter extends PagerAdapter {
		private List<View> views = new ArrayList<View>();
		@SuppressWarnings("unused")
		private int realCount;
		@SuppressWarnings("unused")
		private Context context;

		public LoopPagerAdapter(ViewProvider provider, int count, Context context) {
			this.realCount = count;
			this.context = context;
			if (count > 0) {
				for (int i = 0; i < count; i++)
					views.add(provider.getView(i));
			}

			// Copies are added only for two or more pages; with count 3, positions 0 to 4 hold
			// pages 2, 0, 1, 2, 0 and getCount returns 5.
			if (count >= 2) {
				views.add(0, provider.getView(count - 1));
				views.add(provider.getView(0));
			}
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	
	public final void setup(final Context context, final RecycleViewPager viewPager, final ViewProvider provider, final int count, final PageListener listener) {
		
		this.viewPager = viewPager;
		this.listener = listener;
		this.pageCount = count;
		
		LoopPagerAdapter adapter = new LoopPagerAdapter(provider, count, context);
		viewPager.setAdapter(adapter);

		// Position 0 holds the copy of the last page, so position 1 is the first real page; with
		// fewer than two pages there are no copies and position 0 is already right.
		if (count >= 2) {
			viewPager.setCurrentItem(1);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// Dragging clears the flag and settling sets it; only the idle state falls through
				// to the edge check and the settle callback.
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					settling = false;
					return;
				case ViewPager.SCROLL_STATE_SETTLING:
					settling = true;
					return;
				case ViewPager.SCROLL_STATE_IDLE:
					break;
				default:
					return;
				}

				// At idle with the flag clear, a pager resting on either edge position is moved to
				// the opposite edge position.
				if (viewPager.getCurrentItem() == viewPager.getAdapter()
						.getCount() - 1 && !settling)
					viewPager.setCurrentItem(0);
				else if (viewPager.getCurrentItem() == 0 && !settling)
					viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);

				if (listener != null) {
					listener.onPageSettled(getRealPosition());
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Nothing resets this at idle, so once a settle has happened it stays set until the
			// next drag.
			boolean settling = false;

			@Override
			public void onPageSelected(int index) {
				// A single page has no edge copies to leave.
				if (count <= 1) return;
				
				// Landing on an edge copy leads, 150 ms later, to a jump without animation to the
				// matching real page: position 0 (copy of the last page) goes to position count,
				// and position count + 1 (copy of the first page) goes to 1.
				if (index <= 0) {
					viewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							viewPager.setCurrentItem(count, false);						
						}
					}, 150);						
				} else if (index > count) {
					viewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							viewPager.setCurrentItem(1, false);						
						}
					}, 150);						
				}
			}
		});

		// Clicks are wired only when there is at least one page and a listener.
		if (count > 0 && this.listener != null) {
			viewPager.onItemClickListener = new RecycleViewPager.OnItemClickListener() {
				@Override
				public void onItemClick() {
					int position = getRealPosition();
					BannerController.this.listener.onItemSelected(position);				
				}
			};
		}

		// Unless a touch in the last 3000 ms defers it, each run advances one position and
		// re-posts only while the adapter has more than one page; with fewer, the task stops after
		// its first run.
		viewPager.postDelayed(scrollTask = new Runnable() {
			public void run() {
				// postpone auto-scrolling while the pager was touched recently
				if ((System.currentTimeMillis() - viewPager.lastTouchTime) < 3000) {
					// A deferred step is re-checked a full interval later, not 3 s after the
					// touch.
					viewPager.postDelayed(scrollTask, BannerController.AUTO_SCROLL_INTERVAL);
				} else {
					int index = viewPager.getCurrentItem();
					int pageCount = viewPager.getAdapter().getCount();
					if (pageCount > 1) {
						// From the last adapter position the pager jumps to 0 without animation;
						// otherwise it animates forward and onPageSelected handles any edge copy
						// it lands on.
						if (index + 1 >= pageCount) {
							viewPager.setCurrentItem(0,false);
						} else {
							viewPager.setCurrentItem(index + 1);
						}
						viewPager.postDelayed(scrollTask, BannerController.AUTO_SCROLL_INTERVAL);
					}
				}
			}
		}, AUTO_SCROLL_INTERVAL);
	}

	/**
	 * Subtracts the leading copy and wraps into range. With pageCount 3: 1 gives 0, 3 gives 2, 0
	 * gives -1 which wraps to 2, and 4 gives 3 which wraps to 0.
	 */
	private int getPreviousIndex(int index) {
		int prevIndex = index - 1;
		if (prevIndex < 0)
			prevIndex = pageCount - 1;
		if (prevIndex >= pageCount)
			prevIndex = 0;
		return prevIndex;
	}

	/**
	 * Needs setup to have run first, since it reads viewPager and pageCount.
	 */
	public final int getRealPosition() {
		int index = viewPager.getCurrentItem();
		return getPreviousIndex(index);
	}
}
