/*
 * Stand-in for the Citizen mobile printer SDK's ESCPOSPrinter (a device SDK that can't be had).
 * It prints nothing on paper: every call writes what it was asked to print to standard output.
 */
package com.citizen.jpos.printer;

import java.io.UnsupportedEncodingException;

public class ESCPOSPrinter {
	private final String charset;

	public ESCPOSPrinter(String charset) {
		this.charset = charset;
	}

	public int printText(String data, int alignment, int attribute, int textSize) throws UnsupportedEncodingException {
		return print("text " + alignment + "," + attribute + "," + textSize + ": " + data);
	}

	public int printNormal(String data) throws UnsupportedEncodingException {
		return print(data);
	}

	public int lineFeed(int lines) {
		System.out.print("\n".repeat(Math.max(lines, 0)));
		return 0;
	}

	private int print(String data) throws UnsupportedEncodingException {
		System.out.println(new String(data.getBytes(charset), charset));
		return 0;
	}
}
