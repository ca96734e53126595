/*
 * Paints the linked layer's UPRN clusters as small squares over the map, and ties each single UPRN
 * to an OSM area that carries the same ref:GB:uprn tag. paint keeps the clusters whose position
 * falls inside the clip box and passes them to drawAll. drawAll indexes the visible tagged area
 * ways by UPRN, then calls drawPoints to draw each cluster. The constructor subscribes to data
 * changes, layer invalidation and measurement-system changes, and detachFromMapView removes the
 * same three subscriptions.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.SystemOfMeasurement;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.BBox;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.OsmDataManager;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.data.projection.ProjectionRegistry;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.layer.MapViewGraphics;
import org.openstreetmap.josm.gui.layer.MapViewPaintable;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.Geometry;
import org.openstreetmap.josm.tools.Logging;
import org.openstreetmap.josm.tools.Stopwatch;
import org.openstreetmap.josm.tools.Utils;

/**
 * Helper class that links to {@link UprnClusterLayer}, in order to
 * manage drawing places over the map.
 *
 */
public class UprnDrawHelper implements
    SystemOfMeasurement.SoMChangeListener, MapViewPaintable.LayerPainter,
    MapViewPaintable.PaintableInvalidationListener, UprnData.UprnDataChangeListener {

    private final UprnData data;
    private final UprnClusterLayer layer;

    private boolean uprnLayerInvalidated;
    /**
     * Cleared by uprnDataChanged; while it is false, drawAll rebuilds the cluster list from the
     * current data instead of using the list its caller passed in.
     */
    private boolean computeCacheInSync;

    public UprnDrawHelper(final UprnClusterLayer uprnLayer) {
        this.layer = uprnLayer;
        this.data = layer.getUprnData();
    	data.addChangeListener(this);
    	layer.addInvalidationListener(this);
    	SystemOfMeasurement.addSoMChangeListener(this);
    }

    @Override
    public void systemOfMeasurementChanged(String oldSoM, String newSoM) {
        // Invalidating the layer asks for a repaint after the measurement system changes.
        layer.invalidate();
    }


    @Override
    public void paint(final MapViewGraphics graphics) {

        // The clip area is turned into a lat/lon box so clusters can be tested by their LatLon;
        // when none fall inside, nothing is drawn and drawAll's dataset search is skipped.
        final Bounds clipBounds = graphics.getClipBounds().getLatLonBoundsBox();
        final List<UprnCluster> visibleUprnClusters = listVisibleUprnClusters(clipBounds);
        if (!visibleUprnClusters.isEmpty()) {
        	drawAll(graphics.getDefaultGraphics(), graphics.getMapView(), visibleUprnClusters, clipBounds);
        }
    }

    /**
     * Return a list of the places to be drawn.
     */
    private List<UprnCluster> listVisibleUprnClusters(final Bounds box) {
    	final LinkedList<UprnCluster> visibleUprnClusters = new LinkedList<>();
        for (UprnCluster cluster : this.data.getUprnClusters()) {
        	// Only the cluster's one position is tested, so a cluster is kept or dropped as a
        	// whole.
        	if (cluster.getLatLon().isWithin(box)) {
            	visibleUprnClusters.add(cluster);
            }
        }
        return visibleUprnClusters;
    }

    public void drawAll(final Graphics2D g, final MapView mv, final List<UprnCluster> visibleUprnClusters, final Bounds clipBounds) {

        final Stopwatch stopwatch = Stopwatch.createStarted();

        final DataSet activeDataSet = OsmDataManager.getInstance().getActiveDataSet();
        // Without an active dataset the method returns before drawing anything, so no clusters
        // appear either.
        if (activeDataSet == null) return;

        final BBox bbox = clipBounds.toBBox();
        final List<Way> visibleWays = activeDataSet.searchWays(bbox);
        // Maps UPRN to way, and only ways that are areas are stored, e.g. a building tagged 12345
        // goes under key 12345; a later way with the same UPRN replaces an earlier one.
        final Map<Long, Way> uprnWays = new TreeMap<>();
        for (Way way : visibleWays) {
        	if (way.isArea()) {
	        	final String uprnString = way.get("ref:GB:uprn");
	        	if (uprnString != null) {
	        		try {
	        			final long uprn = Long.parseLong(uprnString);
	        			uprnWays.put(uprn, way);
	        		} catch (NumberFormatException ex) {
	        			// A non-numeric tag is logged and only that way is skipped; indexing
	        			// carries on with the rest.
	        			Logging.info("UPRN on way " + way.getId() + " is not a valid long: " + uprnString);
	        		}
	        	}
        	}
        }

        if (!computeCacheInSync) {
            // Refills the caller's list in place from the current data, so clusters added or
            // removed since paint built the list are drawn as they now are.
            visibleUprnClusters.clear();
            visibleUprnClusters.addAll(this.listVisibleUprnClusters(clipBounds));
        }

        // Saved so that the shared Graphics2D is handed back unchanged in these three settings
        // once drawing ends.
        final Composite oldComposite = g.getComposite();
        final Stroke oldStroke = g.getStroke();
        final Paint oldPaint = g.getPaint();

        // Antialiasing follows a boolean preference and is off when the preference is unset.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                Config.getPref().getBoolean("mappaint.gpx.use-antialiasing", false)
                ? RenderingHints.VALUE_ANTIALIAS_ON
                : RenderingHints.VALUE_ANTIALIAS_OFF);

        drawPoints(g, mv, visibleUprnClusters, uprnWays);

        g.setPaint(oldPaint);
        g.setStroke(oldStroke);
        g.setComposite(oldComposite);

        if (Logging.isDebugEnabled() && !visibleUprnClusters.isEmpty()) {
        	// The per-10000 figure scales elapsed time by cluster count, e.g. 20 elapsed over 400
        	// clusters gives 10000*20/400 = 500.
        	Logging.debug(stopwatch.toString("gpxdraw::draw")+
        			"(segments= "+ visibleUprnClusters.size()+
        			", per 10000 = "+
        			Utils.getDurationString(10000L*stopwatch.elapsed()/visibleUprnClusters.size())+")");
        }
    }

    private void drawPoints(final Graphics2D g, final MapView mv, final List<UprnCluster> visibleUprnClusters, final Map<Long, Way> visibleUprnWays) {

        for (UprnCluster uprnCluster : visibleUprnClusters) {

        	final LatLon c = uprnCluster.getLatLon();

            // Clusters without a usable coordinate are skipped instead of being projected to the
            // screen.
            if (Double.isNaN(c.lat()) || Double.isNaN(c.lon())) {
                continue;
            }

            final Point screen = mv.getPoint(c);

            Color colour;
            // Orange marks clusters holding several UPRNs, green a single UPRN found on a visible
            // area, and white a single UPRN with no matching area.
            if (uprnCluster.getUprns().size() > 1) {
            	colour = Color.ORANGE;
            } else {
            	final long uprn = uprnCluster.getUprns().get(0);
            	Way way = visibleUprnWays.get(uprn);
            	if (way != null) {
            		// link the single UPRN to the centroid of the way carrying it
            		final LatLon wayCentroid = ProjectionRegistry.getProjection()
                            .eastNorth2latlon(Geometry.getCentroid(way.getNodes()));
                    final Point wayCentroidScreen = mv.getPoint(wayCentroid);
                    g.setColor(Color.MAGENTA);
                    g.drawLine(screen.x, screen.y, wayCentroidScreen.x, wayCentroidScreen.y);
                    colour = Color.GREEN;
            	} else {
            		colour = Color.WHITE;
            	}
            }
            g.setColor(colour);

            // The fill covers four pixels either side of the point, e.g. a point at (100,50) fills
            // x 96..104, while drawRect with the same size outlines 96..105, one pixel wider.
            final int x = screen.x-4;
            final int y = screen.y-4;
            final int width = 9;
            final int height = 9;
            g.fillRect(x, y, width, height);
            g.setColor(Color.RED);
            g.drawRect(x, y, width, height);
        }
    }

    @Override
    public void uprnDataChanged(UprnData.UprnDataChangeEvent e) {
    	// Marks the visible list as stale so that the next drawAll rebuilds it.
    	this.computeCacheInSync = false;
    }

    @Override
    public void paintableInvalidated(final MapViewPaintable.PaintableInvalidationEvent event) {
        this.uprnLayerInvalidated = true;
    }

    @Override
    public void detachFromMapView(final MapViewPaintable.MapViewEvent event) {
    	// Undoes each registration made in the constructor, so the helper stops receiving events
    	// once it is detached.
    	SystemOfMeasurement.removeSoMChangeListener(this);
    	this.layer.removeInvalidationListener(this);
    	this.data.removeChangeListener(this);
    }
}
