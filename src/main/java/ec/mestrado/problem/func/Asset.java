/*
 * A tree terminal bound to one asset column, loading asset info from AssetsDatabase during setup.
 * On each resetNode it draws a random asset index and returns sigma to its starting value.
 */
package ec.mestrado.problem.func;

import ec.EvolutionState;
import ec.gp.sasc.SASCNode;
import ec.mestrado.problem.ReplicatePortfolio;
import ec.util.Parameter;

public abstract class Asset extends SASCNode {

	private static final long serialVersionUID = -3528007664236252336L;

	// indica o index do Derivativo a ser Replicado.
	// o index zero representa a propria serie temporal
	protected int indexAsset;

	public static final String P_DERIVATIVES_INFO = "info-database";

	protected AssetsDatabase infoDatabase;

	protected EvolutionState state;

	@Override
	public void setup(final EvolutionState state, final Parameter base) {
		super.setup(state, base);
		this.infoDatabase = AssetsDatabase.getInstance(state, base);
		this.state = state;
	}

	public int getIndexAsset() {
		return this.indexAsset;
	}

	@Override
	public void resetNode(final EvolutionState state, final int thread) {
		super.resetNode(state, thread);
		this.sigma = 0.001;
		if (state.evaluator.p_problem instanceof ReplicatePortfolio) {
			final ReplicatePortfolio p = (ReplicatePortfolio) state.evaluator.p_problem;
			final int numDerivatives = p.numAssets;
			// nextInt(numAssets - 1) + 1 yields an index from 1 to numAssets - 1; with numAssets 4
			// that is 1, 2 or 3, so index 0 is never drawn here.
			this.indexAsset = state.random[thread].nextInt(numDerivatives - 1) + 1;
		} else {
			// Under any other problem type, the node keeps index 0.
			this.indexAsset = 0;
		}

	}

}
