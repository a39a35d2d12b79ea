/*
 * Volume list with a source switcher for library, shop, archive and wishlist. The radio group sets
 * dataSource and reloads; the inner adapter refetches the list for that source on every
 * notifyDataSetChanged. selectedVolumeId is the state tying rows to the host: a tap records it and
 * reports Open, the host can set or clear it, and hide or unhide clears it when the volume leaves
 * the shown source. reloadVolumesTable re-checks the matching row when single choice mode is on. A
 * long press opens a dialog of actions filtered by the volume's state and the shown source.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Library list of the volumes of one data source (library, shop, archive or wishlist). A tap opens
 * a volume; a long press offers the other actions that apply to it. Selection events are reported
 * to the hosting activity, which implements {@link VolumesListFragmentListener}.
 */
public class GenVolumesListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public interface VolumesListFragmentListener {
		void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
		void onSortSelected();
		void onHelpSelected();
		void onSettingsSelected();
		void onRefreshSelected();
	}

	private VolumesArrayAdapter volumesAdapter;
	/**
	 * Starts on the library; nothing here saves it, so a recreated fragment starts on the library
	 * again.
	 */
	private int dataSource = GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY;
	/**
	 * Null when nothing is selected; it is kept while its volume is absent from the shown source,
	 * so switching back checks its row again.
	 */
	private String selectedVolumeId;

	protected VolumesListFragmentListener requireListener() {
		return (VolumesListFragmentListener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_volumes_list, container, false);

		RadioGroup sourceGroup = view.findViewById(R.id.sourceGroup);
		// Any unrecognised id, as well as the library button, falls back to the library.
		sourceGroup.setOnCheckedChangeListener((group, checkedId) -> {
			if (checkedId == R.id.shopButton) {
				dataSource = GenVolumesManager.VOLUMES_DATASOURCE_SHOP;
			} else if (checkedId == R.id.archiveButton) {
				dataSource = GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE;
			} else if (checkedId == R.id.wishlistButton) {
				dataSource = GenVolumesManager.VOLUMES_DATASOURCE_WISHLIST;
			} else {
				dataSource = GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY;
			}
			// The reload also refreshes the header, so the sort button follows the new source.
			reloadVolumesTable();
		});
		view.findViewById(R.id.sortButton).setOnClickListener(v -> requireListener().onSortSelected());
		view.findViewById(R.id.refreshButton).setOnClickListener(v -> requireListener().onRefreshSelected());
		view.findViewById(R.id.helpButton).setOnClickListener(v -> requireListener().onHelpSelected());
		view.findViewById(R.id.settingsButton).setOnClickListener(v -> requireListener().onSettingsSelected());

		ListView listview = view.findViewById(R.id.listview);
		// The checked row only matters when a side pane shows the selection.
		Bundle arguments = getArguments();
		// Single choice is set only here; reloadVolumesTable checks rows only in that mode.
		if (arguments != null && arguments.getBoolean("needCheckState")) {
			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		// The inner adapter reads this fragment's dataSource on each fetch, so its constructor
		// already lists the current source.
		volumesAdapter = new VolumesArrayAdapter(view.getContext());
		listview.setAdapter(volumesAdapter);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		// Also the first reload after onCreateView, since reloads before a view exists return
		// early.
		super.onResume();
		// Progress may have changed while another screen was on top.
		reloadVolumesTable();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GenVolumesManager.Volume volume = (GenVolumesManager.Volume) parent.getItemAtPosition(position);
		// Stored before the host is told, so getSelectedVolumeId already answers with it inside
		// the callback.
		selectedVolumeId = volume.getVolumeId();
		requireListener().onVolumeSelected(selectedVolumeId, GenVolumeSelectAction.Open);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		GenVolumesManager.Volume volume = (GenVolumesManager.Volume) parent.getItemAtPosition(position);
		// Only the actions that apply to the volume's state are offered.
		List<GenVolumeSelectAction> actions = new ArrayList<>();
		// Info and Syncronize are always offered; Hide only in the library, Unhide only in the
		// archive, neither in shop or wishlist.
		actions.add(GenVolumeSelectAction.Info);
		if (volume.getIsMissing()) actions.add(GenVolumeSelectAction.Download);
		// Example: a missing, unpaid, non-free shop volume with no puzzle ids gets Info, Download,
		// Purchase, Syncronize; an owned library volume with puzzles gets Info, Syncronize, Reset,
		// Hide.
		if (!volume.getIsPurchased() && !volume.getIsFree()) actions.add(GenVolumeSelectAction.Purchase);
		actions.add(GenVolumeSelectAction.Syncronize);
		if (!volume.getPuzzleIds().isEmpty()) actions.add(GenVolumeSelectAction.Reset);
		if (dataSource == GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY) actions.add(GenVolumeSelectAction.Hide);
		if (dataSource == GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE) actions.add(GenVolumeSelectAction.Unhide);

		String[] titles = new String[actions.size()];
		for (int i = 0; i < titles.length; i++) {
			// The title string is looked up by the name "GenVolumeAction" plus the enum constant
			// name, such as GenVolumeActionReset, so each offered action needs that string
			// resource.
			titles[i] = getString(GenAppUtils.getRId("string", "GenVolumeAction" + actions.get(i).name()));
		}
		String volumeId = volume.getVolumeId();
		// The dialog index which maps back through the same actions list, because titles were
		// built in its order.
		new AlertDialog.Builder(getActivity()).setTitle(volume.getName())
				.setItems(titles, (dialog, which) -> requireListener().onVolumeSelected(volumeId, actions.get(which)))
				.create().show();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	/**
	 * Clears the checked row directly; the adapter still refetches so the rows match the current
	 * source.
	 */
	public void removeSelectedVolume() {
		selectedVolumeId = null;
		View view = getView();
		if (view != null) {
			((ListView) view.findViewById(R.id.listview)).clearChoices();
			volumesAdapter.notifyDataSetChanged();
		}
	}

	public void setSelectedVolume(String volumeId) {
		selectedVolumeId = volumeId;
		// The reload checks the row of the new id if the shown source contains it.
		reloadVolumesTable();
	}

	public String getSelectedVolumeId() {
		return selectedVolumeId;
	}

	/**
	 * Returns early while there is no view; onResume reloads once the view exists.
	 */
	public void reloadVolumesTable() {
		View view = getView();
		if (view == null) {
			return;
		}
		volumesAdapter.notifyDataSetChanged();
		reloadVolumesHeader();

		// The checked row follows the selected volume, and is cleared when it left the shown source.
		ListView listview = view.findViewById(R.id.listview);
		if (listview.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			// Clearing first means no stale row stays checked when the selected id is absent and
			// indexOf gives -1.
			listview.clearChoices();
			// Searches the data just refetched by notifyDataSetChanged above.
			int position = volumesAdapter.indexOf(selectedVolumeId);
			if (position >= 0) {
				listview.setItemChecked(position, true);
			}
		}
	}

	public void reloadVolumesHeader() {
		View view = getView();
		if (view == null) {
			return;
		}
		// The refresh control shows how many more volumes the shop offers.
		int more = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();
		TextView moreBadge = view.findViewById(R.id.moreBadge);
		moreBadge.setText(String.format("%d", more));
		// INVISIBLE keeps the badge's space in the layout, unlike GONE.
		moreBadge.setVisibility(more > 0 ? View.VISIBLE : View.INVISIBLE);
		// The sort screen orders the library only.
		boolean sortable = dataSource == GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY;
		view.findViewById(R.id.sortButton).setVisibility(sortable ? View.VISIBLE : View.GONE);
	}

	public void hideVolume(String volumeId) {
		// The hidden volume leaves the library for the archive.
		if (volumeId.equals(selectedVolumeId) && dataSource == GenVolumesManager.VOLUMES_DATASOURCE_LIBRARY) {
			selectedVolumeId = null;
		}
		reloadVolumesTable();
	}

	public void unhideVolume(String volumeId) {
		// The volume leaves the archive and enters the library again.
		if (volumeId.equals(selectedVolumeId) && dataSource == GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE) {
			selectedVolumeId = null;
		}
		reloadVolumesTable();
	}

	protected class VolumesArrayAdapter extends BaseAdapter {
		/**
		 * Empty until the constructor's fetch.
		 */
		private List<GenVolumesManager.Volume> data = Collections.emptyList();
		private LayoutInflater inflater;

		public VolumesArrayAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			fetchVolumes();
		}

		private void fetchVolumes() {
			GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
			// default covers the library and any unknown source value.
			switch (dataSource) {
				case GenVolumesManager.VOLUMES_DATASOURCE_SHOP:
					data = family.getShopVolumes();
					break;
				case GenVolumesManager.VOLUMES_DATASOURCE_ARCHIVE:
					data = family.getArchivedVolumes();
					break;
				case GenVolumesManager.VOLUMES_DATASOURCE_WISHLIST:
					data = family.getWishlistVolumes();
					break;
				default:
					data = family.getLibraryVolumes();
					break;
			}
		}

		/**
		 * Linear search; a null or absent id gives -1 because equals never matches.
		 */
		int indexOf(String volumeId) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).getVolumeId().equals(volumeId)) return i;
			}
			return -1;
		}

		@Override
		public void notifyDataSetChanged() {
			// The list is refetched on every change, since volumes move between the sources.
			fetchVolumes();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Derived from the volume id, so a row keeps its id when the list is refetched or
			// reordered.
			return data.get(i).getVolumeId().hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			// A recycled row is reused and every field is set again below, so no value from the
			// previous volume survives.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_volumes_list_item, parent, false);
			}
			GenVolumesManager.Volume volume = data.get(index);

			ImageView thumbnailImage = convertView.findViewById(R.id.thumbnailImage);
			Bitmap bitmap = volume.getSmallThumbnail();
			if (bitmap == null) {
				thumbnailImage.setImageResource(R.drawable.thumbnail_default);
			} else {
				thumbnailImage.setImageBitmap(bitmap);
			}
			((TextView) convertView.findViewById(R.id.nameLabel)).setText(volume.getName());

			// A purchased volume shows its progress, any other its price.
			TextView infoLabel = convertView.findViewById(R.id.infoLabel);
			ProgressBar progressBar = convertView.findViewById(R.id.progressBar);
			// Purchased: a missing volume shows the missing label, else completed of total.
			// Example: 12 of 40 with progress 0.3 puts the bar at round(30.0) = 30.
			if (volume.getIsPurchased()) {
				if (volume.getIsMissing()) {
					infoLabel.setText(R.string.GenVolumeMissingLabel);
				} else {
					infoLabel.setText(getString(R.string.GenVolumeProgressFmt, volume.getCompleted(), volume.getPuzzlesCount()));
				}
				progressBar.setProgress(Math.round(100 * volume.getProgress()));
				progressBar.setVisibility(View.VISIBLE);
			} else {
				// Not purchased: the free label or the price, and no progress bar.
				infoLabel.setText(volume.getIsFree() ? getString(R.string.GenVolumePriceFree) : volume.getPrice());
				progressBar.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
