/*
 * Sends HTTP requests that carry two fixed header values and returns the whole response body as a
 * string. getJson and postJson both use open to set the headers and read to collect the body.
 */
package cn.gallenex.pull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpClient {
    private String conCode;
    private String opeCode;

    public HttpClient(String conCode, String opeCode) {
        this.conCode = conCode;
        this.opeCode = opeCode;
    }

    public String getJson(String url) throws Exception {
        return read(open(url));
    }

    public String postJson(String url, String params) throws Exception {
        HttpURLConnection con = open(url);
        con.setRequestMethod("POST");
        // Output has to be enabled before getOutputStream, and the body has to be written before
        // read, because getInputStream completes the request.
        con.setDoOutput(true);
        con.getOutputStream().write(params.getBytes("UTF-8"));
        return read(con);
    }

    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("conCode", conCode);
        con.setRequestProperty("opeCode", opeCode);
        return con;
    }

    private String read(HttpURLConnection con) throws Exception {
        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token. An empty body has no token, and read then returns an empty string.
        try (Scanner scanner = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
