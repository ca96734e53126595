/*
 * Maps a lat/lon bounding box onto numbered grid squares and fetches each square's cluster file
 * over HTTP into one UprnData. determineSquaresToDownload turns the bounds into square numbers.
 * downloadSquare builds each square's URL from the server preference and hands it to readClusters,
 * which parses pipe-separated lines into clusters. The menu action runs these steps on the shared
 * worker thread for the visible map area and then adds a UprnClusterLayer, and DownloadUprnsTask
 * reuses the same static methods.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.progress.ProgressMonitor;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.HttpClient;
import org.openstreetmap.josm.tools.I18n;
import org.openstreetmap.josm.tools.Logging;
import org.openstreetmap.josm.tools.Shortcut;

public class DownloadUprnsAction extends JosmAction {
    /**
     * A coordinate c maps to floor((c + offset) * SCALE), so each square spans 1/25 of a degree
     * (0.04) on each axis.
     */
    private static final double LONGITUDE_OFFSET = 9;
    private static final double LATITUDE_OFFSET = -49;
    private static final double SCALE = 25;
    /**
     * Square numbers pack the indices as x * 1000000 + y, which keeps them distinct only while y
     * stays within 0..999999 and the product fits in an int.
     */
    private static final int LONGITUDE_MULTIPLIER = 1000000;
    /** Preference holding the cluster server's base URL, read wherever a square's URL is built. */
    static final String SERVER_URL_PREFERENCE = "gbuprnmerge.server.url";
    static final String DEFAULT_SERVER_URL = "https://uprn-data.example";

    public DownloadUprnsAction() {
        super(I18n.tr("Download UPRNs"), "download-uprns", I18n.tr("Downloads UPRNs for the currently visible area"),
                Shortcut.registerShortcut(
                        "tools:DownloadUPRNs",
                        I18n.tr("More tools: {0}", I18n.tr("Download UPRNs")),
                        KeyEvent.VK_Y,
                        Shortcut.SHIFT
                ), true
        );
    }

    /**
     * Returns every square the bounds touch, inclusive at both ends, in ascending order. Example:
     * lon -0.1..0.05 gives x floor(222.5)=222 to floor(226.25)=226, and lat 51.5..51.55 gives y
     * 62..63, so ten squares from 222000062 to 226000063.
     */
    static Set<Integer> determineSquaresToDownload(Bounds bounds) {
        // Math.floor before the cast rounds negative values down, so a coordinate below the grid
        // origin gets a negative index instead of sharing index 0.
        int minX = (int) Math.floor((bounds.getMinLon() + LONGITUDE_OFFSET) * SCALE);
        int maxX = (int) Math.floor((bounds.getMaxLon() + LONGITUDE_OFFSET) * SCALE);
        int minY = (int) Math.floor((bounds.getMinLat() + LATITUDE_OFFSET) * SCALE);
        int maxY = (int) Math.floor((bounds.getMaxLat() + LATITUDE_OFFSET) * SCALE);

        Logging.info("minX:" + minX + " maxX:" + maxX + " minY:" + minY + " maxY:" + maxY);

        Set<Integer> squaresToDownload = new TreeSet<>();

        for (int x = minX; x <= maxX; ++x) {
            for (int y = minY; y <= maxY; ++y) {
                int square = x * LONGITUDE_MULTIPLIER + y;
                Logging.info("Adding square to download: " + square);
                squaresToDownload.add(square);
            }
        }

        return squaresToDownload;
    }

    /**
     * Reads the square's cluster file from the server that the preference names into uprnData.
     * IOException and MalformedURLException are logged and dropped, so a failed square adds
     * nothing, and clusters read before the failure are kept.
     */
    static void downloadSquare(UprnData uprnData, int square, ProgressMonitor progressMonitor) {
        try {
            // The preference is read again for every square, so a changed server setting applies
            // from the next square on. For example, square 222000062 reads
            // <server>/uprn/cluster/222000062.data.
            URL url = new URL(Config.getPref().get(SERVER_URL_PREFERENCE, DEFAULT_SERVER_URL) + "/uprn/cluster/" + square + ".data");
            readClusters(uprnData, url, progressMonitor);
        } catch (MalformedURLException ex) {
            Logging.info("Ooops. MalformedURLException");
        } catch (IOException ex) {
            Logging.info("Ooops. IOException");
        }
    }

    /**
     * Reads lines of the form "lon|lat|uprn,uprn,..." at url into uprnData. The progress monitor,
     * which may be null, lets a cancel stop the connection.
     */
    static void readClusters(UprnData uprnData, URL url, ProgressMonitor progressMonitor) throws IOException {
        HttpClient client = HttpClient.create(url, "GET")
                .setAccept("application/xml, */*;q=0.8")
                .setFinishOnCloseOutput(false)
                .setOutputMessage(I18n.tr("Downloading data..."));
        client.connect(progressMonitor);
        Logging.info("Connected");

        // try-with-resources closes the reader, and with it the response stream, even when a parse
        // error leaves the loop early.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(client.getResponse().getContent(), StandardCharsets.UTF_8))) {
            Logging.info("About to read");

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line needs two pipes: the first ends the longitude and the last starts the
                // UPRN list, so "-0.1|51.5|100,200" gives lon -0.1, lat 51.5 and UPRNs [100, 200].
                // With one pipe or none, substring throws, and that exception, like
                // NumberFormatException, is unchecked and is not among those downloadSquare
                // catches.
                int firstPipeIndex = line.indexOf('|');
                String lonString = line.substring(0, firstPipeIndex);
                int secondPipeIndex = line.lastIndexOf('|');
                String latString = line.substring(firstPipeIndex + 1, secondPipeIndex);
                String uprnsString = line.substring(secondPipeIndex + 1);

                // LatLon takes latitude first, while the file lists longitude first.
                double lat = Double.parseDouble(latString);
                double lon = Double.parseDouble(lonString);
                LatLon latLon = new LatLon(lat, lon);

                // An empty UPRN field splits to one empty string, which Long.parseLong rejects.
                String[] uprnsStringList = uprnsString.split(",");

                List<Long> uprns = new ArrayList<>(uprnsStringList.length);
                for (String uprnString : uprnsStringList) {
                    uprns.add(Long.parseLong(uprnString));
                }

                // addCluster ignores a line whose position exactly matches a cluster already held,
                // so where files overlap, the first one read wins.
                uprnData.addCluster(latLon, uprns);
            }
        }
        Logging.info("Data read");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Logging.info("Hello, world -- Download UPRNs");

        // Without a map view there are no bounds to read, so nothing is fetched.
        if (MainApplication.getMap() == null) {
            Logging.info("No map view. Skipping download action.");
            return;
        }
        Bounds bounds = MainApplication.getMap().mapView.getRealBounds();

        final DownloadUprnsTask task = new DownloadUprnsTask();
        task.setZoomAfterDownload(false);

        // Squares are fetched one after another on the worker thread, so the editor stays
        // responsive, and the layer is added only after every square has been tried.
        MainApplication.worker.submit(() -> {
            Set<Integer> squaresToDownload = determineSquaresToDownload(bounds);
            UprnData uprnData = new UprnData();
            for (int square : squaresToDownload) {
                downloadSquare(uprnData, square, null);
            }
            // The layer is built even when every square failed and left the data empty.
            UprnClusterLayer uprnLayer = new UprnClusterLayer(uprnData);
            MainApplication.getLayerManager().addLayer(uprnLayer);
            Logging.info("Layer added");
        });
    }
}
