/*
 * Builds a multipart/form-data POST body in memory: each getParams entry becomes a UTF-8 text
 * part, and each getByteData entry becomes a file part with a file name and content type. The
 * parts are separated by one boundary, and a closing boundary follows the last part. Subclasses
 * supply both maps by overriding them. The raw NetworkResponse is delivered to the listener, which
 * decodes the status and body itself.
 */
package com.almebex.app.lib.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request that posts multipart/form-data: the text fields of getParams() and the files of
 * getByteData(), which subclasses override. The response is handed back raw, so the listener
 * decodes the body itself.
 */
public class StoreFrontMultipartRequest extends Request<NetworkResponse> {

    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";
    private static final String DEFAULT_FILE_TYPE = "application/octet-stream";

    /**
     * Set once per request from the clock, so the Content-Type header and every delimiter in
     * getBody share the same value.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private Response.Listener<NetworkResponse> mListener;

    public StoreFrontMultipartRequest(int method, String url,
                                      Response.Listener<NetworkResponse> listener,
                                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * The file parts to send, by field name; none unless a subclass overrides it.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // Request.getParams returns null unless a subclass overrides it; in that case no text
            // parts are written.
            Map<String, String> params = getParams();
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Text parts are written before file parts, each in map iteration order.
                    buildTextPart(dos, entry.getKey(), entry.getValue());
                }
            }

            Map<String, DataPart> data = getByteData();
            if (data != null && data.size() > 0) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    buildDataPart(dos, entry.getKey(), entry.getValue());
                }
            }

            // close multipart form data after text and file data
            dos.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);

            // If both maps are empty, the body holds only the closing delimiter.
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed through unparsed, with cache entries taken from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    private void buildTextPart(DataOutputStream dataOutputStream, String name, String value) throws IOException {
        // For name "a" and value "b" this writes: --boundary CRLF, Content-Disposition: form-data;
        // name="a" CRLF, Content-Type: text/plain; charset=UTF-8 CRLF, a blank line, then b CRLF.
        dataOutputStream.writeBytes(TWO_HYPHENS + boundary + LINE_END);
        // The header line is encoded as UTF-8 so non-ASCII field names keep their bytes;
        // writeBytes would keep only the low byte of each character.
        dataOutputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END)
                .getBytes(StandardCharsets.UTF_8));
        dataOutputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END);
        dataOutputStream.writeBytes(LINE_END);
        // A null value is sent as an empty part, not as the text "null".
        dataOutputStream.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        dataOutputStream.writeBytes(LINE_END);
    }

    /**
     * A part whose content is null (a file that could not be read) is sent empty.
     */
    private void buildDataPart(DataOutputStream dataOutputStream, String inputName, DataPart dataFile) throws IOException {
        dataOutputStream.writeBytes(TWO_HYPHENS + boundary + LINE_END);
        // The filename falls back to "file" when the DataPart has none.
        dataOutputStream.write(("Content-Disposition: form-data; name=\"" + inputName + "\"; filename=\""
                + (dataFile.getFileName() == null ? "file" : dataFile.getFileName()) + "\"" + LINE_END)
                .getBytes(StandardCharsets.UTF_8));
        dataOutputStream.writeBytes("Content-Type: " + dataFile.getType() + LINE_END);
        dataOutputStream.writeBytes(LINE_END);
        if (dataFile.getContent() != null) {
            dataOutputStream.write(dataFile.getContent());
        }
        // The CRLF ends the content, so the next delimiter starts on its own line.
        dataOutputStream.writeBytes(LINE_END);
    }

    /**
     * One file of the request: its name, its bytes and its MIME type ("application/octet-stream"
     * unless given).
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        /**
         * Without a type, the part is sent as application/octet-stream.
         */
        public DataPart(String fileName, byte[] content) {
            this(fileName, content, DEFAULT_FILE_TYPE);
        }

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
