package zenratra.com.gitressette.util;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

import zenratra.com.gitressette.contract.IHttpRequestHelper;

/**
 * execute(url) GETs the page off the main thread and hands it back to the caller on the main
 * thread, or the exception that stopped it.
 */
public class HttpRequestHelper extends AsyncTask<String, Void, String> {

	private final IHttpRequestHelper chiamante;
	private final int key;
	private Exception errore = null;

	public HttpRequestHelper(IHttpRequestHelper chiamante, int key)
	{
		this.chiamante = chiamante;
		this.key = key;
	}

	@Override
	protected String doInBackground(String... url)
	{
		try (InputStream in = new URL(url[0]).openStream())
		{
			return FileHelper.leggi(in);
		}
		catch (Exception e)
		{
			errore = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String page)
	{
		if (errore != null)
			chiamante.webPageResult(key, true, errore, null);
		else
			chiamante.webPageResult(key, false, null, page);
	}
}
