/*
 * Runs UploadManager against a local StubServer whose address is passed in the server.url system
 * property, set before the first test and cleared after the last. Each test stores a record with
 * addToDB2 and then polls two things: the server's received records, keyed by temp rid, and the
 * StatRecordDao table. A successful upload shows up as the record on the server and its row gone.
 * A refused one keeps the row with its submit count raised, and the record is sent again only
 * after its retry wait has passed.
 */
package app.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelverix.db.DBHelper;
import com.pelverix.db.StatRecordDao;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;
import tracking.ActionType;
import tracking.AppPage;
import tracking.StatRecord;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"));
        server.start(0);
        System.setProperty("server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("server.url");
    }

    private static StatRecord record() {
        StatRecord r = StatRecord.getNewInstance();
        r.setPage(AppPage.shu_jia.name());
        r.setAction(ActionType.click.name());
        r.setTarget("封面");
        return r;
    }

    /**
     * Scans every stored record for the temp rid; null means the row was deleted or never written.
     */
    private static StatRecord stored(String rid) throws Exception {
        for (StatRecord r : StatRecordDao.getList()) {
            if (rid.equals(r.getTempRid())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Polls every 50 ms and fails once 10 seconds have passed, since the upload result is only
     * visible some time after addToDB2 returns.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void recordIsUploadedThenRemoved() throws Exception {
        final StatRecord r = record();
        UploadManager.addToDB2(r);

        // Both halves matter: the server has the record and the local row is gone, so deletion
        // follows a successful upload.
        await(() -> server.statRecords().containsKey(r.getTempRid()) && stored(r.getTempRid()) == null);
        // The server keeps each record's fields as JSON, so the action stored by record() can be
        // read back as click.
        assertEquals("click", server.statRecords().get(r.getTempRid()).get("action").getAsString());
    }

    @Test
    public void refusedUploadStaysAndIsSentAgainLater() throws Exception {
        // Refusing the upload path makes the first submit fail, so the record is expected to stay
        // with submit count 1.
        server.setRefusing("/stat/upload", true);
        final StatRecord r = record();
        UploadManager.addToDB2(r);
        await(() -> stored(r.getTempRid()) != null && stored(r.getTempRid()).getTempSubmitCount() == 1);
        assertFalse(server.statRecords().containsKey(r.getTempRid()));

        // Before the retry wait has passed nothing is sent again.
        server.setRefusing("/stat/upload", false);
        UploadManager.submitForStatRecord();
        Thread.sleep(500);
        // Half a second after the flush, the server still has not seen the record, because its
        // retry wait has not passed.
        assertFalse(server.statRecords().containsKey(r.getTempRid()));

        // Once the wait after the first try (10 minutes) is over, the next flush sends it.
        DBHelper.getDBHelperInstance().getDao(StatRecord.class)
                .updateRaw("UPDATE tj_stat_record SET upload_time = ? WHERE rid = ?",
                        String.valueOf(System.currentTimeMillis() - 11 * 60 * 1000), r.getTempRid());
        // upload_time was moved 11 minutes back, which is past the 10 minute wait, so this flush
        // sends the record and its row is then removed.
        UploadManager.submitForStatRecord();
        await(() -> server.statRecords().containsKey(r.getTempRid()) && stored(r.getTempRid()) == null);
    }
}
