/*
 * Appends time-stamped lines to a per-day log file in app storage and prunes old files. Logw
 * writes one line of the form [yyyy-MM-dd HH:mm:ss:SSS tag] message to yyyy-MM-ddLog.txt in append
 * mode, so each day starts a new file. LogInit deletes every file in the files directory whose
 * last modification is more than 10 days old, not only log files.
 */
package jp.co.dradetec.android004;

import android.app.Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class YcomLog {
	public static void Logw(
			 Activity ac
			,String	 tag
			,String  writeString
			) {
		SimpleDateFormat log = new SimpleDateFormat( "yyyy-MM-dd");
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS");
		StringBuilder wstr = new StringBuilder();
		wstr.append("[" + sdf.format(new Date()) + " " + tag + "] ");
		wstr.append(writeString + "\n");
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = ac.openFileOutput(log.format(new Date()) + "Log.txt",
					Activity.MODE_APPEND);
			fileOutputStream.write(wstr.toString().getBytes());
			fileOutputStream.close();
		} catch (FileNotFoundException fe) {
		} catch (IOException ie) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static void LogInit(Activity ac)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, -10);
		File dir = new File("/data/data/" + ac.getPackageName() + "/files");
		File[] files = dir.listFiles();
		
		// listFiles returns null when the directory is missing or unreadable, and this check skips
		// the loop in that case.
		if (files != null) {
		
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				Date d = new Date(f.lastModified());
				if (d.before(cal.getTime())) {
					f.delete();
				}
			}
		}
	}
}
