/*
 * Stores a 4x4 float matrix for row vectors: transform and project compute the vector times the
 * matrix, so translation lives in row 3 and rows 0-2 hold the images of the x, y and z axes. The
 * make methods overwrite the whole matrix with a fresh rotation, translation, camera or projection
 * matrix. rotateX, rotateY, rotateZ and translate build such a matrix and premultiply it, so the
 * new step acts on a point before the existing transform does. inverseFast assumes the upper 3x3
 * block is a pure rotation, and normalize rebuilds that block as one.
 */
package v3d.editor;

class Matrix4x4 {
	/**
	 * Indexed [row][column]; every constructor allocates its own 4x4 array, so instances never
	 * share storage.
	 */
	public float values[][];

	Matrix4x4 () {
		values = new float[4][4];
	};

	Matrix4x4 (Matrix4x4 source) {
		values = new float[4][4];
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				values[row][column] = source.values[row][column];
			}
		}
	};

	/**
	 * Copies the first four rows and columns of source; a smaller array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	Matrix4x4 (float source[][]) {
		values = new float[4][4];
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				values[row][column] = source[row][column];
			}
		}
	};

	public void copy (Matrix4x4 source) {
		for (int row = 0; row < 4; row++)
			for (int column = 0; column < 4; column++)
				values[row][column] = source.values[row][column];
	};

	// this function multiplies the current matrix times the one given
	// and puts the results into a newly created matrix
	public Matrix4x4 multiply (Matrix4x4 matrix) {
		// result[row][column] = sum over k of this[row][k] * matrix[k][column], the ordinary
		// product this * matrix.
		Matrix4x4 result = new Matrix4x4();

		// Writes only into the new result, so a.multiply(a) reads unmodified inputs and neither
		// operand changes.
		for (int column = 0; column < 4; column++) {
			for (int row = 0; row < 4; row++) {
				result.values[row][column] = (values[row][0] * matrix.values[0][column])
					+ (values[row][1] * matrix.values[1][column])
					+ (values[row][2] * matrix.values[2][column])
					+ (values[row][3] * matrix.values[3][column]);
			}
		}
		return result;
	};

	// this function multiplies the current matrix times the scalar given
	// and puts the results into a newly created matrix
	public Matrix4x4 multiply (float factor) {
		// Scales all sixteen entries, including the translation row and column 3.
		Matrix4x4 result = new Matrix4x4();

		for (int row = 0; row < 4; row++)
			for (int column = 0; column < 4; column++)
				result.values[row][column] = values[row][column] * factor;

		return result;
	};

	public void makeIdentity () {
		values[0][0] = 1.0f;
		values[0][1] = 0.0f;
		values[0][2] = 0.0f;
		values[0][3] = 0.0f;
		values[1][0] = 0.0f;
		values[1][1] = 1.0f;
		values[1][2] = 0.0f;
		values[1][3] = 0.0f;
		values[2][0] = 0.0f;
		values[2][1] = 0.0f;
		values[2][2] = 1.0f;
		values[2][3] = 0.0f;
		values[3][0] = 0.0f;
		values[3][1] = 0.0f;
		values[3][2] = 0.0f;
		values[3][3] = 1.0f;
	};

	/**
	 * Used with transform, a point turns from +y toward +z: y' = y cos - z sin and z' = y sin + z
	 * cos, so at radians = pi/2, (0, 1, 0) maps to (0, 0, 1).
	 */
	public void makeRotationX (float radians) {
		float sineVal = (float)Math.sin(radians);
		float cosVal = (float)Math.cos(radians);

		//*** double check these
		values[0][0] = 1.0f;
		values[0][1] = 0.0f;
		values[0][2] = 0.0f;
		values[0][3] = 0.0f;
		values[1][0] = 0.0f;
		values[1][1] = cosVal;
		values[1][2] = sineVal;
		values[1][3] = 0.0f;
		values[2][0] = 0.0f;
		values[2][1] = -sineVal;
		values[2][2] = cosVal;
		values[2][3] = 0.0f;
		values[3][0] = 0.0f;
		values[3][1] = 0.0f;
		values[3][2] = 0.0f;
		values[3][3] = 1.0f;
	};

	/**
	 * Through transform, x' = x cos + z sin and z' = -x sin + z cos, so at radians = pi/2, (1, 0,
	 * 0) maps to (0, 0, -1).
	 */
	public void makeRotationY (float radians) {
		float cosVal = (float)Math.cos(radians);
		float sineVal = (float)Math.sin(radians);

		// ***double check these
		values[0][0] = cosVal;
		values[0][1] = 0.0f;
		values[0][2] = -sineVal;
		values[0][3] = 0.0f;
		values[1][0] = 0.0f;
		values[1][1] = 1.0f;
		values[1][2] = 0.0f;
		values[1][3] = 0.0f;
		values[2][0] = sineVal;
		values[2][1] = 0.0f;
		values[2][2] = cosVal;
		values[2][3] = 0.0f;
		values[3][0] = 0.0f;
		values[3][1] = 0.0f;
		values[3][2] = 0.0f;
		values[3][3] = 1.0f;
	};

	/**
	 * Through transform, x' = x cos - y sin and y' = x sin + y cos, so at radians = pi/2, (1, 0,
	 * 0) maps to (0, 1, 0).
	 */
	public void makeRotationZ (float radians) {
		float cosVal = (float)Math.cos(radians);
		float sineVal = (float)Math.sin(radians);

		// ***double check these
		values[0][0] = cosVal;
		values[0][1] = sineVal;
		values[0][2] = 0.0f;
		values[0][3] = 0.0f;
		values[1][0] = -sineVal;
		values[1][1] = cosVal;
		values[1][2] = 0.0f;
		values[1][3] = 0.0f;
		values[2][0] = 0.0f;
		values[2][1] = 0.0f;
		values[2][2] = 1.0f;
		values[2][3] = 0.0f;
		values[3][0] = 0.0f;
		values[3][1] = 0.0f;
		values[3][2] = 0.0f;
		values[3][3] = 1.0f;
	};

	/**
	 * The offset goes in row 3 because transform adds values[3][0..2] after the 3x3 product; e.g.
	 * offset (2, 0, 0) moves (1, 1, 1) to (3, 1, 1).
	 */
	public void makeTranslation (Vector3D offset) {
		// ***double check these
		values[0][0] = 1.0f;
		values[0][1] = 0.0f;
		values[0][2] = 0.0f;
		values[0][3] = 0.0f;
		values[1][0] = 0.0f;
		values[1][1] = 1.0f;
		values[1][2] = 0.0f;
		values[1][3] = 0.0f;
		values[2][0] = 0.0f;
		values[2][1] = 0.0f;
		values[2][2] = 1.0f;
		values[2][3] = 0.0f;
		values[3][0] = offset.x;
		values[3][1] = offset.y;
		values[3][2] = offset.z;
		values[3][3] = 1.0f;
	};

	public void rotateX (float radians) {
		Matrix4x4 rotationMatrix = new Matrix4x4();

		rotationMatrix.makeRotationX(radians);
		// Premultiplying means transform computes v * R * M, so a point is rotated about its own
		// axes first and then sent through the old matrix.
		copy(rotationMatrix.multiply(this));
	};

	public void rotateY (float radians) {
		Matrix4x4 rotationMatrix = new Matrix4x4();

		rotationMatrix.makeRotationY(radians);
		copy(rotationMatrix.multiply(this));
	};

	public void rotateZ (float radians) {
		Matrix4x4 rotationMatrix = new Matrix4x4();

		rotationMatrix.makeRotationZ(radians);
		copy(rotationMatrix.multiply(this));
	};

	public void translate (Vector3D offset) {
		Matrix4x4 translationMatrix = new Matrix4x4();

		translationMatrix.makeTranslation(offset);
		// As with the rotations, the offset is applied before the existing transform, so it is
		// rotated by the current 3x3 block rather than simply added to row 3.
		copy(translationMatrix.multiply(this));
	};

	public void scale (float factor) {
		// Only the three diagonal entries change; off-diagonal terms and row 3 stay as they are,
		// so starting from identity, factor 2 gives a uniform scale of 2.
		values[0][0] = values[0][0] * factor;
		values[1][1] = values[1][1] * factor;
		values[2][2] = values[2][2] * factor;
	};

	public void transform (Vector3D source, Vector3D dest) {
		// Column 3 is never read, so w is treated as 1 and no perspective divide happens; project
		// handles the four-component case.
		dest.x = (values[0][0] * source.x) + (values[1][0] * source.y) +
			(values[2][0] * source.z) + values[3][0];
		dest.y = (values[0][1] * source.x) + (values[1][1] * source.y) +
			(values[2][1] * source.z) + values[3][1];
		dest.z = (values[0][2] * source.x) + (values[1][2] * source.y) +
			(values[2][2] * source.z) + values[3][2];
	};

	public void transpose () {
		// The copy is needed because swapping in place would read entries already overwritten.
		Matrix4x4 tempMatrix = new Matrix4x4(this);
		for (int row=0; row<4; row++)
			for (int column=0; column<4; column++)
				values[row][column] = tempMatrix.values[column][row];
	};

	public void inverseFast () {
		// For M = [R 0; t 1] with R orthonormal the inverse is [R transposed 0; -t R transposed
		// 1]: the copy is read while values is rewritten, and the 3x3 block is transposed. If R
		// contains scale or shear the result is not the true inverse.
		Matrix4x4 tempMatrix = new Matrix4x4(this);

		values[0][0] = tempMatrix.values[0][0];
		values[0][1] = tempMatrix.values[1][0];
		values[0][2] = tempMatrix.values[2][0];
		values[1][0] = tempMatrix.values[0][1];
		values[1][1] = tempMatrix.values[1][1];
		values[1][2] = tempMatrix.values[2][1];
		values[2][0] = tempMatrix.values[0][2];
		values[2][1] = tempMatrix.values[1][2];
		values[2][2] = tempMatrix.values[2][2];
		values[0][3] = 0.0f;
		values[1][3] = 0.0f;
		values[2][3] = 0.0f;
		values[3][3] = 1.0f;
		// create some vectors to pull out the scaling and translation parts
		Vector3D translation = new Vector3D(
			tempMatrix.values[3][0],
			tempMatrix.values[3][1],
			tempMatrix.values[3][2]);
		Vector3D xScale = new Vector3D(
			tempMatrix.values[0][0],
			tempMatrix.values[0][1],
			tempMatrix.values[0][2]);
		Vector3D yScale = new Vector3D(
			tempMatrix.values[1][0],
			tempMatrix.values[1][1],
			tempMatrix.values[1][2]);
		Vector3D zScale = new Vector3D(
			tempMatrix.values[2][0],
			tempMatrix.values[2][1],
			tempMatrix.values[2][2]);

		// Each new translation entry is minus t dotted with the matching row of R; e.g. R =
		// identity and t = (3, 4, 5) give (-3, -4, -5).
		values[3][0] = -translation.dotProd(xScale);
		values[3][1] = -translation.dotProd(yScale);
		values[3][2] = -translation.dotProd(zScale);
	};

	public void normalize () {
		// Builds an orthonormal basis from columns 0 and 2 of the 3x3 block; column 1 is not read,
		// and column 0 keeps its direction.
		Vector3D crossVector1 = new Vector3D(values[0][0],values[1][0],values[2][0]);
		Vector3D crossVector2 = new Vector3D(values[0][2],values[1][2],values[2][2]);
		// crossVector2 needs to be called first to orthagonalize it against
		// crossVector1
		crossVector2 = crossVector2.crossProd(crossVector1);
		// Crossing the original column 0 with the new perpendicular vector makes the third axis
		// orthogonal to both.
		Vector3D crossVector3 = crossVector1.crossProd(crossVector2);

		// normalize the vectors
		crossVector1.normalizeThis();
		crossVector2.normalizeThis();
		crossVector3.normalizeThis();

		// Results go back as columns 0, 1 and 2; row 3 and column 3 are untouched.
		values[0][0] = crossVector1.x;
		values[1][0] = crossVector1.y;
		values[2][0] = crossVector1.z;
		values[0][1] = crossVector2.x;
		values[1][1] = crossVector2.y;
		values[2][1] = crossVector2.z;
		values[0][2] = crossVector3.x;
		values[1][2] = crossVector3.y;
		values[2][2] = crossVector3.z;
	};

	public void makeLookAt (Vector3D location, Vector3D lookVector, Vector3D upVector) {
		// Forward axis is the unit vector from location toward lookVector; if the two points are
		// equal there is a zero length to divide by.
		Vector3D crossVector1 = lookVector.subtract(location);
		float vectorLen = crossVector1.length();
		crossVector1.divideThis(vectorLen);
		// Subtracts the part of upVector along forward so the up axis is perpendicular to it; an
		// upVector parallel to the view direction leaves a zero vector here.
		Vector3D crossVector2 = crossVector1.multiply(crossVector1.dotProd(upVector));
		crossVector2 = upVector.subtract(crossVector2);
		crossVector2.normalizeThis();
		// Third axis is up crossed with forward, completing the basis.
		Vector3D crossVector3 = crossVector2.crossProd(crossVector1);

		// Axes go in rows 0-2 and location in row 3, so transform maps a local point (x, y, z) to
		// x*side + y*up + z*forward + location; inverseFast on this matrix maps the other way.
		values[0][0] = crossVector3.x;
		values[1][0] = crossVector2.x;
		values[2][0] = crossVector1.x;
		values[0][1] = crossVector3.y;
		values[1][1] = crossVector2.y;
		values[2][1] = crossVector1.y;
		values[0][2] = crossVector3.z;
		values[1][2] = crossVector2.z;
		values[2][2] = crossVector1.z;
		values[3][0] = location.x;
		values[3][1] = location.y;
		values[3][2] = location.z;
		values[0][3] = 0.0f;
		values[1][3] = 0.0f;
		values[2][3] = 0.0f;
		values[3][3] = 1.0f;
	};

	public void makeProjection (float screenWidth, float screenHeight, float fieldOfViewY,
				 float nearPlane, float farPlane) {
		float aspectRatio = screenWidth / screenHeight;
		// yScale is the cotangent of half the vertical field of view: at fieldOfViewY = pi/2 it is
		// 1.
		float yScale = (float)(Math.cos(fieldOfViewY / 2) / Math.sin(fieldOfViewY / 2));
		// The field of view is vertical, so x is scaled down by the aspect. For 800x600, xScale =
		// yScale / 1.333.
		float xScale = yScale / aspectRatio;
		// With values[2][3] = 1 the projected w equals z, and after dividing by w the depth is
		// zScale * (1 - nearPlane / z), 0 at the near plane and 1 at the far plane; e.g. near 1,
		// far 11 give zScale 1.1 and depth 1.1 * 10 / 11 = 1 at z = 11.
		float zScale = farPlane / (farPlane - nearPlane);

		values[0][0] = xScale;
		values[0][1] = 0.0f;
		values[0][2] = 0.0f;
		values[0][3] = 0.0f;
		values[1][0] = 0.0f;
		values[1][1] = yScale;
		values[1][2] = 0.0f;
		values[1][3] = 0.0f;
		values[2][0] = 0.0f;
		values[2][1] = 0.0f;
		values[2][2] = zScale;
		values[2][3] = 1.0f;
		values[3][0] = 0.0f;
		values[3][1] = 0.0f;
		values[3][2] = -zScale * nearPlane;
		values[3][3] = 0.0f;
	};

	public void project (Vector4D source, Vector4D dest) {
		// Full row-vector product including column 3; the result is not divided by w here.
		dest.x = (source.x * values[0][0]) + (source.y * values[1][0]) +
			(source.z * values[2][0]) + (source.w * values[3][0]);
		dest.y = (source.x * values[0][1]) + (source.y * values[1][1]) +
			(source.z * values[2][1]) + (source.w * values[3][1]);
		dest.z = (source.x * values[0][2]) + (source.y * values[1][2]) +
			(source.z * values[2][2]) + (source.w * values[3][2]);
		dest.w = (source.x * values[0][3]) + (source.y * values[1][3]) +
			(source.z * values[2][3]) + (source.w * values[3][3]);
	};

	public void print () {
		// Prints one line per row, each entry labelled by its row and column digits.
		System.out.println(" 00: " + values[0][0] + " 01: " + values[0][1] + " 02: " + values[0][2] + " 03: " + values[0][3]);

		System.out.println(" 10: " + values[1][0] + " 11: " + values[1][1] + " 12: " + values[1][2] + " 13: " + values[1][3]);

		System.out.println(" 20: " + values[2][0] + " 21: " + values[2][1] + " 22: " + values[2][2] + " 23: " + values[2][3]);

		System.out.println(" 30: " + values[3][0] + " 31: " + values[3][1] + " 32: " + values[3][2] + " 33: " + values[3][3]);
	};
}
