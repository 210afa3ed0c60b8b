/*
 * Holds one drawable segment as two vertex indexes, a packed color, an editor id, a free-list link
 * and a depth offset, and converts it to and from a one-line text record and VRML fragments.
 */
package v3d.editor;

import java.io.IOException;
import java.io.StreamTokenizer;

// Class to hold information about one Line

class Line {
	// 3D start and ending point indexes
	public int startIdx;
	public int endIdx;
	// color packed as 0xRRGGBB
	public int color;
	public int editorId;
	public int nextEmptyIdx;
	public float zOffset;

	Line () {
		startIdx = 0;
		endIdx = 0;
		color = 0;
		editorId = 0;
		nextEmptyIdx = 0;
		zOffset = 0;
	};

	// shallow copy:
	Line (Line line) {
		this.copy(line);
	};

	public void copy (Line line) {
		startIdx = line.startIdx;
		endIdx = line.endIdx;
		color = line.color;
		editorId = line.editorId;
		nextEmptyIdx = line.nextEmptyIdx;
		zOffset = line.zOffset;
	}

	public void print () {
		System.out.println("start: " + startIdx + " end: " + endIdx + " color:" + color + " editor:" 
			+ editorId + " nextEmpty:" + nextEmptyIdx + " zOffset:" + zOffset);
	};

	/**
	 * Writes "l start end r g b editorId", splitting color into three 0-255 components;
	 * nextEmptyIdx and zOffset are not written.
	 */
	public String serialize () {
		// tag, start, end, color, and editor id
		return "l " + startIdx + " " + endIdx + " " + ((color & 0xFF0000) >> 16) 
			+ " " + ((color & 0xFF00) >> 8) + " " + (color & 0x0000FF) + " " + editorId + "\n";
	};

	/**
	 * Expects the tag to be the current token already read; on a match, start, end and editorId
	 * keep their prior values if a field is missing or not a number, while the color parts default
	 * to 0.
	 */
	public boolean deserialize (StreamTokenizer st) throws IOException {
		if ("l".equals(st.sval)) {
			int red = 0;
			int green = 0;
			int blue = 0;
			// start
			if (st.nextToken() == StreamTokenizer.TT_NUMBER)
				startIdx = (int) st.nval;
			// end
			if (st.nextToken() == StreamTokenizer.TT_NUMBER)
				endIdx = (int) st.nval;
			// color
			if (st.nextToken() == StreamTokenizer.TT_NUMBER) {
				red = (int) st.nval;
				if (st.nextToken() == StreamTokenizer.TT_NUMBER) {
					green = (int) st.nval;
					if (st.nextToken() == StreamTokenizer.TT_NUMBER)
						blue = (int) st.nval;
				}
			}
			// Example: fields 255 128 0 pack to 0xFF8000.
			color = (red << 16) | (green << 8) | (blue); 
			// editor id
			if (st.nextToken() == StreamTokenizer.TT_NUMBER)
				editorId = (int) st.nval;
			// flush to end of line
			while (st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF) {
				// Skips leftover tokens until an end-of-line or end-of-file token, so the next
				// read begins at the following record.
				st.nextToken();
			}
			zOffset = 0;
			return true;
		} else {
			return false;
		}
	};

	/**
	 * Each byte is divided by 255; e.g. 0xFF8000 gives about "1.0 0.502 0.0".
	 */
	public String getVRMLcolor () {
		return (((color & 0xFF0000) >> 16) / 255.0f) + " "
			+ (((color & 0xFF00) >> 8) / 255.0f) + " "
			+ ((color & 0xFF) / 255.0f);
	};

	/**
	 * The trailing -1 ends this polyline in a VRML coordIndex list.
	 */
	public String getVRMLline () {
		return startIdx + " " + endIdx + " " + -1;
	};
}
