package ec.gp.database;

/**
 * Walks the rows of its owner problem by moving the owner's current row i. When it answers that
 * there is no more, it rewinds i to 0, so the next individual gets a full pass too.
 */
public class DatabaseEnumeration {

	private final DatabaseProblem owner;

	public DatabaseEnumeration(final DatabaseProblem owner) {
		this.owner = owner;
	}

	public boolean hasMoreElements() {
		if (this.owner.i < this.owner.trainingSetSize)
			return true;
		this.owner.i = 0;
		return false;
	}

	public void nextElement() {
		this.owner.i++;
	}

}
