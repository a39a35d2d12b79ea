package com.valvodex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvodex.generic.GenConfigurationManager;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenNotificationCenter;
import com.valvodex.generic.GenServerInfoManager;
import com.valvodex.generic.GenVolumesManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs a test in the application that Robolectric makes from the manifest. The app's singletons
 * outlive a test in Robolectric's class loader, so they are dropped after each one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	@After
	public void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {GenVolumesManager.class, GenInAppPurchaseManager.class,
				GenConfigurationManager.class, GenServerInfoManager.class}) {
			reset(c, "sharedManager");
		}
		reset(GenNotificationCenter.class, "sharedCenter");
	}

	private static void reset(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 10 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
