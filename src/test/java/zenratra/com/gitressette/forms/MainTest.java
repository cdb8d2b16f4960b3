/*
 * Drives Main under Robolectric with taps, clock advances and lifecycle calls, then checks views,
 * dati and dialogs. partitaFissa swaps the shuffle for a known deal, so card slots and the leader
 * are fixed. Going by the tests' own comments, values 1..10 are DEN, 11..20 COP and 31..40 BAS,
 * each suit starting with its ace. Androids move on a timer, so attendi advances the main looper.
 * Saved files stay between avvia calls within one test, which is how recreation is checked.
 */
package zenratra.com.gitressette.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import zenratra.com.gitressette.R;
import zenratra.com.gitressette.type.DatiApplicazione;
import zenratra.com.gitressette.util.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Slots 0..9 Android 1, 10..19 Android 2, 20..29 Android 3, 30..39 the player, who holds the 4
	 * of DEN and so leads.
	 */
	private static final Integer[] MAZZO = {
		6, 7, 8, 9, 10, 13, 14, 15, 16, 17,
		18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
		28, 29, 30, 34, 35, 36, 37, 38, 39, 40,
		1, 2, 3, 4, 5, 11, 12, 31, 32, 33 };

	/**
	 * The controller of the latest avvia, kept so tests can stop and resume that Main.
	 */
	private ActivityController<Main> controller;

	/** Starts Main as the launcher does. */
	private Main avvia()
	{
		Context c = RuntimeEnvironment.getApplication();
		Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// setup() takes the Activity through create, start and resume; each call builds a fresh
		// Main that reads what the earlier one saved.
		controller = Robolectric.buildActivity(Main.class, i).setup();
		return controller.get();
	}

	/**
	 * Android 1 holds the ace and 4 of DEN, the 3, 5, 6 and 7 of COP and four BAS, so it leads.
	 */
	private static final Integer[] MAZZO_ANDROID = {
		1, 4, 13, 15, 16, 17, 35, 36, 37, 38,
		2, 5, 6, 7, 8, 9, 10, 11, 12, 14,
		18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
		3, 28, 29, 30, 31, 32, 33, 34, 39, 40 };

	private Main partitaFissa()
	{
		return partitaFissa(MAZZO);
	}

	/** START, then a fixed deal in place of the shuffled one. */
	private Main partitaFissa(Integer[] mazzo)
	{
		Main m = avvia();
		// START deals a shuffled hand first; the deck is then overwritten and dealt again, and
		// VisualizzaAChiTocca works out the leader from the new deal.
		m.findViewById(R.id.cmdGO).performClick();
		m.dati.arEstrazione.clear();
		m.dati.arEstrazione.addAll(Arrays.asList(mazzo));
		m.DistribuisciCarte();
		m.VisualizzaAChiTocca();
		return m;
	}

	private static ImageView carta(Main m, int valore)
	{
		// Searches only the player's slots 30..39 by tag; a played card keeps its tag, so it is
		// still found, only hidden.
		for (int x = 30; x < 40; x++)
			if (String.valueOf(valore).equals(m.imgCarte[x].getTag()))
				return m.imgCarte[x];
		throw new AssertionError("not in hand: " + valore);
	}

	/** Advances the clock in steps of 100 ms, so that each tick of the timer runs at its time. */
	private static void attendi(long ms)
	{
		// Rounds up to a multiple of 100: attendi(1900) runs 19 steps, attendi(150) runs 2.
		for (long t = 0; t < ms; t += 100)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String testo(Main m, int id)
	{
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	private static boolean visibile(Main m, int id)
	{
		return m.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int immagine(ImageView v)
	{
		// Compared with R.drawable ids, such as c00 on the player's slots before START.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialogo()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String messaggio(AlertDialog d)
	{
		return shadowOf(d).getMessage().toString();
	}

	private static void premi(AlertDialog d, int bottone)
	{
		// Idling runs what the click handler posted to the main looper before the test checks its
		// effects.
		d.getButton(bottone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void avvioMostraTavoloEScriveInstallID() throws Exception
	{
		Main m = avvia();
		assertEquals("START", testo(m, R.id.cmdGO));
		assertEquals("Player: 0", testo(m, R.id.lblPunteggioPlayer));
		assertEquals("Android 3: 0", testo(m, R.id.lblPunteggioAndroid3));
		for (int x = 30; x < 40; x++)
		{
			assertEquals(View.VISIBLE, m.imgCarte[x].getVisibility());
			assertEquals(R.drawable.c00, immagine(m.imgCarte[x]));
		}
		assertNotNull(m.getActionBar());
		RoboMenu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		assertEquals("Info", menu.findItem(R.id.MnInfo).getTitle().toString());
		File ini = new File(m.getFilesDir(), "appinit.txt");
		String id = FileHelper.leggiBodyFile(ini.getPath());
		// Eight digits, a dash, then digits; the second avvia must read back the same id, so it is
		// written once and then reused.
		assertTrue(id, id.matches("\\d{8}-\\d+"));
		// The state file already exists after the first start, with stato 0.
		assertEquals(0, ((DatiApplicazione) FileHelper.getDati(m)).stato);
		assertEquals(id, avvia().InstallaID);
	}

	@Test
	public void startDistribuisceEDiceChiGioca() throws Exception
	{
		Main m = avvia();
		m.findViewById(R.id.cmdGO).performClick();
		assertEquals("LEAVE", testo(m, R.id.cmdGO));
		assertEquals(1, ((DatiApplicazione) FileHelper.getDati(m)).stato);
		// The holder of the DEN 4 leads: slot / 10 + 1 gives the seat, e.g. slot 33 gives 4, the
		// player.
		int primo = m.dati.arEstrazione.indexOf(4) / 10 + 1;
		assertEquals(primo < 4 ? "Play Android " + primo : "You play", testo(m, R.id.lblMessaggio));
		for (int x = 30; x < 40; x++)
			assertEquals(m.GetImageDaIndice(m.dati.arEstrazione.get(x)), immagine(m.imgCarte[x]));
		// 40 minus carteRimanenti counts cards played: none at 1900 ms, and at 2000 ms one if an
		// Android leads.
		attendi(1900);
		assertEquals(0, 40 - m.dati.carteRimanenti);
		attendi(100);
		assertEquals(primo < 4 ? 1 : 0, 40 - m.dati.carteRimanenti);
	}

	@Test
	public void giocataDelGiocatoreERifiuti()
	{
		Main m = partitaFissa();
		// 31 is the ace of BAS: refused as a lead, and carteRimanenti stays 40.
		carta(m, 31).performClick();
		assertEquals("Playing at sticks is not allowed!", testo(m, R.id.lblMessaggio));
		assertEquals(40, m.dati.carteRimanenti);

		carta(m, 4).performClick();
		assertEquals(View.INVISIBLE, carta(m, 4).getVisibility());
		assertEquals("4", m.findViewById(R.id.imgCartaPlayer).getTag());
		assertEquals("Play Android 1", testo(m, R.id.lblMessaggio));

		// Android 1 takes the first trick and leads the second in DEN, then it is the player's turn.
		attendi(14000);
		// seme 0 is the led DEN; 11 is COP while the player still holds DEN cards, so it is
		// refused and stays visible.
		assertEquals(4, m.dati.ToccaAlGiocatore);
		assertEquals(0, m.dati.seme);
		carta(m, 11).performClick();
		assertEquals("Card is not allowed!", testo(m, R.id.lblMessaggio));
		assertEquals(View.VISIBLE, carta(m, 11).getVisibility());
	}

	@Test
	public void gliAndroidGiocanoOgniDueSecondiEVinceIlTre()
	{
		Main m = partitaFissa();
		carta(m, 3).performClick();
		// Android 1 answers at 2000 ms, not at 1900; by 6000 ms all three have played and preleva
		// marks the full trick.
		attendi(1900);
		assertFalse(visibile(m, R.id.imgCartaAndroid1));
		attendi(100);
		assertTrue(visibile(m, R.id.imgCartaAndroid1));
		attendi(4000);
		assertTrue(visibile(m, R.id.imgCartaAndroid3));
		assertTrue(visibile(m, R.id.imgCartaPlayer));
		assertTrue(m.dati.preleva);
		// The 3 beats Android 1's higher DEN, and the off-suit cards never win.
		attendi(2000);
		assertFalse(visibile(m, R.id.imgCartaPlayer));
		assertEquals(4, m.dati.ToccaAlGiocatore);
		// The player takes the four cards of the trick, including the 3, and leads next.
		assertEquals(4, m.dati.carteGiocatore.size());
		assertTrue(m.dati.carteGiocatore.contains(3));
		assertEquals("You play", testo(m, R.id.lblMessaggio));
	}

	@Test
	public void androidApreColSemePiuLungo()
	{
		// Both suits that Android 1 may lead hold an ace, 2 or 3, so it leads the weakest card of
		// the longer one, COP.
		Main m = partitaFissa(MAZZO_ANDROID);
		// Going back to the app starts the timer of the Android that leads.
		controller.pause().stop();
		controller.restart().resume();
		// COP holds four of Android 1's cards against two DEN; with the 3 counting high, the
		// weakest of 3, 5, 6 and 7 is the 5, tag 15.
		attendi(2000);
		assertEquals("15", m.findViewById(R.id.imgCartaAndroid1).getTag());
	}

	@Test
	public void fineManoMostraIPuntiERiprende()
	{
		Main m = avvia();
		m.findViewById(R.id.cmdGO).performClick();
		// At most 300 rounds. On the player's turn, slots are clicked in order until
		// carteRimanenti drops, since a refused card leaves it unchanged; otherwise 2 s pass.
		for (int giri = 0; giri < 300 && m.dati.stato == 1; giri++)
		{
			if (m.dati.ToccaAlGiocatore == 4 && !m.dati.preleva)
			{
				int prima = m.dati.carteRimanenti;
				for (int x = 30; x < 40 && m.dati.carteRimanenti == prima; x++)
					if (m.imgCarte[x].getVisibility() == View.VISIBLE)
						m.imgCarte[x].performClick();
			}
			else
				attendi(2000);
		}
		assertEquals(2, m.dati.stato);
		int somma = m.dati.ScoreGiocatore + m.dati.ScorePC1 + m.dati.ScorePC2 + m.dati.ScorePC3;
		// 21 as a rule, e.g. 13 + 2 + 0 + 6 in punteggioDellaMano; 33 when one seat takes every
		// card and the other three get 11 each, as in finePartitaA51VintaEPersa.
		assertTrue(String.valueOf(somma), somma == 21 || somma == 33);
		assertEquals("Player: " + m.dati.ScoreGiocatore, testo(m, R.id.lblPunteggioPlayer));
		String punti = m.dati.lblPuntiGiocatore + "\n" + m.dati.lblPuntiPC1 + "\n" + m.dati.lblPuntiPC2 + "\n" + m.dati.lblPuntiPC3;
		assertEquals(punti, messaggio(dialogo()));

		// Main created again shows the dialog again; its OK deals the next hand.
		Main nuovo = avvia();
		assertEquals(punti, messaggio(dialogo()));
		premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, nuovo.dati.stato);
		assertEquals("LEAVE", testo(nuovo, R.id.cmdGO));
		for (int x = 30; x < 40; x++)
			assertEquals(View.VISIBLE, nuovo.imgCarte[x].getVisibility());
	}

	@Test
	public void punteggioDellaMano()
	{
		Main m = partitaFissa();
		// Ace of BAS 11, another ace 1, three point cards 1; two aces 2; the rest to the last taker.
		m.dati.carteGiocatore.addAll(Arrays.asList(31, 1, 2, 3, 8));
		m.dati.cartePC1.addAll(Arrays.asList(11, 21));
		m.dati.ultPresa = 3;
		m.ContaPunteggio();
		// The four totals add up to 21.
		assertEquals("Player: 13\nAndroid 1: 2\nAndroid 2: 0\nAndroid 3: 6", messaggio(dialogo()));
		assertEquals("Android 3: 6", testo(m, R.id.lblPunteggioAndroid3));
	}

	@Test
	public void finePartitaA51VintaEPersa()
	{
		Main m = partitaFissa();
		// Taking every card leaves the player 0 and gives each Android 11, so Android 1 goes from
		// 45 to 56 and the match ends as the player's win.
		m.dati.ScorePC1 = 45;
		m.dati.carteGiocatore.addAll(m.dati.arEstrazione);
		m.dati.ultPresa = 4;
		m.ContaPunteggio();
		assertEquals("Player: 0\nAndroid 1: 11\nAndroid 2: 11\nAndroid 3: 11", messaggio(dialogo()));
		premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("You won!!", testo(m, R.id.lblMessaggio));
		assertEquals("START", testo(m, R.id.cmdGO));

		m.dati.ScoreGiocatore = 45;
		m.dati.carteGiocatore.clear();
		// Now Android 2 takes every card: the player goes from 45 to 56 and loses.
		m.dati.cartePC2.addAll(m.dati.arEstrazione);
		m.dati.ultPresa = 2;
		m.ContaPunteggio();
		premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(56, m.dati.ScoreGiocatore);
		assertEquals("You lost..", testo(m, R.id.lblMessaggio));
	}

	@Test
	public void abbandonaAzzeraETornaAStart()
	{
		Main m = partitaFissa();
		carta(m, 4).performClick();
		// Leaving must reset this 30 to 0, and the later 4 s must bring no Android card, so the
		// timer stops too.
		m.dati.ScorePC2 = 30;
		m.findViewById(R.id.cmdGO).performClick();
		assertEquals("You want to leave?", messaggio(dialogo()));
		premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("START", testo(m, R.id.cmdGO));
		assertEquals("Android 2: 0", testo(m, R.id.lblPunteggioAndroid2));
		assertFalse(visibile(m, R.id.imgCartaPlayer));
		assertEquals(R.drawable.c00, immagine(m.imgCarte[30]));
		attendi(4000);
		assertFalse(visibile(m, R.id.imgCartaAndroid1));
	}

	@Test
	public void abbandonaDuranteLaPresaPoiStart()
	{
		Main m = partitaFissa();
		carta(m, 4).performClick();
		// After 6 s the trick is full and waits to be collected when the player leaves.
		attendi(6000);
		assertTrue(m.dati.preleva);
		m.findViewById(R.id.cmdGO).performClick();
		premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
		m.findViewById(R.id.cmdGO).performClick();
		// The player leads only while holding the DEN 4, so carta finds it after the new deal.
		if (m.dati.ToccaAlGiocatore == 4)
			carta(m, 4).performClick();
		attendi(2000);
		assertTrue(visibile(m, R.id.imgCartaAndroid1) || visibile(m, R.id.imgCartaAndroid2) || visibile(m, R.id.imgCartaAndroid3));
	}

	@Test
	public void stopEStartNonRaddoppiaIlTimer()
	{
		Main m = partitaFissa();
		carta(m, 4).performClick();
		// Stopped halfway through the 2 s wait; after resume the card comes at 2000 ms and not at
		// 1500, so the wait starts again in full and no second timer runs.
		attendi(1000);
		controller.pause().stop();
		attendi(3000);
		assertFalse(visibile(m, R.id.imgCartaAndroid1));
		controller.restart().resume();
		attendi(1500);
		assertFalse(visibile(m, R.id.imgCartaAndroid1));
		attendi(500);
		assertTrue(visibile(m, R.id.imgCartaAndroid1));
	}

	@Test
	public void infoDaBottoneEDaMenu()
	{
		Main m = avvia();
		String condizioni = m.getString(R.string.Condizioni);
		// The button and the menu item show the same conditions dialog, and OK closes it.
		m.findViewById(R.id.cmdInfo).performClick();
		assertEquals(condizioni, messaggio(dialogo()));
		premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialogo().isShowing());
		shadowOf(m).clickMenuItem(R.id.MnInfo);
		assertTrue(dialogo().isShowing());
		assertEquals(condizioni, messaggio(dialogo()));
	}

	@Test
	public void ripresaDopoUnaNuovaCreazione()
	{
		Main m = partitaFissa();
		carta(m, 4).performClick();
		m.dati.ScorePC3 = 7;
		// Saved by hand because ScorePC3 changed after the move's own save.
		m.SalvaDati();
		Main nuovo = avvia();
		assertEquals("LEAVE", testo(nuovo, R.id.cmdGO));
		assertEquals("Play Android 1", testo(nuovo, R.id.lblMessaggio));
		assertEquals("Android 3: 7", testo(nuovo, R.id.lblPunteggioAndroid3));
		assertEquals("4", nuovo.findViewById(R.id.imgCartaPlayer).getTag());
		for (int x = 30; x < 40; x++)
		{
			assertEquals(m.imgCarte[x].getTag(), nuovo.imgCarte[x].getTag());
			assertEquals(m.imgCarte[x].getVisibility(), nuovo.imgCarte[x].getVisibility());
		}
		// The Android timer starts again on the recreated Main.
		attendi(2000);
		assertTrue(visibile(nuovo, R.id.imgCartaAndroid1));
	}

	@Test
	public void erroriDiLetturaESalvataggio() throws Exception
	{
		Context c = RuntimeEnvironment.getApplication();
		// A directory under the install-id file's name makes that file unreadable, so start shows
		// the error dialog.
		new File(c.getFilesDir(), "appinit.txt").mkdirs();
		Main m = avvia();
		assertEquals("Error", shadowOf(dialogo()).getTitle().toString());

		File dati = m.getFileStreamPath("dati.dat");
		dati.delete();
		// Likewise for dati.dat, so the save done on START fails and shows an error.
		dati.mkdirs();
		premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
		m.findViewById(R.id.cmdGO).performClick();
		assertTrue(dialogo().isShowing());
		assertEquals("Error", shadowOf(dialogo()).getTitle().toString());

		// A saved state that cannot be read shows the error, and the table starts empty.
		dati.delete();
		// "x" is no object stream, so reading it fails; the error shows and the table stays at
		// START.
		FileHelper.salvaBodyFile(c, dati.getPath(), "x");
		Main nuovo = avvia();
		assertEquals("Error", shadowOf(dialogo()).getTitle().toString());
		assertEquals("START", testo(nuovo, R.id.cmdGO));
	}
}
