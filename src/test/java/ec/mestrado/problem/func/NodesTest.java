/*
 * Tests the portfolio GP nodes on a small three-row series, building each tree by hand. preparar
 * starts a fresh run on the test series with four assets and a regularization factor of 0.5, and
 * makes Equity terminals for assets 1 to 3. passagem then drives one pass the way evaluate does,
 * through prepareToEvaluate and the DatabaseEnumeration, collecting one output per row. The tests
 * cover fitness, per-node statistics, ridge calibration, semantic compatibility and equality,
 * subtree replacement, printing and the fatal messages for missing files.
 */
package ec.mestrado.problem.func;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Before;
import org.junit.Test;

import ec.EvolutionState;
import ec.Evolve;
import ec.gp.GPFunctionSet;
import ec.gp.GPIndividual;
import ec.gp.GPInitializer;
import ec.gp.GPNode;
import ec.gp.database.DatabaseProblemData;
import ec.gp.sasc.SASCNode;
import ec.gp.sasc.util.MDLFitness;
import ec.gp.sasc.util.OLSRegularized;
import ec.mestrado.problem.ReplicatePortfolio;
import ec.mestrado.problem.ReplicatePortfolioTest;
import ec.util.Output;
import ec.util.Parameter;
import ec.util.ParameterDatabase;

/**
 * The nodes on src/test/resources/serie.csv: target 2, 4, 3; asset 1 (PETR4) 1, 5, 3; asset 2
 * (VALE3) 3, 2, 3; asset 3 (ITUB4) constant 4.
 */
public class NodesTest {

	/**
	 * The expected values are exact fractions, so only rounding error is allowed.
	 */
	private static final double DELTA = 1e-12;

	private EvolutionState state;

	private ReplicatePortfolio problema;

	private Equity e1;

	private Equity e2;

	private Equity e3;

	@Before
	public void setUp() throws Exception {
		preparar();
	}

	private static EvolutionState iniciar(final String... extra) throws Exception {
		// Points the problem at the test series; extra key pairs are appended after these.
		final String[] base = { "-p", "silent=true", "-p", "stat.file=$target/nodes-test.stat", "-p",
				"eval.problem.file=src/test/resources/serie.csv", "-p", "eval.problem.num-assets=4", "-p",
				"eval.problem.regularization=0.5" };
		final String[] args = new String[base.length + extra.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(extra, 0, args, base.length, extra.length);
		final EvolutionState state = Evolve.initialize(new ParameterDatabase(new File(ReplicatePortfolioTest.PARAMS), args), 0);
		// mensagemFatal relies on this to catch a fatal error as an exception.
		state.output.setThrowsErrors(true);
		return state;
	}

	private void preparar(final String... extra) throws Exception {
		this.state = iniciar(extra);
		// startFresh sets the problem up, so the series is read and the population exists before
		// nodes are made.
		this.state.startFresh();
		this.problema = (ReplicatePortfolio) this.state.evaluator.p_problem;
		this.e1 = equity(1);
		this.e2 = equity(2);
		this.e3 = equity(3);
	}

	/** A node as the tree builders make it: a light clone of the prototype, then resetNode. */
	private GPNode novo(final String nome) {
		// Prototypes are looked up by name in function set f0; the first entry of each array is
		// cloned.
		final GPFunctionSet fs = (GPFunctionSet) ((GPInitializer) this.state.initializer).functionSetRepository
				.get("f0");
		final GPNode node = ((GPNode[]) fs.nodesByName.get(nome))[0].lightClone();
		node.resetNode(this.state, 0);
		return node;
	}

	private Equity equity(final int indice) {
		final Equity equity = (Equity) novo("Equity");
		// indexAsset is set before the lookup; the printing test expects e1 to show as PETR4 with
		// index 1.
		equity.indexAsset = indice;
		equity.asset = equity.infoDatabase.getAsset(equity.getNodeCode());
		return equity;
	}

	/**
	 * Links both ways, as in a built tree: the children, and each child's parent and argposition.
	 */
	private BaseFunction funcao(final String nome, final GPNode x1, final GPNode x2) {
		final BaseFunction node = (BaseFunction) novo(nome);
		node.children[0] = x1;
		node.children[1] = x2;
		x1.parent = node;
		x1.argposition = 0;
		x2.parent = node;
		x2.argposition = 1;
		return node;
	}

	/** One pass of node over the series, as evaluate walks it */
	private double[] passagem(final GPNode node) {
		// Each eval writes its value into the problem's input object, read back here as rd.x.
		final DatabaseProblemData rd = (DatabaseProblemData) this.problema.input;
		final double[] saida = new double[this.problema.trainingSetSize];
		// This resets i to 0 and makes a new enumerator; hasMoreElements rewinds i again when it
		// answers false, so the loop runs once per row, trainingSetSize times.
		this.problema.prepareToEvaluate(this.state, 0);
		for (int i = 0; this.problema.enumElements.hasMoreElements(); i++) {
			node.eval(this.state, 0, rd, this.problema.stack, null, this.problema);
			saida[i] = rd.x;
			this.problema.enumElements.nextElement();
		}
		return saida;
	}

	@Test
	public void evaluateScoresEachIndividualOverTheWholeSeries() {
		final GPIndividual[] inds = new GPIndividual[2];
		final BaseFunction[] max = new BaseFunction[2];
		for (int k = 0; k < 2; k++) {
			inds[k] = (GPIndividual) this.state.population.subpops[0].individuals[k];
			// Both individuals get the same Max(asset 1, asset 2) tree, hung under their tree
			// root.
			max[k] = funcao("Max", equity(1), equity(2));
			inds[k].trees[0].child = max[k];
			max[k].parent = inds[k].trees[0];
		}
		// ECJ prepares once for a batch, then evaluates each individual.
		this.problema.prepareToEvaluate(this.state, 0);
		this.problema.evaluate(this.state, inds[0], 0, 0);
		// This second call scores correctly after a single prepare because the enumeration rewound
		// i to 0 at the end of the first.
		this.problema.evaluate(this.state, inds[1], 0, 0);

		for (int k = 0; k < 2; k++) {
			final MDLFitness f = (MDLFitness) inds[k].fitness;
			// Max gives 3, 5, 3: squared errors 1, 1, 0; plus 0.5 * 2^(2 - 1).
			assertEquals(2.0 / 3 + 1, f.standardizedFitness(), DELTA);
			// Only the last row, where Max gives the target 3, has zero error.
			assertEquals(1, f.hits);
			assertEquals(2, f.totalBuildingBlocks);
			// completeSymbolicForm splits the weight 1 equally between Max's two children, so each
			// asset gets 0.5.
			assertTrue(f.symbolicForm, f.symbolicForm.contains("0.5*PETR4") && f.symbolicForm.contains("0.5*VALE3"));
			assertTrue(inds[k].evaluated);
		}
	}

	@Test
	public void functionNodesComputeTheirValuesAndPassStatistics() {
		final BaseFunction max = funcao("Max", this.e1, this.e2);
		final BaseFunction min = funcao("Min", this.e1, this.e2);
		final BaseFunction media = funcao("Media", this.e1, this.e2);
		final BaseFunction constante = funcao("Media", this.e3, equity(3));

		// Max of PETR4 1, 5, 3 and VALE3 3, 2, 3 is 3, 5, 3; Min is 1, 2, 3; their mean is 2, 3.5,
		// 3.
		assertArrayEquals(new double[] { 3, 5, 3 }, passagem(max), DELTA);
		assertArrayEquals(new double[] { 1, 2, 3 }, passagem(min), DELTA);
		// A second pass starts its sums again.
		passagem(media);
		assertArrayEquals(new double[] { 2, 3.5, 3 }, passagem(media), DELTA);
		// Both children of constante read the constant asset 3, so its mean is 4 and its variance
		// 0.
		passagem(constante);

		// Statistics are population values over the last pass: for 3, 5, 3 the mean is 11/3 and
		// the squared deviations 4/9, 16/9, 4/9 average to 8/9.
		assertEquals(11.0 / 3, max.media, DELTA);
		assertEquals(8.0 / 9, max.variance, DELTA);
		assertEquals(2, min.media, DELTA);
		assertEquals(2.0 / 3, min.variance, DELTA);
		assertEquals(8.5 / 3, media.media, DELTA);
		assertEquals(3.5 / 9, media.variance, DELTA);
		assertEquals(4, constante.media, DELTA);
		assertEquals(0, constante.variance, DELTA);
		// Equity loads its series' statistics once.
		assertEquals(3, this.e1.media, DELTA);
		assertEquals(8.0 / 3, this.e1.variance, DELTA);
	}

	@Test
	public void calibrationSolvesTheRegularizedLeastSquares() {
		// (H'H + I) b = H'y with H'H = [[2, 1], [1, 2]] and H'y = [4, 5].
		final double[][] b = OLSRegularized.OLSCoefficients(new double[][] { { 1 }, { 2 }, { 3 } },
				new double[][] { { 1, 0 }, { 0, 1 }, { 1, 1 } }, 1);
		assertEquals(7.0 / 8, b[0][0], DELTA);
		assertEquals(11.0 / 8, b[1][0], DELTA);

		// Max leaves H at zero: the singular system gives zero weights, and the fit is all error.
		final BaseFunction max = funcao("Max", funcao("Media", this.e1, this.e2), this.e2);
		// Zero regularization leaves the all-zero system singular, so the SVD solver returns the
		// least-squares answer, zero weights.
		this.problema.fatorRegularizacao = 0;
		max.calculateCoefficients(this.state, 0, this.problema.input, this.problema.stack, null, this.problema);
		assertEquals("0.0;0.0;", max.coeffString());
		// With zero weights every prediction is 0, so the error is the mean of the squared targets
		// 2, 4, 3.
		assertEquals((4 + 16 + 9) / 3.0, max.asrError, DELTA);
		assertEquals(0, max.variance, DELTA);
		// The child Media keeps its setup weights 1, 1.
		assertEquals(2, max.sumCoefficients(), DELTA);

		max.weights = new double[] { 1, -2 };
		// With weights 1, -2 the rows give -1 and -3: against -1 and -2 the squared errors 0 and 1
		// average to 0.5, and the outputs have mean -2 and variance 1.
		max.updateStatistics(new double[][] { { 1, 1 }, { 1, 2 } }, new double[][] { { -1 }, { -2 } });
		assertEquals(0.5, max.asrError, DELTA);
		assertEquals(-2, max.media, DELTA);
		assertEquals(1, max.variance, DELTA);
		// 5 is |1| + |-2| plus the child Media's 1 + 1, so the sum counts absolute weights over
		// the subtree.
		assertEquals(5, max.sumCoefficients(), DELTA);
	}

	@Test
	public void semanticCompatibilityAndEquality() {
		final BaseFunction max = funcao("Max", this.e1, this.e2);
		final BaseFunction min = funcao("Min", equity(1), equity(2));
		final BaseFunction outroMax = funcao("Max", equity(2), equity(1));
		final BaseFunction umFilho = funcao("Media", equity(1), this.e3);
		// Each node gets its statistics from one pass before the comparisons read them.
		passagem(max);
		passagem(min);
		passagem(umFilho);
		passagem(this.e3);

		// Same children: compatible through the children only when the function differs.
		assertEquals(0.95, max.getSemanticCompatibilityFunction(0, min), DELTA);
		assertEquals(0, max.getSemanticCompatibilityFunction(1, min), DELTA);
		assertEquals(0, max.getSemanticCompatibilityFunction(0, outroMax), DELTA);
		assertEquals(0.05, max.getSemanticCompatibilityFunction(1, outroMax), DELTA);
		// Sharing only asset 1 with max is enough for 0.95.
		assertEquals(0.95, max.getSemanticCompatibilityFunction(0, umFilho), DELTA);
		// Against a terminal: only whether it is one of the children.
		assertEquals(0.95, max.getSemanticCompatibilityFunction(0, this.e1), DELTA);
		assertEquals(0, max.getSemanticCompatibilityFunction(0, this.e3), DELTA);
		assertEquals(0, max.getSemanticCompatibilityFunction(1, this.e1), DELTA);

		assertEquals(0.05, this.e1.getSemanticCompatibilityFunction(1, this.e2), DELTA);
		assertEquals(0, this.e1.getSemanticCompatibilityFunction(0, this.e2), DELTA);
		assertEquals(0.95, this.e1.getSemanticCompatibilityFunction(0, max), DELTA);
		assertEquals(0, this.e3.getSemanticCompatibilityFunction(0, max), DELTA);
		assertEquals(0, this.e1.getSemanticCompatibilityFunction(1, max), DELTA);

		// Equity nodes made apart for the same asset are equal; different assets are not.
		assertTrue(this.e1.equals(equity(1)));
		assertFalse(this.e1.equals(this.e2));
		// outroMax was never evaluated: its statistics differ, so its children are compared, crosswise too.
		assertTrue(max.equals(outroMax));
		// Crossed children under another function, or the same function with another child, are
		// not equal.
		assertFalse(max.equals(funcao("Min", equity(2), equity(1))));
		assertFalse(max.equals(funcao("Max", equity(1), equity(3))));
	}

	@Test
	public void subtreeReplacementSwitchesOnlyTheNewPartOfTheCopy() {
		final BaseFunction media = funcao("Media", this.e1, this.e2);
		final BaseFunction max = funcao("Max", media, this.e3);
		final BaseFunction novo = funcao("Min", equity(1), equity(3));

		// The copy replaces e1; the checks below show the new subtree is cloned, marked switched
		// once with a new sigma, and hung under the copied Media.
		final GPNode copia = max.metaCloneReplacing(novo, this.e1, 0, this.state, 0);
		final SASCNode trocado = (SASCNode) copia.children[0].children[0];
		assertNotSame(max, copia);
		assertNotSame(media, copia.children[0]);
		assertTrue(trocado instanceof Min);
		assertNotSame(novo, trocado);
		assertTrue(trocado.switched);
		assertEquals(1, trocado.getCrossCount());
		// updateSigma multiplies sigma by exp of a Gaussian draw, which leaves it unchanged only
		// for a draw of exactly 0.
		assertTrue(trocado.getSigma() != novo.getSigma());
		assertSame(copia.children[0], trocado.parent);
		// Nodes copied from the original, the root and its untouched children, stay unswitched.
		assertFalse(((SASCNode) copia).switched);
		assertFalse(((SASCNode) copia.children[0].children[1]).switched);
		// The original and the new subtree are untouched.
		assertSame(this.e1, media.children[0]);
		assertFalse(novo.switched);
		assertEquals(0, novo.getCrossCount());

		// Replacing the root itself returns the switched clone of novo as the whole tree.
		final SASCNode raiz = (SASCNode) max.metaCloneReplacing(novo, max, 0, this.state, 0);
		assertTrue(raiz instanceof Min && raiz.switched);

		// This variant puts novo itself into the copy, neither cloned nor marked, and leaves max
		// as it was.
		final GPNode semClone = max.metaCloneReplacingNoSubclone(novo, media);
		assertSame(novo, semClone.children[0]);
		assertSame(media, max.children[0]);
		assertFalse(novo.switched);
	}

	@Test
	public void treesPrintNamesAssetsAndCoefficients() throws Exception {
		final BaseFunction max = funcao("Max", this.e1, funcao("Media", this.e2, this.e3));
		// Each function prints with its coefficients, here the default 1.0;1.0;, and each Equity
		// by its asset code.
		assertEquals("(Max (1.0;1.0;) PETR4 (Media (1.0;1.0;) VALE3 ITUB4))", max.makeLispTree());

		// ECJ 22 refuses gp.tree.latex, so each node takes its own latex key.
		preparar("-p", "gp.fs.0.func.0.latex=true", "-p", "gp.fs.0.func.3.latex=true");
		final BaseFunction latex = funcao("Max", this.e1, this.e2);
		assertEquals("", latex.coeffString());
		assertTrue(latex.toString(), latex.toString().startsWith("\\begin{minipage}{0.03\\textwidth} $$ Max _{\\sigma=1.000} $$"));
		assertTrue(this.e1.toString(), this.e1.toString().startsWith("\\begin{minipage}{0.03\\textwidth} $$ PETR4$$ $$index: 1"));
		assertTrue(this.e1.toString(), this.e1.toString().contains("X_{c}=0.0$$"));
	}

	/** What a fatal error during acao prints on the error log */
	private static String mensagemFatal(final EvolutionState estado, final Runnable acao) {
		final StringWriter texto = new StringWriter();
		// iniciar passes silent=true, so log 1 is unsilenced and pointed at a string writer before
		// acao runs.
		estado.output.getLog(1).silent = false;
		estado.output.getLog(1).writer = new PrintWriter(texto);
		try {
			acao.run();
			// Reaching this line means acao did not end the run.
			fail();
		} catch (final Output.OutputExitException e) {
			// fatal ends the run
		}
		return texto.toString();
	}

	@Test
	public void missingFilesEndTheRunWithTheirMessages() throws Exception {
		final Parameter base = new Parameter("teste");
		// Without a file parameter under teste, getInstance ends the run naming teste.file.
		final String semParametro = mensagemFatal(this.state, () -> AssetsDatabase.getInstance(this.state, base));
		assertTrue(semParametro, semParametro.contains("Base de Derivativos não encontrada!. Verifique o parâmetro teste.file"));

		// A fresh state is made for the next case.
		preparar();
		this.state.parameters.set(base.push("file"), "nao/existe.csv");
		final String semArquivo = mensagemFatal(this.state, () -> AssetsDatabase.getInstance(this.state, base));
		assertTrue(semArquivo, semArquivo.contains("Base de Derivativos não encontrada!. Verifique o parâmetro teste.file"));

		// A series path that does not exist makes DatabaseProblem.setup fail while startFresh sets
		// the problem up, and the message names eval.problem.file.
		final EvolutionState semSerie = iniciar("-p", "eval.problem.file=nao/existe.csv");
		final String serie = mensagemFatal(semSerie, semSerie::startFresh);
		assertTrue(serie, serie.contains("Problema ao ler a série temporal!. Verifique o parâmetro eval.problem.file"));
	}

}
