package com.brabedor.droid.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

/** ActionBar-табы + родной свайп. Переключение страниц и кликом, и свайпом — в обе стороны. */
public final class TabPager implements ActionBar.TabListener, SwipePager.Listener {
	/** Уведомление при переключении табов. */
	public interface Listener { void onPageShown(int position); }

	final ActionBar bar;
	final SwipePager pager;
	final Listener listener;

	public TabPager(ActionBar bar, SwipePager pager, Listener listener) {
		this.bar = bar;
		this.pager = pager;
		this.listener = listener;
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		pager.setListener(this);
	}

	/** Добавить страницу с заголовком {@code titleRes} и готовой вьюхой {@code page}. */
	public void add(int titleRes, View page) {
		// Pages and tabs are added in the same order, so their indices match.
		pager.addView(page, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		bar.addTab(bar.newTab().setText(titleRes).setTabListener(this));
	}

	/** Показать вкладку {@code position} без анимации. */
	public void select(int position) {
		pager.setCurrentItem(position, false);
		// The pager's listener syncs the tab only when the page changes. This also covers an
		// unchanged page with a different tab.
		if (bar.getSelectedNavigationIndex() != position) bar.setSelectedNavigationItem(position);
	}

	/** Текущая страница. */
	public int current() { return pager.getCurrentItem(); }

	/** Выбор табом → скролл пейджера. */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int p = tab.getPosition();
		// This guard stops the loop. A swipe sets current before notifying, so the tab change it
		// causes does not start a second scroll.
		if (pager.getCurrentItem() != p) pager.setCurrentItem(p, true);
		// This is called on every tab selection, including ones caused by a swipe.
		if (listener != null) listener.onPageShown(p);
	}

	/** Свайп пейджером → синхронизация таба. */
	@Override
	public void onPageSelected(int position) {
		if (bar.getSelectedNavigationIndex() != position) bar.setSelectedNavigationItem(position);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
