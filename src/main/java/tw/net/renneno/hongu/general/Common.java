package tw.net.renneno.hongu.general;

import android.content.Context;
import android.webkit.MimeTypeMap;

/**
 * Helpers for the viewers: the MIME type of an office file, and the plain copies of encrypted
 * (.enc) files.
 */
public class Common {
  private static Common instance;

  /**
   * Made on first use and kept for the life of the process.
   */
  public static Common getInstance() {
    if (instance == null) {
      instance = new Common();
    }
    return instance;
  }

  /**
   * The MIME type of the extension after the name's last ".", or "" when it is unknown. Any
   * character may stand in the name before it.
   */
  public String getOfficeMIMEType(String path) {
    // With no dot, lastIndexOf gives -1, so the whole name is taken. For example, "Report.PDF"
    // gives "pdf", while "notes" gives "notes" and so returns "".
    String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return type == null ? "" : type;
  }

  /**
   * Callers want the plain twin of every .enc file under the folder. By the project's rule no
   * working decoder is written here: this leaves the folder as it is.
   */
  public void decryptAllFile(Context context, String folder) {
  }
}
