package com.valvodex.generic;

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
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the puzzles of the volume named by the "selectedVolumeId" argument. Selection events are
 * reported to the hosting activity, which implements {@link PuzzlesListFragmentListener}.
 */
public class GenPuzzlesListFragment extends Fragment implements AdapterView.OnItemClickListener, GenNotificationCenter.Observer {

	public interface PuzzlesListFragmentListener {
		void onPuzzleSelected(String puzzleId);
		void onPuzzlesUpdateSelected(String volumeId);
		void onHelpSelected();
		void onSettingsSelected();
	}

	private PuzzlesArrayAdapter puzzlesAdapter;
	private boolean showTime;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public GenPuzzlesListFragment() {
	}

	protected PuzzlesListFragmentListener requireListener() {
		return (PuzzlesListFragmentListener) getActivity();
	}

	/**
	 * The activity may change the argument in place before a reload.
	 */
	protected String getVolumeId() {
		return getArguments().getString("selectedVolumeId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_puzzles_list, container, false);

		// Help and settings are left out when the activity's own bar serves this pane.
		view.findViewById(R.id.actionButtons).setVisibility(getArguments().getBoolean("needActionButtons") ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.helpButton).setOnClickListener(v -> requireListener().onHelpSelected());
		view.findViewById(R.id.settingsButton).setOnClickListener(v -> requireListener().onSettingsSelected());
		view.findViewById(R.id.downloadButton).setOnClickListener(v -> requireListener().onPuzzlesUpdateSelected(getVolumeId()));

		ListView listview = view.findViewById(R.id.listview);
		puzzlesAdapter = new PuzzlesArrayAdapter(view.getContext());
		listview.setAdapter(puzzlesAdapter);
		listview.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Progress and the playing puzzle may have changed while the puzzle screen was on top.
		reloadPuzzleTable();
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, this);
	}

	@Override
	public void onPause() {
		GenNotificationCenter.getSharedCenter().removeObserver(this);
		super.onPause();
	}

	@Override
	public void onNotification(GenNotificationCenter.Notification notification) {
		reloadPuzzleTable();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// set current puzzle id first, then notify the listener that an item has been selected.
		GenVolumesManager.Puzzle puzzle = (GenVolumesManager.Puzzle) parent.getItemAtPosition(position);
		GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzle.getPuzzleId());
		requireListener().onPuzzleSelected(puzzle.getPuzzleId());
	}

	public void reloadPuzzleTable() {
		View view = getView();
		if (view == null) {
			return;
		}
		puzzlesAdapter.notifyDataSetChanged();
		// A volume whose puzzles are not downloaded offers the download instead.
		boolean missing = GenVolumesManager.getSharedManager().getFamily().isVolumeMissing(getVolumeId());
		view.findViewById(R.id.downloadButton).setVisibility(missing ? View.VISIBLE : View.GONE);
	}

	protected class PuzzlesArrayAdapter extends BaseAdapter {
		private List<GenVolumesManager.Puzzle> data = Collections.emptyList();
		private LayoutInflater inflater;

		public PuzzlesArrayAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			fetchPuzzles();
		}

		private void fetchPuzzles() {
			GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(getVolumeId());
			data = (volume != null) ? volume.getPuzzles() : Collections.emptyList();
			// time display setting
			showTime = GenSettingsActivity.getShowTime();
		}

		@Override
		public void notifyDataSetChanged() {
			// The list is refetched on every change because the volume can be replaced.
			fetchPuzzles();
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
			return data.get(i).getPuzzleId().hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_puzzles_list_item, parent, false);
			}
			GenVolumesManager.Puzzle puzzle = data.get(index);

			((TextView) convertView.findViewById(R.id.nameLabel)).setText(puzzle.getName());
			((TextView) convertView.findViewById(R.id.difficultyLabel)).
					setText(String.format("%s %s", puzzle.getSize(), puzzle.getDifficulty()));

			TextView timeLabel = convertView.findViewById(R.id.timeLabel);
			if (showTime) {
				int timeSpent = puzzle.getTime();
				timeLabel.setText(String.format(Locale.ROOT, "%02d:%02d:%02d", timeSpent / 3600, (timeSpent % 3600) / 60, timeSpent % 60));
			} else {
				timeLabel.setText("");
			}

			((ProgressBar) convertView.findViewById(R.id.progressBar)).setProgress(Math.round(100 * puzzle.getProgress()));

			ImageView imageView = convertView.findViewById(R.id.nowSolvingImage);
			imageView.setVisibility(puzzle.getPuzzleId().equals(GenVolumesManager.getSharedManager().getPlayingPuzzleId()) ? View.VISIBLE : View.INVISIBLE);
			imageView = convertView.findViewById(R.id.thumbnailImage);
			Bitmap bitmap = puzzle.getSmallThumbnail();
			if (bitmap == null) {
				imageView.setImageResource(R.drawable.thumbnail_default);
			} else {
				imageView.setImageBitmap(bitmap);
			}
			return convertView;
		}
	}
}
