/*
 * Robolectric tests for file picking, the file list and the FileUpload plugin, run against a
 * loopback FileServer. Picks reach the activity through onActivityResult. getFileList then reads
 * them into the list, and initFile posts each named file to /store before calling /confirm.
 * MediaProvider feeds a content: Uri whose row disappears after a set number of look-ups.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tw.net.renneno.hongu.general.Harness.Result;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
  /**
   * Both permissions are granted before an upload; the refusal test denies only the first of them.
   */
  private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
  private HonguActivity activity;
  private FileServer server;

  /** A media store whose rows answer a given number of look-ups, then are gone. */
  public static class MediaProvider extends ContentProvider {
    static final Map<Uri, String> paths = new ConcurrentHashMap<>();
    /**
     * Static and shared across tests. Each Uri counts down how many more queries will still return
     * its row.
     */
    static final Map<Uri, Integer> lookups = new ConcurrentHashMap<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
      // merge subtracts one per query, and the row is returned only while the result is still zero
      // or more. With a count of 2, the first query leaves 1 and the second leaves 0, so both
      // return the path; the third leaves -1 and returns an empty cursor. A Uri with no entry
      // starts at -1 and never has a row.
      if (lookups.merge(uri, -1, Integer::sum) >= 0) {
        cursor.addRow(new Object[] {paths.get(uri)});
      }
      return cursor;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void setUp() throws Exception {
    activity = Harness.start();
    server = new FileServer();
    server.files.put("/store", "ok".getBytes());
    server.files.put("/confirm", "ok".getBytes());
    // Each test starts from an empty file list.
    assertTrue(Harness.call(activity, "FileListService", "removeAll").ok());
  }

  @After
  public void tearDown() {
    server.close();
  }

  private Uri file(String name, String text) throws Exception {
    File file = new File(Environment.getExternalStorageDirectory(), name);
    Files.write(file.toPath(), text.getBytes());
    // Gives a file: Uri, so HonguActivity.getPath returns its path without a query.
    return Uri.fromFile(file);
  }

  /** The page's file chooser hands the picked files to the activity. */
  private void pick(Uri... uris) {
    Intent data = new Intent();
    // Matches the two branches of onActivityResult: one file as the intent's data, several as
    // ClipData.
    if (uris.length == 1) {
      data.setData(uris[0]);
    } else {
      ClipData clip = ClipData.newRawUri("files", uris[0]);
      for (int i = 1; i < uris.length; i++) {
        clip.addItem(new ClipData.Item(uris[i]));
      }
      data.setClipData(clip);
    }
    activity.onActivityResult(5173, Activity.RESULT_OK, data);
  }

  private JSONArray list() throws Exception {
    return Harness.call(activity, "FileListService", "getFileList").array();
  }

  private Result upload(String... names) throws Exception {
    JSONArray entries = new JSONArray();
    for (String name : names) {
      // changeName is sent URL-encoded: "new a.txt" arrives as new%20a.txt, which is 11 bytes
      // long.
      entries.put(new JSONObject().put("originName", name).put("changeName", "new " + name));
    }
    // The assertions show "1" arriving as isCourse, "e7" as enrollmentId and "r9" as reportId.
    return Harness.call(activity, "FileUpload", "initFile", "sid1", "1", "e7", entries, "upload", "r9",
        server.url("/store"), server.url("/confirm"));
  }

  private long uploads() {
    // Counts only the posts to /store and leaves out the confirm call.
    return server.requests.stream().filter(request -> request.path.equals("/store")).count();
  }

  @Test
  public void pickedFilesAreListedOnceAndCanBeRemoved() throws Exception {
    pick(file("a.txt", "aaa"));
    list();
    // a.txt is picked again here, yet the list holds four entries, so a repeated file is listed
    // only once. The list keeps pick order and numbers its entries from 1.
    pick(file("b.pdf", "b"), file("c.txt", "c"), file("a.txt", "aaa"), file("notes", "n"));

    JSONArray files = list();
    assertEquals(4, files.length());
    // notes has no extension and is listed as application/octet-stream.
    assertEquals("application/octet-stream", files.getJSONObject(3).getString("type"));
    JSONObject first = files.getJSONObject(0);
    assertEquals(1, first.getInt("index"));
    assertEquals("a.txt", first.getString("fileName"));
    assertEquals(3, first.getLong("size"));
    assertEquals("text/plain", first.getString("type"));
    assertFalse(first.getString("date").isEmpty());
    assertEquals("b.pdf", files.getJSONObject(1).getString("fileName"));

    // Removing index 1 drops a.txt and returns the rest, so the second entry is now c.txt.
    assertEquals("c.txt", Harness.call(activity, "FileListService", "removeFile", "1").array().getJSONObject(1).getString("fileName"));
    assertTrue(Harness.call(activity, "FileListService", "removeAll").ok());
    // Cleared so that the last pick is not read into the list again.
    activity.fileUploadUri = null;
    assertEquals(0, list().length());
  }

  @Test
  public void initFilePostsEachNamedFileThenConfirms() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    android.webkit.CookieManager.getInstance().setCookie(server.url("/"), "session=s3");
    // skip.txt is picked but never named in the upload, so only one post goes out.
    pick(file("a.txt", "first file"), file("skip.txt", "not named"));
    list();

    assertTrue(upload("a.txt").ok());

    assertEquals(1, uploads());
    FileServer.Request post = server.requests.get(0);
    assertEquals("POST", post.method);
    assertEquals("session=s3", post.header("Cookie"));
    String body = new String(post.body);
    assertTrue(body.contains("name=\"File_Report\"; filename=\"" + Environment.getExternalStorageDirectory() + "/a.txt\""));
    assertTrue(body.contains("first file"));
    assertTrue(body.contains("name=\"newFileName\"\r\nContent-Length: 11\r\n\r\nnew%20a.txt"));
    assertTrue(body.contains("name=\"enrollmentId\"\r\nContent-Length: 2\r\n\r\ne7"));
    assertTrue(body.contains("name=\"reportId\"\r\nContent-Length: 2\r\n\r\nr9"));
    assertEquals("/confirm?op=confirm_temp&isCourse=1&enrollmentId=e7", server.requests.get(1).path);
    // The page call arrives asynchronously, so the test waits for it.
    assertTrue(Harness.waitFor(() -> Harness.lastUrl(activity.getAppView()).contains("clearAlreadyListLoadingMask().reloadAlreadyList()")));
    assertNull(activity.fileUploadUri);
  }

  @Test
  public void initFileWithoutStoragePermissionAsksAndReportsARefusal() throws Exception {
    Result result = upload("a.txt");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    assertEquals("PERMISSION DENIED", result.text());
    assertTrue(server.requests.isEmpty());

    // with no list fetched, no file is sent
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    // With no list fetched in this test, no picked file is matched, and the call succeeds without
    // sending anything.
    assertTrue(upload("a.txt").ok());
    assertEquals(0, uploads());
  }

  @Test
  public void stopUploadInterruptsTheRunningUpload() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    // Stopping when no upload is running still succeeds.
    assertTrue(Harness.call(activity, "FileUpload", "stopUpload").ok());
    pick(file("a.txt", "a"), file("b.txt", "b"));
    list();
    // Holds the first post for 500 ms, so stopUpload arrives while it is still waiting.
    server.responseDelay = 500;

    Result result = upload("a.txt", "b.txt");
    assertTrue(Harness.waitFor(() -> !server.requests.isEmpty()));
    assertTrue(Harness.call(activity, "FileUpload", "stopUpload").ok());

    assertTrue(result.ok());
    // Only the first post reached the server; b.txt and the confirm call were never sent.
    assertEquals(1, server.requests.size());
  }

  @Test
  public void aFileThatCannotBeSentReportsTheCountAndTheRestStillGo() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    Robolectric.setupContentProvider(MediaProvider.class, "media.test");
    Uri gone = Uri.parse("content://media.test/files/1");
    MediaProvider.paths.put(gone, new File(Environment.getExternalStorageDirectory(), "gone.txt").getPath());
    // listed and matched, then gone from the media store when it is sent
    MediaProvider.lookups.put(gone, 2);
    // The file is on disk, but its media store row is gone by the time it is sent.
    file("gone.txt", "g");
    pick(file("a.txt", "a"), gone, file("b.txt", "b"), file("notes", "n"));
    assertEquals(4, list().length());

    Result result = upload("a.txt", "gone.txt", "b.txt", "notes");

    assertEquals(PluginResult.Status.ERROR.ordinal(), result.await().getStatus());
    assertEquals("2", result.await().getMessage());
    // The other three files are still posted, and one more request follows them.
    assertTrue(Harness.waitFor(() -> uploads() == 3 && server.requests.size() == 4));
  }
}
