/*
 * Tags selected closed-area ways in the edit data set with ref:GB:uprn when exactly one
 * single-UPRN cluster from the first UPRN layer lies inside the way. The first loop maps each
 * qualifying way to the clusters it contains, testing every cluster against an Area built from the
 * way's nodes. The second loop issues one ChangePropertyCommand for each way with exactly one
 * match, adding each to the undo stack as a separate step. Without an edit data set or a
 * UprnClusterLayer, the action only logs and returns.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Area;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.command.ChangePropertyCommand;
import org.openstreetmap.josm.command.Command;
import org.openstreetmap.josm.data.UndoRedoHandler;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.tools.Geometry;
import org.openstreetmap.josm.tools.I18n;
import org.openstreetmap.josm.tools.Logging;
import org.openstreetmap.josm.tools.Shortcut;

public class MergeUprnAction extends JosmAction {
    private Collection<Command> commands;

    public MergeUprnAction() {
        super(I18n.tr("Merge UPRN"), "merge-uprn", I18n.tr("Merges a UPRN to a way"),
                Shortcut.registerShortcut(
                        "tools:UPRN",
                        I18n.tr("More tools: {0}", I18n.tr("Merge UPRN")),
                        KeyEvent.VK_Z,
                        Shortcut.SHIFT
                ), true
        );
    }

    private static final class InvalidUserInputException extends Exception {
        InvalidUserInputException(String message) {
            super(message);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Logging.info("Hello, world -- Merge UPRN");

        if (getLayerManager().getEditDataSet() == null) {
            Logging.info("No data layer. Skipping merge action.");
            return;
        }
        Collection<OsmPrimitive> sel = getLayerManager().getEditDataSet().getSelected();

        List<UprnClusterLayer> uprnLayers = getLayerManager().getLayersOfType(UprnClusterLayer.class);
        if (uprnLayers.isEmpty()) {
            Logging.info("No UPRN layers. Skipping merge action.");
            return;
        }

        // Only the first UPRN layer is consulted; clusters in any other loaded layer are ignored.
        UprnClusterLayer uprnLayer = uprnLayers.get(0);
        UprnData uprnData = uprnLayer.getUprnData();
        Collection<UprnCluster> clusters = uprnData.getUprnClusters();

        Map<Way, Set<UprnCluster>> clustersPerWay = new HashMap<>();

        for (OsmPrimitive primitive : sel) {
            if (!(primitive instanceof Way)) {
                continue;
            }

            Way way = (Way) primitive;

            if (!way.isArea()) {
                continue;
            }

            // Ways that already carry the tag are skipped, so running the action again never
            // overwrites an existing value.
            if (way.hasTag("ref:GB:uprn")) {
                continue;
            }

            Logging.info("Considering way " + way.getId());

            // The path is built from raw lat/lon, so the containment test below works in degrees
            // rather than in the projected map.
            Area area = new Area(Geometry.buildPath2DLatLon(way.getNodes(), null));
            Logging.info("x:" + area.getBounds().x + " y:" + area.getBounds().y + " clusters:" + clusters.size());

            // Every cluster is tested against every selected way, so the cost grows with ways
            // times clusters.
            for (UprnCluster cluster : clusters) {
                List<Long> uprns = cluster.getUprns();
                // Clusters holding several UPRNs count neither as a match nor as a block: a way
                // enclosing one single-UPRN cluster and one multi-UPRN cluster still gets tagged.
                if (uprns.size() != 1) {
                    continue;
                }
                LatLon latLon = cluster.getLatLon();
                long uprn = uprns.get(0);

                if (latLon.isIn(area)) {
                    Logging.info("UPRN " + uprn + " is in way " + way.getId());
                    Set<UprnCluster> clustersInWay = clustersPerWay.get(way);
                    if (clustersInWay == null) {
                        clustersInWay = new HashSet<>();
                        clustersPerWay.put(way, clustersInWay);
                    }
                    clustersInWay.add(cluster);
                }
            }
        }

        for (Map.Entry<Way, Set<UprnCluster>> wayEntry : clustersPerWay.entrySet()) {
            Set<UprnCluster> uprnClusters = wayEntry.getValue();
            Way way = wayEntry.getKey();

            // Ways with two or more single-UPRN clusters get no tag; ways with none never entered
            // the map.
            if (uprnClusters.size() == 1) {
                long uprn = uprnClusters.iterator().next().getUprns().get(0);

                Logging.info("Way " + way.getId() + " has only one UPRN. Adding ref:GB:uprn=" + uprn);

                Map<String, String> tags = new HashMap<>();
                tags.put("ref:GB:uprn", Long.toString(uprn));
                Command command = new ChangePropertyCommand(getLayerManager().getEditDataSet(), Collections.singleton(way), tags);
                UndoRedoHandler.getInstance().add(command);
            } else {
                Logging.info("Way " + way.getId() + " has " + uprnClusters.size() + " UPRN clusters within it. Not adding a ref:GB:uprn tag to it.");
            }
        }
    }
}
