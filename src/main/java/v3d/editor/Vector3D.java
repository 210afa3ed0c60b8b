/*
 * A mutable float 3-vector: methods ending in This change it in place, while their counterparts
 * return a new vector and leave this one unchanged. It also writes and reads itself as a text line
 * of the form v x y z, and formats itself for VRML.
 */
package v3d.editor;

import java.io.IOException;
import java.io.StreamTokenizer;

class Vector3D{
    public float x,y,z;

    Vector3D() {}

    Vector3D(float x,float y,float z) {
        this.x=x;
        this.y=y;
        this.z=z;
    }

    Vector3D(Vector3D v) {
        x=v.x;
        y=v.y;
        z=v.z;
    }

    public void addToThis(Vector3D v) {
        x+=v.x;
        y+=v.y;
        z+=v.z;
    }

	public void copy(Vector3D v) {
		x=v.x;
		y=v.y;
		z=v.z;
	}

    public Vector3D add(Vector3D v) {
        Vector3D result=new Vector3D();
        result.x=x+v.x;
        result.y=y+v.y;
        result.z=z+v.z;
        return result;
    }

    public void subtractFromThis(Vector3D v) {
        x-=v.x;
        y-=v.y;
        z-=v.z;
    }

    public Vector3D subtract(Vector3D v) {
        Vector3D result=new Vector3D();
        result.x=x-v.x;
        result.y=y-v.y;
        result.z=z-v.z;
        return result;
    }

    public void multiplyThis(float factor) {
        x*=factor;
        y*=factor;
        z*=factor;
    }

    public Vector3D multiply(float factor) {
        Vector3D result=new Vector3D();
        result.x=x*factor;
        result.y=y*factor;
        result.z=z*factor;
        return result;
    }

    public void divideThis(float divisor) {
        x/=divisor;
        y/=divisor;
        z/=divisor;
    }

    public Vector3D divide(float divisor) {
        Vector3D result=new Vector3D();
        result.x=x/divisor;
        result.y=y/divisor;
        result.z=z/divisor;
        return result;
    }

    public void inverseThis() {
        x=-x;
        y=-y;
        z=-z;
    }

    public Vector3D inverse() {
        Vector3D result=new Vector3D();
        result.x=-x;
        result.y=-y;
        result.z=-z;
        return result;
    }

    /**
     * Compares exactly with no tolerance, so coordinates that differ only by rounding count as
     * different.
     */
    public boolean isEqual(Vector3D v) {
        if ((x==v.x)&&(y==v.y)&&(z==v.z)) return true;
        else return false;
    }

    public float dotProd(Vector3D v) {
        return x*v.x+y*v.y+z*v.z;
    }

    public Vector3D crossProd(Vector3D v) {
        float nx,ny,nz;
        // Standard cross product, with the y term written as a negated determinant: (1,0,0)
        // crossed with (0,1,0) gives (0,0,1).
        nx=y*v.z-z*v.y;
        ny=-(x*v.z-z*v.x);
        nz=x*v.y-y*v.x;
        return new Vector3D(nx,ny,nz);
    }

    public float length() {
        return (float)Math.sqrt(lengthSq());
    }
    
    public float lengthSq() {
		return x*x+y*y+z*z;
	}

    public void normalizeThis() {
        float len=length();
        // A zero vector is left unchanged instead of being divided by zero.
        if (len!=0f) divideThis(len);
    }

    public Vector3D normalize() {
        Vector3D result=new Vector3D(this);
        float len=length();
        if (len!=0f) result.divideThis(len);
        return result;
    }

    public void print() {
        System.out.println("x: "+x+" y: "+y+" z: "+z);
    }

    public String serialize() {
        // Writes the line that deserialize reads: (1,2,3) gives v 1.0 2.0 3.0 and a newline.
        return "v "+x+" "+y+" "+z+"\n";
    }

    public boolean deserialize(StreamTokenizer t) throws IOException {
        // The current token must already be the word v; otherwise nothing is read and false is
        // returned.
        if (!"v".equals(t.sval)) return false;
        // Reads up to three numbers; a non-number stops early and leaves the remaining coordinates
        // at their old values, and true is still returned.
        if (t.nextToken()==StreamTokenizer.TT_NUMBER) {
            x=(float)t.nval;
            if (t.nextToken()==StreamTokenizer.TT_NUMBER) {
                y=(float)t.nval;
                if (t.nextToken()==StreamTokenizer.TT_NUMBER) {
                    z=(float)t.nval;
                }
            }
        }
        // Skips the rest of the line; ttype equals '\n' only if the tokenizer reports line ends,
        // otherwise this runs to end of input.
        while (t.ttype!='\n' && t.ttype!=StreamTokenizer.TT_EOF) {
            t.nextToken();
        }
        return true;
    }

	public String getVRML() {
		// z is negated on output: (1,2,3) gives 1.0 2.0 -3.0.
		return x+" "+y+" "+(-z);
	}
}
