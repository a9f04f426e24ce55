/*
 * A finger-drawing surface. During a touch the stroke builds up in path; on lift it is drawn into
 * the backing bitmap through bitmapCanvas and then reset. onDraw shows the bitmap first and the
 * unfinished stroke on top. The bitmap is created when the view first gets a size, by getBitmap,
 * or from setBitmap.
 */
package jp.co.dradetec.android004;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 指でサインや書き込みをするビュー。描いた線は白地のビットマップに書き込まれ、呼び出し元が
 * getBitmap で JPEG に保存する。setBitmap で渡された画像にはそのまま書き足す。
 */
public class SainView extends View {
	private Bitmap bitmap = null;
	private Canvas bitmapCanvas = null;
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3.0f);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setStroke(float width) {
		paint.setStrokeWidth(width);
	}

	/** 書き足すページ。null は Clear と同じ。 */
	public void setBitmap(Bitmap bm) {
		path.reset();
		if (bm == null) {
			Clear();
			return;
		}
		// Canvas needs a mutable bitmap, so an immutable page is copied; a mutable one is drawn on
		// directly, which changes the caller's bitmap.
		bitmap = bm.isMutable() ? bm : bm.copy(Bitmap.Config.ARGB_8888, true);
		bitmapCanvas = new Canvas(bitmap);
		invalidate();
	}

	/** 描いたページ。まだ大きさがなくても白紙を返す。 */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			// Before layout the size is 0, so the 1-pixel minimum keeps createBitmap from getting
			// a zero size: the result is a 1x1 white page.
			newBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
		}
		return bitmap;
	}

	public void Clear() {
		path.reset();
		if (bitmap != null) {
			bitmap.eraseColor(Color.WHITE);
		}
		invalidate();
	}

	/** 今のページを保存した後、次のページを白紙で始める。 */
	public void setNewPage() {
		Clear();
	}

	private void newBitmap(int w, int h) {
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmapCanvas = new Canvas(bitmap);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first usable size creates the bitmap; later size changes keep the existing
		// bitmap at its old size.
		if (bitmap == null && w > 0 && h > 0) {
			newBitmap(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (bitmap != null) {
			// The page is drawn unscaled at the origin, so one stroke pixel is one bitmap pixel.
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Actions other than these three only redraw and leave path as it is.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(event.getX(), event.getY());
			// This ensures that bitmap and bitmapCanvas exist before the stroke is committed.
			getBitmap();
			bitmapCanvas.drawPath(path, paint);
			path.reset();
			break;
		}
		invalidate();
		return true;
	}
}
