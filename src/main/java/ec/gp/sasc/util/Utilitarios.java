package ec.gp.sasc.util;

import java.util.Locale;

public class Utilitarios {

	/** The value written with the given number of decimals */
	public static String format(final double value, final int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", value);
	}

}
