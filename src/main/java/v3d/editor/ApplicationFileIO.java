/*
 * Reads and writes editor data in local files for the standalone application. load replaces the
 * scene from a file and then notifies the editor. save writes the serialized scene text. The two
 * export methods write the VRML text or the thumbnail image bytes. Every method catches its own
 * exceptions and shows the message through QuerySpawner, so callers get no error signal apart from
 * loadString's null. start only labels the session with the current time in the default locale.
 */
package v3d.editor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

class ApplicationFileIO extends FileIO{
    public ApplicationFileIO(Editor editor){
        super(editor);

        ioPanel = new ApplicationFileIOPanel(this);
    }
    
    public void start(){
        Date date = new Date();
        editor.setCurrentEditor("Editing session "+date.toLocaleString());
    }
    
    public void load(String dir,String filename){
        if(filename == null){
            return;
        }
    
        Scene scene = editor.getScene();
        // The directory and name arrive separately, as a FileDialog returns them, and File joins
        // them into one path.
        File file = new File(dir,filename);

        FileInputStream fis = null;
        
        try{
            fis = new FileInputStream(file);
        
            scene.deserialize(fis);
        }catch(Exception e){
            scene.reset();
            
            QuerySpawner qs = new QuerySpawner();
            qs.doQuery("",e.toString(),"Ok",null,null);
        }
        
        try{
            if(fis != null){
                fis.close();
            }
        }catch(Exception e){}
        
        // Runs after both success and a reset on failure, so the editor is told about whichever
        // scene now exists.
        editor.notifySceneLoaded();
    }
    
    public String loadString(String dir,String filename){
        if(filename == null){
            return null;
        }
        
        String data = new String();
        FileInputStream fis = null;
        
        try{
            fis = new FileInputStream(new File(dir,filename));
        
            DataInputStream allInput = new DataInputStream(fis);
            
            // For a local file available() reports the bytes left, so the loop reads to the end;
            // lines are joined without separators.
            while(allInput.available()>0){
                data += allInput.readLine();
            }
        }catch(Exception e){
            QuerySpawner qs = new QuerySpawner();
            qs.doQuery("",e.toString(),"Ok",null,null);
            
            // Unlike the applet version, a failed read returns null rather than the partial text.
            data = null;
        }
        
        try{
            if(fis != null){
                fis.close();
            }
        }catch(Exception e){}
        
        return data;
    }
    
    /**
     * The stream is closed after writing; on an error it is left to be released later.
     */
    public void save(String dir,String filename){
        Scene scene = editor.getScene();
        String s = scene.serialize();
        
        File file = new File(dir,filename);
        
        try{
            FileOutputStream fos = new FileOutputStream(file);
            
            DataOutputStream dos = new DataOutputStream(fos);
            
            // writeBytes keeps only the low eight bits of each char, so the file holds one byte
            // per character.
            dos.writeBytes(s);
            dos.close();
        }catch(Exception e){
            QuerySpawner qs = new QuerySpawner();
            qs.doQuery("",e.toString(),"Ok",null,null);
        }
    }

    public void exportVRML(String dir,String filename){
        Scene scene = editor.getScene();
        // As in the applet's upload, serializing first compresses the buffers, so the VRML point
        // list and coordIndex agree, and clears the undo history that held the old slots.
        scene.serialize();
        String s = scene.getVRML();
        
        File file = new File(dir,filename);
        
        try{
            FileOutputStream fos = new FileOutputStream(file);
            
            DataOutputStream dos = new DataOutputStream(fos);
            
            dos.writeBytes(s);
            dos.close();
        }catch(Exception e){
            QuerySpawner qs = new QuerySpawner();
            qs.doQuery("",e.toString(),"Ok",null,null);
        }
    }

    public void exportImage(String dir,String filename){
        // The byte array is written unchanged, so the file holds exactly what getThumbnailTGA
        // produced.
        byte [] s = editor.getThumbnailTGA(1);
        
        File file = new File(dir,filename);
        
        try{
            FileOutputStream fos = new FileOutputStream(file);
            
            fos.write(s);
            fos.close();
        }catch(Exception e){
            QuerySpawner qs = new QuerySpawner();
            qs.doQuery("",e.toString(),"Ok",null,null);
        }
    }
}
