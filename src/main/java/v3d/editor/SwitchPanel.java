package v3d.editor;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.util.Vector;

 /**
 * Panel containing multiple editing modes.  The instances of the
 * panel use each other as reference buttons in order to calculate their
 * size and all display the editor name. Each click on a button will activate
 * the corresponding editing mode.
 *
 */
     

class SwitchPanel extends Panel {
    Vector events = new Vector();
    UIControls target;
    
    SwitchPanel(UIControls target) {
        super();
	this.target = target;
    }

    /**
     * Each added mode rebuilds every card; a card holds every mode, shown as a label for its own
     * mode and a button for the others.
     */
    void add (String name, int event) {
        events.addElement(new UIEvent(name, event));
	
	// Make room for a new editor.
	this.removeAll();
        this.setLayout(new CardLayout());

        // For every editor we generate an instance of the panel.
	int nbEvents = events.size();
	ReferenceLabel[] labels = new ReferenceLabel[nbEvents]; 
	Button[] buttons = new Button[nbEvents]; 
	for (int i = 0; i < nbEvents; i++) {
	    Panel card = new Panel();

	    // Add the instance of the editor name label or button in each panel.
	    for (int j = 0; j < nbEvents; j++) {
                card.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));

	        // Matching is by text, so two modes with the same name would both show as labels on
	        // each other's cards.
	        if (((UIEvent)(events.elementAt(i))).getText()
                    .equals(((UIEvent)(events.elementAt(j))).getText())) {
                    Panel p2 = new DeepPanel();
                    p2.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
                    labels[j] = new ReferenceLabel(((UIEvent)(events.elementAt(j))).getText(),
			                  ReferenceLabel.CENTER);
		    p2.add(labels[j]);
                    card.add(p2);
	        } else {
                    Panel p2 = new Panel();
                    p2.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
                    buttons[j] = new Button(((UIEvent)(events.elementAt(j))).getText());
		    p2.add(buttons[j]);
                    card.add(p2);
		}
	    }

	    // The card is named after its mode, which lets setCurrent pick it by name.
	    add(((UIEvent)(events.elementAt(i))).getText(), card);
	}

	// Initialize the label's reference to the buttons in order to
	// have a coherent layout.
	for (int i = 0; i < nbEvents; i++) {
	    // buttons[i] is set on card i-1's row (card 1's for i=0), so it exists once there are two
	    // or more modes; with one mode the reference is null and sizing would fail.
	    labels[i].setReferenceButton(buttons[i]);
	}
    }

    /**
     * Switch to the editor with the given name.
     */

    void setCurrent(String name) {
        CardLayout c = (CardLayout)getLayout();
        c.show(this, name);
    }

    /**
     * Overriden in order to change the current editor each time a button
     * is clicked on.
     */

    public boolean action(Event e, Object o) {
        if (e.target instanceof Button) {
            String str = (String)o;
            int nbEvents = events.size();
            for (int i = 0; i < nbEvents; i++) {
                // The first mode whose name matches the pressed button becomes current.
                if (str.equals(((UIEvent)(events.elementAt(i))).getText())) {
		    target.setUIEvent(((UIEvent)(events.elementAt(i))).getEvent());
		    setCurrent(str);
                    return true;
                }
            }

	    return true;
        }

        return true;
    }
}
