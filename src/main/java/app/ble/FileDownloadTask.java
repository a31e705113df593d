/*
 * Downloads one URL into a file on an AsyncTask and reports the outcome through a
 * DownloadCallback. The constructor clears any old file at the path, and doInBackground streams a
 * GET response into it. onPostExecute then decides success only by whether the file exists, and
 * passes the background result string as the message.
 */
package app.ble;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<String, String, String> {

    private DownloadCallback listener;
    private String filePath;
    private String url;

    /**
     * Deleting a leftover file here means a stale file from an earlier run cannot be mistaken for
     * this download in onPostExecute.
     */
    FileDownloadTask(DownloadCallback listener, String filePath, String url) {
        this.listener = listener;
        this.filePath = filePath;
        this.url = url;
        File file = PluginUtils.getFile(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // create url object
            URL url = new URL(this.url);
            // create http url connection
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Connecting and reading each time out after 5000 ms, and a timeout is an IOException,
            // so it takes the catch path.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty("Charset", "utf-8");
            urlConnection.connect();

            File file = new File(this.filePath);
            int serverResponseCode = urlConnection.getResponseCode();
            // A non-200 status returns null without creating the file, so the callback gets false
            // with a null message; a 200 with an empty body still creates an empty file and counts
            // as success.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                FileOutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = urlConnection.getInputStream();
                // Buffered InputStream
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                // Only the bytes actually read are written, so a final short read of 300 bytes
                // writes 300, not 1024.
                while ((bufferLength = bufferedInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bufferLength);
                }
                // Close all connection after doing task
                outputStream.close();
                inputStream.close();
                bufferedInputStream.close();
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is removed, so that it does not count as a finished download.
            PluginUtils.getFile(this.filePath).delete();
            // The string 2005 is passed to the callback as the failure message.
            return "2005";
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // after completing execution
        super.onPostExecute(result);
        // Success is judged by the file alone: a finished 200 download gives onFinished(true,
        // null), and an IO failure gives onFinished(false, "2005").
        File file = PluginUtils.getFile(this.filePath);

        if (file.exists()) {
            this.listener.onFinished(true, result);
        } else {
            this.listener.onFinished(false, result);
        }

    }

    /**
     * doInBackground does not call publishProgress, so no progress values arrive here.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        // on progress update
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        // on cancelled method
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        // on pre execute
        super.onPreExecute();
    }
}
