/*
 * Detail pane for one volume. reloadVolumeInfo looks the volume up by id each time and sets the
 * labels, thumbnail, price and which action buttons are visible. It runs on resume, after each
 * button press and on every "systemVolumesUpdated" notification while resumed. The observer is
 * added in onResume and removed in onPause. Each button forwards its action with the current id to
 * the host activity.
 */
package com.valvodex.generic;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one volume and the buttons of the actions that apply to it. Selection events are reported
 * to the hosting activity, which implements {@link VolumeInfoFragmentListener}.
 */
public class GenVolumeInfoFragment extends Fragment {

	public interface VolumeInfoFragmentListener {
		void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
	}

	protected VolumeInfoFragmentListener requireListener() {
		// The cast throws ClassCastException if the host does not implement the interface.
		return (VolumeInfoFragmentListener) getActivity();
	}

	/**
	 * The arguments may be null (no intent extras), then the current volume is shown.
	 */
	protected String getVolumeId() {
		String volumeId = (getArguments() != null) ? getArguments().getString("selectedVolumeId") : null;
		// Example: with no "selectedVolumeId" argument the manager's current volume id is used, so
		// the pane follows the volume last made current.
		return (volumeId != null) ? volumeId : GenVolumesManager.getSharedManager().getCurrentVolumeId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_volume_info, container, false);
		bindAction(view, R.id.downloadButton, GenVolumeSelectAction.Download);
		bindAction(view, R.id.openButton, GenVolumeSelectAction.Open);
		bindAction(view, R.id.purchaseButton, GenVolumeSelectAction.Purchase);
		// showButton never sets the sync button's visibility, so it stays as the layout defines
		// it.
		bindAction(view, R.id.syncronizeButton, GenVolumeSelectAction.Syncronize);
		bindAction(view, R.id.unhideButton, GenVolumeSelectAction.Unhide);
		return view;
	}

	private void bindAction(View view, int buttonId, GenVolumeSelectAction action) {
		view.findViewById(buttonId).setOnClickListener(v -> {
			// The id is read at click time, not bind time, so a later change of arguments or
			// current volume is honoured.
			requireListener().onVolumeSelected(getVolumeId(), action);
			// An action such as unhide changes which buttons apply.
			reloadVolumeInfo();
		});
	}

	// Synchronize brings new metadata while this screen shows.
	private final GenNotificationCenter.Observer onVolumesUpdated = notification -> reloadVolumeInfo();

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here keeps the pane current even if no notification arrives while it was
		// paused.
		reloadVolumeInfo();
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
	}

	@Override
	public void onPause() {
		// Removed with the same observer instance that was added, which is why it is kept in a
		// field.
		GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
		super.onPause();
	}

	private void reloadVolumeInfo() {
		View view = getView();
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(getVolumeId());
		// An unknown id or a missing view leaves the previous content untouched.
		if (view == null || volume == null) {
			return;
		}
		((TextView) view.findViewById(R.id.nameLabel)).setText(volume.getName());
		Bitmap bitmap = volume.getLargeThumbnail();
		ImageView thumbnailImage = view.findViewById(R.id.thumbnailImage);
		if (bitmap == null) {
			thumbnailImage.setImageResource(R.drawable.thumbnail_default);
		} else {
			thumbnailImage.setImageBitmap(bitmap);
		}
		((TextView) view.findViewById(R.id.infoLabel)).setText(volume.getInfo());
		((TextView) view.findViewById(R.id.puzzlesInfoLabel)).setText(volume.getPuzzlesInfo());
		TextView priceLabel = view.findViewById(R.id.priceLabel);
		// A free volume shows the localized free label instead of a price; the label is hidden
		// once purchased.
		priceLabel.setText(volume.getIsFree() ? getString(R.string.GenVolumePriceFree) : volume.getPrice());
		priceLabel.setVisibility(volume.getIsPurchased() ? View.GONE : View.VISIBLE);

		// Example: a free, unpurchased volume with puzzle ids gives owned true, so Open shows and
		// Purchase hides.
		boolean owned = volume.getIsPurchased() || volume.getIsFree();
		showButton(view, R.id.downloadButton, volume.getIsMissing());
		// Open also needs at least one puzzle id.
		showButton(view, R.id.openButton, owned && !volume.getPuzzleIds().isEmpty());
		showButton(view, R.id.purchaseButton, !owned);
		showButton(view, R.id.unhideButton, volume.getIsArchived());
	}

	private void showButton(View view, int buttonId, boolean shown) {
		view.findViewById(buttonId).setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
