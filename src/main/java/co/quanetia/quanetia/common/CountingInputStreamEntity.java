/*
 * Wraps an upload body so the bytes written to the connection are counted and reported to a Parse
 * ProgressCallback on the UI thread as a whole percentage. writeTo swaps in a CountingOutputStream
 * sized from the entity's content length, and each write then posts an update.
 */
package co.quanetia.quanetia.common;

import bolts.Task;

import com.parse.ProgressCallback;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

public class CountingInputStreamEntity extends InputStreamEntity {
  private final ProgressCallback mProgressCallback;

  public CountingInputStreamEntity(InputStream inputStream, long length, ProgressCallback progressCallback) {
    super(inputStream, length);
    setChunked(true);
    mProgressCallback = progressCallback;
  }

  @Override
  public void writeTo(OutputStream outstream) throws IOException {
    // A new counter is made for each writeTo call, so each write of the entity starts counting
    // from zero.
    super.writeTo(new CountingOutputStream(outstream, mProgressCallback, getContentLength()));
  }
  public static class CountingOutputStream extends FilterOutputStream {
    private final ProgressCallback progressCallback;
    private long uploadedSize;
    private long totalSize;
    private boolean hasReportedDone = false;

    public CountingOutputStream(OutputStream out, ProgressCallback progressCallback, long size) {
      super(out);
      this.progressCallback = progressCallback;
      this.totalSize = size;
      this.uploadedSize = 0;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
      out.write(buffer, offset, length);
      uploadedSize += length;
      notifyCallback();
    }

    @Override
    public void write(int oneByte) throws IOException {
      out.write(oneByte);
      uploadedSize++;
      notifyCallback();
    }

    private void notifyCallback() {
      if (!hasReportedDone) {
        // Example: 512 of 2048 bytes gives 0.25 * 100 = 25. The result is kept in a final local so
        // the posted Runnable reports the value for this write, not a later one.
        final int progressToReport = Math.round((uploadedSize / (float) totalSize) * 100);
        Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
          @Override
          public void run() {
            progressCallback.done(progressToReport);
          }
        });
        // Once 100 has been posted, later writes report nothing, so the callback sees 100 at most
        // once per stream.
        if (progressToReport == 100) {
          hasReportedDone = true;
        }
      }
    }
  }
}
