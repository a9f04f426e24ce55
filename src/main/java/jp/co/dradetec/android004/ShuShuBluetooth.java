/*
 * Runs as a background Android service that connects to a weighing scale over a Bluetooth RFCOMM
 * socket and keeps a list of time-stamped ShuShuBtData records of the measured amounts. Apps drive
 * it with broadcasts that shushubluetooth_BroadcastReceiver accepts only from holders of
 * PERMISSION. ACTION_OPEN looks up the target device among bonded devices, or else through
 * discovery that bluetooth_BroadcastReceiver reports back by counting down mLatch. It then pairs
 * if needed, and openBT starts one of three protocol loops chosen from the saved settings: mKD_81,
 * mDP5500Task or mBTinout. The record list and target name are loaded from a private file in
 * onCreate and written back in onDestroy. The receivers, worker threads and the handler thread all
 * share mLoop, mBTout, _buff, foundDevs and the record list.
 */
package jp.co.dradetec.android004;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A started service: onBind returns null, so clients talk to it only through the action broadcasts
 * below.
 */
public class ShuShuBluetooth extends Service {
	/**
	 * Actions from ACTION_CARNO through ACTION_PAIRED are commands registered in onStartCommand
	 * and handled by shushubluetooth_BroadcastReceiver.
	 */
	public static final String ACTION_CARNO = "ShuShuBluetooth.action.CARNO";
	public static final String ACTION_FOUND = "ShuShuBluetooth.action.FOUND";
	public static final String ACTION_FOUNDING = "ShuShuBluetooth.action.FOUNDING";
	public static final String ACTION_OPEN = "ShuShuBluetooth.action.OPEN";
	public static final String ACTION_CLOSE = "ShuShuBluetooth.action.CLOSE";
	public static final String ACTION_PAIRING = "ShuShuBluetooth.action.PAIRING";
	public static final String ACTION_PAIRED = "ShuShuBluetooth.action.PAIRED";

	/**
	 * Actions from here on are notifications this service sends out; none of them is in the
	 * command filter.
	 */
	public static final String ACTION_STARTED = "ShuShuBluetooth.action.STARTED";
	public static final String ACTION_OPENED = "ShuShuBluetooth.action.OPENED";
	public static final String ACTION_CLOSED = "ShuShuBluetooth.action.CLOSED";
	public static final String ACTION_RYOU = "ShuShuBluetooth.action.RYOU";
	public static final String ACTION_GET_DATA_LIST = "ShuShuBluetooth.action.GET_DATA_LIST";
	public static final String ACTION_SET_DATA_LIST = "ShuShuBluetooth.action.SET_DATA_LIST";
	public static final String ACTION_DATA_DEL = "ShuShuBluetooth.action.DATA_DEL";
	public static final String ACTION_DATA_ALLDEL = "ShuShuBluetooth.action.DATA_ALLDEL";
	public static final String ACTION_DEBUG = "ShuShuBluetooth.action.DEBUG";

	/**
	 * Sent by bluetooth_BroadcastReceiver when discovery starts and when it finishes.
	 */
	public static final String ACTION_FOUND_START = "ShuShuBluetooth.action.FOUND_START";
	public static final String ACTION_FOUND_FINISH = "ShuShuBluetooth.action.FOUND_FINISH";

	/**
	 * Each of these commands writes one CRLF-terminated text line to the open socket.
	 */
	public static final String KD81_START = "ShuShuBluetooth.KD81.START";
	public static final String KD81_END = "ShuShuBluetooth.KD81.END";
	public static final String KD81_ZERO = "ShuShuBluetooth.KD81.ZERO";

	public static final String ACTION_GET_DEV = "ShuShuBluetooth.action.GET_DEV";
	/**
	 * Despite its EXTRA-style value, this string is used as the action of the broadcast carrying
	 * discovered device names.
	 */
	public static final String ACTION_DEV_LIST = "ShuShuBluetooth.extra.DEV_LIST";

	public static final String EXTRA_CARNO = "ShuShuBluetooth.extra.CARNO";
	public static final String EXTRA_RYOU = "ShuShuBluetooth.extra.RYOU";
	public static final String EXTRA_DATA_LIST = "ShuShuBluetooth.extra.DATA_LIST";
	public static final String EXTRA_DATA_DEL = "ShuShuBluetooth.extra.DATA_DEL";
	public static final String EXTRA_DEBUG = "ShuShuBluetooth.extra.DEBUG";
	public static final String EXTRA_DEVICENAME = "ShuShuBluetooth.extra.FOUND_DEVICENAME";

	/** 他アプリからの秤への指示を受けない(署名が同じアプリだけが持つ権限) */
	public static final String PERMISSION = "jp.co.dradetec.android004.permission.SHUSHU_BLUETOOTH";

	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord in openBT.
	 */
	public static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Set by openBT and cleared by closeBT; a non-null socket is what onDestroy and ACTION_OPEN
	 * test before closing.
	 */
	private BluetoothSocket mSocket = null;
	private BufferedInputStream mBTin;
	private BufferedOutputStream mBTout;
	private Thread mBTthread = null;
	/**
	 * Keeps the reader threads looping and mDP5500Task rescheduling; closeBT clears it before
	 * closing the socket.
	 */
	private boolean mLoop = false;
	
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * _ryou is the last value parsed from an mBTinout data packet, and broadcasts and records use
	 * _ryou/10; _zero is a baseline on that divided scale, set by a 201 button packet and cleared
	 * by 205.
	 */
	private int _ryou = 0;
	private int _zero = 0;


	/**
	 * Measurement records, appended by the protocol loops and edited by the command receiver on
	 * other threads; persisted across service restarts.
	 */
	private ArrayList<ShuShuBtData> mShuShuBtdata = new ArrayList<ShuShuBtData>();
	/**
	 * Candidate devices searched by getBTDevice, filled from bonded devices or from discovery
	 * results.
	 */
	private ArrayList<BluetoothDevice> foundDevs = new ArrayList<BluetoothDevice>();
	/**
	 * Bluetooth name of the scale to connect to; set by ACTION_CARNO and restored from the saved
	 * file.
	 */
	private String carnoDev = "";
	/**
	 * Last reply frame built by mBTinout; mAckResendTask writes it only while it is non-null.
	 */
	private byte[] _buff = null;
	/**
	 * An empty devname selects the mBTinout protocol, the "RN42-" name built from the car number
	 * and the fixed default PIN; a non-empty devname selects the KD-81 or DP5500 path and devpin.
	 */
	private String devname = "";
	private String devpin = "";
	/**
	 * While true, bluetooth_BroadcastReceiver ignores every Bluetooth event.
	 */
	private boolean isconfig = false;
	/**
	 * While true, discovery collects every device found, not just the target.
	 */
	private boolean isgetdev = false;
	private boolean iskd81 = false;
	/**
	 * Set by startPairing so that openBT waits a second before connecting.
	 */
	private boolean isPairing = false;


	// 秤との送受信(DP5500の読み待ちを含む)はメインスレッドを止めないよう別スレッドで行う
	private HandlerThread handlerThread = new HandlerThread("ShuShuBluetooth");
	/**
	 * Built in onCreate from handlerThread's looper; mAckResendTask and mDP5500Task run on it one
	 * at a time.
	 */
	private Handler handler;
	//ACKを300ms毎に送り直す

	private Runnable mAckResendTask = new Runnable() {
		// Writes _buff and then reposts itself every 300 ms with no end condition; only
		// removeCallbacks in closeBT, in openBT's failure path or in the 201/202 branches stops
		// it, and a failed write is only printed.
		public void run() {
			try {
				if (_buff != null) {
					mBTout.write(_buff);
					mBTout.flush();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			handler.postDelayed(mAckResendTask, 300);
		}
	};
	private Runnable mKD_81 = new Runnable() {
		// Reads text, broadcasts the accumulated pool for debugging, turns CRLF into ';' and
		// extracts each START;...END; block. Its fifth ';' field becomes the amount, e.g.
		// "START;a;b;c;120;END;" splits to START,a,b,c,120,END and records 120.
		public void run() {
			byte[] buff = new byte[4096];
			String pool = "";

			while (mLoop) {
				try {
					int reads = mBTin.read(buff);
					if(reads > 0){
						pool += new String(buff,0,reads);
						Intent send = new Intent();
						send.putExtra(EXTRA_DEBUG, "["+pool+"]");
						send.setAction(ACTION_DEBUG);
						ShuShuBluetooth.this.getBaseContext().sendBroadcast(send);
					}
					// The replacement runs on the whole pool after concatenation, so a CRLF split
					// across two reads is still joined and converted.
					pool = pool.replace("\r\n", ";");
					Matcher m = ptnkd81.matcher(pool);
					while(m.find()){
						String kg = m.group().split(";")[4];
				        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
						mShuShuBtdata.add(new ShuShuBtData(sdf.format(new Date()),Integer.parseInt(kg)));
						// Drops everything up to the end of the match and rescans, so several
						// blocks arriving in one read each give a record.
						pool = pool.substring(m.end());
						m = ptnkd81.matcher(pool);
					}

				} catch (IOException ex) {
					// If closeBT already cleared mLoop, the failed read is the expected result of
					// closing the socket and the thread just exits; otherwise the connection is
					// closed and ACTION_CLOSED is sent.
					if (mLoop) {
						closeBT();
					}
					break;
				}
			}

		}
	};
	/**
	 * readstr is a receive buffer kept between mDP5500Task runs on the handler thread.
	 */
	private String readstr = "";
	private String readstrt = "";
	private int total = 0;
	private Runnable mDP5500Task = new Runnable() {
		// One polling cycle: send ZS21 and wait for an OK frame, then wait for a button-state
		// frame, where TT triggers ZS11 and W triggers ZS01. After an OK reply to ZS01 it waits
		// for a frame with NW...kg and records that integer. Each frame is STX (0x02), command,
		// comma, ETX (0x03), CR.
		public void run() {
			StringBuilder sb = new StringBuilder();
			String step = "";
			//ZS21送信
			sb.append((char) 0x02).append("ZS21").append(',').append((char) 0x03).append((char) 0x0d);
			try {
				step = "zs21送信";
				mBTout.write(sb.toString().getBytes());
				mBTout.flush();
			} catch (IOException e) {
				// A send failure is logged and broadcast with the step name, but the cycle still
				// goes on to read.
				Log("err[" + e.getMessage() + "]");
				Intent send = new Intent();
				send.putExtra(ShuShuBluetooth.EXTRA_DEBUG, "[" + step + "]"
						+ e.getMessage());
				send.setAction(ShuShuBluetooth.ACTION_DEBUG);
				ShuShuBluetooth.this.getBaseContext().sendBroadcast(send);
			}

			byte[] buff = new byte[4096];
			int reads;
			try {
				boolean ok = false;

				//ZS21リザルト（OK/NG）待ち
				while (true) {
					step = "zs21リザルト待ち";
					reads = mBTin.read(buff);
					if (reads <= 0) {
						break;
					}
					readstr += new String(buff,0,reads);

					// Character codes 2 and 3 locate STX and ETX; a reply counts only when both
					// are in the buffer.
					int s = readstr.indexOf(2);
					int e = readstr.indexOf(3);
					if(s != -1 && e != -1){
						String str = readstr.substring(s, e + 1);
						// Any frame containing OK counts as success; anything else ends this cycle
						// without the later steps.
						if(str.contains("OK")){
							ok = true;
						}else{
							ok = false;
						}
						readstr = readstr.substring(e + 1);
						readstr = "";
						break;
					}
				}

				if(ok){
					ok = false;
					//ZS21ボタン状態の定期返却
					while (true) {
						step = "zs21ボタン状態待ち";
						reads = 0;
						// Reads only when the buffer lacks a complete frame; with reads at 0 the
						// append below adds an empty string.
						if (readstr.indexOf(2)==-1 || readstr.indexOf(3)==-1){
							reads = mBTin.read(buff);
							if (reads == 0) {
								break;
							}
						}
						readstr += new String(buff,0,reads);
						int s1 = readstr.indexOf(2);
						int e1 = readstr.indexOf(3);
						if(s1 != -1 && e1 != -1){
							String str = readstr.substring(s1, e1 + 1);
							// A frame holding both TT and W runs both branches, ZS11 first and
							// then ZS01.
							if(str.contains("TT")){
								sb.setLength(0);
								sb.append((char) 0x02).append("ZS11").append(',').append((char) 0x03).append((char) 0x0d);
								mBTout.write(sb.toString().getBytes());
								mBTout.flush();

								//ZS11リザルト待ち
								while (true) {
									step = "zs11リザルト";
									int readest = mBTin.read(buff);
									if (readest == 0) {
										break;
									}
									String readstrt = new String(buff,0,readest);
									int et = readstrt.indexOf(3);
									if(et != -1){
										break;
									}
								}
							}
							if(str.contains("W")){
								sb.setLength(0);
								sb.append((char) 0x02).append("ZS01").append(',').append((char) 0x03).append((char) 0x0d);
								mBTout.write(sb.toString().getBytes());
								mBTout.flush();
								ok = true;
							}
							readstr = readstr.substring(e1 + 1);
							readstr = "";
							break;
						}

					}
					if(ok){
						ok = false;
						//ZS01リザルト(OK/NG)
						while (true) {
							step = "zs01リザルト";
							reads = 0;
							if (readstr.indexOf(2)==-1 || readstr.indexOf(3)==-1){
								reads = mBTin.read(buff);
								if (reads == 0) {
									break;
								}
							}
							readstr += new String(buff,0,reads);
							//リザルト確認(OK/NG)
							int s1 = readstr.indexOf(2);
							int e1 = readstr.indexOf(3);

							if(s1 != -1 && e1 != -1){
								// The slice stops before ETX, so only the frame body is checked
								// for OK.
								String str = readstr.substring(s1,e1);
								if(str.contains("OK")){
									ok = true;
								}else{
									ok = false;
								}
								readstr = readstr.substring(e1+1);
								readstr = "";
								break;
							}
						}
					}
					if(ok){
						//パケット受信待ち
						while (true) {
							step = "zs01量取得";
							reads = 0;
							if (readstr.indexOf(2)==-1 || readstr.indexOf(3)==-1){
								reads = mBTin.read(buff);
								if (reads == 0) {
									break;
								}
							}
							readstr += new String(buff,0,reads);
							int s1 = readstr.indexOf(2);
							int e1 = readstr.indexOf(3);
							if(s1 != -1 && e1 != -1){
								String str = readstr.substring(s1, e1);
								// ptn captures the text between NW and kg, e.g. a body containing
								// "NW123kg" records 123 with the current time.
								Matcher m = ptn.matcher(str);
								if(m.find()){
									String kg = m.group(1);
							        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

									mShuShuBtdata.add(new ShuShuBtData(sdf.format(new Date()),Integer.parseInt(kg)));
									total = 9999;
								}
								readstr = readstr.substring(e1 + 1);
								readstr = "";
								break;
							}

						}
					}
				}
				total++;

			} catch (IOException e) {
				Log("err[" + e.getMessage() + "]");
				Intent send = new Intent();
				send.putExtra(ShuShuBluetooth.EXTRA_DEBUG, "[" + step + "]"
						+ e.getMessage());
				send.setAction(ShuShuBluetooth.ACTION_DEBUG);
				ShuShuBluetooth.this.getBaseContext().sendBroadcast(send);
			}


			// The cycle repeats 500 ms after it ends, including after an IO error, until closeBT
			// clears mLoop.
			if (mLoop) {
				handler.postDelayed(mDP5500Task, 500);
			}

		}
	};

	private Runnable mBTinout = new Runnable() {

		// Handles frames of STX, a 4-character header, payload, ETX and two checksum characters. A
		// header starting with "00" is a data packet whose value is echoed in a reply stored in
		// _buff for mAckResendTask. Header "0200" carries a button code (201, 202, 205) that sets
		// the baseline, stores a record or clears the baseline.
		public void run() {
			byte[] buff = new byte[4096];
			String pool = "";
			while (mLoop) {
				try {
					int reads = mBTin.read(buff);
					if(reads > 0){
						pool += new String(buff,0,reads);
						int start = pool.indexOf(2);
						int end = pool.indexOf(3);
						if(start != -1 && end != -1 && start < end){
							String hed = pool.substring(start+1, start+5);
							if(hed.substring(0,2).equals("00")){
								//パケット受信時
								String msg = pool.substring(start+4, start+12).trim();


								StringBuilder sb = new StringBuilder();
								try{
									_ryou = Integer.valueOf(msg);
									Log.d("MSG",msg);
								}catch(Exception e){
									e.printStackTrace();
									Log.d("ERROR",e.getMessage());
									Log.d("ERROR_MSG",msg);
								}
								// Example: _ryou 1234 and _zero 100 give ryou " 123", zero "  23"
								// (123-100) and src "  234" (1234-1000), each right-aligned by %d
								// width.
								String ryou = String.format("%1$4d", _ryou/10);

								String zero = String.format("%1$4d", _ryou/10 - _zero);
								String src = String.format("%1$5d", _ryou - _zero*10);

								// Header "00  " gets the reply with a space after 5202000 and "00*
								// " gets it with '*'; any other "00" header builds no reply and
								// leaves the old _buff in place.
								if(hed.equals("00  ")){
									//ACK返信
									sb.append((char) 0x02)
									.append("5202000 ")
									.append(ryou)
									.append(ryou)
									.append(zero)
									.append(src)
									.append((char) 0x03)
									.append(chksum(sb.toString().substring(1)));
									// The reply is not written here; the 300 ms resend task
									// delivers it.
									_buff = sb.toString().getBytes();
								}else{
									//NAK返信
									if(hed.equals("00* ")){
										sb.append((char) 0x02)
										.append("5202000*")
										.append(ryou)
										.append(ryou)
										.append(zero)
										.append(src)
										.append((char) 0x03)
										.append(chksum(sb.toString().substring(1)));
										_buff = sb.toString().getBytes();
									}
									//処理無し
								}
								Intent send = new Intent();
								send.putExtra(EXTRA_RYOU, _ryou/10);
								send.setAction(ACTION_RYOU);
								ShuShuBluetooth.this.getBaseContext().sendBroadcast(send);
							}else if(hed.equals("0200")){
								String bttype = pool.substring(start+5, start+8);
								// Code 201 takes the current divided value as the new zero, sends
								// the 52003011 frame three times and then restarts the resend
								// task, which goes back to writing the last data reply in _buff.
								if(bttype.equals("201")){
									handler.removeCallbacks(mAckResendTask);
									_zero = _ryou / 10;
									StringBuilder sb = new StringBuilder();
									//ACK開始
									sb.append((char) 0x02)
									.append("52003011")
									.append((char) 0x03)
									.append(chksum(sb.toString().substring(1)));
									mBTout.write(sb.toString().getBytes());
									mBTout.flush();
									mBTout.write(sb.toString().getBytes());
									mBTout.flush();
									mBTout.write(sb.toString().getBytes());
									mBTout.flush();
									handler.postDelayed(mAckResendTask, 300);
								}else if(bttype.equals("202")){
									//ACK終了
									handler.removeCallbacks(mAckResendTask);
							        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
									mShuShuBtdata.add(new ShuShuBtData(sdf.format(new Date()),(_ryou / 10 - _zero)));
									StringBuilder sb = new StringBuilder();
									sb.append((char) 0x02)
									.append("52003021")
									.append((char) 0x03)
									.append(chksum(sb.toString().substring(1)));
									mBTout.write(sb.toString().getBytes());
									mBTout.flush();
									try {
										Thread.sleep(400);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									sb.setLength(0);
									sb.append((char) 0x02)
									.append("52003031")
									.append((char) 0x03)
									.append(chksum(sb.toString().substring(1)));
									mBTout.write(sb.toString().getBytes());
									mBTout.flush();
									mBTout.write(sb.toString().getBytes());
									mBTout.flush();
									mBTout.write(sb.toString().getBytes());
									mBTout.flush();
									handler.postDelayed(mAckResendTask, 300);
								}else if(bttype.equals("205")){
									//ACK強制ゼロセット
									_zero = 0;
								}
							}
							// Drops the frame through ETX plus its two checksum characters; if
							// nothing follows them, the pool is emptied.
							if(pool.length() > end+3){
								pool = pool.substring(end+3);
							}else{
								pool = "";
							}
						}
					}
				} catch (IOException ex) {
					if (mLoop) {
						closeBT();
					}
					break;
				}
			}
		}
	};
	/**
	 * Sleeps 100 ms once when the stream has no buffered bytes; returns false only if that sleep
	 * is interrupted, and true otherwise, including when available() throws.
	 */
	private boolean chkRead(BufferedInputStream in){
		int x = 0;
		try {
			if(in.available() == 0){
				Thread.sleep(100);
				x++;
				if(x > 50)return false;
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		FileInputStream fis;
		try {
			fis = ShuShuBluetooth.this.openFileInput("ShuShuBTInfo.dat");
			ObjectInputStream ois = new ObjectInputStream(fis);
			carnoDev = (String) ois.readObject();
			mShuShuBtdata = (ArrayList<ShuShuBtData>) ois.readObject();
			ois.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		ReadSetting();
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		ptnkd81 = Pattern.compile("START;(.*?)END;");
		ptn = Pattern.compile("NW(.*?)kg");
		ptnt = Pattern.compile("AW(.*?)kg");

	}

	/** 設定の秤(名前・PIN・KD-81)を読む。設定の戻る(ACTION_PAIRED)でも読み直す */
	private void ReadSetting() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Preference keys shared with the settings screen; missing keys give an empty name and PIN
		// and the non-KD-81 path.
		devname = preferences.getString("linkname", "");
		devpin = preferences.getString("linkpin", "");
		iskd81 = preferences.getBoolean("linkKD-81", false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 受信の登録は最初の開始時だけ(再度の開始で二重に登録しない)
		if (mBluetoothAdapter == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_CARNO);
			filter.addAction(ACTION_FOUND);
			filter.addAction(ACTION_OPEN);
			filter.addAction(ACTION_CLOSE);
			filter.addAction(ACTION_GET_DATA_LIST);
			filter.addAction(ACTION_DATA_DEL);
			filter.addAction(ACTION_DATA_ALLDEL);
			filter.addAction(ACTION_PAIRING);
			filter.addAction(ACTION_PAIRED);
			filter.addAction(ShuShuBluetooth.KD81_ZERO);
			filter.addAction(ShuShuBluetooth.KD81_START);
			filter.addAction(ShuShuBluetooth.KD81_END);
			filter.addAction(ACTION_GET_DEV);
			// Passing PERMISSION makes the system deliver these commands only from senders holding
			// it.
			registerReceiver(shushubluetooth_BroadcastReceiver, filter, PERMISSION, null);
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter1.addAction(BluetoothDevice.ACTION_FOUND);
			filter1.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			filter1.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter1.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			registerReceiver(bluetooth_BroadcastReceiver, filter1);
		}

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		Intent send = new Intent();
		send.setAction(ACTION_STARTED);
		sendBroadcast(send);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mSocket != null) {
			closeBT();
		}
		if (mBluetoothAdapter != null) {
			unregisterReceiver(shushubluetooth_BroadcastReceiver);
			unregisterReceiver(bluetooth_BroadcastReceiver);
		}
		handlerThread.quit();
		try {
			//データ保存
			FileOutputStream fos = ShuShuBluetooth.this.openFileOutput("ShuShuBTInfo.dat", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(carnoDev);
			oos.writeObject(mShuShuBtdata);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private final BroadcastReceiver shushubluetooth_BroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The target name comes from the configured device name when one is set, otherwise
			// from "RN42-" plus the car number.
			if (action.equals(ACTION_CARNO)) {
				String carno = intent.getStringExtra(EXTRA_CARNO);
				if("".equals(devname)){
					carnoDev = "RN42-" + carno;
				}else{
					carnoDev = devname;
				}

			} else if (action.equals(ACTION_FOUND)) {
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				mBluetoothAdapter.startDiscovery();
			} else if (action.equals(ACTION_OPEN)) {
				// Closes any old link and cancels discovery, then tries bonded devices first.
				// Connecting runs on a new thread because connect blocks. Otherwise discovery runs
				// and a thread waits on mLatch, which the discovery-finished event releases.
				isPairing = false;
				if (mSocket != null) {
					closeBT();
				}

				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				foundDevs = new ArrayList<BluetoothDevice>(mBluetoothAdapter.getBondedDevices());
				BluetoothDevice dev = getBTDevice(carnoDev);
				if(dev != null){
					new Thread(new Runnable(){
						public void run() {
							openBT(dev);
						}
					}).start();
				}else{
					mBluetoothAdapter.startDiscovery();
					mLatch = new CountDownLatch(1);
					new Thread(new Runnable(){
						public void run() {
							try {
								mLatch.await();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							BluetoothDevice dev = getBTDevice(carnoDev);
							if(dev != null){
								//ペアリング
								if(dev.getBondState() != BluetoothDevice.BOND_BONDED){
									//ペアリング時はmLatchで待ち受け
									mLatch = new CountDownLatch(1);
									startPairing(dev);
									//ペアリング後通知待ち
									try {
										mLatch.await();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								if (mBluetoothAdapter.isDiscovering()) {
									mBluetoothAdapter.cancelDiscovery();
								}
								openBT(dev);
							}else{
								// No device with the target name was found, so listeners get
								// ACTION_CLOSED without a connection attempt.
								Intent send = new Intent();
								send.setAction(ACTION_CLOSED);
								context.sendBroadcast(send);
							}
						}
					}).start();
				}


			} else if (action.equals(ACTION_CLOSE)) {
				closeBT();
			} else if (action.equals(ACTION_GET_DATA_LIST)) {
				Intent send = new Intent();
				send.setAction(ACTION_SET_DATA_LIST);
				// The reply is limited to this app's package and carries the whole list as a
				// serializable extra.
				send.setPackage(context.getPackageName());
				send.putExtra(EXTRA_DATA_LIST, mShuShuBtdata);
				context.sendBroadcast(send);

			} else if (action.equals(ACTION_DATA_DEL)) {
				ShuShuBtData data = (ShuShuBtData) intent
						.getSerializableExtra(EXTRA_DATA_DEL);
				// Removal uses indexOf, so which record matches depends on the equality
				// ShuShuBtData defines; only the first match is removed.
				int pos = mShuShuBtdata.indexOf(data);
				if (pos != -1) {
					mShuShuBtdata.remove(pos);
				}
			} else if (action.equals(ACTION_DATA_ALLDEL)) {
				mShuShuBtdata.clear();
			}else if (action.equals(KD81_ZERO)) {
				String cmd = "ZERO\r\n";
				try {
					// Commands are written only when a connection has created mBTout; write errors
					// are dropped silently.
					if(mBTout != null){
						mBTout.write(cmd.getBytes());
						mBTout.flush();
					}
				} catch (IOException e) {
				}
			}else if (action.equals(KD81_START)) {
				String cmd = "MEASURE\r\n";
				try {
					if(mBTout != null){
						mBTout.write(cmd.getBytes());
						mBTout.flush();
					}
				} catch (IOException e) {
				}
			}else if (action.equals(KD81_END)) {
				String cmd = "REQUEST:0\r\n";
				try {
					if(mBTout != null){
						mBTout.write(cmd.getBytes());
						mBTout.flush();
					}
				} catch (IOException e) {
				}
			}else if (action.equals(ACTION_PAIRING)) {
				// ACTION_PAIRING suspends Bluetooth event handling; ACTION_PAIRED resumes it and
				// rereads the settings.
				isconfig = true;
			}else if (action.equals(ACTION_PAIRED)) {
				isconfig = false;
				ReadSetting();
			}else if (action.equals(ACTION_GET_DEV)) {
				// Collects every device seen during discovery. After discovery finishes it
				// broadcasts their names under the "getdevs" extra, then sets isconfig so
				// Bluetooth events stay ignored until ACTION_PAIRED.
				isgetdev = true;
				isconfig = false;
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				mBluetoothAdapter.startDiscovery();
				mLatch = new CountDownLatch(1);
				foundDevs.clear();
				new Thread(new Runnable(){
					public void run() {
						try {
							//検索結果を待つ
							mLatch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						String[] devs = new String[foundDevs.size()];
						for(int i = 0; i < foundDevs.size(); i++){
							devs[i] = foundDevs.get(i).getName();
						}
						Intent send = new Intent();
						send.setAction(ShuShuBluetooth.ACTION_DEV_LIST);
						send.putExtra("getdevs", devs);
						context.sendBroadcast(send);

						isconfig = true;
						isgetdev = false;
					}
				}).start();
			}

		}
	};
	private final BroadcastReceiver bluetooth_BroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// All Bluetooth events are ignored while isconfig is set, including
			// discovery-finished, so a waiting latch is not released then.
			if(!isconfig){
				final String action = intent.getAction();

				if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
					//検索前
					foundDevs.clear();
					Intent send = new Intent();
					send.setAction(ACTION_FOUND_START);
					context.sendBroadcast(send);

				} else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
					//デバイスを発見
					BluetoothDevice foundDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// In collect mode every device is added, and ACTION_NAME_CHANGED can add the
					// same device again.
					if(isgetdev){
						foundDevs.add(foundDev);
					}else{
						//名前を取得
						String name = foundDev.getName();
						if (name != null) {
							// A name match cancels discovery, which then raises discovery-finished
							// and releases the thread waiting on mLatch.
							if (!carnoDev.isEmpty()) {
								if (carnoDev.equals(foundDev.getName())) {
									mBluetoothAdapter.cancelDiscovery();
									foundDevs.add(foundDev);
									//Bluetooth名
									Intent send = new Intent();
									send.setAction(ACTION_FOUNDING);
									send.putExtra(EXTRA_DEVICENAME, name);
									context.sendBroadcast(send);

								}
							}
						}
					}

				} else if (action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {
					BluetoothDevice foundDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(isgetdev){
						foundDevs.add(foundDev);
					}else{
						if (!carnoDev.isEmpty()) {
							if (carnoDev.equals(foundDev.getName())) {
								mBluetoothAdapter.cancelDiscovery();
								foundDevs.add(foundDev);
								//Bluetooth名
								Intent send = new Intent();
								send.setAction(ACTION_FOUNDING);
								send.putExtra(EXTRA_DEVICENAME, foundDev.getName());
								context.sendBroadcast(send);

							}
						}
					}
				} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					//デバイス検出終了
					if (mLatch != null) {
						mLatch.countDown();
					}
					Intent send = new Intent();
					send.setAction(ACTION_FOUND_FINISH);
					context.sendBroadcast(send);

				} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)
						&& carnoDev.equals(((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName())) {
					//ペアリング(接続先の秤のみ)
					BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					try {
						Method m = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
						String devpin1 = "1234";
						if(!"".equals(devname))devpin1 = devpin;
						byte[] pinCodes = (byte[]) m.invoke(BluetoothDevice.class,devpin1);
						Method setPin = foundDevice.getClass().getMethod("setPin",new Class[] { byte[].class });
						setPin.invoke(foundDevice,new Object[] { pinCodes });

						foundDevice.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(foundDevice, true);
						foundDevice.getClass().getMethod("cancelPairingUserInput").invoke(foundDevice);

					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
					if (mLatch != null) {
						mLatch.countDown();
					}
				}
			}
		}

	};
	private CountDownLatch mLatch ;

	private Pattern ptn;
	private Pattern ptnkd81;
	private Pattern ptnt;

	/**
	 * Returns the first device in foundDevs whose name equals the argument, or null when none
	 * matches.
	 */
	private BluetoothDevice getBTDevice(String carnodev){
		BluetoothDevice ret = null;
		for(int i = 0; i < foundDevs.size(); i++){
			if(foundDevs.get(i).getName().equals(carnodev)){
				ret = foundDevs.get(i);
				break;
			}
		}
		return ret;
	}

	/**
	 * Called from worker threads because connect blocks. devname and iskd81 pick the protocol: a
	 * named KD-81 gets the mKD_81 thread, another named device gets mDP5500Task after 200 ms, and
	 * no name gets the mBTinout thread plus the 300 ms resend task.
	 */
	private void openBT(BluetoothDevice dev) {
		try {
			//ペアリング後の処理
			if(isPairing){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			mSocket = dev.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();

			mBTin = new BufferedInputStream(mSocket.getInputStream());
			mBTout = new BufferedOutputStream(mSocket.getOutputStream());
			mLoop = true;
			if(!"".equals(devname)){
				if(iskd81){
					mBTthread = new Thread(mKD_81);
					mBTthread.start();
				}else{
					// total is set to 9999 here and after each DP5500 reading; the cycle itself
					// only increments it.
					total = 9999;
					handler.postDelayed(mDP5500Task, 200);
				}
			}else{
				mBTthread = new Thread(mBTinout);
				mBTthread.start();
				handler.postDelayed(mAckResendTask, 300);
			}
			Intent send = new Intent();
			send.setAction(ACTION_OPENED);
			sendBroadcast(send);
		} catch (IOException e1) {
			// A failed connect clears mLoop, closes and drops the socket, stops the resend task
			// and reports ACTION_CLOSED.
			mLoop = false;
			try {
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			handler.removeCallbacks(mAckResendTask);

			Intent send = new Intent();
			send.setAction(ACTION_CLOSED);
			sendBroadcast(send);
		}
	}

	/**
	 * mLoop is cleared before the socket closes, so a reader thread woken by the resulting
	 * IOException exits without calling closeBT again. ACTION_CLOSED is sent unless close throws.
	 */
	private void closeBT() {
		try {
			mLoop = false;
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
			handler.removeCallbacks(mAckResendTask);
			Intent send = new Intent();
			send.setAction(ACTION_CLOSED);
			sendBroadcast(send);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//チェックサム取得
	private String chksum(String str) {
		//全データを加算、その下位8bitを16進数２桁に変換
		byte ret = 0x00;
		for (char c : str.toCharArray()) {
			ret += c;
		}
		String retStr = "";
		retStr += String.valueOf(hexCode[(ret >> 4) & 0xF]);
		retStr += String.valueOf(hexCode[ret & 0xF]);
		return retStr;
	}

	/**
	 * Uppercase digits, so checksums come out as upper-case hex.
	 */
	private static final char[] hexCode = "0123456789ABCDEF".toCharArray();



	/**
	 * Sets isPairing so that openBT waits before connecting, then starts bonding through
	 * reflection; failures are only printed, and the caller still waits on mLatch.
	 */
	private void startPairing(BluetoothDevice dev) {
	    isPairing = true;

		try {
			// ペアリング実行
			dev.getClass().getMethod("createBond")
					.invoke(dev);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
    /**
     * Appends a timestamped line to an app-private file whose name starts with the current
     * yyyyMMdd date, giving one file per day.
     */
    public void Log(String log) {
    	//デバッグログ
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
    	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");

    	String str = "["+sdf.format(new Date())+"] "+log+"\r\n";

    	try {
			FileOutputStream flog = this.openFileOutput(sdf1.format(new Date())+"DP5500.txt", Context.MODE_APPEND);//BluetoothサービスのLog
			flog.write(str.getBytes());
			flog.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

}
