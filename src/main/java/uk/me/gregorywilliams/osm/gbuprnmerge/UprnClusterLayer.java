/*
 * Shows a UprnData as a JOSM map layer. All drawing is done by UprnDrawHelper, the painter this
 * layer returns, and paint itself draws nothing. The layer registers a weak change listener on its
 * data, so the data does not keep the layer reachable, and every change event from the data
 * invalidates the layer so it is repainted.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.osm.visitor.BoundingXYVisitor;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.layer.AbstractModifiableLayer;
import org.openstreetmap.josm.gui.layer.Layer;
import org.openstreetmap.josm.gui.widgets.HtmlPanel;
import org.openstreetmap.josm.tools.I18n;
import org.openstreetmap.josm.tools.ImageProvider;

public class UprnClusterLayer extends AbstractModifiableLayer {
    private final UprnData uprnData;
    /**
     * Held in a field because the data keeps it only weakly; a lambda with no other reference
     * could be collected and stop receiving events.
     */
    private final UprnData.UprnDataChangeListener dataChangeListener = e -> invalidate();

    public UprnClusterLayer(UprnData uprnData) {
        super(I18n.tr("UPRNs"));
        this.uprnData = uprnData;
        uprnData.addWeakChangeListener(dataChangeListener);
    }

    UprnData getUprnData() {
        return uprnData;
    }

    @Override
    public boolean isModified() {
        // Reports no unsaved changes, whatever the data's own modified flag says.
        return false;
    }

    @Override
    public Action[] getMenuEntries() {
        return new Action[]{};
    }

    @Override
    public Object getInfoComponent() {
        StringBuilder info = new StringBuilder(128)
                .append("<html><head><style>td { padding: 4px 16px; }</style></head><body>");
        info.append("<p>Test</p>");
        info.append("</body></html>");
        JScrollPane sp = new JScrollPane(new HtmlPanel(info.toString()));
        sp.setPreferredSize(new Dimension(sp.getPreferredSize().width + 20, 370));
        SwingUtilities.invokeLater(() -> sp.getVerticalScrollBar().setValue(0));
        return sp;
    }

    @Override
    public void visitBoundingBox(BoundingXYVisitor v) {
        // Bounds are recomputed from every cluster on each call, and recalculateBounds returns
        // null for empty data.
        v.visit(uprnData.recalculateBounds());
    }

    @Override
    public boolean isMergable(Layer other) {
        // Layers never merge, and mergeFrom only rejects arguments of another type; it copies
        // nothing from a UprnClusterLayer.
        return false;
    }

    @Override
    public void mergeFrom(Layer from) {
        if (!(from instanceof UprnClusterLayer)) {
            throw new IllegalArgumentException("not a UprnClusterLayer: " + from);
        }
    }

    @Override
    public String getToolTipText() {
        StringBuilder info = new StringBuilder(48).append("<html>");
        info.append("Tooltip test");
        info.append("<br></html>");
        return info.toString();
    }

    @Override
    public Icon getIcon() {
        return ImageProvider.get("layer", "gpx_small");
    }

    @Override public void paint(Graphics2D g, MapView mv, Bounds bbox) {
    }

    @Override
    protected LayerPainter createMapViewPainter(MapViewEvent event) {
        return new UprnDrawHelper(this);
    }

}
