/*
 * Runs a full evolution from the shipped parameter file and checks the best individual of the run:
 * its standardized fitness is finite, its portfolio is a sum of q*ASSET terms over four assets,
 * the problem reports the angeline meta-control method, and the statistics file repeats the
 * portfolio and the tree under its best-of-run heading.
 */
package ec.mestrado.problem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import ec.EvolutionState;
import ec.Evolve;
import ec.gp.GPIndividual;
import ec.gp.sasc.util.MDLFitness;
import ec.simple.SimpleStatistics;
import ec.util.ParameterDatabase;

public class ReplicatePortfolioTest {

	public static final String PARAMS = "src/main/resources/ec/mestrado/problem/replicate.params";

	@Test
	public void evolvesAPortfolioOfTheShippedAssets() throws Exception {
		final EvolutionState state = Evolve.initialize(new ParameterDatabase(new File(PARAMS),
				new String[] { "-p", "silent=true", "-p", "stat.file=$target/run-test.stat" }), 0);
		// Fatal errors then throw Output.OutputExitException instead of ending the process, so a
		// failed run fails the test.
		state.output.setThrowsErrors(true);
		state.run(EvolutionState.C_STARTED_FRESH);
		Evolve.cleanup(state);

		final GPIndividual best = (GPIndividual) ((SimpleStatistics) state.statistics).best_of_run[0];
		final MDLFitness fitness = (MDLFitness) best.fitness;
		assertTrue(Double.isFinite(fitness.standardizedFitness()));
		// Each term is a number, '*' and one of the four asset codes, joined by " + " as
		// getSymbolicEquation writes them.
		assertTrue(fitness.symbolicForm,
				fitness.symbolicForm.matches("[0-9.]+\\*(PETR4|VALE3|ITUB4|BBDC4)( \\+ [0-9.]+\\*(PETR4|VALE3|ITUB4|BBDC4))*"));
		assertEquals("angeline", ((ReplicatePortfolio) state.evaluator.p_problem).getMetaControleMethod());

		final String stat = new String(Files.readAllBytes(new File("target/run-test.stat").toPath()), "UTF-8");
		final String bestOfRun = stat.substring(stat.indexOf("Best Individual of Run:"));
		assertTrue(bestOfRun, bestOfRun.contains("Portfolio: " + fitness.symbolicForm));
		assertTrue(bestOfRun, bestOfRun.contains("Tree 0:"));
	}

}
