/*
 * Links a TabLayout to a ViewPager of fragments, with one page for each tab registered through
 * addTab under a string tag. Tabs are held in two places, an insertion-ordered map by tag and a
 * list by position, and addTab appends to both, so a tag's list index is its page position.
 * getItem creates fragments lazily, and instantiateItem then replaces each with the instance the
 * pager actually shows. The custom page listener keeps the tab indicator in step with swipes, but
 * only after reattachPageListener has attached it.
 */
package com.belrito.android.common.adapters;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
	/**
	 * Key order follows the order of addTab calls; getCount and getItemId depend on that order.
	 */
	private final Map<String, TabInfo>	tabInfoByTag	= new LinkedHashMap<String, TabInfo>();

	/**
	 * Holds the same TabInfo objects as the map, ordered by position, so indexOf on an entry gives
	 * that tab's page.
	 */
	private final ArrayList<TabInfo>	tabInfos		= new ArrayList<TabInfo>();

	private final android.support.v4.app.FragmentActivity activity;

	private final TabLayout tabLayout;

	private final ViewPager         pager;

	private final TabPageChangeListener pageListener;

	private static final class TabInfo
	{
		private final Class<?>	 fragmentClass;

		/**
		 * Stays null until getItem or instantiateItem fills it.
		 */
		private Fragment fragment = null;

		private TabInfo(final Class<?> _class)
		{
			fragmentClass = _class;
		}
	}

	public TabPagerAdapter(final android.support.v4.app.FragmentActivity activity, final TabLayout tabLayout,
		final ViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.tabLayout = tabLayout;
		this.pager = pager;
		// The adapter registers itself with the pager right away, while it still has no tabs.
		this.pager.setAdapter(this);
		// The listener is created here but is not attached to the pager until reattachPageListener
		// runs.
		this.pageListener = new TabPageChangeListener(tabLayout);
	}

    public final TabLayout.Tab getTabByTag(String tag)
    {
        final int tabsCount = tabLayout.getTabCount();
        // Scans the TabLayout's own tabs and matches them by the tag set on each Tab, not through
        // this adapter's map; null means no tab matched.
        for (int i = 0; i < tabsCount; i++)
        {
            if (this.tabLayout.getTabAt(i).getTag().equals(tag))
            {
                return this.tabLayout.getTabAt(i);
            }
        }
        return null;
    }

	public final Fragment getFragment(final String tag)
	{
		TabInfo info = tabInfoByTag.get(tag);
		// An unknown tag gives null, and indexOf(null) returns -1, so null is returned without
		// creating a fragment.
		final int idx = tabInfos.indexOf(info);
		if (idx == -1)
		{
			return null;
		}
		return getItem(idx);
	}

	/**
	 * Selects tab with the given tag if it is not selected already
	 */
	public final void switchToTab(final String tag)
	{
		TabInfo info = tabInfoByTag.get(tag);
		if (info != null)
		{
			final int idx = tabInfos.indexOf(info);
			// The tab is selected and the indicator snapped to position idx with offset 0,
			// skipping both when that tab is already selected.
			if (tabLayout.getSelectedTabPosition() != idx)
			{
		        this.tabLayout.getTabAt(idx).select();
				this.tabLayout.setScrollPosition(idx, 0.0f, true);
			}
		}
	}

	public final void setCurrentPage(final int page)
	{
		// The current item is left alone when it already matches, so no page change is fired.
		if (pager.getCurrentItem() != page)
		{
			pager.setCurrentItem(page);
		}
	}

	/** Each tab keeps its own fragment name in the pager, whatever its position after a rebuild. */
	@Override
	public long getItemId(final int position)
	{
		// For tags added in the order "a" then "chat", position 1 returns "chat".hashCode(). The
		// key list is rebuilt on every call.
		return new ArrayList<String>(tabInfoByTag.keySet()).get(position).hashCode();
	}

	/**
	 * The pager hands back the fragment it kept for this tab from an earlier adapter; that one is
	 * the tab's fragment from then on.
	 */
	@Override
	public Object instantiateItem(final android.view.ViewGroup container, final int position)
	{
		Fragment shown = (Fragment) super.instantiateItem(container, position);
		// Caching the shown instance makes getFragment return the attached fragment rather than a
		// separate unattached one.
		tabInfos.get(position).fragment = shown;
		return shown;
	}

	public final Map<String, TabInfo> getTabInfoMap()
	{
		return tabInfoByTag;
	}

	public final void addTab(final String tag, final Class<?> fragmentClass)
	{
		TabInfo tabInfo = new TabInfo(fragmentClass);
		tabInfoByTag.put(tag, tabInfo);
		tabInfos.add(tabInfo);
		// Notifying after each addition lets the pager pick up the new page count.
		this.notifyDataSetChanged();
	}

	public final void removePageListener()
	{
		pager.removeOnPageChangeListener(this.pageListener);
	}

	public final void reattachPageListener()
	{
		// Removing first means repeated calls never register the listener twice.
		this.removePageListener();
		pager.addOnPageChangeListener(this.pageListener);
	}

	/**
	 * Tab layout page listener that, when a page gets selected while the pager
	 * is still scrolling, first moves the tab indicator to the last scroll position.
	 */
	private final class TabPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener
	{
		private TabLayout   tabLayout;

		/**
		 * Records the last scroll position, offset and state reported by the pager, for use in
		 * onPageSelected.
		 */
		private int         position;

		private float       positionOffset;

		private int         scrollState;

		public TabPageChangeListener(final TabLayout tabLayout)
		{
			super(tabLayout);
			this.tabLayout = tabLayout;
		}

		@Override
		public final void onPageScrollStateChanged(final int state)
		{
			super.onPageScrollStateChanged(state);
			this.scrollState = state;
		}

		@Override
		public final void onPageScrolled(final int position, final float positionOffset,
				final int positionOffsetPixels)
		{
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			this.position = position;
			this.positionOffset = positionOffset;
		}

		@Override
		public final void onPageSelected(final int position)
		{
			// While the pager is dragging or settling, the indicator is first placed at the last
			// recorded scroll point before the superclass handles the selection; when the pager is
			// idle, the superclass handles it alone.
			if (this.scrollState != ViewPager.SCROLL_STATE_IDLE)
			{
				this.tabLayout.setScrollPosition(this.position, this.positionOffset, true);
			}
			super.onPageSelected(position);
		}
	}

	@Override
	public final int getCount()
	{
		return tabInfoByTag.size();
	}

	@Override
	public final Fragment getItem(final int position)
	{
		TabInfo info = tabInfos.get(position);
		if (info.fragment == null)
		{
			// The fragment is created by class name with Fragment.instantiate, which requires the
			// class to have a public no-argument constructor.
			info.fragment = Fragment.instantiate(activity, info.fragmentClass.getName());
		}
		return info.fragment;
	}

	public final void selectTab(final String tag)
	{
		TabInfo info = tabInfoByTag.get(tag);
		if (info != null)
		{
			// Unlike switchToTab, this selects and scrolls even when the tab is already selected.
			final int idx = tabInfos.indexOf(info);
	        this.tabLayout.getTabAt(idx).select();
			this.tabLayout.setScrollPosition(idx, 0.0f, true);
		}
	}
}
