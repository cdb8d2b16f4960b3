package zenratra.com.gitressette.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import zenratra.com.gitressette.type.DatiApplicazione;

public class FileHelper {

	private final static String FILE_DATI = "dati.dat";

	/**
	 * Writes the state to the app's private file.
	 */
	public static void salvaDati(Context context, DatiApplicazione dati) throws IOException
	{
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_DATI, Context.MODE_PRIVATE)))
		{
			out.writeObject(dati);
		}
	}

	/**
	 * Reads the state back, or returns null when none was saved.
	 */
	public static Object getDati(Context context) throws IOException, ClassNotFoundException
	{
		if (!context.getFileStreamPath(FILE_DATI).exists())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_DATI)))
		{
			return in.readObject();
		}
	}

	/**
	 * Returns the body of a text file; a missing file throws FileNotFoundException.
	 */
	public static String leggiBodyFile(String path) throws IOException
	{
		try (FileInputStream in = new FileInputStream(path))
		{
			return leggi(in);
		}
	}

	/**
	 * Reads a stream to its end as UTF-8 text.
	 */
	static String leggi(InputStream in) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			body.write(buf, 0, n);
		return body.toString("UTF-8");
	}

	public static void salvaBodyFile(Context context, String path, String body) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(path))
		{
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
