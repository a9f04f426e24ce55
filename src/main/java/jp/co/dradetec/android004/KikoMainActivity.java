/*
 * Shows the full-screen return-to-depot entry screen with its own action bar title and an options
 * menu whose main-menu item closes the screen.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

/*
 * 帰庫入力
 *
 */

public class KikoMainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiko);

        //全画面表示にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );

        //アクションバーにタイトルを表示する
        getActionBar().setTitle("帰庫入力");
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_kiko_main, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Only the main-menu item is handled, and finish() returns to whichever activity started
        // this one; every path returns false.
        switch (item.getItemId()) {

		case R.id.kiko_menu_main:
					//メインへ遷移する
					finish();
					break;
				}
        return false;
	}
}
