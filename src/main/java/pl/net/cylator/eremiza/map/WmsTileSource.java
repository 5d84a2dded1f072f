/*
 * Tile source for a WMS server: each map tile is turned into a GetMap request whose bounding box
 * is that tile's extent. Settings live in fields with defaults and are changed through chained
 * setters that return this. setProjectionKind also decides which coordinate math the box uses.
 * getTileUrl asks tile2boundingBox for the tile's edges, which come either from the EPSG:3857
 * helpers in metres or from the plain helpers in degrees, and then writes them into the query
 * string.
 */
package pl.net.cylator.eremiza.map;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.AbstractTileSource;

public class WmsTileSource extends AbstractTileSource {
    private boolean alpha = false;
    private String baseUrl = "/";
    private String extension = "png";
    private int parallelRequestsLimit = 8;
    private String protocol = "http";
    private int tileSize = 256;
    private byte zoomLevelMax = 20;
    private byte zoomLevelMin = 5;
    private String serviceName = "WMS";
    private String layerName;
    private String projectionKind = "EPSG:3857";
    private boolean transparent = true;
    /**
     * True selects metre coordinates for the box. Only setProjectionKind changes it, and the
     * default matches the default projectionKind.
     */
    private boolean use3857Projection = true;
    /**
     * Scale from degrees to EPSG:3857 metres: 180 degrees maps to exactly this value, so each axis
     * spans minus to plus ORIGIN_SHIFT.
     */
    private static final double ORIGIN_SHIFT = 2.0037508342789244E7D;
    private String name;

    public WmsTileSource(String[] hostNames, int port) {
        super(hostNames, port);
    }

    public String getName() {
        return name;
    }

    @Override
    public int getParallelRequestsLimit() {
        return parallelRequestsLimit;
    }

    public int getTileSize() {
        return tileSize;
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        BoundingBox boundingBox = this.tile2boundingBox(tile.tileX, tile.tileY, tile.zoomLevel);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.baseUrl);
        stringBuilder.append("?service=");
        stringBuilder.append(this.serviceName);
        stringBuilder.append("&request=GetMap&version=1.1.1&layers=");
        stringBuilder.append(this.layerName);
        stringBuilder.append("&styles=&format=image/");
        // A leading dot in the extension is dropped, so .png and png both give image/png.
        stringBuilder.append(this.extension.replace(".", ""));
        stringBuilder.append("&transparent=");
        stringBuilder.append(this.transparent?"true":"false");
        stringBuilder.append("&height=");
        stringBuilder.append(this.tileSize);
        stringBuilder.append("&width=");
        stringBuilder.append(this.tileSize);
        stringBuilder.append("&srs=");
        stringBuilder.append(this.projectionKind);
        // srs is the WMS 1.1.1 parameter name and crs the 1.3.0 one; both carry the same
        // projection.
        stringBuilder.append("&crs=");
        stringBuilder.append(this.projectionKind);
        stringBuilder.append("&tiled=true");
        stringBuilder.append("&bbox=");
        // Formatted with Locale.US so the decimal mark is always a dot, with six decimals from %f.
        // The order is west, south, east, north, that is minimum x, minimum y, maximum x, maximum
        // y.
        stringBuilder.append(String.format(Locale.US, "%f", boundingBox.west));
        stringBuilder.append(",");
        stringBuilder.append(String.format(Locale.US, "%f", boundingBox.south));
        stringBuilder.append(",");
        stringBuilder.append(String.format(Locale.US, "%f", boundingBox.east));
        stringBuilder.append(",");
        stringBuilder.append(String.format(Locale.US, "%f", boundingBox.north));
        return new URL(this.protocol, this.getHostName(), this.port, stringBuilder.toString());
    }

    @Override
    public byte getZoomLevelMax() {
        return zoomLevelMax;
    }

    @Override
    public byte getZoomLevelMin() {
        return zoomLevelMin;
    }

    @Override
    public boolean hasAlpha() {
        return alpha;
    }

    public WmsTileSource setAlpha(boolean alpha) {
        this.alpha = alpha;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public WmsTileSource setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getExtension() {
        return extension;
    }

    public WmsTileSource setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public WmsTileSource setName(String name) {
        this.name = name;
        return this;
    }

    public WmsTileSource setParallelRequestsLimit(int parallelRequestsLimit) {
        this.parallelRequestsLimit = parallelRequestsLimit;
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    public WmsTileSource setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public WmsTileSource setTileSize(int tileSize) {
        this.tileSize = tileSize;
        return this;
    }

    public WmsTileSource setZoomLevelMax(byte zoomLevelMax) {
        this.zoomLevelMax = zoomLevelMax;
        return this;
    }

    public WmsTileSource setZoomLevelMin(byte zoomLevelMin) {
        this.zoomLevelMin = zoomLevelMin;
        return this;
    }

    public String getServiceName() {
        return serviceName;
    }

    public WmsTileSource setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public String getLayerName() {
        return layerName;
    }

    public WmsTileSource setLayerName(String layerName) {
        this.layerName = layerName;
        return this;
    }

    public String getProjectionKind() {
        return projectionKind;
    }

    public WmsTileSource setProjectionKind(String projectionKind) {
        this.projectionKind = projectionKind;
        // The match ignores case, so epsg:3857 also selects metres; any other projection uses the
        // degree helpers.
        this.use3857Projection = projectionKind.toLowerCase(Locale.getDefault()).equals("epsg:3857");
        return this;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public WmsTileSource setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    private BoundingBox tile2boundingBox(int x, int y, int zoom) {
        // Row y gives the north edge and y + 1 the south edge because rows count down from the
        // top; columns x and x + 1 give the west and east edges.
        BoundingBox bb = new BoundingBox();
        if(this.use3857Projection) {
            bb.north = yToWgs84toEPSGLat(y, zoom);
            bb.south = yToWgs84toEPSGLat(y + 1, zoom);
            bb.west = xToWgs84toEPSGLon(x, zoom);
            bb.east = xToWgs84toEPSGLon(x + 1, zoom);
        } else {
            bb.north = yToWgs84Lat(y, zoom);
            bb.south = yToWgs84Lat(y + 1, zoom);
            bb.west = xToWgs84Lon(x, zoom);
            bb.east = xToWgs84Lon(x + 1, zoom);
        }

        return bb;
    }

    private static double xToWgs84toEPSGLon(int x, int zoom) {
        // For example, zoom 1 and x 1 give n 2 and longitude 0, while x 2 gives 180 degrees, which
        // scales to ORIGIN_SHIFT.
        double n = Math.pow(2.0D, zoom);
        double lon_deg = x / n * 360.0D - 180.0D;
        return lon_deg * ORIGIN_SHIFT / 180.0D;
    }

    private static double yToWgs84toEPSGLat(int y, int zoom) {
        double n = Math.pow(2.0D, zoom);
        // Inverse Web Mercator for the tile row: y 0 gives the top edge of the map, about 85.05
        // degrees north, and y equal to n/2 gives the equator.
        double lat_rad = Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / n));
        double lat_deg = Math.toDegrees(lat_rad);
        // Forward Mercator: the log term is in radians, is divided by PI/180 into degrees and is
        // then scaled like longitude. The top edge lands at ORIGIN_SHIFT and the equator at 0.
        return Math.log(Math.tan((90.0D + lat_deg) * Math.PI / 360.0D)) / (Math.PI / 180) * ORIGIN_SHIFT / 180.0D;
    }

    private static double xToWgs84Lon(int x, int zoom) {
        double n = Math.pow(2.0D, zoom);
        // For example, zoom 0 gives -180 for x 0 and 180 for x 1.
        return x / n * 360.0D - 180.0D;
    }

    private static double yToWgs84Lat(int y, int zoom) {
        double n = Math.pow(2.0D, zoom);
        // The radian argument equals PI minus 2 PI y / n, the same row-to-latitude mapping as
        // yToWgs84toEPSGLat, returned here in degrees.
        double lat_rad = Math.atan(Math.sinh(Math.toRadians(-y / n * 360.0D + 180.0D)));
        return Math.toDegrees(lat_rad);
    }

    /**
     * Tile edges in metres or degrees depending on use3857Projection; only tile2boundingBox fills
     * it.
     */
    private class BoundingBox {
        double north;
        double south;
        double west;
        double east;
    }
}
