/*
 * Makes a vertical ScrollView that pans in two directions and zooms an ImageView with a two-finger
 * pinch. When not pinching, each touch event goes to the inner hscroll and to this view's own
 * onTouchEvent, so one drag scrolls both ways. When a second finger goes down, it records the
 * image size, the scroll offset inside the image, the finger distance and the midpoint, then
 * enters pinch mode. Later moves resize the image and scroll so the content under the midpoint
 * stays put. hscroll, gallery and img must all be set before any touch arrives.
 */
package jp.co.dradetec.android004;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class MultiScrollView extends ScrollView {

	public HorizontalScrollView hscroll;
	public HorizontalScrollView gallery;
	
	public ImageView img;
	private Context cnt;
	
	private int w = 0;			//元画像の幅
	private int h = 0;			//元画像の高さ
	private int x = 0;			//開始時の横方向Scroll位置（イメージ内）
	private int y = 0;			//開始時の縦方向Scroll位置（イメージ内）
	private boolean fg = false;	//ピンチ移動モード？
	/**
	 * Finger distance when the pinch began, used as the divisor for the zoom ratio.
	 */
	private float initLength = 1f;
    /**
     * Midpoint of the two fingers when the pinch began; getMiddle overwrites this same object.
     */
    private PointF point = new PointF();
    
	public MultiScrollView(Context context) {
		super(context);
		cnt = context;
	}
	public MultiScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cnt = context;
	}

	public void setImageView(ImageView i) {
		img = i;
	}
	
	public void AddChild(View v) {
		hscroll.addView(v);
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
	
		// Lifting either finger ends pinch mode, so the remaining finger pans normally again.
		case MotionEvent.ACTION_POINTER_1_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_UP:
			//終了時
			fg = false;
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
			//挟み込む
			if( gallery.getVisibility()==View.VISIBLE ){
				Animation ami = AnimationUtils.loadAnimation(cnt, R.anim.up);
				ami.setAnimationListener(new Animation.AnimationListener(){
					public void onAnimationEnd(Animation arg0){
						gallery.setVisibility(View.GONE);
					}
					public void onAnimationRepeat(Animation arg0){}
					public void onAnimationStart(Animation arg0){}
				});
				gallery.startAnimation(ami);
			}
			// These are captured once per pinch, so each move scales from this snapshot rather
			// than from the previous move; x and y are the scroll position measured from the
			// image's left and top edges.
			w = img.getWidth();
			h = img.getHeight();
			x = hscroll.getScrollX() - img.getLeft();
			y = getScrollY() - img.getTop();
			initLength = getLength(event);
			point = getMiddle(event, point);
			fg = true;
			break;
		case MotionEvent.ACTION_MOVE:
			//移動時
			if( !fg ) break;
			float currentLength = getLength(event);
			// The length is 0 when only one pointer is present, and returning here also skips the
			// normal forwarding below.
			if( currentLength==0f ) return true;
			// Example: the fingers start 200 apart and are now 300 apart, so bai is 1.5 and a
			// 400x300 image becomes 600x450.
			float bai = currentLength / initLength;
			int _w = (int) (w*bai);
			int _h = (int) (h*bai);
            
			int mt = 0;
			int ml = 0;
            int r = _w;
            int b = _h;
            // This compares against the image's current laid-out height, not the new _h, so
            // centering follows the previous size.
            if( getHeight()>img.getHeight() ){
            	//上下方向
            	mt = getHeight()/2 - img.getHeight()/2;
            	b += mt;
            }
            if( getWidth()>img.getWidth() ){
            	//左右方向
            	ml = getWidth()/2 - img.getWidth()/2;
            	r += ml;
            }
            //イメージ画像のレイアウト設定
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(_w,_h);
			rl.setMargins(ml, mt, ml, mt);
			img.setLayoutParams(rl);
			
			//横方向移動
			int hsp = Math.round(bai * (x + point.x) - point.x);
			// Results of zero or less are skipped, so the horizontal position stays where it was
			// instead of going to zero.
			if( hsp>0 )hscroll.scrollTo(hsp, 0);
			
			//縦方向移動
			int vsp = Math.round(bai * (y + point.y) - point.y);
			if( vsp>0 )smoothScrollTo(0, vsp);
            
			Log.d("zoom", "l:"+ml+" t:"+mt
					+" hsp:"+hsp+" vsp:"+vsp);
			break;
		case MotionEvent.ACTION_DOWN:
			//タッチ開始時、ギャラリーを隠す
			if( gallery.getVisibility()==View.VISIBLE ){
				Animation ami = AnimationUtils.loadAnimation(cnt, R.anim.up);
				ami.setAnimationListener(new Animation.AnimationListener(){
					public void onAnimationEnd(Animation arg0){
						gallery.setVisibility(View.GONE);
					}
					public void onAnimationRepeat(Animation arg0){}
					public void onAnimationStart(Animation arg0){}
				});
				gallery.startAnimation(ami);
			}
			break;
		}

		// In pinch mode the event is not forwarded, so no panning happens while zooming.
		if( !fg ){
			//通常の移動処理
			//横スクロール計算
			hscroll.dispatchTouchEvent(event);
			//縦スクロール計算
			onTouchEvent(event);
		}
        
		// This assumes hscroll already has at least one child.
		Log.d("zoom",
				"w:"+hscroll.getChildAt(0).getWidth()
				+" h:"+hscroll.getChildAt(0).getHeight()
				+" hspos:"+hscroll.getScrollX()
				+" vspos:"+getScrollY()
				);
		
		// Every event is reported as handled, whatever its action.
		return true;
	}

    /**
     * Returns the straight-line distance between pointers 0 and 1, or 0 when there is one pointer.
     */
    private float getLength(MotionEvent event) {
        float length = 0.f;
        if (event.getPointerCount() > 1) {
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            length = FloatMath.sqrt(x * x + y * y);
		}
        return length;
    }
    
    /**
     * Needs at least two pointers; it writes the average of their positions into p and returns p.
     */
    private PointF getMiddle(MotionEvent event,PointF p) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        p.set(x/2, y/2);
        return p;
    }
}
