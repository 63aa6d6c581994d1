/*
 * Example: records a race for an agent, writes its result and lists the agent's races as a page
 * would show them. See the README for the command that runs it.
 */
import java.util.UUID;

import com.ibm.coderally.autonomous.JSPUtil;
import com.ibm.coderally.autonomous.PersistentDBConnection2;
import com.ibm.coderally.autonomous.PersistentDBConnection2.PersistentRaceInfo;

public class RaceResults {

	public static void main(String[] args) {
		// Fewer than five arguments prints usage and stops; a race id, time or place that is not a
		// whole number makes parseInt below throw.
		if(args.length < 5) {
			System.out.println("usage: RaceResults AGENT_UUID TRACK RACE_ID RACE_TIME_MS PLACE");
			return;
		}
		String agent = args[0];
		// A fresh race UUID each run, so this agent never already has a row under it.
		String schedRace = UUID.randomUUID().toString();
		PersistentDBConnection2 db = new PersistentDBConnection2();
		db.createNewEntryInTable(agent, schedRace, "http://localhost:8080", args[1]);

		// get(0) relies on the row created just above being found again.
		PersistentRaceInfo race = db.getFromTable(agent, schedRace).get(0);
		race.setStatus(PersistentRaceInfo.STATUS_FINISHED);
		race.setRaceId(Integer.parseInt(args[2]));
		race.setRaceTime(Integer.parseInt(args[3]));
		race.setPlace(Integer.parseInt(args[4]));
		db.updateRaceInfoInTable(race);

		// A null race lists every race of this agent.
		for(PersistentRaceInfo row : JSPUtil.sortTableForJsp(db.getFromTable(agent, null))) {
			System.out.println(row.getRaceId() + "  " + row.getTrack() + "  " + JSPUtil.getStatusText(row.getStatus())
				+ "  " + JSPUtil.getPlaceText(row.getStatus(), row.getPlace())
				+ "  " + JSPUtil.convertMillsecondsToMinutesAndSeconds(row.getRaceTime()));
		}
	}
}
