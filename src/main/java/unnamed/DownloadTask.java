package unnamed;

import javax.microedition.io.HttpConnection;

public final class DownloadTask {
   public HttpConnection connection;
   public String url;
   public String title;
   public PreviewItem clip;
   public int length;
   public int position;

   /**
    * The fifth argument is not stored.
    */
   public DownloadTask(String url, String title, PreviewItem clip, int length, int unused, int position) {
      this.url = url;
      this.title = title;
      this.clip = clip;
      this.length = length;
      this.position = position;
   }
}
