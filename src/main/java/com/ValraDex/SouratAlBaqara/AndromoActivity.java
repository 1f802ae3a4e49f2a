/*
 * Base for the app's screens: onCreate calls the subclass's setContentView and then shows or hides
 * the support action bar according to isToolbarEnabled. onPostCreate then passes -1 colours to
 * onToolbarSwatchReady. Subclasses answer the abstract questions about title, type, parents and
 * toolbar. ParentChecker reads getParentClassNamesArray to decide whether a parent can be reached.
 * onDelayedAdLoad and the options-menu hook do nothing here, so subclasses extend them.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets up the screen's content view and its action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent screen can be reached.
	 */
	public static class ParentChecker {

		public ParentChecker() {
		}

		/**
		 * A parent is reachable when the screen names one. The app has one style, so the style
		 * name does not change the answer.
		 */
		public boolean isReachable(Activity activity, String style) {
			// Only AndromoActivity subclasses can name parents, so any other activity counts as
			// having none, as does an array of length 0.
			return activity instanceof AndromoActivity
				&& ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content is set before the action bar is fetched, so subclasses such as Audio61825
		// can look up their views as soon as super.onCreate returns.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		// A theme without an action bar gives null, and then isToolbarEnabled is never asked.
		if (actionBar != null) {
			if (isToolbarEnabled())
				actionBar.show();
			else
				actionBar.hide();
		}
	}

	/**
	 * The screen's onCreate has run (its views exist): the toolbar colours are ready. The theme's
	 * toolbar gives no swatch, so both colours are -1.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Set the title shown in the action bar.
	 */
	protected void setToolbarTitle(int resId) {
		// The activity title is set as well, so getTitle returns the same text that the bar shows.
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
	}

	/**
	 * Finish the options menu the screen has inflated.
	 *
	 * @return true, so that the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		// addItems is not read here, and the base adds no items of its own.
		return true;
	}

	/**
	 * Called when ads have loaded after the screen was created. There is no ad service here.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called after the screen's onCreate with the toolbar's background and title colours, -1 when
	 * there is none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	}

	/**
	 * Set the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Public because ParentChecker reads it through an Activity reference; a length of 0 means the
	 * screen has no parent.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
