/*
 * Checks AppDataManager's device and app facts against values planted in Robolectric's secure
 * settings and telephony shadow. Its page stack is checked through the private pageInfoStacks
 * field. setUp resets the singleton and hands it the application context before each test.
 */
package com.obtavex.commerce.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obtavex.commerce.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AppDataManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AppDataManager data;

	@Before
	public void setUp() throws Exception {
		Singletons.reset();
		data = AppDataManager.getInstance();
		data.setContext(app);
	}

	@Test
	public void deviceAndAppFacts() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// The id is the name-based UUID of the ANDROID_ID bytes, and it is kept: after ANDROID_ID
		// changes, the first value still comes back.
		String id = data.getDeviceId(app);
		assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes()).toString(), id);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff");
		assertEquals(id, data.getDeviceId(app));

		// The operator string splits into a three-digit MCC and the rest as MNC, so 45005 gives
		// 450 and 05.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
		assertEquals("450", data.getMcc(app));
		assertEquals("05", data.getMnc(app));

		assertEquals("1.0.0", data.getAppVersion(app));
	}

	@Test
	public void sharedAndroidIdGivesRandomButKeptId() {
		// For this particular ANDROID_ID the id is not derived from it, yet repeated calls return
		// the same value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String id = data.getDeviceId(app);
		assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes()).toString(), id);
		assertEquals(id, data.getDeviceId(app));
	}

	@Test
	public void unknownOperatorIsNotKept() {
		// With no operator set, the MCC is empty and that answer is not kept, so a later operator
		// of 310260 is read fresh as 310 and 260.
		assertEquals("", data.getMcc(app));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
		assertEquals("310", data.getMcc(app));
		assertEquals("260", data.getMnc(app));
	}

	@Test
	public void popPageInfoRemovesTheTopEntry() throws Exception {
		data.pushPageInfo("home", "list");
		data.pushPageInfo("cart", "list");
		data.pushPageInfo("home", "list");
		// Entries are stored as page_type strings, so home and list become home_list, and
		// duplicates are allowed. Pop drops the newest entry and leaves the first two in push
		// order.
		data.popPageInfo();
		Field stack = AppDataManager.class.getDeclaredField("pageInfoStacks");
		stack.setAccessible(true);
		assertEquals(Arrays.asList("home_list", "cart_list"), stack.get(data));
	}
}
