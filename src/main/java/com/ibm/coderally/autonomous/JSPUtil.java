package com.ibm.coderally.autonomous;

import com.ibm.coderally.autonomous.PersistentDBConnection2.PersistentRaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility methods to make it simpler to show database info in
 * JSP pages.
 *
 */
public class JSPUtil {

	/**
	 * This function does not detect errors. It assumes the table is well-formed.
	 * @param list the input list from getFromTable
	 * @return a new list of race information, sorted by race id, highest first.
	 */
	public static List<PersistentRaceInfo> sortTableForJsp(List<PersistentRaceInfo> list) {
		List<PersistentRaceInfo> result = new ArrayList<PersistentRaceInfo>();
		result.addAll(list);
		Collections.sort(result, new Comparator<PersistentRaceInfo>() {
			@Override
			public int compare(final PersistentRaceInfo first, final PersistentRaceInfo second) {
				// Subtracting the first id from the second sorts the highest race id first. Ids of
				// -1 (unknown) therefore sort to the end.
				return second.getRaceId() - first.getRaceId();
			}
		});
		return result;
	}

	/**
	 * @param msecs Milliseconds to convert
	 * @return Minutes, seconds and hundredths of a second in nicer form
	 * (21:09:50 for 21 minutes, 9 seconds and 500 milliseconds)
	 */
	public static String convertMillsecondsToMinutesAndSeconds(final long msecs) {
		// Worked example: for msecs 1269500, seconds is 1269, minutes is 21, and the remaining
		// seconds are 9.
		int seconds = (int) (msecs / 1000);
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		// The modulo is taken on the long, then cast. For 1269500 the remainder is 500, which gives
		// 50 hundredths and the result 21:09:50.
		int hundreths = (int) (msecs % 1000) / 10;
		return minutes + ":" + padNumber(seconds) + ":" + padNumber(hundreths);
	}

	/**
	 * Only one-digit values are padded to two characters. Negative or larger values are returned
	 * unchanged.
	 */
	private static String padNumber(final int x) {
		String s = x + "";
		if(s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	public static String getStatusText(String status) {
		// Any status other than "pending", including "finished" or an unknown value, is shown as
		// finished. A null status throws here.
		if(status.equalsIgnoreCase(PersistentRaceInfo.STATUS_PENDING)) {
			return "Pending";
		} else {
			return "Finished";
		}
	}
	public static String getPlaceText(String status, int place) {
		if(status.equalsIgnoreCase(PersistentRaceInfo.STATUS_PENDING)) {
			return "---";
		} else {
			// Place values of 0 or below, including the -1 "not available" marker, mean the agent
			// did not finish.
			if(place <= 0) {
				return "Did Not Finish";
			}
			return "Finished " + place + " out of 6.";
		}
	}
}
