package v3d.editor;

/**
 * Classifies a segment against a sphere and finds where the segment crosses the sphere's surface.
 * The radius is passed squared.
 */
class LineSphereIntersection {
	// 0: no intersection, 1: only the first point inside, 2: only the second
	// point inside, 3: line passes through the sphere, 4: both points inside
	int result;
	Vector3D startResult;
	Vector3D endResult;

	public LineSphereIntersection (Vector3D p1, Vector3D p2, Vector3D sphereCenter, float sphereRadSq) {
		startResult = new Vector3D(0.0f,0.0f,0.0f);
		endResult = new Vector3D(0.0f,0.0f,0.0f);

		Vector3D p1ToCenter = sphereCenter.subtract(p1);
		Vector3D v2v1 = p2.subtract(p1);
		Vector3D p2ToCenter = sphereCenter.subtract(p2);
		float p1Rad = p1ToCenter.lengthSq();
		float p2Rad = p2ToCenter.lengthSq();

		result = 0;
		// Strict less-than: a point lying exactly on the surface counts as outside.
		if (p1Rad < sphereRadSq) {
			// the first point's inside the sphere
			if (p2Rad < sphereRadSq) {
				// both are inside the sphere
				result = 4;
				// Both points are inside, so no crossing points are computed and both results stay
				// at the origin.
				return;
			} else
				// only the first point is inside the sphere
				result = 1;
		} else if (p2Rad < sphereRadSq) {
			// the second point's inside the sphere
			result = 2;
		}

		// now do it the general way
		float u = p1ToCenter.dotProd(v2v1);
		float v2v1lenSq = v2v1.lengthSq();
		Vector3D sphereVector = v2v1.multiply(u/v2v1lenSq);
		sphereVector.addToThis(p1);
		Vector3D v2sc = sphereCenter.subtract(sphereVector);
		float sphereVLenSq = v2sc.lengthSq();

		if (result == 0) {
			// neither of the points is inside the sphere
			if ((u > 0.0f) && (u < v2v1lenSq) && (sphereVLenSq < sphereRadSq)) {
				// the line comes close to the sphere
				result = 3;
			}
		}
		if (result == 0) return;
		// if we got here, then the line must intersect the sphere
		// first find the difference vector from this point to where the line
		// intersects the sphere
		Vector3D lineVector = v2v1.multiply((float) Math.sqrt(sphereRadSq - sphereVLenSq) / (float)Math.sqrt(v2v1lenSq));
		// endResult is the exit point, set for cases 1, 3 and 4; startResult is the entry point,
		// set for cases 2, 3 and 4. With result 4 neither is reached because of the early return.
		if (result != 2) {
			endResult.copy(sphereVector);
			endResult.addToThis(lineVector);
		}
		if (result >= 2) {
			startResult.copy(sphereVector);
			startResult.subtractFromThis(lineVector);
		}
	}

	public int getResult () {
		return result;
	}

	public Vector3D getStartPoint () {
		return startResult;
	}

	public Vector3D getEndPoint () {
		return endResult;
	}
}
