package ec.gp.sasc;

import ec.EvolutionState;
import ec.gp.GPDefaults;
import ec.gp.GPNode;
import ec.util.Parameter;

import java.util.Hashtable;

/**
 * A GP node with a self-adaptive step size (sigma), a count of the subtree exchanges it took part
 * in and the symbolic form of the portfolio that its subtree builds.
 */
public abstract class SASCNode extends GPNode {

	private static final long serialVersionUID = 1L;

	/** The self-adaptive step size */
	public double sigma = 0.001;

	/** The semantic factor of the last comparison */
	public double lastSemanticFactor;

	/** If the node is part of a subtree exchange */
	public boolean switched;

	private int crossCount;

	public boolean useLatex;

	public abstract String getNodeName();

	@Override
	public String toString() {
		return getNodeName();
	}

	/** ECJ registers each prototype by name, before an Equity has its asset. */
	@Override
	public String name() {
		return getClass().getSimpleName();
	}

	@Override
	public void setup(final EvolutionState state, final Parameter base) {
		super.setup(state, base);
		final Parameter def = GPDefaults.base().push("tree");
		this.useLatex = state.parameters.getBoolean(base.push("latex"), def.push("latex"), false);
	}

	public double getSigma() {
		return this.sigma;
	}

	public int getCrossCount() {
		return this.crossCount;
	}

	/** Marks the node as part of a subtree exchange and counts it. */
	public void setSwitched() {
		this.switched = true;
		this.crossCount++;
	}

	/** The self-adaptive step: sigma times exp(N(0,1)). */
	public void updateSigma(final EvolutionState state, final int thread) {
		this.sigma = this.sigma * Math.exp(state.random[thread].nextGaussian());
	}

	/** If one of the children of this node equals node */
	public boolean hasChild(final GPNode node) {
		for (int x = 0; x < this.children.length; x++) {
			if (this.children[x].equals(node))
				return true;
		}
		return false;
	}

	/** Clones this tree, replacing oldSubtree by a switched clone of newSubtree. */
	public GPNode metaCloneReplacing(final GPNode newSubtree, final GPNode oldSubtree, final EvolutionState state,
			final int thread) {
		if (this == oldSubtree) {
			final SASCNode metaNode = (SASCNode) newSubtree.cloneReplacing();
			metaNode.setSwitched();
			metaNode.updateSigma(state, thread);
			return metaNode;
		}
		final GPNode newnode = lightClone();
		for (int x = 0; x < this.children.length; x++) {
			newnode.children[x] = ((SASCNode) this.children[x]).metaCloneReplacing(newSubtree, oldSubtree, state,
					thread);
			newnode.children[x].parent = newnode;
			newnode.children[x].argposition = (byte) x;
		}
		return newnode;
	}

	/** Adds the assets of this subtree to equation, each child with an equal share of q. */
	public void completeSymbolicForm(final double qAcumulated, final Hashtable<String, Object[]> equation) {
		for (int x = 0; x < this.children.length; x++) {
			((SASCNode) this.children[x]).completeSymbolicForm(qAcumulated / this.children.length, equation);
		}
	}

	private Hashtable<String, Object[]> getEquation() {
		final Hashtable<String, Object[]> equation = new Hashtable<String, Object[]>();
		completeSymbolicForm(1, equation);
		return equation;
	}

	/** The portfolio as terms q*ASSET joined by " + " */
	public String getSymbolicEquation() {
		String equacao = "";
		for (final Object[] item : getEquation().values()) {
			if (!equacao.isEmpty())
				equacao += " + ";
			equacao += item[0] + "*" + item[1];
		}
		return equacao;
	}

	/** The number of distinct assets in the portfolio */
	public int getTotalBuildingBlocks() {
		return getEquation().size();
	}

}
