/*
 * Holds one HTTP request: URL, body, the item that receives the result, request type and priority.
 * The fifth constructor argument is not stored.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class DownloadTask {
   public HttpConnection connection;
   public String url;
   public String body;
   public Downloader.DownloadItem item;
   public int requestType;
   public int priority;

   public DownloadTask(String url, String body, Downloader.DownloadItem item, int requestType, int unused, int priority) {
      this.url = url;
      this.body = body;
      this.item = item;
      this.requestType = requestType;
      this.priority = priority;
   }
}
