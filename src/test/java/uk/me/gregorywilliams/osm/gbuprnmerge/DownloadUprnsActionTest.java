/*
 * Drives the More tools download action against the local test server. With a data layer shown
 * over two grid squares, it must fetch both on the worker thread and add a single cluster layer.
 * With the server unreachable, it must still add a layer, just an empty one.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.spi.preferences.Config;

public class DownloadUprnsActionTest extends JosmTestCase {
    /** Two adjacent squares, 199000075 west of lon -1 and 200000075 east of it; one position in both. */
    static final Map<Integer, String> SQUARES = Map.of(
            199000075, "-1.0007|52.0102|101\n-1.0002|52.0095|105,106\n",
            200000075, "-0.9994|52.0101|102\n-1.0002|52.0095|105,106\n");
    /**
     * Spans longitudes -1.0020 to -0.9980, across lon -1, so both squares are in view, and
     * latitudes 52.0090 to 52.0110, which hold every served position.
     */
    static final Bounds TWO_SQUARES = new Bounds(52.0090, -1.0020, 52.0110, -0.9980);

    @Test
    public void addsOneLayerWithTheClustersOfEveryVisibleSquare() throws Exception {
        serveSquares(SQUARES);
        addDataLayer(new DataSet());
        showInMapView(TWO_SQUARES);
        // The download waits for the worker thread, so the action returns before any request.
        CountDownLatch workerBusy = holdWorker();

        new DownloadUprnsAction().actionPerformed(null);
        assertEquals(0, requests.get());
        workerBusy.countDown();
        // The worker runs one job at a time, so waiting on this empty job waits for the download
        // queued before it.
        MainApplication.worker.submit(() -> { }).get();

        assertEquals(1, uprnLayers().size());
        // Four lines are served, but position 105,106 comes from both squares, so 101, 102 and
        // that shared one give three clusters.
        assertEquals(3, uprnLayers().get(0).getUprnData().getUprnClusters().size());
    }

    @Test
    public void addsAnEmptyLayerWhenTheServerCannotBeReached() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a free port that nothing listens on
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Config.getPref().put(DownloadUprnsAction.SERVER_URL_PREFERENCE, "http://127.0.0.1:" + port);
        // No layer, so no map view: nothing is done.
        new DownloadUprnsAction().actionPerformed(null);
        addDataLayer(new DataSet());
        showInMapView(TWO_SQUARES);

        new DownloadUprnsAction().actionPerformed(null);
        MainApplication.worker.submit(() -> { }).get();

        assertEquals(1, uprnLayers().size());
        assertEquals(0, uprnLayers().get(0).getUprnData().getUprnClusters().size());
    }
}
