// Stand-in for the ad service that Main asks on start (URL_SERVICE_ADV), which can't be reached
// here. Not the real service: a plain HTTP server that answers GET /GetADV.asp?id=... with the ad
// text given at start, or an empty text when it is given none, and logs the id it was asked for.
// The app reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=<port>). Run: java stubs/AdvServer.java <port, 0 for a free one> [ad text]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdvServer {

	public static void main(String[] args) throws Exception
	{
		final byte[] testo = (args.length > 1 ? args[1] : "").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/GetADV.asp", scambio -> {
			String query = scambio.getRequestURI().getQuery();
			String id = "";
			for (String param : (query == null ? "" : query).split("&"))
				if (param.startsWith("id="))
					id = param.substring(3);
			System.out.println("GetADV id=" + id);
			scambio.sendResponseHeaders(200, testo.length == 0 ? -1 : testo.length);
			try (OutputStream out = scambio.getResponseBody())
			{
				out.write(testo);
			}
		});
		server.start();
		System.out.println("AdvServer listening on port " + server.getAddress().getPort());
	}
}
