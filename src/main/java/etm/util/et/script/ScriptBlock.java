/*
 * Base for script blocks that link into a singly linked chain through nextBlock, loaded either
 * from a plain file or from an entry inside a zip archive. Both loading constructors take
 * scriptName from the last path component and then call the subclass's loadFromFile. A failure
 * prints a message and leaves the block with whatever was read. The protected helpers read and
 * write a brace-delimited key/value text format; the readers treat two slashes in a row as a
 * comment running to the end of the line.
 */
package etm.util.et.script;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

public abstract class ScriptBlock {

	protected ScriptBlock nextBlock = null;
	protected String scriptName;
	
	protected ScriptBlock() {}
	
	protected ScriptBlock(String path) {
		
		this();
		
		// For example, with "/" as the separator, "scripts/a.script" gives "a.script".
		int index = path.lastIndexOf(File.separator);
		if (index >= 0)
			scriptName = path.substring(index + 1);
		else
			scriptName = new String(path);
		
		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(path));
		} catch (IOException e) {
			System.err.println("Unable to open the file");
			return;
		}
		
		try {
			// loadFromFile is a subclass method called from this superclass constructor, so
			// subclass field initializers have not run yet while it executes.
			loadFromFile(in);
			in.close();
		} catch (IOException e) {
			System.err.println("Unable to load the file");
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (NoNextBlockException e) {
			System.err.println("Script file is empty");
		}
	}

	protected ScriptBlock(String path, String zipEntry) {
		
		this();
		
		// Zip entry names use "/" whatever the platform separator is, hence the fixed character
		// here.
		int index = zipEntry.lastIndexOf("/");
		if (index >= 0)
			scriptName = zipEntry.substring(index + 1);
		else
			scriptName = new String(zipEntry);
		
		ZipFile pk3;
		BufferedReader in;
		try {
			pk3 = new ZipFile(path);
			in = new BufferedReader(new InputStreamReader(pk3.getInputStream(pk3.getEntry(zipEntry))));
		} catch (IOException e) {
			System.err.println("Unable to open the file");
			return;
		} catch (NullPointerException e) {
			System.err.println("Cannot find the script file");
			return;
		}
		
		try {
			loadFromFile(in);
			pk3.close();
		} catch (IOException e) {
			System.err.println("Unable to load the file");
			try {
				pk3.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (NoNextBlockException e) {
			System.err.println("Script file is empty");
		}
	}

	
	public String toString() {
		return scriptName;
	}
	
	/**
	 * Index 0 is this block, and each step follows one nextBlock link. If the chain is shorter
	 * than i, the walk stops at null and null is returned; with three blocks, getIndex(5) returns
	 * null.
	 */
	public ScriptBlock getIndex(int i) {
		ScriptBlock pt = this;
		int c = 0;
		while (c != i) {
			c++;
			if ((pt = pt.getNextBlock()) == null)
				break;
		}
		return pt;
	}
	
	public abstract void saveToFile(BufferedWriter out) throws IOException;
	public abstract void loadFromFile(BufferedReader in) throws IOException, NoNextBlockException;
	

	/**
	 * The loading constructors catch this exception and report the script as empty.
	 */
	static class NoNextBlockException extends Exception {
		final ScriptBlock block;

		NoNextBlockException(ScriptBlock block) {
			this.block = block;
		}
	}
	
	/**
	 * Scans one character at a time and returns true on the first match or false at end of stream.
	 * A second consecutive '/' discards the rest of the line. For "// {\n{", the '{' inside the
	 * comment is skipped and the one on the next line matches.
	 */
	protected boolean findChar(BufferedReader in, char target) throws IOException {
		boolean comment = false;
		int i;
		while ((i = in.read()) >= 0) {
			char c = (char) i;
			if (c == '/') {
				if (comment) {
					comment = false;
					in.readLine();
					continue;
				} else {
					comment = true;
				}
			} else comment = false;
			if (c == target)
				return true;
		}
		return false;
	}
	
	protected boolean findNextBlock(BufferedReader in) throws IOException {
		return findChar(in, '{');
	}
	
	protected boolean findEndOfBlock(BufferedReader in) throws IOException {
		return findChar(in, '}');
	}
	
	/**
	 * Returns null on '}' (end of block) or at end of stream before any identifier character.
	 * Otherwise it collects identifier characters. The character that ends the key is consumed, so
	 * "  name \"x\"" yields "name" and swallows the following space.
	 */
	protected String readNextKey(BufferedReader in) throws IOException {
		
		String key = "";
		boolean comment = false;
		int i;
		while ((i = in.read()) >= 0) {
			char c = (char) i;
			if (c == '/') {
				if (comment) {
					comment = false;
					in.readLine();
					continue;
				} else {
					comment = true;
				}
			} else comment = false;
			if (c == '}')
				return null;
			if (Character.isUnicodeIdentifierPart(c)) {
				key += c;
				break;
			}
		}
		if (i < 0)
			return null;
		
		while ((i = in.read()) >= 0) {
			char c = (char) i;
			if (! Character.isUnicodeIdentifierPart(c))
				break;
			key += c;
		}
		
		return key;
	}
	
	/**
	 * Text between the next two double quotes is returned with newlines dropped. Comments inside
	 * the quotes are kept as text, there is no escape handling, and an unclosed quote returns
	 * everything up to end of stream.
	 */
	protected String readStringValue(BufferedReader in) throws IOException {
		
		if (! findChar(in, '"'))
			return null;
		
		String value = "";
		
		int i;
		while ((i = in.read()) >= 0) {
			char c = (char) i;
			if (c == '"')
				break;
			if (c != '\n')
				value += c;
		}
		
		return value;
	}
	
	/**
	 * Skips to the first digit, ignoring comments, and reads while digits follow. A leading '-' is
	 * not recognized, so "-12" reads as 12. The character that ends the number is consumed. Digits
	 * past int range make the Integer constructor throw NumberFormatException.
	 */
	protected Integer readIntValue(BufferedReader in) throws IOException {
		
		String value = null;
		
		boolean comment = false;
		int i;
		while ((i = in.read()) >= 0) {
			char c = (char) i;
			if (c == '/') {
				if (comment) {
					comment = false;
					in.readLine();
					continue;
				} else {
					comment = true;
				}
			} else comment = false;
			if (Character.isDigit(c)) {
				value = "" + c;
				break;
			}
		}
		if (value == null)
			return null;

		while ((i = in.read()) >= 0) {
			char c = (char) i;
			if (! Character.isDigit(c))
				break;
			value += c;
		}
		
		return new Integer(value);
	}
	
	/**
	 * Together the write helpers produce "{", then "\n\tkey value" per entry, then "\n}\n". A key
	 * "name" with string "x" is written as "\n\tname \"x\"", which readNextKey and readStringValue
	 * read back.
	 */
	protected void writeBlockStart(BufferedWriter out) throws IOException {
		out.write("{");
	}
	
	protected void writeBlockEnd(BufferedWriter out) throws IOException {
		out.write("\n}\n");
	}
	
	protected void writeKey(BufferedWriter out, String key) throws IOException {
		out.write("\n\t" + key);
	}
	
	protected void writeStringValue(BufferedWriter out, String value) throws IOException {
		out.write(" \"" + value + "\"");
	}

	protected void writeIntValue(BufferedWriter out, int value) throws IOException {
		out.write(" " + value);
	}

	/**
	 * Splits on '*' and ends each piece with a newline. nextToken("*") switches the delimiter set
	 * for later calls too, so "a*b" gives "a\nb\n". Runs of '*' yield no empty lines, and an empty
	 * or all-whitespace input gives "".
	 */
	public static String formatString(String format) {
		
		if (format == null)
			return null;
		
		String buf = "";
		
		StringTokenizer tk = new StringTokenizer(format);
		while (tk.hasMoreTokens()) {
			buf += tk.nextToken("*") + "\n";
		}
		
		return buf;
	}
	
	public ScriptBlock getNextBlock() {
		return nextBlock;
	}
	public void setNextBlock(ScriptBlock nextBlock) {
		this.nextBlock = nextBlock;
	}
	public String getScriptName() {
		return scriptName;
	}
	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}
}
