package v3d.editor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextArea;

/**
 * A panel for browsing and editing messages.  This panel contains two panels.
 * The upper one shows the edit history.  The lower one is an edit area.
 * Its contents can be read by and changed from the application.
 *
 */ 
      

class MessagesPanel extends Panel3D {
    /**
     * Held for callers; nothing shown in this class reads it after the constructor stores it.
     */
    Editor editor; 
    TextArea historyArea, messageArea;

    
    MessagesPanel(Editor ed) {
        editor = ed;
	GridBagLayout gbl  = new GridBagLayout();
	GridBagConstraints constraints    = new GridBagConstraints();

        setLayout(gbl);
        setBackground(Color.lightGray);

        // Define insets, anchor and fill consraints default values.
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.NORTHWEST;

	// Add the history control panel.
        constraints.gridwidth = 1;
	// Horizontal weight goes to the first column, so spare width is shared there rather than left
	// at the panel's edge.
	constraints.weightx   = 1;
        Label l1 = new Label("History:");
        gbl.setConstraints(l1, constraints);
	add(l1);

        // REMAINDER ends the row, so each label sits to the left of its own text area.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        historyArea = new TextArea(10, 100);
        // The history is only shown, never edited; it is rewritten wholesale by setHistory.
        historyArea.setEditable(false);
	gbl.setConstraints(historyArea, constraints);
	add(historyArea);


	// Add the edit control panel.
        constraints.gridwidth = 1;
	// Set once and never reset, so the message row and its label absorb spare vertical space.
	constraints.weighty   = 1;
        Label l2 = new Label("Message:");
        gbl.setConstraints(l2, constraints);
	add(l2);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        messageArea = new TextArea(10, 100);
        messageArea.setEditable(true);
	gbl.setConstraints(messageArea, constraints);
	add(messageArea);
    }

    /**
     * Copies the description of each history entry into the history area.
     */

    public void setHistory(EditingHistory history) {
	EditingHistoryEntry e;
	String display = "";


	// An empty history leaves the area blank; each entry yields one line ending in a newline.
	for (int i = 0; i < history.getSize(); i++) {
	    e = history.getEntry(i);
	    display +=  e.getDescription() + "\n";
	}
	historyArea.setText(display);
    }

    /**
     * Sets the message in the message area.
     */

    public void setMessage(String msg) {
        messageArea.setText(msg);
    }

    /**
     * Gets the message from the message area.
     */


    public String getMessage() {
        return messageArea.getText();
    }
}
