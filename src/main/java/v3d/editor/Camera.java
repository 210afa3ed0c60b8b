/*
 * Holds the editor's viewpoint as a world-to-view matrix plus a perspective projection built from
 * the view size, field of view and near and far distances. The navigation methods invert the view
 * matrix into camera-to-world form, whose row 3 is the eye position, change it, and invert it
 * back. getRay turns a screen pixel into a world-space segment from the near to the far plane.
 * serialize and deserialize carry the camera in a one-line "cam" text record. getVRML writes the
 * same pose as nested VRML transforms around a Viewpoint. setView supplies the view size that
 * later projection rebuilds reuse.
 */
package v3d.editor;

import java.io.IOException;
import java.io.StreamTokenizer;

class Camera{
    /**
     * Maps world to view space; its inverse is the camera-to-world matrix whose translation row
     * holds the eye.
     */
    public Matrix4x4 viewMatrix = new Matrix4x4();
    public Matrix4x4 projectionMatrix = new Matrix4x4();
    
    public float viewWidth,viewHeight;
    /**
     * fov is kept in radians; the offsets shift the screen centre, and in this class only getRay
     * reads them.
     */
    public float fov,viewXOffset,viewYOffset;
    public float minZ,maxZ;
    
    /**
     * The look-at matrix is inverted before storing, so serialize can invert the stored matrix
     * again to recover eye, at and up.
     */
    public void setBase(Vector3D eye,Vector3D at,Vector3D up){
        viewMatrix.makeLookAt(eye,at,up);
        viewMatrix.inverseFast();
    }
    
    public void setView(float w,float h,float deg,float min_z,float max_z){
        viewWidth = w;
        viewHeight = h;
        fov = deg * (float)(Math.PI/180.0);
        
        minZ = min_z;
        maxZ = max_z;
        
        projectionMatrix.makeProjection(viewWidth,viewHeight,fov,minZ,maxZ);
    }

    /**
     * Takes degrees; the int cast truncates toward zero rather than rounding, so 45.67 becomes
     * 45.6 before conversion.
     */
    public void setFov(float deg){
        // round to one decimal, then convert to radians
        fov = (int)(10.0f*deg)/10.0f*(float)(Math.PI/180.0);
        
        float fovMin = 0.08726646f;
        float fovMax = 2.7925267f;
        
        // The clamp keeps fov inside [fovMin, fovMax] radians, so zoom cannot push it past either
        // end.
        if(fov < fovMin){
            fov = fovMin;
        }else if(fov > fovMax){
            fov = fovMax;
        }
        
        projectionMatrix.makeProjection(viewWidth,viewHeight,fov,minZ,maxZ);
    }

    public void setViewOffset(float xOffset,float yOffset){
        viewXOffset = xOffset;
        viewYOffset = yOffset;
    }

    /**
     * factor is in degrees: with fov 0.7854 radians getFov gives 45.0, so zoom(2.5) calls
     * setFov(47.5).
     */
    public void zoom(float factor){
        setFov(getFov()+factor);
    }
    
    public float getFov(){
        return (int)(10.0f*fov*(float)(180.0/Math.PI))/10.0f;
    }
    
    /**
     * translate is applied while the matrix is in camera-to-world form, then the result is
     * inverted back to world-to-view.
     */
    public void move(Vector3D offset){
        viewMatrix.inverseFast();
        
        viewMatrix.translate(offset);
        
        viewMatrix.inverseFast();
    }

    /**
     * Turns the camera in place. The eye position is saved from row 3 of the inverse and zeroed,
     * so the multiply changes only orientation. The eye is restored before inverting back.
     */
    public void pan(float deg){
        Matrix4x4 rotation = new Matrix4x4();
        rotation.makeRotationY(deg);
        
        viewMatrix.inverseFast();
        Vector3D translation = new Vector3D(viewMatrix.values[3][0],viewMatrix.values[3][1],viewMatrix.values[3][2]);
        
        viewMatrix.values[3][0] = 0;
        viewMatrix.values[3][1] = 0;
        viewMatrix.values[3][2] = 0;
        
        viewMatrix = rotation.multiply(viewMatrix);
        viewMatrix.normalize();
        
        viewMatrix.values[3][0] = translation.x;
        viewMatrix.values[3][1] = translation.y;
        viewMatrix.values[3][2] = translation.z;
        viewMatrix.inverseFast();
    }
    
    /**
     * Same steps as pan, with a rotation about X.
     */
    public void tilt(float deg){
        Matrix4x4 rotation = new Matrix4x4();
        rotation.makeRotationX(deg);
        
        viewMatrix.inverseFast();
        Vector3D translation = new Vector3D(viewMatrix.values[3][0],viewMatrix.values[3][1],viewMatrix.values[3][2]);
        
        viewMatrix.values[3][0] = 0;
        viewMatrix.values[3][1] = 0;
        viewMatrix.values[3][2] = 0;
        
        viewMatrix = rotation.multiply(viewMatrix);
        viewMatrix.normalize();
        
        viewMatrix.values[3][0] = translation.x;
        viewMatrix.values[3][1] = translation.y;
        viewMatrix.values[3][2] = translation.z;
        viewMatrix.inverseFast();
    }
    
    /**
     * Same steps as pan, with a rotation about Z.
     */
    public void roll(float deg){
        Matrix4x4 rotation = new Matrix4x4();
        rotation.makeRotationZ(deg);
        
        viewMatrix.inverseFast();
        Vector3D translation = new Vector3D(viewMatrix.values[3][0],viewMatrix.values[3][1],viewMatrix.values[3][2]);
        
        viewMatrix.values[3][0] = 0;
        viewMatrix.values[3][1] = 0;
        viewMatrix.values[3][2] = 0;
        
        viewMatrix = rotation.multiply(viewMatrix);
        viewMatrix.normalize();
        
        viewMatrix.values[3][0] = translation.x;
        viewMatrix.values[3][1] = translation.y;
        viewMatrix.values[3][2] = translation.z;
        viewMatrix.inverseFast();
    }

    /**
     * Unlike pan, the translation saved and restored is the view matrix's own row. The world
     * origin therefore keeps its view-space position, and the eye swings around it as the
     * orientation changes.
     */
    public void rotateX(float deg){
        Matrix4x4 rotation = new Matrix4x4();
        rotation.makeRotationX(deg);
        
        Vector3D translation = new Vector3D(viewMatrix.values[3][0],viewMatrix.values[3][1],viewMatrix.values[3][2]);
        
        viewMatrix.values[3][0] = 0;
        viewMatrix.values[3][1] = 0;
        viewMatrix.values[3][2] = 0;
        
        viewMatrix.inverseFast();
        
        viewMatrix = rotation.multiply(viewMatrix);
        viewMatrix.normalize();
        
        viewMatrix.inverseFast();
        
        viewMatrix.values[3][0] = translation.x;
        viewMatrix.values[3][1] = translation.y;
        viewMatrix.values[3][2] = translation.z;
    }
    
    /**
     * Same steps as rotateX, with a rotation about Y.
     */
    public void rotateY(float deg){
        Matrix4x4 rotation = new Matrix4x4();
        rotation.makeRotationY(deg);
        
        Vector3D translation = new Vector3D(viewMatrix.values[3][0],viewMatrix.values[3][1],viewMatrix.values[3][2]);
        
        viewMatrix.values[3][0] = 0;
        viewMatrix.values[3][1] = 0;
        viewMatrix.values[3][2] = 0;
        
        viewMatrix.inverseFast();
        
        viewMatrix = rotation.multiply(viewMatrix);
        viewMatrix.normalize();
        
        viewMatrix.inverseFast();
        
        viewMatrix.values[3][0] = translation.x;
        viewMatrix.values[3][1] = translation.y;
        viewMatrix.values[3][2] = translation.z;
    }

    /**
     * Applies only the z terms of the projection, z times values[2][2] plus values[3][2], giving
     * the projected depth for view distance z.
     */
    public float getProjectedZPlane(float z){
        return z*projectionMatrix.values[2][2]+projectionMatrix.values[3][2];
    }
    
    public LineSegment getRay(int x,int y){
        LineSegment ray = new LineSegment();
        
        // (1+cos f)/sin f equals cot(f/2). With fov at 90 degrees cos is 0 and sin is 1, so yScale
        // is 1. A 640 by 480 view then gets xScale 0.75 for aspect.
        float yScale = (float)((1.0+Math.cos(fov))/Math.sin(fov));
        float xScale = viewHeight*yScale/viewWidth;
        
        float halfWidth = viewWidth/2;
        float halfHeight = viewHeight/2;
        
        // Pixels become view-space slopes. At 640 by 480, fov 90 and no offset, pixel (320,240)
        // gives (0,0), a ray straight down view z. Pixel (640,240) gives x = 320/(320*0.75), about
        // 1.333.
        float xfloat = (x - halfWidth - viewXOffset)/(halfWidth*xScale);
        // Negated so that rows above the screen centre give positive view y.
        float yfloat = -((y - halfHeight - viewYOffset)/(halfHeight*yScale));
        
        Vector3D viewCoords = new Vector3D();
        
        Matrix4x4 matrix = new Matrix4x4();
        matrix.copy(viewMatrix);
        
        matrix.inverseFast();
        
        // Scaling x and y by the depth puts the point on the near plane in that direction; the far
        // point below is built the same way.
        viewCoords.x = xfloat*minZ;
        viewCoords.y = yfloat*minZ;
        viewCoords.z = minZ;
        
        matrix.transform(viewCoords,ray.start);
        
        viewCoords.x = xfloat*maxZ;
        viewCoords.y = yfloat*maxZ;
        viewCoords.z = maxZ;
        
        matrix.transform(viewCoords,ray.end);
        
        return ray;
    }
    
    public String serialize(){
        String s = new String();
        
        Matrix4x4 matrix = new Matrix4x4();
        matrix.copy(viewMatrix);
        matrix.inverseFast();
        
        Vector3D eye = new Vector3D();
        // The camera origin, a point one unit along view z and one unit along view y map to the
        // eye, the look-at point and a point above the eye. Subtracting the eye turns the last
        // into an up direction.
        matrix.transform(new Vector3D(0.0f,0.0f,0.0f),eye);
        
        Vector3D at = new Vector3D();
        matrix.transform(new Vector3D(0.0f,0.0f,1.0f),at);
        
        Vector3D up = new Vector3D();
        matrix.transform(new Vector3D(0.0f,1.0f,0.0f),up);
        up.subtractFromThis(eye);
        
        s = s + "cam ";
        s = s + eye.x + " ";
        s = s + eye.y + " ";
        s = s + eye.z + " ";
        s = s + at.x + " ";
        s = s + at.y + " ";
        s = s + at.z + " ";
        s = s + up.x + " ";
        s = s + up.y + " ";
        s = s + up.z + " ";
        s = s + (fov * (float)(180.0/Math.PI)) + " ";
        
        s = s + minZ + " ";
        s = s + maxZ + "\n";
        
        return s;
    }
    
    /**
     * The caller must already have read the first word into st; anything but "cam" returns false
     * with no token consumed. The record holds twelve numbers in serialize's order. A non-number
     * token is consumed but ignored, leaving zero in eye, at and up, or the previous fov, minZ and
     * maxZ.
     */
    public boolean deserialize(StreamTokenizer st) throws IOException{
        boolean success = false;
        
        if("cam".equals(st.sval)){
            success = true;
            
            Vector3D eye = new Vector3D();
            Vector3D at = new Vector3D();
            Vector3D up = new Vector3D();
            
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                eye.x = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                eye.y = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                eye.z = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                at.x = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                at.y = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                at.z = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                up.x = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                up.y = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                up.z = (float)st.nval;
            }
            
            setBase(eye,at,up);
            
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                fov = (float)st.nval*(float)(Math.PI/180.0);
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                minZ = (float)st.nval;
            }
            if(st.nextToken() == StreamTokenizer.TT_NUMBER){
                maxZ = (float)st.nval;
            }
            
            // The projection is rebuilt with the stored view size, which deserialize does not
            // change.
            projectionMatrix.makeProjection(viewWidth,viewHeight,fov,minZ,maxZ);
            
            // Skips any extra tokens on the line. This stops at the line end only if the tokenizer
            // reports end-of-line tokens; otherwise it runs to the end of the stream.
            while(st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF){
                st.nextToken();
            }
        }
        
        return success;
    }
    
    /**
     * Splits the orientation into three angles using the camera's x axis (left) and y axis (up) in
     * world space. zAngle comes from left's x and y parts, and both axes are rotated about Z by
     * it. yAngle comes from left's x and z parts, and up is rotated about Y by it. xAngle comes
     * from up's y and z parts.
     */
    public String getVRML(){
        String s = new String();
        
        Matrix4x4 matrix = new Matrix4x4();
        matrix.copy(viewMatrix);
        matrix.inverseFast();
        
        Vector3D eye = new Vector3D(matrix.values[3][0],matrix.values[3][1],matrix.values[3][2]);
        
        matrix.values[3][0] = 0;
        matrix.values[3][1] = 0;
        matrix.values[3][2] = 0;
        
        Vector3D left = new Vector3D();
        matrix.transform(new Vector3D(1.0f,0.0f,0.0f),left);
        
        Vector3D up = new Vector3D();
        matrix.transform(new Vector3D(0.0f,1.0f,0.0f),up);
        
        float zAngle = getAngle(left.x,left.y) + (float)Math.PI/2.0f;
        matrix.makeRotationZ(zAngle);
        
        matrix.transform(new Vector3D(left),left);
        matrix.transform(new Vector3D(up),up);
        
        float yAngle = -getAngle(left.x,left.z) - (float)Math.PI/2.0f;
        matrix.makeRotationY(yAngle);
        
        matrix.transform(new Vector3D(up),up);
        
        float xAngle = getAngle(up.y,up.z) + (float)Math.PI/2.0f;
        matrix.makeRotationX(xAngle);
        
        s = s + "Transform {\n";
        
        // The eye becomes the outer translation, so the nested rotations and the Viewpoint at
        // position 0 0 0 all turn about the eye.
        s = s + "\ttranslation\t";
        s = s + eye.getVRML()+"\n";
        
        s = s + "\tchildren [\n";
        
        s = s + "\t\tTransform {\n";
        
        s = s + "\t\t\trotation\t0 0 1 "+(-zAngle)+"\n";
        
        s = s + "\t\t\tchildren [\n";
        s = s + "\t\t\t\tTransform {\n";
        
        s = s + "\t\t\t\t\trotation\t0 1 0 "+yAngle+"\n";
        
        s = s + "\t\t\t\t\tchildren [\n";
        s = s + "\t\t\t\t\t\tViewpoint {\n";
        
        s = s + "\t\t\t\t\t\t\tfieldOfView\t"+fov+"\n";
        s = s + "\t\t\t\t\t\t\tjump\tTRUE\n";
        s = s + "\t\t\t\t\t\t\torientation\t1 0 0 "+xAngle+"\n";
        s = s + "\t\t\t\t\t\t\tposition\t0 0 0\n";
        s = s + "\t\t\t\t\t\t\tdescription\t\"camera\"\n";
        
        s = s + "\t\t\t\t\t\t}\n";
        s = s + "\t\t\t\t\t]\n";
        s = s + "\t\t\t\t}\n";
        s = s + "\t\t\t]\n";
        s = s + "\t\t}\n";
        s = s + "\t]\n";
        
        s = s + "}\n";
        
        return s;
    }

    // angle of the (x,z) direction, wrapped into (-PI, PI]
    float getAngle(float x,float z){
        float angle;
        
        // For example (0,-1) gives 0, (0,1) gives PI, and (1,1) gives atan(1)+PI = 5PI/4, wrapped
        // to -3PI/4.
        if(z != 0){
            angle = (float)Math.atan(x/z);
        }else if(x != 0){
            angle = (float)Math.PI/2.0f*Math.abs(x)/x;
        }else{
            angle = 0.0f;
        }
        
        if(z > 0){
            angle = (float)Math.PI+angle;
        }else if(z == 0 && x > 0){
            angle = (float)Math.PI+angle;
        }
        
        if(angle > (float)Math.PI){
            angle = angle-2.0f*(float)Math.PI;
        }
        
        return angle;
    }
}
