/*
 * Scores a GP tree by how closely its output tracks a target series, treated as a time series.
 * setup reads the asset count, the regularization factor and the meta method. evaluate skips the
 * first lagmax rows the tree needs as history. It then evaluates the tree on each remaining row
 * and averages the clamped squared errors. The result goes into an MDLFitness together with a
 * penalty that grows with tree depth.
 */
package ec.mestrado.problem;

import ec.EvolutionState;
import ec.Individual;
import ec.gp.GPIndividual;
import ec.gp.GPNode;
import ec.gp.database.DatabaseProblem;
import ec.gp.database.DatabaseProblemData;
import ec.gp.sasc.SASCNode;
import ec.gp.sasc.util.MDLFitness;
import ec.util.Parameter;

public class ReplicatePortfolio extends DatabaseProblem {

	private static final long serialVersionUID = -4025277838226762755L;

	public static final String P_MEAN_SIGMA_SHOCK = "mean-sigma-shock";

	public static final String P_REGULARIZATION = "regularization";

	private final String P_META_METHOD = "meta-method";

	private final String ANGELINE_META_METHOD = "angeline";

	private static final String P_NUM_ASSETS = "num-assets";

	private String method;

	public int numAssets;

	public String getMetaControleMethod() {
		return this.method;
	}

	@Override
	public void setup(final EvolutionState state, final Parameter base) {
		super.setup(state, base);
		// Asset nodes read numAssets in resetNode as the upper bound for the asset index they
		// draw.
		this.numAssets = state.parameters.getInt(base.push(P_NUM_ASSETS), null, 1);
		// With the default 0.0, getRegularizationFactor returns 0, so deeper trees get no penalty.
		this.fatorRegularizacao = state.parameters.getDoubleWithDefault(base.push(P_REGULARIZATION), null, 0.0);
		this.method = state.parameters.getString(base.push(this.P_META_METHOD), null);
		if (this.method == null)
			this.method = this.ANGELINE_META_METHOD;
	}

	@Override
	public double getTargetVariable() {
		final double[] variables = getVariables(0);
		// The target is column 1 of the current row; Equity nodes read their inputs from the
		// columns after it.
		return variables[1];
	}

	public double getMDLIndividualFunction(final DatabaseProblemData yAjustado) {
		final double y = getTargetVariable();
		// The error is the squared difference between the target and the value the tree's eval
		// left in x.
		return Math.pow(y - yAjustado.x, 2);
	}

	public double getRegularizationFactor(final GPNode node) {
		final double depth = node.depth();
		// The penalty doubles with each level of depth; for example, factor 0.01 and depth 3 give
		// 0.01 * 2^2 = 0.04.
		return fatorRegularizacao * Math.pow(2, depth - 1);
	}

	/**
	 * Evaluates an individual: skips the first lagmax elements of the time
	 * series and averages the squared error of the remaining ones.
	 */
	public void evaluate(final EvolutionState state, final Individual ind, final int subpopulation,
			final int threadnum) {
		if (!ind.evaluated) {

			int hits = 0;
			double sum = 0;
			final int lagmax = getLagMax(((GPIndividual) ind).trees[0].child);
			final GPNode node = ((GPIndividual) ind).trees[0].child;

			int i;
			// Rows before lagmax lack the history the tree needs, so they are consumed without
			// scoring.
			for (i = 0; i < lagmax; i++)
				this.enumElements.nextElement();

			// the counter keeps going from lagmax
			for (; this.enumElements.hasMoreElements(); i++) {
				node.eval(state, threadnum, this.input, this.stack, ((GPIndividual) ind), this);
				final double HIT_LEVEL = 0.01;
				final double PROBABLY_ZERO = 1.11e-15;
				final double BIG_NUMBER = 1e15;
				double result = getMDLIndividualFunction((DatabaseProblemData) this.input);
				// A NaN fails the < test and is capped to BIG_NUMBER like an overflow, and tiny
				// errors become exactly 0.
				if (result < BIG_NUMBER) {
					if (result < PROBABLY_ZERO)
						result = 0;
				} else {
					result = BIG_NUMBER;
				}

				// A row counts as a hit when its clamped error is at most 0.01.
				if (result <= HIT_LEVEL)
					hits++;

				sum += result;
				this.enumElements.nextElement();

			}

			// i includes the skipped elements, so they are taken off: with 100 elements and lagmax 2,
			// the 98 errors are summed and then divided by 98.
			double MDLr = sum / (i - lagmax);
			// If no rows remain after the skip, i - lagmax is 0 and 0.0/0 gives NaN, which this
			// replaces with 1e8.
			if ((MDLr < 0) || (MDLr == Double.POSITIVE_INFINITY) || Double.isNaN(MDLr)) {
				MDLr = 100000000;
			}
			final MDLFitness f = ((MDLFitness) ind.fitness);
			f.setMDLFitness(MDLr, this.getRegularizationFactor(node));
			f.symbolicForm = ((SASCNode) node).getSymbolicEquation();
			f.totalBuildingBlocks = ((SASCNode) node).getTotalBuildingBlocks();
			f.hits = hits;

			// Setting the flag here makes later calls for the same individual return at once.
			ind.evaluated = true;

		}
	}

}
