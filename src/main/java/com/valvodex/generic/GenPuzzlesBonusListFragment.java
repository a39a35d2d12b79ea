/*
 * Shows the puzzles of the bonus volume in a list. A header counts down to the volume's next
 * update, and a footer loads a web page from the mobile news URL. reloadPuzzleTable is the shared
 * refresh path: it has the adapter re-read the puzzles from the shared volumes manager, recomputes
 * the header and reloads the footer, while keeping the scroll position. While the fragment is
 * resumed, a main-thread handler repeats that refresh every 60 seconds, and volume and server-info
 * notifications trigger it too; onPause removes both. The footer's height comes from the page
 * itself: once a load has started and finished, JavaScript reports the body height back through
 * resize, which scales it to pixels on the UI thread.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import android.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A fragment representing a list of the bonus puzzles.
 * <p/>
 * Selection events are reported to the {@link BonusPuzzlesListFragmentListener} set with
 * {@link #setListener(BonusPuzzlesListFragmentListener)}.
 */
public class GenPuzzlesBonusListFragment extends Fragment implements AdapterView.OnItemClickListener, GenNotificationCenter.Observer {
	/**
	 * Held weakly so the fragment does not keep its listener alive; requireListener falls back to
	 * a no-op listener when this is unset or cleared.
	 */
	private WeakReference<BonusPuzzlesListFragmentListener> listener;

	/**
	 * Created in onCreateView; onConfigurationChanged, reloadPuzzleTable and
	 * calculatePuzzlesStatus use it without a null check, so they need the view to have been
	 * created first.
	 */
	private PuzzlesArrayAdapter puzzlesAdapter;

	/**
	 * Subclasses can override this to supply their own adapter; it is called once per onCreateView
	 * with the inflated view's context.
	 */
	protected PuzzlesArrayAdapter createAdapter(Context context) {
		return new PuzzlesArrayAdapter(context);
	}

	/**
	 * Footer row holding the news web view and its sizing frame; reloadMobileNews,
	 * resizeMobileNews, requestMobileNewsHeight and resize all reach the web view through it.
	 */
	private ViewGroup mobileNewsView;

	/**
	 * Refreshed from settings by calculatePuzzlesStatus and by the adapter's notifyDataSetChanged;
	 * getView shows each puzzle's elapsed time only when this is true.
	 */
	private boolean showTime;
	/**
	 * Both are created anew in each onResume; onPause removes the runnable from the handler.
	 */
	private Handler bonusTimeHandler;
	private Runnable bonusTimeRunnable;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public GenPuzzlesBonusListFragment() {
	}

	/**
	 * Shared do-nothing listener, so callers of requireListener never need a null check.
	 */
	private static final BonusPuzzlesListFragmentListener EmptyListener = new BonusPuzzlesListFragmentListener() {
		@Override
		public void onPuzzleSelected(String puzzleId) {
		}

		@Override
		public void onPuzzlesUpdateSelected(String volumeId) {
		}
	};

	/**
	 * Replaces any earlier listener; passing null makes requireListener return the empty listener.
	 */
	public void setListener(BonusPuzzlesListFragmentListener listener) {
		this.listener = new WeakReference<>(listener);
	}

	protected BonusPuzzlesListFragmentListener requireListener() {
		if ((listener == null) || (listener.get() == null)) {
			return EmptyListener;
		}
		return listener.get();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_puzzles_bonus_list, container, false);
		// Clears the load flag for the new view; resize ignores every reported height while the
		// flag is true.
		pageLoadStarted = false;
		// On tablets the root width becomes the display's shorter side, so 1600 by 2560 pixels
		// gives a width of 1600 in either orientation.
		if (GenAppUtils.isDeviceTablet()) {
			ViewGroup.LayoutParams llp = view.getLayoutParams();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			llp.width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
			view.setLayoutParams(llp);
		}
		ImageButton button = view.findViewById(R.id.refreshButton);
		button.setOnClickListener(v -> onRefreshSelected());

		TextView expireLabel = view.findViewById(R.id.expireLabel);
		expireLabel.setText(R.string.GenBonusVolumeHeaderLabelExpire);

		ListView listview = view.findViewById(R.id.listview);
		// add mobile news footer
		mobileNewsView = (ViewGroup) inflater.inflate(R.layout.activity_puzzles_mobile_news_footer, listview, false);
		// Starts invisible; reloadMobileNews later switches it to VISIBLE or GONE once the URL and
		// the bonus volume are known.
		mobileNewsView.setVisibility(View.INVISIBLE); // hidden...
		// Added before setAdapter and marked not selectable, so taps on the footer never reach
		// onItemClick and its cast.
		listview.addFooterView(mobileNewsView, null, false);
		puzzlesAdapter = createAdapter(view.getContext());
		listview.setAdapter(puzzlesAdapter);
		listview.setOnItemClickListener(this);
		listview.setDividerHeight(0);
		listview.setDivider(null);
		WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
        // Forces the web view transparency disregarding the background color attributes in some layouts.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // On the PC platform the web view does not act as a scroll container, so the list keeps
        // control of scrolling.
        if(GenAppUtils.isRunningOnPCPlatform()) {
        	webView.setScrollContainer(false);
        	// let list view mouse wheel events through
        	webView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
				@Override
				public boolean onGenericMotion(View v, MotionEvent event) {
					// Passes wheel events to the list so it scrolls while the pointer is over the
					// page; returning false leaves the event unconsumed here.
					listview.dispatchGenericMotionEvent(event);
					return false;
				}
			});
        }
        // JavaScript is needed for the javascript: URL in requestMobileNewsHeight and for the call
        // back into resize.
        webView.getSettings().setJavaScriptEnabled(true);
		// Bypasses the cache, so each reload fetches the page again.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setSupportMultipleWindows(false);
		// ensure the web view's inner html scale is same as rendered screen size
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setAllowFileAccess(true);
		// The client opens navigations in an external activity and sets the load flag that gates
		// height measurement.
		webView.setWebViewClient(new MobileNewsWebClient());
		// Add a reference to this object so javascript can communicate with it.
		webView.addJavascriptInterface(this, "GenPuzzlesBonusListFragment");

		// Use AndroidX Web Kit to engage or disengage web view dark setting.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
			// ALGORITHMIC_DARKENING is available.
			WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), true);
		} else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
			// ALGORITHMIC_DARKENING is not available. Use FORCE_DARK instead.
			if (GenAppUtils.getIsDarkTheme(getContext())) {
				WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
			} else {
				WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
			}
		}

		// Reloads the news only when the root's width or height actually changes, such as on
		// rotation, not on every layout pass.
		view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (((right - left) != (oldRight - oldLeft)) || ((bottom - top) != (oldBottom - oldTop))) {
				reloadMobileNews();
			}
		});

		// Fills in the header countdown and the empty bubble before the view is returned.
		calculatePuzzlesStatus(view);

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the placeholder thumbnail because its size comes from display metrics and its
		// colours from resources, both read when it is drawn.
		puzzlesAdapter.createDefaultThumbnail();
	}

	@Override
	public void onResume() {
		// register update timer for remaining times of puzzles
		bonusTimeHandler = new Handler(Looper.getMainLooper());
		bonusTimeRunnable = new Runnable() {
			@Override
			public void run() {
				reloadPuzzleTable();
				// re post in 60 seconds
				bonusTimeHandler.postDelayed(this, 60 * 1000);
			}
		};
		bonusTimeHandler.post(bonusTimeRunnable);
		// reload news
		reloadMobileNews();
		// register server info manager updates
		GenNotificationCenter.getSharedCenter().
				addObserver("systemVolumesUpdated", null, this);
		// Registers for both notification names; onPause drops every registration of this fragment
		// with a single removeObserver call.
		GenNotificationCenter.getSharedCenter().
				addObserver("systemServerInfoUpdated", null, this);
		super.onResume();
		Appirater.checkRatingConditionsAndPrompt();
	}

	@Override
	public void onPause() {
		// Stops the repeating refresh; this relies on onResume having created the handler and the
		// runnable.
		bonusTimeHandler.removeCallbacks(bonusTimeRunnable);
		GenNotificationCenter.getSharedCenter().removeObserver(this);
		super.onPause();
	}

	@Override
	public void onNotification(GenNotificationCenter.Notification notification) {
		// Compares against the same names registered in onResume.
		if (notification.getName().equals("systemVolumesUpdated")) {
			// Event posted when a volume is refreshed and updated.
			reloadPuzzleTable();
			Appirater.checkRatingConditionsAndPrompt();
		} else if (notification.getName().equals("systemServerInfoUpdated")) {
			// Event posted when the server info gets data from server calls.
			View view = getView();
			Log.i("GenPuzzlesBonusListFragment: NOTIFY_SYSTEM_SERVER_INFO_UPDATED from Server Info Manager. view is %s",
					view != null ? "not null" : "null");
			// getView is null when no view exists, and calculatePuzzlesStatus dereferences its
			// argument.
			if (view != null) {
				calculatePuzzlesStatus(view);
			}
			reloadPuzzleTable();
			reloadMobileNews();
		}
	}

	/**
	 * Computes the milliseconds until the bonus volume's next update, corrected by the server time
	 * offset. Example: next update at T, offset +2000 and now T+5000 give -3000, so the volume has
	 * expired. If it also holds puzzles, a confirmation dialog is shown first. With no volume the
	 * timeout is Long.MAX_VALUE and the listener is called at once.
	 */
	protected void onRefreshSelected() {

		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		GenVolumesManager.Volume bonusVolume = manager.getFamily().getBonusVolume();
		long timeOffset = GenServerInfoManager.getSharedManager().getTimeOffset();
		long bonusTimeout = (bonusVolume == null) ? Long.MAX_VALUE : (bonusVolume.getNextUpdateDate().getTime() + timeOffset - new Date().getTime());
		int puzzleNumbers = (bonusVolume == null) ? 0 : bonusVolume.getPuzzles().size();
		if (bonusTimeout < 0 && puzzleNumbers > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The dialog cannot be cancelled by tapping outside it; Cancel does nothing, and OK
			// passes the volume's id on to the listener.
			builder.setTitle(R.string.GenWarningAlertTitle)
					.setMessage(R.string.GenBonusReplaceWarningAlertMessage)
					.setCancelable(false)
					.setNegativeButton(R.string.GenButtonTitleCancel, null)
					.setPositiveButton(R.string.GenButtonTitleOk, (dialog, which) -> requireListener().onPuzzlesUpdateSelected(bonusVolume.getVolumeId()));
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			// Reached when the volume has not expired, is empty or is missing; the id comes from
			// the family rather than from a volume object.
			requireListener().onPuzzlesUpdateSelected(manager.getFamily().getBonusVolumeId());
		}
	}

	/**
	 * Records the first visible row and its pixel offset below the list padding, refreshes
	 * everything, then restores that position. Example: row 3 scrolled 20 pixels above the padding
	 * gives index 3 and top -20, and setSelectionFromTop(3, -20) puts it back in place.
	 */
	public void reloadPuzzleTable() {
		// keep in mind the list position and offset to restore back at the end
		View view = getView();
		int index = 0, top = 0;
		if (view != null) {
			ListView listview = view.findViewById(R.id.listview);
			index = listview.getFirstVisiblePosition();
			View v = listview.getChildAt(0);
			top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());
		}

		// The adapter's notifyDataSetChanged override re-reads the puzzle list and the show-time
		// setting before the list redraws.
		puzzlesAdapter.notifyDataSetInvalidated();
		puzzlesAdapter.notifyDataSetChanged();

		calculatePuzzlesStatus(getView());

		reloadMobileNews();

		if (view != null) {
			ListView listview = view.findViewById(R.id.listview);
			listview.setSelectionFromTop(index, top);
		}
	}

	/**
	 * Sets the header from the seconds left until the bonus volume's next update, corrected by the
	 * server time offset. A negative value shows the expired text and the refresh badge. More than
	 * 28 days, or no volume at all (Long.MAX_VALUE), hides the counter, label and badge. Anything
	 * else shows a countdown text.
	 */
	private void calculatePuzzlesStatus(View view) {
		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		GenVolumesManager.Volume bonusVolume = manager.getFamily().getBonusVolume();
		long timeOffset = GenServerInfoManager.getSharedManager().getTimeOffset();
		Log.i("GenPuzzlesBonusListFragment: timeOffset from Server Info Manager is %d", timeOffset);

		// Integer division truncates toward zero, so -999 ms becomes 0 seconds, and the header
		// shows the one-minute text rather than expired until a full second has passed.
		long bonusTimeout = (bonusVolume == null) ? Long.MAX_VALUE : ((bonusVolume.getNextUpdateDate().getTime() + timeOffset - System.currentTimeMillis()) / 1000);
		View expireLabel = view.findViewById(R.id.expireLabel);
		TextView counterLabel = view.findViewById(R.id.counterLabel);
		View refreshBadge = view.findViewById(R.id.refreshBadge);
		if (bonusTimeout < 0) {
			// expired
			String timeout = getString(R.string.GenBonusVolumeHeaderCounterExpired);
			expireLabel.setVisibility(View.INVISIBLE);
			counterLabel.setVisibility(View.VISIBLE);
			refreshBadge.setVisibility(View.VISIBLE);
			counterLabel.setText(timeout);
		} else if (bonusTimeout > 28 * 24 * 60 * 60) { // more than 4 weeks
			// never expires...
			expireLabel.setVisibility(View.INVISIBLE);
			counterLabel.setVisibility(View.INVISIBLE);
			refreshBadge.setVisibility(View.INVISIBLE);
		} else {
			String timeout;
			if (bonusTimeout < 60) { // less than 1 minute
				timeout = getString(R.string.GenBonusVolumeHeaderCounterExpire1Minute);
			} else if (bonusTimeout < 60 * 60) { // less than 1 hour
				// Rounds up by adding one: 125 s gives 125 / 60 + 1 = 3 minutes. Above 3540 s the
				// one-hour text is used instead.
				long items = bonusTimeout / 60 + 1; // minutes
				if (bonusTimeout > 60 * 59) { // more than 59 minute 1 second left
					timeout = getString(R.string.GenBonusVolumeHeaderCounterExpire1Hour);
				} else {
					timeout = getString(R.string.GenBonusVolumeHeaderCounterExpireMinutes, items);
				}
			} else if (bonusTimeout <= 24 * 60 * 60) { // less than 1 day
				// 7300 s gives 7300 / 3600 + 1 = 3 hours. Above 23 hours, including exactly 24,
				// the one-day text is used.
				long items = bonusTimeout / (60 * 60) + 1; // hours
				if (bonusTimeout > 23 * 60 * 60) { // more than 23 hours 1 second left
					timeout = getString(R.string.GenBonusVolumeHeaderCounterExpire1Day);
				} else {
					timeout = getString(R.string.GenBonusVolumeHeaderCounterExpireHours, items);
				}
			} else if (bonusTimeout <= 7 * 24 * 60 * 60) { // less than 1 week
				// 200000 s gives 200000 / 86400 + 1 = 3 days. Above 6 days the one-week text is
				// used.
				long items = bonusTimeout / (24 * 60 * 60) + 1; // days
				if (bonusTimeout > 6 * 24 * 60 * 60) { // more than 6 days
					timeout = getString(R.string.GenBonusVolumeHeaderCounterExpire1Week);
				} else {
					timeout = getString(R.string.GenBonusVolumeHeaderCounterExpireDays, items);
				}
			} else {
				// 8 days (691200 s) gives 1 + 1 = 2 weeks. Exactly 28 days gives 4 + 1 = 5 weeks.
				long items = bonusTimeout / (7 * 24 * 60 * 60) + 1; // weeks
				timeout = getString(R.string.GenBonusVolumeHeaderCounterExpireWeeks, items);
			}
			expireLabel.setVisibility(View.VISIBLE);
			counterLabel.setVisibility(View.VISIBLE);
			refreshBadge.setVisibility(View.INVISIBLE);
			counterLabel.setText(timeout);
		}

		View bubbleLabel = view.findViewById(R.id.bubbleLabel);
		// The bubble is shown only when the adapter has no puzzles.
		bubbleLabel.setVisibility(puzzlesAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);

		// time display setting
		showTime = GenSettingsActivity.getShowTime();
	}

	/**
	 * The footer is not selectable, so position always refers to a puzzle row. The current puzzle
	 * id is set before the listener runs, so the listener sees it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// set current puzzle id first, then notify the listener that an item has been selected.
		GenVolumesManager.Puzzle puzzle = (GenVolumesManager.Puzzle) parent.getItemAtPosition(position);
		GenVolumesManager.getSharedManager().setCurrentPuzzleId(puzzle.getPuzzleId());
		requireListener().onPuzzleSelected(puzzle.getPuzzleId());

		reloadPuzzleTable();
	}

	/**
	 * Returns early without an activity or a view. The footer is hidden and shrunk to 10 pixels
	 * when the URL is null, empty or about:blank, or when there is no bonus volume or it has no
	 * available puzzles; the URL is still loaded in that case. Otherwise the footer is shown and
	 * sized provisionally, and the page later reports its own height through resize.
	 */
	public void reloadMobileNews() {
		Activity activity = getActivity();
		View view = getView();
		if (activity == null || view == null) {
			return;
		}

		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		GenVolumesManager.Volume bonusVolume = manager.getFamily().getBonusVolume();

		String url = GenAppUtils.getMobileNewsURL();

		Log.d("reloadMobileNews url: %s", url);

		if (Strings.isNullOrEmpty(url) || url.equalsIgnoreCase("about:blank") ||
			bonusVolume == null || (bonusVolume.getAvailablePuzzlesCount() == 0)) {

			mobileNewsView.setVisibility(View.GONE);
			WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
			resizeMobileNews(10);
			webView.stopLoading();
			webView.loadUrl(url);
			return;
		}

		mobileNewsView.setVisibility(View.VISIBLE);
		WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
		if (GenAppUtils.isDeviceTablet()) {
			// Provisional height until the page reports its own: the shorter web-view side minus
			// one on tablets, the longer side on phones. A 1080 by 300 phone web view gets 1080.
			resizeMobileNews(Math.min(webView.getWidth() - 1, webView.getHeight()));
		} else {
			resizeMobileNews(Math.max(webView.getWidth(), webView.getHeight()));
		}
		// Stops any load in progress; the new load's onPageStarted sets the flag that blocks
		// heights from the older page.
		webView.stopLoading();
		webView.loadUrl(url);
	}

	/**
	 * Takes the content height in pixels and adds the web view's top and bottom margins, so 500
	 * with margins of 8 and 8 makes the frame 516 pixels tall. Does nothing when the fragment has
	 * no view.
	 */
	private void resizeMobileNews(int height) {
		WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
		FrameLayout webViewFrame = mobileNewsView.findViewById(R.id.mobileNewsWebFrame);
		View view = getView();
		if (view == null) {
			return;
		}
		FrameLayout.LayoutParams webViewLayoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
		ViewGroup.LayoutParams webLayoutParams = webViewFrame.getLayoutParams();
		Log.d("resizeMobileNews: contentHeight = %d", height);
		webLayoutParams.height = height + (webViewLayoutParams.topMargin + webViewLayoutParams.bottomMargin);
		webViewFrame.setLayoutParams(webLayoutParams);
	}

	/**
	 * Appends the web view's hashCode so resize can ignore answers from a web view other than the
	 * current one. The script reports 0 when there is no body, and resize ignores 0.
	 */
	private void requestMobileNewsHeight() {
		WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
		// ask the page for its body height; the answer comes back through resize()
		webView.loadUrl("javascript:GenPuzzlesBonusListFragment.resize((document.body?document.body.scrollHeight:0), "
				+ webView.hashCode() + ")");
	}

	/**
	 * This is a method that is exposed to JavaScript so the JavaScript
	 * function can send this class the height of the web content in the
	 * <code>WebView</code>.
	 * <p>
	 * This won't work until the web page's load state is complete.
	 *
	 * @param contentHeight <code>float</code> value of the height
	 * @param webViewHash hash code of the web view that requested the height
	 */
	@JavascriptInterface
	public void resize(float contentHeight, int webViewHash) {
		// Bridge calls arrive off the UI thread, so the resize is posted with runOnUiThread. It is
		// skipped when detached, when the height is 0 or when a load is under way; the flag is
		// checked again on the UI thread because a load may start in between.
		Activity activity = getActivity();
		if (activity != null && contentHeight != 0 && !pageLoadStarted) {
			Runnable runner = () -> {
				if (!pageLoadStarted) {
					WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
					float density = GenAppUtils.getDeviceDensity();
					// Scales the page height by display density, so 320 × 2.75 = 880 pixels;
					// answers from another web view are only logged.
					if (webView.hashCode() == webViewHash) {
						// prefer the density of the web view's own context
						if (webView.getContext() != null && webView.getContext().getResources() != null) {
							density = webView.getContext().getResources().getDisplayMetrics().density;
						}
						Log.d("GenPuzzlesBonus::resize display density(%f) html height(%f) valid", density, contentHeight);
						resizeMobileNews((int) (contentHeight * density));
					} else {
						Log.d("GenPuzzlesBonus::resize display density(%f) html height(%f) **invalid**", density, contentHeight);
					}
				}
			};
			activity.runOnUiThread(runner);
		}
	}

	/**
	 * Backs the list with the bonus volume's puzzle list, or an empty list when there is no
	 * volume; the list is re-read on each notifyDataSetChanged.
	 */
	protected class PuzzlesArrayAdapter extends BaseAdapter {
		private List<GenVolumesManager.Puzzle> data;
		private LayoutInflater inflater;
		/**
		 * Drawn placeholder used for puzzles without a small thumbnail; it is rebuilt by
		 * createDefaultThumbnail.
		 */
		private Bitmap defaultThumbnail;

		public PuzzlesArrayAdapter(Context context) {
			GenVolumesManager manager = GenVolumesManager.getSharedManager();
			GenVolumesManager.Volume volume = manager.getFamily().getBonusVolume();
			if (volume != null) {
				data = volume.getPuzzles();
			} else {
				data = Collections.emptyList();
			}
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			createDefaultThumbnail();
		}

		/**
		 * Draws a 44 dp square: at density 3 that is 132 pixels, with the pencil icon inset 10 dp
		 * (30 pixels) on each side, leaving 72 pixels. It reads colours through the fragment's
		 * context and resources, so the fragment must be attached.
		 */
		public void createDefaultThumbnail() {

			DisplayMetrics displayMetrics = GenAppUtils.getDisplayMetrics();

			int width = Math.round(44 * displayMetrics.density);
			int height = Math.round(44 * displayMetrics.density);
			int margin = Math.round(10 * displayMetrics.density);

			defaultThumbnail = Bitmap.createBitmap(displayMetrics, width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(defaultThumbnail);
			canvas.drawColor(GenGraphicUtils.colorRes(getContext(), R.color.mode_white_black3_color));
			int color = GenGraphicUtils.colorRes(getContext(), R.color.mode_family_mid_grey_color);

			Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pencil_list, null));
			drawable.setBounds(margin, margin, width - margin, height - margin);

			DrawableCompat.setTint(drawable, color);

			drawable.draw(canvas);
			// Ending at width - 1 keeps the one-pixel border inside the bitmap.
			RectF rectangle = new RectF(0, 0, width - 1, height - 1);
			Paint paint = new Paint();
			paint.setColor(Color.rgb(95, 95, 95));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			canvas.drawRect(rectangle, paint);
		}

		/**
		 * Re-reads the puzzle list and the show-time setting before the base class tells the list
		 * to redraw.
		 */
		@Override
		public void notifyDataSetChanged() {
			GenVolumesManager manager = GenVolumesManager.getSharedManager();
			GenVolumesManager.Volume volume = manager.getFamily().getBonusVolume();
			if (volume != null) {
				data = volume.getPuzzles();
			} else {
				data = Collections.emptyList();
			}
			// time display setting
			showTime = GenSettingsActivity.getShowTime();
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

		/**
		 * The id is derived from the puzzle id string, so a puzzle keeps its id across reloads,
		 * matching hasStableIds.
		 */
		@Override
		public long getItemId(int i) {
			return ((GenVolumesManager.Puzzle) getItem(i)).getPuzzleId().hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_puzzles_list_bonus_item, parent, false);
			}
			// Each item of the bonus volume is cast to BonusPuzzle for its publish times and
			// thumbnail.
			GenVolumesManager.BonusPuzzle puzzle = (GenVolumesManager.BonusPuzzle) getItem(index);

			((TextView) convertView.findViewById(R.id.variantLabel)).
					setText(GenAppUtils.getLocalizedVariantName(puzzle.getVariant()));
			((TextView) convertView.findViewById(R.id.difficultyLabel)).
					setText(String.format("%s %s", puzzle.getSize(), puzzle.getDifficulty()));

			TextView timeLabel = convertView.findViewById(R.id.timeLabel);
			int timeSpent = puzzle.getTime();
			if (showTime) {
				// Formats seconds as hours, minutes and seconds, so 3725 gives 01:02:05;
				// Locale.ROOT keeps ASCII digits.
				timeLabel.setText(String.format(Locale.ROOT, "%02d:%02d:%02d", timeSpent / 3600, (timeSpent % 3600) / 60, timeSpent % 60));
			} else {
				timeLabel.setText("");
			}

			((ProgressBar) convertView.findViewById(R.id.progressBar)).setMax(100);
			((ProgressBar) convertView.findViewById(R.id.progressBar)).setProgress((int) (100 * puzzle.getProgress()));
			// Uses the same thresholds and round-up as the header, with per-puzzle texts and no
			// hidden case for more than 28 days.
			long remainingSeconds = puzzle.getPublishTotalSeconds() -  puzzle.getPublishCurrentSeconds();
			String timeout;
			if (remainingSeconds < 0) {
				// expired
				timeout = getString(R.string.GenBonusPuzzleCounterExpired);
			} else if (remainingSeconds < 60) { // less than 1 minute
				timeout = getString(R.string.GenBonusPuzzleCounterExpire1Minute);
			} else if (remainingSeconds < 60 * 60) { // less than 1 hour
				long items = remainingSeconds / 60 + 1; // minutes
				if (remainingSeconds > 60 * 59) { // more than 59 minute 1 second left
					timeout = getString(R.string.GenBonusPuzzleCounterExpire1Hour);
				} else {
					timeout = getString(R.string.GenBonusPuzzleCounterExpireMinutes, items);
				}
			} else if (remainingSeconds <= 24 * 60 * 60) { // less than 1 day
				long items = remainingSeconds / (60 * 60) + 1; // hours
				if (remainingSeconds > 23 * 60 * 60) { // more than 23 hours 1 second left
					timeout = getString(R.string.GenBonusPuzzleCounterExpire1Day);
				} else {
					timeout = getString(R.string.GenBonusPuzzleCounterExpireHours, items);
				}
			} else if (remainingSeconds <= 7 * 24 * 60 * 60) { // less than 1 week
				long items = remainingSeconds / (24 * 60 * 60) + 1; // days
				if (remainingSeconds > 6 * 24 * 60 * 60) { // more than 6 days
					timeout = getString(R.string.GenBonusPuzzleCounterExpire1Week);
				} else {
					timeout = getString(R.string.GenBonusPuzzleCounterExpireDays, items);
				}
			} else {
				long items = remainingSeconds / (7 * 24 * 60 * 60) + 1; // weeks
				timeout = getString(R.string.GenBonusPuzzleCounterExpireWeeks, items);
			}
			TextView expireLabel = convertView.findViewById(R.id.expireLabel);
			expireLabel.setText(timeout);
			// Turns the text red when less than a day remains.
			expireLabel.setTextColor(remainingSeconds < 24 * 60 * 60 ? 0xFFC51015 : 
				GenGraphicUtils.colorRes(getContext(), R.color.mode_black_grey_color));
			// Segment i stays opaque while the remaining fraction exceeds i/8. A current
			// percentage of 0.6 leaves 0.4, so segments 0 to 3 are opaque and 4 to 7 are dimmed to
			// 0.3.
			float remainPercentage = 1.0f - puzzle.getPublishCurrentPercentage();
			for(int i=0; i<8; i++)	{
				// Looks up the ids expireView1 to expireView8 by name through getRId.
				View pv = convertView.findViewById(GenAppUtils.getRId("id", "expireView" + (i+1)));
				pv.setBackgroundColor(GenGraphicUtils.colorRes(getContext(), R.color.mode_family_blue_color));
				pv.setAlpha(remainPercentage > 0.125f * i ? 1.0f : 0.3f);
			}					
			ImageView imageView = convertView.findViewById(R.id.nowSolvingImage);
			// Marks the row whose id equals the manager's playing puzzle id.
			imageView.setVisibility(puzzle.getPuzzleId().equals(GenVolumesManager.getSharedManager().getPlayingPuzzleId()) ? View.VISIBLE : View.INVISIBLE);
			imageView = convertView.findViewById(R.id.thumbnailImage);
			Bitmap bitmap = puzzle.getSmallThumbnail();
			if(bitmap == null) {
				bitmap = defaultThumbnail;
			}
			imageView.setImageBitmap(bitmap);
			return convertView;
		}
	}
	
	private class MobileNewsWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Navigations from the page open through ACTION_VIEW in another app; returning true
			// stops the web view from loading them itself.
			Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
			startActivity(intent);
			return true;
		}

		/**
		 * Same handling for the older String overload.
		 */
		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("onPageFinished pageLoadStarted(%d) view=%s url=%s", pageLoadStarted ? 1 : 0, view.toString(), url);
			// Asks for the height only after a start was seen, then clears the flag so resize will
			// accept the answer.
			if (pageLoadStarted) {
				requestMobileNewsHeight();
				pageLoadStarted = false;
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("onPageStarted view=%s url=%s", view.toString(), url);
			// Blocks resize answers until this load finishes.
			pageLoadStarted = true;
			super.onPageStarted(view, url, favicon);
		}
	}
	
	// true while the mobile news page is loading
	private boolean pageLoadStarted = false;

	/**
	 * Receives the selection events of this fragment.
	 */
	public interface BonusPuzzlesListFragmentListener {
		/**
		 * @param puzzleId id of the puzzle to be playing
		 */
		void onPuzzleSelected(String puzzleId);

		/**
		 * @param volumeId id of the volume to update its puzzles
		 */
		void onPuzzlesUpdateSelected(String volumeId);
	}

}
