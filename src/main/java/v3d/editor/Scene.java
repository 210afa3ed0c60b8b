package v3d.editor;

import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;

 /**
 * This class contains and manages the objects in the scene.
 *
 */
      

class Scene {
    public Grid grid;
    public LineSet lineset;
    public Camera cam;
    public EditingHistory history;
    public UndoBuffer undo = null;

    LineBuffer displayLines;
    VertexBuffer displayVertices;
    boolean gridVisible;

    /**
     * Creates a scene with an empty lineset, a grid, a camera, an undo buffer, 
     * display buffers and an editing history.
     */

    Scene(int w, int h) {
        // Create scene objects.
        grid = new Grid(20, 15.0f, 0xc0c0c0);
        gridVisible = true;
        lineset = new LineSet(1000);
	// Editor index 0 applies before any setEditor call adds a history entry.
	lineset.setCurrentEditor(0);
        history = new EditingHistory();
        cam = new Camera();
        cam.setBase(new Vector3D(0.0f, 300.0f, 0.0f),
                    new Vector3D(0.0f, 0.0f, 0.0f),
                    new Vector3D(1.0f, 0.0f, 0.0f));
        cam.setView(w, h, 60.0f, 10.0f, 2500.0f);
        cam.setViewOffset(0.0f, 0.0f);
	displayLines = new LineBuffer(500);
	displayVertices = new VertexBuffer(1000);
	undo = new UndoBuffer(100);
	// reset runs last because it clears the undo buffer made on the line above and then attaches
	// it.
	reset();
    }
        

    /**
     * Resets everything, deleting all data in memory.
     */
    
    public synchronized void reset() {
	undo.clear();
        lineset.clear();
	history.clear();
        grid = new Grid(20, 15.0f, 0xc0c0c0);
	lineset.setCurrentEditor(0);
        cam.setBase(new Vector3D(0.0f, 300.0f, 0.0f), 
	            new Vector3D(0.0f, 0.0f, 0.0f),
		    new Vector3D(1.0f, 0.0f, 0.0f));
	cam.setFov(60.0f);
        cam.setViewOffset(0.0f, 0.0f);
        enableUndo();
    }

    /**
     * Enables the grid rendering;
     */

    public synchronized void showGrid() {
        gridVisible = true;
    }

    /**
     * Disables the grid rendering;
     */

    public synchronized void hideGrid() {
        gridVisible = false;
    }

    /**
     * Renders the scene to the graphics object.  Renders the grid and the
     * active lineset.
     */

    public synchronized void render(Graphics g) {
        // Both buffers are refilled every frame, so data from the previous render is never drawn.
        displayLines.clear();
        displayVertices.clear();
        if (gridVisible) grid.prepareForDraw(cam, displayLines, displayVertices);
        lineset.prepareForDraw(cam, displayLines, displayVertices);
        
        // Lines are depth-sorted between the projected near (minZ) and far (maxZ) planes.
        displayLines.drawSorted(displayVertices, g, 1000, 
	                        cam.getProjectedZPlane(cam.minZ),
		                cam.getProjectedZPlane(cam.maxZ));
    }

    /**
     * Renders the scene to the graphics object.  Renders the grid and the
     * active linesets that were defined by the user. Entries will be drawn in
     * different colors as defined by the history entries.
     */

    public synchronized void renderHistory(Graphics g) {
        displayLines.clear();
        displayVertices.clear();
        if (gridVisible) grid.prepareForDraw(cam, displayLines, displayVertices);
        lineset.prepareForDraw(cam, displayLines, displayVertices);

        displayLines.drawSortedHistory(displayVertices, g, 1000,
	                               cam.getProjectedZPlane(cam.minZ),
				       cam.getProjectedZPlane(cam.maxZ),
				       history);
    }

    
    /**
     * Set the current drawing object that is selected by the user and
     * created by an editor.
     *
     * @param name -> The name of the editor.
     */

    public void setEditor(String name) {
	int color = history.getNextColor();

        history.addEntry(new EditingHistoryEntry(color, name));
        // The new entry is last, so its index matches the editor index given to the lineset.
        int index = history.getSize() - 1;
	lineset.setCurrentEditor(index);
    }


    /**
     * Opens a command queue in the undo buffer.  See class UndoBuffer.
     */

    public synchronized void startCommand() {
        undo.openQueue();
    }

    /**
     * Closes a command queue in the undo buffer.  See class UndoBuffer.
     */

    public synchronized void endCommand() {
        undo.closeQueue();
    }
    
    /**
     * Calls undo operation on the undo buffer.
     */

    public synchronized void undoCommand() {
        undo.undo();
    }
    
    /**
     * Calls redo operation on the undo buffer.
     */

    public synchronized void redoCommand() {
        undo.redo();
    }
    
    /**
     * Enables the undo buffer in order to follow command changes on the
     * graph.
     */

    public synchronized void enableUndo() {
        // Enabling clears old undo data, so undo never reaches across a reset, load or save.
        undo.clear();
	lineset.setUndoBuffer(undo);
	grid.setUndoBuffer(undo);
    }

    /**
     * Disables the undo buffer.
     */

    public synchronized void disableUndo() {
	lineset.setUndoBuffer(null);
	grid.setUndoBuffer(null);
    }

    /**
     * Reads in a serialization.
     */

    public synchronized void deserialize(InputStream stream) throws IOException, FileFormatException {
	StreamTokenizer st;
	
	// Undo is off during loading, so the loaded data cannot be undone step by step.
	reset();
	disableUndo();


        // Process input. Floats are written as Java prints them, with an exponent below 0.001 or
        // from 10^7 (4.0E-4), which the tokenizer's own number parser stops at; so numbers are read
        // as words and turned into numbers here.
	st = new StreamTokenizer(stream) {
	    public int nextToken() throws IOException {
		if (super.nextToken() == TT_WORD) {
		    try { nval = Double.parseDouble(sval); ttype = TT_NUMBER; }
		    catch (NumberFormatException e) { }
		}
		return ttype;
	    }
	};
	st.ordinaryChars('-', '.');
	st.ordinaryChars('0', '9');
	st.wordChars('-', '.');
	st.wordChars('0', '9');
	st.eolIsSignificant(true);
        st.commentChar('#');
        st.quoteChar('\"');
        readWhileLoop:
        while(true) {
            int token = st.nextToken();

            switch (token) {
              case StreamTokenizer.TT_WORD:
                // Each object tries to claim the leading word; the first that accepts it consumes
                // the line.
                if (   cam.deserialize(st) 
                    || grid.deserialize(st)
		    || lineset.deserialize(st)
                    || history.deserialize(st)) 
		    break;
		else {
                    // Flush corrupt data.
                    while((st.nextToken() != StreamTokenizer.TT_EOL) && (st.ttype != StreamTokenizer.TT_EOF));
                    break;
                }
              case StreamTokenizer.TT_EOL:
                // Do nothing
                break;
              case StreamTokenizer.TT_EOF:
              // Any token other than a word or end of line, such as a number or quoted string at
              // line start, ends reading with a FileFormatException.
              default:
		stream.close();
		// Undo is restored and the stream closed before the possible throw, so both happen on
		// error too.
		enableUndo();


                if (st.ttype != StreamTokenizer.TT_EOF)
                    throw (new FileFormatException(st.toString()));
                break readWhileLoop;
            }
        }
    }

    /**
     * Saves the current scene to a serialization.
     */

    public synchronized String serialize() {
        String result = new String();

	// Undo is off while serializing, and enabling it afterwards also clears the undo history.
	disableUndo();
        result += "# 3d6b file\n\n";
        result += "# Camera\n";
        result += cam.serialize();
        result += "\n# Grid\n";
	result += grid.serialize();
	result += "\n# Lineset\n";
	result += lineset.serialize();
	result += "\n# History\n";
	result += history.serialize();

	enableUndo();
        return result;
    }

    /**
     * Returns a VRML represenation of the lineset.
     */
    
    public synchronized String getVRML() {
	String result = new String();
        
        result += "#VRML V2.0 utf8\nBackground {\n\tskyColor [1.0 1.0 1.0]\n}\n";
	result += this.cam.getVRML();
	result += "Shape {\n\tappearance Appearance {\n\t\tmaterial Material {\n\t\t}\n\t}\n";
	// The argument 1 is passed on to lineset.getVRML unchanged.
	result += this.lineset.getVRML(1);
	result += "}\n";

	return result;
    }


    /**
     * Returns a VRML represenation of the lineset, to show the editing
     * history.
     */
    
    public synchronized String getHistoryVRML() {
	String result = new String();
        
        result += "#VRML V2.0 utf8\nBackground {\n\tskyColor [1.0 1.0 1.0]\n}\n";
	result += this.cam.getVRML();
	result += "Shape {\n\tappearance Appearance {\n\t\tmaterial Material {\n\t\t}\n\t}\n";
	result += this.lineset.getHistoryVRML(1, this.history);
	result += "}\n";

	return result;
    }

}
