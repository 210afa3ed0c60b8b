/*
 * Keeps an ordered list of EditingHistoryEntry objects and a table of 256 random colors used to
 * color new entries. The last entry holds the current color. The history serializes to one line
 * per entry followed by a blank line, and it is read back one entry per deserialize call.
 */
package v3d.editor;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Vector;

class EditingHistory
{
	Vector history;
	int[] colorTable;
	int colorCount;

	EditingHistory()
	{
		history = new Vector();

		int i;
		int r, g, b;

		colorCount = 256;
		colorTable = new int[colorCount];
		for(i = 0; i < colorCount; i++)
		{
			// Truncation of Math.random()*255 gives components from 0 to 254.
			r = (int) (Math.random() * 255.);
			g = (int) (Math.random() * 255.);
			b = (int) (Math.random() * 255.);

			colorTable[i] = (r << 16) | (g << 8) | b;
		}
	}

	// ---- Add Entry ----
	public void clear()
	{
		history.removeAllElements();
	}

	public void addEntry(EditingHistoryEntry e)
	{
		history.addElement(e);
	}

	// ---- Load/Save History ----
	public String serialize()
	{
		String ret = new String();

		for(int i = 0; i < history.size(); i++)
			ret = ret + getEntry(i).serialize();

		ret = ret + "\n";

		return ret;
	}
	public boolean deserialize(StreamTokenizer st) throws IOException
	{
		EditingHistoryEntry e = new EditingHistoryEntry();
		// The entry is added only when the tokenizer's current word starts a history line;
		// otherwise nothing is consumed beyond the entry's own check.
		if(e.deserialize(st)) { addEntry(e); return true; }
		return false;
	}

	// ---- Information ----

	public EditingHistoryEntry getEntry(int i)
	{
		return (EditingHistoryEntry) history.elementAt(i);
	}

	public int getSize()
	{
		return history.size();
	}

	// ---- Color ----

	public int getNextColor()
	{
		int i = history.size();

		// Entry i gets colorTable[i+1]; from 255 entries on, each call returns a fresh random
		// color.
		if(i >= (colorCount - 1))
		{
			int r = (int) (Math.random() * 255.);
			int g = (int) (Math.random() * 255.);
			int b = (int) (Math.random() * 255.);

			return (r << 16) | (g << 8) | b;
		} else
		{
			// With an empty history this returns colorTable[1], while slot 0 is only reported by
			// getCurrentColor.
			return colorTable[i + 1];
		}
	}


	public void setCurrentColor(int i)
	{
		int size = history.size();
		// Does nothing on an empty history.
		if(size > 0)
		{
			getEntry(size - 1).setColor(i);
		}
	}

	public int getCurrentColor()
	{
		int size = history.size();
		if(size > 0) return getEntry(size - 1).getColor();
		else return colorTable[0];
	}
}
