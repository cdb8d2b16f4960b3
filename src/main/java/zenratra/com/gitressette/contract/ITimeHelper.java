package zenratra.com.gitressette.contract;

/**
 * Receives on the main thread each tick of a TimerHelper.
 */
public interface ITimeHelper {

	void onInterval(int key);
}
