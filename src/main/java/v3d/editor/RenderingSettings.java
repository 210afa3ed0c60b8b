package v3d.editor;

import java.awt.Graphics;

 /**
 * Empty class meant to be derived from in order to impose rendering options.
 *
 */
    

class RenderingSettings {
    /**
     * Called with the target Graphics before drawing; the base version changes nothing.
     */
    public void configRendering(Graphics g) {
    }
}
