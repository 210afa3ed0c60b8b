package v3d.editor;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Label;

 /**
 * Label class that uses the preferred size of a refering button to determine
 * its own size.
 *
 */ 



class ReferenceLabel extends Label {
    Button referenceButton;
    /**
     * Stays false until a button is set, so the sizes fall back to the label's own.
     */
    boolean useRefButton;


    ReferenceLabel(String text, int alignment) {
        super();
        super.setText(text);
        super.setAlignment(alignment);

	useRefButton = false;
    }

    void setReferenceButton(Button b) {
        referenceButton = b;

	useRefButton = true;
    }

    /**
     * Calls the superclass method if no refering button is set.  Otherwise
     * it returns the dimensions of the button.
     */

    public Dimension preferredSize() {
        // Mirroring the button's size makes a label take the same space as the button it stands in
        // for.
        if (useRefButton) return referenceButton.preferredSize();
	else              return super.preferredSize();
    }
    
    /**
     * Calls the superclass method if no refering button is set.  Otherwise
     * it returns the dimensions of the button.
     */

    public Dimension minimumSize() {
        if (useRefButton) return referenceButton.minimumSize();
	else              return super.minimumSize();
    }

}
