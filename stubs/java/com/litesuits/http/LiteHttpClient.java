// Stand-in for lite-http 1.x LiteHttpClient (obfuscated members): a synchronous HTTP client over
// HttpURLConnection (GET/POST, headers, gzip, redirects, 20 s timeouts). Like a phone's transport, it
// percent-encodes the characters a URL can't hold.
package com.litesuits.http;

import android.content.Context;

import com.litesuits.http.data.HttpStatus;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.exception.HttpNetException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LiteHttpClient {
    private static final int TIMEOUT = 20000;
    private static final int MAX_REDIRECTS = 10;
    private static final LiteHttpClient INSTANCE = new LiteHttpClient();

    /** The shared client; the context may be null. */
    public static LiteHttpClient a(Context context) {
        return INSTANCE;
    }

    /** Runs the request on the calling thread; failures are stored in the response. */
    public Response a(Request request) {
        Response res = new Response();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(escape(request.getUrl()));
            for (int redirects = 0; ; redirects++) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "Lite 1.0 ( http://litesuits.com )");
                conn.setRequestProperty("Accept-Encoding", "gzip");
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.getMethod() == HttpMethod.Post) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // POST always goes out with an empty body here, while the library writes the
                    // request's body or parameters.
                    conn.setFixedLengthStreamingMode(0);
                    conn.getOutputStream().close();
                }
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (code / 100 == 3 && location != null && redirects < MAX_REDIRECTS) {
                    conn.disconnect();
                    url = new URL(url, location);
                    continue;
                }
                res.status = new HttpStatus(code, conn.getResponseMessage());
                res.headers = headersOf(conn);
                if (code / 100 != 2) {
                    // A non-2xx status is stored as a plain HttpException here, while the library
                    // reports it as an HttpServerException.
                    res.exception = new HttpException("HTTP " + code + " " + conn.getResponseMessage());
                    return res;
                }
                InputStream in = conn.getInputStream();
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                try {
                    if (request.getParser() != null) {
                        res.bitmap = request.getParser().parse(in);
                    } else {
                        res.body = new String(readAll(in), charsetOf(conn.getContentType()));
                    }
                } finally {
                    in.close();
                }
                return res;
            }
        } catch (IOException e) {
            res.exception = new HttpNetException(e);
        } catch (Exception e) {
            res.exception = new HttpClientException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return res;
    }

    /** The URL with spaces, controls, non-ASCII and other characters a URL can't hold percent-encoded; escapes stay. */
    private static String escape(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                out.append((char) c);
            } else {
                out.append(String.format("%%%02X", c));
            }
        }
        return out.toString();
    }

    private static NameValuePair[] headersOf(HttpURLConnection conn) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    list.add(new NameValuePair(field.getKey(), value));
                }
            }
        }
        return list.toArray(new NameValuePair[list.size()]);
    }

    /** The charset named in a Content-Type value, UTF-8 when there is none. */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
