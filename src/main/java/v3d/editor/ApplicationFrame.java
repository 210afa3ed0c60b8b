/*
 * A top-level window that ends the whole program when the user closes it.
 */
package v3d.editor;

import java.awt.Event;
import java.awt.Frame;

class ApplicationFrame extends Frame{
    ApplicationFrame(String t){
        setTitle(t);
    }
    
    public boolean handleEvent(Event e){
        switch(e.id){
    	    case Event.WINDOW_DESTROY:
    	    	System.exit(0);
    	    	
    	    	return true;
            default:
    	        // Other events return false so AWT's default handling still runs.
    	        return false;
    	}
    }
}
