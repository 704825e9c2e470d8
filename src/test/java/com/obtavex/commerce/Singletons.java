/*
 * Uses reflection to clear the static _instance field of each manager singleton and to set
 * MainActivity's static counter back to 0, so the next getInstance builds a fresh object. Tests
 * call reset in @Before. If a field is renamed, getDeclaredField throws and every test that uses
 * reset fails.
 */
package com.obtavex.commerce;

import com.obtavex.commerce.activity.MainActivity;
import com.obtavex.commerce.manager.AppDataManager;
import com.obtavex.commerce.manager.CustomLocationManager;
import com.obtavex.commerce.manager.NetworkManager;
import com.obtavex.commerce.utill.ActiveMessageHandler;

import java.lang.reflect.Field;

/** Robolectric keeps statics from test to test: each test starts as a new process would. */
public class Singletons {
	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] {AppDataManager.class, CustomLocationManager.class, NetworkManager.class, ActiveMessageHandler.class}) {
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Field counter = MainActivity.class.getDeclaredField("counter");
		counter.setAccessible(true);
		counter.set(null, 0);
	}
}
