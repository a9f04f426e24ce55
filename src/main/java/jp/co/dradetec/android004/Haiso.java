/*
 * Holds a single static TCP connection, opened to port 34000 of a given host, that carries a
 * tag-wrapped text protocol: a request is sent as <cmd meth=get> or <cmd meth=set> around an SQL
 * string, and the reply is read until all of it, with line breaks removed, matches <ret>…</ret>.
 * getJson parses the reply body as JSON, and setSQL treats an exact "<ret>OK</ret>" as success and
 * stores anything else in errmsg. Socket, streams, patterns and read buffer are shared statics, so
 * Open must succeed before requests and only one request may run at a time. Two helpers convert
 * between pixels and density-independent pixels.
 */
package jp.co.dradetec.android004;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Haiso {

	private static Pattern rowsPattern;
	private static Pattern retPattern;

	private static int BuffSize = 4096;
	private static char[] buff = new char[BuffSize];

	private static Socket socket = null;
	private static BufferedReader in = null;
	private static BufferedOutputStream out = null;

	/**
	 * Text of the last failed setSQL call; it is not cleared on success.
	 */
	public static String errmsg = "";
	
	public static boolean Open(String ip) {
		boolean ret = true;

		try {
			// Streams and patterns are only set once the connection succeeds; before a successful
			// Open, requests fail inside their catch blocks and return null or false.
			socket = new Socket(ip, 34000);
			in     = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out    = new BufferedOutputStream(socket.getOutputStream());

			rowsPattern = Pattern.compile("^\\{\"Rows\":\\[.*\\]\\}$");
			// The pattern anchors on both ends and its dot does not cross line breaks, so replies
			// are checked with \r and \n removed.
			retPattern = Pattern.compile("^\\<ret\\>(.*)\\</ret\\>$");

		} catch (UnknownHostException | SocketException e) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		}

		return ret;
	}

	public static boolean Close() {
		boolean ret = true;

		try {
			in.close();
			out.close();
			socket.close();
		} catch (IOException e) {
			ret = false;
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}

	public static JSONObject getJson(String sql) {
		int readed = 0;
		StringBuilder sb = new StringBuilder();
		String cmd  = "<cmd meth=get>" + sql + "</cmd>";
		JSONObject ret = null;

		try {
			out.write(cmd.getBytes());
			out.flush();

			while (true) {
				// Reads up to 4096 chars per pass and appends them; -1 means the server closed the
				// connection, which aborts the request.
				readed = in.read(buff);
				if (readed < 0) {
					throw new IOException("connection closed");
				}
				if (readed > 0) {
					sb.append(new String(buff, 0, readed));
				}

				// Example: a reply arriving as "<ret>{\"a\":1}" then "</ret>\r\n" matches only
				// after the second chunk, once line breaks are removed.
				if (retPattern.matcher(sb.toString().replace("\r", "").replace("\n", "")).matches()) {
					break;
				}
			}

			String str = sb.toString().replace("<ret>", "").replace("</ret>", "");
			ret = new JSONObject(str);

		} catch (IOException | JSONException e) {
			ret = null;
		} catch (Exception e) {
			ret = null;
		}

		return ret;
	}

	public static boolean setSQL(String sql) {
		int readed = 0;
		StringBuilder sb = new StringBuilder();
		String cmd = "<cmd meth=set>" + sql + "</cmd>";
		boolean ret = false;

		try {
			out.write(cmd.getBytes());
			out.flush();

			while (true) {
				readed = in.read(buff);
				if (readed < 0) {
					throw new IOException("connection closed");
				}
				if (readed > 0) {
					sb.append(new String(buff, 0, readed));
				}

				if (retPattern.matcher(sb.toString().replace("\r", "").replace("\n", "")).matches()) {
					break;
				}
			}

			// The comparison uses the text exactly as received, line breaks included.
			if( sb.toString().equals("<ret>OK</ret>")) {
				ret = true;
			} else {
				errmsg = sb.toString().replace("<ret>", "").replace("</ret>", "");
			}
		} catch (IOException e) {
			errmsg = e.toString();
		} catch (Exception e) {
		}

		return ret;
	}

	  //px dp 変換
	  public static int PxToDp(Context context, int px) {
	    float d = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before truncating rounds to nearest: px 45 at density 2.0 gives 22.5 + 0.5 =
	    // 23.
	    return (int)(px / d + 0.5);
	  }

	  public static int DpToPx(Context context, int dp) {
	    float d = context.getResources().getDisplayMetrics().density;
	    // Example: dp 10 at density 1.5 gives 15 + 0.5 = 15.5, truncated to 15.
	    return (int)(dp * d + 0.5);
	  }

}
