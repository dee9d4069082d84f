/*
 * Posts a DRM license challenge to a license server over HTTP or HTTPS and returns the server's
 * response body as text. Callers set the target through setLA_URL before calling acquireLicense,
 * and the challenge bytes are sent unchanged with SOAP request headers. After each call, callers
 * read the outcome through the getters for the status code, error code and error message. A 500
 * response is parsed as a SOAP fault to tell server faults from client faults. On failure,
 * diagnostic files are written through AmznUtils.
 */
package com.telvinex.AmazonPlayReady;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class VOAmznPRLicRetrieverImpl implements LicenseRetriever {
	private static final String TAG = "@@@VOAmznPRLicRetrieverImpl";
	private int mKEYLEN = -1;
	private String mKID = null;
	private String mLA_URL = null;
	private String mLUI_URL = null;
	private String mDS_ID = null;
	/**
	 * acquireLicense sets these only on the paths it takes, so values from an earlier call stay
	 * until they are overwritten.
	 */
	private int mHTTPStatusCode;
	private int mErrorCode;
	private String mErrorMsg;

	public VOAmznPRLicRetrieverImpl() {
		this.mHTTPStatusCode = 0;
		this.mErrorCode = 0;

		this.mErrorMsg = null;
	}

	/**
	 * Returns the raw response body, or null on any failure; the cause is then in getErrorCode and
	 * getErrorMessage.
	 */
	public String acquireLicense(String prHeader, byte[] licChlg) {
		Log.v(TAG, "acquireLicense");

		// The challenge is decoded with the platform default charset and re-encoded with the same
		// charset at the write below.
		String strPRChallenge = new String(licChlg);
		HttpURLConnection  urlConn;
		try {
			Log.v(TAG, "URL is " + this.mLA_URL);
			// A null or malformed mLA_URL throws here and ends in error code 1 with a null result.
			URL url = new URL(this.mLA_URL);

			String protocol = url.getProtocol();

			// Both branches store the connection as HttpURLConnection; the HTTPS cast only records
			// that an HTTPS URL yields an HttpsURLConnection.
			if (protocol.toLowerCase().equals("https")) {
				Log.v(TAG, "acquireLicense uses HTTPS");

				urlConn = (HttpsURLConnection)url.openConnection();
			} else {
				urlConn = (HttpURLConnection)url.openConnection();
			}
		} catch (Exception e) {
			this.mErrorCode = 1;
			this.mErrorMsg = "Unable to create HTTP connection to " +
					this.mLA_URL;

			AmznUtils.writeFile("Error.txt", this.mErrorMsg, true);

			return null;
		}

		// HTTP "SOAPAction" field: SOAPAction: "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";
		urlConn.setDoOutput(true);
		// Request properties must be set before getOutputStream, which connects and locks the
		// headers; with setDoOutput the request becomes a POST.
		urlConn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
		urlConn.setRequestProperty("SOAPAction", "\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"");

		try {
			OutputStream os = urlConn.getOutputStream();
			os.write(strPRChallenge.getBytes());
		} catch (Exception e) {
			this.mErrorCode = 1;
			this.mErrorMsg = "Failed to send HTTP POST request";

			AmznUtils.writeFile("Error.txt", "Failed to send HTTP POST request to PR license server",
					true);
			AmznUtils.writeFile("LicenseChallenge.txt", strPRChallenge, false);
			AmznUtils.writeFile("PRHeader.txt", prHeader, false);

			AmznUtils.writeFile("RequestHeader.txt", getHTTPHeaderString(urlConn), true);
			AmznUtils.writeFile("LA_URL.txt", this.mLA_URL, true);
			return null;
		}

		String xmlLicense = null;
		try {
			printHttpHeader(urlConn);

			// getResponseCode completes the request and blocks until the server answers or the
			// connection fails.
			this.mHTTPStatusCode = urlConn.getResponseCode();
			// For a 500 status, the SOAP fault sets error code 2 (server), 3 (client) or
			// 268435456; any other status of 400 or above sets code 1 with the reason phrase, for
			// example 404 gives code 1 and "Not Found".
			if (this.mHTTPStatusCode >= 400) {
				if (this.mHTTPStatusCode == 500) {
					InputStream stream = urlConn.getErrorStream();
					processErrorStream(stream);
				} else {
					this.mErrorCode = 1;
					this.mErrorMsg = urlConn.getResponseMessage();
				}

				AmznUtils.writeFile("Error.txt", "Failed to read HTTP response", true);
				AmznUtils.writeFile("LicenseChallenge.txt", strPRChallenge, false);
				AmznUtils.writeFile("PRHeader.txt", prHeader, false);

				AmznUtils.writeFile("ResponseHeader.txt", getHTTPHeaderString(urlConn), true);
				AmznUtils.writeFile("LA_URL.txt", this.mLA_URL, true);

				if (this.mHTTPStatusCode == 500) {
					AmznUtils.writeFile("HTTPErrorStream.txt",
							AmznUtils.getStringFromInputStream(urlConn.getErrorStream()), true);
				}

				xmlLicense = null;
			} else {
				// Any status below 400 counts as success, and the whole body is returned as text.
				xmlLicense = extractLicenseResponse(urlConn.getInputStream());
			}
		} catch (Exception e) {
			// Covers I/O failures from reading the status, the headers or the body.
			this.mErrorCode = 1;
			this.mErrorMsg = "Failed to read HTTP response";

			AmznUtils.writeFile("Error.txt", "Failed to read HTTP response", true);
			AmznUtils.writeFile("LicenseChallenge.txt", strPRChallenge, false);
			AmznUtils.writeFile("PRHeader.txt", prHeader, false);

			AmznUtils.writeFile("ResponseHeader.txt", getHTTPHeaderString(urlConn), true);
			AmznUtils.writeFile("LA_URL.txt", this.mLA_URL, true);

			xmlLicense = null;
		}

		return xmlLicense;
	}

	public int getHTTPStatusCode() {
		return this.mHTTPStatusCode;
	}

	public int getErrorCode() {
		return this.mErrorCode;
	}

	public String getErrorMessage() {
		return this.mErrorMsg;
	}

	public void setKEYLEN(int len) {
		this.mKEYLEN = len;
	}

	public void setKID(String kid)	{
		this.mKID = kid;
	}

	public void setLA_URL(String url) {
		this.mLA_URL = url;
	}

	public void setLUI_URL(String url) {
		this.mLUI_URL = url;
	}

	public void setDS_ID(String dsID) {

		this.mDS_ID = dsID;
	}

	/**
	 * Wraps the challenge text in a SOAP envelope: an XML declaration, then Envelope, Body, the
	 * challenge, and the matching closing tags, with no separators between them.
	 */
	private String getSOAPRequest(byte[] prChallenge) {
		String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

		String envelopStart = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
				"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
		String bodyStart = "<soap:Body>";
		String body = new String(prChallenge);
		String bodyEnd = "</soap:Body>";
		String envelopEnd = "</soap:Envelope>";

		return header + envelopStart + bodyStart + body + bodyEnd + envelopEnd;
	}

	/**
	 * Reads the whole fault body, parses it as XML and maps the first faultcode and faultstring
	 * elements into mErrorCode and mErrorMsg.
	 */
	private void processErrorStream(InputStream errorStream) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// Keep the server's fault document from pulling in external entities
		try {
			// Builders that do not support this feature throw, and the fallback then just stops
			// entity expansion.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			factory.setExpandEntityReferences(false);
		}

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();

			StringBuilder strSOAPFault = new StringBuilder();

			BufferedReader bin = new BufferedReader(new InputStreamReader(errorStream));
			if (bin != null) {
				while (true) {
					int ic = bin.read();
					if (ic == -1) {
						break;
					}
					strSOAPFault.append((char) ic);
				}

				bin.close();
			}

			// The text is re-encoded with the default charset so the parser reads the same
			// characters that were just collected.
			Document doc = builder.parse(new InputSource(
					new ByteArrayInputStream(strSOAPFault.toString().getBytes())));

			// The factory is not namespace-aware, so tag names are matched as written; an
			// unprefixed faultcode child of the fault matches here.
			NodeList faultCodeNodes = doc.getElementsByTagName("faultcode");
			Element elemFaultCode;
			if ((faultCodeNodes != null)
					&& (faultCodeNodes.getLength() != 0)
					&& (faultCodeNodes.item(0).getNodeType() == Node.ELEMENT_NODE)) {
				elemFaultCode = (Element)faultCodeNodes.item(0);
			} else {
				this.mErrorCode = 268435456;
				this.mErrorMsg = "No faultcode";

				return;
			}

			String faultcode = elemFaultCode.getTextContent();
			// Exact text match, so a fault using another prefix, such as "s:Server", falls to the
			// unknown branch.
			if (faultcode.equals("soap:Server")) {
				this.mErrorCode = 2;
			} else if (faultcode.equals("soap:Client")) {
				this.mErrorCode = 3;
			} else {
				this.mErrorCode = 268435456;
				this.mErrorMsg = "Unknown faultcode '" + faultcode + "'";

				return;
			}

			// mErrorCode is already 2 or 3 here, so a missing faultstring changes only the
			// message.
			NodeList faultStringNodes = doc.getElementsByTagName("faultstring");
			Element elemFaultString;
			if ((faultStringNodes == null)
					|| (faultStringNodes.getLength() == 0)
					|| (faultStringNodes.item(0).getNodeType() != Node.ELEMENT_NODE)) {
				this.mErrorMsg = "faultstring is not available";

				return;
			}
			elemFaultString = (Element)faultStringNodes.item(0);

			this.mErrorMsg = elemFaultString.getTextContent();
		} catch (Exception e) {
			// Any parse or read error gives the generic code with an empty message.
			this.mErrorCode = 268435456;
			this.mErrorMsg = "";
		}
	}

	/**
	 * Reads character by character until end of stream; an empty body returns "", and a read error
	 * returns null.
	 */
	private String extractLicenseResponse(InputStream inputStream) {
		StringBuilder respMsg = new StringBuilder();

		BufferedReader bin = new BufferedReader(new InputStreamReader(inputStream));
		if (bin != null) {
			try {
				while (true) {
					int ic = bin.read();
					if (ic == -1) {
						break;
					}
					respMsg.append((char) ic);
				}

				bin.close();
			} catch (Exception e) {
				this.mErrorCode = 268435456;
				this.mErrorMsg = "Unable to extract license response";

				return null;
			}
		}

		return respMsg.toString();
	}

	/**
	 * Emits each header on a new line as "key : v1 v2"; the status line has a null key, so only
	 * its values appear. For example, Content-Type with one value text/xml gives "\nContent-Type :
	 * text/xml".
	 */
	private String getHTTPHeaderString(HttpURLConnection urlConnection) {

		String HTTPHeaderString = "";
		Map<String,List<String> > headers = urlConnection.getHeaderFields();
		if ( headers != null ) {
			Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator();
			while ( it.hasNext() ) {
				Map.Entry<String, List<String>> pairs = it.next();

				HTTPHeaderString += "\n";

				String headerValue = "";
				if ( pairs.getKey() != null ) {
					headerValue = pairs.getKey() + " :";
				}

				Iterator<String> vit = pairs.getValue().iterator();
				while ( vit.hasNext() ) {
					headerValue += " " + vit.next();
				}
						
				HTTPHeaderString += headerValue;
			}
		}

		return HTTPHeaderString;
	}

	private void printHttpHeader(HttpURLConnection urlConnection) {
		String HTTPHeaderString = getHTTPHeaderString(urlConnection);

		Log.v(TAG, HTTPHeaderString);
	}
}
