package ec.gp.database;

import ec.EvolutionState;
import ec.gp.GPNode;
import ec.gp.GPProblem;
import ec.util.Parameter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * A GP problem over a time series read from a file: a header line, then one row of
 * ';'-separated numbers per element.
 */
public abstract class DatabaseProblem extends GPProblem {

	private static final long serialVersionUID = 1L;

	private static final String DELIMITADOR = ";";

	public static final String P_FILE = "file";

	/** The rows of the series; a clone shares them. */
	protected double[][] database;

	public int trainingSetSize;

	/** The current row */
	public int i;

	public DatabaseEnumeration enumElements;

	public double fatorRegularizacao;

	@Override
	public void setup(final EvolutionState state, final Parameter base) {
		super.setup(state, base);
		final String nomeArquivo = state.parameters.getString(base.push(P_FILE), null);
		final ArrayList<double[]> linhas = new ArrayList<double[]>();
		try (final BufferedReader br = new BufferedReader(new FileReader(nomeArquivo))) {
			String linha = br.readLine(); // Header Csv.
			for (linha = br.readLine(); linha != null; linha = br.readLine()) {
				final String[] tokens = linha.split(DELIMITADOR);
				final double[] valores = new double[tokens.length];
				for (int j = 0; j < tokens.length; j++)
					valores[j] = Double.parseDouble(tokens[j].trim());
				linhas.add(valores);
			}
		} catch (final Exception e) {
			state.output.fatal("Problema ao ler a série temporal!. Verifique o parâmetro " + base.push(P_FILE));
		}
		this.database = linhas.toArray(new double[linhas.size()][]);
		this.trainingSetSize = this.database.length;
	}

	/** The row lag elements before the current one */
	public double[] getVariables(final int lag) {
		return this.database[this.i - lag];
	}

	public abstract double getTargetVariable();

	/** Starts a new enumeration at row 0; a clone gets its own enumerator. */
	@Override
	public void prepareToEvaluate(final EvolutionState state, final int threadnum) {
		this.i = 0;
		this.enumElements = new DatabaseEnumeration(this);
	}

	/** The largest lag that the terminals of the tree read: Equity, the only terminal, reads lag 0. */
	public int getLagMax(final GPNode node) {
		return 0;
	}

}
