/*
 * Holds one history step, a packed 0xRRGGBB color and a description. It writes itself as a line of
 * the form history R G B "description". It reads such a line back from a StreamTokenizer whose
 * current token is already the word history.
 */
package v3d.editor;

import java.io.IOException;
import java.io.StreamTokenizer;

class EditingHistoryEntry
{
	int color;
	String description;

	EditingHistoryEntry() {}
	EditingHistoryEntry(int color, String description) { this.color = color; this.description = description; }

	public void setColor(int i) 			{ color = i; }
	public void setDescription(String s) 	{ description = s; }

	public int getColor()					{ return color; }
	public String getDescription() 			{ return description; }

	public String serialize()
	{
		return	"history " +
				((color & 0xff0000) >> 16) + " " +
				((color & 0x00ff00) >> 8) + " " +
				(color & 0x0000ff) + " " +
				"\"" + description + "\"\n";
	}
	public boolean deserialize(StreamTokenizer st) throws IOException
	{
		// Any numbers missing from the line leave their components at 0.
		if("history".equals(st.sval))
		{
			int r = 0, g = 0, b = 0;

			if(st.nextToken() == StreamTokenizer.TT_NUMBER)
			{
				r = (int) st.nval;
				if(st.nextToken() == StreamTokenizer.TT_NUMBER)
				{
					g = (int) st.nval;
					if(st.nextToken() == StreamTokenizer.TT_NUMBER)
						b = (int) st.nval;
				}
			}

			color = (r << 16) | (g << 8) | b;
			if(st.nextToken() == '"')
				description = st.sval;

			// Skips the rest of the line so the caller's next token starts the following line.
			while (st.ttype != '\n' && st.ttype != StreamTokenizer.TT_EOF)
				st.nextToken();

			return true;
		} else
			return false;
	}

	// VRML
	public String getVRMLcolor()
	{
		// Scales each 0..255 component to 0..1, so 255 becomes 1.0 and 128 about 0.502.
		return	((((color & 0xff0000) >> 16) / 255f) + " " +
				(((color & 0x00ff00) >> 8) / 255f) + " " +
				((color & 0x0000ff) / 255f));
	}
}
