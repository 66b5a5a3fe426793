/*
 * Callback pair receiving bytes written, total content length and done flag.
 */
package unnamed;

public interface ProgressListener<T> {
  void onProgress(long bytesWritten, long contentLength, boolean done);

  void onFinish(long bytesWritten, long contentLength, boolean done);
}
