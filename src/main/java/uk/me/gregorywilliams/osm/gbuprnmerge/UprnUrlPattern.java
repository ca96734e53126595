/*
 * Matches http or https URLs whose path contains /uprn/cluster/.
 */
package uk.me.gregorywilliams.osm.gbuprnmerge;

import org.openstreetmap.josm.io.UrlPattern;

public enum UprnUrlPattern implements UrlPattern {
    UPRN_URL(".*/uprn/cluster/.*");

    private final String urlPattern;

    UprnUrlPattern(String urlPattern) {
        // The scheme is prefixed here, so each constant lists only the part after it.
        this.urlPattern = "https?://" + urlPattern;
    }

    @Override
    public String pattern() {
        return this.urlPattern;
    }
}
