package ec.gp.sasc.util;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/** Regularized (ridge) least squares. */
public class OLSRegularized {

	/**
	 * The column b that solves (H'H + lambda I) b = H'y. The SVD solver gives the least-squares
	 * answer when the system is singular.
	 */
	public static double[][] OLSCoefficients(final double[][] y, final double[][] H, final double lambda) {
		final RealMatrix h = new Array2DRowRealMatrix(H, false);
		final RealMatrix ht = h.transpose();
		final RealMatrix a = ht.multiply(h).add(
				MatrixUtils.createRealIdentityMatrix(h.getColumnDimension()).scalarMultiply(lambda));
		final RealMatrix b = ht.multiply(new Array2DRowRealMatrix(y, false));
		return new SingularValueDecomposition(a).getSolver().solve(b).getData();
	}

}
