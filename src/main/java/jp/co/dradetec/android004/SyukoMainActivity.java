/*
 * Screen for shipment entry: it shows the layout full-screen with a title and an options menu
 * whose one item finishes the activity. When the menu is created it installs a layout factory that
 * enlarges the text of icon-menu item views.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class SyukoMainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_syuko);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getActionBar().setTitle("出庫入力");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_syuko_main, menu);

		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,
									 AttributeSet attrs) {

				// Only views with this name are built here; returning null for any other name lets
				// the inflater create the view as usual.
				if(name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						LayoutInflater f = getLayoutInflater();
						final View v = f.createView(name, null, attrs);

						// Posted to the main looper so the size is set after this inflation call
						// returns, rather than during it.
						new Handler().post(new Runnable() {
							public void run() {
								((TextView) v).setTextSize(20f);
							}
						});
						return v;

					} catch(InflateException e) {
					} catch (ClassNotFoundException e) {}
				}

				return null;
			}
		});


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.syuko_menu_main:
			finish();
			break;
		}
		return false;
	}

}
