/*
 * Paints a cluster layer into an image through the draw helper and checks pixel colours. The cases
 * are a cluster whose UPRN a building carries, the centroid of that building, a cluster with no
 * building, and a cluster of two UPRNs plus a point 4 pixels west of it.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.layer.MapViewGraphics;
import org.openstreetmap.josm.gui.util.GuiHelper;
import org.openstreetmap.josm.tools.Geometry;

public class UprnDrawHelperTest extends JosmTestCase {
    @Test
    public void paintsClustersByUprnCountAndTaggedArea() throws Exception {
        DataSet dataSet = new DataSet();
        Way tagged = MergeUprnActionTest.building(dataSet, 52.0100, -1.0010);
        tagged.put("ref:GB:uprn", "1");
        addDataLayer(dataSet);
        // linked's UPRN 1 is the tag on the building at lon -1.0010 to -1.0006, though the cluster
        // lies outside it; shared holds two UPRNs.
        LatLon linked = new LatLon(52.0110, -1.0000);
        LatLon unlinked = new LatLon(52.0095, -0.9990);
        LatLon shared = new LatLon(52.0090, -1.0010);
        UprnData data = new UprnData();
        data.addCluster(linked, Arrays.asList(1L));
        data.addCluster(unlinked, Arrays.asList(2L));
        data.addCluster(shared, Arrays.asList(3L, 4L));
        UprnClusterLayer layer = new UprnClusterLayer(data);
        GuiHelper.runInEDTAndWait(() -> MainApplication.getLayerManager().addLayer(layer));

        MapView mapView = showInMapView(new Bounds(52.0085, -1.0020, 52.0115, -0.9980));
        // The image matches the 400 x 300 map view, so view points index its pixels directly.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        new UprnDrawHelper(layer).paint(new MapViewGraphics(mapView, g, mapView.getState().getViewArea()));

        // The image starts black, so each asserted colour, white included, must have been painted.
        assertEquals(Color.GREEN, colourAt(image, mapView.getPoint(linked)));
        assertEquals(Color.MAGENTA, colourAt(image, mapView.getPoint(Geometry.getCentroid(tagged.getNodes()))));
        assertEquals(Color.WHITE, colourAt(image, mapView.getPoint(unlinked)));
        assertEquals(Color.ORANGE, colourAt(image, mapView.getPoint(shared)));
        Point edge = mapView.getPoint(shared);
        // Four pixels west of the shared cluster's centre, the colour must be red, not orange.
        assertEquals(Color.RED, colourAt(image, new Point(edge.x - 4, edge.y)));
    }

    private static Color colourAt(BufferedImage image, Point point) {
        // getRGB returns packed ARGB and Color(int) sets alpha to 255, so the result equals the
        // opaque Color constants.
        return new Color(image.getRGB(point.x, point.y));
    }
}
