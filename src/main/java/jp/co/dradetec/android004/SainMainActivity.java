/*
 * Hosts a signature pad, the SainView, for one record identified by the idcour intent extra, and
 * stores the drawing as a JPEG in the app's private files directory. On creation it reloads an
 * earlier signature from that file if one exists, so the user continues from the saved image. OK
 * writes the current bitmap back to the same path and closes the screen only when the write
 * succeeds; Cancel closes without saving. The options menu changes pen colour and width, or clears
 * the pad, by calling straight into the SainView found by its view id.
 */
package jp.co.dradetec.android004;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SainMainActivity extends Activity
{
    /**
     * Kept so the anonymous click listeners below can reach the activity directly.
     */
    private Activity ac = this;

    /**
     * Boxed form of the long extra; it forms part of the file name, so each record gets its own
     * signature file.
     */
    private Long idcour;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView(R.layout.activity_sain);

		//フルスクリーン表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ActionBar ab = getActionBar();
		ab.setTitle("サイン入力");

		// Without the extra the id is -1, and the file becomes sain_-1.jpg, shared by every screen
		// opened without an id.
		idcour = ac.getIntent().getLongExtra("idcour",-1);
		

		{
            // The same path is built here, in the decode call and in the OK handler; all three
            // must match for a saved signature to reload, so id 42 gives filesDir/sain_42.jpg in
            // each place.
            File f = new File(getFilesDir()+"/sain_"+idcour+".jpg");
            if(f.exists())
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A mutable bitmap is requested because decodeFile otherwise returns an immutable
                // one, which cannot be drawn on further.
                options.inMutable = true;
                Bitmap bm = BitmapFactory.decodeFile(getFilesDir()+"/sain_"+idcour+".jpg",options);
                SainView sain = (SainView)findViewById(R.id.vw_sain);
                sain.setBitmap(bm);
            }
		}
		
		Button bt = (Button)findViewById(R.id.bt_ok);
		bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SainView sain = (SainView)ac.findViewById(R.id.vw_sain);
				// The bitmap is read at the moment OK is pressed, so the saved image holds every
				// stroke drawn so far.
				Bitmap bitmap = sain.getBitmap();
				try {
					String file = ac.getFilesDir()+"/sain_"+idcour+".jpg";
					FileOutputStream out = new FileOutputStream( new File(file) );
					// Quality 100 is the highest JPEG setting; JPEG has no alpha channel, so any
					// transparency in the bitmap is not kept in the file.
					bitmap.compress(CompressFormat.JPEG, 100, out);
					out.close();
				} catch (FileNotFoundException e) {
					// On a write error the screen stays open with the signature, and says so.
					e.printStackTrace();
					Toast.makeText(ac, "サインを保存できませんでした。", Toast.LENGTH_LONG).show();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(ac, "サインを保存できませんでした。", Toast.LENGTH_LONG).show();
					return;
				}				
				// Reached only after the stream closes without error, because both catch blocks
				// return first.
				finish();
			}
		});
		Button bt1 = (Button)findViewById(R.id.bt_cancel);
		bt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is written on cancel, so any earlier saved file stays as it was.
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sain_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return( super.onPrepareOptionsMenu( menu ) );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
        // Stays true for every item handled in this switch; only the default branch asks the
        // superclass.
        boolean ret = true;
		switch( item.getItemId() )
		{
			case R.id.sain_menu_color_black:
                // Flips this item's own check mark on each selection and then sets the pen colour;
                // every colour case below follows the same pattern.
                item.setChecked( item.isChecked() ? false : true );
				((SainView)findViewById( R.id.vw_sain )).setColor( Color.BLACK );
				break;
            case R.id.sain_menu_color_red:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.RED );
                break;
            case R.id.sain_menu_color_green:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.GREEN );
                break;
            case R.id.sain_menu_color_blue:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.BLUE );
                break;
            case R.id.sain_menu_color_yellow:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.YELLOW );
                break;
            case R.id.sain_menu_color_cyan:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.CYAN );
                break;
            case R.id.sain_menu_color_magenta:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.MAGENTA );
                break;
            case R.id.sain_menu_color_white:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.WHITE );
                break;
            case R.id.sain_menu_color_gray:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.GRAY );
                break;
            case R.id.sain_menu_color_ltgray:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.LTGRAY );
                break;
            case R.id.sain_menu_color_dkgray:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setColor( Color.DKGRAY );
                break;
            // Width items map one to one onto stroke widths: sain_menu_w1 sets 1.0f, and so on up
            // to sain_menu_w20, which sets 20.0f, each also flipping its own check mark.
            case R.id.sain_menu_w1:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 1.0f );
                break;
            case R.id.sain_menu_w2:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 2.0f );
                break;
            case R.id.sain_menu_w3:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 3.0f );
                break;
            case R.id.sain_menu_w4:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 4.0f );
                break;
            case R.id.sain_menu_w5:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 5.0f );
                break;
            case R.id.sain_menu_w6:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 6.0f );
                break;
            case R.id.sain_menu_w7:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 7.0f );
                break;
            case R.id.sain_menu_w8:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 8.0f );
                break;
            case R.id.sain_menu_w9:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 9.0f );
                break;
            case R.id.sain_menu_w10:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 10.0f );
                break;
            case R.id.sain_menu_w11:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 11.0f );
                break;
            case R.id.sain_menu_w12:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 12.0f );
                break;
            case R.id.sain_menu_w13:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 13.0f );
                break;
            case R.id.sain_menu_w14:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 14.0f );
                break;
            case R.id.sain_menu_w15:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 15.0f );
                break;
            case R.id.sain_menu_w16:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 16.0f );
                break;
            case R.id.sain_menu_w17:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 17.0f );
                break;
            case R.id.sain_menu_w18:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 18.0f );
                break;
            case R.id.sain_menu_w19:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 19.0f );
                break;
            case R.id.sain_menu_w20:
                item.setChecked( item.isChecked() ? false : true );
                ((SainView)findViewById( R.id.vw_sain )).setStroke( 20.0f );
                break;
			// Clearing affects only the view; the saved file changes only when OK is pressed.
			case R.id.sain_menu_clear:
				SainView sain = (SainView)findViewById( R.id.vw_sain );
				sain.Clear();
				break;
			default:
                // Items not listed above go to the framework's handling, and its result is
                // returned unchanged.
                ret = super.onOptionsItemSelected( item );
                break;
		}
		return ret;
	}
}
