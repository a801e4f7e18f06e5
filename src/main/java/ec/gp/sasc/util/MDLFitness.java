package ec.gp.sasc.util;

import ec.gp.koza.KozaFitness;

/** Koza fitness whose standardized value is the error plus the regularization of the tree. */
public class MDLFitness extends KozaFitness {

	private static final long serialVersionUID = 1L;

	/** The portfolio equation of the individual */
	public String symbolicForm;

	/** The number of distinct assets in the portfolio */
	public int totalBuildingBlocks;

	public void setMDLFitness(final double mdl, final double regularization) {
		this.standardizedFitness = mdl + regularization;
	}

	@Override
	public String fitnessToStringForHumans() {
		return super.fitnessToStringForHumans() + " Portfolio: " + this.symbolicForm;
	}

}
