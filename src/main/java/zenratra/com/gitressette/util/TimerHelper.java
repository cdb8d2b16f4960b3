package zenratra.com.gitressette.util;

import android.os.Handler;
import android.os.Looper;

import zenratra.com.gitressette.contract.ITimeHelper;

/**
 * After start() calls onInterval(key) on the main thread every period milliseconds, until
 * cancel().
 */
public class TimerHelper implements Runnable {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ITimeHelper chiamante;
	private final int key;
	private final int periodo;

	public TimerHelper(ITimeHelper chiamante, int key, int periodo)
	{
		this.chiamante = chiamante;
		this.key = key;
		this.periodo = periodo;
	}

	public void start()
	{
		handler.postDelayed(this, periodo);
	}

	public void cancel()
	{
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		// The next tick is queued first, so that onInterval may cancel it.
		handler.postDelayed(this, periodo);
		chiamante.onInterval(key);
	}
}
