/*
 * Callers add headers and params, call Execute once, then read getResponse and getResponseCode;
 * Execute blocks and throws IOException on a network failure or timeout.
 */
package com.talradex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * One HTTP request on base + pathAndQuery. GET and DELETE send no body; POST sends the params
 * form-encoded. The body of any answer, error statuses included, is kept as the response.
 */
public class RestClient {
	private final String url;
	private final ArrayList<String[]> headers = new ArrayList<String[]>();
	private final ArrayList<String[]> params = new ArrayList<String[]>();
	private String response;
	private int responseCode;

	public RestClient(String base, String pathAndQuery) {
		// Joined with no separator, so pathAndQuery must start with "/" when base has no trailing
		// one.
		this.url = base + pathAndQuery;
	}

	public void AddHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public void Execute(RequestMethod method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The RequestMethod constant's name is sent as the HTTP verb, so constants must be
			// spelled as verbs.
			connection.setRequestMethod(method.name());
			for (String[] header : headers) {
				// setRequestProperty replaces an earlier value of the same name, so with duplicate
				// names the last one wins.
				connection.setRequestProperty(header[0], header[1]);
			}
			if (method == RequestMethod.POST) {
				StringBuilder body = new StringBuilder();
				for (String[] param : params) {
					if (body.length() > 0) {
						body.append('&');
					}
					// ("a b", "x&y") then ("n", null) give "a+b=x%26y&n="; params are ignored for
					// GET and DELETE, so those must carry them in pathAndQuery.
					body.append(LinphoneUtils.urlEncode(param[0])).append('=')
							.append(param[1] == null ? "" : LinphoneUtils.urlEncode(param[1]));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Reading the status sends the request; a status of 400 or higher switches to the
			// error stream, and a null stream gives "".
			responseCode = connection.getResponseCode();
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
