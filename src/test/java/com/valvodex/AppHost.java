package com.valvodex;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as its host, against the server stand-in on this machine: the
 * application from the manifest, then the launcher activity through its lifecycle. Each screen it
 * shows is saved as a PNG in target/screens (README's start command).
 */
public class AppHost extends AppTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void start() throws IOException {
		GenVolumesListActivity activity = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
		// Lets the downloads of the start answer and the welcome alert come up.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			sleep();
		}
		save(activity.getWindow().getDecorView(), "library.png");
		Dialog welcome = ShadowAlertDialog.getLatestDialog();
		if (welcome != null) {
			save(welcome.getWindow().getDecorView(), "welcome.png");
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void save(View view, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + new File(dir, name).getAbsolutePath());
	}
}
