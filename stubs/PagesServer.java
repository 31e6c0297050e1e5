/*
 * Stand-in for the pages server that PromoManager asks for news (pages.example), not the real one.
 * It serves the HTML files of a folder, named <type>_<id>.html (types: news, offers, apps, about):
 *   /get_pages.php/?appOS=..&appPack=..&appLang=..  answers  type,id,type,id,...
 *   /get_page.php/?page_id=ID&pack=..               answers  the page's HTML
 * The folder is read at each request, so a page added while it runs shows up.
 * Start: java stubs/PagesServer.java [port, default 80] [folder, default stubs/pages]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;

public class PagesServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File folder = new File(args.length > 1 ? args[1] : "stubs/pages");
		start(port, folder);
		System.out.println("Pages server on port " + port + ", serving " + folder.getAbsolutePath());
	}

	public static HttpServer start(int port, File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/get_pages.php", exchange -> {
			StringJoiner list = new StringJoiner(",");
			for (File page : pages(folder))
			{
				String name = page.getName().replace(".html", "");
				int separator = name.indexOf('_');
				list.add(name.substring(0, separator)).add(name.substring(separator + 1));
			}
			answer(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/get_page.php", exchange -> {
			String id = query(exchange, "page_id");
			for (File page : pages(folder))
			{
				if (page.getName().endsWith("_" + id + ".html"))
				{
					answer(exchange, 200, Files.readAllBytes(page.toPath()));
					return;
				}
			}
			answer(exchange, 404, new byte[0]);
		});
		server.start();
		return server;
	}

	private static File[] pages(File folder)
	{
		File[] pages = folder.listFiles((dir, name) -> name.endsWith(".html") && name.indexOf('_') > 0);
		if (pages == null)
		{
			return new File[0];
		}
		Arrays.sort(pages);
		return pages;
	}

	private static String query(HttpExchange exchange, String key)
	{
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			if (pair.startsWith(key + "="))
			{
				return pair.substring(key.length() + 1);
			}
		}
		return "";
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
