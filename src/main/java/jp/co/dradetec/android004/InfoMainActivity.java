/*
 * Lets the user draw on a series of page images and then hands the list of page files back to the
 * caller. onCreate reads the path list from the launching intent and loads page 1 into the
 * SainView. It also wires OK to save the shown page and return the list, and Cancel to close
 * without a result. onOptionsItemSelected moves between pages, appends new pages, clears the view,
 * and sets pen colour and width. Every page change first writes the shown drawing as a JPEG to
 * that page's own path, then loads the target path if that file exists. files, cur_page and
 * max_page are shared by all these steps and must stay in step.
 */
package jp.co.dradetec.android004;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfoMainActivity extends Activity {
    /**
     * Page image paths, where page n lives at index n-1; onCreate replaces this list with the one
     * from the intent.
     */
    public List<String> files = new ArrayList<String>();
    /**
     * Number of pages, kept equal to files.size() by onCreate and by the add-page branch.
     */
    public int max_page = 1;
    /**
     * Shown page, 1-based, kept within 1..max_page by the clamps in the page moves.
     */
    public int cur_page = 1;
	/**
	 * Holds this activity for the OK listener, inside which this refers to the anonymous listener
	 * instead.
	 */
	private Activity ac;

    @SuppressLint("SdCardPath")
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // Hides the status bar while the drawing screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ac = this;

        // Formats the time of day to the millisecond to keep temporary page file names apart, e.g.
        // 09:05:03.120 gives 090503120.
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");

        // The launching intent must carry a "files" string list; an empty list still starts the
        // screen with one page.
        files = ac.getIntent().getStringArrayListExtra("files");
        if (files.size() == 0) {
        	// This is only a name, and no file is written until the page is saved, so the exists
        	// check below skips loading. At 09:05:03.120 the path ends in mitutmp_1_090503120.jpg
        	// in the app's private files folder.
        	String file = this.getFilesDir() + "/mitutmp_" + cur_page + "_" + sdf.format(new Date()) + ".jpg";
            files.add(file);
        }
        max_page = files.size();

        SainView view = (SainView) findViewById(R.id.vw_info);
        String file = files.get(cur_page-1);
        File f = new File(file);
        // A page whose file is missing leaves the view as it was created.
        if (f.exists()) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	// Requests a bitmap whose pixels can be changed after decoding, rather than the
        	// immutable default.
        	options.inMutable = true;
        	Bitmap bm = BitmapFactory.decodeFile(file, options);
        	view.setBitmap(bm);
        }
        ActionBar ab = getActionBar();
    	// The title ends with the page position, e.g. 1/3.
    	ab.setTitle("情報入力　" + cur_page + "/" + max_page);

    	// OK writes the shown page over its path at JPEG quality 100, then returns the whole list
    	// with RESULT_OK; other pages were already written when the user left them.
    	Button bt = (Button)findViewById(R.id.bt_ok);    	
    	bt.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    			SainView view = (SainView) findViewById(R.id.vw_info);
    			Bitmap  bitmap;
    			bitmap = view.getBitmap();

    			try {
    				String file = files.get(cur_page-1);
    				FileOutputStream out = new FileOutputStream(new File(file));
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    				out.close();
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}

    			// Reached even when writing failed, because the exceptions are only printed, so
    			// the caller still gets RESULT_OK.
    			Intent data = new Intent();
    			// The cast holds because files was replaced by the ArrayList taken from the
    			// intent.
    			data.putStringArrayListExtra("files", (ArrayList<String>) files);
    			ac.setResult(Activity.RESULT_OK, data);
    			finish();
    		}
    	});

    	Button bt1 = (Button)findViewById(R.id.bt_cancel);    	
    	bt1.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    			// Cancel sets no result, so the caller sees RESULT_CANCELED, but pages already
    			// saved by page moves stay on disk.
    			finish();
    		}
    	});

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.activity_info_main, menu);
        return true;
    }
    
    @SuppressLint("SdCardPath") 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add-page branch uses this, to name the new page's file.
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");

    	switch (item.getItemId()) {

    	case R.id.sain_menu_clear:
    		{
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			// Clear breaks rather than returning true, as the page branches do, so its return
    			// value comes from the superclass.
    			vw.Clear();
    			break;
    		}
    	case R.id.sain_menu_pdown:
    		{
    			SainView sain = (SainView)findViewById(R.id.vw_info);
    			Bitmap bitmap;
    			bitmap = sain.getBitmap();

    			// The write comes before the move so the shown drawing is kept; if it throws, the
    			// counter and title changes below are skipped and the same page stays shown.
    			try {
    				String file = files.get(cur_page-1);
    				FileOutputStream out = new FileOutputStream(new File(file));
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    				out.close();

    				// Moves to the next page and clamps; on the last of 3 pages cur_page goes 3 to
    				// 4 and back to 3, so the file just written is reloaded.
    				cur_page++;
    				if (cur_page > max_page){
    					cur_page = max_page;
    				}

    				String file2 = files.get(cur_page-1);
    				File f = new File(file2);
    				// If the target file was never written, the view keeps the drawing it already
    				// shows.
    				if (f.exists()) {
    					BitmapFactory.Options options = new BitmapFactory.Options();
    					options.inMutable = true;
    					Bitmap bm = BitmapFactory.decodeFile(file2, options);
    					sain.setBitmap(bm);
    				}
    		    	ActionBar ab = getActionBar();
    		    	ab.setTitle("情報入力　" + cur_page + "/" + max_page);

    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}

    			break;
    		}
    	case R.id.sain_menu_pup:
    		{
    			SainView sain = (SainView)findViewById(R.id.vw_info);
    			Bitmap bitmap;
    			bitmap = sain.getBitmap();

    			// Same save-first order as the next-page branch, so a failed write leaves the
    			// current page shown.
    			try {
    				String file = files.get(cur_page-1);
    				FileOutputStream out = new FileOutputStream(new File(file));
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    				out.close();

    				// Moves to the previous page and clamps at 1; on page 1 the same file is
    				// reloaded right after being written.
    				cur_page--;
    				if (cur_page < 1){
    					cur_page = 1;
    				}

    				String file2 = files.get(cur_page-1);
    				File f = new File(file2);
    				if (f.exists()) {
    					BitmapFactory.Options options = new BitmapFactory.Options();
    					options.inMutable = true;
    					Bitmap bm = BitmapFactory.decodeFile(file2, options);
    					sain.setBitmap(bm);
    				}
    		    	ActionBar ab = getActionBar();
    		    	ab.setTitle("情報入力　" + cur_page + "/" + max_page);

    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}

    			break;
    		}
    	case R.id.sain_menu_padd:
    		{
    			SainView sain = (SainView)findViewById(R.id.vw_info);
    			Bitmap bitmap;
    			bitmap = sain.getBitmap();

    			try {
    				// Saving the shown page first keeps its drawing before the view is given a
    				// fresh page.
    				String file = files.get(cur_page-1);
    				FileOutputStream out = new FileOutputStream(new File(file));
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    				out.close();

    				// The new page's path is appended at the end of the list, named with its own
    				// page number, whichever page is shown.
    				files.add(this.getFilesDir() + "/mitutmp_" + (max_page + 1) + "_" + sdf.format(new Date()) + ".jpg");

    				// Called before the counters change, while the just-saved page is still
    				// current. The new page is the last one, whichever page was shown.
    				sain.setNewPage();
    				// With 3 pages and page 2 shown, page 2 is saved, a mitutmp_4_ path is
    				// appended, and both counters become 4.
    				max_page++;
    				cur_page = max_page;
    		    	ActionBar ab = getActionBar();
    		    	ab.setTitle("情報入力　" + cur_page + "/" + max_page);

    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}

    			break;
    		}
    	case R.id.sain_menu_color_white:
    		{
    			// Flips the item's check mark and returns true so the superclass is not consulted;
    			// every colour and width branch below follows this pattern.
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xffffffff);
    			return true;  
    		}
    	case R.id.sain_menu_color_black:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xff000000);
    			return true;  
    		}
    	case R.id.sain_menu_color_ltgray:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xffcccccc);
    			return true;  
    		}
    	case R.id.sain_menu_color_gray:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xff888888);
    			return true;  
    		}
    	case R.id.sain_menu_color_dkgray:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xff444444);
    			return true;  
    		}
    	case R.id.sain_menu_color_red:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xffff0000);
    			return true;  
    		}
    	case R.id.sain_menu_color_green:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xff00ff00);
    			return true;  
    		}
    	case R.id.sain_menu_color_blue:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xff0000ff);
    			return true;  
    		}
    	case R.id.sain_menu_color_yellow:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xffffff00);
    			return true;  
    		}
    	case R.id.sain_menu_color_cyan:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xff00ffff);
    			return true;  
    		}
    	case R.id.sain_menu_color_magenta:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setColor(0xffff00ff);
    			return true;  
    		}
    	case R.id.sain_menu_w1:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			// Each width item passes its own number, 1 to 20, straight to setStroke.
    			vw.setStroke(1);
    			return true;  
    		}
    	case R.id.sain_menu_w2:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(2);
    			return true;  
    		}
    	case R.id.sain_menu_w3:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(3);
    			return true;  
    		}
    	case R.id.sain_menu_w4:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(4);
    			return true;  
    		}
    	case R.id.sain_menu_w5:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(5);
    			return true;  
    		}
    	case R.id.sain_menu_w6:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(6);
    			return true;  
    		}
    	case R.id.sain_menu_w7:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(7);
    			return true;  
    		}
    	case R.id.sain_menu_w8:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(8);
    			return true;  
    		}
    	case R.id.sain_menu_w9:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(9);
    			return true;  
    		}
    	case R.id.sain_menu_w10:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(10);
    			return true;  
    		}
    	case R.id.sain_menu_w11:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(11);
    			return true;  
    		}
    	case R.id.sain_menu_w12:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(12);
    			return true;  
    		}
    	case R.id.sain_menu_w13:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(13);
    			return true;  
    		}
    	case R.id.sain_menu_w14:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(14);
    			return true;  
    		}
    	case R.id.sain_menu_w15:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(15);
    			return true;  
    		}
    	case R.id.sain_menu_w16:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(16);
    			return true;  
    		}
    	case R.id.sain_menu_w17:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(17);
    			return true;  
    		}
    	case R.id.sain_menu_w18:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(18);
    			return true;  
    		}
    	case R.id.sain_menu_w19:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(19);
    			return true;  
    		}
    	case R.id.sain_menu_w20:
    		{
    			item.setChecked(item.isChecked() ? false : true);
    			SainView vw = (SainView)findViewById(R.id.vw_info);
    			vw.setStroke(20);
    			return true;  
    		}
    	}
    	// Reached for items not listed above and after the clear and page branches break.
    	return super.onOptionsItemSelected(item);  
    }
}
