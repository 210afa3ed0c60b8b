package v3d.editor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;

 /**
 * A panel whose only job is to have a set size.
 *
 */ 
    


class SpacePanel extends Panel {
    int width, height;

    SpacePanel(int _width, int _height) {
        width = _width; height = _height;
        // The layout has no gaps, so only the fixed size below sets the panel's footprint.
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    }

    public Dimension preferredSize() {
        // Preferred and minimum size are equal, so layouts keep this panel at exactly width by
        // height.
        return new Dimension(width, height);
    }

    public Dimension minimumSize() {
        return new Dimension(width, height);
    }

}
