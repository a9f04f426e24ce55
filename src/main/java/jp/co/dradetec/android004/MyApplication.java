/*
 * Holds app-wide state shared between screens: a Bitmap, a Path and a width/height pair, plus
 * cached static display metrics and a flag.
 */
package jp.co.dradetec.android004;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class MyApplication extends Application {

	private Bitmap _bm;
	private Path _path;
	/**
	 * getSize returns this same Point, so a caller that changes it changes the stored size.
	 */
	private Point point = new Point();

	private static DisplayMetrics dm = null;
	private static boolean _newsystem = false;
	
	public static void Scaling(Object obj, float s) {
	}
	
	public void setBitmap(Bitmap bm) {
		_bm = bm;
	}
	public Bitmap getBitmap() {
		return _bm;
	}
	public void setPath(Path path){
		_path = path;
	}
	public Path getPath(){
		return _path;
	}
	public void setSize(int w, int h) {
		point.x = w;
		point.y = h;
	}
	public Point getSize() {
		return point;
	}
	/**
	 * The metrics come from the first Activity passed in and are cached; later calls ignore their
	 * argument.
	 */
	public static DisplayMetrics getMetrics(Activity ac) {
		if (dm == null) {
			dm = ac.getResources().getDisplayMetrics();
		}
		return dm;
	}
	public static boolean getIsNewSystem() {
		return _newsystem;
	}
	public static void setIsNewSystem(boolean fg) {
		_newsystem = fg;
	}
}
