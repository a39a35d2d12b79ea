package com.valvodex.generic;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the puzzles of the current volume, hosting either the bonus or the classic puzzles
 * fragment. Download results are handled only between onStart and onStop, and only while the wait
 * dialog is showing.
 */
public class GenPuzzlesListActivity extends GenericActivity implements
        GenPuzzlesListFragment.PuzzlesListFragmentListener,
        GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzles_list);
        setCustomActionBar(R.layout.activity_puzzles_list_action_bar);

        // apply parameters
        
        Bundle extras = getIntent().getExtras();
        // An empty bundle stands in for missing extras because the same bundle is reused below as
        // the fragment arguments.
        if (extras == null)
        	extras = new Bundle();
        String volumeId = extras.getString("selectedVolumeId");
        if (volumeId != null)
            GenVolumesManager.getSharedManager().setCurrentVolumeId(volumeId);
        
        // use the weekly bonus title image for the bonus volume
        
        String vid = GenVolumesManager.getSharedManager().getCurrentVolumeId();
        // getCurrentVolumeId() must not be null here, since equals() is called on it.
        String bid = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
        if (vid.equals(bid)) {
            View actionBar = getActionBar().getCustomView();
            ImageView iv = actionBar.findViewById(R.id.titleImage);
            iv.setImageResource(R.drawable.title_weeklybonus);
        }

        // update back badge
        
        int more = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        TextView backBadge = getActionBar().getCustomView().findViewById(R.id.backBadge);
        // The badge shows the count of more volumes. It is hidden at zero, and INVISIBLE keeps its
        // space in the action bar.
        backBadge.setText(String.format("%d", more));
        backBadge.setVisibility(more > 0 ? View.VISIBLE : View.INVISIBLE);

		// check that the layout has a fragment container
		if (findViewById(R.id.fragment_main) != null) {
			// do not add fragment if it was restored after rotation or other
			// reconfiguration
			if (savedInstanceState == null) {
				// create either classic or bonus puzzles fragment
				Fragment fragment;
				String fragmentTag;
				// The current volume is read again because the extras above may have just changed
				// it. This choice must agree with the tag lookups in onVolumeDownloadSuccess.
				if (GenVolumesManager.getSharedManager().getCurrentVolumeId()
						.equals(
								GenVolumesManager.getSharedManager()
										.getFamily().getBonusVolumeId())) {
					// This tag and "puzzlesListFragment" are looked up again in
					// onVolumeDownloadSuccess, so any change must be made in both places.
					fragmentTag = "puzzlesListBonusFragment";
					fragment = new GenPuzzlesBonusListFragment();
				} else {
					fragmentTag = "puzzlesListFragment";
					// The cast assumes createConcreteObject returns a GenPuzzlesListFragment or a
					// subclass of it.
					fragment = (GenPuzzlesListFragment) GenericApplication.createConcreteObject(
							GenPuzzlesListFragment.class, null);
				}
				// The fragment receives every intent extra, plus selectedVolumeId set to the
				// resolved current volume, even when the intent carried none.
				extras.putBoolean("needActionButtons", true);
	            extras.putString("selectedVolumeId", GenVolumesManager.getSharedManager().getCurrentVolumeId());
	            fragment.setArguments(extras);
				// add fragment
				getFragmentManager().beginTransaction()
						.add(R.id.fragment_main, fragment, fragmentTag)
						.commit();
			}
		}
	}

    @Override
    protected void onStart() {
        // Each addObserver here is matched by a removeObserver in onStop, so the handlers never
        // run while the activity is stopped.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);
        
        // disable "Now solving" button if it has no content
        if (GenVolumesManager.getSharedManager().getPlayingPuzzle() == null) {
        	MenuItem item = menu.findItem(R.id.actionbutton_nowsolving);
        	item.setEnabled(false);
        	// An empty title also hides the label of the disabled button.
        	item.setTitle("");
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		if (item.getItemId() == R.id.actionbutton_nowsolving) {
			onNowSolving();
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
    }
    
    
    /**
     * Show help activity.
     */
    @Override
	public void onHelpSelected() {
        Class<?> className = GenericApplication.getConcreteClass(GenHelpActivity.class);
        Intent i = new Intent(this, className);
		startActivity(i);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
	}

    /**
     * Show settings activity.
     */
     @Override
     public void onSettingsSelected() {
         Class<?> className = GenericApplication.getConcreteClass(GenSettingsActivity.class);
         Intent i = new Intent(this, className);
         startActivity(i);
         overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
     }

	/**
	 * Show puzzle activity.
	 * @param puzzleId Puzzle identifier
	 */
    @Override
    public void onPuzzleSelected(String puzzleId) {
        // The puzzle is handed over through the shared manager, not the intent, so it must be set
        // before startActivity.
        GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzleId);
        Intent i = new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class));
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
 
    /**
     * Update the puzzles of a volume.
     * Show downloading alert
     * @param volumeId Volume identifier
     */
    @Override
	public void onPuzzlesUpdateSelected(String volumeId) {
        // do not process if user is already performing an operation
        if (isShowingWaitDialog())
            return;
    	
        // check if we are requested to update the bonus volume
        
        if (volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
            // The bonus volume takes its own download path and message, and returns before the
            // regular download below.
            showWaitDialog(R.string.GenActivityMessageUpdatingWeeklyBonus);
            GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(this);
            return;
        }
        
        // regular volume: download the missing product
        
        showWaitDialog(R.string.GenActivityMessageDownloading);
        GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
	}
    
    
    /**
     * Observe InApp store product downloads 
     */
    
    private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // ignore notifications not for our volume
            String volumeId = (String)notification.getUserInfo().get("productId");
            // Every download notification must carry a String productId, otherwise equals() fails
            // on null. Results for other volumes are ignored.
            String currentVolumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
            if (!volumeId.equals(currentVolumeId)) 
                return;
            
            // do nothing if we are not displaying wait dialog on top
            if (!isShowingWaitDialog())
                return;
            
            // update puzzle table
            if (GenVolumesManager.getSharedManager().getCurrentVolumeId().equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {               
                // The cast assumes the fragment added in onCreate under this tag is still present.
                Fragment fragment = getFragmentManager().findFragmentByTag("puzzlesListBonusFragment"); 
                ((GenPuzzlesBonusListFragment)fragment).reloadPuzzleTable(); 
            } else {
                Fragment fragment = getFragmentManager().findFragmentByTag("puzzlesListFragment"); 
                ((GenPuzzlesListFragment)fragment).reloadPuzzleTable(); 
            }

            // hide the wait dialog enabling the UI  
            hideWaitDialog();
        }
    };
    
    private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // ignore notifications not for our volume
            String volumeId = (String)notification.getUserInfo().get("productId");
            String currentVolumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
            if (!volumeId.equals(currentVolumeId)) 
                return;
            
            // do nothing if we are not displaying wait dialog on top
            if (!isShowingWaitDialog())
                return;
            
            // Only the presence of "cancelled" matters, not its value. A cancelled download skips
            // the alert but still hides the wait dialog.
            boolean cancelled = notification.getUserInfo().get("cancelled") != null;
            if (!cancelled) {
                // show error alert
                AlertDialog.Builder builder = new AlertDialog.Builder(GenPuzzlesListActivity.this);
                builder.setTitle(R.string.GenErrorAlertTitle)
                       .setMessage((String)notification.getUserInfo().get("error"))
                       .setCancelable(false)
                       .setPositiveButton(R.string.GenButtonTitleOk, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
            
            // hide the wait dialog enabling the UI  
            hideWaitDialog();
        }
    };
    
    private GenNotificationCenter.Observer onVolumesUpdated = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // This re-runs onCreateOptionsMenu, so the "Now solving" item reflects the current
            // playing puzzle.
            invalidateOptionsMenu();
        }
    };
}
