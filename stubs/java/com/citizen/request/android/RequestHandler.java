/*
 * Stand-in for the Citizen mobile printer SDK's RequestHandler (a device SDK that can't be had).
 * The printer's request thread: it waits until it is interrupted.
 */
package com.citizen.request.android;

public class RequestHandler implements Runnable {
	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
