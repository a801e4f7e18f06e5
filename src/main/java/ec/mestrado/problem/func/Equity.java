package ec.mestrado.problem.func;

import ec.EvolutionState;
import ec.Problem;
import ec.gp.ADFStack;
import ec.gp.GPData;
import ec.gp.GPIndividual;
import ec.gp.database.DatabaseEnumeration;
import ec.gp.database.DatabaseProblem;
import ec.gp.database.DatabaseProblemData;
import ec.gp.sasc.SASCNode;
import ec.gp.sasc.util.Utilitarios;
import ec.util.Parameter;

import java.util.Hashtable;

public class Equity extends Asset {

	private static final long serialVersionUID = 4975279762083790925L;

	public String asset;

	public double[] normalizedAjusted;

	public double variance;

	public double media;

	public boolean dataLoaded = false;

	/** Weight to children semantics in a semantic compare function */
	public static final double CHILDREN_COMPAT_WEIGHT = 0.95;

	/** Weight to node semantics in a semantic compare function */
	public static final double FUNC_COMPAT_WEIGHT = 0.05;

	/** Calculates the semantic compatibility between this terminal and nodeCompared */
	public double getSemanticCompatibilityFunction(final int n, final SASCNode nodeCompared) {

		double childrenCompatFactor = 0;
		double funcCompatFactor = 0;

		// verifica se NÃO tem filhos, caso seja um nó terminal
		if (nodeCompared.children.length == 0)
			funcCompatFactor = 1;
		else
			funcCompatFactor = 0;

		if (nodeCompared.children.length > 0) {
			// A non-terminal is assumed to have at least two children. The match uses equals
			// below, so matching mean and variance also counts.
			if (this.equals(nodeCompared.children[0]) || this.equals(nodeCompared.children[1])) {
				childrenCompatFactor = 1;
			} else {
				childrenCompatFactor = 0;
			}
		}

		if (n == 0)
			return childrenCompatFactor * CHILDREN_COMPAT_WEIGHT;

		return funcCompatFactor * FUNC_COMPAT_WEIGHT;

	}

	/** Adiciona o Derivativo na equacao - a esquerda. */
	public void completeSymbolicForm(final double qAcumulated, final Hashtable<String, Object[]> equation) {
		// Entries are keyed by asset name, so repeated occurrences add their coefficients: 0.3 and
		// 0.5 become 0.8.
		Object[] equationItem = equation.get(getNodeName());
		if (equationItem == null) {
			equationItem = new Object[2];
			equationItem[0] = qAcumulated;
			equationItem[1] = this.asset;
			equation.put(getNodeName(), equationItem);
		} else
			equationItem[0] = ((Double) equationItem[0]).doubleValue() + qAcumulated;
	}

	/** Get the name of this node */
	public String getNodeName() {
		return this.asset;
	}

	public String getNodeCode() {
		// This is the key looked up in the first field of the asset file; index 3 gives "OP3".
		return "OP" + this.indexAsset;
	}

	/**
	 * Specify the number of children of this node should be 0.
	 */
	@Override
	public void checkConstraints(final EvolutionState state, final int tree, final GPIndividual typicalIndividual,
			final Parameter individualBase) {
		super.checkConstraints(state, tree, typicalIndividual, individualBase);
		if (this.children.length != 0)
			state.output.error("Incorrect number of children for node " + toStringForError() + " at " + individualBase);
	}

	/** Sets the current value of the asset as the output */
	@Override
	public void eval(final EvolutionState state, final int thread, final GPData input, final ADFStack stack,
			final GPIndividual individual, final Problem problem) {
		// The series statistics are loaded only once, on the first evaluation.
		if (!this.dataLoaded) {
			carregarDados(state);
		}
		final DatabaseProblemData rd = (DatabaseProblemData) input;
		final DatabaseProblem problema = (DatabaseProblem) problem;
		final double[] variables = problema.getVariables(0);
		// The offset of 1 skips column 0; column 1 is the target.
		rd.x = variables[this.indexAsset + 1];

	}

	/** Chooses the asset and looks up its name */
	@Override
	public void resetNode(final EvolutionState state, final int thread) {
		super.resetNode(state, thread);
		// This must follow super.resetNode, which picks the index that the code is built from.
		this.asset = this.infoDatabase.getAsset(getNodeCode());
	}

	/**
	 * Return the node title. In LaTeX a different expression is created
	 * considering the latex option.
	 */
	@Override
	public String toString() {
		if (this.useLatex)
			return "\\begin{minipage}{0.03\\textwidth} $$ " + this.asset + "$$ $$" + "index:" + " " + this.indexAsset
					+ " _{\\sigma=" + Utilitarios.format(1000 * getSigma(), 3) + " } $$ $$  X_{c}="
					+ Utilitarios.format(getCrossCount(), 1) + "$$ $$ \\lambda="
					+ Utilitarios.format(1000 * this.lastSemanticFactor, 3) + "$$   \\end{minipage}";
		else
			return getNodeName();
	}

	/** Two nodes are equal if they have the same media and variance, or the same asset index */
	@Override
	public boolean equals(final Object obj) {
		// Mean and variance are compared exactly, so only identical series statistics match.
		// Otherwise, two Equity nodes are equal when they share an asset index.
		if ((obj instanceof BaseFunction) || (obj instanceof Equity)) {
			double outraMedia;
			double outraVariancia;

			if (obj instanceof BaseFunction) {
				final BaseFunction outraFuncao = (BaseFunction) obj;
				outraMedia = outraFuncao.media;
				outraVariancia = outraFuncao.variance;
			} else {
				final Equity outraAcao = (Equity) obj;
				outraMedia = outraAcao.media;
				outraVariancia = outraAcao.variance;
			}
			if ((this.media == outraMedia) && (this.variance == outraVariancia))
				return true;
		}

		if (!(obj instanceof Equity)) {
			return false;
		}
		final Equity outro = (Equity) obj;
		if (this.indexAsset == outro.indexAsset) {
			return true;
		}
		return false;
	}

	public void carregarDados(final EvolutionState state) {

		// The flag is set first, so the load is not repeated even if later steps produce NaN.
		this.dataLoaded = true;
		// retrieve the time series problem
		final DatabaseProblem timeSeriesProblem = (DatabaseProblem) state.evaluator.p_problem;

		// clone the problem to use the enumerator
		final DatabaseProblem problemCopy = (DatabaseProblem) timeSeriesProblem.clone();

		int i = 0;

		problemCopy.prepareToEvaluate(state, 0);
		final DatabaseEnumeration enumTraining = problemCopy.enumElements;

		// The array is sized to trainingSetSize; the enumeration must not yield more elements than
		// that.
		this.normalizedAjusted = new double[timeSeriesProblem.trainingSetSize];

		while (enumTraining.hasMoreElements()) {
			final double[] variables = problemCopy.getVariables(0);
			this.normalizedAjusted[i] = variables[this.indexAsset + 1];
			enumTraining.nextElement();
			i++;
		}
		final long n = i;
		this.media = 0;
		for (i = 0; i < n; i++) {
			this.media += this.normalizedAjusted[i];
		}

		// An empty series gives 0 / 0, so media becomes NaN.
		this.media = this.media / n;

		for (i = 0; i < n; i++) {
			this.normalizedAjusted[i] = this.normalizedAjusted[i] - this.media;
			this.variance += Math.pow(this.normalizedAjusted[i], 2);
		}

		this.variance = this.variance / n;

	}
}
