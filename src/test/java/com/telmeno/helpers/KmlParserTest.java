/*
 * Tests KmlParser on small KML 2.2 documents written to temporary files. Each placemark coordinate
 * tuple should become one Location, and a placemark's hAccuracy should apply to every tuple in it.
 * Unreadable input should make parseFile return false, while a readable file whose tuples are not
 * numbers should parse with no locations.
 */
package com.telmeno.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KML parsing. */
@RunWith(RobolectricTestRunner.class)
public class KmlParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the body in a KML root and Document element, writes it as UTF-8 and returns the file
     * path for parseFile.
     */
    private String kml(String body) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + body + "</Document></kml>").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void placemarksGiveLocationsWithTheirAccuracy() throws Exception {
        KmlParser parser = new KmlParser();
        // Tuples are "longitude,latitude,altitude" separated by whitespace. The first placemark
        // gives two locations and the padded second one gives one. The bare Point outside any
        // Placemark is not counted, so the total is 3.
        assertTrue(parser.parseFile(kml(
                "<Placemark><hAccuracy>4.5</hAccuracy><Point><coordinates>2.35,48.85,35 2.36,48.86,36</coordinates></Point></Placemark>"
                + "<Placemark><Point><coordinates>\n  3.0,49.0,10\n</coordinates></Point></Placemark>"
                + "<Point><coordinates>9,9,9</coordinates></Point>")));

        assertEquals(3, parser.getLocationCount());
        Location first = parser.getLocation(0);
        assertEquals(2.35, first.getLongitude(), 1e-9);
        assertEquals(48.85, first.getLatitude(), 1e-9);
        assertEquals(35, first.getAltitude(), 1e-9);
        assertEquals(4.5f, first.getAccuracy(), 1e-6);
        assertEquals(48.86, parser.getLocation(1).getLatitude(), 1e-9);
        // The second tuple of the first placemark shares its 4.5 accuracy.
        assertEquals(4.5f, parser.getLocation(1).getAccuracy(), 1e-6);
        Location third = parser.getLocation(2);
        assertEquals(49.0, third.getLatitude(), 1e-9);
        // A placemark without hAccuracy yields a location with no accuracy set, not an accuracy of
        // zero.
        assertFalse(third.hasAccuracy());
    }

    @Test
    public void unreadableFilesAndBadTuplesAreRefusedOrSkipped() throws Exception {
        KmlParser parser = new KmlParser();
        // A null path, a missing file and malformed XML (an unclosed Placemark) are all refused
        // with false.
        assertFalse(parser.parseFile(null));
        assertFalse(parser.parseFile(new File(tmp.getRoot(), "missing.kml").getPath()));
        assertFalse(parser.parseFile(kml("<Placemark>")));
        // The XML is well formed, so parsing succeeds, but "east,north,up" is not numeric and
        // "1,2" has only two values, so both are skipped and the count is 0.
        assertTrue(parser.parseFile(kml("<Placemark><coordinates>east,north,up 1,2</coordinates></Placemark>")));
        assertEquals(0, parser.getLocationCount());
    }
}
