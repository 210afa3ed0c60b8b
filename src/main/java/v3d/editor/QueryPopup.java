/*
 * Shows a modal dialog with a question label above a centered row of up to three buttons. The
 * constructor builds, sizes, places and displays it. A button click is matched by label and
 * reported to the listener as 1, 2 or 3 before the dialog is disposed.
 */
package v3d.editor;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

 /**
 * User interface for queries.
 *
 */ 
    

class QueryPopup extends Dialog {
    QueryListener resultListener;
    String        buttonText1, buttonText2, buttonText3;
 
    /**
     * A null button text leaves that button out. The result numbers still follow the parameter
     * positions, so with b1 null and b2 "Yes", a click on "Yes" reports 2.
     */
    QueryPopup(Frame f, String title, String question, String b1, String b2, 
               String b3, QueryListener l) {
        super(f, title, true);

        buttonText1 = b1;
        buttonText2 = b2;
        buttonText3 = b3;
	resultListener = l;

        Container t1 = new Panel();
        Container p1 = new Panel();

	p1.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 3));
        t1.add(new Label(question));
        if (buttonText1 != null) p1.add(new Button(buttonText1));
        if (buttonText2 != null) p1.add(new Button(buttonText2));
        if (buttonText3 != null) p1.add(new Button(buttonText3));

        setLayout(new BorderLayout());
        add("Center", t1);
        add("South", p1);
        setResizable(false);
        resize(400, 100);
        move(300, 150);

        show();
    }

 
    /**
     * Labels are compared in order, so if b1 and b3 are both "OK", a click reports 1. Returns true
     * in every case, so no action event goes further.
     */
    public boolean action(Event e, Object o) {
        if (e.target instanceof Button) {
            String str = (String)o;

            if ((buttonText1 != null) && (str.equals(buttonText1))) {
                resultListener.notifyQuery(1);
                this.dispose();
            } else if ((buttonText2 != null) && (str.equals(buttonText2))) {
                resultListener.notifyQuery(2);
                this.dispose();
            } else if ((buttonText3 != null) && (str.equals(buttonText3))) {
                resultListener.notifyQuery(3);
                this.dispose();
            }
        }

        return true;
    }
}
