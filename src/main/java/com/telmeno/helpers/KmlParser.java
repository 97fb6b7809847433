/*
 * Collects points from KML text as a SAX handler. parseFile runs a namespace-aware parser over a
 * file with this object as handler, and startElement and endElement raise and clear flags for
 * Placemark, coordinates and hAccuracy. characters feeds coordinate text through a buffer into
 * parseCoordinates, which appends one Location per tuple, and accuracy read inside a placemark is
 * attached to that placemark's later tuples. Results are read back by index through
 * getLocationCount and getLocation; nothing here clears the list, so points from successive
 * parseFile calls on one instance accumulate.
 */
package com.telmeno.helpers;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlParser extends DefaultHandler  
{
    //  Lists the tags we want to pay attention to
    private boolean inCoordinates = false;
    private boolean inPlacemark = false;
    private boolean inAccuracy = false;

    /**
     * Value last read from an hAccuracy element, where 0 means none; only values above 0 are
     * applied to points. It is reset when an hAccuracy element opens and when a Placemark closes.
     */
    private float accuracy = 0;

    // Initialize the Vector we're going to use to store all the trackpoints
    Vector<Location> locations = new Vector<Location>();
    
    /**
     * Holds a coordinate tuple cut off at the end of one characters call, so the next call can
     * complete it or the closing coordinates tag can flush it.
     */
    private String textBuffer = "";

    /**
     * Parses a coordinates string to get longitude, latitude and altitude.
     * @param coord - a comma separated coordinate list in the form: longitude, latitude, altitude
     */
    private void parseCoordinates(String coord)
    {
        // Returns without adding a point unless a coordinates element is open.
        if(inCoordinates == false)
        {
            return;
        }
        // the coordinates string will be something like:
        // longitude,latitude,altitude longitude,latitude,altitude
        // Remember that in a KML document the coords are lon-lat-alt, not lat-lon-alt. 
        // They also call altitude 'elevation' - makes sense i guess, but I say EL-EV-AY-SHUN
        
        String newCoord;
        // Five or more commas are taken as decimal commas, as in "2,35,48,85,35,0": the first,
        // third and fifth commas become dots and the second and fourth stay as separators, giving
        // "2.35,48.85,35.0".
        if(coord.matches(".*(,).*(,).*(,).*(,).*(,).*") == true){
            int index1, index2, index3, index4, index5;
            index1 = coord.indexOf(',', 0);
            index2 = coord.indexOf(',', index1+1);
            index3 = coord.indexOf(',', index2+1);
            index4 = coord.indexOf(',', index3+1);
            index5 = coord.indexOf(',', index4+1);
            newCoord = coord.substring(0,index1) +
                       "." +
                       coord.substring(index1+1, index3) +
                       "." +
                       coord.substring(index3+1, index5) +
                       "." +
                       coord.substring(index5+1);
        }
        else{
            newCoord = coord;
        }

        // Requires at least two commas (each "." here matches any character), so a bare "lon,lat"
        // with no altitude falls to the error branch below.
        if(newCoord.matches(".*(.).*(,).*(.).*(,).*(.).*") == true){
            int index1, index2, index3;
    

            try{
                index1 = newCoord.indexOf(',', 0);
                double longitude = Double.parseDouble(newCoord.substring(0,index1));

                index2 = newCoord.indexOf(',', index1+1);
                double latitude = Double.parseDouble(newCoord.substring(index1+1, index2));

                index3 = newCoord.indexOf(',', index2+1);
                // With exactly two commas there is no third, so the altitude runs to the end of
                // the string; any fourth field is ignored.
                if(index3 < 0){
                    index3 = newCoord.length();
                }
                double altitude = Double.parseDouble(newCoord.substring(index2+1, index3));

                Location loc = new Location("KML");           
                
                loc.setLongitude(longitude);
                loc.setLatitude(latitude);
                loc.setAltitude(altitude);

                // Points of placemarks without a positive accuracy keep the Location's default
                // accuracy.
                if(accuracy > 0) loc.setAccuracy(accuracy);

                locations.add(loc);
            }
            catch(NumberFormatException e)
            {
            	// A malformed tuple is logged and skipped, and parsing of the rest goes on.
            	Log.alwaysError(getClass().getName(), "coordinates cannot be converted to Double: " + newCoord + "; error: " + e.getMessage());
            }
            
        }
        else{
        	Log.alwaysError(getClass().getName(), "Unexpected coordinates format: " + newCoord);
        }
    }

    /**
     * Returns the number of location points found in the KML
     *
     * @return the number of location points found in the KML
     */
    public int getLocationCount() {
        if (locations == null) {
            return 0;
        }

        return locations.size();
    }

    /**
     * Returns the Location at index
     *
     * @param index
     * @return the Location at index or null
     */
    public Location getLocation(int index) {
        // An out-of-range index gives null instead of throwing.
        if (index < 0 || locations == null || index >= locations.size()) {
            return null;
        }
        return locations.get(index);
    }

    /**
     * Returns true only when the parser reaches the end. The parser, factory and IO failures
     * caught below are logged and give false, while points added before the failure stay in the
     * list.
     */
    public boolean parseFile(String fileName) {
    	if (fileName == null)
    	{
    		Log.alwaysError(getClass().getName(), "Error : null file name");
    		return false;
    	}
        /* Get a SAXParser from the SAXPArserFactory. */
        try {
        	SAXParserFactory spf = SAXParserFactory.newInstance();
        	// The handler matches local names, which only a namespace-aware parser reports.
        	spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
	        // Parsing is synchronous: every callback to this handler has run before parse returns.
	        sp.parse(new File(fileName), this);
	        return true;
		} catch (SAXException e) {
			Log.alwaysError(getClass().getName(), "Unable to get a parser instance for KML file or XML structure problem! " + e.getMessage());
			return false;
		} 
        catch (ParserConfigurationException e) {
        	Log.alwaysError(getClass().getName(), "Unable to get a parser instance for KML file, indeed! " + e.getMessage());
			return false;
		} 
        catch (FactoryConfigurationError e) {
        	Log.alwaysError(getClass().getName(), "Unable to get an XML parser: " + e.getMessage());
			return false;
		} 
        catch (IOException e) {
        	Log.alwaysError(getClass().getName(), "Error while reading KML file: " + e.getMessage());
			return false;
		}
    }

    /**
     * Each external entity reference resolves to an empty input, so it adds no text to the
     * document.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
        // External entities are never loaded
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException
    {   
        // Coordinate text is split on spaces, carriage returns and line feeds, and each finished
        // token is one lon,lat,alt tuple. SAX may deliver one element's text in several chunks, so
        // a token can straddle calls.
        if(inPlacemark && inCoordinates)
        {
            int brk = start;
            int last = brk;
            for(; brk < start + length; brk++)
            {
                if(ch[brk] == '\r' || ch[brk] == '\n' || ch[brk] == ' ' )
                {
                    // A separator finishes a token only if characters were seen since the last
                    // separator in this chunk or a tail from an earlier chunk is pending, so runs
                    // of separators do nothing.
                    if(brk > last || textBuffer.length() > 0)
                    {
                        if(brk > last){
                            // The copy includes the separator itself, which the trim below
                            // removes.
                            textBuffer = textBuffer.concat( new String( ch, last, brk - last + 1 ) );
                        }
                        textBuffer = textBuffer.trim();
                        if(textBuffer.length() > 0)
                        {
                            parseCoordinates(textBuffer);
                        }
                        textBuffer = "";
                    }
                    last = brk + 1;
                }
            }
            // Keep the unterminated tail for the next chunk
            if(last < brk)
            {   
                textBuffer = textBuffer.concat( new String( ch, last, brk - last) );
            }
        }
        else if(inPlacemark && inAccuracy)
        {
            // A failed parse leaves the previous value, which is 0 after the reset at the
            // hAccuracy start tag.
            String accuracyStr = new String(ch, start, length);
            try{
                accuracy = Float.parseFloat(accuracyStr);
            }
            catch(NumberFormatException e){
                Log.alwaysWarn(getClass().getName(), "Cannot read the accuracy for the current placemark");
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException
    {
        // The last tuple usually has no trailing separator, so it is still buffered. It must be
        // parsed before inCoordinates is cleared, because parseCoordinates returns early once that
        // flag is false.
        if(localName.equalsIgnoreCase("coordinates")) 
        { 
            textBuffer = textBuffer.trim();
            if(textBuffer.length() > 0)
            {
                parseCoordinates(textBuffer);
            }
            textBuffer = "";
            inCoordinates = false;
        } 
        if(localName.equalsIgnoreCase("Placemark")) 
        { 
            inPlacemark = false;
            // Clearing accuracy here keeps one placemark's value from reaching the points of the
            // next.
            accuracy = 0;
        } 
        if(localName.equalsIgnoreCase("hAccuracy")) 
        { 
            inAccuracy = false;
        } 
    }
  
    @Override
    public void startElement(String namespaceURI,
                         String localName,
                         String qName,
                         Attributes atts)
                         throws SAXException
    {
        // Local names are compared without regard to case, so "COORDINATES" also matches; all
        // other elements are ignored.
        if(localName.equalsIgnoreCase("coordinates")) 
        {   
            inCoordinates = true;
            return;
        } 
        if(localName.equalsIgnoreCase("Placemark")) 
        {   
            inPlacemark = true;
            return;
        } 
        if(localName.equalsIgnoreCase("hAccuracy")) 
        {   
            inAccuracy = true;
            // Reset so that a failed parse does not reuse an earlier value.
            accuracy=0;
            return;
        } 
    }
}
