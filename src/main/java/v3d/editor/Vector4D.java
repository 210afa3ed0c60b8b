package v3d.editor;

/**
 * A homogeneous vector, filled and read field by field by Matrix4x4.project.
 */
class Vector4D{
    /**
     * Set w to 1 for a point; a projected point is read divided by w.
     */
    public float x,y,z,w;

    Vector4D() {}
}
