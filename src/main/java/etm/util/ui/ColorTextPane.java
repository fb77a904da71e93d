/*
 * Shows text in which a caret followed by one code character switches the color of the text after
 * it; codes are looked up case-insensitively in a shared static table, and the pair itself is not
 * shown. setText keeps the raw text in srcText and rebuilds the styled document from it. getText
 * returns that text with codes stripped and getOriginalText returns it raw. resetText re-parses
 * srcText, which is how a new default color or background reaches text already set.
 */
package etm.util.ui;

import java.awt.Color;
import java.util.Hashtable;

import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ColorTextPane extends JTextPane {

	/**
	 * Shared by all panes; keys are one-character strings, and a later put for a key replaces the
	 * earlier one.
	 */
	public static Hashtable colorTable = new Hashtable();

	static 
	{
	// Color codes

		colorTable.put("0", new Color(0, 0, 0));			// Black
		colorTable.put("1", new Color(218, 1, 32));			// Red
		colorTable.put("2", new Color(0, 185, 6));			// Green
		colorTable.put("3", new Color(232, 255, 25));		// Yellow
		colorTable.put("4", new Color(23, 11, 219));		// Blue
		colorTable.put("5", new Color(35, 194, 198));		// Azure
		colorTable.put("6", new Color(226, 1, 219));		// Purple
		colorTable.put("7", new Color(255, 255, 255));		// White
		colorTable.put("8", new Color(202, 124, 39));		// Orange
		colorTable.put("9", new Color(117, 117, 117));		// Grey

		colorTable.put("a", new Color(235, 159, 83));		// Lt orange
		colorTable.put("b", new Color(16, 111, 89));		// Lt brown
		colorTable.put("c", new Color(90, 19, 79));			// Pink
		colorTable.put("d", new Color(3, 90, 255));			// Lt blue
		colorTable.put("e", new Color(104, 30, 167));		// Lt purp
		colorTable.put("f", new Color(80, 151, 193));		// Lt azure
		colorTable.put("g", new Color(190, 218, 196));		// Lt grey

		colorTable.put("h", new Color(2, 77, 44));			// Military
		colorTable.put("i", new Color(125, 8, 27));			// Maroon
		colorTable.put("j", new Color(144, 36, 62));		// Rasp
		colorTable.put("k", new Color(116, 51, 19));		// Brown
		colorTable.put("l", new Color(167, 144, 94));		// Yellow Brown
		colorTable.put("m", new Color(85, 92, 38));			// Olive Green
		colorTable.put("n", new Color(174, 172, 151));		// Sate Gray
		colorTable.put("o", new Color(192, 191, 127));		// Tea

		colorTable.put("/", new Color(219, 223, 112));		// Yellow Green
		colorTable.put("*", new Color(187, 187, 187));		// Black Celeste
		colorTable.put("-", new Color(116, 114, 40));		// Dirty tea
		colorTable.put("+", new Color(153, 52, 0));			// Tea lave
		colorTable.put("?", new Color(103, 5, 4));			// Purple red
		colorTable.put("@", new Color(98, 51, 7));			// Brown Bronze

		// These keys reuse the same Color objects as the digit codes above, so both codes give
		// identical colors.
		colorTable.put("p", colorTable.get("0"));			// Black
		colorTable.put("q", colorTable.get("1"));			// Red
		colorTable.put("r", colorTable.get("2"));			// Green
		colorTable.put("s", colorTable.get("3"));			// Yellow
		colorTable.put("t", colorTable.get("4"));			// Blue
		colorTable.put("u", colorTable.get("5"));			// Azure
		colorTable.put("v", colorTable.get("6"));			// Purple
		colorTable.put("z", colorTable.get("7"));			// White
		colorTable.put("x", colorTable.get("8"));			// Orange
		colorTable.put("y", colorTable.get("9"));			// Grey

		colorTable.put("w", colorTable.get("g"));			// Lt Grey

		colorTable.put("!", new Color(150, 122, 82));		// Lt brown 2
		colorTable.put("#", new Color(87, 25, 88));			// Pink 2
		colorTable.put("$", new Color(44, 117, 185));		// Lt blue 2
		colorTable.put("&", new Color(81, 143, 168));		// Lt azure 2
		// This put replaces the earlier "*" entry, so "*" ends up mapped to the same color as "7".
		colorTable.put("*", colorTable.get("7"));			// White
		colorTable.put("(", new Color(37, 72, 48));			// Military 2
		colorTable.put(")", new Color(116, 10, 30));		// Maroon 2
	}

	private String srcText;
	/**
	 * Color for text before the first known code; an unknown code keeps whatever color was
	 * current.
	 */
	private Color defaultTextColor = Color.WHITE;

	public ColorTextPane()
	{
		super();
		setBorder(new EmptyBorder(0, 0, 0, 0));

		setEditable(false);
	}

	public ColorTextPane(StyledDocument doc)
	{
		super(doc);
		setBorder(new EmptyBorder(0, 0, 0, 0));

		setEditable(false);
	}

	public void setDefaultTextColor(Color color)
	{
		defaultTextColor = color;
	}

	public Color getDefaultTextColor()
	{
		return defaultTextColor;
	}

	/**
	 * Strips codes from the raw text rather than reading the styled document.
	 */
	public String getText()
	{
		return colorFilter(srcText);
	}

	public String getOriginalText()
	{
		return srcText;
	}

	
	/**
	 * Clears the document first; null or the literal string "null" leaves an empty pane with
	 * srcText empty, which covers callers that pass value + "" for a null value.
	 */
	public void setText(String text)
	{
		StyledDocument doc = getStyledDocument();

		try
		{
			doc.remove(0, doc.getLength());

			if((text == null) || (text.equals("null")))
			{
				srcText = "";
				doc.insertString(0, "", null);
				return;
			}
		}
		catch(BadLocationException e)
		{
		}

		// Keeps the raw text so getText, getOriginalText and resetText can work from it.
		srcText = new String(text);

		// Replace color codes with real colors

		Color color = defaultTextColor;

		// One attribute set is reused for every segment; only its foreground and bold flag change
		// as codes are read.
		MutableAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setBackground(attr, getBackground());
		int k = 0;

		// Example: "ab^1cd" inserts "ab" in the default color, reads code '1' at index 3, sets k
		// to 4, and the final insert writes "cd" in the color stored under "1".
		for(int i = 0; i < text.length(); i++)
		{
			if(text.charAt(i) == '^')
			{
				// Write substring with current color
				StyleConstants.setForeground(attr, color);

				try
				{
					doc.insertString(doc.getLength(), text.substring(k, i), attr);
				}
				catch(BadLocationException e)
				{
					e.printStackTrace();
					return;
				}
				catch(StringIndexOutOfBoundsException e)
				{
					// Malformatted text -> ignore
				}

				// Bold is switched on at the first caret and never switched off, so every segment
				// after the first code is bold, even after an unknown code.
				StyleConstants.setBold(attr, true);
				char colorCode = 0;

				try
				{
					// A trailing caret with no code character ends parsing; the text before it has
					// already been inserted.
					colorCode = text.charAt(++i);
				}
				catch(StringIndexOutOfBoundsException e)
				{
					return;
				}

				// Lookup uses the lowercased code, so "^Q" picks the same entry as "^q"; a code
				// not in the table leaves the color unchanged but is still dropped from the shown
				// text.
				Color nextColor = (Color)colorTable.get((colorCode + "").toLowerCase());

				if(nextColor != null)
					color = nextColor;

				// k skips both the caret and its code; back-to-back codes such as "^1^2" insert an
				// empty segment between them.
				k = i + 1;
			}
		}

		// And the last segment
		StyleConstants.setForeground(attr, color);

		try
		{
			doc.insertString(doc.getLength(), text.substring(k), attr);
		}
		catch(BadLocationException e)
		{
			e.printStackTrace();
			return;
		}
	}
	
	
	/**
	 * Re-parses the stored raw text with the current default color and background.
	 */
	public void resetText()
	{
		setText(srcText);
	}

	/* So color text looks pretty in a STRING only! */

	public static String colorFilter(String name)
	{
		String newName = "";
		int pt;

		// Each pass copies the text up to the next caret, then skips the caret and the character
		// after it through the pt++ below plus the loop's own increment. Example: "ab^1cd" copies
		// "ab", pt lands on 2 and moves to 4, then "cd" is appended, giving "abcd"; a trailing "^"
		// is simply dropped.
		for(pt = 0; pt < name.length(); pt++)
		{
			if(name.indexOf("^", pt) < 0)
			{
				newName += name.substring(pt);
				break;
			}

			newName += name.substring(pt, pt = name.indexOf("^", pt));
			pt++;
		}

		return newName;
	}

}
