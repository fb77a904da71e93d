package etm.util.et.script;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * A script block with one entry per field. Keys are read in any order; fields whose keys are
 * absent keep their previous values, which from the no-argument constructor are null or 0.
 */
public class ArenaBlock extends ScriptBlock {

	protected String map;
	protected String longName;
	protected String type;
	protected String lmsBriefing;
	protected String briefing;
	protected String axisWinText;
	protected String alliedWinText;

	protected int timeLimit;
	protected int axisRespawnTime;
	protected int alliedRespawnTime;

	protected int mapPosition_X;
	protected int mapPosition_Y;

	public ArenaBlock() {
		super();
	}
	
	public ArenaBlock(String fullFilePath) {
		super(fullFilePath);
	}
	
	public ArenaBlock(String fullZipPath, String filePath) {
		super(fullZipPath, filePath);
	}

	// virtual methods (must be overriden)
	public void saveToFile(BufferedWriter out) throws IOException {
		// Only this block is written; unlike CampaignBlock there is no chain to follow.
		writeBlockStart(out);
		writeValues(out);
		writeBlockEnd(out);
	}

	public void loadFromFile(BufferedReader in)
			throws IOException, NoNextBlockException {
		// Throws NoNextBlockException when no further block start is found in the reader.
		if (!findNextBlock(in)) {
			throw new NoNextBlockException(this);
		}
		// loop for keys
		String key = null;
		// Keys are read until readNextKey returns null, taken here as the end of the block.
		while ((key = readNextKey(in)) != null) {
			readValue(in, key);
		}
	}

	// Here field are write to file
	protected void writeValues(BufferedWriter out) throws IOException {
		// Keys are written in lowercase; readValue matches them ignoring case, so the order
		// written here need not match any read order.
		writeKey(out, "map");
		writeStringValue(out, getMap());
		writeKey(out, "type");
		writeStringValue(out, getType());
		writeKey(out, "longname");
		writeStringValue(out, getLongName());
		writeKey(out, "lmsbriefing");
		writeStringValue(out, getLmsBriefing());
		writeKey(out, "briefing");
		writeStringValue(out, getBriefing());
		writeKey(out, "axiswintext");
		writeStringValue(out, getAxisWinText());
		writeKey(out, "alliedwintext");
		writeStringValue(out, getAlliedWinText());

		// Integer fields follow the string fields; each value is written right after its key.
		writeKey(out, "timelimit");
		writeIntValue(out, getTimeLimit());
		writeKey(out, "axisrespawntime");
		writeIntValue(out, getAxisRespawnTime());
		writeKey(out, "alliedrespawntime");
		writeIntValue(out, getAlliedRespawnTime());
		
		writeKey(out, "mapposition_x");
		writeIntValue(out, getMapPosition_X());
		writeKey(out, "mapposition_y");
		writeIntValue(out, getMapPosition_Y());
	}
	
	// Here field are read from file
	protected void readValue(BufferedReader in, String key) throws IOException {
		// Keys that match no branch read no value here.
		if (key.equalsIgnoreCase("map")) {
			setMap(readStringValue(in));
		} else if (key.equalsIgnoreCase("longname")) {
			setLongName(readStringValue(in));
		} else if (key.equalsIgnoreCase("type")) {
			setType(readStringValue(in));
		} else if (key.equalsIgnoreCase("lmsbriefing")) {
			setLmsBriefing(readStringValue(in));
		} else if (key.equalsIgnoreCase("briefing")) {
			setBriefing(readStringValue(in));
		} else if (key.equalsIgnoreCase("axiswintext")) {
			setAxisWinText(readStringValue(in));
		} else if (key.equalsIgnoreCase("alliedwintext")) {
			setAlliedWinText(readStringValue(in));
		} else if (key.equalsIgnoreCase("timelimit")) {
			setTimeLimit(readIntValue(in));
		} else if (key.equalsIgnoreCase("axisrespawntime")) {
			setAxisRespawnTime(readIntValue(in));
		} else if (key.equalsIgnoreCase("alliedrespawntime")) {
			setAlliedRespawnTime(readIntValue(in));
		} else if (key.equalsIgnoreCase("mapposition_x")) {
			setMapPosition_X(readIntValue(in));
		} else if (key.equalsIgnoreCase("mapposition_Y")) {
			setMapPosition_Y(readIntValue(in));
		}
	}

	/**
	 * Returns the alliedRespawnTime.
	 * @return int
	 */
	public int getAlliedRespawnTime() {
		return alliedRespawnTime;
	}

	/**
	 * Sets the alliedRespawnTime.
	 * @param alliedRespawnTime The alliedRespawnTime to set
	 */
	public void setAlliedRespawnTime(int alliedRespawnTime) {
		this.alliedRespawnTime = alliedRespawnTime;
	}

	/**
	 * Returns the alliedWinText.
	 * @return String
	 */
	public String getAlliedWinText() {
		return alliedWinText;
	}
	
	/**
	 * Returns the formated allied win text
	 * @return String
	 */
	public String getFormatedAlliedWinText() {
		// The stored text is left unchanged; only the returned copy is formatted.
		return ScriptBlock.formatString(alliedWinText);
	}
	

	/**
	 * Sets the alliedWinText.
	 * @param alliedWinText The alliedWinText to set
	 */
	public void setAlliedWinText(String alliedWinText) {
		this.alliedWinText = alliedWinText;
	}

	/**
	 * Returns the axisRespawnTime.
	 * @return int
	 */
	public int getAxisRespawnTime() {
		return axisRespawnTime;
	}

	/**
	 * Sets the axisRespawnTime.
	 * @param axisRespawnTime The axisRespawnTime to set
	 */
	public void setAxisRespawnTime(int axisRespawnTime) {
		this.axisRespawnTime = axisRespawnTime;
	}

	/**
	 * Returns the axisWinText.
	 * @return String
	 */
	public String getAxisWinText() {
		return axisWinText;
	}
	
	/**
	 * @return the formated axis win text
	 */
	public String getFormatedAxisWinText() {
		return ScriptBlock.formatString(axisWinText);
	}

	/**
	 * Sets the axisWinText.
	 * @param axisWinText The axisWinText to set
	 */
	public void setAxisWinText(String axisWinText) {
		this.axisWinText = axisWinText;
	}
	/**
	 * Returns the briefing.
	 * @return String
	 */
	public String getBriefing() {
		return briefing;
	}
	
	/**
	 * The formated briefing
	 * @return String
	 */
	public String getFormatedBriefing() {
		return ScriptBlock.formatString(briefing);
	}

	/**
	 * Sets the briefing.
	 * @param briefing The briefing to set
	 */
	public void setBriefing(String briefing) {
		this.briefing = briefing;
	}
	/**
	 * Returns the lmsBriefing.
	 * @return String
	 */
	public String getLmsBriefing() {
		return lmsBriefing;
	}
	
	/**
	 * @return the formated lms briefing
	 */
	public String getFormatedLmsBriefing() {
		return ScriptBlock.formatString(lmsBriefing);
	}

	/**
	 * Sets the lmsBriefing.
	 * @param lmsBriefing The lmsBriefing to set
	 */
	public void setLmsBriefing(String lmsBriefing) {
		this.lmsBriefing = lmsBriefing;
	}

	/**
	 * Returns the longName.
	 * @return String
	 */
	public String getLongName() {
		return longName;
	}

	/**
	 * Sets the longName.
	 * @param longName The longName to set
	 */
	public void setLongName(String longName) {
		this.longName = longName;
	}

	/**
	 * Returns the map.
	 * @return String
	 */
	public String getMap() {
		return map;
	}

	/**
	 * Sets the map.
	 * @param map The map to set
	 */
	public void setMap(String map) {
		this.map = map;
	}
	/**
	 * Returns the mapPosition_X.
	 * @return int
	 */
	public int getMapPosition_X() {
		return mapPosition_X;
	}

	/**
	 * Sets the mapPosition_X.
	 * @param mapPosition_X The mapPosition_X to set
	 */
	public void setMapPosition_X(int mapPosition_X) {
		this.mapPosition_X = mapPosition_X;
	}

	/**
	 * Returns the mapPosition_Y.
	 * @return int
	 */
	public int getMapPosition_Y() {
		return mapPosition_Y;
	}

	/**
	 * Sets the mapPosition_Y.
	 * @param mapPosition_Y The mapPosition_Y to set
	 */
	public void setMapPosition_Y(int mapPosition_Y) {
		this.mapPosition_Y = mapPosition_Y;
	}
	/**
	 * Returns the timeLimit.
	 * @return int
	 */
	public int getTimeLimit() {
		return timeLimit;
	}

	/**
	 * Sets the timeLimit.
	 * @param timeLimit The timeLimit to set
	 */
	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}
	/**
	 * Returns the type.
	 * @return String
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type.
	 * @param type The type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

}
