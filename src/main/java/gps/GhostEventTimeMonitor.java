package gps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Records the player's event times and replays an opponent's as intervals. Both tables use
 * consecutive Integer keys from 0 and Long millisecond values; before playback the opponent's
 * absolute times are turned into intervals, once.
 */
public final class GhostEventTimeMonitor {

	/*
	 * Events recorded during the current game - posted to the GPS server or
	 * saved in the record store
	 */
	private Hashtable playedEvents;

	/*
	 * Opponent's recorded events, loaded from the GPS server or from the
	 * record store
	 */
	private Hashtable recordedEvents;

	/*
	 * Record Store
	 */
	private javax.microedition.rms.RecordStore recordStore;

	/*
	 * Current index at the array of time events - Used for recording the ghost
	 * adapter
	 */
	private int currentRecordingState;

	/*
	 * Current index at the array of time events - Used for playing ghost adapter
	 */
	private int currentPlayingState;

	/*
	 * Initial time marker for recording the various states of the device
	 */
	private long startTimeRecording;

	/*
	 * Final time marker for recording the various states of the device
	 */
	private long endTimeRecording;

	/*
	 * Initial time marker for playing the various states of the device
	 */
	private long startTimePlaying;

	/*
	 * Final time marker for playing the various states of the device
	 */
	private long endTimePlaying;

	/*
	 * GPS Api for communicating with the webserver
	 */
	private GpsApi gpsApi;

	/*
	 * Check to see if we have already converted the times to intervals
	 */
	private boolean isConverted;

	/*
	 * Constructor
	 */
	public GhostEventTimeMonitor(GpsApi gpsApi) {
		playedEvents = new Hashtable();
		recordedEvents = new Hashtable();
		currentRecordingState = 0;
		currentPlayingState = 0;
		resetTimers();
		// Must not be null, because its timeout is set right below.
		this.gpsApi = gpsApi;

		// 30 sec default timeout
		gpsApi.setTimeout(30000);

		System.out.println("getTimeout: " + gpsApi.getTimeout());

		recordStore = null;
		isConverted = false;
	}

	/***************************************************************************
	 * private void resetTimers() Reset the time markers
	 */

	private void resetTimers() {
		startTimeRecording = 0;
		endTimeRecording = 0;
		startTimePlaying = 0;
		endTimePlaying = 0;
	}

	/***************************************************************************
	 * public void startPlayingAgainstOpponent() Starts the clock when the user
	 * starts playing against an opponent
	 */

	public void startPlayingAgainstOpponent() {
		startTimePlaying = System.currentTimeMillis();
	}

	/***************************************************************************
	 * public void startRecording() Starts the clock when the user starts
	 * recording
	 */

	public void startRecording() {
		startTimeRecording = System.currentTimeMillis();
	}

	/***************************************************************************
	 * public void populateOpponentGhostEvents(String playerName, String
	 * opponentName, boolean playAgainstMyself) Retrieves the opponent's
	 * recorded data from the webserver or from the phone and saves it memory.
	 * The user can either play against an opponent or against himself
	 * 
	 * @param playerName
	 *            Current player's name
	 * @param opponentName
	 *            Current opponent's name
	 * @param playAgainstMyself
	 *            Whether the user wants to play against an opponent (false) or
	 *            against himself (true)
	 */

	public void populateOpponentGhostEvents(String playerName,
			String opponentName, boolean playAgainstMyself) {
		// A new opponent plays from its first event, converted anew.
		currentRecordingState = 0;
		currentPlayingState = 0;
		isConverted = false;

		// Clear all the data in memory!!!
		recordedEvents.clear();
		if (!(playAgainstMyself)) {
			try {
				System.out.println("Retrieving ghost events for opponent "
						+ opponentName + " from the GPS server...");
				// If the server call throws, recordedEvents stays cleared, so playback reports no
				// events.
				recordedEvents = parseEvents(gpsApi.getGhostData(playerName,
						opponentName));
			} catch (Exception ex) {
				System.out
						.println("Exception in getting the recorded Ghost Events from the GPS server!!!");
				ex.printStackTrace();
			}
		} else {
			System.out.println("Play against myself");
			try {
				recordStore = javax.microedition.rms.RecordStore.openRecordStore(
                        "Mtore", true);
				// Record IDs start at 1, and keys are assigned in reverse: with 3 records, IDs 1,
				// 2, 3 become keys 2, 1, 0. Empty records are skipped but still counted, so their
				// key stays unused.
				for (int i = 1; i <= recordStore.getNumRecords(); i++) {
					if (recordStore.getRecordSize(i) > 0) {
						ByteArrayInputStream bais = new ByteArrayInputStream(
								recordStore.getRecord(i));
						DataInputStream dis = new DataInputStream(bais);
						// Each record holds one long, written by postGhostEvents with writeLong.
						long recordedTime = dis.readLong();
						recordedEvents.put(new Integer(
								recordStore.getNumRecords() - i), new Long(
								recordedTime));

						dis.close();
						bais.close();
					}
				}

				recordStore.closeRecordStore();
			} catch (RecordStoreException rex) {
				System.out.println("Record Store Exception in populating!!!");
				rex.printStackTrace();
			} catch (IOException ioex) {
				System.out.println("IOException in populating!!!");
				ioex.printStackTrace();
			}
		}
	}

	/***************************************************************************
	 * public void stopGhostRecording() Stops recording the user's achievements
	 */

	public void stopGhostRecording() {
		endTimeRecording = System.currentTimeMillis();
		System.out
				.println("stopGhostRecording():: Number of states: "
						+ currentRecordingState);
	}

	/***************************************************************************
	 * public void stopGhostPlaying() Stops playing against the current
	 * opponent's recorded events and marks the end time
	 */

	public void stopGhostPlaying() {
		endTimePlaying = System.currentTimeMillis();
		System.out.println("stopGhostPlaying():: Number of played states: "
				+ currentRecordingState);
	}

	/***************************************************************************
	 * public void recordGhostEventTime() Records the current time in
	 * hashtable under the current position. Afterwards it increases the
	 * current position in the hashtable
	 */

	public void recordGhostEventTime() {
		System.out.println("recordGhostEvent: currentRecordingState-> "
				+ currentRecordingState);

		// Hashtable wants an object as a key - wrap the int in an object
		playedEvents.put(new Integer(currentRecordingState), new Long(System
				.currentTimeMillis()));

		// Keys therefore run 0, 1, 2 ... without gaps until reset, and values are absolute times,
		// not intervals.
		currentRecordingState++;
	}

	/***************************************************************************
	 * boolean playNextGhostEvent() This routine will tell the caller whether or
	 * not he should change the state of the machine
	 * 
	 * @return True - If the player should change state False - If no need to
	 *         change it
	 * 
	 */

	public boolean playNextGhostEvent() {
		System.out.println("playNextEvent() currentRecordingState-> "
				+ currentRecordingState);

		/*
		 * Recorded events are empty!!!
		 */
		if (recordedEvents.isEmpty()) {
			System.out.println("playNextGhostEvent(): Hashtable is empty!!!");
			return false;
		}
		/*
		 * Triggered only once - Converts from absolute time to intervals
		 */
		if (isConverted == false) {
			convertToIntervals();
			isConverted = true;
		}
		// Every interval played: no further state change.
		if (!recordedEvents.containsKey(new Integer(currentPlayingState))) {
			return false;
		}

		// Intervals are relative to the previous event, so they are compared with the time since
		// the last state change. With intervals 1500 and 800, the second change is due 800 ms
		// after the first.
		long timeEventHappened = ((Long) recordedEvents.get(new Integer(
				currentPlayingState))).longValue();

		System.out.println("playNextGhostEvent():: Time elapsed: "
				+ (System.currentTimeMillis() - startTimePlaying));
		System.out.println("playNextGhostEvent():: Time of Recorded Event: "
				+ timeEventHappened);

		// The state changes once the interval has elapsed.
		if ((System.currentTimeMillis() - startTimePlaying) >= timeEventHappened) {
			System.out.println("Player's State changed from State: "
					+ currentPlayingState + " to State: "
					+ (currentPlayingState + 1));

			/*
			 * Make a new time reference
			 */
			startTimePlaying = System.currentTimeMillis();

			currentPlayingState++;
			return true;
		}
		return false;
	}

	/***************************************************************************
	 * long getGhostEventTime() This routine will tell how much time should
	 * elapse until the next state change will occur
	 * 
	 * @return Time until next event spawns If no events are available, return 0
	 * 
	 */

	public long getGhostEventTime() {
		System.out.println("getGhostEventTime: currentPlayingState-> "
				+ currentPlayingState);
		if (recordedEvents.isEmpty()) {
			System.out.println("getGhostEventTime(): Hashtable is empty!!!");
			return 0;
		}/*
		  * Triggered only once - Converts from absolute time to intervals
		  */
		 if (isConverted == false) {
		 convertToIntervals(); 
		 isConverted = true; 
		 }
		 if (!recordedEvents.containsKey(new Integer(currentPlayingState))) {
			 return 0;
		 }
		 // Post-increment: each call returns one interval and moves past it, using the same index
		 // that playNextGhostEvent advances.
		 return ((Long) recordedEvents.get(new Integer(currentPlayingState++))).longValue(); 		      
	}

	/***************************************************************************
	 * public void reset() Resets the current state of the monitor
	 */

	public void reset() {
		currentRecordingState = 0;
		currentPlayingState = 0;
		isConverted = false;
		resetTimers();
		recordedEvents.clear();
		playedEvents.clear();
	}

	/***************************************************************************
	 * private void convertToIntervals() Converts the absolute time at a
	 * position in time to an interval
	 */
	private void convertToIntervals() {

		// Go through the recorded hashtable
		for (int i = 1; i < recordedEvents.size(); i++) {
			// Keys must run from 0 to size-1 without gaps, or get returns null. Ascending order
			// matters, because key i is still absolute when read; only key i-1 has been
			// overwritten. Example: 1000, 2500, 4000 become 1500, 1500, 4000, and the last key is
			// then removed below. A single event leaves the table empty.
			long interval = ((Long) recordedEvents.get(new Integer(i)))
					.longValue()
					- ((Long) recordedEvents.get(new Integer(i - 1)))
							.longValue();
			recordedEvents.put(new Integer(i - 1), new Long(interval));
		}

		// Removes a totally bogus value - The last one!!!
		recordedEvents.remove(new Integer(recordedEvents.size() - 1));
	}

	/***************************************************************************
	 * public void postGhostEvents(String playerName, String opponentName,
	 * boolean postToServer) Posts the recorded data to the webserver or saves
	 * it on the phone
	 * 
	 * @param playerName
	 *            Current player's name
	 * @param opponentName
	 *            Current opponent's name - Could be himself
	 * @param postToServer
	 *            Whether to post this to the server (true) or not (false)
	 */

	public void postGhostEvents(String playerName, String opponentName,
			boolean postToServer) {
		// Server and local saving exclude each other: a failed post is only logged, not saved to
		// the record store.
		if (postToServer == true) {
			System.out.println("Posting ghost events to GPS server...");
			try {
				StringBuffer challengeData = new StringBuffer();
				serializeEvents(playedEvents, challengeData);

				System.out.println("postGhostEvents:: After serialized the ghost events");
				gpsApi.setGhostData(playerName, opponentName,
						new String(challengeData));
				System.out.println("postGhostEvents::After setGhostdata");
			} catch (Exception ex) {
				System.out
						.println("Exception in posting the Ghosting Events to the GPS server!!!");
				ex.printStackTrace();
			}
		} else {
			// Add play against yourself record or replaces old record
			System.out.println("Saving your race...");
			try {
				recordStore = RecordStore.openRecordStore("Mtore", true);

				// Recreate the store unless it holds exactly 48 bytes
				if (recordStore.getSize() != 48) {
					recordStore.closeRecordStore();
					javax.microedition.rms.RecordStore
							.deleteRecordStore("Mtore");
					recordStore = javax.microedition.rms.RecordStore
							.openRecordStore("Mtore", true);
				}

				recordStore = javax.microedition.rms.RecordStore
						.openRecordStore("Mtore", true);

				// elements() yields the values, not the keys, in Hashtable enumeration order,
				// which need not match key order. Keys are later reassigned by record position.
				Enumeration keys = playedEvents.elements();

				// More than one event can be recorded - enumerate them
				while (keys.hasMoreElements()) {
					// Each record is exactly one 8-byte long, matching readLong in
					// populateOpponentGhostEvents.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeLong(((Long) keys.nextElement()).longValue());
					dos.flush();
					byte[] array = baos.toByteArray();

					recordStore.addRecord(array, 0, array.length);

					dos.close();
					baos.close();
				}
				System.out.println("Race was saved!");
				recordStore.closeRecordStore();
				recordStore.closeRecordStore();
			} catch (javax.microedition.rms.RecordStoreException rsex) {
				System.out
						.println("A record store-related exception occurred in posting the ghosting challenge!!");
				rsex.printStackTrace();
			} catch (IOException ioex) {
				System.out.println("IOException in posting the ghosting challenge!!!");
				ioex.printStackTrace();
			}
		}
	}

	/***************************************************************************
	 * public String getMyGhostEvents() Returns the events recorded during the
	 * current game in serialized form
	 */
	public String getMyGhostEvents() {
        // Same text as posted to the server: absolute times, which become intervals only on the
        // receiving side at playback.
        StringBuffer challengeData = new StringBuffer();
        serializeEvents(playedEvents, challengeData);
        String retVal = new String(challengeData);
        
        return retVal;
	}

	/***************************************************************************
	 * public Vector getOpponentsListing(String playerName) Retrieves a list of
	 * the opponents that the current player has recorded
	 * 
	 * @param playerName
	 *            Current player's name
	 * @return List of the current opponents that has been recorded in the
	 *         webserver, or null on error
	 */
	public Vector getOpponentsListing(String playerName) {
		Vector vectorOfOpponents = null;
		try {
			System.out
					.println("Retrieving Opponents List for " + playerName + "...");
			vectorOfOpponents = gpsApi.getOpponentsList(playerName);
		} catch (ApiException aex) {
			System.out
					.println("ApiException in trying to recover the list of the recorded opponents from the GPS server. Return null");
            // Only ApiException is caught; other exceptions reach the caller.
            return null;
		}
		return vectorOfOpponents;
	}
	
	/**
	 * Accepts text in the serializeEvents format and replaces the opponent table, to be played
	 * from its first event.
	 */
	public void populateOpponentGhostEvents(String serializedEvents) {
		currentPlayingState = 0;
		isConverted = false;
		recordedEvents = parseEvents(serializedEvents);
	}
	
    /**
     * Format: every key followed by a space, then a comma, then every value followed by a space.
     * Example: {0=1000, 1=2500} may give "1 0 ,2500 1000 ", and an empty table gives ",".
     * parseEvents pairs keys and values by position.
     */
    private void serializeEvents(Hashtable events, StringBuffer buffer) {
        Enumeration keys = events.keys();
        while (keys.hasMoreElements()) {
            buffer.append(keys.nextElement());
            buffer.append(" ");
        }
        buffer.append(",");
        Enumeration values = events.elements();
        while (values.hasMoreElements()) {
            buffer.append(values.nextElement());
            buffer.append(" ");
        }
    }

    /**
     * Reads the serializeEvents format; every token must end with a space. Returns an empty table
     * instead of throwing if the text cannot be parsed.
     */
    private Hashtable parseEvents(String src) {
        try {
            Hashtable result = new Hashtable();
            Vector keys = new Vector();
            Vector values = new Vector();
            Integer nextKey = null;
            Long nextValue = null;

            int index = 0;
            while (!src.startsWith(",")) {
                String nextString = src.substring(0, src.indexOf(" "));
                if (!src.startsWith(",")) {
                    nextKey = new Integer(Integer.parseInt(nextString));
                    keys.addElement(nextKey);
                    // Drops the token just read together with its trailing space.
                    src = src.substring(src.indexOf(" ", src.indexOf(" ")) + 1);
                }
            }

            // Drops the comma that separates keys from values.
            src = src.substring(1);
            while (src.length() > 0) {
                String nextString = src.substring(0, src.indexOf(" "));
                nextValue = new Long(Long.parseLong(nextString));
                values.addElement(nextValue);

                src = src.substring(src.indexOf(" ", src.indexOf(" ")) + 1);
            }

            for (int i = 0; i < values.size(); i++) {
                // Pairs the n-th key with the n-th value. Only as many pairs as there are values
                // are stored: extra keys are ignored, and missing keys make elementAt throw.
                result.put(keys.elementAt(values.size() - i - 1),
                        values.elementAt(values.size() - i - 1));
            }
            
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new Hashtable();
        }
    }
}
