/*
 * Wraps Apache HttpClient calls. sendGet and sendPost build a request and pass it to execute.
 * execute runs the request on a new client, reads the whole body as UTF-8 text and returns the
 * status code together with that text. It returns null when no response object came back or when
 * any exception was thrown, so callers check for null before reading the code.
 */
package com.obnovia.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public class HttpReq {

	/**
	 * Immutable result pair: the HTTP status code and the body, with every line of the body ending
	 * in a newline.
	 */
	public static class Response {

		public final int code;
		public final String response;

		public Response(int _code, String _response) {
			code = _code;
			response = _response;
		}
	}

	public static Response sendGet(String url) {
		return execute(new HttpGet(url));
	}

	public static Response sendPost(String url, ArrayList<String> files) {
		HttpPost post = new HttpPost(url);

		// Each path in files becomes one part under the same field name "images[]", always sent as
		// image/jpeg; an empty list posts an entity with no parts.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (String file_name : files) {
			File f = new File(file_name);
			entity.addPart("images[]", new FileBody(f, "image/jpeg"));
		}
		post.setEntity(entity);
		return execute(post);
	}

	private static Response execute(HttpRequestBase request) {

		try {
			HttpClient client = new DefaultHttpClient();

			// Only the connect timeout is set, at 10000 ms.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); // Timeout Limit
			client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpResponse response = client.execute(request);

			if (response != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String line;
				StringBuilder builder = new StringBuilder();

				while ((line = in.readLine()) != null) {
					// readLine strips line endings, so one newline is added back after each line,
					// including the last.
					builder.append(line).append("\n");
				}
				in.close();
				client.getConnectionManager().shutdown();
				return new Response(response.getStatusLine().getStatusCode(), builder.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
