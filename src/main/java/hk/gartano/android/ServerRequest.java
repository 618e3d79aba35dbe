package hk.gartano.android;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Posts {@code params} form-encoded to {@link #getUrl()} in the background and hands the reply
 * body to onPostExecute; null when the server can't be reached. Null values are left out.
 */
abstract class ServerRequest extends AsyncTask<Void, Void, String> {

    protected final Map<String, Object> params;

    /** @param params the fields to start with; null starts with none */
    ServerRequest(Map<String, Object> params) {
        this.params = params != null ? params : new HashMap<String, Object>();
    }

    protected abstract String getUrl();

    @Override
    protected String doInBackground(Void... voids) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() != null) {
                    body.append(body.length() > 0 ? "&" : "")
                            .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String reply = scanner.hasNext() ? scanner.next().trim() : "";
            in.close();
            return reply;
        } catch (IOException e) {
            return null;
        }
    }
}
