package com.vallenex.android.interfaces;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends HTTP requests. {@code headers} may be null.
 */
public interface Communicator {

    HttpResponse get(URL url, Map<String, String> headers) throws IOException;

    HttpResponse post(URL url, Map<String, String> headers, String body) throws IOException;

    HttpResponse put(URL url, Map<String, String> headers, String body) throws IOException;

    /**
     * Status code and body of an HTTP response. The stream and the connection may be null.
     */
    class HttpResponse {

        public final int code;
        public final InputStream stream;
        private final HttpURLConnection connection;
        private String body;

        public HttpResponse(int code, InputStream stream, HttpURLConnection connection) {
            this.code = code;
            this.stream = stream;
            this.connection = connection;
        }

        /**
         * Reads the whole body as UTF-8 text ("" without a stream) and closes the response.
         * Later calls return the same text.
         */
        public synchronized String read() throws IOException {
            if (body == null) {
                if (stream == null) {
                    body = "";
                } else {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int count;
                        while ((count = stream.read(buf)) != -1) {
                            out.write(buf, 0, count);
                        }
                        body = out.toString("UTF-8");
                    } finally {
                        close();
                    }
                }
            }
            return body;
        }

        /**
         * Closes the stream and the connection.
         */
        public void close() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        /**
         * Shows the code and the body; the body is read if it was not yet.
         */
        @Override
        public String toString() {
            String text;
            try {
                text = read();
            } catch (IOException e) {
                text = "<" + e + ">";
            }
            return "HttpResponse{code=" + code + ", body=" + text + "}";
        }
    }
}
