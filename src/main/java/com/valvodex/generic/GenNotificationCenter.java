/*
 * Routes named notifications from posters to registered observers through one shared instance.
 * Each registration pairs an observer with an optional name filter and an optional sender filter.
 * Posting wraps the name, sender and user info in a Notification and calls each matching observer
 * in registration order. The list is guarded by the instance lock, but observers are called from a
 * copy, outside the lock.
 */
package com.valvodex.generic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Delivers named notifications to the observers registered for them, on the thread that posts.
 */
public class GenNotificationCenter {

	private static GenNotificationCenter sharedCenter = null;

	public interface Observer {
		void onNotification(Notification notification);
	}

	public static class Notification {
		private final String name;
		private final Object sender;
		private final Map<String, Object> userInfo;

		private Notification(String name, Object sender, Map<String, Object> userInfo) {
			this.name = name;
			this.sender = sender;
			// A null userInfo becomes an immutable empty map, so getUserInfo never returns null.
			this.userInfo = (userInfo == null) ? Collections.emptyMap() : userInfo;
		}

		public String getName() {return name;}
		public Object getSender() {return sender;}
		public Map<String, Object> getUserInfo() {return userInfo;}
	}

	private static class Registration {
		final String name;
		final Object sender;
		final Observer observer;

		Registration(String name, Object sender, Observer observer) {
			this.name = name;
			this.sender = sender;
			this.observer = observer;
		}
	}

	private final List<Registration> registrations = new ArrayList<>();

	public static synchronized GenNotificationCenter getSharedCenter() {
		if (sharedCenter == null) {
			sharedCenter = new GenNotificationCenter();
		}
		return sharedCenter;
	}

	/**
	 * A null name observes every notification, a null sender observes any sender.
	 */
	public synchronized void addObserver(String name, Object sender, Observer observer) {
		// Duplicates are not checked, so adding the same observer twice makes it receive each
		// matching notification twice.
		registrations.add(new Registration(name, sender, observer));
	}

	public synchronized void removeObserver(Observer observer) {
		// Drops every registration of this observer, whatever its name or sender. Observers
		// compare by identity.
		registrations.removeIf(r -> r.observer == observer);
	}

	public synchronized void removeObserver(Observer observer, String name, Object sender) {
		// The name must match exactly, so a null name removes only registrations made with a null
		// name. A null sender removes that name's registrations for any sender.
		registrations.removeIf(r -> r.observer == observer && Objects.equals(r.name, name) && (sender == null || r.sender == sender));
	}

	public void postNotification(String name, Object sender, Map<String, Object> userInfo) {
		Notification notification = new Notification(name, sender, userInfo);
		List<Registration> targets;
		synchronized (this) {
			// Only the copy is taken under the lock, so an observer may post or register without
			// blocking on it. An observer added during dispatch receives only later notifications.
			targets = new ArrayList<>(registrations);
		}
		// The copy lets an observer remove itself, or others, while it is notified.
		for (Registration r : targets) {
			// Senders compare by identity. A post with a null name reaches only observers
			// registered with a null name.
			if ((r.name == null || r.name.equals(name)) && (r.sender == null || r.sender == sender)) {
				r.observer.onNotification(notification);
			}
		}
	}
}
