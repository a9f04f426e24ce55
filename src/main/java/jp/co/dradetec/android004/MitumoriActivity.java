/*
 * Shows the full-screen estimate entry screen, whose menu opens a drawing screen for the current
 * estimate number or starts the camera app. On Android 7 and later, the photo is written to a file
 * in the app's files directory through a FileProvider URI. On older versions it goes to the public
 * pictures directory, and onActivityResult then copies it into the files directory and deletes the
 * original. PicPath and PicName tie that older capture request to the copy, and they are saved
 * with the instance state.
 */
package jp.co.dradetec.android004;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MitumoriActivity extends Activity {

	/**
	 * Sent to ImageActivity as the "idcour" extra, with "ismitu" set to true.
	 */
	public long nomitu = 0L;
	private String PicPath = "";
	private String PicName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitumori);
        // The photo's path outlives this activity if the system recreates it while the camera is open.
        if (savedInstanceState != null) {
        	PicPath = savedInstanceState.getString("PicPath", "");
        	PicName = savedInstanceState.getString("PicName", "");
        }

        //全画面表示にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );

        //アクションバーにタイトルを表示する
        getActionBar().setTitle("見積入力");
        
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("PicPath", PicPath);
		outState.putString("PicName", PicName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_mitumori_main, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent it;		// インテント
        switch (item.getItemId()) {
        // 図面
		case R.id.mitumori_menu_doc:
        		it = new Intent(this, ImageActivity.class);		// インテント生成
        		it.putExtra("ismitu", true);	// 見積フラグ
        		it.putExtra("idcour", nomitu);	// 関連キー
        		startActivityForResult(it, 1000);
        		break;
		// 写真
		case R.id.mitumori_menu_syasin:
			if (Build.VERSION.SDK_INT >= 24) {
				// アンドロイド7以上の場合
        		it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	// インテント生成(カメラアプリ起動)
        		// The stamp gives nine digits of hour, minute, second and millisecond, placed
        		// between "mitupictmp_" and ".jpg".
        		SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");
	    		String filename = this.getFilesDir() + "/mitupictmp_" + sdf.format(new Date()) +  ".jpg";
	    		File f = new File(filename);
				try {

					// The authority must match the app's declared FileProvider. If getUriForFile
					// throws, the catch ignores the error and the camera is not started. Request
					// code 0 is not handled in onActivityResult, so this photo stays where the
					// camera wrote it.
					Uri outf = FileProvider.getUriForFile(this, "jp.co.dradetec.android004.fileprovider", f) ;
		        	it.putExtra(MediaStore.EXTRA_OUTPUT, outf);
		        	startActivityForResult(it, 0);
		        	
				} catch (Exception e) {
				}
			} else {
        		it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	// インテント生成(カメラアプリ起動)
        		SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");
        		// Only this branch sets PicPath and PicName, which onActivityResult reads for
        		// request 1001.
        		PicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
	    		PicName = "mitupictmp_" + sdf.format(new Date()) +  ".jpg";
				try {
		    		File f = new File(PicPath + File.separator + PicName);
					Uri outf = Uri.fromFile(f) ;
		        	it.putExtra(MediaStore.EXTRA_OUTPUT, outf);
		        	startActivityForResult(it, 1001);
		        	
				} catch (Exception e) {
				}

			}

        	break;
        }
        return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 撮影した写真をアプリ内の領域へ移動する
		if (requestCode == 1001) {
		
			File oldf = new File(PicPath + File.separator + PicName);

			File newf = new File(getFilesDir() + File.separator + PicName);
		
			try (FileChannel inch = new FileInputStream(oldf).getChannel();
					FileChannel outch = new FileOutputStream(newf).getChannel()) {
				inch.transferTo(0, inch.size(), outch);
				inch.close();
				outch.close();
				
				oldf.delete();
				

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
