package tw.net.renneno.hongu.general;

import android.content.Context;

import tw.net.renneno.hongu.general.plugins.FileUpload;

/**
 * Helpers for the viewers: the MIME type of an office file, and the plain copies of encrypted
 * (.enc) files.
 */
public class Common {
  private static Common instance;

  public static Common getInstance() {
    if (instance == null) {
      instance = new Common();
    }
    return instance;
  }

  /**
   * The MIME type of the path's extension, or "" when it is unknown.
   */
  public String getOfficeMIMEType(String path) {
    String type = FileUpload.getMimeType(path);
    return type == null ? "" : type;
  }

  /**
   * Callers want the plain twin of every .enc file under the folder. By the project's rule no
   * working decoder is written here: this leaves the folder as it is.
   */
  public void decryptAllFile(Context context, String folder) {
  }
}
