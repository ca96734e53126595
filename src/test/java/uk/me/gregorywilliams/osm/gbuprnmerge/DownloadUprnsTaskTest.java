/*
 * Calls the Open Location download task directly, with a null progress monitor: by URL for one
 * square, by area for two, and cancelled while the worker is held. Each returned future is waited
 * on before the layer list is checked.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.junit.Test;
import org.openstreetmap.josm.actions.downloadtasks.DownloadParams;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.gui.progress.NullProgressMonitor;

public class DownloadUprnsTaskTest extends JosmTestCase {
    @Test
    public void loadUrlAddsALayerBoundingTheFilesClusters() throws Exception {
        serveSquares(DownloadUprnsActionTest.SQUARES);

        // The URL names the first square, whose two lines hold positions (-1.0007, 52.0102) and
        // (-1.0002, 52.0095).
        new DownloadUprnsTask().loadUrl(new DownloadParams(), serverUrl() + "/uprn/cluster/199000075.data",
                NullProgressMonitor.INSTANCE).get();

        assertEquals(1, uprnLayers().size());
        UprnData data = uprnLayers().get(0).getUprnData();
        assertEquals(2, data.getUprnClusters().size());
        Bounds bounds = data.recalculateBounds();
        // Bounds take min lat, min lon, max lat, max lon, so those two positions give 52.0095,
        // -1.0007 to 52.0102, -1.0002.
        assertEquals(new Bounds(52.0095, -1.0007, 52.0102, -1.0002), bounds);
    }

    @Test
    public void downloadReadsEverySquareOfTheArea() throws Exception {
        serveSquares(DownloadUprnsActionTest.SQUARES);

        new DownloadUprnsTask().download(new DownloadParams(), DownloadUprnsActionTest.TWO_SQUARES,
                NullProgressMonitor.INSTANCE).get();

        assertEquals(1, uprnLayers().size());
        assertEquals(3, uprnLayers().get(0).getUprnData().getUprnClusters().size());
    }

    @Test
    public void taskCancelledBeforeItRunsMakesNoRequestAndAddsNoLayer() throws Exception {
        serveSquares(DownloadUprnsActionTest.SQUARES);
        // Held so the task is cancelled before it starts.
        CountDownLatch release = holdWorker();
        DownloadUprnsTask task = new DownloadUprnsTask();
        Future<?> future = task.download(new DownloadParams(), DownloadUprnsActionTest.TWO_SQUARES,
                NullProgressMonitor.INSTANCE);
        // Cancelled while its job still waits behind the held one; once released, the job must end
        // without a request or a layer.
        task.cancel();
        release.countDown();
        future.get();

        assertTrue(uprnLayers().isEmpty());
        assertEquals(0, requests.get());
    }
}
