/*
 * SAX handler that gathers Wagerate objects. Each "item" that closes while TAG equals "wagerate"
 * is added to listWagerates, with its fields taken from child elements' "value" attributes. TAG
 * acts as the flag for being inside "wagerates". Fields gather on the shared wagerate object until
 * an item is added, then a new object takes its place.
 */
package de.renbeto.moserzeiterfassung;

import de.renbeto.objects.Wagerate;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseXMLWagerate extends DefaultHandler {

    StringBuilder builder;

    public ArrayList<Wagerate> listWagerates = new ArrayList<Wagerate>();

    Wagerate wagerate = new Wagerate();
    String TAG = "";

    @Override
    public void startDocument() throws SAXException {
        listWagerates = new ArrayList<Wagerate>();
    }

    @Override
    public void startElement (String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        builder = new StringBuilder();

        if(localName.equals("wagerates")) {

            // An opening "wagerates" toggles TAG. Example: the outer opening sets "wagerate"; a
            // nested opening sets "" again, and any closing "wagerates" also sets "".
            if(TAG.equals("")) {
                TAG = "wagerate";
            }
            else {
                TAG = "";
            }
        }
        else if(localName.equals("key")) {
            // The "key" element fills the wagerate field, not a field named key.
            wagerate.wagerate = attributes.getValue("value");
        }
        else if(localName.equals("number")) {
            wagerate.number = attributes.getValue("value");
        }
        else if(localName.equals("classification")) {
            wagerate.classification = attributes.getValue("value");
        }
        else if(localName.equals("quantityunit")) {
            wagerate.quantityunit = attributes.getValue("value");
        }
        else if(localName.equals("group")) {
            wagerate.group = attributes.getValue("value");
        }
        else if(localName.equals("caption")) {
            wagerate.caption = attributes.getValue("value");
        }
        else if(localName.equals("ismobile")) {

            String isMobile = attributes.getValue("value");

            // Only the exact text "true" sets ismobile; any other value, such as "True" or "1",
            // gives false.
            if(isMobile.equals("true")) {
                wagerate.ismobile = true;
            }
            else {
                wagerate.ismobile = false;
            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if(localName.equals("item")) {

            if(TAG.equals("wagerate")){

                // Items closed while TAG is empty are not added and do not reset the object, so
                // their values stay until later elements overwrite them.
                listWagerates.add(wagerate);

                wagerate = new Wagerate();
            }

        }
        else if(localName.equals("wagerates")) {
            TAG = "";
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String tempString = new String(ch, start, length);
        builder.append(tempString);
    }

}
