/*
 * Loads and uploads the editor's scene when it runs as an applet. start reads the applet
 * parameters in this order. The scene named by "scene" is fetched from a URL relative to the page.
 * The editor label comes from "editingInfo". The user message comes from the file named by
 * "userMessage". save prints the serialized scene, its VRML, its history VRML and the user message
 * to standard output. When "exitURL" is set, save then replaces the page with that URL. Read
 * failures are shown through QuerySpawner rather than thrown.
 */
package v3d.editor;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

class AppletFileIO extends FileIO{
    public AppletFileIO(Editor editor){
        super(editor);

        // The panel keeps a reference back to this object and calls save from its Upload button.
        ioPanel = new AppletFileIOPanel(this);
    }
    
    public void start(){
        String scene = editor.getParameter("scene");
        
        load(scene);
        
        String editingInfo = editor.getParameter("editingInfo");
        
        if(editingInfo != null){
            editor.setCurrentEditor(editingInfo);
        }else{
            editor.setCurrentEditor("Unknown editor");
        }
        
        // loadString returns null when the parameter is absent, so the user message can be set to
        // null.
        String userMessage = loadString(editor.getParameter("userMessage"));
        
        editor.setUserMsg(userMessage);
    }
    
    public void load(String filename){
        if(filename == null){
            return;
        }
    
        Scene scene = editor.getScene();
        
        InputStream input = null;
        
        try{
            // The name is resolved against the page's document base, so a bare file name refers to
            // a file beside the page.
            URL url = new URL(editor.getDocumentBase(),filename);
            input = url.openStream();
            
            scene.deserialize(input);
        }catch(Exception e){
            // Any failure, including one partway through deserialize, resets the scene before the
            // error is shown.
            scene.reset();
            
            QuerySpawner qs = new QuerySpawner();
            qs.doQuery("",e.toString(),"Ok",null,null);
        }
        
        try{
            if(input != null){
                input.close();
            }
        }catch(Exception e){}
    }
    
    public String loadString(String filename){
        if(filename == null){
            return null;
        }
        
        String data = new String();
        
        InputStream input = null;
        
        try{
            URL url = new URL(editor.getDocumentBase(),filename);
            input = url.openStream();
            
            DataInputStream allInput = new DataInputStream(input);
            
            // Reads up to the end of the stream; available() would stop early on a slow network
            // stream.
            String line;
            while((line = allInput.readLine()) != null){
                // readLine drops line terminators, so lines are joined with no separator: "a\nb"
                // yields "ab".
                data += line;
            }
        }catch(Exception e){
            QuerySpawner qs = new QuerySpawner();
            qs.doQuery("",e.toString(),"Ok",null,null);
        }
        
        try{
            if(input != null){
                input.close();
            }
        }catch(Exception e){}
        
        return data;
    }
    
    public void save(){
        Scene scene = editor.getScene();
        String s = scene.serialize();
        
        System.out.println(s);
        
        s = scene.getVRML();
        
        System.out.println(s);
        
        s = scene.getHistoryVRML();
        
        System.out.println(s);
        
        editor.getThumbnailTGA(8);
        
        s = editor.getUserMsg();
        
        System.out.println(s);
        
        String exitURL = editor.getParameter("exitURL");
        
        if(exitURL != null){
            try{
                URL url = new URL(editor.getDocumentBase(),exitURL);
                editor.getAppletContext().showDocument(url,"_self");
            }catch(Exception e){}
        }
    }
}
