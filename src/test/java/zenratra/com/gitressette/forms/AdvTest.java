/*
 * Starts AdvServer as its own JVM process, sends the app's HTTP traffic to it through the proxy
 * properties, then builds Main and checks the ad dialog. The server's log lines come back through
 * riga: the first gives the port, the next shows the id Main asked with.
 */
package zenratra.com.gitressette.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The ad on start, through the stand-in stubs/AdvServer.java reached as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvTest {

	private Process stub;
	private BufferedReader log;

	private void avviaStub(String... testo) throws Exception
	{
		// The java launcher runs the single source file directly; port 0 lets the server pick a
		// free port, and it uses only the first text argument as the ad.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/AdvServer.java", "0"));
		cmd.addAll(Arrays.asList(testo));
		stub = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		log = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// The first line reads "AdvServer listening on port N", so the text after the last space
		// is the port; the proxy is set only once the server is up.
		String avviato = riga();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", avviato.substring(avviato.lastIndexOf(' ') + 1));
	}

	/** The stand-in's next log line, waited for up to 30 s. */
	private String riga() throws Exception
	{
		for (int x = 0; x < 600 && !log.ready(); x++)
			Thread.sleep(50);
		return log.readLine();
	}

	/** Lets the ad request finish and its result reach the main thread. */
	private static void attendiRichiesta() throws Exception
	{
		CountDownLatch fatto = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this countdown runs only after an
		// AsyncTask already queued there, such as the ad request, has finished; idling the main
		// looper then delivers its onPostExecute.
		AsyncTask.SERIAL_EXECUTOR.execute(fatto::countDown);
		assertTrue(fatto.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void ferma()
	{
		stub.destroy();
		// Cleared so later tests in the same JVM send no requests to the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void adMostrataInUnDialogo() throws Exception
	{
		avviaStub("New decks in the shop");
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("GetADV id=" + m.InstallaID, riga());
		attendiRichiesta();
		assertEquals("New decks in the shop", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void adVuotaNonMostraNulla() throws Exception
	{
		avviaStub();
		Robolectric.buildActivity(Main.class).setup();
		riga();
		attendiRichiesta();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
