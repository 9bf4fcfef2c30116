/*
 * SAX handler that builds JobTicket objects from "let" elements, reading each field from the
 * "value" attribute of a child element. A "task" element followed by a "projects" element arms the
 * handler, and after that an opening "let" sets TAG to "jobticket". At each closing "let" the
 * ticket is kept if its vouchernumber is non-empty and not already in jobticketList. hasEmployees
 * records whether any "employees" element appeared. startDocument clears the list but not the
 * flags.
 */
package de.renbeto.moserzeiterfassung;

import de.renbeto.objects.JobTicket;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseXMLJobtickets extends DefaultHandler {

    StringBuilder builder;

    public ArrayList<JobTicket> jobticketList = new ArrayList<JobTicket>();
    /**
     * Set when an "employees" element is seen; this handler never sets it back to false.
     */
    public boolean hasEmployees = false;

    JobTicket jobTicket = new JobTicket();
    String TAG = "";
    /**
     * Neither flag is reset here, so once a task and projects pair has been seen, every later
     * opening "let" marks a job ticket.
     */
    boolean waitingForProjects = false;
    boolean waitingForJobTicket = false;

    @Override
    public void startDocument() throws SAXException {
        jobticketList = new ArrayList<JobTicket>();
    }

    @Override
    public void startElement (String uri, String localName, String qName, Attributes attributes)
            throws SAXException {


        builder = new StringBuilder();

        if(localName.equals("task")) {
            waitingForProjects = true;
        }
        else if(localName.equals("projects")) {
            if(waitingForProjects == true) {
                waitingForJobTicket = true;
            }
        }
        else if(localName.equals("let")) {
            if(waitingForJobTicket == true) {
                TAG = "jobticket";
            }

            // A new JobTicket is created at every opening "let", inside projects or not, so child
            // values always land on a fresh object.
            jobTicket = new JobTicket();
        }
        else if(localName.equals("identification")) {
            jobTicket.identification = attributes.getValue("value");
        }
        else if(localName.equals("caption")) {
            jobTicket.caption = attributes.getValue("value");
        }
        else if(localName.equals("description")) {
            jobTicket.description = attributes.getValue("value");
        }
        else if(localName.equals("topic")) {
            jobTicket.topic = attributes.getValue("value");
        }
        else if(localName.equals("address")) {
            jobTicket.address = attributes.getValue("value");
        }
        else if(localName.equals("postcode")) {
            jobTicket.postcode = attributes.getValue("value");
        }
        else if(localName.equals("name1")) {
            jobTicket.name1 = attributes.getValue("value");
        }
        else if(localName.equals("name2")) {
            jobTicket.name2 = attributes.getValue("value");
        }
        else if(localName.equals("name3")) {
            jobTicket.name3 = attributes.getValue("value");
        }
        else if(localName.equals("street")) {
            jobTicket.street = attributes.getValue("value");
        }
        else if(localName.equals("postcode")) {
            jobTicket.postcode = attributes.getValue("value");
        }
        else if(localName.equals("city")) {
            jobTicket.city = attributes.getValue("value");
        }
        else if(localName.equals("vouchernumber")) {
            jobTicket.vouchernumber = attributes.getValue("value");
        }
        else if(localName.equals("employees")) {
            hasEmployees = true;
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if(localName.equals("let")) {

            // Both conditions are needed: the entry must have been marked as a job ticket, and it
            // must carry a voucher number to identify it.
            if(TAG.equals("jobticket") && !jobTicket.vouchernumber.equals("")) {

                boolean isDouble = false;

                String currVoucherNumber = jobTicket.vouchernumber;

                if(jobticketList != null && jobticketList.size() > 0) {

                    for(int i = 0; i < jobticketList.size(); i++) {

                        JobTicket currJobTicket = jobticketList.get(i);

                        // Voucher number is the identity. Example: two entries with voucher "V1"
                        // keep only the first.
                        if(currJobTicket.vouchernumber.equals(currVoucherNumber)) {
                            isDouble = true;
                            break;
                        }
                    }
                }

                if(isDouble == false) {
                    jobticketList.add(jobTicket);
                }

                // A fresh object, so later child elements cannot change the ticket already stored
                // in the list.
                jobTicket = new JobTicket();

            }
            else {
                // TAG is cleared only when a "let" is rejected; after an accepted ticket it stays
                // "jobticket".
                TAG = "";
            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String tempString = new String(ch, start, length);
        builder.append(tempString);
    }

}
