/*
 * Builds MainActivity through Robolectric's full lifecycle, then walks its decor view tree to
 * gather every visible, non-empty text. It checks the main menu labels, the bt_fin button and the
 * action bar, and renders the same decor view into a PNG file. collectTexts is the recursive
 * walker that the test feeds the decor view to.
 */
package jp.co.dradetec.android004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher would, prints the texts the main screen shows and saves it as target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	@Test
	public void mainMenuOpensWithItsButtons() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = main.getWindow().getDecorView();

		List<String> texts = new ArrayList<>();
		// Starting from the decor view also picks up any texts outside the content layout; that is
		// harmless because containsAll needs only the twelve labels to be present, in any order.
		collectTexts(root, texts);
		System.out.println("Main screen: " + texts);
		assertTrue(texts.containsAll(java.util.Arrays.asList(
				"受信", "出庫", "コース", "処分", "休憩", "浄化", "洗車", "給油", "帰庫", "見積", "配車表", "終了")));
		assertEquals(View.VISIBLE, ((Button) main.findViewById(R.id.bt_fin)).getVisibility());
		assertTrue(main.getActionBar().isShowing());

		// The bitmap takes the decor view's laid-out size, so this relies on setup() having
		// measured the window: createBitmap throws on a zero width or height.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// the target directory does not exist there.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	static void collectTexts(View v, List<String> texts) {
		// An invisible or gone view is skipped with its whole subtree, so a VISIBLE child under a
		// hidden parent never counts.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextView subclasses, so their labels are collected here too; empty texts are
		// left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
