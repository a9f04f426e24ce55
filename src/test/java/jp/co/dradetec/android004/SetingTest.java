/*
 * Opens Seting and Oshirase the way a user does, through the main screen's options menu, and
 * exercises what they show. The tests cover the dbip and cdbusy text preferences and the linkname
 * dialog, where only button2 saves. They also cover leaving settings through its own menu and the
 * お知らせ list. openFromMain checks that the menu click started the expected activity and builds it
 * from that same intent. prefs reads back what each dialog committed to the default preferences.
 */
package jp.co.dradetec.android004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetingTest {

	/**
	 * getNextStartedActivity consumes the intent the menu click recorded, so each call sees only
	 * the activity this click started.
	 */
	private static <T extends android.app.Activity> ActivityController<T> openFromMain(int menuId, Class<T> cls) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(menuId);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void editsAKey() {
		Seting seting = openFromMain(R.id.menu_settings, Seting.class).get();
		Fixture.clickPreference(seting, "dbip");
		EditTextPreference dbip = (EditTextPreference) seting.findPreference("dbip");
		dbip.getEditText().setText("127.0.0.1");
		((AlertDialog) dbip.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets queued main-thread work from the positive click run before the stored value is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("127.0.0.1", prefs().getString("dbip", ""));

		Fixture.clickPreference(seting, "cdbusy");
		EditTextPreference cdbusy = (EditTextPreference) seting.findPreference("cdbusy");
		cdbusy.getEditText().setText("12");
		// The field ends up holding "12a", yet the assertion below requires exactly "12" to be
		// stored, so a non-digit must never reach cdbusy.
		cdbusy.getEditText().append("a");
		((AlertDialog) cdbusy.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12", prefs().getString("cdbusy", ""));
	}

	@Test
	public void deviceNameDialogSavesOnButton2Only() {
		Seting seting = openFromMain(R.id.menu_settings, Seting.class).get();
		Fixture.clickPreference(seting, "linkname");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.devname)).setText("DP5500-1");
		// button1 closes the dialog without saving: linkname stays at the default "".
		dialog.findViewById(R.id.button1).performClick();
		assertEquals("", prefs().getString("linkname", ""));

		// The preference is clicked again because button1 dismissed the first dialog; the latest
		// dialog is the new one.
		Fixture.clickPreference(seting, "linkname");
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.devname)).setText("DP5500-1");
		// Only button2 commits the typed name, and it also closes the dialog.
		dialog.findViewById(R.id.button2).performClick();
		assertEquals("DP5500-1", prefs().getString("linkname", ""));
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void leavingByItsMenuBroadcastsPairedAndLetsGoOfItsReceiver() {
		ActivityController<Seting> controller = openFromMain(R.id.menu_settings, Seting.class);
		Seting seting = controller.get();
		// Leaving through the settings menu must finish Seting, and ACTION_PAIRED must be the last
		// broadcast sent.
		shadowOf(seting).clickMenuItem(R.id.seting_menu_main);
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(ShuShuBluetooth.ACTION_PAIRED, last.getAction());
		assertTrue(seting.isFinishing());
		// Drives the rest of the lifecycle. Afterwards no registered receiver may be an inner
		// class of Seting, so Seting must unregister its receiver by destroy.
		controller.pause().stop().destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertTrue(w.getBroadcastReceiver().getClass().getEnclosingClass() != Seting.class);
		}
	}

	@Test
	public void oshiraseListsItsRowAndButton1ClosesIt() {
		Oshirase oshirase = openFromMain(R.id.menu_oshirase, Oshirase.class).get();
		ListView list = (ListView) oshirase.findViewById(R.id.listView1);
		// The adapter holds one row before layout; populateItems creates the child views, so
		// getChildAt(0) is not null.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("19/12/05～19/12/31", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item1)).getText().toString());
		oshirase.findViewById(R.id.button1).performClick();
		assertTrue(oshirase.isFinishing());
	}
}
