/*
 * Sends a report of a URL and a message to a report server as an HTTP GET, with a non-cancelable
 * spinner dialog shown meanwhile and a toast afterwards. doInBackground returns 1 only for an HTTP
 * 200 response and -1 for any other status or any exception. onPostExecute picks one of two toast
 * texts by that value; both speak of the block, and they differ only on whether the report went
 * through.
 */
package com.ic.allinonecommuity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ReportUserTask extends AsyncTask<Void, Void, Integer> {

    private WeakReference<Context> contextRef;
    /**
     * Created and shown in onPreExecute, dismissed in onPostExecute.
     */
    private ProgressDialog progressDialog;
    private String targetUrl;
    private String message;
    /**
     * Used for both the connect and the read, so each may take up to three seconds.
     */
    private int timeoutMillis = 3000;

    public ReportUserTask(Context context, String targetUrl, String message) {
        this.contextRef = new WeakReference<>(context);
        this.targetUrl = targetUrl;
        this.message = message;
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        try {

            // A fixed two-second wait before anything is sent, while the dialog stays up.
            Thread.sleep(2000);
            // Encoding comes first because the replace below matches encoded sequences; e.g. "a
            // b\n" encodes to "a+b%0A" and then becomes "a+b+".
            message = URLEncoder.encode(message, "UTF-8");
            // Control characters such as line breaks and tabs (%00 to %0F) become encoded spaces.
            message = message.replaceAll("%0.", "+");
            String reportUrl = "http://reports.example/allinonereport.jsp";
            // String.valueOf turns a null URL into the text "null" instead of handing null to
            // encode.
            reportUrl = reportUrl + "?url=" + URLEncoder.encode(String.valueOf(targetUrl), "UTF-8") + "&msg=" + message;
            URL url = new URL(reportUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            // Only the status code is checked; asking for it sends the request, and the body is
            // never read. The connection is released right after.
            int status = conn.getResponseCode();
            conn.disconnect();
            if (status == HttpURLConnection.HTTP_OK) {
                return 1;
            }
        } catch (Exception e) {
        }
        // Reached for a non-200 status and for any exception caught above.
        return -1;

    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The dialog goes away first, whatever the result.
        progressDialog.dismiss();
        String msg;
        if (result == 1) {
            msg = "해당 유저를 차단 및 신고하였습니다. 다음부터 이 유저의 글은 보이지 않습니다.";
        } else {
            msg = "해당 유저를 차단 성공 신고는 실패하였습니다. 다음부터 이 유저의 글은 보이지 않습니다.";
        }
        Toast.makeText(contextRef.get(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Send...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
