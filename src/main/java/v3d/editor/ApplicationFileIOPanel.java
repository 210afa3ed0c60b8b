/*
 * Toolbar for the standalone editor with Load, Save, Export VRML and Export Image buttons. Each
 * press opens a FileDialog on a temporary Frame. If the user picked a file, the directory and name
 * go to the matching ApplicationFileIO method. Buttons are told apart only by their label text, so
 * the strings added in the constructor must match those tested in action.
 */
package v3d.editor;

import java.awt.Button;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;

class ApplicationFileIOPanel extends Panel{
    ApplicationFileIO io;

    ApplicationFileIOPanel(ApplicationFileIO fileIO){
        this.io = fileIO;

        setLayout(new FlowLayout(FlowLayout.LEFT,5,4));
        
        add(new Button("Load"));
        add(new Button("Save"));
        add(new Button("Export VRML"));
        add(new Button("Export Image"));
    }

    public boolean action(Event e,Object arg){
        if(e.target instanceof Button){
            String label = (String)arg;
            
            if(label.equals("Load")){
                // FileDialog needs a parent Frame; a fresh one is made for each dialog and
                // disposed once the dialog closes.
                Frame frame = new Frame();
                FileDialog fd = new FileDialog(frame,"Load a file",FileDialog.LOAD);
                
                // The dialog is modal, so show returns only after the user confirms or cancels,
                // and only then are getFile and getDirectory meaningful.
                fd.show();
                
                String file = fd.getFile();
                String dir = fd.getDirectory();
                
                // A cancelled dialog returns a null file, so nothing is loaded and the frame is
                // still disposed.
                if(file != null && dir != null){
                    io.load(dir,file);
                }
                
                frame.dispose();
            }else if(label.equals("Save")){
                Frame frame = new Frame();
                // SAVE mode lets the user type a name for a file that need not exist yet.
                FileDialog fd = new FileDialog(frame,"Save a file",FileDialog.SAVE);
                
                fd.show();
                
                String file = fd.getFile();
                String dir = fd.getDirectory();
                
                if(file != null && dir != null){
                    io.save(dir,file);
                }
                
                frame.dispose();
            }else if(label.equals("Export VRML")){
                Frame frame = new Frame();
                FileDialog fd = new FileDialog(frame,"Export VRML",FileDialog.SAVE);
                
                fd.show();
                
                String file = fd.getFile();
                String dir = fd.getDirectory();
                
                if(file != null && dir != null){
                    io.exportVRML(dir,file);
                }
                
                frame.dispose();
            }else if(label.equals("Export Image")){
                Frame frame = new Frame();
                FileDialog fd = new FileDialog(frame,"Export TGA image",FileDialog.SAVE);
                
                fd.show();
                
                String file = fd.getFile();
                String dir = fd.getDirectory();
                
                if(file != null && dir != null){
                    io.exportImage(dir,file);
                }
                
                frame.dispose();
            }
        }
        
        // Every action is reported as handled, including ones from components other than buttons.
        return true;
    }
}
