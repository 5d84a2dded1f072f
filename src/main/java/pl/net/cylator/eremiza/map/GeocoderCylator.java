/*
 * Turns addresses into coordinates, coordinates into addresses, and two points into a travel time
 * by sending GET requests to a geo web service and reading its XML replies. Each of the three
 * lookup methods builds a URL from the base set by setService and the current user's id, then
 * fetches the body through requestStringFromUrl and parses it with loadXMLFromString. The address
 * lookups then turn row elements into Address objects via buildAddressList and fillAddress, while
 * the route lookup reads a single time_cost value. A missing body, an error element or a parsing
 * failure surfaces as an IOException that carries the request URL. The locale given at
 * construction formats the numbers in the URLs, parses the coordinates in replies and is passed to
 * each Address built.
 */
package pl.net.cylator.eremiza.map;

import android.location.Address;
import android.net.Uri;

import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;

public class GeocoderCylator {
    private static final String CYLATOR_SERVICE_URL = "https://geo-service.example/";

    /**
     * Parameters are URL-encoded before String.format inserts them, so names containing spaces,
     * '&' or '#' reach the server as typed.
     */
    private static final String GEOCODE_URL_FORMAT = "%sgeoapi/geocode?ounr=%s&ctx=eRemiza&state=%s&district=%s&commune=%s&city=%s&street=%s&number=%s";
    /**
     * %f prints six decimals with the locale's separator, so with the English default 52.2297
     * becomes 52.229700; distance must be an int to match %d.
     */
    private static final String DEGEOCODE_URL_FORMAT = "%sgeoapi/revgeocode?ounr=%s&ctx=eRemiza&lat=%f&lon=%f&distance=%d";
    /**
     * Start and stop are sent as WGS84 degrees, as the fixed epsg=4326 states.
     */
    private static final String QUICKEST_ROUTE_URL_FORMAT = "%sgeoapi/quickestroute?ounr=%s&ctx=eRemiza&start_lat=%f&start_lon=%f&stop_lat=%f&stop_lon=%f&epsg=4326&way=0";

    private Locale locale;
    private String serviceUrl;

    public GeocoderCylator() {
        // English gives a dot as the decimal separator, both in the URLs and when coordinates are
        // parsed.
        init(Locale.ENGLISH);
    }

    public GeocoderCylator(Locale locale) {
        init(locale);
    }

    /**
     * Also resets the base URL to the default, so any earlier setService value is replaced.
     */
    protected void init(Locale locale) {
        this.locale = locale;
        setService(CYLATOR_SERVICE_URL);
    }

    /**
     * No slash is added here; the formats append "geoapi/..." directly, so the base must end with
     * '/'.
     */
    public void setService(String baseUrl) {
        this.serviceUrl = baseUrl;
    }

    public List<Address> getFromLocation(double latitude, double longitude, int distance) throws IOException {
        // The current user's id fills the ounr parameter.
        String url = String.format(locale, DEGEOCODE_URL_FORMAT, serviceUrl, Operations.getInstance().getCurrentUser().getId(), latitude, longitude, distance);
        String responseData = requestStringFromUrl(url);
        // requestStringFromUrl returns null both for an unsuccessful request and for any
        // exception, so both cases end here.
        if (responseData == null) {
            throw new IOException("Błędna odpowiedź dla żądania: " + url);
        }
        try {
            // Rows are read from under the revgeocode element; an empty list means the reply held
            // none.
            return buildAddressList(loadXMLFromString(responseData), "revgeocode");
        }
        catch (Exception e) {
            throw new IOException("Błąd parsowania degeokodowania (URL: " + url + "): " + e);
        }
    }

    public List<Address> getFromLocationName(String state, String district, String commune, String city, String street, String number) throws IOException {
        String url = String.format(locale, GEOCODE_URL_FORMAT, serviceUrl, Operations.getInstance().getCurrentUser().getId(), Uri.encode(state), Uri.encode(district),
                Uri.encode(commune), Uri.encode(city), Uri.encode(street), Uri.encode(number));
        String responseData = requestStringFromUrl(url);
        if (responseData == null) {
            throw new IOException("Błędna odpowiedź dla żądania: " + url);
        }
        try {
            return buildAddressList(loadXMLFromString(responseData), "geocode");
        }
        catch (Exception e) {
            throw new IOException("Błąd parsowania geokodowania (URL: " + url + "): " + e);
        }
    }

    public Long getTimeCost(double startLatitude, double startLongitude, double stopLatitude, double stopLongitude) throws IOException {
        String url = String.format(locale, QUICKEST_ROUTE_URL_FORMAT, serviceUrl, Operations.getInstance().getCurrentUser().getId(), startLatitude, startLongitude, stopLatitude, stopLongitude);
        String responseData = requestStringFromUrl(url);
        if (responseData == null) {
            throw new IOException("Błędna odpowiedź dla żądania: " + url);
        }
        try {
            Element responseElement = loadXMLFromString(responseData).getDocumentElement();
            NodeList errorList = responseElement.getElementsByTagName("error");
            // Only the first error element counts: text such as "ERROR: no route" becomes the
            // message "no route", and empty text gets a fixed message. The exception is caught
            // below and wrapped again with the URL.
            if (errorList != null && errorList.getLength() > 0) {
                if (Utils.isStringNullOrEmpty(errorList.item(0).getTextContent())) {
                    throw new IOException("Błąd wyszukiwania czasu dojazdu");
                }
                else {
                    throw new IOException(errorList.item(0).getTextContent().replace("ERROR:", "").trim());
                }
            }
            NodeList rowsList = responseElement.getElementsByTagName("quickestRoute");
            if (rowsList != null && rowsList.getLength() > 0) {
                NodeList rowList = ((Element) rowsList.item(0)).getElementsByTagName("row");
                if (rowList != null && rowList.getLength() > 0) {
                    String timeCost = getNodeText((Element) rowList.item(0), "time_cost");
                    if (!Utils.isStringNullOrEmpty(timeCost)) {
                        // Double.parseDouble always expects a dot, unlike fillAddress. The value
                        // is scaled by 3600 and rounded, e.g. 0.25 gives 900, and 0.0001 gives 0
                        // because 0.36 rounds down.
                        return Math.round(Double.parseDouble(timeCost) * 3600D);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new IOException("Błąd parsowania czasu dojazdu (URL: " + url + "): " + e);
        }
        // Null rather than an exception when the reply has no quickestRoute row or the time_cost
        // is empty.
        return null;
    }

    private Document loadXMLFromString(String bodyText) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations so that no external entities are resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e) {
            // the platform parser does not support this feature
        }
        // Entity references are kept as nodes rather than replaced by their text.
        factory.setExpandEntityReferences(false);
        // Characters come from a StringReader, so an encoding declaration in the XML does not
        // change how they are decoded.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(bodyText)));
    }

    private List<Address> buildAddressList(Document doc, String rootNode) throws IOException {
        List<Address> addressList = new ArrayList<>();

        Element responseElement = doc.getDocumentElement();
        NodeList errorList = responseElement.getElementsByTagName("error");
        if (errorList != null && errorList.getLength() > 0) {
            if (Utils.isStringNullOrEmpty(errorList.item(0).getTextContent())) {
                throw new IOException("Błąd wyszukiwania adresu");
            }
            else {
                throw new IOException(errorList.item(0).getTextContent().replace("ERROR:", "").trim());
            }
        }
        // getElementsByTagName searches all descendants, so the first element named rootNode
        // anywhere in the reply is used and any later ones are ignored.
        NodeList rowsList = responseElement.getElementsByTagName(rootNode);
        if (rowsList != null && rowsList.getLength() > 0) {
            NodeList rowList = ((Element) rowsList.item(0)).getElementsByTagName("row");
            if (rowList != null && rowList.getLength() > 0) {
                for (int i = 0; i < rowList.getLength(); i++) {
                    // Each row yields one Address, in document order.
                    Address address = new Address(locale);
                    Element addressElement = (Element) rowList.item(i);
                    fillAddress(addressElement, address);
                    addressList.add(address);
                }
            }
        }
        return addressList;
    }

    private void fillAddress(Element addressElement, Address address) {
        String countryCode = getNodeText(addressElement, "country");         // kraj
        if (!Utils.isStringNullOrEmpty(countryCode)) {
            // Two or three letters are taken as a code: "pl" keeps code "pl" and gets the name
            // Polska, while "DE" gets no name.
            if (countryCode.length() == 2 || countryCode.length() == 3) {
                address.setCountryCode(countryCode);
                address.setCountryName(("PL".equals(countryCode.trim().toUpperCase(locale)) || "POL".equals(countryCode.trim().toUpperCase(locale))) ? "Polska" : null);
            }
            else {
                // Longer text is taken as a name: "Poland" keeps that name and gets code PL, while
                // "Germany" gets no code.
                address.setCountryName(countryCode);
                address.setCountryCode(("POLSKA".equals(countryCode.trim().toUpperCase(locale)) || "POLAND".equals(countryCode.trim().toUpperCase(locale))) ? "PL" : null);
            }
        }
        address.setFeatureName(getNodeText(addressElement, "terc"));          // TERC
        address.setAdminArea(getNodeText(addressElement, "voivodship"));     // województwo
        address.setSubAdminArea(getNodeText(addressElement, "district"));    // powiat
        address.setLocality(getNodeText(addressElement, "borough"));         // gmina
        address.setSubLocality(getNodeText(addressElement, "city"));         // miejscowość
        address.setPostalCode(getNodeText(addressElement, "postcode"));      // kod pocztowy
        address.setThoroughfare(getNodeText(addressElement, "street"));      // ulica
        address.setPremises(getNodeText(addressElement, "housenumber"));     // numer domu

        String strLatitude = getNodeText(addressElement, "latitude");
        String strLongitude = getNodeText(addressElement, "longitude");
        if (!Utils.isStringNullOrEmpty(strLatitude) && !Utils.isStringNullOrEmpty(strLongitude)) {
            try {
                // NumberFormat uses the locale's decimal separator, unlike the Double.parseDouble
                // call in getTimeCost.
                address.setLatitude(NumberFormat.getInstance(locale).parse(strLatitude).doubleValue());
                address.setLongitude(NumberFormat.getInstance(locale).parse(strLongitude).doubleValue());
            }
            catch (Exception e) {
                // If either value fails to parse, both are cleared, so this step never leaves just
                // one coordinate set.
                address.clearLatitude();
                address.clearLongitude();
                e.printStackTrace();
            }
        }
        // uzupełnienie linii adresu
        int addressLineIndex = 0;
        // Example: street Długa, number 5, postcode 00-001, city and borough both X, district Y
        // gives the lines "Długa 5", "00-001", "X", "Y"; the borough is skipped because it equals
        // the city.
        if (address.getThoroughfare() != null) {
            address.setAddressLine(addressLineIndex++, address.getThoroughfare() + (address.getPremises() != null ? " " + address.getPremises() : ""));
        }
        if (address.getPostalCode() != null) {
            address.setAddressLine(addressLineIndex++, address.getPostalCode());
        }
        // With no street, the house number follows the city instead, e.g. "X 12".
        if (address.getSubLocality() != null) {
            address.setAddressLine(addressLineIndex++,
                    address.getSubLocality() + ((address.getPremises() != null && address.getThoroughfare() == null) ? " " + address.getPremises() : ""));
        }
        if (address.getLocality() != null && !address.getLocality().equals(address.getSubLocality())) {
            address.setAddressLine(addressLineIndex++, address.getLocality());
        }
        if (address.getSubAdminArea() != null && !address.getSubAdminArea().equals(address.getLocality())) {
            // This is the last line, so the index is not advanced.
            address.setAddressLine(addressLineIndex, address.getSubAdminArea());
        }
    }

    private String getNodeText(Element parent, String tag) {
        NodeList nodeList = parent.getElementsByTagName(tag);
        if (nodeList != null && nodeList.getLength() > 0) {
            // Takes the first matching descendant at any depth; an empty element gives an empty
            // string, not null.
            return nodeList.item(0).getTextContent();
        }
        return null;
    }

    private String requestStringFromUrl(String url) {
        String result = null;
        HttpConnection connection = new HttpConnection();

        try {
            connection.open(url, HttpConnection.RequestMethod.GET, 60000);
            boolean success = connection.execute();
            if (success) {
                result = connection.getResponse();
            }
        }
        catch (Exception ex) {
            // Errors are only logged, and callers see null.
            Utils.log(ex);
        }
        finally {
            // Runs even when open or execute throws.
            connection.close();
        }
        return result;
    }
}
