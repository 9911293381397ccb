/*
 * Stand-in for the site's upload server, which is not part of this code. It listens on
 * 127.0.0.1 with the JDK's HTTP server (HTTPS when a PKCS12 key store is given), parses each
 * multipart POST to its path with Commons FileUpload, saves every file part under its folder at
 * the path that the part's field name carries, prints the other fields and the Cookie header,
 * and answers 200. Any other path gets 404.
 *
 * Usage: UploadServer port path folder [keystore password]
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class UploadServer implements HttpHandler
{
	private String path;
	private File folder;

	public static void main(String[] args) throws Exception
	{
		HttpServer server = start(Integer.parseInt(args[0]), args[1], new File(args[2]),
				args.length > 4 ? new File(args[3]) : null, args.length > 4 ? args[4] : null);
		System.out.println("Upload server on port " + server.getAddress().getPort() + ", saving under " + args[2]);
	}

	/**
	 * Starts a server on 127.0.0.1; port 0 takes a free one.
	 */
	public static HttpServer start(int port, String path, File folder, File keyStore, String password)
		throws Exception
	{
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		HttpServer server;
		if(keyStore == null)
		{
			server = HttpServer.create(address, 0);
		}
		else
		{
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(keyStore, password.toCharArray()), password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		UploadServer handler = new UploadServer();
		handler.path = path;
		handler.folder = folder;
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public void handle(final HttpExchange exchange) throws IOException
	{
		if(!exchange.getRequestURI().getPath().equals(path))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		System.out.println("Cookie: " + exchange.getRequestHeaders().getFirst("Cookie"));
		RequestContext request = new RequestContext()
		{
			public String getCharacterEncoding()
			{
				return null;
			}

			public String getContentType()
			{
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength()
			{
				return Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-Length"));
			}

			public InputStream getInputStream()
			{
				return exchange.getRequestBody();
			}
		};
		int status = 200;
		try
		{
			FileItemIterator items = new FileUpload().getItemIterator(request);
			while(items.hasNext())
			{
				FileItemStream item = items.next();
				InputStream in = item.openStream();
				if(item.isFormField())
				{
					System.out.println(item.getFieldName() + " = " + Streams.asString(in));
				}
				else
				{
					File file = new File(folder, item.getFieldName());
					file.getParentFile().mkdirs();
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					System.out.println("Saved " + file);
				}
			}
		}
		catch(FileUploadException e)
		{
			System.out.println("Bad upload: " + e.getMessage());
			status = 400;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
