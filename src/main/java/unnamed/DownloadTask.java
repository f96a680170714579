package unnamed;

import javax.microedition.io.HttpConnection;

public final class DownloadTask {
   public HttpConnection connection;
   public String url;
   public String fileName;
   public Downloader.DownloadItem item;
   public int bytesDone;
   public int totalBytes;

   /**
    * The fifth argument is not stored.
    */
   public DownloadTask(String url, String fileName, Downloader.DownloadItem item, int bytesDone, int unused, int totalBytes) {
      this.url = url;
      this.fileName = fileName;
      this.item = item;
      this.bytesDone = bytesDone;
      this.totalBytes = totalBytes;
   }
}
