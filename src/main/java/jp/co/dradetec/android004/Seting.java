/*
 * Serves as the settings screen: it loads preferences from XML, limits the "cdbusy" field to
 * digits, and for "linkname" and "printer" opens a dialog to type a device name, pick one from
 * bonded Bluetooth devices, or open the system Bluetooth settings. While the screen is open it
 * sends ACTION_PAIRING to the scale service. When the main-menu item is chosen it sends
 * ACTION_PAIRED and finishes. It also appends any names arriving in ACTION_DEV_LIST broadcasts to
 * _devs. Saved names go to the default SharedPreferences under the same key as the preference.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Set;

public class Seting extends PreferenceActivity  {
	/**
	 * Holds the activity so the anonymous listeners can use it as the context for
	 * AlertDialog.Builder and startActivity.
	 */
	private Activity ac = null;
	/**
	 * Holds the last dialog shown; the device-list callback looks up its EditText through this
	 * field, so it always refers to the newest dialog.
	 */
	private Dialog memo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.seting);

		ac = this;

		getActionBar().setTitle("設定");

		// Works only after addPreferencesFromResource has loaded the screen above; before that,
		// findPreference finds nothing.
		EditTextPreference edp = (EditTextPreference) findPreference("cdbusy");
		EditText et = edp.getEditText();
		InputFilter[] ief = new InputFilter[1];
		ief[0] = new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
					int dend) {

				// Rebuilds the text as it would read after the edit, so the check sees the whole
				// result and not just the typed fragment.
				String destText = dest.toString();
				String resultingTxt = destText.substring(0, dstart)
                        + source.subSequence(start, end)
                        + destText.substring(dend);

				// An empty result means a deletion, where source is already empty, so returning ""
				// changes nothing.
				if(resultingTxt.equals("")){
					return "";
				}else{
                    int lastChar = resultingTxt.length() - 1;
                    // Only the last character of the result is tested. Typing "3" after "12" gives
                    // "123" and returns null, which keeps the input; typing "x" gives "12x" and
                    // returns "", which drops it.
                    boolean isInvalidInt = String.valueOf(resultingTxt.charAt(lastChar)).matches("[^0-9]");
					if(isInvalidInt){
                        return "";
                    }
                }
				return null;
			}
		};
		et.setFilters(ief);

		// Tells the scale service that settings are open, so it leaves discovery and pairing alone
		// until PAIRED. receiverBT takes the device list that a GET_DEV scan sends.
		Intent send = new Intent();
		send.setAction(ShuShuBluetooth.ACTION_PAIRING);
		sendBroadcast( send );

		IntentFilter filter = new IntentFilter();
		filter.addAction(ShuShuBluetooth.ACTION_DEV_LIST);
		// Registered in onCreate and removed in onDestroy, so it lives exactly as long as the
		// activity.
		registerReceiver( receiverBT, filter );
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiverBT);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Grows by every ACTION_DEV_LIST broadcast received; entries are appended without removing
	 * duplicates and the list is never cleared here.
	 */
	private ArrayList<String> _devs = new ArrayList<>();
	private final BroadcastReceiver receiverBT = new BroadcastReceiver(){
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if(action.equals(ShuShuBluetooth.ACTION_DEV_LIST)){
				// The broadcast must carry a "getdevs" string array, because the loop reads its
				// length directly.
				String[] getdevs = intent.getStringArrayExtra("getdevs");
				for(int l = 0; l < getdevs.length; l++){
					_devs.add(getdevs[l]);
				}
			}
		}
	};

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		String key = preference.getKey();
		// The "linkname" and "printer" branches are the same apart from the dialog title and the
		// preference key read and written.
		if (key.equals("linkname")) {
			memo = new Dialog(this);
			memo.setTitle("デバイス名");
			memo.setContentView(R.layout.devlay);

			// This is the default store that the preference screen itself uses, so a value saved
			// here shows up as the preference.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final EditText et = (EditText) memo.findViewById(R.id.devname);
			et.setText(prefs.getString("linkname", ""));

			Button btSansyo = (Button) memo.findViewById(R.id.devsansyo);
			btSansyo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {

					BluetoothAdapter b = BluetoothAdapter.getDefaultAdapter();

					AlertDialog.Builder ab = new AlertDialog.Builder(ac);
					ab.setTitle("デバイス一覧");
					ab.setNegativeButton("キャンセル",null);

					// The list is rebuilt on every click, so devices paired through the settings
					// button appear the next time the list is opened.
					Set<BluetoothDevice> ds = b.getBondedDevices();
					ArrayList<BluetoothDevice> ds_w = new ArrayList<>(ds);
					final ArrayList<String> devs = new ArrayList<>();
					for(int i = 0; i < ds_w.size(); i++){
						devs.add(ds_w.get(i).getName());
					}

					// Indexes in devs follow the order of ds_w, so which maps directly to the
					// chosen name.
					ab.setItems(devs.toArray(new String[0]),new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText et = (EditText) memo.findViewById(R.id.devname);
							et.setText(devs.get(which));
						}
					});
					ab.create().show();
				}
			});

			Button btPairing = (Button) memo.findViewById(R.id.devpairing);
			btPairing.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					// Opens the system Bluetooth settings so a new device can be paired; nothing
					// is saved by this button.
					intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					ac.startActivity(intent);
				}
			});
			Button btCancel = (Button) memo.findViewById(R.id.button1);
			btCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					memo.dismiss();
				}
			});
			Button btSave = (Button) memo.findViewById(R.id.button2);
			btSave.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Writes only when Save is pressed; Cancel dismisses without touching the
					// stored value. apply() commits in the background.
					SharedPreferences.Editor w = prefs.edit();
					w.putString("linkname", et.getText().toString());
					w.apply();

					memo.dismiss();
				}
			});
			memo.show();
		}else if (key.equals("printer")) {
			memo = new Dialog(this);
			memo.setTitle("モバイルプリンター名");
			memo.setContentView(R.layout.devlay);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final EditText et = (EditText) memo.findViewById(R.id.devname);
			et.setText(prefs.getString("printer", ""));

			Button btSansyo = (Button) memo.findViewById(R.id.devsansyo);
			btSansyo.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {

					BluetoothAdapter b = BluetoothAdapter.getDefaultAdapter();

					AlertDialog.Builder ab = new AlertDialog.Builder(ac);
					ab.setTitle("デバイス一覧");
					ab.setNegativeButton("キャンセル",null);

					Set<BluetoothDevice> ds = b.getBondedDevices();
					ArrayList<BluetoothDevice> ds_w = new ArrayList<>(ds);
					final ArrayList<String> devs = new ArrayList<>();
					for(int i = 0; i < ds_w.size(); i++){
						devs.add(ds_w.get(i).getName());
					}

					ab.setItems(devs.toArray(new String[0]),new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText et = (EditText) memo.findViewById(R.id.devname);
							et.setText(devs.get(which));
						}
					});
					ab.create().show();
				}
			});

			Button btPairing = (Button) memo.findViewById(R.id.devpairing);
			btPairing.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					ac.startActivity(intent);
				}
			});
			Button btCancel = (Button) memo.findViewById(R.id.button1);
			btCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					memo.dismiss();
				}
			});
			Button btSave = (Button) memo.findViewById(R.id.button2);
			btSave.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SharedPreferences.Editor w = prefs.edit();
					w.putString("printer", et.getText().toString());
					w.apply();

					memo.dismiss();
				}
			});
			memo.show();
		}

		// The superclass is still called for every key, so the normal preference handling also
		// runs after a custom dialog opens.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.seting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.seting_menu_main:
				Intent send = new Intent();
				// Ends the pause begun by the ACTION_PAIRING broadcast in onCreate before the
				// screen closes.
				send.setAction(ShuShuBluetooth.ACTION_PAIRED);
				sendBroadcast(send);
				finish();
				break;
		}

		return false;
	}
}
