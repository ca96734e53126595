/*
 * Holds UPRN clusters for a layer in a JOSM Storage and carries a change-listener mechanism.
 * addCluster rejects a cluster at an exactly equal position, while the list constructor adds every
 * cluster as given. invalidate notifies listeners and marks the data modified; between beginUpdate
 * and endUpdate, invalidations are held back and delivered as a single event at the end.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.Data;
import org.openstreetmap.josm.data.DataSource;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.Storage;
import org.openstreetmap.josm.tools.ListenerList;

public class UprnData implements Data {
    @FunctionalInterface
    public interface UprnDataChangeListener {
        void uprnDataChanged(UprnDataChangeEvent event);
    }

    public static class UprnDataChangeEvent {
        private final UprnData source;

        UprnDataChangeEvent(UprnData source) {
            this.source = source;
        }

        /**
         * Returns the UprnData on which the change occurred.
         * @return the UprnData on which the change occurred
         */
        public UprnData getSource() {
            return source;
        }
    }

    private final Storage<UprnCluster> uprnClusterList;
    /**
     * Weak and strong listeners share this list, and fireInvalidate skips building an event when
     * it is empty.
     */
    private final ListenerList<UprnDataChangeListener> listeners = ListenerList.create();
    private boolean modified;
    private boolean updating;
    private boolean initializing;
    private boolean suppressedInvalidate;

    public UprnData() {
        uprnClusterList = new Storage<>();
    }

    /**
     * There is no duplicate check here, unlike addCluster, so two clusters at the same position
     * both stay.
     */
    public UprnData(List<UprnCluster> uprnClusters) {
        uprnClusterList = new Storage<>();
        for (UprnCluster uprnCluster : uprnClusters) {
            uprnClusterList.add(uprnCluster);
        }
    }

    /**
     * Adding a cluster fires no change event; listeners only hear of changes through invalidate.
     */
    public void addCluster(LatLon latLon, List<Long> uprns) {
        if (hasClusterAt(latLon)) {
            return;
        }
        UprnCluster cluster = new UprnCluster(latLon, uprns);
        uprnClusterList.add(cluster);
    }

    /**
     * A linear scan with exact double equality, so each add costs time in proportion to the
     * clusters held, and positions that differ in the last digit count as distinct.
     */
    private boolean hasClusterAt(LatLon latLon) {
        double lat = latLon.lat();
        double lon = latLon.lon();
        for (UprnCluster cluster : uprnClusterList) {
            LatLon clusterLatLon = cluster.getLatLon();
            if (clusterLatLon.lat() == lat && clusterLatLon.lon() == lon) {
                return true;
            }
        }
        return false;
    }

    public Collection<UprnCluster> getUprnClusters() {
        // A read-only view backed by the storage, so clusters added later show through it.
        return Collections.unmodifiableCollection(uprnClusterList);
    }

    @Override
    public Collection<DataSource> getDataSources() {
        return Collections.emptyList();
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean value) {
        modified = value;
    }

    synchronized public Bounds recalculateBounds() {
        // The smallest bounds holding every cluster; null when there are none.
        Bounds bounds = null;
        for (UprnCluster cluster : uprnClusterList) {
            if (bounds == null) {
                bounds = new Bounds(cluster.getLatLon());
            } else {
                bounds.extend(cluster.getLatLon());
            }
        }
        return bounds;
    }

    public void addChangeListener(UprnDataChangeListener listener) {
        listeners.addListener(listener);
    }

    public void addWeakChangeListener(UprnDataChangeListener listener) {
        listeners.addWeakListener(listener);
    }

    public void removeChangeListener(UprnDataChangeListener listener) {
        listeners.removeListener(listener);
    }

    public void invalidate() {
        fireInvalidate(true);
    }

    private void fireInvalidate(boolean setModified) {
        // During an update the event is only recorded; endUpdate sends it once, however many
        // invalidations occurred.
        if (updating || initializing) {
            suppressedInvalidate = true;
            return;
        }
        if (setModified) {
            modified = true;
        }
        if (listeners.hasListeners()) {
            UprnDataChangeEvent e = new UprnDataChangeEvent(this);
            listeners.fireEvent(listener -> listener.uprnDataChanged(e));
        }
    }

    public void beginUpdate() {
        this.updating = true;
    }

    public void endUpdate() {
        // Read before updating is cleared, so the replayed event marks the data modified only when
        // the update was begun by beginUpdate.
        boolean setModified = this.updating;
        this.initializing = false;
        this.updating = false;
        if (suppressedInvalidate) {
            fireInvalidate(setModified);
            // Cleared after the replay, which runs with both flags already false and so is not
            // suppressed again.
            suppressedInvalidate = false;
        }
    }
}
