/*
 * Shows a page bitmap scaled uniformly so the whole page fits inside the view, drawn from the
 * top-left corner on a white background; setBitmap stores the page and calls invalidate so that
 * onDraw runs again.
 */
package jp.co.dradetec.android004;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

/**
 * 見積の情報ページを表示するだけのビュー。渡されたページを縦横比を保ってビューに収める。
 * タッチは描かず、クリックは View のまま呼び出し元へ渡す。
 */
public class DispView extends View {
	private Bitmap bitmap = null;

	public DispView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 表示するページ。null は Clear と同じ。 */
	public void setBitmap(Bitmap bm) {
		bitmap = bm;
		invalidate();
	}

	public void Clear() {
		setBitmap(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		// Skipping zero-sized bitmaps keeps the scale below finite, because dividing by a zero
		// width or height would give an infinite ratio.
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			// The smaller ratio wins so that no part of the page is cut off. For example, a
			// 1200x800 page in a 600x800 view gives min(0.5, 1.0) = 0.5, so the page is drawn as
			// 600x400.
			float s = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			Matrix m = new Matrix();
			m.setScale(s, s);
			canvas.drawBitmap(bitmap, m, null);
		}
	}
}
