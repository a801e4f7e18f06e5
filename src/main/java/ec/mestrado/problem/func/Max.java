/*
 * Combines two child outputs by taking the larger one, row by row over the training set, and keeps
 * running sums so that the last row yields this node's mean and variance. Both children share one
 * data object, each read and then overwritten in turn, and the result is left in it for the
 * parent. Those statistics drive the first test in equals.
 */
package ec.mestrado.problem.func;

import ec.EvolutionState;
import ec.Problem;
import ec.gp.ADFStack;
import ec.gp.GPData;
import ec.gp.GPIndividual;
import ec.gp.database.DatabaseProblem;
import ec.gp.database.DatabaseProblemData;
import ec.gp.sasc.SASCNode;
import ec.gp.sasc.util.Utilitarios;

public class Max extends BaseFunction
{

    private static final long serialVersionUID = 2464113730280806258L;
    
    private int sizeH = 2;
    
	public String getNodeName() { return "Max"; }

	/**
	 * Não tem média final em Max/Min
	 */
	protected void calculateH(double[][] H, int i, double x1, double x2)
	{
		// não tem média final
	}

	protected int getSizeH()
	{
		return sizeH;
	}
	
	/**
	 * Per-row outputs, sized from trainingSetSize on the first eval and reused by every later
	 * call.
	 */
	double x[][] = null;
	double somaX, somaX2;
	
	public void eval(EvolutionState state, int thread, GPData input, ADFStack stack, GPIndividual individual, Problem problem)
	{
		DatabaseProblem problema = (DatabaseProblem)problem;
		
		if(x == null)
		{
			x = new double[problema.trainingSetSize][1];
		}
		
		// Row 0 opens a pass, so sums from a pass that stopped before its last row are dropped.
		if(problema.i == 0)
		{
			somaX = 0;
			somaX2 = 0;
		}
		DatabaseProblemData rd = ((DatabaseProblemData)(input));
		// Each child overwrites rd.x, so its value is copied out before the next child runs;
		// children giving 2 and 5 leave 5.
		children[0].eval(state,thread,input,stack,individual,problem);
		double x1 = rd.x;
		children[1].eval(state,thread,input,stack,individual,problem);
		double x2 = rd.x;
		rd.x =  func(x1,x2);
		
		// acumula as somas; na última iteração calcula a média e a variância
		if(problema.i+1 < problema.trainingSetSize)
		{
			x[problema.i][0] = rd.x;
			somaX += x[problema.i][0];
			somaX2 += Math.pow(x[problema.i][0], 2);
		}
		else if(problema.i+1 == problema.trainingSetSize)
		{
			x[problema.i][0] = rd.x;
			somaX += x[problema.i][0];
			somaX2 += Math.pow(x[problema.i][0], 2);
	
			// Population statistics: outputs 1 and 3 give somaX=4, somaX2=10, media=2 and
			// variance=10/2-4=1.
			media = somaX / problema.trainingSetSize;
			variance = (somaX2 / problema.trainingSetSize) - Math.pow(media, 2);
			somaX = 0;
			somaX2 = 0;
		}
	}

	public double func(double x1, double x2)
	{
		return Math.max(x1,x2);
	}
			
	public String toString()
	{ 
		// Without weights the base class text is used; the LaTeX form scales sigma and the
		// semantic factor by 1000.
		if(weights == null)
		{
			return super.toString();
		}
		if(useLatex)
		{
			return "\\begin{minipage}{0.03\\textwidth} $$ "+getNodeName()+
		     " _{\\sigma="+Utilitarios.format(getSigma()*1000, 3)+"} $$" +
		     " $$  X_{c}="+Utilitarios.format(getCrossCount(),1)+"$$" + 
		     " $$ \\lambda="+Utilitarios.format(lastSemanticFactor*1000,3)+"$$ " + 
		     " \\end{minipage}";
		}
		else
		{
			return getNodeName()+" ("+coeffString()+")";
		}    
	}
    
    public boolean equals(Object obj)
    {
        // Any function node or Equity with exactly the same mean and variance is equal, whatever
        // its type or children.
        if(obj instanceof BaseFunction || obj instanceof Equity)
        {
            double outraMedia, outraVariancia;

            if(obj instanceof BaseFunction)
            {
                BaseFunction outraFuncao = (BaseFunction) obj;
                outraMedia = outraFuncao.media;
                outraVariancia = outraFuncao.variance;
            }
            else
            {
                Equity outraAcao = (Equity) obj;
                outraMedia = outraAcao.media;
                outraVariancia = outraAcao.variance;
            }

            if((media == outraMedia && variance == outraVariancia))
            {
                return true;
            }
        }          

        // Otherwise only another Max can match, with children compared in place and then swapped,
        // as max ignores argument order.
        if(!(obj instanceof Max))
        {
            return false;
        }

        Max outro = (Max) obj;

        SASCNode filho0 = (SASCNode) this.children[0];
        SASCNode filho1 = (SASCNode) this.children[1];

        boolean ramo0 = filho0.equals(outro.children[0]);
        boolean ramo1 = filho1.equals(outro.children[1]);
        // If just one child matches in place, the result is false without trying the swapped
        // order.
        if(ramo0 != ramo1)
        {
            return false;
        }

        if(ramo0)
        {
            return true;
        }

        ramo0 = filho0.equals(outro.children[1]);
        ramo1 = filho1.equals(outro.children[0]);

        if(ramo0 && ramo1)
        {
            return true;
        }

        return false;
    }
}
