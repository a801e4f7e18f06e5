package ec.mestrado.problem.func;

import ec.EvolutionState;
import ec.Problem;
import ec.gp.ADFStack;
import ec.gp.GPData;
import ec.gp.GPDefaults;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.gp.database.DatabaseEnumeration;
import ec.gp.database.DatabaseProblem;
import ec.gp.database.DatabaseProblemData;
import ec.gp.sasc.SASCNode;
import ec.gp.sasc.util.OLSRegularized;
import ec.util.Parameter;

/**
 * This class is the base class for a function/arithmetic operator. Subclasses
 * need to implement calculateH and getSizeH, which define the number and shape
 * of the basis functions.
 */
public abstract class BaseFunction extends SASCNode {

	private static final long serialVersionUID = -8472762022314220906L;

	/** If it is necessary to recalibrate the weights */
	public boolean needToRecalibrate = true;

	public boolean useLatex;

	/** The mean squared error of the fit */
	public double asrError;

	/** The mean of the fitted values */
	public double media = 0.0;

	/** The variance of the fitted values */
	public double variance;

	public double[] normalizedAjusted;

	/** The calibrated weights (the coefficients of the regression) */
	protected double[] weights;

	protected EvolutionState state;

	/** Weight to children semantics in a semantic compare function */
	public static final double CHILDREN_COMPAT_WEIGHT = 0.95;

	/** Weight to node semantics in a semantic compare function */
	public static final double FUNC_COMPAT_WEIGHT = 0.05;


	/**
	 * Function that calculates the semantic compability between two nodes (this
	 * and nodeCompared). For n == 0 it returns the weighted compatibility of
	 * the children, otherwise the weighted compatibility of the functions
	 * (if they are of the same class).
	 */
	public double getSemanticCompatibilityFunction(final int n, final SASCNode nodeCompared) {
		double childrenCompatFactor = 0;
		double funcCompatFactor = 0;

		// if the class are the same then it has function compatibility
		if (this.getClass().getName().equals(nodeCompared.getClass().getName())) {
			funcCompatFactor = 1;
		} else {
			funcCompatFactor = 0;
		}

		// verifies the number of children
		if (this.children.length == nodeCompared.children.length) {
			// Each child of this node that the other node also holds adds 0.5, so two shared
			// children give 1.
			for (int i = 0; i < this.children.length; i++) {
				final GPNode node = this.children[i];
				if (nodeCompared.hasChild(node)) {
					childrenCompatFactor += 0.5;
				}
			}
		} else {
			childrenCompatFactor = 0;
		}

		// verifica se NÃO tem filhos, caso seja um nó terminal
		if (nodeCompared.children.length == 0) {
			if (nodeCompared.equals(this.children[0]) || nodeCompared.equals(this.children[1])) {
				childrenCompatFactor = 1;
			} else {
				childrenCompatFactor = 0;
			}
			funcCompatFactor = 0;
		} else {
			// both children shared: compatible only if the function differs
			if (childrenCompatFactor == 1) {
				if (funcCompatFactor == 0) {
					childrenCompatFactor = 1;
				} else {
					childrenCompatFactor = 0;
				}
			} else {
				// A single shared child also counts as full compatibility.
				if (childrenCompatFactor == 0.5) {
					childrenCompatFactor = 1;
				}
			}
		}

		// n selects the part: 0 gives the children part, anything else gives the function part.
		// The two weights sum to 1.
		if (n == 0) {
			return childrenCompatFactor * CHILDREN_COMPAT_WEIGHT;
		}

		return funcCompatFactor * FUNC_COMPAT_WEIGHT;

	}

	/** If the weights need to be recalibrated */
	protected boolean isNeededToCalibrate() {
		return needToRecalibrate;
	}

	public void resetCoefficients() {
		// This walks up through the BaseFunction ancestors and stops at the first parent of
		// another type.
		if (parent instanceof BaseFunction) {
			((BaseFunction) parent).resetCoefficients();
		}
	}

	/**
	 * The basis functions h0..h5 are 1, x1, x2, x1*x2, x1² and x2², a full quadratic in the two
	 * child outputs.
	 */
	protected double h0(final double x1, final double x2) {
		return 1;
	}

	protected double h1(final double x1, final double x2) {
		return x1;
	}

	protected double h2(final double x1, final double x2) {
		return x2;
	}

	protected double h3(final double x1, final double x2) {
		return x1 * x2;
	}

	protected double h4(final double x1, final double x2) {
		return Math.pow(x1, 2);
	}

	protected double h5(final double x1, final double x2) {
		return Math.pow(x2, 2);
	}

	/**
	 * Specify the number of children of this node should be 2.
	 */
	@Override
	public void checkConstraints(final EvolutionState state, final int tree, final GPIndividual typicalIndividual,
			final Parameter individualBase) {
		super.checkConstraints(state, tree, typicalIndividual, individualBase);
		if (this.children.length != 2) {
			state.output.error("Incorrect number of children for node " + toStringForError() + " at " + individualBase);
		}
	}

	/**
	 * Find coefficients using a regularized linear regression
	 *
	 * The node has two children. For evaluate an X row, the children need to be
	 * evaluated before. Use the DatabaseProblem enumerator to navigate through
	 * the time series.
	 *
	 * The coefficients are the result of a regression of the target variable
	 * (Y) on the H matrix, built from the outputs of the two children by the
	 * fixed set of functions.
	 *
	 * Y = H * coef + e
	 *
	 */
	public void calculateCoefficients(final EvolutionState state, final int thread, final GPData input,
			final ADFStack stack, final GPIndividual individual, final Problem problem) {
		final DatabaseProblemData rd = (DatabaseProblemData) input;
		// The cloned problem has its own enumerator, so the calibration pass does not move the one
		// the caller is iterating.
		final DatabaseProblem problema = (DatabaseProblem) problem.clone();

		int i = 0;
		problema.prepareToEvaluate(state, thread);
		final DatabaseEnumeration enumTraining = problema.enumElements;
		final int lagmaxX1 = problema.getLagMax(this.children[0]);
		final int lagmaxX2 = problema.getLagMax(this.children[1]);
		// Using the larger lag gives both children enough history on every row.
		final int lagmax = Math.max(lagmaxX1, lagmaxX2);

		// One row per element after the skip. This assumes the enumeration yields exactly
		// trainingSetSize elements; with 250 elements and lagmax 3 there are 247 rows.
		final double[][] H = new double[problema.trainingSetSize - lagmax][getSizeH()];
		final double[][] y = new double[problema.trainingSetSize - lagmax][1];
		// move to begin of the time series
		for (i = 0; i < lagmax; i++) {
			enumTraining.nextElement();
		}
		// traverse the time series.
		// for each element, the result is calculated from the "lhs" and "rhs" node into two values
		for (i = 0; enumTraining.hasMoreElements(); i++) {

			final GPNode x1Node = this.children[0];
			x1Node.eval(state, thread, input, stack, individual, problema);

			// Both children write into the same rd, so x1 must be read before the second child is
			// evaluated.
			final double x1 = rd.x;
			final GPNode x2Node = this.children[1];
			x2Node.eval(state, thread, input, stack, individual, problema);
			final double x2 = rd.x;
			y[i][0] = problema.getTargetVariable();
			calculateH(H, i, x1, x2);
			enumTraining.nextElement();

		}
		final double[][] coefficients = OLSRegularized.OLSCoefficients(y, H, problema.fatorRegularizacao);
		// The weights take the length of the regression result, replacing the placeholder ones
		// from setup.
		this.weights = new double[coefficients.length];
		for (i = 0; i < coefficients.length; i++) {
			this.weights[i] = coefficients[i][0];

		}

		updateStatistics(H, y);

	}

	public void updateStatistics(final double[][] H, final double[][] y) {
		// calculate the Y values for the selected coefficients
		this.asrError = 0;
		this.media = 0;
		this.variance = 0;
		final int n = H.length;
		this.normalizedAjusted = new double[n];
		int i;
		int j;

		double fitted = 0.0;
		for (i = 0; i < n; i++) {
			fitted = 0.0;
			for (j = 0; j < this.weights.length; j++) {
				fitted += this.weights[j] * H[i][j];
			}
			this.normalizedAjusted[i] = fitted;
			this.asrError += Math.pow(y[i][0] - fitted, 2);
			this.media += fitted;
		}

		this.asrError = this.asrError / n;
		this.media = this.media / n;

		for (i = 0; i < n; i++) {
			// The fitted values are stored centred on their mean. The variance is the population
			// variance, dividing by n.
			this.normalizedAjusted[i] = this.normalizedAjusted[i] - this.media;
			this.variance += Math.pow(this.normalizedAjusted[i], 2);
		}

		this.variance = this.variance / n;

	}

	/**
	 * Fills row i of H with getSizeH() values computed from the two child outputs.
	 */
	protected abstract void calculateH(final double[][] H, int i, double x1, double x2);

	protected abstract int getSizeH();

	/** Clones this tree, replacing oldSubtree by a switched clone of newSubtree. */
	public GPNode metaCloneReplacing(final GPNode newSubtree, final GPNode oldSubtree, final double alpha,
			final EvolutionState state, final int thread) {
		// The match is by identity, not equals.
		if (this == oldSubtree) {
			final SASCNode metaNode = (SASCNode) newSubtree.cloneReplacing();
			metaNode.setSwitched();
			metaNode.updateSigma(state, thread);
			return metaNode;

		} else {
			final GPNode newnode = lightClone();
			for (int x = 0; x < this.children.length; x++) {

				final SASCNode metaNode = (SASCNode) this.children[x];

				newnode.children[x] = metaNode
						.metaCloneReplacing(newSubtree, oldSubtree, state, thread);

				newnode.children[x].parent = newnode;
				newnode.children[x].argposition = (byte) x;
				// Every copied node is flagged, because a subtree below it may have changed.
				if (newnode instanceof BaseFunction) {
					((BaseFunction) newnode).needToRecalibrate = true;
				}
			}
			return newnode;
		}

	}

	public GPNode metaCloneReplacingNoSubclone(final GPNode newSubtree, final GPNode oldSubtree) {

		// Here newSubtree is inserted as given, and it is the replaced node, not the new one, that
		// is marked as switched.
		if (this == oldSubtree) {

			setSwitched();
			return newSubtree;

		} else {

			final GPNode newnode = lightClone();
			for (int x = 0; x < this.children.length; x++) {

				newnode.children[x] = this.children[x].cloneReplacingNoSubclone(newSubtree, oldSubtree);
				newnode.children[x].parent = newnode;
				newnode.children[x].argposition = (byte) x;
			}
			return newnode;

		}

	}

	/** Sum the absolute values of the coefficients */
	public double sumCoefficients() {
		double sumCoefficients = 0.0;
		int j;
		// This node's absolute weights plus those of nested BaseFunction children. Terminals add
		// nothing.
		for (j = 0; j < this.weights.length; j++) {
			sumCoefficients += Math.abs(this.weights[j]);
		}

		// recursive sum children coefficients
		for (j = 0; j < this.children.length; j++) {
			final GPNode node = this.children[j];
			if (node instanceof BaseFunction) {
				sumCoefficients += ((BaseFunction) node).sumCoefficients();
			}
		}

		return sumCoefficients;
	}

	/**
	 * Defines a string of all coefficient in text; empty if the latex option
	 * is activated
	 */
	public String coeffString() {
		int i = 0;
		String coeff = "";

		// With latex on the result is empty. Otherwise each weight is followed by ';', for example
		// "1.0;2.5;".
		if (!this.useLatex) {
			for (i = 0; i < this.weights.length; i++) {
				coeff += Double.toString(this.weights[i]) + ";";
			}
		}

		return coeff;

	}

	/** Set the latex option in the node and initialize the weights to 1 */
	@Override
	public void setup(final EvolutionState state, final Parameter base) {
		super.setup(state, base);
		// The latex flag falls back to the default GP tree base when the node's own base does not
		// set it.
		final Parameter def = GPDefaults.base().push("tree");

		this.useLatex = state.parameters.getBoolean(base.push("latex"), def.push("latex"), false);
		this.state = state;
		// Weights start at 1 so sumCoefficients and coeffString work before any calibration.
		this.weights = new double[getSizeH()];
		for (int i = 0; i < this.weights.length; i++) {
			this.weights[i] = 1;
		}

	}

}
