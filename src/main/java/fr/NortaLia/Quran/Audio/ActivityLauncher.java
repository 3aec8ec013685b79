/*
 * Starts an activity for the given Activity, either from a ready Intent or from a class name
 * resolved against the caller's own package. When the named class is an Activity it builds an
 * explicit Intent with one extra flag and passes it, wrapped in IntentStarter, to ActionRunner.
 * Any other class is instantiated and each declared method named runIntent is called with the
 * activity. ActionRunner.prepare is called before every run.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
	public static void launchIntent(final Activity activity, final Intent intent) {
		ActionRunner.prepare();
		ActionRunner.run(activity, new IntentStarter(activity, intent));
	}

	public static void launchByClassName(final Activity activity, final String action, final String packageName) {
		// The action is a bare class name: with caller package "a.b" and action "Foo" the lookup
		// is "a.b.Foo".
		final String importClass = activity.getPackageName() + "." + action;
		try {
			final Class<Activity> activityClass = Activity.class;
			final Class<?> cls = Class.forName(importClass);
			if (activityClass.isAssignableFrom(cls)) {
				final Intent intent = new Intent(activity, cls);
				intent.addFlags(67108864);
				ActionRunner.prepare();
				ActionRunner.run(activity, new IntentStarter(activity, intent));
			} else {
				// newInstance needs an accessible no-argument constructor; a failure lands in the
				// catches below.
				final Object interf = cls.newInstance();
				for (final Method method : cls.getDeclaredMethods()) {
					if (method.getName().equals("runIntent")) {
						try {
							method.invoke(interf, activity);
						} catch (final InvocationTargetException ex3) {
						}
					}
				}
			}
		} catch (ClassNotFoundException ex) {
			final String toast = "Unknown class '" + importClass + "' for '" + packageName + "' activity.";
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e2) {
		}
	}
}
