// Stand-in for the game's push backend (push_notification/register_token.php), a server that is not
// here. A small HTTP server on this machine's loopback that takes the form post of a token
// registration, keeps each one's fields for a run to read, and answers 200.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushBackend implements AutoCloseable
{
	private static final String PATH = "/push_notification/register_token.php";

	private final HttpServer m_Server;
	private final List<Map<String, String>> m_Registrations = new CopyOnWriteArrayList<Map<String, String>>();

	public PushBackend() throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_Server.createContext(PATH, this::register);
		m_Server.start();
	}

	/** The address that the app's backend setting points at. */
	public String url()
	{
		return "http://localhost:" + m_Server.getAddress().getPort() + PATH;
	}

	/** The fields of each registration posted so far, in order. */
	public List<Map<String, String>> registrations()
	{
		return m_Registrations;
	}

	private void register(HttpExchange exchange) throws IOException
	{
		if (!"POST".equals(exchange.getRequestMethod()))
		{
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String body;
		try (InputStream in = exchange.getRequestBody())
		{
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		m_Registrations.add(fields);
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	@Override
	public void close()
	{
		m_Server.stop(0);
	}
}
