/*
 * Volley POST request that sends JPEG byte arrays and JSON text fields as one multipart body built
 * with Apache HttpMime, and hands the reply, decoded as UTF-8, to the listener. The constructors
 * add every part to the builder at once. getBody later builds the entity, stores it in httpentity
 * and serializes it, optionally through CountingOutputStream to report progress.
 * getBodyContentType reads httpentity, so it only returns a value after getBody has run.
 */
package clash.charles.clash.API;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MultipartRequest extends Request<String> {

    private final Response.Listener<String> mListener;
    HttpEntity httpentity;
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    private final ArrayList<byte[]> images;
    private final Map<String, String> mStringPart;
    private final MultiPartProgress.MultipartProgressListener multipartProgressListener;
    private Long fileLength;

    public MultipartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<String> listener, ArrayList<byte[]> file, Map<String, String> mStringPart) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        images = file;

        // System.setProperty changes keep-alive for the whole process, and the other constructor
        // sets it the opposite way, so the most recently constructed request decides.
        System.setProperty("http.keepAlive", "false");

        // set retry policy for multiPart
        int socketTimeout = 50000;// 50 seconds
        // 50-second timeout with zero retries, so the 1.0 backoff multiplier is never applied.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        setRetryPolicy(policy);

        this.mStringPart = mStringPart;

        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        buildMultipartEntity();

        this.multipartProgressListener = null;
    }

    public MultipartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<String> listener, ArrayList<byte[]> file, Map<String, String> mStringPart,
                            MultiPartProgress.MultipartProgressListener progListener, long fileLength) {
        super(Method.POST, url, errorListener);
        this.multipartProgressListener = progListener;
        mListener = listener;
        images = file;

        System.setProperty("http.keepAlive", "true");

        // set retry policy for multiPart
        int socketTimeout = 30000;// 30 seconds
        // 30-second timeout with up to five retries; Volley adds the current timeout times the
        // multiplier on each retry, giving 30 s, then 90 s, then 270 s and so on.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, 2f);
        setRetryPolicy(policy);

        // Denominator for progress percentages; the first constructor leaves it null but also sets
        // no listener, so it is never read there.
        this.fileLength = fileLength;
        this.mStringPart = mStringPart;

        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        buildMultipartEntity();

    }


    private void buildMultipartEntity() {

        // image data
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                // Images come first, named image[0], image[1] and so on, with file names
                // image_0.jpg, image_1.jpg, the same part names the OkHttp path in API_Clash uses.
                entity.addBinaryBody("image[" + i + "]", images.get(i), ContentType.create("image/jpeg"), "image_" + i + ".jpg");
            }
        }

        // serialization of the JSON string
        for (Map.Entry<String, String> entry : mStringPart.entrySet()) {
            // Every string entry becomes a text part typed application/json; mStringPart is
            // iterated unconditionally, so it must not be null.
            entity.addTextBody(entry.getKey(), entry.getValue(), ContentType.APPLICATION_JSON);
        }
    }

    @Override
    public String getBodyContentType() {
        return httpentity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {

            // The entity is rebuilt from the builder on every call; if writing throws an
            // IOException, only the bytes written so far are returned.
            httpentity = entity.build();
            if (multipartProgressListener != null) {
                CountingOutputStream cos = new CountingOutputStream(bos, fileLength, multipartProgressListener);
                httpentity.writeTo(cos);
            } else {
                httpentity.writeTo(bos);
            }

        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            System.out.println("ERROR");
        }

        return bos.toByteArray();

    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        Response<String> result = null;
        try {
            result = Response.success(new String(response.data, "UTF-8"), getCacheEntry());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        System.out.println("Response = " + response);
        mListener.onResponse(response);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final MultiPartProgress.MultipartProgressListener progListener;
        private long transferred;
        private long fileLength;

        public CountingOutputStream(final OutputStream out, long fileLength, MultiPartProgress.MultipartProgressListener listener) {
            super(out);
            this.fileLength = fileLength;
            this.progListener = listener;
            transferred = 0;
        }

        /**
         * Overriding the block write forwards whole buffers at once, where FilterOutputStream's
         * default would pass every byte through write(int) separately.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            if (progListener != null) {
                transferred += len;
                // Integer percentage of fileLength: 500 of 2000 bytes gives 25. The count includes
                // multipart headers and boundaries, so it exceeds 100 when fileLength is smaller
                // than the whole body, and a fileLength of 0 throws ArithmeticException.
                int prog = (int) (transferred * 100 / (fileLength));

                progListener.transferred(transferred, prog);
            }

            System.out.println("Transfered1 = " + transferred);
        }

        public void write(int b) throws IOException {
            out.write(b);
            if (progListener != null) {
                transferred++;
                int prog = (int) (transferred * 100 / (fileLength));

                progListener.transferred(transferred, prog);
            }

            System.out.println("Transfered = " + transferred);
        }
    }

}
