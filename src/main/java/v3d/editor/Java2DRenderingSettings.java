/*
 * Turns on antialiasing by adding a rendering hint to the given Graphics, which is cast to
 * Graphics2D and so must be one.
 */
package v3d.editor;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

class Java2DRenderingSettings extends RenderingSettings
{
	public void configRendering(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;

		RenderingHints hints = new RenderingHints(null);

		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
		g2d.addRenderingHints(hints);
    }  
}
