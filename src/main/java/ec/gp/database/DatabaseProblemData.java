package ec.gp.database;

import ec.gp.GPData;

/** The value that a node writes and its parent reads. */
public class DatabaseProblemData extends GPData {

	private static final long serialVersionUID = 1L;

	public double x;

}
