package etm.util.et.script;

import etm.util.ui.ColorTextPane;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Campaign blocks form a chain through nextBlock, one block per campaign in the file.
 */
public class CampaignBlock extends ScriptBlock {

	protected String name;
	protected String shortname;
	protected String description;
	protected String type;

	protected int mapTC_1;
	protected int mapTC_2;
	
	protected Vector maps;

	//constructor
	public CampaignBlock() {
		// Only this constructor sets defaults; the other two leave maps null, which getAllMaps
		// allows for.
		super();
		maps = new Vector();
		name = "";
		shortname = "";
		description = "";
		type = "wolfmp";
		mapTC_1 = 374;
		mapTC_2 = 374;
	}
	
	public CampaignBlock(String fullFilePath) {
		super(fullFilePath);
	}
	
	public CampaignBlock(String fullZipPath, String filePath) {
		super(fullZipPath, filePath);
	}
	
	/**
	 * Compute all campaign maps
	 * 
	 * @param rotation the first campaign block of the chain
	 * @return a vector of all maps
	 */
	public static Vector getAllMaps(CampaignBlock rotation) {
		// rotation must not be null. Every block in the chain must be a CampaignBlock, or the cast
		// fails.
		Vector list = new Vector();
		CampaignBlock pt = rotation;
		do {
			if(pt.getMaps() != null) {
				list.addAll(pt.getMaps());
			}
		} while((pt = (CampaignBlock)pt.getNextBlock()) != null);
		return list;
	}
	
	// virtual methods (must be overriden)
	public void saveToFile(BufferedWriter out) throws IOException {
		writeBlockStart(out);

		writeValues(out);

		writeBlockEnd(out);

		// Recursion writes the rest of the chain after this block, one call frame per block.
		if (nextBlock != null) {
			nextBlock.saveToFile(out);
		}
	}

	public void loadFromFile(BufferedReader in)
			throws IOException, NoNextBlockException {
		if (!findNextBlock(in)) {
			throw new NoNextBlockException(this);
		}
		// loop for keys
		String key = null;
		while ((key = readNextKey(in)) != null) {
			readValue(in, key);
		}

		// Each read block tries to load one more; NoNextBlockException at the end of input ends
		// the chain with nextBlock null.
		nextBlock = new CampaignBlock();
		try {
			nextBlock.loadFromFile(in);
		} catch (NoNextBlockException e) {
			nextBlock = null;
		}
	}

	// Here field are write to file
	protected void writeValues(BufferedWriter out) throws IOException {
		writeKey(out, "name");
		writeStringValue(out, getName());
		writeKey(out, "shortname");
		writeStringValue(out, getShortname());
		writeKey(out, "description");
		writeStringValue(out, getDescription());

		writeKey(out, "type");
		writeStringValue(out, getType());

		// Both values follow a single key, and readValue reads them back in the same order.
		writeKey(out, "mapTC");
		writeIntValue(out, getMapTC_1());
		writeIntValue(out, getMapTC_2());
		
		writeKey(out, "type");
		writeStringValue(out, getType());
		
		writeKey(out, "maps");
		writeStringValue(out, getMapsString());
	}

	// Here field are read from file
	protected void readValue(BufferedReader in, String key) throws IOException {
		if (key.equalsIgnoreCase("name")) {
			setName(readStringValue(in));
		} else if (key.equalsIgnoreCase("shortname")) {
			setShortname(readStringValue(in));
		} else if (key.equalsIgnoreCase("description")) {
			setDescription(readStringValue(in));
		} else if (key.equalsIgnoreCase("type")) {
			setType(readStringValue(in));
		} else if (key.equalsIgnoreCase("mapTC")) {
			// Java evaluates arguments left to right, so the first value read becomes mapTC_1.
			setMapTC(readIntValue(in), readIntValue(in));
		} else if (key.equalsIgnoreCase("maps")) {
			maps = new Vector();
			setMaps(readStringValue(in));
		}
	}

	public String toString() {
		return ColorTextPane.colorFilter(name);
	}

	/**
	 * Returns the description.
	 * @return String
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @return the formated description
	 */
	public String getFormatedDescription() {
		return ScriptBlock.formatString(description);
	}

	/**
	 * Sets the description.
	 * @param description The description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the maps.
	 * @return Vector
	 */
	public Vector getMaps() {
		return maps;
	}

	/**
	 * returns the maps separated by ;
	 * @return String of maps
	 */
	public String getMapsString() {
		// For ["a", "b"] this returns "a;b", and for no maps "".
		String maps = this.maps.isEmpty() ? "" : this.maps.get(0) + "";
		for (int i = 1; i < this.maps.size(); i++) {
			maps += ";" + this.maps.get(i);
		}
		return maps;
	}

	/**
	 * Sets the maps.
	 * @param maps The maps to set
	 */
	public void setMaps(Vector maps) {
		this.maps = maps;
	}

	/**
	 * Sets the maps from a String
	 * @param maps The maps to set
	 */
	public void setMaps(String maps) {
		this.maps = new Vector();
		// The trailing ";" ensures the last name is a token: "a;b" becomes "a;b;" and yields "a"
		// and "b". ";" is the only delimiter, so names may contain spaces, and "" gives no maps.
		StringTokenizer tk = new StringTokenizer(maps + ";", ";");
		while (tk.hasMoreTokens()) {
			this.maps.add(tk.nextToken(";"));
		}
	}

	/**
	 * Returns the mapTC_1.
	 * @return int
	 */
	public int getMapTC_1() {
		return mapTC_1;
	}

	/**
	 * Returns the mapTC_2.
	 * @return int
	 */
	public int getMapTC_2() {
		return mapTC_2;
	}

	/**
	 * Sets the mapTC.
	 * @param mapTC_1 The mapTC_1 to set
	 * @param mapTC_2 The mapTC_2 to set
	 */
	public void setMapTC(int mapTC_1, int mapTC_2) {
		this.mapTC_1 = mapTC_1;
		this.mapTC_2 = mapTC_2;
	}

	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * @param name The name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the shortname.
	 * @return String
	 */
	public String getShortname() {
		return shortname;
	}

	/**
	 * Sets the shortname.
	 * @param shortname The shortname to set
	 */
	public void setShortname(String shortname) {
		this.shortname = shortname;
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
