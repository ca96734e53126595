/*
 * Adapts the UPRN download to JOSM's download-task framework, either for a bounding box or for one
 * cluster file given by URL. download and loadUrl each build a DownloadTask subclass and submit it
 * to the shared worker. Its realRun fills uprnClusters, and finish then records the data and adds
 * a UprnClusterLayer. The downloadTask field holds the latest submitted task so cancel can reach
 * it, and uprnClusterLayer holds the layer that the last completed finish added.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.openstreetmap.josm.actions.downloadtasks.AbstractDownloadTask;
import org.openstreetmap.josm.actions.downloadtasks.DownloadParams;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.ProjectionBounds;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.PleaseWaitRunnable;
import org.openstreetmap.josm.gui.progress.ProgressMonitor;
import org.openstreetmap.josm.io.BoundingBoxDownloader;
import org.openstreetmap.josm.io.OsmServerLocationReader;
import org.openstreetmap.josm.io.OsmServerReader;
import org.openstreetmap.josm.io.OsmTransferException;
import org.openstreetmap.josm.tools.I18n;
import org.openstreetmap.josm.tools.Logging;
import org.xml.sax.SAXException;

public class DownloadUprnsTask extends  AbstractDownloadTask<UprnData> {
    private DownloadTask downloadTask;
    private UprnClusterLayer uprnClusterLayer;

    @Override
    public Future<?> download(DownloadParams settings, Bounds downloadArea, ProgressMonitor progressMonitor) {
        // The BoundingBoxDownloader is kept only so cancel can reach a reader; realRun fetches the
        // squares through DownloadUprnsAction instead.
        downloadTask = new DownloadBoundingBoxTask(
                new BoundingBoxDownloader(downloadArea),
                downloadArea,
                progressMonitor);

        return MainApplication.worker.submit(downloadTask);
    }

    @Override
    public Future<?> loadUrl(DownloadParams settings, String url, ProgressMonitor progressMonitor) {
        // As above, this reader is used only by cancel; the file itself is read by readClusters.
        downloadTask = new DownloadRawUrlTask(
                new OsmServerLocationReader(url),
                url,
                progressMonitor);
        return MainApplication.worker.submit(downloadTask);
    }

    @Override
    public void cancel() {
        // Null until download or loadUrl has run, so a cancel before then does nothing.
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    @Override
    public String getConfirmationMessage(URL url) {
        return null;
    }

    @Override
    public String getTitle() {
        return I18n.tr("Download UPRNs");
    }

    @Override
    public String[] getPatterns() {
        // Supplies the URL patterns this task claims, taken from UprnUrlPattern.
        return patterns(UprnUrlPattern.class);
    }

    @Override
    public boolean isSafeForRemotecontrolRequests() {
        return true;
    }

    @Override
    public ProjectionBounds getDownloadProjectionBounds() {
        // Null until some finish has added a layer; a later failed or cancelled download leaves
        // the earlier layer here.
        return uprnClusterLayer != null ? uprnClusterLayer.getViewProjectionBounds() : null;
    }

    abstract class DownloadTask extends PleaseWaitRunnable {
        protected OsmServerReader reader;
        protected List<UprnCluster> uprnClusters;

        /**
         * Constructs a new {@code DownloadTask}.
         *
         * @param reader reader
         * @param progressMonitor progress monitor
         */
        DownloadTask(OsmServerReader reader, ProgressMonitor progressMonitor) {
            super(I18n.tr("Downloading UPRNs"), progressMonitor, false);
            this.reader = reader;
        }

        @Override
        protected void finish() {
            // rememberDownloadedData runs before the cancel and failure checks, so even an aborted
            // run records an empty UprnData.
            UprnData uprnData = new UprnData(uprnClusters != null ? uprnClusters : Collections.emptyList());
            rememberDownloadedData(uprnData);

            // uprnClusters stays null when realRun returned early on cancel or threw, so no layer
            // is added in that case.
            if (isCanceled() || isFailed() || uprnClusters == null) {
                return;
            }

            if (Logging.isDebugEnabled()) {
                Logging.debug("UPRNs downloaded: {0}", uprnClusters.size());
            }

            uprnClusterLayer = new UprnClusterLayer(uprnData);
            MainApplication.getLayerManager().addLayer(uprnClusterLayer);
        }

        protected void cancel() {
            setCanceled(true);
            if (reader != null) {
                reader.cancel();
            }
        }

        public abstract void realRun() throws IOException, SAXException, OsmTransferException;
    }

    class DownloadBoundingBoxTask extends DownloadTask {
        private final Bounds downloadArea;

        /**
         * Constructs a new {@code DownloadBoundingBoxTask}.
         * @param reader reader
         * @param downloadArea area whose grid squares are read
         * @param progressMonitor progress monitor
         */
        DownloadBoundingBoxTask(OsmServerReader reader, Bounds downloadArea, ProgressMonitor progressMonitor) {
            super(reader, progressMonitor);
            this.downloadArea = downloadArea;
        }

        @Override
        public void realRun() throws IOException, SAXException, OsmTransferException {
            if (isCanceled()) {
                return;
            }

            UprnData uprnData = new UprnData();
            // Uses the same grid as the menu action, so both paths fetch the same files for the
            // same area.
            for (int square : DownloadUprnsAction.determineSquaresToDownload(downloadArea)) {
                // Checked before each square, so a cancel stops the remaining requests.
                if (isCanceled()) {
                    return;
                }
                // A failed square is logged inside downloadSquare, and the loop moves on to the
                // next square.
                DownloadUprnsAction.downloadSquare(uprnData, square, progressMonitor.createSubTaskMonitor(1, false));
            }
            // Clusters are copied out only after every square has been tried, so a cancel in
            // mid-loop leaves uprnClusters null and finish adds no layer.
            uprnClusters = new ArrayList<>(uprnData.getUprnClusters());
        }
    }

    class DownloadRawUrlTask extends DownloadTask {
        private final String url;

        /**
         * Constructs a new {@code DownloadRawUrlTask}.
         *
         * @param reader reader
         * @param url cluster file to read
         * @param progressMonitor progress monitor
         */
        DownloadRawUrlTask(OsmServerReader reader, String url, ProgressMonitor progressMonitor) {
            super(reader, progressMonitor);
            this.url = url;
        }

        @Override
        public void realRun() throws IOException, SAXException, OsmTransferException {
            if (isCanceled()) {
                return;
            }
            UprnData uprnData = new UprnData();
            // Unlike the bounding-box path, an IOException here, including a malformed URL, is not
            // caught; it ends realRun with uprnClusters still null.
            DownloadUprnsAction.readClusters(uprnData, new URL(url), progressMonitor.createSubTaskMonitor(1, false));
            uprnClusters = new ArrayList<>(uprnData.getUprnClusters());
        }
    }
}
