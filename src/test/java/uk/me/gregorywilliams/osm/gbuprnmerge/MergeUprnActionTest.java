/*
 * Checks the merge action on four selected square buildings. It must do nothing without a data
 * layer or a UPRN layer. Otherwise it tags only a building holding exactly one single-UPRN cluster
 * and no UPRN tag yet, with each change going on the undo stack.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.openstreetmap.josm.data.UndoRedoHandler;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.util.GuiHelper;

public class MergeUprnActionTest extends JosmTestCase {
    /** A closed square building with its south-west corner at (lat, lon), 0.0004 degrees a side. */
    static Way building(DataSet dataSet, double lat, double lon) {
        // Corners run south-west, south-east, north-east, north-west, and the way repeats the
        // first node to close the ring.
        Node[] nodes = {new Node(new LatLon(lat, lon)), new Node(new LatLon(lat, lon + 0.0004)),
                new Node(new LatLon(lat + 0.0004, lon + 0.0004)), new Node(new LatLon(lat + 0.0004, lon))};
        Way way = new Way();
        for (Node node : nodes) {
            dataSet.addPrimitive(node);
        }
        way.setNodes(Arrays.asList(nodes[0], nodes[1], nodes[2], nodes[3], nodes[0]));
        way.put("building", "yes");
        dataSet.addPrimitive(way);
        return way;
    }

    @Test
    public void tagsOnlyBuildingsHoldingExactlyOneSingleUprnCluster() {
        // No data layer: nothing is done.
        new MergeUprnAction().actionPerformed(null);

        DataSet dataSet = new DataSet();
        // The buildings sit at lat 52.0100 to 52.0104 and start 0.0010 degrees apart in longitude,
        // each 0.0004 wide.
        Way one = building(dataSet, 52.0100, -1.0010);
        Way two = building(dataSet, 52.0100, -1.0000);
        Way tagged = building(dataSet, 52.0100, -0.9990);
        tagged.put("ref:GB:uprn", "900");
        Way withShared = building(dataSet, 52.0100, -0.9980);
        addDataLayer(dataSet);
        dataSet.setSelected(Arrays.asList(one, two, tagged, withShared));

        // No UPRN layer: nothing is done.
        new MergeUprnAction().actionPerformed(null);
        assertNull(one.get("ref:GB:uprn"));

        UprnData data = new UprnData();
        // Cluster 1 lies in one; 2 and 3 both lie in two; 4 lies in tagged; 5 and the two-UPRN
        // cluster 6,7 lie in withShared, where only 5 is single.
        data.addCluster(new LatLon(52.0102, -1.0008), Arrays.asList(1L));
        data.addCluster(new LatLon(52.0101, -0.9998), Arrays.asList(2L));
        data.addCluster(new LatLon(52.0103, -0.9997), Arrays.asList(3L));
        data.addCluster(new LatLon(52.0102, -0.9988), Arrays.asList(4L));
        data.addCluster(new LatLon(52.0101, -0.9978), Arrays.asList(5L));
        data.addCluster(new LatLon(52.0103, -0.9977), Arrays.asList(6L, 7L));
        GuiHelper.runInEDTAndWait(() -> MainApplication.getLayerManager().addLayer(new UprnClusterLayer(data)));

        new MergeUprnAction().actionPerformed(null);

        assertEquals("1", one.get("ref:GB:uprn"));
        assertNull(two.get("ref:GB:uprn"));
        assertEquals("900", tagged.get("ref:GB:uprn"));
        // A cluster with several UPRNs does not stop the tag, so withShared takes 5, while two has
        // two single clusters and gets none.
        assertEquals("5", withShared.get("ref:GB:uprn"));

        // Both tags are on the undo stack.
        UndoRedoHandler.getInstance().undo(2);
        assertNull(one.get("ref:GB:uprn"));
        assertNull(withShared.get("ref:GB:uprn"));
    }
}
