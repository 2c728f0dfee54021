package com.syratec.outboundemail;

/**
 * Utility class to be able to measure profile performance 
 */
public class ProfileTimer {

	/**
	 * Captured at construction, on the wall clock, so a system clock change during the measurement
	 * shifts the result.
	 */
	private long start = System.currentTimeMillis();

	public ProfileTimer() {
	}

	/**
	 * @return differential between time created and call to method in ms
	 */
	public long getElapsedTime() {
		return System.currentTimeMillis() - start;
	}

}
