package com.ibm.coderally.autonomous;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class GetRequest {

	public static final String copyrightStatement = "" +
"[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" +
"COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n" +
"conditions in the IBM International License Agreement for non warranted IBM\n" +
"software (ILA).\n\n" +
"Code Rally\n\n" +
"(c) Copyright IBM Corporation 2014.\n\n" +
"U.S. Government Users Restricted Rights:  Use, duplication or disclosure" +
"restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
"From the ILA for non warranted IBM software:\n\n" +
"SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n" +
"The Program may include some components in source code form (\"Source\n" +
"Components\") and other materials identified as Sample Materials. Licensee\n" +
"may copy and modify Source Components and Sample Materials for internal use\n" +
"only provided such use is within the limits of the license rights under this\n" +
"Agreement, provided however that Licensee may not alter or delete any\n" +
"copyright information or notices contained in the Source Components or Sample\n" +
"Materials. IBM provides the Source Components and Sample Materials without\n" +
"obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n" +
"EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n" +
"NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n" +
"AND FITNESS FOR A PARTICULAR PURPOSE.\n\n" +
"PROHIBITED USES\n\n" +
"Licensee may not use or authorize others to use the Program or any part of\n" +
"the Program, alone or in combination with other products, in support of any\n" +
"of the following High Risk Activities: design, construction, control, or\n" +
"maintenance of nuclear facilities, mass transit systems, air traffic control\n" +
"systems, weapons systems, or aircraft navigation or communications, or any\n" +
"other activity where program failure could give rise to a material threat of\n" +
"death or serious personal injury.\n";

	private static final Logger log = Logger.getLogger("coderally");
	
	private URL url;
	
	List<Util.KeyValuePair> args = new ArrayList<Util.KeyValuePair>();

	public GetRequest(URL url) {
		this.url = url;
	}
	public void addArgument(Util.KeyValuePair kvp) {
		args.add(kvp);
	}
	public void addArgument(String key, String value) {
		addArgument(new Util.KeyValuePair(key,value));
	}
	/** Sends the request to the server, and gets a response in the form of an InputStream. Returns null on failure. */
	public InputStream sendRawRequest() {
		try {
			// The query string is rebuilt from every stored argument on each call, onto a
			// local copy, so the url field stays as it was given.
			URL url = this.url;
			if(args.size() > 0) {
				String data = "";
				for(Util.KeyValuePair kvp : args) {
					// Every pair but the first, by position, gets an "&" before it.
					if(data.length() > 0) {
						data += "&";
					}
					// Keys and values are percent-encoded as UTF-8, with spaces sent as "+". A
					// null key or value throws here.
					data += URLEncoder.encode(kvp.key, "UTF-8");
					data += "=" + URLEncoder.encode(kvp.value, "UTF-8");
				}
				url = new URL(url + "?" + data);
			}
			// Send data
		    System.out.println("Get Request: " + url);
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    // Only a 200 status returns a stream. Any other code closes the connection and falls
		    // through to return null.
		    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		        return conn.getInputStream();
		    }
		    conn.disconnect();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
		} catch (ConnectException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		// Every failure ends here, both for a non-200 status and for any IOException or
		// MalformedURLException.
		return null;
	}
	/** Sends the request to the server, and gets a response in the form of a string. Returns null on failure. */
	public String sendRequest() {
		// The caller owns the stream returned by sendRawRequest. This method closes it after
		// reading, even if reading throws.
		InputStream stream = sendRawRequest();
		if(stream != null) {
			try {
				return Util.streamToString(stream);
			} finally {
				try {
					// A failure while closing is ignored, so it never hides the string already
					// read or an exception from reading.
					stream.close();
				} catch(IOException e) {
					//Ignore
				}
			}
		}
		return null;
	}
}
