package zenratra.com.gitressette.util;

import java.util.Calendar;

/**
 * Holds the date at which it is created.
 */
public class DateUtil {

	private final Calendar data = Calendar.getInstance();

	/**
	 * The date as the number yyyymmdd.
	 */
	public int GetDateISO()
	{
		return data.get(Calendar.YEAR) * 10000 + (data.get(Calendar.MONTH) + 1) * 100 + data.get(Calendar.DAY_OF_MONTH);
	}
}
