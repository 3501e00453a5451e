package com.melsanor.util;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Transform;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	Mathematical fucntions
 */ 
public class Maths {

/*******************************************
**		VECTOR OPERATIONS
*******************************************/
	public static double[] add(double[] u, double[] v, double[] result) throws IllegalArgumentException {
		return comb(1.0,u,1.0,v,result);
	}

	public static double[] offset(double[] u, double[] v, double[] result) throws IllegalArgumentException {
		return comb(1.0,u,-1.0,v,result);
	}

	public static double[] clone(double[] u) {
		if (u==null) return null;
		int rows = u.length;
		double[] result = new double[rows];
		System.arraycopy(u,0,result,0,rows);
		return result;
	}

	public static double[] scale(double factor, double[] u, double[] result) {
		if (u==null) return null;
		int rows = u.length;
		if (result==null) result = new double[rows];
		else if (result.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		for (int i=0;i<rows;i++) result[i]=u[i]*factor;
		return result;
	}

	public static double[] comb(double a, double[] u, double b,double[] v, double[] result) throws IllegalArgumentException {
		if (u==null || v==null) throw new IllegalArgumentException((u==null ? "First":"Second")+" vector argumernt not valid");
		int rows = u.length;
		if (v.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		if (result==null) result = new double[rows];
		else if (result.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		for (int i=0;i<rows;i++) result[i] = a*u[i]+b*v[i];
		return result;
	}

	// inner product of two vectors
	public static double dot(double[] u, double[] v) throws IllegalArgumentException {
		if (u==null || v==null) throw new IllegalArgumentException((u==null ? "First":"Second")+" vector argumernt not valid");
		int rows = u.length;
		if (v.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		double result = 0;
		for (int i=0;i<rows;i++) result += u[i]*v[i];
		return result;
	}

	//	quadratic norm of a vector
	public static double norm(double[] u) {
		if (u==null) return 0;
		return Math.sqrt(dot(u,u));
	}

/*******************************************
**		MATRIX OPERATIONS
*******************************************/

	// quadratic norm of a matrix
	public static double norm(double[][] u) {
		if (u==null) return 0.0;
		double result = 0;
		for (int i=0;i<u.length;i++) result+= u[i]==null ? 0 :dot(u[i],u[i]);
		return Math.sqrt(result);
	}

	// cloning a matrix
	public static double[][] clone(double[][] u) {
		if (u==null) return null;
		double[][] result = new double[u.length][];
		for (int i=0;i<u.length;i++) result[i]=clone(u[i]);
		return result;
	}

	// matrix vector multiplication
	public static double[] mult(double[][] u, double[] v, double[] result) throws IllegalArgumentException {
		if (u==null || v==null) throw new IllegalArgumentException((u==null ? "Matrix":"Vector")+" argumernt not valid");
		int rows = u.length;
		if (result==null) result = new double[rows];
		else if (result.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		// If v and result are the same array, the rows would overwrite entries still needed for
		// later dot products, so v is copied first.
		double[] tmpV = (v==result?clone(v):v);
		for (int i=0;i<rows;i++) result[i]=dot(u[i],tmpV);
		return result;
	}

	// vector matrix multiplication
	public static double[] mult(double[] u, double[][] v, double[] result) throws IllegalArgumentException {
		if (u==null || v==null) throw new IllegalArgumentException((v==null ? "Matrix":"Vector")+" argumernt not valid");
		int rows = v.length;
		if (u.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		int cols = rows==0?0:v[0].length;
		if (result==null) result = new double[cols];
		else if (result.length!=cols) throw new IllegalArgumentException("Sizes don't fit");
		// When u is also the output, results written to early columns would corrupt u while later
		// columns still read it, so a copy is used.
		double[] tmpU = (u==result?clone(u):u);
		// Each row of v must have cols entries.
		for (int i=0;i<rows;i++) if (v[i].length!=cols) throw new IllegalArgumentException("Sizes don't fit");
		for (int j=0;j<cols;j++) {
			result[j]=0.0;
			for (int i=0;i<rows;i++) result[j]+=v[i][j]*tmpU[i];
		}
		return result;
	}

	// matrix matrix multiplication
	public static double[][] mult(double[][] u, double[][] v, double[][] result) throws IllegalArgumentException {
		if (u==null || v==null) throw new IllegalArgumentException((u==null ? "First":"Second")+" matrix argumernt not valid");
		int rows = u.length;
		if (result==null) result = new double[rows][];
		else if (result.length!=rows)  throw new IllegalArgumentException("Sizes don't fit");
		// Each result row is written while later rows of v are still read, so v is copied when it
		// is the same array as result.
		double[][] tmpV = (v==result?clone(v):v);
		// Row i of the product is row i of u times v; result[i] is reused when its length fits,
		// otherwise a new row is allocated.
		for (int i=0;i<rows;i++) result[i] = mult(u[i],tmpV,result[i]);
		return result;
	}

	// matrix comnination
	public static double[][] comb(double a, double[][] u, double b, double[][] v, double[][] result) throws IllegalArgumentException {
		if (u==null || v==null) throw new IllegalArgumentException((u==null ? "First":"Second")+" matrix argumernt not valid");
		int rows = u.length;
		if (v.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		if (result==null) result = new double[rows][];
		else if (result.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		for (int i=0;i<rows;i++) result[i] = comb(a, u[i], b, v[i], result[i]);
		return result;
	}

	// tenzor product of two vectors
	public static double[][] tensorise(double[] u, double[] v, double[][] result) throws IllegalArgumentException {
		if (u==null || v==null) throw new IllegalArgumentException((u==null ? "First":"Second")+" input vector argument not valid");
		int rows = u.length;
		int cols = v.length;
		if (result==null) result = new double[rows][];
		else if (result.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		for (int i=0;i<rows;i++) {
			if (result[i]==null) result[i] = new double[cols];
			else if (result[i].length!= cols) throw new IllegalArgumentException("Sizes don't fit");
			for (int j=0;j<cols;j++) result[i][j]=u[i]*v[j];
		}
		return result;
	}

	// sum of two matrices
	public static double[][] add(double[][] u, double[][] v, double[][] result) throws IllegalArgumentException{ return comb(1.0,u,1.0,v,result); }
	// difference of the two matrices
	public static double[][] offset(double[][] u, double[][] v, double[][] result)throws IllegalArgumentException { return comb(1.0,u,-1.0,v,result);}

	// multiplication of a matrix by a scalar
	public static double[][] scale(double factor, double[][] u, double[][] result) {
		if (u==null) return null;
		int rows = u.length;
		if (result==null) result = new double[rows][];
		else if (result.length!=rows) throw new IllegalArgumentException("Sizes don't fit");
		for (int i=0;i<rows;i++) {
			if (u[i]==null) result[i]=null;
			else {
				int cols = u[i].length;
				if (result[i]==null) result[i] = new double[cols];
				else if (result[i].length!= cols) throw new IllegalArgumentException("Sizes don't fit");
				for (int j=0;j<cols;j++) result[i][j]=factor*u[i][j];
			}
		}
		return result;
	}

	//	transposing a matrix - result might not be equal u
	public static double[][] transpose(double[][] u, double[][] result) throws IllegalArgumentException {
		// Only u[0] is checked here; a ragged or short row surfaces below as an exception that is
		// rethrown as "Sizes don't fit".
		if (u==null || u[0]==null) throw new IllegalArgumentException("Input matrix argument not valid");
		int rows = u.length;
		int cols = u[0].length;
		if (result==null) result = new double[cols][];
		else if (result.length!=cols) throw new IllegalArgumentException("Sizes don't fit");
		try {
			for (int i=0;i<cols;i++) {
				if (result[i]==null) result[i] = new double[rows];
				else if (result[i].length!= rows) throw new IllegalArgumentException("Sizes don't fit");
				// square matrix
				if (rows==cols)
					for (int j=0;j<=i;j++) {
						double tmp = u[i][j];
						result[i][j]=u[j][i];
						result[j][i]=tmp;
					}
				else
					for (int j=0;j<rows;j++) result[i][j]=u[j][i];
			}
		}
		catch (Exception e){ throw new IllegalArgumentException("Sizes don't fit"); }
		return result;
	}

	// setting matrix to identity
	public static boolean setIdentity(double[][] result) {
		if (result==null) {
			Messages.debugMsg("Failed to set identity: Imput matrix argument not valid");
			return false;
		}
		int rows = result.length;
		for (int i=0;i<rows;i++) {
			if (result[i]==null) result[i] = new double[rows];
			else if (result[i].length!= rows) {
				Messages.debugMsg("Failed to set identity: Imput matrix argument not a square matrix");
				return false;
			}
			// Rows are zeroed before the diagonal is set, so a reused matrix holding old values
			// still becomes the identity.
			for (int j=0;j<rows;j++) result[i][j] = 0.0;
			result[i][i] = 1.0;
		}
		return true;
	}

	// computing 3x3 determinent
	public static double determinent3(double[][] u) throws IllegalArgumentException {
		try {
			// Expansion of the determinant with rows and columns read as u[row][col]; any null or
			// short row ends in IllegalArgumentException.
			return (u[0][0] * u[1][1] * u[2][2] -
						u[2][0] * u[1][1] * u[0][2] +
						u[1][0] * u[2][1] * u[0][2] -
						u[0][0] * u[2][1] * u[1][2] +
						u[2][0] * u[0][1] * u[1][2] -
						u[1][0] * u[0][1] * u[2][2]);
		} catch (Exception e) { throw new IllegalArgumentException("Failed to compute (3x3) determinent: Imput matrix argument not valid");}
	}

	// solving a (3x3)cramer system using cramer algorithm
	// matrix (A) is given in columns: [u1,u2,u3]
	public static double[] cramer(double[][] A, double[] b, double[] sol) throws IllegalArgumentException {
		// Only the first three entries of b and sol are used; longer arrays are accepted.
		if (b==null || b.length<3) throw new IllegalArgumentException("Failed to solve cramer system: Imput vector argument not valid");
		if (sol==null) sol = new double[3];
		else if (sol.length<3) throw new IllegalArgumentException("Failed to solve cramer system: Output vector argument not valid");
		// b is copied when it is also the output, because sol[i] is written while b is still
		// substituted into later columns.
		if (b==sol) b = clone(b);
		double determinent = determinent3(A);// det(A)
		// An exact zero test: nearly singular systems still divide by a tiny determinant.
		if (determinent == 0) {
			Messages.debugMsg("Cramer system is not invertible");
			return null;
		}
		// Columns are handled as rows: A is transposed in place so each row swap below replaces
		// one column of the original matrix.
		transpose(A,A);
		for (int i=0;i<3;i++) {
			double[] tmp = A[i]; // swapping ith with the b
			A[i] = b;
			// Cramer's rule: sol[i] = det(A with column i replaced by b) / det(A).
			sol[i] = determinent3(A)/determinent;
			// The original row is restored before the next column, and the final transpose returns
			// A to its input layout.
			A[i] = tmp;
		}
		// A is modified during the call and restored only on this path; the early null return
		// above happens before any change.
		transpose(A,A);
		return sol;
	}

	/**
	*	Filling an orthonormal base
	*	@param vect - array of valid vectors, and blank vectors to fill for is set to null. upto three vectors
	*	@return true if sucess, false otherwise
	*/
	public static boolean fillOrthonormal(PAN_CtlPoint vect[]) throws IllegalArgumentException {
		int filled = vect==null ? 0 : vect.length;
		// by default
		boolean missing = false;
		// first vector
		if (filled>0)
			if (vect[0]==null) {
				// A missing first vector defaults to the x axis; later given vectors are then
				// rejected, since given vectors must come first.
				vect[0] = new PAN_CtlPoint(1.0,0.0,0.0);
				missing = true;
			}
			else {
				// The first vector must already be unit length within 1e-12; normalize below only
				// removes rounding.
				if (Math.abs(vect[0].norm()-1)>1e-12) {
					Messages.debugMsg("Failed to fill in an orthonormal base: First vector is not unitary");
					return false;					}
				vect[0].normalize();
			}
		// second vector
		if (filled>1)
			if (vect[1]==null) {
				// The default second vector is the first rotated a quarter turn about z and
				// normalized, so it is orthogonal to the first; a first vector along z gets the x
				// axis. Example: (1,0,0) gives (0,1,0).
				vect[1] = new PAN_CtlPoint(-vect[0].y,vect[0].x,0.0);
				if (vect[1].norm()<1e-12) vect[1] = new PAN_CtlPoint(1.0,0.0,0.0);
				else vect[1].normalize();
				missing = true;
			}
			else {
				// Once any earlier slot was filled by default, a given vector in a later slot is
				// refused.
				if (missing) {
					Messages.debugMsg("Failed to fill in an orthonormal base: Provided vectors are not set in the begining of the array");
					return false;					}

				if (Math.abs(vect[1].norm()-1)>1e-12 || Math.abs(vect[0].dot(vect[1]))>1e-12 ) {
					Messages.debugMsg("Failed to fill in an orthonormal base: Provided vectors are not orthonormal");
					return false;					}
			}
		// third vector, check orientation
		if (filled>2)
			if (vect[2]==null) {
				// The third default is the cross product of the first two, which makes the base
				// right handed.
				vect[2] = vect[0].cross(vect[1]).normalize();
			}
			else {
				if (missing) {
					Messages.debugMsg("Failed to fill in an orthonormal base: Provided vectors are not set in the begining of the array");
					return false;					}

				if (Math.abs(vect[2].norm()-1)>1e-12 || Math.abs(vect[0].dot(vect[2]))>1e-12 ||
					Math.abs(vect[1].dot(vect[2]))>1e-12 || vect[2].dot(vect[0].cross(vect[1]))<0  ) {
					Messages.debugMsg("Failed to fill in an orthonormal base: Provided vectors are not orthonormal");
					return false;					}
			}
		// Arrays of length 0 or null return true with nothing checked.
		return true;
	}

	/*******************************************
	**		MISC GEO ROUTINES
	*******************************************/


	/**
	*	Computing 3 points circle center. Return null if points are aligned.
	*	@param points - array of 3 points
	*	@return point - if not null, the point argument is updated and returned.
	*/
	public static PAN_CtlPoint computeCircleCenter(PAN_CtlPoint[] points, PAN_CtlPoint point) throws IllegalArgumentException {
		if (points==null || points.length < 3) throw new IllegalArgumentException("Failed to compute 3-points circle center: There are not 3 provided points");
		if (points[0]==null || points[1]==null || points[2]==null )  throw new IllegalArgumentException("Failed to compute 3-points circle center: " + (points[0] == null ? "First": (points[1] == null ? "Second": "Third") ) + " point is no valid");

		double[][] A = new double[3][];
		// A holds references to the points' coordinate arrays, if coord() shares them; later steps
		// write into A[0], A[1] and A[2].
		for (int i=0;i<3;i++) A[i] = points[i].coord();
		double[] sol = new double[3];
		double[] b = new double[3];
		// rows 0 and 2: normals of the two bisector planes, row 1: normal of the points plane
		b[0] = dot(comb(0.5,A[0],0.5,A[1],sol),offset(A[0],A[1],A[0]));
		b[2] = dot(comb(0.5,A[2],0.5,A[1],sol),offset(A[2],A[1],A[2]));
		PAN_CtlPoint n0 = new PAN_CtlPoint(A[0]);
		PAN_CtlPoint n2 = new PAN_CtlPoint(A[2]);
		// Row 1 becomes the normal (p0-p1) x (p2-p1) and b[1] is p1 dotted with it, so the
		// solution lies in the plane of the three points.
		b[1] = dot(A[1],A[1] = n0.cross(n2).coord());
		// A zero determinant means aligned points; point is then set to null, so the returned
		// value is null even if a point was given.
		if (cramer(A,b,sol)==null) {
			Messages.debugMsg("Points are aligned");
			point = null;
		}
		else if (point == null) point = new PAN_CtlPoint(sol);
		else point.setPoint(sol);
		return point;
	}


/*******************************************
**		ARC COMPUTATIONS: BASIC FUCTIONS
*******************************************/

	public static Enumeration getArcPoints(PAN_CtlPoint center, PAN_CtlPoint majorAxis, PAN_CtlPoint minorAxis,
					double startAngle, double endAngle, double tol) {
		if (majorAxis == null) Messages.debugMsg("Failed to tesselate arc: Major axis is not valid ");
		else if (minorAxis == null) Messages.debugMsg("Failed to tesselate arc: Minor axis is not valid ");
		else {
			double majorLength = majorAxis.norm();
			// A zero major axis gives ratio 0, and each angle then maps as tan/0, giving plus or
			// minus pi/2 offsets.
			double ratio = majorLength>0? minorAxis.norm()/majorLength : 0.0;
			return getArcPointsFromParams(center, majorAxis, minorAxis, angleToArcParameter(startAngle,ratio),	angleToArcParameter(endAngle,ratio), tol);
		}
		// invalid argument
		return null;
	}

	public static Enumeration getArcPointsFromParams(PAN_CtlPoint center, PAN_CtlPoint majorAxis,  PAN_CtlPoint minorAxis,
					double startAngle, double endAngle, double tol) {
		if (majorAxis == null) Messages.debugMsg("Failed to tesselate arc: Major axis is not valid ");
		else if (minorAxis == null) Messages.debugMsg("Failed to tesselate arc: Minor axis is not valid ");
		else if (center == null) Messages.debugMsg("Failed to tesselate arc: Center is not valid ");
		else {
			// a negative step reverses the direction
			if (tol<0) {
				tol=-tol;
				double tmp = startAngle;
				startAngle = endAngle;
				endAngle = tmp;
			}
			// let endAngle be >=startAngle
			if ((endAngle<startAngle) || ((Math.abs(endAngle-startAngle)>Math.PI) &&  ((Math.abs(endAngle-startAngle))<1e-12) ))
				endAngle+=2*Math.PI;

			// tessellation step
			if ((endAngle-startAngle) < 8*tol) tol = (endAngle-startAngle)/8.0; //give atleast 8 steps

			return new ArcPointEnumeration(startAngle,tol,endAngle,center, majorAxis, minorAxis);
		}
		// invalid argument
		return null;
	}

	// computing planar angle between two vectors treated as in 2D ;
	public static double getAngle(PAN_CtlPoint v, PAN_CtlPoint w) {
		// The dot product is clamped to [-1,1] because rounding on unit vectors can go just past 1
		// and acos would return NaN.
		double tmp = new PAN_CtlPoint(v).dot(w);
		// Result is in [0, pi]; the side of the angle is not given, and callers use another test
		// to pick it.
		return Math.acos( tmp > 1 ? 1 : (tmp < -1 ? -1: tmp));
	}

	// compute the angle associated to and arcParameter
	public static double arcParameterToAngle(double param, double ratio) {
		// For a circle the angle and the parameter are the same.
		if (ratio==1) return param;
		double angle = param;
		while (angle> Math.PI/2) angle-=Math.PI;
		while (angle<-Math.PI/2) angle+=Math.PI;
		// At exactly plus or minus pi/2 tan has no finite value, and the angle equals the
		// parameter there.
		if (angle!= Math.PI/2 && angle!= -Math.PI/2)
			return  param+Math.atan(ratio*Math.tan(angle))-angle;
		else return param;
	}

	// compute the arcParameter associated to and angle
	public static double angleToArcParameter(double angle, double ratio) {
		if (ratio==1) return angle;
		double param = angle;
		while (param> Math.PI/2) param-=Math.PI;
		while (param<-Math.PI/2) param+=Math.PI;
		if (param!= Math.PI/2 && param!= -Math.PI/2)
			return  angle+Math.atan(Math.tan(param)/ratio)-param;
		else return angle;
	}


/*******************************************
**		WEIGHTS AND EIGEN SYSTEMS
*******************************************/

	/***********************************
	**	Computing weights of an arbitrary point in an arbitrary triangle [p1,p2,p3]
	***********************************/
	public static double[] getWeights(PAN_CtlPoint point, PAN_CtlPoint[] triangle) {
		try {
			double[] origin = triangle[0].coord();
			// u=p2-p1
			double[] u = offset(triangle[1].coord(),origin,null);
			// v=p3-p1
			double[] v = offset(triangle[2].coord(),origin,null);
			// q=point-p1
			double[] b = offset(point.coord(),origin,null);

			// Used to scale the determinant tests so the 1e-12 bound does not depend on the
			// triangle size.
			double normSquared = dot(u,u)+dot(v,v);
			if (normSquared == 0) throw new IllegalArgumentException("Provided triangle is degenerated");
			// The unknowns are the weights of p1, p2 and p3; the last row forces the weights to
			// sum to 1, first taking the x and y equations.
			double[][] A = new double[][] { {0.0,u[0],v[0]},{0.0,u[1],v[1]},{1.0,1.0,1.0}};
			if (Math.abs( Maths.determinent3(A)/normSquared)<1e-12) {
				// try 1st and third dims
				A[0][1] = u[2];
				A[0][2] = v[2];
				b[0] = b[2];
			}
			if (Math.abs( Maths.determinent3(A)/normSquared)<1e-12) {
				// try 2nd and third dims
				A[1][1] = u[0];
				A[1][2] = v[0];
				b[1] = point.x-origin[0];
			}
			// b[2] was the z offset until now; it is reset to the weight sum of 1 only after rows
			// 0 and 1 have used it.
			b[2] = 1.0;
			if (Math.abs(Maths.determinent3(A)/normSquared)<1e-12) throw new IllegalArgumentException("Provided triangle is degenerated");
			// Any failure, including a null point or a short triangle array, is logged and gives
			// null.
			return cramer(A,b,null);
		}
		catch(Exception e) {
			Messages.debugMsg("Failed to compute point weights",e);
			return null;
		}
	}


	/**
	 * Jacobi eigen solver for a symmetric matrix; Q is not changed. Eigenvectors are written as
	 * rows of eigenVectors when it is given, and eigenvalues are returned in the same order.
	 */
	public static double[] getEigenSystem(double[][] Q, double[][] eigenVectors) {
		if (Q==null || Q.length<2) {
			Messages.debugMsg("Failed to compute eigen system: Input matrix argument not valid");
			return null;
		}
		int rows = Q.length;
		// work on a copy of the matrix
		double[][] tmpQ = clone(Q);

		// eigenVectors is reset to identity first, so each rotation accumulates into it from a
		// clean start.
		if (eigenVectors!=null && (eigenVectors.length!=rows || !setIdentity(eigenVectors))) {
			Messages.debugMsg("Failed to compute eigen system: axes size don't fit");
			return null;
		}
		double matrixNorm = norm(tmpQ);
		double S = diagonalSumOfSquares(tmpQ);
		// A matrix with all diagonal entries zero is refused.
		if (S == 0) {
			Messages.debugMsg("Failed to compute eigen system: Illegal input matrix argument");
			return null;
		}
		boolean converged=false;
		int index = 0;
		int[] pos = new int[2];
		double off = findMaxOffDiagonal(tmpQ,pos);
		// test for the absolute convergence
		while (!(converged = off/matrixNorm<1e-12) && index++ < 100) {
			try {
				rotateJacobi(tmpQ,pos,eigenVectors);
				off = findMaxOffDiagonal(tmpQ,pos);
			} catch (ArrayIndexOutOfBoundsException e) {
				Messages.debugMsg("Failed to compute eigen system: Illegal input matrix argument");
				return null;
			}
			// test for the internal errors of the algo
			if (Math.abs(norm(tmpQ)-matrixNorm)/matrixNorm > 1e-12 || diagonalSumOfSquares(tmpQ)<S) {
				Messages.debugMsg("Failed to compute eigen system: Internal error in Jacobi algorithm");
				return null;
			}
		}
		if (!converged) {Messages.debugMsg("Jacobi algorithm failed to compute eigen system (Check whether provided matrix is symetric and positive)");
				return null;
		}
		double[] eigenValues = new double[rows];
		for (int i=0;i<rows;i++) eigenValues[i] = tmpQ[i][i];
		return eigenValues;
	}

	// computing jacobi rotation between the two rows companents at p and q, recorded in status if set
	private static void rotateJacobi(double[][] Q, int[] pos, double[][] status) throws ArrayIndexOutOfBoundsException {
		int rows = Q.length;
		int p = pos[0];	int q = pos[1];
		// 0- copy the rows first, so that modif of the matrix doesn't affect the comp.
		double[] a_p = clone(Q[p]);
		double[] a_q = clone(Q[q]);

		// 1- compute the tan of the roation angle
		double tau = (a_q[q]-a_p[p]) / (a_p[q]*2);
		// Smaller root of t^2 + 2 tau t - 1 = 0, giving a rotation angle of at most 45 degrees. A
		// zero pivot would give NaN here, but the pivot is only chosen while nonzero.
		double t = (tau<0 ? -1 : 1)*Math.sqrt(tau*tau+1) - tau;
		// computing cossinus and sinus
		double cos = 1/ Math.sqrt( t*t+1);
		double sin = t*cos;

		for (int i=0;i<rows;i++) {
			// modif of the non diag values
			Q[i][p] = Q[p][i] = cos * a_p[i] - sin * a_q[i];
			Q[i][q] = Q[q][i] = cos * a_q[i] + sin * a_p[i];
		}
		// modif of the diag values
		Q[p][p] = a_p[p] - t * a_p[q];
		Q[q][q] = a_q[q] + t * a_q[p];

		// The pivot is set to exactly zero rather than left to rounding.
		Q[p][q] = Q[q][p]= 0;

		// recording the rotation
		if (status!=null) {
			// Row p is copied before being overwritten because row q is then computed from the old
			// row p.
			double[] tmp = clone(status[p]);
			comb(cos,tmp,-sin,status[q],status[p]);
			comb(sin,tmp,cos,status[q],status[q]);
		}
	}

	// finding pivot for the jacobi method
	private static double findMaxOffDiagonal(double[][] Q, int[] pivot) {
		// Scans only the upper triangle, which is enough for a symmetric matrix; ties keep the
		// first pivot found.
		double firstValue=0;
		for (int i=0;i<Q.length;i++)
			for (int j=i+1;j<Q[i].length;j++)
				if (Math.abs(Q[i][j]) > firstValue) {
					firstValue = Math.abs(Q[i][j]);
					pivot[0] = i;
					pivot[1] = j;
				}
		return firstValue;
	}

	// diagonal sum of squares
	private static double diagonalSumOfSquares(double[][] Q) {
		double result = 0;
		for (int i=0;i<Q.length;i++) result+=Q[i][i]*Q[i][i];
		return result;
	}

	/**********************************
	**	LENGTH COMPUTATIONS
	**********************************/

	/**	computes arc length of a 2D arc
	*	@param majorAxisLength -  arc true radius
	*	@param ratio - ratio of minor to major axis
	*	@param angleStart, angleStop - start and stop of the arc in RADs
	*	@param reconvert - if not set start and stop are considered as angles and are converted into parameters before the computation
	*	@return arc length
	*/
	public static double getArcLength(double majorAxisLength, double ratio, double angleStart, double angleStop, boolean reconvert) {
		// Integrand constant: sqrt(K2(cos 2t + 1) + 1) equals sqrt(cos^2 t + ratio^2 sin^2 t).
		double K2 = (ratio*ratio-1.0) / 2.0;
		// Special handling when start and stop are 0: assumes 2PI
		if (angleStart==0 && angleStop==0) angleStop=2*Math.PI;

		// circles
		if (ratio==1) return majorAxisLength * ( angleStop - angleStart);
		else {
			// user specified an angle instead of a parameter
			if (!reconvert) {
				angleStart = angleToArcParameter(angleStart, ratio);
				angleStop = angleToArcParameter(angleStop, ratio);
			}
			// The tolerance scales with the radius, so the relative precision is about 1e-9.
			return majorAxisLength * computeIntegral(K2,angleStart,angleStop,1e-9*majorAxisLength);
		}
	}


	// function to integrate for computing arc lengths
	private static double arcLengthIntegrand(double angle, double K2) {	return Math.sqrt(K2*(Math.cos(2*angle)+1)+1);	}

	// Romberg integration of the arc length integrand between a and b
	public static double computeIntegral(double K2, double a, double b, double tol) {
		 int n = 1, MAX=20;
		 int p4;
		 double  h, sum;
		 double result = 0;
		 double[] R1 = new double[MAX], R2 = new double[MAX];
		 double[] Rp = R1, Rc = R2, swap;

		// An empty interval returns 0 at once; reversed intervals give negative lengths.
		if (Math.abs(b-a)< 1e-12) return 0 ;

		h = b - a;
		Rp[0] = 0.5 * h * (arcLengthIntegrand(a, K2) + arcLengthIntegrand(b, K2));

		for(int i = 1;i<MAX; ++i) {
			sum=0;
			// Midpoints of the current panels; with the prior trapezoid value these give the
			// trapezoid with half the step.
			for(int p =1; p <= n; ++p) sum += arcLengthIntegrand(a+(p-0.5)*h, K2);

			Rc[0] = 0.5*(Rp[0] + h*sum);

			p4 = 1;
			for(int j = 1; j <= i;  ++j) {
				p4 *= 4;
				// Richardson step: R(i,j) = (4^j R(i,j-1) - R(i-1,j-1)) / (4^j - 1).
				Rc[j] = (p4*Rc[j-1] - Rp[j-1])/(p4-1);
			}

			// Convergence is checked from the third level on, comparing the two most accurate
			// estimates.
			if(i > 1 && (Math.abs(Rc[i]-Rc[i-1])) < tol) {
				result = Rc[i];
				break;
			}

			n *= 2;
			h *= 0.5;
			swap = Rp;
			Rp = Rc;
			Rc = swap;
		}
		// After 19 refinements without meeting tol the result stays 0, so a 0 can mean either an
		// empty arc or no convergence.
		return result;  // 0 if it did not converge
	}


	/**	computes arc area of a 2D arc
	*	@param majorAxisLength -  arc true radius
	*	@param ratio - ratio of minor to major axis
	*	@param substractSin - if set the triangle area is substracted
	*	@param angleStart, angleStop - start and stop of the arc in RADs
	* 	@param circular - if set it consider the whole arc as a circle. This optimization speeds up the computation alot to close form
	*	@return arc area
	*/

	public static double getArcArea(double majorAxisLength, double ratio, boolean substractSin, double angleStart, double angleStop, boolean circular) {
		double area = 0;
		double tmpStop=0;
		double tmpStart=0;
		double tmpRatio=0;

		 // A reversed range gives 0 rather than a negative area.
		 if (angleStart > angleStop ) return 0;
		// Special handling when start and stop are 0: assumes 2PI
		if (angleStart==0 && angleStop==0) angleStop=2*Math.PI;

		// circles
		if (ratio==1) circular =true;

		if (circular) {
			area = angleStop - angleStart;
			// For a circle the segment area is (theta - sin theta) r^2 / 2, matching the scale at
			// the end with ratio 1.
			if (substractSin) area -= Math.sin(area);
		}
		else {
			tmpStart = Math.tan(angleStart);
			tmpStop  = Math.tan(angleStop);
			// tan of the difference of the two angles on the stretched ellipse; for spans above pi
			// the atan loses whole half turns, added back below.
			tmpRatio = ratio*(tmpStop-tmpStart)/(ratio*ratio+tmpStart*tmpStop);
			area =  Math.atan(tmpRatio);
			while (angleStop-angleStart>Math.PI) {
				angleStart+=Math.PI;
				area+=Math.PI;
			}
			// The subtracted term is sin(atan x) = x / sqrt(1+x^2), the triangle part.
			if (substractSin) area -= tmpRatio / Math.sqrt(1+tmpRatio*tmpRatio) ;
		}
		// Example: a full circle of radius 2 with ratio 1 gives 2 pi * 4 * 0.5 = 4 pi.
		return area * majorAxisLength*majorAxisLength*ratio*0.5;
	}


	/*************************************************
	**	SOLVING LINEAR SYSTMS.
	**************************************************/


	// finds the largest element in rows >= startFrom and columns [startFrom, lastColumn);
	// only column startFrom is scanned unless bRowPivoting is set.
	// Returns the row and column of that element, or null on invalid arguments
	static private int[] findPivotInRange(double[][] U, int lastColumn, int startFrom, boolean bRowPivoting, int[] pivot) {
		// Returns null if startFrom is past the last row or the column range.
		if (U==null || startFrom>=U.length || startFrom>=lastColumn) return null;
		if (pivot==null) pivot = new int[2];
		int rows = U.length;
		double firstValue=0;

		for (int i=startFrom;i<rows;i++)
			for (int j=startFrom;j<lastColumn && (bRowPivoting ||j==startFrom) ;j++)
				if (Math.abs(U[i][j]) > firstValue) {
					firstValue = Math.abs(U[i][j]);
					pivot[0] = i;
					pivot[1] = j;
				}
		return pivot;
	}
	// swaps pivot rows to the diagonal line position. Also swaps columns ot unused positions
	static private void swapPivot(double[][] U, int col,  int[] pivot) {
		// Invalid arguments make this a silent no-op.
		if (U==null || U.length==0 || col >= U.length || col >= U[0].length
			|| pivot==null || pivot.length!=2 || pivot[0] >= U.length || pivot[1] >= U[0].length)
			return;
		int rows = U.length;
		int cols = U[0].length;
		double tmp;
		// swapping lines
		if (col!=pivot[0])
			for (int j=0;j<cols;j++) {
				tmp= U[col][j]; U[col][j] = U[pivot[0]][j]; U[pivot[0]][j] = tmp;
			}
		// swap columns
		if (col!=pivot[1])
			for (int i=0;i<rows;i++) {
				tmp= U[i][col]; U[i][col] = U[i][pivot[1]]; U[i][pivot[1]] = tmp;
			}
	}
	//  Gauss Jordan elimination of the first lastColumn columns, the remaining columns are reduced along.
	//  When permutations is set, full pivoting is done and column swaps are recorded in it.
	// Returns index of the last reduced row, else -1
	static private int gaussJordanEliminate(double[][] U, int lastColumn, int[] permutations) {
		if (U==null || U.length==0 || lastColumn > U[0].length) return -1;

		int rows = U.length;
		int cols = U[0].length;
		int col = 0;

		// pivot contains max element row an dcolumn indices
		int[] pivot = new int[2];

		double factor;
		for ( ;col<rows && col < lastColumn;col++) {
			// find the pivot element
			pivot = findPivotInRange(U,lastColumn,col,permutations != null,pivot);
			// Stops at the first pivot below 1e-12; rows from col on are left unreduced, and the
			// return value reports how many succeeded.
			if (pivot==null || Math.abs(U[pivot[0]][pivot[1]])<1e-12) break;
			// swap pivot rows with current rows and also the permutaions.
			swapPivot(U,col,pivot);
			if (permutations != null) {
				int tmp = permutations[col];
				permutations[col] = permutations[pivot[1]];
				permutations[pivot[1]] = tmp;
			}

			// reduce current line
			factor= 1 / U[col][col];
			// The pivot is set to 1 exactly instead of by multiplication, to avoid rounding.
			U[col][col] = 1;
			if (factor!=1)
				for (int k=1+col; k < cols; k++) U[col][k]*=factor;
			// correct and clear pivot columns from ahead
			for (int i=col+1; i < rows; i++) {
				factor = U[i][col];
				if (factor != 0) {
					// The entry below the pivot is set to 0 directly; the inner loop starts past
					// col.
					U[i][col] = 0; // out of reduction range anyway
					for (int k=1+col; k < cols; k++)	U[i][k] -= U[col][k] * factor;
				}
			}
		}
		int reduced = col;
		// backward elimination: scan rows from bottom to top and reduce to the right.
		for (;col > 0 ;) {
			col--;
			for (int i=col;i>0;) {
				i--;
				if (Math.abs(U[i][col])>1e-12) {
					factor= U[i][col];
					for (int k=lastColumn; k < cols; k++) U[i][k] -= factor * U[col][k];
				}
				U[i][col]= 0;
			}
		}
		// Returns the index of the last good pivot; -1 means no column could be reduced.
		return reduced-1;
	}


	//************************
	//	Invert Matrix
	//***********************
	/**
	*	Inverse matrix with gaussian pivoting
	*   @param matrix - original matrix
	*   @param inverse - inverse matrix to fill
	*	@return true if succeful or false if matrix is not invertible, or of size mismatch occors
	*/
	public static boolean invertMatrix(double[][] matrix, double[][] inverse) {
		int size;
		if (matrix==null || inverse==null || (size=matrix.length)==0 || size != inverse.length) return false;
		// verifying size
		for (int row=0;row<size;row++) if (size!=matrix[row].length || size!=inverse[row].length) return false;
		// assembling the  matrix with identity
		double[][] prod = new double[size][2*size];
		for (int row=0;row<size;row++) {
			for (int col=0;col<size;col++) {
				prod[row][col] = matrix[row][col];
				prod[row][col+size] = 0.0;
			}
			prod[row][size+row] = 1.0;
		}
		// matrix should be squre and not singular
		if (gaussJordanEliminate(prod,size,null)!=size-1) return false;
		// copy the inverse
		for (int row=0;row<size;row++) {
			for (int col=0;col<size;col++) {
			 	inverse[row][col] = prod[row][col+size];
			}
		}
		return true;
	}

/////////////////////////////////////////////////////////////
//	solving a Linear Systems using Gauss Jordan pivoting
/////////////////////////////////////////////////////////////
	/**
	* Solve the linear system of eqautions:  u * v = w using a modified Gauss Jordan pivoting scheme .
	* Having done we get such a system: Diag[u] * v = w
	* - u and w are input uncahnged and v is the solution returned.
	*/

	public static boolean solveLinearSystem(double[][] u, double[] w, double[] v) {
		int rows;
		int cols;
		int ps;
		if (u==null || w==null || v==null || (rows=u.length)==0 || (cols=u[0].length)==0 ||
			w.length != rows || v.length!=cols) return false;

		// Rows reduced to zero are accepted if their right-hand side is below 1e-6 of the largest
		// |w|; with w all zero the bound is 0.
		double zeroEps=0;

		double[][] prod = new double[rows][cols+1];
		for (int row=0;row<rows;row++) {
			for (int col=0;col<cols;col++)	prod[row][col] = u[row][col];
			prod[row][cols] = w[row];
			if (Math.abs(w[row]) *1e-6 > zeroEps) zeroEps= Math.abs(w[row]) *1e-6;
		}

		// keeps track of pivoted valuesso that we don't permutate where we already are
		int[] pivots = new int[cols];
		// Starts as the identity; column swaps during full pivoting are recorded so each solution
		// entry goes back to its unknown.
		for (int i=0;i<cols;i++) pivots[i] = i;

		// destination vector
		for (int i=0;i<v.length;i++) v[i]=0;

		// solving using gaussian elemination
		ps = gaussJordanEliminate(prod,cols,pivots);

		// After the reduction only pivot rows hold values, each equal to its unknown.
		for (int i=0;i<=ps;i++) v[pivots[i]] = prod[i][cols];
		//	test for no solutions;
		for (int i=ps+1;i<rows;i++) {
			 if (Math.abs(prod[i][cols]) > zeroEps) return false;
		}
		return true;
	}

/*******************************************
**		HELPER ONES
*******************************************/

	/**
	* sets an OBB to the unionof the given Vector of OBBs.
	* @param obbsVector Vector of PAN_CtlOrientedRanges to compute the union of
	* @param obb OBB as a union
	* @return false if something fails
	*/
	public static boolean obbsUnion(Vector obbsVector, PAN_CtlOrientedRange obb) {
		// only 1
		if (obbsVector.size()==1) {
			// A single box is copied as is, even if cleared; with an empty vector all boxes go to
			// pointsOBB, which clears obb and returns false.
			obb.setRange((PAN_CtlOrientedRange)obbsVector.elementAt(0));
			return true;
		}
		PAN_CtlOrientedRange cur;
		Vector points = new Vector();
		for (int i=0;i<obbsVector.size();i++) {
			cur= (PAN_CtlOrientedRange)obbsVector.elementAt(i);
			if (!cur.isCleared()) {
				// get teh corners
				for (int j=0;j<8;j++)
					points.addElement(cur.getCorner(j,null));
			}
		}
		return pointsOBB(points,obb);
	}

	/**
	* sets an OBB to cover all points in vector.
	* @param points Vector of PAN_CtlPoints to compute the obb of
	* @param obb OBB to be set
	* @return false if something fails
	*/
	public static boolean pointsOBB(Vector points, PAN_CtlOrientedRange obb) {
		// No points clears obb and gives false.
		if (points.size()==0) {
			obb.clear();
			return false;
		}
		PAN_CtlPoint pos;
		PAN_CtlRange range= null;
		// mean value and ccov matris at 0,1,2
		PAN_CtlPoint mean = new PAN_CtlPoint(0.0,0.0,0.0);
		PAN_CtlPoint[] Q = new PAN_CtlPoint[] {new PAN_CtlPoint(0.0,0.0,0.0), new PAN_CtlPoint(0.0,0.0,0.0), new PAN_CtlPoint(0.0,0.0,0.0)};
		for (int i=0;i<points.size();i++) {
			pos = (PAN_CtlPoint) points.elementAt(i);
			// Sums coordinates for the mean, and the upper triangle of sum(p p^T) for the
			// covariance.
			mean.add(pos,1.0);
			if (range==null) range = new PAN_CtlRange(pos,pos);
			else range.add(pos);
			Q[0].x +=pos.x*pos.x;
			Q[0].y +=pos.y*pos.x;
			Q[0].z +=pos.z*pos.x;
			Q[1].y +=pos.y*pos.y;
			Q[1].z +=pos.z*pos.y;
			Q[2].z +=pos.z*pos.z;
		}

		double rdiv = 1.0/points.size();
		mean.scale(rdiv);
		Q[0].x *=rdiv;	Q[0].y *=rdiv;	Q[0].z *=rdiv;
		Q[1].y *=rdiv;	Q[1].z *=rdiv;	Q[2].z *=rdiv;
		// substracting
		Q[0].x -=mean.x*mean.x;		Q[0].y -=mean.y*mean.x;		Q[0].z -=mean.z*mean.x;
		Q[1].y -=mean.y*mean.y;		Q[1].z -=mean.z*mean.y;		Q[2].z -=mean.z*mean.z;
		// filling the rest
		Q[1].x = Q[0].y; Q[2].x = Q[0].z; Q[2].y = Q[1].z;

		double[][] qm = new double[3][3];
		for (int i=0;i<3;i++) {	qm[i][0] = Q[i].x;	qm[i][1] = Q[i].y; qm[i][2] = Q[i].z; }

		// The covariance is passed as input and as eigenvector output; getEigenSystem works on a
		// copy, so overwriting qm does not disturb it.
		if (getEigenSystem(qm,qm)==null) return false;
		// retrieveing eigen vectors
		for (int i=0;i<3;i++) { Q[i].x = qm[i][0];	Q[i].y = qm[i][1]; Q[i].z = qm[i][2]; }

		// computing smallest OBB using eigen vectors
		PAN_CtlRange compRange = null;
		PAN_CtlPoint comp = new PAN_CtlPoint();
		PAN_CtlPoint comp2 = new PAN_CtlPoint();
		for (int i=0;i<points.size();i++) {
			comp2.setPoint((PAN_CtlPoint)points.elementAt(i));
			comp2.add(mean,-1.0);
			// zero mean, expreesing in basis of eigenvectors
			comp.setPoint(comp2.dot(Q[0]),comp2.dot(Q[1]),comp2.dot(Q[2]));
			if (compRange==null) compRange = new PAN_CtlRange(comp,comp);
			else compRange.add(comp);
		}
		pos = new PAN_CtlPoint(compRange.width()/2,compRange.height()/2,compRange.depth()/2);

		comp =new PAN_CtlPoint(mean);
		// Starting at the mean, steps back by |min| along each axis, then forward by half the
		// extent; this reaches the box centre only when the minimum is negative or zero on each
		// axis.
		comp.add(Q[0],-Math.abs(compRange.min.x)); 	comp.add(Q[1],-Math.abs(compRange.min.y)); 	comp.add(Q[2],-Math.abs(compRange.min.z));
		comp.add(Q[0], pos.x);	comp.add(Q[1], pos.y);	comp.add(Q[2], pos.z);

		PAN_CtlOrientedRange cOBB = new PAN_CtlOrientedRange(comp, Q[0],Q[1],Q[2],pos);

		// choose the small one
		obb.setRange((cOBB.getVolume() <= range.getVolume()?cOBB: new PAN_CtlOrientedRange(range)));
		return true;
	}

	/**
		Transforms a 2Darc by a given transform. Given transform should preserve shapes, ortherwise,
		do not use this function.
		@param transfo - transform. Should preserve shapes
		@param arcToTransform - arc to transform
		@return transformed arc.
	*/
	public static Pan2DArc transformArc(Transform transfo, Pan2DArc arcToTransform) {
		// Get the definition points for a previous given arc
		// arXR and arYR are the arcXRadius and arcYRadius respectively.
		PAN_CtlPoint arXR = arcToTransform.getMajorAxis().normalize().scale(arcToTransform.getRadius());
		PAN_CtlPoint arYR = arcToTransform.getMinorAxis().normalize().scale(arcToTransform.getRadius() * arcToTransform.getRatio());
		PAN_CtlPoint center = arcToTransform.getCenter();

		// not used
		new PAN_CtlPoint(center);
		arXR.translate(center);
		arYR.translate(center);

		// Transform the traslation and the two axes
		// The traslation is left after the rotation and scaling.
		PAN_CtlPoint centerT = transfo.transform(center, center);
		arXR = transfo.transform(arXR, arXR);
		arYR = transfo.transform(arYR, arYR);
		arXR.offset(centerT);
		arYR.offset(centerT);

		// get the new orientation
		arcToTransform.setRadius(arXR.norm());
		arXR.normalize();
		arYR.normalize();
		// transform start, and stop points
		if (!arcToTransform.isClosed()) {
			PAN_CtlPoint cp= arcToTransform.getStartPoint();
			PAN_CtlPoint ep= arcToTransform.getEndPoint();
			transfo.transform(cp,cp);
			transfo.transform(ep,ep);
		}
		return arcToTransform;
	}

	//		FIND WHERE ARC AND A GIVENPOINT INTERSECT
	//
	// find the intersection of arc and point
	// Shared Work Space of size 2
	// boundaryOnly - if set then result must lie on the boundary description of the arc, rather than the inside filled area

	static public boolean guessIntersection(Pan2DArc arc, PAN_CtlPoint position, double selectionDistance, PAN_CtlPoint intersectionResult, boolean boundaryOnly, PointWorkSpace workSpace) {
		intersectionResult.setPoint(position);
		intersectionResult.offset(arc.getCenter());
		double modulus = intersectionResult.norm();
		// circles
		if (Math.abs(arc.getRatio()-1)<=0.0010) {
			if (boundaryOnly) {
				// closed stuff
				if ((modulus)<=arc.getRadius())	intersectionResult.setPoint(position);
				else {
					// backk on the arc
					intersectionResult.scale(arc.getRadius()/modulus);
					intersectionResult.translate(arc.getCenter());
				}
			} else {
				// inside only
				if (modulus <0.0010) {
					if (selectionDistance < arc.getRadius())	return false;
					else {
						intersectionResult.setPoint(arc.getMajorAxis());
						intersectionResult.scale(arc.getRadius());
						intersectionResult.translate(arc.getCenter());
					}
				} else {
					// project back on the arc
					intersectionResult.scale(arc.getRadius()/modulus);
					intersectionResult.translate(arc.getCenter());
				}
			}
		} else {	// ellipses
			if (boundaryOnly) {
				// Inside the minor radius the position is kept; further out it is moved onto the
				// ellipse along the ray direction.
				if (modulus<arc.getRadius()*arc.getRatio()) intersectionResult.setPoint(position);
				else {
					double cs = intersectionResult.dot(arc.getMajorAxis())/modulus;
					double sn = intersectionResult.dot(arc.getMinorAxis())/modulus;
					// get the cos par and the sin par of the otherGo to trignometric circle
					double trX=arcAngleToCosParamTrigo(arc.getRatio(),cs,sn);
					double trY=arcAngleToSinParamTrigo(arc.getRatio(),cs,sn);
					// get trX* arX coordinates in arc CS
					PAN_CtlPoint tmpX = workSpace.getPoint(0,arc.getMajorAxis());
					tmpX.scale(trX*arc.getRadius());
					// get trY* arY coordinates in arc CS
					PAN_CtlPoint tmpY = workSpace.getPoint(1,arc.getMinorAxis());
					tmpY.scale(trY*arc.getRadius()*arc.getRatio());
					// translate in world CS
					intersectionResult.setPoint(arc.getCenter());
					intersectionResult.translate(tmpX);
					intersectionResult.translate(tmpY);

					// test whether the closest pint to (x,y) does not belong to the circle. - set it to (x,y)
					PAN_CtlPoint tmp = workSpace.getPoint(0,intersectionResult);
					tmp.offset(position);
					PAN_CtlPoint tmp2 = workSpace.getPoint(1,intersectionResult);
					tmp2.offset(arc.getCenter());
					if (tmp.dot(tmp2)>0) intersectionResult.setPoint(position);
				}
			} else {
				// inside only
				if (modulus<0.0010) {
					if (selectionDistance < arc.getRadius()*arc.getRatio())	return false;
					else {
						intersectionResult.setPoint(arc.getMajorAxis());
						// The major axis crossed with -z gives a minor-axis direction.
						intersectionResult.cross(workSpace.getPoint(0,0.0,0.0,-1.0));
						intersectionResult.scale(arc.getRadius()*arc.getRatio());
						intersectionResult.translate(arc.getCenter());
					}
				} else {
					// continue as defined
					double cs = intersectionResult.dot(arc.getMajorAxis())/modulus;
					double sn = intersectionResult.dot(arc.getMinorAxis())/modulus;
					// get the cos par and the sin par on the trigonometric circle
					double trX=arcAngleToCosParamTrigo(arc.getRatio(),cs,sn);
					double trY=arcAngleToSinParamTrigo(arc.getRatio(),cs,sn);
					// get trX* arX coordinates in arc CS
					PAN_CtlPoint tmpX = workSpace.getPoint(0,arc.getMajorAxis());
					tmpX.scale(trX*arc.getRadius());
					// get trY* arY coordinates in arc CS
					PAN_CtlPoint tmpY = workSpace.getPoint(1,arc.getMinorAxis());
					tmpY.scale(trY*arc.getRadius()*arc.getRatio());
					// translate in world CS
					intersectionResult.setPoint(arc.getCenter());
					intersectionResult.translate(tmpX);
					intersectionResult.translate(tmpY);
				}
			}
		}
		return true;
	}

	// gets the cosin parameter equivalenet of ellipsoidal cossinus parameter
	public static double arcAngleToSinParamTrigo(double arRt, double cos, double sin) {
		cos*=arRt;
		// Scales the direction by the ratio and renormalizes, giving sin and cos of the ellipse
		// parameter for that direction.
		return sin * Math.sqrt(1 / (sin*sin + cos*cos));
	}

	public static double arcAngleToCosParamTrigo(double arRt, double cos, double sin) {
		cos*=arRt;
		return cos * Math.sqrt(1 / (sin*sin + cos*cos));
	}

	// tests whether the arc contains the given coordinates
	public static boolean arcContains(Pan2DArc arc, PAN_CtlPoint coordinates, PointWorkSpace workSpace) {
		PAN_CtlPoint arcYRadius = arc.getMinorAxis();
		PAN_CtlPoint arcXRadius = arc.getMajorAxis();
		PAN_CtlPoint v = workSpace.getPoint(0, coordinates);
		PAN_CtlPoint w = workSpace.getPoint(1, coordinates);

		v.offset(arc.getCenter());
		// projecting position in the arc coordinates
		double major = arcXRadius.dot(v);
		double minor = arcYRadius.dot(v);
		double invRadius2 = 1.0 / (arc.getRadius()*arc.getRadius());
		// Implicit ellipse test: x^2/r^2 + y^2/(ratio r)^2 - 1, negative inside, 0 on the ellipse,
		// positive outside. The axes are used as unit vectors.
		double originalTest = major*major*invRadius2 + minor*minor/(arc.getRatio()*arc.getRatio())*invRadius2 - 1.0;
		// just to optimize that, if we click far away enough we don't want to compute other stuff.
		if (originalTest > 0.1) return false;

		if (arc.isClosed())	{
			// Closed arcs: filled ones match anywhere inside, unfilled ones only within 0.1 of the
			// outline.
			if (arc.getFillMode()!=0) return true;
			else {
				if (Math.abs(originalTest)<0.1) return true;
				else return false;
			}
		}

		// early rejection of points away from the boundary
		if (arc.getFillMode()==0) {
			// An unfilled arc needs the point near the outline.
			if (Math.abs(originalTest)>0.1) return false;
		}

		PAN_CtlPoint startPosition = arc.getStartPoint();
		PAN_CtlPoint stopPosition = arc.getEndPoint();
		// compute on which side the stop point lies
		v.setPoint(startPosition); v.offset(arc.getCenter());
		w.setPoint(stopPosition); w.offset(arc.getCenter());
		// Sign of the 2D cross product: positive when stop lies counter-clockwise from start
		// within half a turn.
		if (det(v,w)>0) {
			if (arc.getFillMode()==1) {
				// test against the line from stop to start
				v.setPoint(startPosition); v.offset(stopPosition);
				w.setPoint(coordinates); w.offset(stopPosition);
				double testValue = det(v,w);

				v.setPoint(stopPosition); v.offset(startPosition);
				// Fill mode 1 keeps points on or left of the chord from stop to start, with a
				// tolerance of 0.001 of its squared length.
				if (testValue>=0 || Math.abs(testValue)<0.001 * v.dot(v)) return true;
				else return false;
			} else {
				// the position must lie between start and stop
				v.setPoint(startPosition); v.offset(arc.getCenter());
				w.setPoint(coordinates); w.offset(arc.getCenter());
				double testValue1 = det(v,w);

				v.setPoint(stopPosition); v.offset(arc.getCenter());
				double testValue2 =det(w,v);
				w.setPoint(startPosition); w.offset(arc.getCenter());
				// The point must be counter-clockwise from start and clockwise from stop, each
				// with a small tolerance scaled by the radius squared.
				if (!(testValue1>=0 || Math.abs(testValue1)<0.001 * w.dot(w) ) || !(testValue2>=0 || Math.abs(testValue2)<0.001 * v.dot(v)) ) return false;
				if (arc.getFillMode()==2) return true;
				else return true;
			}
		} else {
			if (arc.getFillMode()==1) {
				v.setPoint(stopPosition); v.offset(startPosition);
				w.setPoint(coordinates); w.offset(startPosition);
				double testValue = det(v,w);
				if (testValue<=0 || Math.abs(testValue)<0.001 * v.dot(v)) return true;
				else return false;
			} else {
				// the position must not lie between stop and start
				v.setPoint(stopPosition); v.offset(arc.getCenter());
				w.setPoint(coordinates); w.offset(arc.getCenter());
				double testValue1 = det(v,w);
				v.setPoint(startPosition); v.offset(arc.getCenter());
				double testValue2 = det(w,v);

				w.setPoint(stopPosition); w.offset(arc.getCenter());
				// Spans over half a turn: the point only needs to avoid the wedge lying between
				// stop and start.
				if (testValue1<=0 || testValue2<=0 || Math.abs(testValue1)<0.001 * w.dot(w) || Math.abs(testValue2)< 0.001 * v.dot(v)) {
					if (arc.getFillMode()==2) return true;
					else return true;
				}
			}
		}
		return false;
	}

	// determinent of two vectors
	public static double det(PAN_CtlPoint v, PAN_CtlPoint w) { return v.x*w.y-v.y*w.x; }

		// get the middle point of an arc
	public static PAN_CtlPoint getArcMidPoint(PAN_CtlPoint start, PAN_CtlPoint center, PAN_CtlPoint stop, PAN_CtlPoint major, PAN_CtlPoint normal) {
		PAN_CtlPoint majorAxis = new PAN_CtlPoint(major).normalize();

		PAN_CtlPoint startPoint = new PAN_CtlPoint(start).offset(center).normalize();
		PAN_CtlPoint stopPoint = new PAN_CtlPoint(stop).offset(center).normalize();

		double startAngle = getAngle(startPoint, majorAxis);
		// A point on the negative side of normal gets the reflex angle, giving a range of [0,
		// 2pi).
		if (startPoint.dot(normal)<0) startAngle = 2 * Math.PI - startAngle;

		double stopAngle = getAngle(stopPoint, majorAxis);
		if (stopPoint.dot(normal)<0) stopAngle = 2 * Math.PI - stopAngle;

		// Equal start and stop are read as a full turn.
		if (Math.abs(stopAngle-startAngle)<1e-12) stopAngle+= 2 * Math.PI;

		// The normal is passed as the minor axis, with 5 degree steps; the middle of the generated
		// points is returned.
		Enumeration points = getArcPoints(center, major, normal, startAngle, stopAngle, Math.PI/36);
		Vector val = new Vector();
        while (points.hasMoreElements()) {
                val.addElement(new PAN_CtlPoint((PAN_CtlPoint)points.nextElement()));
        }
		return (PAN_CtlPoint) val.elementAt(val.size()/2);

	}

	public static PAN_CtlPoint getArcMidPoint(Pan2DArc arc, PAN_CtlPoint result, PointWorkSpace workSpace) {
		PAN_CtlPoint startPoint = arc.getStartPoint();
		PAN_CtlPoint stopPoint = arc.getEndPoint();

		if (startPoint==null || stopPoint==null) return null;

		double startParam = getPointParam(arc, arc.getStartPoint());
		double stopParam = getPointParam(arc, arc.getEndPoint());

		// Wraps stop past start so the arc runs counter-clockwise through the parameter.
		if (startParam > stopParam) stopParam +=  2 * Math.PI;
		double val = getArcLength(arc.getRadius(), arc.getRatio(), startParam, stopParam, true)/2;

		// Half the arc length is searched to 1/500 of itself.
		double TOL = val/500;

		double smid = startParam;
		double emid = stopParam;
		double mparam;

		double v1 = 0, v2 = 2*val, vm;

		// use start point
		if (Math.abs(val - v1)<TOL) return evalArc(arc, smid, result, workSpace);
		// use the middle parameter
		if (Math.abs(v2 - v1)<TOL) return evalArc(arc, (smid+emid)/2, result, workSpace);

		// general method to find: interpolate the parameter until the length fits
		boolean refined;
		int cut = 0;
		do {
			refined = false;
			// Regula falsi: the new parameter interpolates linearly on length between the bracket
			// ends.
			mparam = smid + (emid-smid) * ((val-v1)/(v2-v1));
			vm =  getArcLength(arc.getRadius(), arc.getRatio(), startParam, mparam , true);

			// too big
			if ((vm-val)>TOL) {
				emid = mparam;
				v2 = vm;
				refined = true;
			}

			// too small
			if ((val-vm)>TOL) {
       			smid = mparam;
				v1 = vm;
				refined = true;
			}
		} while (refined && cut++<1000);
		return evalArc(arc, mparam, result, workSpace);
	}

	public static PAN_CtlPoint evalArc(Pan2DArc arc, double param, PAN_CtlPoint result, PointWorkSpace workSpace) {
		PAN_CtlPoint arXR = arc.getMajorAxis();
		PAN_CtlPoint arYR = arc.getMinorAxis();

		double t0 = Math.cos(param);
		double t1 = Math.sin(param);

		result.setPoint(arc.getCenter());
		PAN_CtlPoint tmp;
		// Without a work space a new point is made for each call.
		if (workSpace!=null) tmp = workSpace.getPoint(0, arXR);
		else tmp = new PAN_CtlPoint(arXR);

		tmp.scale(arc.getRadius());
		tmp.scale(t0);
		result.translate(tmp);

		// tmp is reused for the minor term after the major term has been added.
		tmp.setPoint(arYR);
		tmp.scale(arc.getRadius()*arc.getRatio());
		tmp.scale(t1);
		result.translate(tmp);
		return result;
	}

	public static double getPointParam(Pan2DArc arc, PAN_CtlPoint position) {
		PAN_CtlPoint majorAxis = new PAN_CtlPoint(arc.getMajorAxis()).normalize();
		double angle;
		PAN_CtlPoint arcCenter = arc.getCenter();

		PAN_CtlPoint arcP = new PAN_CtlPoint(position);
		arcP.offset(arcCenter);
		// Divided by the radius only, so for ellipses the acos gives an angle from the major-axis
		// projection.
		double val = arcP.dot(majorAxis)/arc.getRadius();
    	angle = Math.acos((val >1)?1:(val<-1)?-1:val);
		PAN_CtlPoint minorAxis = new PAN_CtlPoint(arc.getMinorAxis()).normalize();
		// Points on the negative minor side get the reflex value, giving [0, 2pi).
		if (arcP.dot(minorAxis)<0) angle = 2* Math.PI-angle;
		return angle;
	}

	public static PAN_CtlRange getArcBounds(PAN_CtlPoint center, PAN_CtlPoint arXR, double ratio,
		PAN_CtlPoint start, PAN_CtlPoint stop, int extendToCenter, PAN_CtlRange range, PointWorkSpace workSpace) {
		// Slots 0 to 9 of the work space are used below; the ellipse extremes in slots 3 to 8 are
		// reset to zero each call.
		workSpace.ensureCapacity(10);
		// working copy of the major axis
		PAN_CtlPoint majorAxis = workSpace.getPoint(0, arXR);
		double tmpVal;

		// normal bounds
		boolean tilted = false;

		PAN_CtlPoint lpStart= workSpace.getPoint(1, start);
		lpStart.offset(center);
		PAN_CtlPoint lpStop = workSpace.getPoint(2, stop);
		lpStop.offset(center);

		int quadrantStart;
		int quadrantStop;

		PAN_CtlPoint minXFull = workSpace.getPoint(3, 0.0, 0.0);
		PAN_CtlPoint maxXFull = workSpace.getPoint(4, 0.0, 0.0);

		// extreme points of the tilted ellipse, relative to the center
		PAN_CtlPoint maxXYFull = workSpace.getPoint(5, 0.0, 0.0);
		PAN_CtlPoint minYXFull = workSpace.getPoint(6, 0.0, 0.0);
		PAN_CtlPoint maxYXFull = workSpace.getPoint(7, 0.0, 0.0);
		PAN_CtlPoint minXYFull = workSpace.getPoint(8, 0.0, 0.0);

		// normalizing size of moment
		double major = Math.sqrt(majorAxis.x*majorAxis.x+majorAxis.y*majorAxis.y);
		double minor = (ratio*major);

		// where is the rotated axis vs the trivial one
		PAN_CtlPoint rotatedAxis = workSpace.getPoint(9, majorAxis.x/major, majorAxis.y/major);
		// A major axis along y is reduced to the axis-aligned case by swapping the axes and
		// inverting the ratio.
		if (Math.abs(rotatedAxis.x)<1e-7) {
			// vertical major axis: swap the axes
			majorAxis.x = minor;majorAxis.y = 0;
			ratio = 1/ratio;
			tmpVal = major; major = minor; minor = tmpVal;
		} else if (Math.abs(rotatedAxis.y)<1e-7) {
			majorAxis.x = major;majorAxis.y = 0;
		} else {
			// tilted!
			tilted = true;
			// bring the major axis into the first quadrant
			if (rotatedAxis.x<0) {
				if (rotatedAxis.y<0) {
					majorAxis.x = -majorAxis.x;
					majorAxis.y = -majorAxis.y;
				} else {
					tmpVal = majorAxis.x * ratio;
					majorAxis.x = majorAxis.y * ratio;
					majorAxis.y = -tmpVal;
					ratio = 1.0 / ratio;
				}
			} else if (rotatedAxis.y<0) {
				tmpVal = majorAxis.x * ratio;
				majorAxis.x = -majorAxis.y * ratio;
				majorAxis.y = tmpVal;
				ratio = 1.0 / ratio;
			}
		}
		if (tilted) {
			double xbis = (ratio*ratio);
			double tmpX2 = majorAxis.x*majorAxis.x;
			double tmpY2 = majorAxis.y*majorAxis.y;
			// Half extents of a rotated ellipse: sqrt(a_x^2 + b_x^2) along x, sqrt(a_y^2 + b_y^2)
			// along y, with b the minor axis.
			double halfWidth = Math.sqrt(tmpY2 * xbis + tmpX2);
			double halfHeight = Math.sqrt(tmpX2 * xbis + tmpY2);
			double intersect = Math.abs(majorAxis.y * majorAxis.x * (1-xbis));

			maxXYFull.x = halfWidth;
			minXYFull.x = -halfWidth;
			maxYXFull.y = halfHeight;
			minYXFull.y = -halfHeight;

			minXFull.x = center.x + minXYFull.x;
			minXFull.y = center.y + minYXFull.y;
			maxXFull.x = center.x + maxXYFull.x;
			maxXFull.y = center.y + maxYXFull.y;

			// Which corner the extreme points sit in depends on whether the current major axis is
			// still the longer one after the swap.
			if (ratio>1) {
				minXYFull.y = intersect/halfWidth;
				maxXYFull.y = -minXYFull.y;
				minYXFull.x = intersect/halfHeight;
				maxYXFull.x = -minYXFull.x;

				// Quadrants here are the arcs between the four extreme points, not the signs of x
				// and y.
				quadrantStart = lpStart.x >= minYXFull.x && lpStart.y <= maxXYFull.y ? 4 :
							lpStart.x <= maxYXFull.x && lpStart.y >= minXYFull.y ? 2 :
							(majorAxis.x*lpStart.x+majorAxis.y*lpStart.y>=0?1:3);
				quadrantStop = lpStop.x >= minYXFull.x && lpStop.y <= maxXYFull.y ? 4 :
							lpStop.x <= maxYXFull.x && lpStop.y >= minXYFull.y ? 2 :
							(majorAxis.x*lpStop.x+majorAxis.y*lpStop.y>=0?1:3);
			} else {
				maxXYFull.y = intersect/halfWidth;
				minXYFull.y = -maxXYFull.y;
				maxYXFull.x = intersect/halfHeight;
				minYXFull.x = -maxYXFull.x;

				quadrantStart =	lpStart.x >= maxYXFull.x && lpStart.y >= maxXYFull.y ? 1:
								lpStart.x <= minYXFull.x && lpStart.y <= minXYFull.y ? 3:
								(-majorAxis.y*lpStart.x+majorAxis.x*lpStart.y>=0?2:4);
				quadrantStop = 	lpStop.x >= maxYXFull.x && lpStop.y >= maxXYFull.y ? 1:
								lpStop.x <= minYXFull.x && lpStop.y <= minXYFull.y ? 3:
								(-majorAxis.y*lpStop.x+majorAxis.x*lpStop.y>=0?2:4);
			}
		} else {
			// trivial spatial reference used in non tilted cases!
			minXFull.x = center.x-major;
			minXFull.y = center.y-minor;
			maxXFull.x = center.x+major ;
			maxXFull.y = center.y+minor;

			// quadrant start and quadrant stop
			quadrantStart=(lpStart.x>=0?(lpStart.y>=0?1:4):(lpStart.y>=0?2:3));
			quadrantStop=(lpStop.x>=0?(lpStop.y>=0?1:4):(lpStop.y>=0?2:3));
		}

		PAN_CtlPoint min = range.min;
		PAN_CtlPoint max = range.max;
		// Starts as the box of the two end points; extremes inside the swept arc are added below.
		min.x = start.x; max.x = stop.x;
		min.y = start.y; max.y = stop.y;

		if (min.x>max.x) {
			tmpVal = min.x;	min.x = max.x; max.x = tmpVal;
		}
		if (min.y>max.y) {
			tmpVal = min.y;	min.y = max.y; max.y = tmpVal;
		}

		if (quadrantStart==quadrantStop) {
			// Same quadrant with stop clockwise of start means the arc wraps almost all the way,
			// so the full box is used.
			if ((lpStart.x*lpStop.y-lpStart.y*lpStop.x)<=0) {
				min.setPoint(minXFull);
				max.setPoint(maxXFull);
			}
		}
		else if (quadrantStart==4) {
			if (quadrantStop==1) {
				max.x = maxXFull.x;
			} else{
				if (quadrantStop==2) {
					max.setPoint(maxXFull);
				} else {
					min.x = minXFull.x;
					max.setPoint(maxXFull);
				}
			}
		}
		else if (quadrantStart==3) {
			if (quadrantStop==1) {
				max.x = maxXFull.x;
				min.y = minXFull.y;
			} else if (quadrantStop==2) {
				min.y = minXFull.y;
				max.setPoint(maxXFull);
			} else  min.y = minXFull.y;
		}
		else if (quadrantStart==2) {
			if (quadrantStop==4) {
				min.setPoint(minXFull);
			} else if (quadrantStop==3) {
				min.x = minXFull.x;
			} else {
				min.setPoint(minXFull);
				max.x = maxXFull.x;
			}
		}
		else {
			if (quadrantStop==4) {
				min.setPoint(minXFull);
				max.y = maxXFull.y;
			} else if (quadrantStop==3) {
				max.y = maxXFull.y;
				min.x = minXFull.x;
			} else max.y = maxXFull.y;
		}

		// extending bounds to the center
		if (extendToCenter==1) {
			// Sector fills need the center inside the box.
			if (max.y < center.y) max.y  = center.y;
			else if (min.y > center.y)  min.y  = center.y;
			if (max.x < center.x) max.x  = center.x;
			else if (min.x > center.x)  min.x  = center.x;
		}
		return range;
	}

	/***********************************
	**	ARC BUILDER
	***********************************/

	// tessellates an arc into poly. startParam is the parameter extent of the arc; when 0 it is computed
	// from start and stop. Returns the number of points added.
	public static int tessellateArc(PAN_CtlPolygon poly, PAN_CtlPoint center, PAN_CtlPoint arXR, double ratio,
					  	   double tessEps, PAN_CtlPoint start, PAN_CtlPoint stop, int fillMode, double startParam) {
		// number of sectors for the whole ellipse
		int maxSectors = (int)Math.ceil(2*Math.PI/tessEps);
		// points added to close the arc
		int extraPoints = fillMode==1 ? 2 : (fillMode==2 ? 1 : 0);
		int minPoints = maxSectors<8+extraPoints ? maxSectors : 8+extraPoints;
		boolean tilted = false;
		double rx = 0, ry = 0, minorX = 0, minorY = 0;

		// Returns 0 points for steps too small, too few sectors, non-positive ratio or a negative
		// extent.
		if (tessEps<=1e-7 || (maxSectors-extraPoints)<2 || ratio<=0 || startParam<0) return 0;

		// cos and sin of the start parameter, cos of the stop parameter and side of the stop point
		double cosS, sinS, cosE, sinE;
		if (Math.abs(arXR.y)<1e-7) {
			rx = Math.abs(arXR.x);
			ry = rx*ratio;
			cosS = (start.x-center.x)/rx;
			sinS = (start.y-center.y)/ry;
			cosE = (stop.x-center.x)/rx;
			// sinE is not divided by the radius, as only its sign is used to pick the side of the
			// stop point.
			sinE = stop.y-center.y;
		} else if (Math.abs(arXR.x)<1e-7) {
			ry = Math.abs(arXR.y);
			rx = ry*ratio;
			cosS = (start.x-center.x)/rx;
			sinS = (start.y-center.y)/ry;
			cosE = (stop.x-center.x)/rx;
			sinE = stop.y-center.y;
		} else {
			// a tilted ellipse
			tilted = true;
			minorX = -ratio * arXR.y;
			minorY = ratio * arXR.x;
			// Squared length of the major axis; the projections divide by it.
			double normal = arXR.y*arXR.y + arXR.x*arXR.x;
			cosS = ((start.y-center.y)*arXR.y + (start.x-center.x)*arXR.x)/normal;
			sinS = ((start.y-center.y)*arXR.x - (start.x-center.x)*arXR.y)/(ratio*normal);
			cosE = ((stop.y-center.y)*arXR.y + (stop.x-center.x)*arXR.x)/normal;
			sinE = (stop.y-center.y)*arXR.x - (stop.x-center.x)*arXR.y;
		}
		// An extent of 0 means it is derived from start and stop here.
		if (startParam==0) {
			cosS = cosS<-1 ? -1 : (cosS>1 ? 1 : cosS);
			double cosEnd = cosE<-1 ? -1 : (cosE>1 ? 1 : cosE);
			double startAngle = Math.acos(cosS);
			if (sinS<0) startAngle = 2*Math.PI-startAngle;
			double stopAngle = Math.acos(cosEnd);
			if (sinE<0) stopAngle = 2*Math.PI-stopAngle;
			while (startAngle<0) startAngle += 2*Math.PI;
			while (stopAngle<0 || stopAngle<startAngle) stopAngle += 2*Math.PI;
			startParam = stopAngle-startAngle;
		}

		// number of points, bounded by minPoints and maxSectors
		int nbPoints = (int)(startParam/tessEps)+2+extraPoints;
		double stepCos;
		double stepSin;
		if (nbPoints<minPoints) {
			// Steps fill the points between start and stop; the closing extra points are not
			// counted.
			double step = startParam/(minPoints-extraPoints-1);
			stepSin = Math.sin(step);
			stepCos = Math.cos(step);
			nbPoints = minPoints;
		} else if (nbPoints>maxSectors) {
			double step = startParam/(maxSectors-extraPoints-1);
			stepCos = Math.cos(step);
			stepSin = Math.sin(step);
			nbPoints = maxSectors;
		} else {
			// The normal case steps by tessEps, and start plus steps may land before or after
			// stop.
			stepCos = Math.cos(tessEps);
			stepSin = Math.sin(tessEps);
		}
		int count = nbPoints-extraPoints;

		poly.addPoint(start);
		if (tilted) {
			// Points come from the angle-addition formulas applied repeatedly, with no trig call
			// per point.
			for (int i=1;i<count-1;i++) {
				double c = cosS*stepCos - sinS*stepSin;
				double s = sinS*stepCos + cosS*stepSin;
				poly.addPoint(c*arXR.x + s*minorX + center.x, c*arXR.y + s*minorY + center.y);
				cosS = c;
				sinS = s;
			}
		} else {
			for (int i=1;i<count-1;i++) {
				double c = cosS*stepCos - sinS*stepSin;
				double s = sinS*stepCos + cosS*stepSin;
				poly.addPoint(c*rx + center.x, s*ry + center.y);
				cosS = c;
				sinS = s;
			}
		}
		// The last point is always the exact stop, even if the stepped points fall short of or
		// past it.
		poly.addPoint(stop);
		if (fillMode==1) {
			// close through the center
			poly.addPoint(center);
			count++;
			poly.addPoint(start);
			count++;
		} else if (fillMode==2)  {
			// close the chord
			poly.addPoint(start);
			count++;
		}
		// number of points
		return count;
	}

	/** 
	* Computing the squared min distance between two AABBs, 0 if they intersect
	*/
	private static double boxMinSquaredDistance(	double xStart, double yStart, double xStop, double yStop,
											double aabbXStart, double aabbYStart, double aabbXStop, double aabbYStop) {
		double dy1 = yStop-yStart;
		double dy2 = aabbYStop-aabbYStart;
		double deltaX = aabbXStart-xStop;
		double deltaY;
		// one is on the right of the other
		if (deltaX >= 0) {
			deltaY = yStart - aabbYStop;
			if (deltaY >= 0) {
				// separate normall
				return deltaX * deltaX + deltaY * deltaY;
			} else {
				// The boxes overlap in y, so the distance is only horizontal.
				if (-deltaY<=dy1+dy2) return deltaX * deltaX;
				else {
					deltaY = aabbYStart - yStop;
					return deltaX * deltaX + deltaY * deltaY;
				}

			}
		}
		// the other one is on the right
		else if ((deltaX = xStart - aabbXStop) >= 0) {
				deltaY = aabbYStart - yStop;
				if (deltaY >= 0) {
					// separate normall
					return deltaX * deltaX + deltaY * deltaY;
				} else {
					if (-deltaY<=dy1+dy2) return deltaX * deltaX;
					else {
						deltaY = yStart - aabbYStop;
						return deltaX * deltaX + deltaY * deltaY;
					}
				}
		}
		// aligned in y.
		else if ((deltaY = aabbYStart - yStop) >= 0) return  deltaY * deltaY;
		// aligned in X
		else if ((deltaY = yStart - aabbYStop) >= 0) return  deltaY* deltaY;
		// intersect
		return 0;
	}
	/** Min distance between AABB with respect to intersect **/
	public static double getMinSquaredDistance(PAN_Rectangle a, PAN_Rectangle b) {
		double aXStart = a.getX();
		double aXStop = aXStart+a.getWidth();
		double aYStart = a.getY();
		double aYStop = aYStart+a.getHeight();

		double aabbXStart = b.getX();
		double aabbXStop = aabbXStart+b.getWidth();
		double aabbYStart = b.getY();
		double aabbYStop = aabbYStart+b.getHeight();
		return boxMinSquaredDistance(aXStart,aYStart,aXStop, aYStop,aabbXStart, aabbYStart,aabbXStop, aabbYStop);
	}
	/** Min distance between AABB with respect to intersect **/
	public static double getMinSquaredDistance(PAN_CtlRange a, PAN_CtlRange b) {return boxMinSquaredDistance(a.min.x, a.min.y, a.max.x, a.max.y, b.min.x, b.min.y , b.max.x, b.max.y);}

	// max distance bapetween AABBs
	public static double getMaxSquaredDistance(PAN_Rectangle a, PAN_Rectangle b) {
		double aXStart = a.getX();
		double aXStop = aXStart+a.getWidth();
		double aYStart = a.getY();
		double aYStop = aYStart+a.getHeight();

		double aabbXStart = b.getX();
		double aabbXStop = aabbXStart+b.getWidth();
		double aabbYStart = b.getY();
		double aabbYStop = aabbYStart+b.getHeight();
		return getMaxSquaredDistance(aXStart,aYStart,aXStop, aYStop,aabbXStart, aabbYStart,aabbXStop, aabbYStop);
	}
	// max distance bapetween AABBs
	public static double getMaxSquaredDistance(PAN_CtlRange a, PAN_CtlRange b) {	return getMaxSquaredDistance(a.min.x, a.min.y, a.max.x, a.max.y, b.min.x, b.min.y , b.max.x, b.max.y); }

	// squared max distance between two AA boxes
	public static double getMaxSquaredDistance(double xStart, double yStart, double xStop, double yStop,
												double aabbXStart, double aabbYStart, double aabbXStop, double aabbYStop) {
		double deltaX;
		double deltaY;
		double heights;

		// second box is on the right of the first one
		if (aabbXStart-xStop >= 0) {
			deltaY = yStart - aabbYStop;
			deltaX = aabbXStop - xStart;
			if (deltaY >= 0) {
				double spanY = yStop - aabbYStart;
				return  deltaX * deltaX + spanY * spanY;
			}
			heights = aabbYStop - aabbYStart + (yStop - yStart);
			// The y overlap bound uses the sum of heights, which is larger than the true span when
			// boxes overlap.
			if (-deltaY<=heights) return  deltaX * deltaX + heights * heights;
			return  deltaX * deltaX + deltaY * deltaY;
		}
		// second box is on the left of the first one
		if (xStart - aabbXStop >= 0) {
			deltaY = aabbYStart - yStop;
			deltaX = xStop - aabbXStart;
			if (deltaY >= 0) {
				double spanY = aabbYStop - yStart;
				return  deltaX * deltaX + spanY * spanY;
			}
			heights = aabbYStop - aabbYStart + (yStop - yStart);
			if (-deltaY<=heights) return  deltaX * deltaX + heights * heights;
			return  deltaX * deltaX + deltaY * deltaY;
		}
		// overlapping in x
		double widths = aabbXStop - aabbXStart + (xStop - xStart);
		// separated in y
		if (aabbYStart - yStop >= 0) {
			deltaY = aabbYStop - yStart;
			return  widths * widths + deltaY * deltaY;
		}
		if (yStart - aabbYStop >= 0) {
			deltaY = yStop - aabbYStart;
			return  widths * widths + deltaY * deltaY;
		}
		// global union
		heights = aabbYStop - aabbYStart + (yStop - yStart);
		// Overlapping in both directions: the bound uses the summed widths and heights.
		return  widths * widths + heights * heights;
	}

}
