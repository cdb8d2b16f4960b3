package zenratra.com.gitressette.util;

import java.util.Random;

public class Enviroment {

	private static final Random rnd = new Random();

	/**
	 * A uniform number from min to max, both included.
	 */
	public static int Random(int min, int max)
	{
		return min + rnd.nextInt(max - min + 1);
	}
}
