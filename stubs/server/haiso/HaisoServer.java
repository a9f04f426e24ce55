/*
 * Stand-in for the dispatch server that Haiso.java talks to, which can't be had. It listens on
 * 127.0.0.1:34000, a thread per connection, and runs each "<cmd meth=get>SQL</cmd>" or
 * "<cmd meth=set>SQL</cmd>" on a real MariaDB (schema: stubs/server/schema.sql). It answers as Haiso reads
 * it: <ret>{"Rows":[...]}</ret> with column labels as keys (a repeated label becomes label1, label2, ...)
 * and every value a JSON string (NULL as ""), <ret>OK</ret> for a good set, <ret>ERR message</ret> for an error.
 */
package haiso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class HaisoServer implements Runnable {
	public static final int PORT = 34000;
	public static final String URL = System.getProperty("haiso.url",
			"jdbc:mariadb://127.0.0.1:3306/haiso?user=haiso&password=haiso&allowMultiQueries=true");
	private static final byte[] END = "</cmd>".getBytes(StandardCharsets.UTF_8);

	private final ServerSocket server = new ServerSocket();

	public HaisoServer() throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Listening on 127.0.0.1:" + PORT + ", database " + URL);
		new HaisoServer().run();
	}

	/** Accepts connections until close(). */
	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	/** Answers each command of one connection in turn until the client closes it. */
	private void serve(Socket s) {
		try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
				int end;
				while ((end = indexOf(buf.toByteArray(), END)) >= 0) {
					byte[] all = buf.toByteArray();
					String cmd = new String(all, 0, end, StandardCharsets.UTF_8);
					buf.reset();
					buf.write(all, end + END.length, all.length - end - END.length);
					out.write(("<ret>" + answer(cmd) + "</ret>").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	static String answer(String cmd) {
		boolean get = cmd.startsWith("<cmd meth=get>");
		if (!get && !cmd.startsWith("<cmd meth=set>")) {
			return "ERR unknown command";
		}
		String sql = cmd.substring("<cmd meth=get>".length());
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			if (!get) {
				st.execute(sql);
				while (st.getMoreResults() || st.getUpdateCount() != -1) {
					// every statement runs in turn; the first that fails throws
				}
				return "OK";
			}
			StringBuilder json = new StringBuilder("{\"Rows\":[");
			try (ResultSet rs = st.executeQuery(sql)) {
				ResultSetMetaData md = rs.getMetaData();
				String[] keys = new String[md.getColumnCount()];
				Set<String> used = new HashSet<>();
				for (int i = 0; i < keys.length; i++) {
					String label = md.getColumnLabel(i + 1);
					String key = label;
					for (int k = 1; !used.add(key.toLowerCase()); k++) {
						key = label + k;
					}
					keys[i] = key;
				}
				for (int row = 0; rs.next(); row++) {
					json.append(row == 0 ? "{" : ",{");
					for (int i = 0; i < keys.length; i++) {
						String v = rs.getString(i + 1);
						json.append(i == 0 ? "" : ",").append(quote(keys[i])).append(':').append(quote(v == null ? "" : v));
					}
					json.append('}');
				}
			}
			return json.append("]}").toString();
		} catch (SQLException e) {
			return "ERR " + quote(e.getMessage());
		}
	}

	/** A JSON string: quotes, backslashes and slashes escaped, everything outside printable ASCII as \\uXXXX. */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\' || ch == '/') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20 || ch > 0x7e) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}
}
