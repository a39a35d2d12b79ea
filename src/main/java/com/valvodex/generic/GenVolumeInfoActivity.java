/*
 * Shows the info screen for one volume inside a GenVolumeInfoFragment and carries out the actions
 * the fragment reports: open, download, purchase, synchronize or unhide. Download, purchase and
 * synchronize requests go to the shared GenInAppPurchaseManager and run behind a wait dialog.
 * Their outcomes arrive as notifications, and the observers for them are registered in onStart and
 * removed in onStop. Those observers close the wait dialog, show an error alert, or open
 * GenPuzzlesListActivity for the downloaded volume. A showing wait dialog also works as a busy
 * flag: new requests are dropped while one is pending, and most observers ignore results when no
 * dialog is up.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class GenVolumeInfoActivity extends GenericActivity implements
	GenVolumeInfoFragment.VolumeInfoFragmentListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_info);
        setCustomActionBar(R.layout.activity_volume_info_action_bar);
		
        // update back badge
        
        int more = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
        // The badge shows how many more volumes exist, for example "3", and is made INVISIBLE at
        // zero, which keeps its space in the action bar layout.
        TextView backBadge = getActionBar().getCustomView().findViewById(R.id.backBadge);
        backBadge.setText(String.format("%d", more));
        backBadge.setVisibility(more > 0 ? View.VISIBLE : View.INVISIBLE);

        // apply parameters
        
        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras; the current volume then stays
        // whatever it already was.
        String volumeId = extras != null ? extras.getString("selectedVolumeId") : null;
        if (volumeId != null)
            GenVolumesManager.getSharedManager().setCurrentVolumeId(volumeId);

		// check that the layout has a fragment container
		if (findViewById(R.id.fragment_main) != null) {
			// do not add fragment if it was restored after rotation or other
			// reconfiguration
			if (savedInstanceState == null) {
                // create the fragment
		        GenVolumeInfoFragment fragment = new GenVolumeInfoFragment();
		        // The fragment gets the same extras, including the selectedVolumeId that just set
		        // the current volume, or null if there were none.
		        fragment.setArguments(getIntent().getExtras());
				// add fragment
				getFragmentManager().beginTransaction()
						.add(R.id.fragment_main, fragment, "volumeInfoFragment")
						.commit();
			}
		}
	}
    
    @Override
    protected void onStart() {
        // Purchase success only raises a wait dialog, so that the download observers registered
        // next will act on the result.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
        // Update success and update failure share one observer, which checks for itself whether
        // metadata is still downloading.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);
        super.onStart();
    }
    
    
    @Override
    protected void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
        super.onStop();
    }

    /**
     * The "Now solving" item is disabled and blanked while no puzzle is playing; onVolumesUpdated
     * calls invalidateOptionsMenu so that this method runs again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);
        
        // disable "Now solving" button if it has no content
        if (GenVolumesManager.getSharedManager().getPlayingPuzzle() == null) {
            MenuItem item = menu.findItem(R.id.actionbutton_nowsolving);
            item.setEnabled(false);
            item.setTitle("");
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        // Only "Now solving" is handled here; every other item is passed to GenericActivity.
        if (item.getItemId() == R.id.actionbutton_nowsolving) {
            onNowSolving();
        } else {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Each action is sent to its own helper; any unlisted action is ignored.
     */
    @Override
    public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {
        // perform action
        switch (action) {
        case Download:
                downloadVolume(volumeId);
                break;
            case Open:
                showVolumePuzzles(volumeId);
                break;
            case Purchase:
                purchaseVolume(volumeId);
                break;
            case Syncronize:
                synchronizeVolume(volumeId);
                break;
            case Unhide:
                unhideVolume(volumeId);
                break;
            default:
                break;
        }
    }
    
    
    
    private void showVolumePuzzles(String volumeId) {
        // The volume id goes in selectedVolumeId, the extra GenPuzzlesListActivity reads to set
        // the current volume.
        Intent i = new Intent(this, GenPuzzlesListActivity.class);
        i.putExtra("selectedVolumeId", volumeId);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void downloadVolume(String volumeId) {
        // do not process if user is already performing an operation
        if (isShowingWaitDialog())
            return;
        
        // The dialog must be showing before the download starts, because the success and failure
        // observers return early without it.
        showWaitDialog(R.string.GenActivityMessageDownloading);
        GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
    }

    private void synchronizeVolume(String volumeId) {
        // do not process if user is already performing an operation
        if (isShowingWaitDialog())
            return;
        
        // This dialog is closed by onVolumeMetadataUpdate once the manager reports that no
        // metadata download is running for this volume.
        showWaitDialog(R.string.GenActivityMessagePleaseWait);
        GenInAppPurchaseManager.getSharedManager().synchronizeProduct(volumeId);
    }

    private void unhideVolume(String volumeId) {
        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
        // Unhiding is a local change to the family, so it needs no wait dialog and sends no
        // request.
        volumesManager.getFamily().unhideVolume(volumeId);
    }    

    private void purchaseVolume(String volumeId) {
        // do not process if user is already performing an operation
        if (isShowingWaitDialog())
            return;
        
        // No wait dialog is shown here; onVolumePurchaseSuccess shows one once the store reports
        // success.
        GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to the purchase manager so it can finish a payment flow
        // started with this activity.
        GenInAppPurchaseManager.getSharedManager().processProductPayment(requestCode, resultCode, data);
    }

    
    /**
     * Observe InApp store product purchase
     */
    private GenNotificationCenter.Observer onVolumePurchaseSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // The check keeps a second dialog from opening when one is already up.
            if (!isShowingWaitDialog()) 
                showWaitDialog(R.string.GenActivityMessagePleaseWait);
        }
    };
    
    /**
     * Observe InApp store product downloads 
     */
    
    private GenNotificationCenter.Observer onVolumeDownloadSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // This observer accepts any product id rather than only the current volume, so
            // whichever volume finished downloading is the one opened.
            String volumeId = (String)notification.getUserInfo().get("productId");

            // do nothing if we are not displaying wait dialog on top
            if (!isShowingWaitDialog())
                return;
            
            // open downloaded volume
            showVolumePuzzles(volumeId);
            
            // The wait dialog is hidden only after the puzzle list has been started.
            hideWaitDialog();
        }
    };
    
    private GenNotificationCenter.Observer onVolumeDownloadFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // do nothing if we are not displaying wait dialog on top
            if (!isShowingWaitDialog())
                return;
            
            // Any value under "cancelled" counts as a user cancel; in that case no alert is shown
            // and only the wait dialog is closed.
            boolean cancelled = notification.getUserInfo().get("cancelled") != null;
            if (!cancelled) {
                // show error alert
                AlertDialog.Builder builder = new AlertDialog.Builder(GenVolumeInfoActivity.this);
                // The alert text is taken from the notification's "error" entry.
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
    
    /**
     * Closes the synchronize wait dialog once the product metadata is no longer downloading.
     */
    private GenNotificationCenter.Observer onVolumeMetadataUpdate = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            String volumeId = (String)notification.getUserInfo().get("productId");
            // The dialog stays open while metadata for this product id is still downloading, so
            // only the last of several update notifications closes it.
            if (isShowingWaitDialog() && !GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(volumeId))
                hideWaitDialog();
        }
    };

    private GenNotificationCenter.Observer onVolumesUpdated = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // Rebuilding the menu refreshes the "Now solving" item after the volumes change.
            invalidateOptionsMenu();
        }
    };
}
