package app.IO;

/**
 * Callback contract for request completion.
 */
public interface SmsListener {

    int processResponse(HttpTransfer request);
    /**
     * Handle final result code for a finished request.
     */
    void onDone(HttpTransfer request, int result);

    boolean onProgress(HttpTransfer request, int done, int total);
}
