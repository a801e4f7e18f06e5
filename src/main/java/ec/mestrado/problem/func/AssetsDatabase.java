/*
 * Loads a semicolon-separated file into a map from asset code to an info table, shared through one
 * static instance. The file name comes from the "file" parameter under the caller's base. getAsset
 * returns the text from the sixth column of the row whose first column matches the code. Every
 * getInstance call runs setup again, so the file is reread and the map rebuilt each time.
 */
package ec.mestrado.problem.func;

import ec.EvolutionState;
import ec.Setup;
import ec.util.Parameter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Hashtable;

public class AssetsDatabase implements Setup {
	private static final long serialVersionUID = -1593405580220665945L;

	/**
	 * The outer key is the first CSV column; the inner table holds only the ASSET entry, and only
	 * when that row has the column.
	 */
	private Hashtable<String, Hashtable<String, Object>> assets;

	private static final String DELIMITADOR = ";";

	private static final String P_DERIVATIVES_DATABASE_FILE = "file";

	private static final String ASSET = "asset";

	private static AssetsDatabase instance;

	private AssetsDatabase() {

	}

	public final static AssetsDatabase getInstance(final EvolutionState state, final Parameter base) {
		if (AssetsDatabase.instance == null)
			AssetsDatabase.instance = new AssetsDatabase();

		// The instance is reused, but this call reloads the file on every request.
		AssetsDatabase.instance.setup(state, base);

		return AssetsDatabase.instance;
	}

	public String getAsset(final String code) {
		final Hashtable<String, Object> derivativeInfo = this.assets.get(code);
		String asset = (String) derivativeInfo.get(ASSET);

		// A row with fewer than six columns stored no ASSET entry, so the code reads it as an
		// empty name.
		if (asset == null)
			asset = "";

		return asset;
	}

	public void setup(final EvolutionState state, final Parameter base) {
		carregarElementos(state, base);
	}

	private void carregarElementos(final EvolutionState state, final Parameter base) {
		// A fresh table is built on each load, so entries from an earlier file do not carry over.
		this.assets = new Hashtable<String, Hashtable<String, Object>>();
		try {
			final String nomeArquivo = state.parameters.getString(base.push(P_DERIVATIVES_DATABASE_FILE), null);

			if (nomeArquivo == null) {
				state.output.fatal(
								"Base de Derivativos não encontrada!. Verifique o parâmetro "
										+ base.push(P_DERIVATIVES_DATABASE_FILE));
			}

			final FileReader reader = new FileReader(nomeArquivo);
			final BufferedReader br = new BufferedReader(reader);
			// The first line is a header and is read only to skip it.
			String linha = br.readLine(); // Header Csv.
			for (linha = br.readLine(); linha != null; linha = br.readLine()) {
				// Rows are split on ";". If a code appears twice, the later row replaces the
				// earlier one.
				final String[] tokens = linha.split(DELIMITADOR);
				final Hashtable<String, Object> derivative = new Hashtable<String, Object>();
				if (tokens.length > 5) {
					derivative.put(ASSET, tokens[5]);
				}
				// Adiciona o código do ativo e as infos dele.
				this.assets.put(tokens[0], derivative);
			}
			br.close();

		} catch (final FileNotFoundException e) {
			state.output.fatal("Base de Derivativos não encontrada!. Verifique o parâmetro "
					+ base.push(P_DERIVATIVES_DATABASE_FILE));
		} catch (final Exception e) {
			// Any other failure, such as an I/O error while reading, ends in this generic fatal
			// report.
			state.output.fatal("Problema ao manipular a base de Derivativos!");
		}
	}

}
