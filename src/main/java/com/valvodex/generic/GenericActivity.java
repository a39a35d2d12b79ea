/*
 * Base activity of the screens. onResume runs the timed actions of the configuration manager, then
 * of the server info manager, then version enforcement, on every resume of any subclass. At most
 * one wait dialog is tracked: showWaitDialog replaces it and onDestroy dismisses it. onNowSolving
 * copies the playing volume and puzzle into the current ones before starting the puzzle screen.
 */
package com.valvodex.generic;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.view.View;

/**
 * Base of the screens: custom action bar, wait dialog, "Now solving" and up navigation. Its
 * onResume runs the timed actions of the configuration and server info managers.
 */
public class GenericActivity extends Activity {

	private ProgressDialog waitDialog;

	protected void setCustomActionBar(int layoutRes) {
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(layoutRes);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// The back button is optional in the custom layout; when present it triggers up
		// navigation.
		View back = actionBar.getCustomView().findViewById(R.id.backButton);
		if (back != null) {
			back.setOnClickListener(v -> navigateUpActivity());
		}
	}

	protected void showWaitDialog(int messageRes) {
		// An earlier dialog is dismissed first, so only one is ever tracked.
		hideWaitDialog();
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(messageRes));
		waitDialog.setIndeterminate(true);
		// Not cancelable, so only hideWaitDialog removes it.
		waitDialog.setCancelable(false);
		waitDialog.show();
	}

	protected void hideWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	protected boolean isShowingWaitDialog() {
		return waitDialog != null && waitDialog.isShowing();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GenConfigurationManager.getSharedManager().performTimedActions();
		GenServerInfoManager.getSharedManager().performTimedActions();
		GenConfigurationManager.getSharedManager().enforceVersion();
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog before destruction keeps its window from outliving the activity.
		hideWaitDialog();
		super.onDestroy();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// The bonus fragment reports to its host, also when the fragment manager restores it.
		if (fragment instanceof GenPuzzlesBonusListFragment && this instanceof GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener) {
			((GenPuzzlesBonusListFragment) fragment).setListener((GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener) this);
		}
	}

	protected void onNowSolving() {
		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		// Current ids are set to the playing ones before the puzzle screen starts, so the two
		// match when it opens.
		volumesManager.setCurrentVolumeId(volumesManager.getPlayingVolumeId());
		volumesManager.setCurrentPuzzleId(volumesManager.getPlayingPuzzleId());
		// getConcreteClass returns the family's registered subclass, or the base class when none
		// is registered.
		startActivity(new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class)));
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	protected void navigateUpActivity() {
		Intent upIntent = getParentActivityIntent();
		// With no parent declared, the screen just closes.
		if (upIntent == null) {
			finish();
		} else if (shouldUpRecreateTask(upIntent)) {
			TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
			finish();
		} else if (!navigateUpTo(upIntent)) {
			// The parent could not be reached: this screen simply closes.
			finish();
		}
	}
}
