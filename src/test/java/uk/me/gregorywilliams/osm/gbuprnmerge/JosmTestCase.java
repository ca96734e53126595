/*
 * Sets up a headless JOSM once per JVM and gives each test a local HTTP server plus helpers for
 * layers, the map view and the worker thread. setUpJosm wires preferences, HTTP and the
 * projection, then builds the main window. Tests add a data layer before calling showInMapView,
 * since that is what creates the map view. serveSquares counts requests in a shared counter, and
 * tearDown stops the server and removes every layer so the next test starts empty.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.BeforeClass;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.Preferences;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.preferences.JosmBaseDirectories;
import org.openstreetmap.josm.data.preferences.JosmUrls;
import org.openstreetmap.josm.data.projection.ProjectionRegistry;
import org.openstreetmap.josm.data.projection.Projections;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.MapViewState;
import org.openstreetmap.josm.gui.NavigatableComponent;
import org.openstreetmap.josm.gui.layer.Layer;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.gui.preferences.ToolbarPreferences;
import org.openstreetmap.josm.gui.util.GuiHelper;
import org.openstreetmap.josm.io.NetworkManager;
import org.openstreetmap.josm.io.OnlineResource;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.Http1Client;
import org.openstreetmap.josm.tools.HttpClient;

/** Sets JOSM up headless once, with its main window parts, as the program joins them. */
public abstract class JosmTestCase {
    private static boolean initialised;
    private HttpServer server;
    /** Requests the test server has answered. */
    protected final AtomicInteger requests = new AtomicInteger();

    @BeforeClass
    public static synchronized void setUpJosm() throws Exception {
        if (initialised) {
            return;
        }
        // A fresh temporary home keeps the preferences written by tests away from any real JOSM
        // directory.
        System.setProperty("josm.home", Files.createTempDirectory("josm-home").toString());
        Config.setPreferencesInstance(Preferences.main());
        Config.setBaseDirectoriesProvider(JosmBaseDirectories.getInstance());
        Config.setUrlsProvider(JosmUrls.getInstance());
        Preferences.main().init(false);
        // HttpClient creates its clients through this factory, so it is set before any request.
        HttpClient.setFactory(Http1Client::new);
        NetworkManager.setOffline(OnlineResource.ALL);
        // The map view projects through the registered projection, so one is set before the window
        // is built.
        ProjectionRegistry.setProjection(Projections.getProjectionByCode("EPSG:3857"));
        // The main window is built from these private statics, so they are filled by reflection
        // before it.
        setStatic("contentPanePrivate", new JPanel());
        setStatic("toolbar", new ToolbarPreferences());
        // Reaches initializeMainWindow from an anonymous subclass's instance initialiser, run on
        // the event thread.
        GuiHelper.runInEDTAndWait(() -> new MainApplication() {{ initializeMainWindow(); }});
        initialised = true;
    }

    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = MainApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Gives the map view a 400 x 300 size, which headless it never takes from its component, and
     * shows the bounds in it.
     */
    protected static MapView showInMapView(Bounds bounds) throws ReflectiveOperationException {
        MapView mapView = MainApplication.getMap().mapView;
        // The view's size comes from this state, so it is replaced with a 400 x 300 one by
        // reflection before zooming.
        Field state = NavigatableComponent.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(mapView, MapViewState.createDefaultState(400, 300));
        GuiHelper.runInEDTAndWait(() -> {
            // Both calls touch Swing components, so they run on the event thread and the method
            // waits for them.
            mapView.setSize(400, 300);
            mapView.zoomTo(bounds);
        });
        return mapView;
    }

    /** Adds a data layer, which creates the map view. */
    protected static void addDataLayer(DataSet dataSet) {
        OsmDataLayer layer = new OsmDataLayer(dataSet, "data", null);
        GuiHelper.runInEDTAndWait(() -> MainApplication.getLayerManager().addLayer(layer));
    }

    /** Holds the worker thread, which runs one job at a time, until the returned latch is counted down. */
    protected static CountDownLatch holdWorker() {
        CountDownLatch release = new CountDownLatch(1);
        // The timeout frees the worker after 10 seconds even if a test never counts down.
        MainApplication.worker.submit(() -> release.await(10, TimeUnit.SECONDS));
        return release;
    }

    protected static List<UprnClusterLayer> uprnLayers() {
        return MainApplication.getLayerManager().getLayersOfType(UprnClusterLayer.class);
    }

    /** Serves each square's lines (any other square: empty) and points the plug-in at it. */
    protected void serveSquares(Map<Integer, String> squares) throws Exception {
        // Port 0 picks any free port; serverUrl reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/uprn/cluster/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Takes the last path segment without .data, so /uprn/cluster/199000075.data gives
            // 199000075.
            String square = path.substring(path.lastIndexOf('/') + 1, path.length() - ".data".length());
            byte[] body = squares.getOrDefault(Integer.valueOf(square), "").getBytes(StandardCharsets.UTF_8);
            // HttpServer treats length -1 as no body and 0 as chunked, so an empty square answers
            // with no body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Config.getPref().put(DownloadUprnsAction.SERVER_URL_PREFERENCE, serverUrl());
    }

    protected String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Every layer is removed, so the next test's uprnLayers starts from none.
        GuiHelper.runInEDTAndWait(() -> {
            for (Layer layer : MainApplication.getLayerManager().getLayers()) {
                MainApplication.getLayerManager().removeLayer(layer);
            }
        });
    }
}
