package com.zalvotec.utils;

import com.solvelin.appsupport.helper.IS;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * Sends a GET request, signed with OAuth when a consumer is set, and keeps the response body (the
 * error body for an error status).
 */
public class StHttpRequest {

	protected OAuthConsumer oAuthConsumer;

	protected String responseBody = "";

	public void setOAuthConsumer(OAuthConsumer consumer) {
		oAuthConsumer = consumer;
	}

	public String getResponseBody() {
		return responseBody;
	}

	/** @return the HTTP status code */
	public int sendGetRequest(String url) throws IOException, OAuthMessageSignerException,
			OAuthExpectationFailedException, OAuthCommunicationException {
		// Cleared first, so a failing call never leaves the previous response's body.
		responseBody = "";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			// Signing must come before getResponseCode, which sends the request; headers can't be
			// added afterwards.
			if (oAuthConsumer != null)
				oAuthConsumer.sign(conn);

			int responseCode = conn.getResponseCode();
			// From status 400 on, getInputStream throws, so the body comes from getErrorStream,
			// which can be null.
			InputStream is = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (is != null) {
				try {
					responseBody = IS.getStringFromStream(is);
				} finally {
					is.close();
				}
			}
			return responseCode;
		} finally {
			// Runs on every path, including a failed read or signing.
			conn.disconnect();
		}
	}
}
