/*
 * Builds and shows the app's AlertDialogs on a given Activity. All but ShowError go through Crea,
 * whose positive button calls chiamante.OnYes with the dialog's key, so one IDialogConfirm can
 * tell several dialogs apart. No, a cancel and ShowError's OK only dismiss the dialog and call
 * nothing.
 */
package zenratra.com.gitressette.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import zenratra.com.gitressette.R;
import zenratra.com.gitressette.contract.IDialogConfirm;
import zenratra.com.gitressette.type.DatiApplicazione;

/**
 * The app's dialogs. OK (or Yes) hands the dialog's key back to OnYes.
 */
public class DialogForm {

	/**
	 * Only informs: its OK button has no listener, so pressing it just closes the dialog.
	 */
	public static void ShowError(Activity form, Exception e)
	{
		new AlertDialog.Builder(form)
			.setTitle(R.string.Errore)
			.setMessage(e.toString())
			.setPositiveButton(R.string.OK, null)
			.show();
	}

	public static void ShowConfirm(Activity form, String titolo, String messaggio, String key, IDialogConfirm chiamante)
	{
		Crea(form, titolo, messaggio, R.string.Si, key, chiamante)
			.setNegativeButton(R.string.No, null)
			.show();
	}

	/**
	 * When annullabile is false, the back key and outside taps can't close it, so only OK, and
	 * with it OnYes, ends the dialog.
	 */
	public static void ShowCondizioni(Activity form, String key, boolean annullabile, IDialogConfirm chiamante)
	{
		Crea(form, form.getString(R.string.Info), form.getString(R.string.Condizioni), R.string.OK, key, chiamante)
			.setCancelable(annullabile)
			.show();
	}

	public static void ShowAdv(Activity form, String key, String testo, IDialogConfirm chiamante)
	{
		Crea(form, form.getString(R.string.Pubblicita), testo, R.string.OK, key, chiamante).show();
	}

	/**
	 * The points of the hand; it can't be cancelled, because the game waits for its OK.
	 */
	public static void ShowEndStep(Activity form, String key, DatiApplicazione dati, IDialogConfirm chiamante)
	{
		String punti = dati.lblPuntiGiocatore + "\n" + dati.lblPuntiPC1 + "\n" + dati.lblPuntiPC2 + "\n" + dati.lblPuntiPC3;
		Crea(form, form.getString(R.string.FineMano), punti, R.string.OK, key, chiamante)
			.setCancelable(false)
			.show();
	}

	/**
	 * key and chiamante are final so the anonymous listener can capture them; each dialog keeps
	 * the key it was built with.
	 */
	private static AlertDialog.Builder Crea(Activity form, String titolo, String messaggio, int ok, final String key, final IDialogConfirm chiamante)
	{
		return new AlertDialog.Builder(form)
			.setTitle(titolo)
			.setMessage(messaggio)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					chiamante.OnYes(key);
				}
			});
	}
}
