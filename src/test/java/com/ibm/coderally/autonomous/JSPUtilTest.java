/*
 * Checks JSPUtil's pure helpers on hand-built PersistentRaceInfo rows, with no database involved:
 * the table order, the time text and the status and place labels.
 */
package com.ibm.coderally.autonomous;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.coderally.autonomous.PersistentDBConnection2.PersistentRaceInfo;

public class JSPUtilTest {

	/**
	 * The scheduled-race text and the race id both come from raceId, so the rows differ only in
	 * their id.
	 */
	private static PersistentRaceInfo race(int raceId) {
		PersistentRaceInfo info = new PersistentRaceInfo("agent", "race" + raceId,
				PersistentRaceInfo.STATUS_FINISHED, "http://localhost:8080", "track");
		info.setRaceId(raceId);
		return info;
	}

	@Test
	public void sortsHighestRaceIdFirstAndUnknownLast() {
		List<PersistentRaceInfo> sorted = JSPUtil.sortTableForJsp(Arrays.asList(race(3), race(-1), race(7)));
		assertEquals(7, sorted.get(0).getRaceId());
		assertEquals(3, sorted.get(1).getRaceId());
		assertEquals(-1, sorted.get(2).getRaceId());
	}

	@Test
	public void convertsMillisecondsToMinutesSecondsAndHundredths() {
		// 1269500 ms is 1269 s and 500 ms, which gives 21 minutes, 9 seconds and 50 hundredths.
		assertEquals("21:09:50", JSPUtil.convertMillsecondsToMinutesAndSeconds(1269500));
		// 3000000000 ms is above int range, so the parameter must accept a long, and the minutes,
		// 50000 here, are not capped at two digits.
		assertEquals("50000:00:00", JSPUtil.convertMillsecondsToMinutesAndSeconds(3000000000L));
	}

	@Test
	public void describesStatusAndPlace() {
		assertEquals("Pending", JSPUtil.getStatusText("pending"));
		assertEquals("---", JSPUtil.getPlaceText("pending", 2));
		assertEquals("Finished", JSPUtil.getStatusText("finished"));
		assertEquals("Finished 2 out of 6.", JSPUtil.getPlaceText("finished", 2));
		// A place of -1 on a finished race reads as not finishing instead of a ranking.
		assertEquals("Did Not Finish", JSPUtil.getPlaceText("finished", -1));
	}
}
