/*
 * An applet toolbar with a single Upload button that calls save on the AppletFileIO it was built
 * with.
 */
package v3d.editor;

import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Panel;

class AppletFileIOPanel extends Panel{
    AppletFileIO io;

    AppletFileIOPanel(AppletFileIO fileIO){
        this.io = fileIO;

        setLayout(new FlowLayout(FlowLayout.LEFT,5,4));
        
        add(new Button("Upload"));
    }

    public boolean action(Event e,Object arg){
        if(e.target instanceof Button){
            String label = (String)arg;
            
            if(label.equals("Upload")){
                io.save();
            }
        }

        // Returning true marks every action as handled, whatever its source.
        return true;
    }
}
