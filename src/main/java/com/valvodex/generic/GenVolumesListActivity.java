/*
 * Shows the library of puzzle volumes and routes the user's actions on them. In a single-pane
 * layout, opening a volume or its info starts a separate activity; in a two-pane layout (detected
 * by the presence of fragment_side) the puzzle list or the volume info fragment is placed in the
 * side container instead. Download, purchase and synchronize requests record waitingVolumeId, and
 * download and synchronize also show a wait dialog. Notification observers then compare each
 * reported productId with that id to close the dialog, show an error or open the volume. Most
 * observers are registered in onStart and removed in onStop, along with a handler that refreshes
 * the weekly bonus badge once a minute.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TaskStackBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

public class GenVolumesListActivity extends GenericActivity implements GenVolumesListFragment.VolumesListFragmentListener, GenPuzzlesListFragment.PuzzlesListFragmentListener, GenVolumeInfoFragment.VolumeInfoFragmentListener, GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener {

	/**
	 * Separates the sort screen's result from purchase results in onActivityResult; any other
	 * request code is handed to the purchase manager.
	 */
	private final static int SORT_REQUEST_CODE = 1;

	/**
	 * Set by the first Back press and cleared 1500 ms later; a second press inside that window
	 * really exits.
	 */
	private boolean doubleBackToExitPressedOnce;

	/**
	 * True in the two-pane layout; it decides whether volume content opens as a new activity or as
	 * a side fragment.
	 */
	private boolean multipane;
	/**
	 * Id of the volume with a pending download, purchase or sync; observers act only on
	 * notifications whose productId equals it. Download completion or failure and the end of a
	 * metadata update reset it to null.
	 */
	private String waitingVolumeId;
    /**
     * Created in onStart and cancelled in onStop, so the badge is only refreshed while the
     * activity is started.
     */
    private Handler bonusTimeHandler;
    private Runnable bonusTimeRunnable;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volumes_list);
		setCustomActionBar(R.layout.activity_volumes_list_action_bar);

		this.multipane = findViewById(R.id.fragment_side) != null;

        if (findViewById(R.id.fragment_main) != null) {
            // On recreation the fragment manager restores the existing list fragment, so adding
            // another would duplicate it; this return also skips the two-pane setup and the
            // first-run check.
            if (savedInstanceState != null) {
                return;
            }
            GenVolumesListFragment mainFragment = new GenVolumesListFragment();
			Bundle extras = getIntent().getExtras();
			if (extras == null) extras = new Bundle();
			// The intent extras are reused as arguments; needCheckState is true only in two-pane
			// mode.
			extras.putBoolean("needCheckState", multipane);
            mainFragment.setArguments(extras);
            getFragmentManager().beginTransaction().add(R.id.fragment_main, mainFragment, "volumesListFragment").commit();
        }

		if (multipane) {
			if (savedInstanceState != null) return;
			// Side pane starts with the puzzles of the current volume.
			showVolumePuzzles(GenVolumesManager.getSharedManager().getCurrentVolumeId());
			Configuration config = getResources().getConfiguration();
			// Applies the orientation-dependent pane weights at startup, since
			// onConfigurationChanged is not called for the initial configuration.
			this.onConfigurationChanged(config);
		}

		// A missing or false AppWasRun flag in the family-named preferences marks a first run.
		boolean firstRun = !getSharedPreferences(GenAppUtils.getFamilyName(), MODE_PRIVATE).getBoolean("AppWasRun", false);
		if (firstRun) {
			// The welcome dialog is delayed one second after creation.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					firstTimeActions();
				}

			}, 1000);
		}
	}

	/**
	 * Shows the welcome dialog and sets AppWasRun right after showing it, whichever button is
	 * pressed, so later launches skip it.
	 */
	protected void firstTimeActions() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = String.format(getResources().getString(R.string.GenWelcomeAlertTitleFmt), GenAppUtils.getLocalizedFamilyName());
		builder.setTitle(title).setMessage(R.string.GenWelcomeAlertMessage).setCancelable(false)
			.setNegativeButton(R.string.GenButtonTitleCancel, null)
			.setPositiveButton(R.string.GenButtonTitleSeeRules, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					onHelpSelected();
				}
			});
		builder.create().show();

		SharedPreferences.Editor defaults = getSharedPreferences(GenAppUtils.getFamilyName(), MODE_PRIVATE).edit();
		defaults.putBoolean("AppWasRun", true);
		defaults.apply();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (multipane) {
			// Example: landscape gives main 42 and side 58; portrait gives 50 and 50, as the side
			// weight is 100 minus the main weight.
			float fragmentMainRatio = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 42.0f : 50f;

			// Update fragment main weight
			FrameLayout fragmentMain = this.findViewById(R.id.fragment_main);
			// Copying the existing params keeps width and height; only the weight changes.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(fragmentMain.getLayoutParams());
			layoutParams.weight = fragmentMainRatio;
			fragmentMain.setLayoutParams(layoutParams);

			// Update fragment side weight
			FrameLayout fragmentSide = this.findViewById(R.id.fragment_side);
			layoutParams = new LinearLayout.LayoutParams(fragmentSide.getLayoutParams());
			layoutParams.weight = 100.0f - fragmentMainRatio;
			fragmentSide.setLayoutParams(layoutParams);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {

		// Each observer added here is removed in onStop.
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onRefreshFailure);
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, onRefreshSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
		// Notifications posted while stopped were missed, so "Now solving" is rebuilt here.
		invalidateOptionsMenu();

		bonusTimeHandler = new Handler();
		bonusTimeRunnable = new Runnable() {
			@Override
			public void run() {
				refreshWeeklyBonusBadge();
				// Reposts itself every 60000 ms until onStop removes the callback.
				bonusTimeHandler.postDelayed(this, 60000);
			}
		};
		bonusTimeHandler.post(bonusTimeRunnable);

		super.onStart();
	}

	@Override
	protected void onStop() {

		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
		GenNotificationCenter.getSharedCenter().removeObserver(onRefreshFailure);
		GenNotificationCenter.getSharedCenter().removeObserver(onRefreshSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);

		bonusTimeHandler.removeCallbacks(bonusTimeRunnable);

		super.onStop();
	}

    private void refreshWeeklyBonusBadge() {
        GenVolumesManager.Volume bonusVolume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
        long serverTimeOffset = GenServerInfoManager.getSharedManager().getTimeOffset();
        // Milliseconds left until the bonus volume's next update, corrected by the server offset.
        // Example: next update 10,000,000, offset 5,000, now 10,004,000 gives 1,000, so the badge
        // stays hidden; at 0 or below it shows. With no bonus volume, Long.MIN_VALUE makes it
        // visible.
        long timeRemained = (bonusVolume == null) ? Long.MIN_VALUE : bonusVolume.getNextUpdateDate().getTime() + serverTimeOffset - System.currentTimeMillis();
        View weeklyBonusBadge = getActionBar().getCustomView().findViewById(R.id.weeklyBonusBadge);
        weeklyBonusBadge.setVisibility(timeRemained <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

	/**
	 * Makes the bonus volume current, clears the list selection and shows its puzzles.
	 */
	public void onWeeklyBonusPressed(View view) {
		String bonusVolumeId = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
		GenVolumesManager.getSharedManager().setCurrentVolumeId(bonusVolumeId);
		GenVolumesListFragment mainFragment = getMainFragment();
		if (mainFragment != null) {
			mainFragment.removeSelectedVolume();
		}
		showVolumePuzzles(bonusVolumeId);
	}

	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, R.string.GenToastClickBackToExit, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 1500);
		}
	}

	@Override
	protected void navigateUpActivity() {
		// Without a parent intent the activity just finishes.
		Intent upIntent = getParentActivityIntent();
        if (upIntent == null) {
            finish();
        } else super.navigateUpActivity();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.default_menu, menu);

		// Disable now solving button if no now solving puzzle selected
		GenVolumesManager.Puzzle playingPuzzle = GenVolumesManager.getSharedManager().getPlayingPuzzle();
		// With nothing being played, the Now solving item is disabled and its title emptied.
		if (playingPuzzle == null) {
			MenuItem nowsolving = menu.findItem(R.id.actionbutton_nowsolving);
			nowsolving.setEnabled(false);
			nowsolving.setTitle("");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.actionbutton_nowsolving) {
			onNowSolving();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
    protected void onNowSolving() {

		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		// Copies the playing volume and puzzle into the current ones so the puzzle activity opens
		// them.
		volumesManager.setCurrentVolumeId(volumesManager.getPlayingVolumeId());
		volumesManager.setCurrentPuzzleId(volumesManager.getPlayingPuzzleId());

		Class<?> activityClass =  GenericApplication.getConcreteClass(GenPuzzleActivity.class);
        Intent i = new Intent(this, activityClass);
		// In two-pane mode the list row is highlighted and the puzzle activity started directly;
		// in single-pane mode the declared parent chain is stacked first, so Back goes through the
		// parent screens.
		if (multipane) {
			getMainFragment().setSelectedVolume(GenVolumesManager.getSharedManager().getPlayingVolumeId());

			startActivity(i);
		} else {
			TaskStackBuilder.create(this).addNextIntentWithParentStack(i).startActivities();
		}
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

	@Override
	public void onSortSelected() {

        Intent i = new Intent(this, GenVolumesSortActivity.class);
		startActivityForResult(i, SORT_REQUEST_CODE);
		overridePendingTransition(0, 0);
	}

	@Override
    public void onHelpSelected() {

		Class<?> activityClass =  GenericApplication.getConcreteClass(GenHelpActivity.class);
        Intent i = new Intent(this, activityClass);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    @Override
    public void onSettingsSelected() {

		Class<?> activityClass =  GenericApplication.getConcreteClass(GenSettingsActivity.class);
        Intent i = new Intent(this, activityClass);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
    }

    @Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

		// On OK the chosen key is stored on the family and the list reloaded; a cancelled sort
		// changes nothing.
		if (requestCode == SORT_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String sortKey = data.getStringExtra("key");
				GenVolumesManager.getSharedManager().getFamily().setLibrarySortKey(sortKey);
				GenVolumesListFragment mainFragment = getMainFragment();
				if (mainFragment != null) {
					mainFragment.reloadVolumesTable();
				}
			}
		} else {
			// Every non-sort result goes to the purchase manager to finish a payment.
			GenInAppPurchaseManager.getSharedManager().processProductPayment(requestCode, resultCode, data);
		}
	}

	@Override
	public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {

		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		GenVolumesManager.Volume selectedVolume = volumesManager.getFamily().getVolumeWithId(volumeId);

		switch (action) {
			case Open:
				// An unknown id hides whatever fragment is in the side view.
				if (selectedVolume == null) {
					hideSideFragment();
				} else if (selectedVolume.getIsMissing() || (!selectedVolume.getIsPurchased() && !selectedVolume.getIsFree()) || selectedVolume.getIsArchived()) {
					showVolumeInfo(volumeId);
				} else {
					showVolumePuzzles(volumeId);
				}
				break;
			case Info:
				showVolumeInfo(volumeId);
				break;
			case Download:
				downloadVolume(volumeId);
				break;
			case Purchase:
				purchaseVolume(volumeId);
				break;
			case Syncronize:
				synchronizeVolume(volumeId);
				break;
			case Reset:
				resetVolume(volumeId);
				break;
			case Hide:
				hideVolume(volumeId);
				break;
            case Unhide:
                unhideVolume(volumeId);
                break;
			default:
				break;
		}

		// After any action, if an archived volume was the playing one, playing state is cleared
		// and the menu rebuilt so Now solving is disabled.
		if (selectedVolume != null && selectedVolume.getIsArchived()) {
			if (volumesManager.getPlayingVolume() == selectedVolume) {
				volumesManager.setPlayingVolumeId(null);
				volumesManager.setPlayingPuzzleId(null);
				invalidateOptionsMenu();
			}
		}
	}

	private void hideSideFragment() {

		// The fragment is hidden, not removed, so showVolumePuzzles can find it by tag and show it
		// again.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_side_view);
		if (fragment != null) {
			getFragmentManager().beginTransaction().hide(fragment).commit();
		}
	}

	private void showVolumePuzzles(String volumeId) {

		if (!multipane) {
			Intent i = new Intent(this, GenPuzzlesListActivity.class);
			i.putExtra("selectedVolumeId", volumeId);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		} else {
			Fragment newFragment = null;
			String fragmentName = "";

			// The bonus volume uses its own fragment class and tag.
			boolean isBonusVolume = volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
			if (isBonusVolume) {
				fragmentName = "puzzlesListBonusFragment";
			} else {
				fragmentName = "puzzlesListFragment";
			}

			Fragment oldFragment = getFragmentManager().findFragmentByTag(fragmentName);
			// An existing fragment is reused: its arguments get the new id, it reloads, scrolls to
			// the top and is shown again, since it may have been hidden.
			if (oldFragment != null)  {
				oldFragment.getArguments().putString("selectedVolumeId", volumeId);
				if (isBonusVolume) {
					((GenPuzzlesBonusListFragment)oldFragment).reloadPuzzleTable();
				} else {
					((GenPuzzlesListFragment)oldFragment).reloadPuzzleTable();
				}
				ListView listView = oldFragment.getView().findViewById(R.id.listview);
				listView.setSelectionFromTop(0, 0);
				getFragmentManager().beginTransaction().show(oldFragment).commit();
			}
			else {

				if (isBonusVolume) {
					newFragment = new GenPuzzlesBonusListFragment();
				} else {
					// The concrete puzzles-list subclass comes from the application's factory.
					newFragment = (GenPuzzlesListFragment) GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
				}

				Bundle extras = getIntent().getExtras();
				if (extras == null) extras = new Bundle();
				// The side-pane puzzle list is created without action buttons.
				extras.putBoolean("needActionButtons", false);
				extras.putString("selectedVolumeId", volumeId);

				newFragment.setArguments(extras);
				// Put the fragment into the side view container
				getFragmentManager().beginTransaction().replace(R.id.fragment_side_view, newFragment, fragmentName).commit();
			}
		}
	}

	private void showVolumeInfo(String volumeId) {

		if (!multipane) {
			Intent i = new Intent(this, GenVolumeInfoActivity.class);
			i.putExtra("selectedVolumeId", volumeId);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		} else {
			// The info fragment is created anew each time and replaces the side content.
			GenVolumeInfoFragment newFragment = new GenVolumeInfoFragment();

			Bundle extras = getIntent().getExtras();
			if (extras == null) extras = new Bundle();
			extras.putString("selectedVolumeId", volumeId);
			newFragment.setArguments(extras);
			// Put the fragment into the side view container
			getFragmentManager().beginTransaction().replace(R.id.fragment_side_view, newFragment, "volumeInfoFragment").commit();
		}
	}

	private void downloadVolume(String volumeId) {

		// Ignored while a wait dialog is showing, so only one tracked operation runs at a time.
		if (!isShowingWaitDialog()) {
			showWaitDialog(R.string.GenActivityMessageDownloading);
			waitingVolumeId = volumeId;
			// The bonus volume uses its own download call.
			if (volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
				GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(this);
			} else {
				// In two-pane mode, if the downloading volume is the one selected in the list, the
				// side pane shows its info during the download.
				String fragmentSelectedVolumeId = getMainFragment().getSelectedVolumeId();
				if (multipane && volumeId.equals(fragmentSelectedVolumeId)) {
					showVolumeInfo(volumeId);
				}
				GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
			}
		}
	}

	private void synchronizeVolume(String volumeId) {

		if (!isShowingWaitDialog()) {
			showWaitDialog(R.string.GenActivityMessagePleaseWait);
			waitingVolumeId = volumeId;
			// These observers are added only for a sync and removed in onVolumeMetadataUpdate once
			// it ends.
			GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
			GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
			GenInAppPurchaseManager.getSharedManager().synchronizeProduct(volumeId);
		}
	}

	private void resetVolume(String volumeId) {

		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		// Clears every puzzle, recomputes progress and posts systemVolumesUpdated, which reloads
		// the list and rebuilds the menu through onVolumesUpdated.
		for (GenVolumesManager.Puzzle puzzle : volume.getPuzzles()) {
			puzzle.clear();
		}
		volume.calculateProgress();
		GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
	}

	private void purchaseVolume(String volumeId) {

		if (!isShowingWaitDialog()) {
			// No wait dialog yet; onVolumePurchaseSuccess shows one once this id is reported
			// purchased.
			waitingVolumeId = volumeId;
			GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
		}
	}

	private void hideVolume(String volumeId) {

		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		// Both the family state and the fragment's list are updated.
		volumesManager.getFamily().hideVolume(volume.getVolumeId());
		GenVolumesListFragment mainFragment = getMainFragment();
		if (mainFragment != null) {
			mainFragment.hideVolume(volumeId);
		}
	}

    private void unhideVolume(String volumeId) {

        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
        volumesManager.getFamily().unhideVolume(volume.getVolumeId());
        GenVolumesListFragment mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.unhideVolume(volumeId);
        }
    }

	@Override
	public void onPuzzlesUpdateSelected(String volumeId) {
		downloadVolume(volumeId);
	}

    @Override
    public void onPuzzleSelected(String puzzleId) {

		GenVolumesManager.Puzzle playingPuzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();
        // The puzzle activity opens only if the chosen puzzle is the current puzzle; otherwise
        // nothing happens.
        if (playingPuzzle != null && playingPuzzle.getPuzzleId().equals(puzzleId)) {
            Class<?> activityClass =  GenericApplication.getConcreteClass(GenPuzzleActivity.class);
            Intent i = new Intent(this, activityClass);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

	@Override
	public void onRefreshSelected() {
		// The outcome arrives through onRefreshSuccess or onRefreshFailure, which close this
		// dialog.
		showWaitDialog(R.string.GenActivityMessageUpdatingLibrary);
		GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(false);
	}

	private GenNotificationCenter.Observer onRefreshFailure = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {

			// Acts only while a wait dialog is open; a notification with a cancelled entry closes
			// it without an error alert.
			if (isShowingWaitDialog()) {
				boolean cancelled = (notification.getUserInfo().get("cancelled") != null);
				if (!cancelled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(GenVolumesListActivity.this);
					builder.setTitle(R.string.GenErrorAlertTitle).setMessage((String)notification.getUserInfo().get("error")).setCancelable(false)
							.setPositiveButton(R.string.GenButtonTitleOk, null);
					builder.create().show();
				}
				hideWaitDialog();
			}
		}
	};

	private GenNotificationCenter.Observer onRefreshSuccess = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {

			GenVolumesListFragment mainFragment = getMainFragment();
			if (mainFragment == null) return;

			// A refresh started here reloads the whole table and closes the dialog; otherwise only
			// the header is reloaded.
			if (isShowingWaitDialog()) {
				mainFragment.reloadVolumesTable();
				hideWaitDialog();
			} else {
				mainFragment.reloadVolumesHeader();
			}
		}
	};

	private GenNotificationCenter.Observer onVolumePurchaseSuccess = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {

			String productId = (String)notification.getUserInfo().get("productId");
			// After the tracked purchase succeeds, a wait dialog covers the download that follows.
			if (!isShowingWaitDialog() && productId.equals(waitingVolumeId)) {
				showWaitDialog(R.string.GenActivityMessagePleaseWait);
			}
		}
	};

	private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {

			String productId = (String) notification.getUserInfo().get("productId");
			// For the tracked volume: open its puzzles, then run onRefreshSuccess while the dialog
			// is still showing so the full table reloads, then clear the id.
			if (productId.equals(waitingVolumeId) && isShowingWaitDialog()) {
				showVolumePuzzles(productId);
				onRefreshSuccess.onNotification(notification);
				hideWaitDialog();
                waitingVolumeId = null;
			}
            // Run for every download, since the bonus volume's update date may have changed.
            refreshWeeklyBonusBadge();
		}
	};

	private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {

			String productId = (String) notification.getUserInfo().get("productId");
			// The wait dialog is closed only for the tracked volume; a cancelled download closes
			// it without an alert.
			if (productId.equals(waitingVolumeId) && isShowingWaitDialog()) {

				boolean cancelled = (notification.getUserInfo().get("cancelled") != null);
				if (!cancelled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(GenVolumesListActivity.this);
					builder.setTitle(R.string.GenErrorAlertTitle).setMessage((String)notification.getUserInfo().get("error")).setCancelable(false)
							.setPositiveButton(R.string.GenButtonTitleOk, null);
					builder.create().show();
				}
				hideWaitDialog();
                waitingVolumeId = null;
			}
		}
	};

	private GenNotificationCenter.Observer onVolumesUpdated = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {
			GenVolumesListFragment mainFragment = getMainFragment();
			if (mainFragment != null) {
				mainFragment.reloadVolumesTable();
			}
			// Rebuilding the menu keeps Now solving in step with the playing puzzle.
			invalidateOptionsMenu();
		}
	};

	private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification notification) {

			String productId = (String)notification.getUserInfo().get("productId");
			if (isShowingWaitDialog() && productId.equals(waitingVolumeId)) {
				// While metadata for this product is still downloading, the dialog stays open and
				// a later notification decides.
				if (!GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(productId)) {

					hideWaitDialog();
					waitingVolumeId = null;
					if (notification.getName().equals("systemProductUpdateFailure")) {

						AlertDialog.Builder builder = new AlertDialog.Builder(GenVolumesListActivity.this);
						builder.setTitle(R.string.GenErrorAlertTitle).setMessage(R.string.GenVolumeDataRefreshErrorMessage).setCancelable(false)
								.setPositiveButton(R.string.GenButtonTitleOk, null);
						builder.create().show();
					}
					// Both registrations are removed so later syncs start fresh and this observer
					// does not fire again.
					GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate, "systemProductUpdateSuccess", null);
					GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate, "systemProductUpdateFailure", null);
				}
			}
		}
	};

	private GenVolumesListFragment getMainFragment() {
		// Null when no list fragment with that tag exists, so callers check for null.
		return (GenVolumesListFragment)getFragmentManager().findFragmentByTag("volumesListFragment");
	}

}
