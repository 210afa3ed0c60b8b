/*
 * Draws a raised light-gray 3D rectangle around the panel, using width−1 and height−1 so the right
 * and bottom edges stay inside its bounds.
 */
package v3d.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;

 /**
 * Panel with a pseudo 3D border.
 *
 */ 

class Panel3D extends Panel {
    public void paint(Graphics g) {
        Rectangle bounds = bounds();
	
        g.setColor(Color.lightGray);
	g.draw3DRect(0, 0, bounds.width - 1, bounds.height - 1, true);
    }
}
