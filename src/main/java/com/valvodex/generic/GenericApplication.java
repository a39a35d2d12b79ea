package com.valvodex.generic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.valvodex.generic.GenVolumesManager.Volume;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Base application of a puzzle family: the shared statics, the concrete classes of the family and
 * the start of the library.
 */
public abstract class GenericApplication extends Application implements IPuzzleProgressCalculator {

	private static final String FIRST_TIME_ACTIONS_DONE = "FirstTimeActionsDone";

	// Maps a generic class name to the family's concrete class.
	protected static final HashMap<String, Class<?>> concreteClasses = new HashMap<>();

	private static GenericApplication application = null;
	private static Activity currentActivity = null;
	private static boolean canPromptForRating = false;

	protected int builtinVolumesCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				currentActivity = activity;
				SharedPreferences defaults = getUserDefaults();
				if (!defaults.getBoolean(FIRST_TIME_ACTIONS_DONE, false)) {
					defaults.edit().putBoolean(FIRST_TIME_ACTIONS_DONE, true).apply();
					firstTimeActions(activity);
				}
			}
			@Override
			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}
			@Override
			public void onActivityDestroyed(Activity activity) {
				if (currentActivity == activity) {
					currentActivity = null;
				}
			}
			@Override public void onActivityStarted(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
		appInitialize();
	}

	protected void appInitialize() {
		GenVolumesManager.getSharedManager().setPuzzleProgressCalculator(this);
		try {
			builtinVolumes();
		} catch (Exception e) {
			Log.ex(e);
		}
	}

	/**
	 * Runs once, on the first activity of the first run.
	 */
	protected void firstTimeActions(Activity activity) {
		Log.i("First run of %s", getPackageName());
	}

	protected abstract void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException;

	/**
	 * The built-in volumes come first in the publish order, in the order of the list.
	 */
	protected void orderBuiltinVolumes(ArrayList<Volume> volumes) {
		int order = Integer.MAX_VALUE;
		for (Volume volume : volumes) {
			volume.setOrder(order--);
		}
	}

	public static Context getAppContext() {
		return application.getApplicationContext();
	}

	public static Resources getAppResources() {
		return application.getResources();
	}

	public static SharedPreferences getUserDefaults() {
		return application.getSharedPreferences(application.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static boolean getCanPromptForRating() {
		return canPromptForRating;
	}

	public static void setCanPromptForRating(boolean canPrompt) {
		canPromptForRating = canPrompt;
	}

	// The family is told by its code, the last part of the package name (Sud*, Dap* and Fap* resources).
	public static boolean isMultiSudoku() {
		return GenAppUtils.getFamilyName().equals("sud");
	}

	public static boolean isDotAPix() {
		return GenAppUtils.getFamilyName().equals("dap");
	}

	public static Class<?> getConcreteClass(Class<?> baseClass) {
		Class<?> concreteClass = concreteClasses.get(baseClass.getName());
		return (concreteClass != null) ? concreteClass : baseClass;
	}

	/**
	 * Callers pass no constructor arguments (null): the concrete class is made with its empty
	 * constructor.
	 */
	public static Object createConcreteObject(Class<?> baseClass, Object[] args) {
		try {
			return getConcreteClass(baseClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
