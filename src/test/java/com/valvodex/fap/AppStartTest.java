/*
 * Checks the first and a second launch of the launcher activity. It covers the application class
 * and the concrete puzzle activity it maps to, and the first-time actions that write the
 * precision-cursor setting. It also checks that the welcome alert's positive button opens help,
 * and that a relaunch neither shows the alert nor resets the setting.
 */
package com.valvodex.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valvodex.AppTestBase;
import com.valvodex.generic.GenHelpActivity;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.GenericApplication;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends AppTestBase {

	@Test
	public void firstStartShowsWelcomeAndRunsFirstTimeActionsOnce() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Fill_a_PixApplication);
		assertEquals(FapPuzzleActivity.class, GenericApplication.getConcreteClass(GenPuzzleActivity.class));
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		// The key is absent before any activity starts, so the false value read after setup must
		// come from the first-time actions.
		assertFalse(settings.contains("Settings-PrecisionCursor"));

		ActivityController<GenVolumesListActivity> controller = Robolectric.buildActivity(GenVolumesListActivity.class).setup();
		GenVolumesListActivity activity = controller.get();
		assertFalse(settings.getBoolean("Settings-PrecisionCursor", true));
		assertEquals(activity, GenericApplication.getCurrentActivity());

		// Runs the main looper one second forward so posted work, including showing the welcome
		// alert, gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(welcome);
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(GenHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A second launch neither welcomes nor runs the first-time actions again.
		settings.edit().putBoolean("Settings-PrecisionCursor", true).commit();
		// Clears the recorded dialogs so the null check below only sees an alert from the second
		// launch.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(GenVolumesListActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// Still true: the first-time actions that wrote false did not run again.
		assertTrue(settings.getBoolean("Settings-PrecisionCursor", false));
	}
}
