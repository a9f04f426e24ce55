/*
 * Screen for entering either collected amounts or, when the isrinj preference is on, work details
 * for one course; that flag picks the title, the menu and what each menu item does. onCreate reads
 * the flags and opens the writable database. In work mode it also looks up the unit label for the
 * course passed in the intent. In work mode the menu opens the image, signature, instruction and
 * print screens or the camera. Below Android N photos go to public storage first, and
 * onActivityResult moves them into app storage using the shared PicPath and PicName fields. In
 * collection mode the menu prints a report over the SyusyuPrint connection, opens contract info or
 * broadcasts scale commands.
 */
package jp.co.dradetec.android004;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.citizen.jpos.printer.ESCPOSPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyusyuMainActivity extends Activity {

	/**
	 * Supplies the course id, shop name, item and quantity that Printing reads, so it must be
	 * assigned before the collection-mode print item is used.
	 */
	public SyusyuFragment fm;
	/** 作業内容入力かどうか（trueだと作業用画面）*/
	private boolean P_RINJ = false;
	/**
	 * Read from the linkKD-81 preference; when false, onPrepareOptionsMenu hides the three scale
	 * items in collection mode.
	 */
	private boolean IsKD81 = false;
	private SQLiteDatabase db;

    /**正規表現コンパイル成功したPattern*/
    private Pattern p;

	/**
	 * Course id. In work mode it comes from the idcour extra and is -1 when that extra is absent.
	 * It goes into photo file names and is passed to the screens this menu opens.
	 */
	public Long idcour;
	/**
	 * Sent with toString to the instruction and print screens, so it must be non-null before those
	 * work-mode items are chosen.
	 */
	public Long norinj;
	private Menu _menu = null;
	/**単位名*/
	public String nmtani = "";
	
    /**
     * Directory and file name of the last photo requested on the pre-N path. onActivityResult
     * rebuilds the source path from these two, so they must not change between launching the
     * camera and receiving its result.
     */
    private String PicPath = "";
    private String PicName = "";
    
    /**
     * Taken from the starting intent and only forwarded to the work-mode print screen.
     */
    private String nmsya1s = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syusyu);
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The mode flag is read only here, so every later branch on P_RINJ uses this value and a
        // changed preference takes effect only when the activity is created again.
        P_RINJ = sp.getBoolean("isrinj", false);
        IsKD81 = sp.getBoolean("linkKD-81", false);
        
        ActionBar ab = getActionBar();
        if (P_RINJ) {
        	ab.setTitle("作業内容入力");
        } else {
        	ab.setTitle("収集量入力");
        }

        DBHelper dbHelper = new DBHelper(SyusyuMainActivity.this);
        // Stays open for the activity's lifetime and is used by the unit lookup, the contract
        // lookup and Printing.
        db = dbHelper.getWritableDatabase();

        /**定期収集の店舗名を取り出す正規表現*/
        p = Pattern.compile("定期収集　(.*)（食品ﾘｻｲｸﾙ）");
        
		Intent intent = getIntent();
        nmsya1s = intent.getStringExtra("nmsya1s");

        /** 作業内容入力時は単位名を取得する */
        if (P_RINJ) {
        	idcour = intent.getLongExtra("idcour", -1);
                	
        	// Joins the course row to rinjmei on both norinj and norinm to fetch the unit code
        	// kbtani for this course; only the first row returned is read.
        	StringBuilder sql = new StringBuilder();
        	sql.append("select kbtani from cours m left join rinjmei s1 on ");
        	sql.append("m.norinj=s1.norinj and m.norinm=s1.norinm where ");
        	sql.append("idcour=" + idcour);
        	Cursor c = db.rawQuery(sql.toString(), null);
        	// Stays 0 when no course row matches, and since no case covers 0, nmtani then keeps
        	// its empty default.
        	int tani = 0;
        	if (c.getCount() > 0) {
        		c.moveToNext();
        		tani = c.getInt(0);
        	}
        	c.close();
        	// Maps the unit code to its label. For example, kbtani 3 gives 箱, and codes 1 and 2
        	// both give kg. Codes outside 1 to 19 leave nmtani unchanged.
        	switch(tani) {
        	case 1: nmtani = "kg"; break;
        	case 2: nmtani = "kg"; break;
        	case 3: nmtani = "箱"; break;
        	case 4: nmtani = "式"; break;
        	case 5: nmtani = "回"; break;
        	case 6: nmtani = "台"; break;
        	case 7: nmtani = "脚"; break;
        	case 8: nmtani = "人"; break;
        	case 9: nmtani = "個"; break;
        	case 10: nmtani = "袋"; break;
        	case 11: nmtani = "日"; break;
        	case 12: nmtani = "月"; break;
        	case 13: nmtani = "枚"; break;
        	case 14: nmtani = "ヶ"; break;
        	case 15: nmtani = "t"; break;
        	case 16: nmtani = "本"; break;
        	case 17: nmtani = "件"; break;
        	case 18: nmtani = "店"; break;
        	case 19: nmtani = "㎡"; break;        	
        	}
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
        if (P_RINJ) {
        	getMenuInflater().inflate(R.menu.activity_sagyo_main, menu);
        } else {
        	getMenuInflater().inflate(R.menu.activity_shushu_main, menu);
        }
		return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	
    	// Only the collection menu is adjusted. The print item is hidden while
    	// SyusyuPrint.IsEnable is false, and the three scale items are hidden when the KD-81 link
    	// preference is off.
    	if (!P_RINJ) {
    		if (!SyusyuPrint.IsEnable) {
    			MenuItem item = menu.findItem(R.id.shushu_menu_print);
    			item.setVisible(false);
    		}
    		if (!IsKD81) {
    			MenuItem item = menu.findItem(R.id.shushu_menu_KD81_zero);
    			item.setVisible(false);
    			item = menu.findItem(R.id.shushu_menu_KD81_start);
    			item.setVisible(false);
    			item = menu.findItem(R.id.shushu_menu_KD81_end);
    			item.setVisible(false);
    		}
    	}
    	return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        /** 作業メニュー */
        if (P_RINJ) {
        	// The millisecond time stamp keeps repeated photos of the same kind and course apart.
        	// For example, course 12 shot before work at 09:05:03.250 gives 作業前_12_090503250.jpg.
        	SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");
        	switch (item.getItemId()) {
            /** 画像表示 */
            case R.id.shushu_menu_doc:
                Intent intentImage = new Intent(SyusyuMainActivity.this, ImageActivity.class);
                intentImage.putExtra("idcour", idcour);
                intentImage.putExtra("ismitu", false);
                startActivityForResult(intentImage, 1000);
                break;

            /** 作業前 */
            case R.id.shushu_menu_sagyo1:
                // All six photo items follow this pattern with their own file name prefix. Below
                // Android N the camera writes to the public Pictures directory through a file Uri
                // with request code 1001, and onActivityResult then moves the file. From N on, the
                // camera writes straight into the app files directory through the FileProvider
                // authority with request code 0, which onActivityResult does not act on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Only this pre-N branch sets PicPath and PicName, which onActivityResult
                    // needs for request 1001.
                    PicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    PicName = "作業前_" + idcour + "_" + sdf.format(new Date()) + ".jpg";

                    File f = new File(PicPath + File.separator + PicName);
                    try {
                        Uri outf = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 1001);
                    } catch(Exception e) { }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String filename = getFilesDir() + "/作業前_" + idcour + "_" + sdf.format(new Date()) + ".jpg";
                    File f = new File(filename);
                    try {
                        // If the provider rejects the file, the exception is caught and no camera
                        // is started.
                        Uri outf = FileProvider.getUriForFile(SyusyuMainActivity.this, "jp.co.dradetec.android004.fileprovider", f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 0);
                    } catch(Exception e) { }
                }
                break;

            /** 作業中 */
            case R.id.shushu_menu_sagyo2:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    PicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    PicName = "作業中_" + idcour + "_" + sdf.format(new Date()) + ".jpg";

                    File f = new File(PicPath + File.separator + PicName);
                    try {
                        Uri outf = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 1001);
                    } catch(Exception e) { }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String filename = getFilesDir() + "/作業中_" + idcour + "_" + sdf.format(new Date()) + ".jpg";
                    File f = new File(filename);
                    try {
                        Uri outf = FileProvider.getUriForFile(SyusyuMainActivity.this, "jp.co.dradetec.android004.fileprovider", f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 0);
                    } catch(Exception e) { }
                }
                break;

            /** 作業後 */
            case R.id.shushu_menu_sagyo3:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    PicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    PicName = "作業後_" + idcour + "_" + sdf.format(new Date()) + ".jpg";

                    File f = new File(PicPath + File.separator + PicName);
                    try {
                        Uri outf = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 1001);
                    } catch(Exception e) { }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String filename = getFilesDir() + "/作業後_" + idcour + "_" + sdf.format(new Date()) + ".jpg";
                    File f = new File(filename);
                    try {
                        Uri outf = FileProvider.getUriForFile(SyusyuMainActivity.this, "jp.co.dradetec.android004.fileprovider", f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 0);
                    } catch(Exception e) { }
                }
                break;


            /** 台貫上 */
            case R.id.shushu_menu_sagyo4:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    PicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    PicName = "台貫上_" + idcour + "_" + sdf.format(new Date()) + ".jpg";

                    File f = new File(PicPath + File.separator + PicName);
                    try {
                        Uri outf = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 1001);
                    } catch(Exception e) { }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String filename = getFilesDir() + "/台貫上_" + idcour + "_" + sdf.format(new Date()) + ".jpg";
                    File f = new File(filename);
                    try {
                        Uri outf = FileProvider.getUriForFile(SyusyuMainActivity.this, "jp.co.dradetec.android004.fileprovider", f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 0);
                    } catch(Exception e) { }
                }
                break;

            /** 排出中 */
            case R.id.shushu_menu_sagyo5:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    PicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    PicName = "排出中_" + idcour + "_" + sdf.format(new Date()) + ".jpg";

                    File f = new File(PicPath + File.separator + PicName);
                    try {
                        Uri outf = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 1001);
                    } catch(Exception e) { }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String filename = getFilesDir() + "/排出中_" + idcour + "_" + sdf.format(new Date()) + ".jpg";
                    File f = new File(filename);
                    try {
                        Uri outf = FileProvider.getUriForFile(SyusyuMainActivity.this, "jp.co.dradetec.android004.fileprovider", f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 0);
                    } catch(Exception e) { }
                }
                break;

            /** 排出後 */
            case R.id.shushu_menu_sagyo6:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    PicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    PicName = "排出後_" + idcour + "_" + sdf.format(new Date()) + ".jpg";

                    File f = new File(PicPath + File.separator + PicName);
                    try {
                        Uri outf = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 1001);
                    } catch(Exception e) { }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String filename = getFilesDir() + "/排出後_" + idcour + "_" + sdf.format(new Date()) + ".jpg";
                    File f = new File(filename);
                    try {
                        Uri outf = FileProvider.getUriForFile(SyusyuMainActivity.this, "jp.co.dradetec.android004.fileprovider", f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outf);
                        startActivityForResult(intent, 0);
                    } catch(Exception e) { }
                }
                break;

            /** サイン */
        	case R.id.shushu_menu_sain:
                // Opens the signature screen for this course.
                Intent intentSain = new Intent(SyusyuMainActivity.this, SainMainActivity.class);
                intentSain.putExtra("idcour", idcour);
				startActivityForResult(intentSain, 1007);
				break;

            /** 作業指示 */
        	case R.id.shushu_menu_siji:
				Intent intentSiji = new Intent(SyusyuMainActivity.this, SijiActivity.class);
				intentSiji.putExtra("norinj", norinj.toString());
				startActivityForResult(intentSiji, 1008);
				break;

            /** 印刷 */
        	case R.id.shushu_menu_print:
				// In work mode the print item opens a separate print screen with the shop name,
				// record number and course id, instead of printing directly.
				Intent printintent = new Intent(SyusyuMainActivity.this, RyoSyuMainActivity.class);
				printintent.putExtra("nmsya1s", nmsya1s);
				printintent.putExtra("norinj", norinj.toString());
				printintent.putExtra("idcour", idcour);
				startActivityForResult(printintent, 0);
				break;
        	}
        } else {
        	switch (item.getItemId()) {
        	case R.id.shushu_menu_print:
        		// In collection mode the same menu id prints at once over the Bluetooth printer
        		// connection.
        		Printing();
        		break;
        		
        	// 契約情報
        	case R.id.shushu_menu_kei: {
        		String nokeiy = "";
        		// Looks up the contract number of the current course; when no row matches, an
        		// empty string is passed to KeiActivity.
        		Cursor c = db.rawQuery("select nokeiy from cours where idcour=" + idcour, null);
        		if (c.getCount() > 0) {
        			c.moveToNext();
        			nokeiy = c.getString(0);
        		}
        		c.close();
        		
        		Intent intent = new Intent(SyusyuMainActivity.this, KeiActivity.class);
                intent.putExtra("nokeiy", nokeiy);
                startActivityForResult(intent, 0);
        		break;
        	}
            /** 0点調整 */
            case R.id.shushu_menu_KD81_zero: {
                Intent i = new Intent();
                // Each scale item only broadcasts its ShuShuBluetooth action; nothing here waits
                // for or checks a response.
                i.setAction(ShuShuBluetooth.KD81_ZERO);
                sendBroadcast(i);
                break;}

            /** 計量開始 */
            case R.id.shushu_menu_KD81_start: {
                Intent i = new Intent();
                i.setAction(ShuShuBluetooth.KD81_START);
                sendBroadcast(i);
                break;}

            /** 計量停止 */
            case R.id.shushu_menu_KD81_end: {
                Intent i = new Intent();
                i.setAction(ShuShuBluetooth.KD81_END);
                sendBroadcast(i);
                break;}
        	}
        }
		return false;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1001, the pre-N camera path, is handled. The photo is copied to a file of
		// the same name in the app files directory and the public copy is then deleted. Request
		// codes 0, 1000, 1007 and 1008 fall through with no action.
		if (requestCode == 1001) {
			// 外部ストレージに撮影した画像をアプリ領域に移動する処理
			File oldf = new File(PicPath + File.separator + PicName);
			File newf = new File(getFilesDir() + File.separator + PicName);
			try {
				FileChannel fcIn = new FileInputStream(oldf).getChannel();
				FileChannel fcOut = new FileOutputStream(newf).getChannel();
				// Copies the whole file in one call, from offset 0 up to the source size.
				fcIn.transferTo(0, fcIn.size(), fcOut);
				fcIn.close();
				fcOut.close();
				
				// The public copy is deleted only after both channels have closed without an
				// exception.
				oldf.delete();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Builds and prints a collection report only when the port exists, printing is enabled and the
	 * port reports a connection; otherwise it does nothing.
	 */
	public void Printing() {
		if (SyusyuPrint.port != null && SyusyuPrint.IsEnable && SyusyuPrint.port.isConnected()) {
			StringBuilder query = new StringBuilder();
            String nocar = "";
            String name = "";
			String sagyo = "";
			String nokeiy = "";

			// Reads the work name and contract number for the fragment's course; both stay empty
			// when no row matches.
			Cursor c = db.rawQuery("select nmsagy,nokeiy from cours where idcour=" + fm.getIdcour(), null);
			if (c.getCount() > 0) {
				c.moveToNext();
				sagyo = c.getString(0);
				nokeiy = c.getString(1);
			}
			c.close();

			String tenpo = fm.getTenpo() + " 様";
			// For contract 85025 the shop name is taken from the work name instead. The pattern
			// captures the text between the 定期収集 prefix with its full-width space and the
			// （食品ﾘｻｲｸﾙ） suffix. Without a match, the fragment's shop name is kept.
			if (nokeiy.equals("85025")) {
				Matcher m = p.matcher(sagyo);
				if (m.find()) {
					tenpo = m.group(1) + " 様";
				}
			}
            // Pads the item name on the right to 17 characters and the quantity on the left to 5,
            // so they print as one aligned line. For example, item ABC and quantity 12 give ABC,
            // 14 spaces, 3 spaces and then 12. Longer values are not cut.
            String hin = String.format("%-17s", fm.getHin());
            String qy = String.format("%5s", fm.getQy());
			// Reads every row of the shukko join but keeps only the last row's columns 1 and 11 as
			// vehicle number and staff name; with no rows both print empty.
			query.append("select * from shukko s left join mjugy j on s.cduntn=j.cdjugy");
			c = db.rawQuery(query.toString(), null);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					nocar = c.getString(1);
                    name = c.getString(11);
				}
			}
			c.close();
			// Locale.JAPAN makes the (E) field print the Japanese day-of-week name.
			SimpleDateFormat dfd = new SimpleDateFormat("yyyy年MM月dd日(E)  H時mm分", Locale.JAPAN);
			Date date = new Date();
			
			// Text is encoded as Shift_JIS for the printer; an encoding failure is caught and the
			// remaining print calls are skipped.
			ESCPOSPrinter printer = new ESCPOSPrinter("Shift_JIS");
			try {
				printer.printText("収集量報告書\n", 1, 8, 17);
				printer.printNormal("\033|1lF");
				printer.printText(dfd.format(date), 1, 0, 0);
				printer.lineFeed(2);
				printer.printText(tenpo + "\n", 0, 128, 1);
				printer.lineFeed(1);
				printer.printText(hin + qy, 1, 0, 0);
				printer.printNormal("\033|7lF");
				printer.printNormal("車番 : " + nocar + "\n");
				printer.printNormal("担当 : " + name);
				printer.printNormal("\033|5lF");
			} catch(UnsupportedEncodingException e) { }
		}
	}
}
