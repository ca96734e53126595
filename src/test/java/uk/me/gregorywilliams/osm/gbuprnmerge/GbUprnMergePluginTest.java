/*
 * Constructs the plug-in as JOSM would on load. It then checks that both actions appear in More
 * tools and that a cluster URL is claimed by the download task.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

import org.junit.Test;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.plugins.PluginInformation;

public class GbUprnMergePluginTest extends JosmTestCase {
    @Test
    public void loadingAddsMoreToolsItemsAndOpenLocationTask() throws Exception {
        // A minimal manifest that PluginInformation can read from a stream, naming the plug-in's
        // class.
        String manifest = "Manifest-Version: 1.0\nPlugin-Class: " + GbUprnMergePlugin.class.getName() + "\n";
        new GbUprnMergePlugin(new PluginInformation(
                new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)), "gbuprnmerge", null));

        JMenu moreTools = MainApplication.getMenu().moreToolsMenu;
        List<Class<?>> actions = new ArrayList<>();
        for (int i = 0; i < moreTools.getItemCount(); i++) {
            // JMenu.getItem gives null for entries that are not menu items, such as separators.
            if (moreTools.getItem(i) != null) {
                actions.add(moreTools.getItem(i).getAction().getClass());
            }
        }
        assertTrue(actions.contains(DownloadUprnsAction.class));
        assertTrue(actions.contains(MergeUprnAction.class));

        // The URL is only matched against the registered tasks, not fetched; exactly one matching
        // task must be the cluster download task.
        assertEquals(1, MainApplication.getMenu().openLocation
                .findDownloadTasks("https://uprn-data.example/uprn/cluster/200000075.data", false).stream()
                .filter(task -> task instanceof DownloadUprnsTask).count());
    }
}
