/*
 * Exercises the download center plugin end to end under Robolectric. Each test launches the
 * activity through Harness, serves file bodies from a local FileServer, and drives the plugin by
 * action name (addJob, startJob, pauseJob, removeJob and others). It then checks results three
 * ways: the job list the plugin returns, the DownloadQueue singleton, and the files under
 * HGDownloadCenter/<job id>. Downloads run asynchronously, so tests poll with Harness.waitFor
 * until a status is reached. The server's chunkPause and responseDelay stretch a transfer so a
 * pause or a competing write can happen mid-download.
 */
package tw.net.renneno.hongu.general.downloadcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.collection.ArrayMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import tw.net.renneno.hongu.general.FileServer;
import tw.net.renneno.hongu.general.Harness;
import tw.net.renneno.hongu.general.Harness.Result;
import tw.net.renneno.hongu.general.HonguActivity;
import tw.net.renneno.hongu.general.downloadcenter.Utils.ListFileHandler;

@RunWith(RobolectricTestRunner.class)
public class DownloadCenterTest {
  /**
   * Kept so a test can drive lifecycle events such as userLeaving on the launched activity.
   */
  private ActivityController<HonguActivity> controller;
  private HonguActivity activity;
  /**
   * Root folder of all jobs; each job gets a subfolder named by its id holding JobList.txt and
   * available/.
   */
  private File center;
  /**
   * A new server per test, so files and recorded requests never carry over; tearDown closes it.
   */
  private FileServer server;

  @Before
  public void setUp() throws Exception {
    // Runs before launch so each test starts from Harness's cleared state rather than jobs left by
    // an earlier test.
    Harness.reset();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    controller = Harness.launch(new android.content.Intent());
    activity = controller.get();
    File downloadDir = activity.getExternalFilesDirs(null)[0];
    // Registers 1000 total blocks, 500 free and 400 available for the download folder.
    // Robolectric's block size is 4096 bytes, so the space tests expect 4,096,000 total and
    // 1,638,400 usable bytes, the available count rather than the free one.
    ShadowStatFs.registerStats(downloadDir, 1000, 500, 400);
    center = new File(downloadDir, "HGDownloadCenter");
    server = new FileServer();
  }

  @After
  public void tearDown() {
    server.close();
  }

  /**
   * Publishes data on the server under path and builds one job-list entry for it. size and
   * update_datetime are strings, and metadata is itself a JSON string carrying the encrypt flag.
   * Callers may overwrite relative_path afterwards, but download_path keeps pointing at the served
   * path.
   */
  private JSONObject entry(String path, byte[] data, long datetime, int encrypt) throws Exception {
    server.files.put(path, data);
    return new JSONObject().put("relative_path", path).put("download_path", server.url(path))
        .put("size", String.valueOf(data.length)).put("update_datetime", String.valueOf(datetime))
        .put("metadata", "{\"encrypt\":" + encrypt + "}");
  }

  /**
   * Plain-text, unencrypted entry with one fixed timestamp, so re-listing the same text counts as
   * unchanged.
   */
  private JSONObject entry(String path, String text) throws Exception {
    return entry(path, text.getBytes(), 1600000000000L, 0);
  }

  private Result call(String action, Object... args) throws Exception {
    return Harness.call(activity, "DownloadCenter", action, args);
  }

  /**
   * All entries go into a single addJob call, and the id field of the reply is returned for later
   * calls.
   */
  private String addJob(JSONObject... entries) throws Exception {
    return call("addJob", new JSONArray(Arrays.asList(entries))).json().getString("id");
  }

  /**
   * Linear scan of getJobsList; returns null when no job has the id, which the removal tests
   * assert.
   */
  private JSONObject job(String id) throws Exception {
    JSONArray jobs = call("getJobsList").array();
    for (int i = 0; i < jobs.length(); i++) {
      if (jobs.getJSONObject(i).getString("id").equals(id)) {
        return jobs.getJSONObject(i);
      }
    }
    return null;
  }

  /**
   * Reads the queue directly rather than through the plugin; any exception, such as an unknown id,
   * becomes null so polling simply continues.
   */
  private static String status(String id) {
    try {
      return DownloadQueue.getQueue().getJobByUuid(id).get("status");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Compares the enum's string form because the queue stores status as a string.
   */
  private boolean waitForStatus(String id, DownloadJob.Status status) {
    return Harness.waitFor(() -> status.toString().equals(status(id)));
  }

  private String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()));
  }

  /**
   * Deterministic filler: byte i is (i*31 + seed) truncated, e.g. seed 1 gives 1, 32, 63, 94.
   * Different seeds give different contents, so a mixed-up file fails assertArrayEquals.
   */
  private static byte[] bytes(int length, int seed) {
    byte[] data = new byte[length];
    for (int i = 0; i < length; i++) {
      data[i] = (byte) (i * 31 + seed);
    }
    return data;
  }

  @Test
  public void addJobListsTheJobWaitingWithItsSize() throws Exception {
    String id = addJob(entry("/a.pdf", "0123456789"), entry("/b.txt", "abc"));

    // 36 characters is the length of a UUID in its usual hyphenated form.
    assertEquals(36, id.length());
    JSONObject job = job(id);
    assertEquals(DownloadJob.Status.WAITING.toString(), job.getString("status"));
    // 13 is the byte sum of the two entries, 10 + 3; the file counts stay 0 until the job is
    // started.
    assertEquals("13", job.getString("size"));
    assertEquals("0", job.getString("totalFileCount"));
    assertEquals("0", job.getString("alreadyDownloadCount"));
    assertTrue(new File(center, id + "/JobList.txt").exists());

    // A relative path climbing out with .. is refused with a message, not stored.
    Result refused = call("addJob", new JSONArray().put(entry("/../x.pdf", "x")));
    assertFalse(refused.ok());
    assertEquals("addJob path error", refused.json().getString("message"));
    // metadata "{" is unparsable JSON and there is no path, so the call must fail.
    Result badJson = call("addJob", new JSONArray().put(new JSONObject().put("size", "1").put("metadata", "{")));
    assertFalse(badJson.ok());
  }

  @Test
  public void startJobFetchesEveryFileAndTellsThePage() throws Exception {
    // 30 ms between chunks keeps the job running long enough for getCurrentProgress to report it.
    server.chunkPause = 30;
    String id = addJob(entry("/docs/a.pdf", bytes(3000, 1), 1600000000000L, 0), entry("/b.txt", "hello"),
        entry("/c.txt", "no slash").put("relative_path", "c.txt"));
    // The cookie is scoped to /docs/; the assertion on the first recorded request expects it to be
    // /docs/a.pdf carrying this cookie.
    android.webkit.CookieManager.getInstance().setCookie(server.url("/docs/"), "session=s1");

    assertTrue(call("startJob", id, new JSONArray()).ok());
    JSONObject progress = call("getCurrentProgress").json();
    assertEquals(id, progress.getString("uuid"));

    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    assertArrayEquals(bytes(3000, 1), Files.readAllBytes(new File(center, id + "/available/docs/a.pdf").toPath()));
    assertEquals("hello", read(new File(center, id + "/available/b.txt")));
    assertEquals("no slash", read(new File(center, id + "/available/c.txt")));
    // The saved file's modification time must equal the entry's update_datetime.
    assertEquals(1600000000000L, new File(center, id + "/available/docs/a.pdf").lastModified());
    assertEquals("100", job(id).getString("progress"));
    assertEquals("session=s1", server.requests.get(0).header("Cookie"));
    // On completion the plugin loads a javascript: URL into the web view naming the finished job.
    assertEquals("javascript:HonguPlugin.DownloadCenter.fireComplete('" + id + "')", Harness.lastUrl(activity.getAppView()));
  }

  @Test
  public void jobWhoseFilesArePresentCompletesAtOnce() throws Exception {
    String id = addJob(entry("/a.txt", "a"));
    // Writing the file into available/ before starting makes the job already complete, so no
    // request may reach the server.
    Files.write(new File(center, id + "/available/a.txt").toPath(), "a".getBytes());

    assertTrue(call("startJob", id, new JSONArray()).ok());

    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    assertTrue(server.requests.isEmpty());
    assertEquals("javascript:HonguPlugin.DownloadCenter.fireComplete('" + id + "')", Harness.lastUrl(activity.getAppView()));
    assertEquals(job(id).getString("totalFileCount"), job(id).getString("alreadyDownloadCount"));
  }

  @Test
  public void aFileThatLandsWhileItsDownloadStartsCountsAsDone() throws Exception {
    // Holds the response 500 ms, giving the test time to drop the file in place after the request
    // is seen.
    server.responseDelay = 500;
    String id = addJob(entry("/a.txt", "a"));
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(Harness.waitFor(() -> !server.requests.isEmpty()));
    Files.write(new File(center, id + "/available/a.txt").toPath(), "a".getBytes());

    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
  }

  @Test
  public void pauseJobStopsTheDownloadAndStartJobResumesIt() throws Exception {
    byte[] data = bytes(40000, 7);
    server.chunkPause = 20;
    String id = addJob(entry("/big.bin", data, 1600000000000L, 0));
    // An in-progress file carries a .download suffix and gets its final name only when complete.
    File partial = new File(center, id + "/available/big.bin.download");
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(Harness.waitFor(() -> partial.length() > 2000));

    assertTrue(call("pauseJob", id).ok());
    assertEquals(DownloadJob.Status.PAUSE.toString(), job(id).getString("status"));
    assertFalse(new File(center, id + "/available/big.bin").exists());
    // A second pause of an already paused job is refused.
    assertFalse(call("pauseJob", id).ok());

    server.chunkPause = 0;
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    String range = server.requests.get(server.requests.size() - 1).header("Range");
    // Pulls the start offset out of a header such as "bytes=992-" to get 992.
    long from = Long.parseLong(range.replaceAll("bytes=(\\d+)-", "$1"));
    // The resumed request must start past zero on a 16-byte boundary.
    assertTrue(from > 0 && from % 16 == 0);
    assertArrayEquals(data, Files.readAllBytes(new File(center, id + "/available/big.bin").toPath()));
  }

  @Test
  public void pauseStopsTheRunningFileOfSeveral() throws Exception {
    byte[] data = bytes(40000, 9);
    server.chunkPause = 20;
    // /big.bin is queued before /small.txt, so the running file is not the last one queued.
    String id = addJob(entry("/big.bin", data, 1, 0), entry("/small.txt", "s"));
    File partial = new File(center, id + "/available/big.bin.download");
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(Harness.waitFor(() -> partial.length() > 2000));

    assertTrue(call("pauseJob", id).ok());
    // The partial must still be short, showing the pause stopped big.bin itself rather than a
    // later file.
    assertTrue(partial.length() < data.length);
    assertFalse(new File(center, id + "/available/big.bin").exists());

    server.chunkPause = 0;
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    assertArrayEquals(data, Files.readAllBytes(new File(center, id + "/available/big.bin").toPath()));
  }

  @Test
  public void resumeTrimsThePartialFileToSixteenBytes() throws Exception {
    byte[] data = bytes(3000, 3);
    String id = addJob(entry("/t.bin", data, 1600000000000L, 0));
    byte[] partial = Arrays.copyOf(data, 1000);
    // Zeroes bytes 992 to 999 of a 1000-byte partial. 1000 rounded down to a multiple of 16 is 992
    // (62 x 16), so resuming there drops the corrupted tail; the final file matches only if that
    // trim happens.
    Arrays.fill(partial, 992, 1000, (byte) 0);
    Files.write(new File(center, id + "/available/t.bin.download").toPath(), partial);

    assertTrue(call("startJob", id, new JSONArray()).ok());

    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    assertEquals("bytes=992-", server.requests.get(server.requests.size() - 1).header("Range"));
    assertArrayEquals(data, Files.readAllBytes(new File(center, id + "/available/t.bin").toPath()));
  }

  @Test
  public void updateFetchesOnlyChangedAndNewFilesAndDropsRemovedOnes() throws Exception {
    String id = addJob(entry("/one.txt", "one"), entry("/two.txt", "two"), entry("/three.txt", "three"));
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    // Cleared so the update step's requests can be checked alone.
    server.requests.clear();

    assertTrue(call("markJobsStatusToUpdate", new JSONArray().put(id)).ok());
    assertEquals(DownloadJob.Status.UPDATE.toString(), job(id).getString("status"));
    JSONArray newList = new JSONArray().put(entry("/one.txt", "one"))
        .put(entry("/two.txt", "TWO".getBytes(), 1700000000000L, 0)).put(entry("/four.txt", "four!"));
    assertTrue(call("startJob", id, newList).ok());

    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    TreeSet<String> fetched = new TreeSet<>();
    server.requests.forEach(request -> fetched.add(request.path));
    // Only the changed and the new file are downloaded; one.txt keeps its copy from the first run.
    assertEquals(new TreeSet<>(Arrays.asList("/two.txt", "/four.txt")), fetched);
    File available = new File(center, id + "/available");
    assertEquals("one", read(new File(available, "one.txt")));
    assertEquals("TWO", read(new File(available, "two.txt")));
    assertEquals("four!", read(new File(available, "four.txt")));
    assertFalse(new File(available, "three.txt").exists());
    ArrayMap<String, ArrayMap<String, String>> list = new ListFileHandler().readMapFromFile(center + "/" + id + "/JobList.txt");
    assertEquals(new TreeSet<>(Arrays.asList("/one.txt", "/two.txt", "/four.txt")), new TreeSet<>(list.keySet()));
    // 11 is the new list's total: 3 (one) + 3 (TWO) + 5 (four!).
    assertEquals("11", job(id).getString("size"));
  }

  @Test
  public void updateWithNothingToFetchApplies() throws Exception {
    String id = addJob(entry("/one.txt", "one"), entry("/two.txt", "two"));
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(waitForStatus(id, DownloadJob.Status.READY));

    assertTrue(call("markJobsStatusToUpdate", new JSONArray().put(id)).ok());
    assertTrue(call("startJob", id, new JSONArray().put(entry("/one.txt", "one"))).ok());

    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    assertEquals("one", read(new File(center, id + "/available/one.txt")));
    assertFalse(new File(center, id + "/available/two.txt").exists());
    // Even with nothing to fetch, the job folder ends with exactly these four entries.
    assertEquals(new TreeSet<>(Arrays.asList("JobList.txt", "available", "temp", "update")),
        new TreeSet<>(Arrays.asList(new File(center, id).list())));
    assertEquals("3", job(id).getString("size"));
  }

  @Test
  public void updateKeysItsFilesAsAddJobDoes() throws Exception {
    // Encrypted entry whose relative path has a space; it is stored as secret_video.mp4.enc, the
    // space replaced and .enc appended.
    JSONObject video = entry("/e/secret.mp4", "v".getBytes(), 1, 1).put("relative_path", "/e/secret video.mp4");
    String id = addJob(video);
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    server.requests.clear();

    assertTrue(call("markJobsStatusToUpdate", new JSONArray().put(id)).ok());
    assertTrue(call("startJob", id, new JSONArray().put(video)).ok());

    assertTrue(waitForStatus(id, DownloadJob.Status.READY));
    // No requests show that the update derived the same stored name as addJob did and found the
    // file present.
    assertTrue(server.requests.isEmpty());
    assertEquals("v", read(new File(center, id + "/available/e/secret_video.mp4.enc")));
    ArrayMap<String, ArrayMap<String, String>> list = new ListFileHandler().readMapFromFile(center + "/" + id + "/JobList.txt");
    assertEquals(new TreeSet<>(Arrays.asList("/e/secret_video.mp4.enc")), new TreeSet<>(list.keySet()));
  }

  @Test
  public void markJobsStatusToUpdateFirstAfterAStartFindsTheSavedJobs() throws Exception {
    String id = addJob(entry("/a.txt", "a"));
    // Saves jobs to disk, then clears memory and the target directory, so the next call is the
    // first after a fresh start and must reload the saved jobs.
    DownloadQueue.getQueue().saveTotalJobToFile();
    Harness.reset();
    DownloadManager.downloadTargetDirectory = null;

    assertTrue(call("markJobsStatusToUpdate", new JSONArray().put(id)).ok());
    assertEquals(DownloadJob.Status.UPDATE.toString(), job(id).getString("status"));
  }

  @Test
  public void removeJobsDeletesThemAndTheirFolders() throws Exception {
    String first = addJob(entry("/a.txt", "a"));
    String second = addJob(entry("/b.txt", "b"));
    String third = addJob(entry("/c.txt", "c"));

    assertTrue(call("removeJob", first).ok());
    // Both single-job removal actions are checked, each deleting the job's folder while leaving
    // other jobs alone.
    assertTrue(call("removeBatchJob", second).ok());
    assertEquals(null, job(first));
    assertEquals(null, job(second));
    assertFalse(new File(center, first).exists());
    assertFalse(new File(center, second).exists());
    assertTrue(new File(center, third).exists());

    assertTrue(call("removeAll").ok());
    assertEquals(0, call("getJobsList").array().length());
    assertFalse(new File(center, third).exists());
    // Removing a job that no longer exists fails.
    assertFalse(call("removeJob", third).ok());
  }

  @Test
  public void getDeviceSizeInfoGivesTotalFreeAndUsedBytes() throws Exception {
    Files.write(new File(activity.getExternalFilesDirs(null)[0], "used.bin").toPath(), new byte[10]);

    JSONObject info = call("getDeviceSizeInfo").json();

    assertEquals(1000 * 4096.0, info.getDouble("fullSize"), 0);
    assertEquals(400 * 4096.0, info.getDouble("freeSize"), 0);
    // usageSize counts the bytes in the download folder, here just the 10-byte used.bin; freeSize
    // uses the 400 available blocks, not the 500 free ones.
    assertEquals(10.0, info.getDouble("usageSize"), 0);
  }

  @Test
  public void deletesPlainCopiesOfEncryptedFilesAndTempFiles() throws Exception {
    String first = addJob(entry("/v.mp4", "v".getBytes(), 1, 1), entry("/n.txt", "n"));
    String second = addJob(entry("/w.mp4", "w".getBytes(), 1, 1));
    for (String path : new String[] {first + "/available/v.mp4", first + "/available/v.mp4.enc",
        first + "/available/n.txt", second + "/available/w.mp4"}) {
      Files.write(new File(center, path).toPath(), "x".getBytes());
    }

    // Only the plain copy of an encrypted entry in the named job goes; its .enc file, the
    // unencrypted n.txt and the other job's files stay.
    assertTrue(call("deleteDecryptFileByIds", first).ok());
    assertFalse(new File(center, first + "/available/v.mp4").exists());
    assertTrue(new File(center, first + "/available/v.mp4.enc").exists());
    assertTrue(new File(center, first + "/available/n.txt").exists());
    assertTrue(new File(center, second + "/available/w.mp4").exists());
    assertTrue(call("deleteAllDecryptFile").ok());
    assertFalse(new File(center, second + "/available/w.mp4").exists());

    // Temp files live in a per-package folder under download/ on external storage.
    File temp = new File(Environment.getExternalStorageDirectory(), "download/tw.net.renneno.hongu.general");
    temp.mkdirs();
    Files.write(new File(temp, "report.docx").toPath(), "x".getBytes());
    assertTrue(call("deleteAllTempFiles").ok());
    assertTrue(temp.isDirectory());
    // The temp folder is emptied but kept.
    assertEquals(0, temp.list().length);
  }

  @Test
  public void leavingTheAppPausesTheRunningJobAndSavesTheList() throws Exception {
    server.chunkPause = 20;
    String id = addJob(entry("/big.bin", bytes(40000, 5), 1, 0));
    File partial = new File(center, id + "/available/big.bin.download");
    assertTrue(call("startJob", id, new JSONArray()).ok());
    assertTrue(Harness.waitFor(() -> partial.length() > 0));

    // Leaving the app must pause the running job, and Harness.idle lets the posted work finish.
    controller.userLeaving();
    Harness.idle();

    assertEquals(DownloadJob.Status.PAUSE.toString(), job(id).getString("status"));
    // After a reset the status is read back from the saved list, so PAUSE here shows it was
    // persisted.
    Harness.reset();
    assertEquals(DownloadJob.Status.PAUSE.toString(), status(id));
  }

  @Test
  public void newJobsGoBeforeFinishedOnes() throws Exception {
    DownloadQueue queue = DownloadQueue.getQueue();
    queue.resetTotalJob();
    // Jobs added straight to the queue with size 1; a is then marked READY.
    queue.addNewJob("a", 1);
    ArrayMap<String, String> ready = new ArrayMap<>();
    ready.put("status", DownloadJob.Status.READY.toString());
    queue.updateGroupAttributesByUuid("a", ready);

    queue.addNewJob("b", 1);
    queue.addNewJob("c", 1);

    ArrayList<String> order = new ArrayList<>();
    queue.getTotalFileContent().forEach(job -> order.add(job.get("id")));
    // b and c keep their insertion order, but both come ahead of the finished a.
    assertEquals(Arrays.asList("b", "c", "a"), order);
  }

  @Test
  public void jobsThatDoNotFitTheFreeSpaceAreRefused() throws Exception {
    // The declared size, 400 x 4096, equals all of the available space, and that is refused.
    JSONObject tooBig = entry("/big.bin", new byte[0], 1, 0).put("size", String.valueOf(400 * 4096));
    Result refused = call("addJob", new JSONArray().put(tooBig));
    assertEquals("addJob space error", refused.json().getString("message"));

    String id = addJob(entry("/a.txt", "a"));
    JSONObject grown = entry("/a.txt", "a").put("size", String.valueOf(400 * 4096));
    // startJob checks the new list's size too and fails when the grown job no longer fits.
    assertFalse(call("startJob", id, new JSONArray().put(grown)).ok());
  }

  @Test
  public void startJobFailsForAnUnknownJobOrAPathOutsideIt() throws Exception {
    assertFalse(call("startJob", "no-such-job", new JSONArray()).ok());

    String id = addJob(entry("/a.txt", "a"));
    assertFalse(call("startJob", id, new JSONArray().put(entry("/../b.txt", "b"))).ok());
    // A failed start with a bad path leaves the job WAITING.
    assertEquals(DownloadJob.Status.WAITING.toString(), job(id).getString("status"));
  }
}
