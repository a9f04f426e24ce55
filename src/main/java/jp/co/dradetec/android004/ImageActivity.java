/*
 * Shows the JPEG photos kept in the app's internal files directory for one record, as a strip of
 * thumbnails above a large image that can be rotated. onCreate lists the directory and picks files
 * by name on a worker thread. That thread decodes small copies and posts each one as a tappable
 * thumbnail whose tag is the file path, and the first one posted also becomes the main image.
 * LoadBitmap decodes a screen-sized copy off the main thread, and the rotate actions work on that
 * copy through the main image's tag, which both paths lock before reading or recycling it. A timer
 * keeps the action bar subtitle showing the current time.
 */
package jp.co.dradetec.android004;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageActivity extends Activity implements View.OnClickListener, Animation.AnimationListener{

	private HorizontalScrollView gallery;
	private LinearLayout galleryl;
    private List<Bitmap> listImageBitmap = new ArrayList<Bitmap>();
    private String[] filest;
    private String[] filesc;
	/**
	 * Set before each gallery animation; onAnimationEnd hides the strip only when it is false.
	 */
	private boolean Visibility;
	private String curpatht;
	private String curpathc;
	private String firstpath = "";
	private MultiScrollView sv;
	/**
	 * Record id read from the intent, 0 if absent; work-stage file names must contain it to be
	 * listed.
	 */
	private long idcour=0;
	/**
	 * When true, only names containing "mitupictmp" or "mitupic_" plus the id are listed, instead
	 * of the work-stage photos.
	 */
	private boolean ismitu = false;
	
	private ImageView mainimg;
	/**
	 * Display size in pixels, used by LoadBitmap as the divisor for the decode sample size.
	 */
	private int scr_w;
	private int scr_h;
	private Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		scr_w = size.x; 
		scr_h = size.y; 
		Intent intent = this.getIntent();
		idcour = intent.getLongExtra("idcour",0);
		ismitu = intent.getBooleanExtra("ismitu", false);
		// アクションバーの設定
	    ActionBar ab = getActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
	    ab.setTitle("写真照会");	
	    
	    // Created on the main thread, so runnables posted to it from the timer or the decoding
	    // thread run there and may touch views.
	    final Handler handler = new Handler();

	    // 指定時間毎に呼び出される
	    timer = new Timer(false);
	    // The TimerTask runs off the main thread, so the subtitle clock is updated through the
	    // handler every 1000 ms, until onDestroy cancels the timer.
	    timer.schedule(new TimerTask() {
			@Override
			public void run() {
		    	handler.post(new Runnable() {
			     @Override
			     public void run() {
			    	   Date date = new Date();
			    	   SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			    	   getActionBar().setSubtitle(sdf.format(date));
			     	}
		     	});
			}
		}, 0, 1000);	        	
	    
		gallery = (HorizontalScrollView)findViewById(R.id.horizontalScrollView2);
		galleryl = (LinearLayout)findViewById(R.id.linerlayout1);
		// ファイル検索
		filest = new File(getFilesDir().toString()).list();
		// When the files directory lists no entries, the activity closes without building the
		// gallery.
		if(filest.length == 0 && (filesc == null || filesc.length == 0)){
			finish();
		}
		else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					for(String file:filest){
						// For example, with idcour 12 and ismitu false, "作業前_12_3.jpg" is kept but
						// "作業前_123_3.jpg" is not, because the id must be followed by an
						// underscore.
						if(file.contains(".jpg") && 
								(ismitu ||
									file.contains("作業前_"+idcour+"_") ||
									file.contains("作業中_"+idcour+"_") ||
									file.contains("作業後_"+idcour+"_") ||
									file.contains("台貫上_"+idcour+"_") ||
									file.contains("排出中_"+idcour+"_") ||
									file.contains("排出後_"+idcour+"_") ||
									file.contains("sain_"+idcour) 
								) &&
								(!ismitu || file.contains("mitupictmp") || file.contains("mitupic_"+idcour)) ){
							// 読み込むファイルのサイズ調整
						    BitmapFactory.Options bop = new BitmapFactory.Options();
						    bop.inJustDecodeBounds = true;              
						    BitmapFactory.decodeFile(getFilesDir().toString()+"/"+file,bop);
						    // Bounds alone are read first to pick a sample size that fits the
						    // 200x150 box: a 3264x2448 photo gives 3264/200+1 = 17 and 2448/150+1
						    // = 17, so inSampleSize 17 is requested.
						    int w = bop.outWidth / 200 + 1;
						    int h = bop.outHeight / 150 + 1;
						    int scal = Math.max(w,h);
						    
							bop.inJustDecodeBounds = false; 
							bop.inSampleSize = scal; // bmpのサイズをを設定(1/inSize
							final Bitmap bmp = BitmapFactory.decodeFile(getFilesDir().toString()+"/"+file,bop);
							final String tfile = getFilesDir().toString()+"/"+file;
							// Views may only be created and added on the main thread, so each
							// decoded thumbnail is handed over through the handler; strip order
							// follows the directory listing.
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Density converts the 200x150 thumbnail box, the 25-high
									// label and the margins from dp to pixels.
									float rt = MyApplication.getMetrics(ImageActivity.this).density;
									// 表示処理
									ImageButton img = new ImageButton(ImageActivity.this);
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(( (int) (200*rt) ), ((int) (150*rt)));
									lp.setMargins((int) (5*rt), (int) (5*rt), (int) (5*rt), 0);
									img.setLayoutParams(lp);
									img.setScaleType(ImageView.ScaleType.FIT_CENTER);
									img.setOnClickListener(ImageActivity.this);
									img.setImageBitmap(bmp);
									img.setTag(tfile);
									// The first thumbnail added also becomes the main image, since
									// firstpath starts empty.
									if(firstpath.isEmpty()){
										// firstpath is only read and written in runnables posted
										// to the main thread, so two thumbnails cannot both claim
										// it.
										firstpath = tfile;
										LoadBitmap(firstpath);
									}
									LinearLayout l = new LinearLayout(ImageActivity.this);
									l.setOrientation(LinearLayout.VERTICAL);
									l.addView(img);
									TextView tv = new TextView(ImageActivity.this);
									// The label shows the file name alone, with the directory
									// prefix removed.
									tv.setText(tfile.replace(getFilesDir()+"/", ""));
									tv.setTextColor(Color.WHITE);
									tv.setTextSize(16);
									lp = new LinearLayout.LayoutParams( ((int) (200*rt)), ((int) (25*rt)));
									lp.setMargins((int) (5*rt),(int) (-3*rt),(int) (5*rt),(int) (5*rt));
									tv.setLayoutParams(lp);
									l.addView(tv);
									galleryl.addView(l);
								}
							});
						}
					}
				}}).start();

			// These are assigned before onCreate returns, and posted runnables run after it, so
			// LoadBitmap from the first thumbnail already finds sv and mainimg set.
			mainimg = (ImageView)findViewById(R.id.imageView1);
			sv = (MultiScrollView)findViewById(R.id.scrollView1);
			sv.hscroll = (HorizontalScrollView)findViewById(R.id.horizontalScrollView1);
			sv.img = mainimg;
			sv.gallery = gallery;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the timer thread from posting clock updates to a destroyed activity.
		timer.cancel();
		super.onDestroy();
	}
	
	//アクションメニューを選択
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.image, menu);
		return true;
	}	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Animation ami;
		// 返すホームボタン
	    switch (item.getItemId()) {
	    case android.R.id.home:
			// The home button only brings the strip back when it is hidden; Visibility true makes
			// onAnimationEnd leave it shown after the down animation.
			if(gallery.getVisibility() == View.GONE){
				Visibility = true;
				gallery.setVisibility(View.VISIBLE);
				ami = AnimationUtils.loadAnimation(this, R.anim.down);
				ami.setAnimationListener(this);
				gallery.startAnimation(ami);
			}	    
			break;
		case R.id.action_90:
			// Each rotation plays the up animation with Visibility false, so the strip is removed
			// from the layout when the animation ends.
			Visibility = false;
			ami = AnimationUtils.loadAnimation(this, R.anim.up);
			ami.setAnimationListener(this);
			gallery.startAnimation(ami);
			BitmapRotate(90);
	        break;
		case R.id.action_180:
			Visibility = false;
			ami = AnimationUtils.loadAnimation(this, R.anim.up);
			ami.setAnimationListener(this);
			gallery.startAnimation(ami);
			BitmapRotate(180);
	        break;
		case R.id.action_270:
			Visibility = false;
			ami = AnimationUtils.loadAnimation(this, R.anim.up);
			ami.setAnimationListener(this);
			gallery.startAnimation(ami);
			BitmapRotate(270);
	        break;
	    case R.id.menu_ret :
	    	finish();
	    	break;
	    }	
		// The superclass result is returned for every item, including the ones handled here.
		return super.onMenuItemSelected(featureId, item);
	}	
	
	@Override
	public void onClick(View v){
		LoadBitmap(v);
	}
	
	private void LoadBitmap(String filepath){

		// LoadBitmap runs on the main thread, from a tap or a posted thumbnail runnable, so this
		// handler posts back to it.
		final Handler handler = new Handler();

		// The main image's tag always holds its current Bitmap, while thumbnail tags hold file
		// paths. The previous bitmap is recycled once the new one is shown.
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		// Before sv is laid out its width is 0, so the display size is used instead, with 56 taken
		// off the height; the height fallback tests the same width.
		final int width = (sv.getWidth() == 0 ? point.x : sv.getWidth());
		final int height = (sv.getWidth() == 0 ? point.y - 56 : sv.getHeight());
		new Thread(new Runnable(){
			@Override
			public void run() {
			    BitmapFactory.Options bop = new BitmapFactory.Options();
			    bop.inJustDecodeBounds = true;              
			    BitmapFactory.decodeFile(filepath,bop);
			    // For example, a 4000x3000 photo on a 1080x1920 screen gives 4000/1080+1 = 4 and
			    // 3000/1920+1 = 2, so inSampleSize 4 is requested.
			    int w = bop.outWidth / scr_w + 1;
			    int h = bop.outHeight / scr_h + 1;
			    int scal = Math.max(w,h);
			    float dw = width / (float)bop.outWidth;
			    float dh = height / (float)bop.outHeight;
			    // The smaller factor keeps the aspect ratio. In a 1080x1600 area, 4000x3000 gives
			    // 0.27 and about 0.53, so the box is 1080x810. The box comes from the file's
			    // bounds, not the decoded size.
			    float dscal = Math.min(dw, dh);
			    dw = (int)(bop.outWidth * dscal);
			    dh = (int)(bop.outHeight * dscal);
				bop.inJustDecodeBounds = false; 
				bop.inSampleSize = scal; // bmpのサイズをを設定(1/inSize
				final Bitmap bmp = BitmapFactory.decodeFile(filepath,bop);
				final float tdw = dw;
				final float tdh = dh;
				handler.post(new Runnable(){

					@Override
					public void run() {
						Bitmap orig = (Bitmap)mainimg.getTag();
						mainimg.setImageBitmap(bmp);
						mainimg.setTag(bmp);
						// Recycling only after the new bitmap is set keeps the view from drawing a
						// recycled one; the lock waits for any rotation still copying it.
						if(orig != null){
							synchronized(orig){ orig.recycle(); }
						}
						// Equal margins centre the box: 1080x810 in 1080x1600 gets top and bottom
						// margins of 800-405 = 395 and side margins of 0.
						int t = height / 2 - ((int)(tdh / 2));
						int l = width / 2 -  ((int)(tdw / 2));
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
								((int)tdw),((int)tdh));
						rlp.setMargins(l, t, l, t);
						mainimg.setLayoutParams(rlp);
					}
				});
			}
		}).start();
	}
	
	private void LoadBitmap(View v){
		// Thumbnail tags hold the absolute file path set when the strip was built.
		final String filepath = (String)v.getTag();
		LoadBitmap(filepath);
	}

	private void BitmapRotate(int rotate){
		// This rotates whichever bitmap is currently stored in the main image's tag; with none
		// shown yet there is nothing to rotate.
		final Bitmap orig = (Bitmap)mainimg.getTag();
		if(orig == null){
			return;
		}
		final Handler handler = new Handler();

		Runnable o = new Runnable(){
			@Override
			public void run() {
				Matrix mat = new Matrix();
				// rotate is 90, 180 or 270 degrees, as passed from the menu actions.
				mat.setRotate(rotate);
				final Bitmap dbmp;
				// A bitmap replaced meanwhile has been recycled on the main thread and is not
				// rotated.
				synchronized(orig){
					if(orig.isRecycled()){
						return;
					}
					// The copy is made while holding the lock, so the main thread cannot recycle
					// orig partway through.
					dbmp = Bitmap.createBitmap(orig,0,0,orig.getWidth(),orig.getHeight(),mat,true);
				}
				handler.post(new Runnable(){

					@Override
					public void run() {
						// Only the rotated copy is kept; the bitmap it replaces is recycled once
						// it is no longer shown, and the next rotate or load recycles this one.
						Bitmap old = (Bitmap)mainimg.getTag();
						// Clearing first means the view no longer refers to the old bitmap by the
						// time it is recycled.
						mainimg.setImageBitmap(null);
						mainimg.setImageBitmap(dbmp);
						mainimg.setTag(dbmp);
						synchronized(old){ old.recycle(); }
						// 表示サイズを計算、再配置
						float dw = sv.getWidth() / (float)dbmp.getWidth();
						float dh = sv.getHeight() / (float)dbmp.getHeight();
						// For example, a 1000x750 bitmap turned 90 degrees is 750x1000. In a
						// 1080x1600 area the factors are 1.44 and 1.6, so it is shown at 1080x1440
						// with a top margin of 800-720 = 80.
						float dscal = Math.min(dw, dh);
						dw = dbmp.getWidth() * dscal;
						dh = dbmp.getHeight() * dscal;
						int t = sv.getHeight() / 2 - ((int)(dh / 2));
						int l = sv.getWidth() / 2 -  ((int)(dw / 2));
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
								((int)dw),((int)dh));
						rlp.setMargins(l, t, l, t);
						mainimg.setLayoutParams(rlp);
					}
				});
			}
		};
		new Thread(o).start();
	}
	
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the up animation, run with Visibility false, ends with the strip gone; after the
		// down animation it stays visible.
		if(!Visibility){
			gallery.setVisibility(View.GONE);				
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// 実行不要
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// 実行不要
	}

}
