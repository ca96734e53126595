package uk.me.gregorywilliams.osm.gbuprnmerge;

import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MainMenu;
import org.openstreetmap.josm.plugins.Plugin;
import org.openstreetmap.josm.plugins.PluginInformation;

/**
 * Plug-in main class, created by JOSM on load. Adds the two actions to More tools and registers
 * the download task with Open Location.
 */
public class GbUprnMergePlugin extends Plugin {
    public GbUprnMergePlugin(PluginInformation info) {
        super(info);
        MainMenu menu = MainApplication.getMenu();
        MainMenu.add(menu.moreToolsMenu, new DownloadUprnsAction());
        MainMenu.add(menu.moreToolsMenu, new MergeUprnAction());
        menu.openLocation.addDownloadTaskClass(DownloadUprnsTask.class);
    }
}
