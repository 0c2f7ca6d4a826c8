package tw.net.renneno.hongu.general;

/**
 * Receives the result of a background task on the UI thread.
 */
public interface AsyncResponse {
  /**
   * Called with the saved file's path, or "" when the download failed.
   */
  void processFinish(String output);
}
