package app.IO;

/**
 * Callback contract for request completion.
 */
public interface SmsListener {

    boolean shouldContinue(ServerRequest request);
    /**
     * Handle final result code for a finished request.
     */
    void onResult(ServerRequest request, int result);

    boolean shouldRetry(ServerRequest request, int result, int attempt);
}
