/*
 * Online tile source that builds each tile URL from the base URL, then the zoom/x/y path, the
 * extension and a fixed KeyID query parameter.
 */
package pl.net.cylator.eremiza.map;

import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

public class TmsTileSource extends OnlineTileSource {

    public TmsTileSource(String[] hostNames, int port) {
        super(hostNames, port);
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        // For example, zoom 12, x 2270, y 1380 and extension png give the base URL followed by
        // 12/2270/1380.png and the query.
        StringBuilder stringBuilder = new StringBuilder(0x80);
        stringBuilder.append(this.getBaseUrl());
        stringBuilder.append(tile.zoomLevel);
        stringBuilder.append('/');
        stringBuilder.append(tile.tileX);
        stringBuilder.append('/');
        stringBuilder.append(tile.tileY);
        stringBuilder.append('.');
        stringBuilder.append(this.getExtension());
        stringBuilder.append("?KeyID=YOUR_KEY_ID");
        // Protocol and port come from the base source, and the host is one of the host names given
        // to the constructor, as the base class picks it.
        return new URL(this.getProtocol(), this.getHostName(), this.port, stringBuilder.toString());
    }
}
