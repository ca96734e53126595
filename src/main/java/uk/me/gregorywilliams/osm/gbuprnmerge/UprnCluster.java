/*
 * Pairs one position with the UPRNs read for it; the list is stored as passed in and returned
 * without copying.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import java.util.List;

import org.openstreetmap.josm.data.coor.LatLon;

public class UprnCluster {
    private final LatLon latLon;
    private final List<Long> uprns;

    public UprnCluster(LatLon latLon, List<Long> uprns) {
        this.latLon = latLon;
        this.uprns = uprns;
    }

    public LatLon getLatLon() {
        return latLon;
    }

    public List<Long> getUprns() {
        return uprns;
    }
}
