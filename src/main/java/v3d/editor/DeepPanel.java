/*
 * Panel that only paints a sunken light-gray 3D border around its bounds.
 */
package v3d.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;

class DeepPanel extends Panel
{
	public void paint(Graphics g)
	{
		Rectangle r = bounds();

		g.setColor(Color.lightGray);
		g.draw3DRect(0, 0, r.width - 1, r.height - 1, false);
	}
}
