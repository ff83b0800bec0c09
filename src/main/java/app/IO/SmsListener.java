package app.IO;

/**
 * Callback contract for request completion.
 */
public interface SmsListener {

    int resultCode(HttpTransfer request);
    /**
     * Handle final result code for a finished request.
     */
    void onDone(HttpTransfer request, int result);

    boolean onRetry(HttpTransfer request, int result, int attempt);
}
