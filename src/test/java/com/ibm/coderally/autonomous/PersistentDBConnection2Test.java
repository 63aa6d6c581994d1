/*
 * Tests PersistentDBConnection2 against a live database, with fresh, messily formatted UUIDs as
 * keys, and reads rows back through getFromTable. The assertions pin these rules: keys are stored
 * trimmed and lower-cased; a repeated create leaves a single row; a new row starts pending with -1
 * for race time, place and race id; an update writes every settable field; and a null key in
 * getFromTable leaves that column unfiltered.
 */
package com.ibm.coderally.autonomous;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.ibm.coderally.autonomous.PersistentDBConnection2.PersistentRaceInfo;

/** Runs on the database that VCAP_SERVICES binds; the table outlives the run, so every key is new. */
public class PersistentDBConnection2Test {

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own connection
	 * object.
	 */
	private final PersistentDBConnection2 db = new PersistentDBConnection2();

	/** A fresh UUID, partly upper case and padded with spaces, as callers may hand it in. */
	private static String messyUuid() {
		String id = UUID.randomUUID().toString();
		// Upper-cases the first eight characters and pads both ends with a space, which checks
		// that keys are normalised.
		return " " + id.substring(0, 8).toUpperCase() + id.substring(8) + " ";
	}

	private PersistentRaceInfo only(String agent, String race) {
		List<PersistentRaceInfo> rows = db.getFromTable(agent, race);
		// Fails the test unless exactly one row matches, which is how a duplicate insert would
		// show up.
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void createsOnePendingRowPerAgentAndRace() {
		String agent = messyUuid();
		String race = messyUuid();
		db.createNewEntryInTable(agent, race, "http://localhost:8080", "Dusty Hills");
		// The same agent and race pair again must not add a second row.
		db.createNewEntryInTable(agent, race, "http://localhost:8080", "Dusty Hills");

		PersistentRaceInfo info = only(agent, race);
		// Stored keys come back trimmed and lower-cased, so the expected value is normalised the
		// same way.
		assertEquals(agent.trim().toLowerCase(), info.getAutoAgentUuid());
		assertEquals(race.trim().toLowerCase(), info.getSchedRaceUuid());
		assertEquals(PersistentRaceInfo.STATUS_PENDING, info.getStatus());
		assertEquals(-1, info.getRaceTime());
		assertEquals(-1, info.getPlace());
		assertEquals(-1, info.getRaceId());
		assertEquals("http://localhost:8080", info.getServerUrl());
		assertEquals("Dusty Hills", info.getTrack());

		// the failed duplicate leaves the connection working
		String next = messyUuid();
		// A new race key keeps this insert from colliding with the earlier rows.
		db.createNewEntryInTable(agent, next, "http://localhost:8080", "Dusty Hills");
		only(agent, next);
	}

	@Test
	public void updateWritesEveryField() {
		String agent = messyUuid();
		String race = messyUuid();
		db.createNewEntryInTable(agent, race, "http://localhost:8080", "Dusty Hills");
		PersistentRaceInfo info = only(agent, race);
		info.setStatus(PersistentRaceInfo.STATUS_FINISHED);
		info.setRaceTime(1269500);
		info.setPlace(2);
		info.setRaceId(42);
		info.setAgentName("Speedy");
		info.setUserId(7);
		info.setMiscInfo("lap record");
		// The row is read back afterwards, so each value is checked as stored by this update.
		db.updateRaceInfoInTable(info);

		PersistentRaceInfo read = only(agent, race);
		assertEquals(PersistentRaceInfo.STATUS_FINISHED, read.getStatus());
		assertEquals(1269500, read.getRaceTime());
		assertEquals(2, read.getPlace());
		assertEquals(42, read.getRaceId());
		assertEquals("Speedy", read.getAgentName());
		assertEquals(7, read.getUserId());
		assertEquals("lap record", read.getMiscInfo());
	}

	@Test
	public void filtersByAgentByRaceAndByBoth() {
		String agent = messyUuid();
		String other = messyUuid();
		String race = messyUuid();
		String later = messyUuid();
		db.createNewEntryInTable(agent, race, "http://localhost:8080", "Dusty Hills");
		db.createNewEntryInTable(agent, later, "http://localhost:8080", "Dusty Hills");
		db.createNewEntryInTable(other, race, "http://localhost:8080", "Dusty Hills");

		// The agent has two races and the race has two agents, so each single-key query returns
		// two rows, while both keys together narrow to one.
		assertEquals(2, db.getFromTable(agent, null).size());
		assertEquals(2, db.getFromTable(null, race).size());
		assertEquals(agent.trim().toLowerCase(), only(agent, race).getAutoAgentUuid());
	}
}
