/*
 * Runs as a foreground service that keeps the CPU awake with a partial wake lock and records every
 * GPS fix delivered on the main looper. Each fix with a new timestamp becomes one comma-separated
 * line in an in-memory buffer, which is appended to GpsData.txt every 3600 lines and again in
 * onDestroy. A watchdog runnable, first posted 30 minutes after a start command and pushed back to
 * 60 seconds after each non-null fix, stops and restarts the service when fixes stop arriving. Log
 * appends timestamped diagnostic lines to one private file per day.
 */
package jp.co.dradetec.android004;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

public class GpsService extends Service implements LocationListener {

	private PowerManager.WakeLock m_wakeLock;

    private LocationManager mLocationManager;

    private Timer mytimer = new Timer();
    private Handler handler = new Handler();

	/**
	 * Watchdog body: asks the system to stop this instance, which leads to onDestroy flushing the
	 * buffer and releasing the wake lock, then requests a fresh start so onStartCommand registers
	 * for updates again.
	 */
	private Runnable mRestartTask = new Runnable(){
		public void run() {
			Toast.makeText(GpsService.this, "再起動", Toast.LENGTH_SHORT).show();
			Log("再起動");
			GpsService.this.stopSelf();
			GpsService.this.startService( new Intent( GpsService.this.getBaseContext(), GpsService.class ) );
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}

    @SuppressWarnings("deprecation")
	public void onCreate(){
        super.onCreate();

Log("onCreate()");

        // A foreground notification lowers the chance of the system killing the service while it
        // records in the background.
        startForeground(1, new Notification());

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is held until
        // onDestroy releases it.
        m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "String Wake Lock");
        m_wakeLock.acquire();

        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

Log("Gps:" + mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
Log("onStartCommand()");

		// Dropping any earlier registration first means repeated start commands leave this
		// listener registered only once.
		mLocationManager.removeUpdates(this);

    	Bundle bundle = new Bundle();
    	try {
    		// Both extra commands go to the "gps" provider with an empty bundle; any exception
    		// they or the registration throw, such as a missing location permission, is caught
    		// below and only logged.
    		mLocationManager.sendExtraCommand("gps","force_xtra_injection",bundle);
    		mLocationManager.sendExtraCommand("gps","force_time_injection",bundle);

    		// A minimum time and distance of 0 asks for every fix the provider produces, delivered
    		// on the main thread where the handler also runs.
    		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
    				Looper.getMainLooper());
    		handler.postDelayed(mRestartTask, 30 * 60 * 1000);
    	} catch (Exception err) {
    		Log("onStartCommand:"+err.getMessage());
    	}
    	// START_STICKY lets the system recreate the service after killing it, which runs onCreate
    	// and onStartCommand again.
    	return START_STICKY;
	}

	public void onDestroy(){
        super.onDestroy();
Log("onDestroy()");

		// Cancelling the watchdog here keeps a pending restart from firing after the service has
		// been stopped.
		handler.removeCallbacks(mRestartTask);

		stopForeground(true);

        mLocationManager.removeUpdates(this);
        if (m_wakeLock.isHeld()) {
            m_wakeLock.release();
        }
        // Lines buffered since the last 3600-line flush would be lost without this final write.
        if( gpsData.length() > 0 ) {
			gps( gpsData.toString() );
        }
    }

	public void Log(String log){
		// Each call opens, appends to and closes the day's file, named from the yyyyMMdd date plus
		// "Gpslog.txt"; write failures are only printed, never rethrown.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		String str = "[" + sdf.format(new Date()) + "] " + log + "\r\n";
		try{
			FileOutputStream flog=openFileOutput(sdf1.format(new Date())+"Gpslog.txt", Context.MODE_APPEND);
			flog.write(str.getBytes());
			flog.close();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public void gps(String location){
		try{
			// MODE_APPEND adds to the private file, so each flush extends GpsData.txt instead of
			// replacing it; failures are recorded through Log.
			FileOutputStream fgps=openFileOutput("GpsData.txt", Context.MODE_APPEND);
			fgps.write(location.getBytes());
			fgps.close();
		}catch(FileNotFoundException e){
			Log("gps(FileNotFoundException):"+e.getMessage());
		}catch(IOException e){
			Log("gps(IOException):"+e.getMessage());
		}
	}

	/**
	 * Time of the last recorded fix; a fix whose time equals it is skipped, so duplicate
	 * deliveries add no line.
	 */
	private Date date;

	/**
	 * Lines buffered since the last flush, reset to 0 whenever the buffer is written out.
	 */
	private int count = 0;
	private StringBuilder gpsData = new StringBuilder();
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onLocationChanged(Location location) {
Log("Gps:" + mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

Log("onLocationChanged()");

		if (location == null) {
Log("Location is null");
			Toast.makeText(this, "Location is null", Toast.LENGTH_SHORT).show();
		} else {
			// Once fixes are arriving, the restart deadline moves to 60 seconds after the latest
			// one, replacing the 30-minute one.
			handler.removeCallbacks(mRestartTask);
			handler.postDelayed(mRestartTask, 60 * 1000);

			Date ldate = new Date(location.getTime());
			if( !ldate.equals(date) ) {
				date = ldate;

				// Each line reads 'yyyy-MM-dd
				// HH:mm:ss',nocarz,latitude,longitude,altitude,speed,bearing,accuracy and ends
				// with a newline.
				gpsData.append("\'").append(sdf.format(date)).append("\',");
				gpsData.append("nocarz,");
				gpsData.append(location.getLatitude()).append(",");	//緯度
				gpsData.append(location.getLongitude()).append(",");	//経度
				gpsData.append(location.getAltitude()).append(",");	//高度
				gpsData.append(location.getSpeed()).append(",");	//速度(m/s)
				gpsData.append(location.getBearing()).append(",");	//方位
				gpsData.append(location.getAccuracy()).append("\n");

				// 3600件毎にデータをファイルへ保存
if( ( ++count) >= (60*60) ) {
	// The buffer is copied, cleared and the counter reset before the write, so the next fix starts
	// a new batch even if the write fails.
	String s = gpsData.toString();
	gpsData.setLength(0);
	count = 0;
					gps( s );
				}
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
