/*
 * Plain data holder for a job ticket with caption, address and voucher fields; strings start empty
 * except categoryKey, which starts as "Arbeitszettel", and ismobile starts true.
 */
package de.renbeto.objects;

public class JobTicket {
    public String identification = "";
    public String caption = "";
    public String description = "";
    public String topic = "";
    public String address = "";
    public String name1 = "";
    public String name2 = "";
    public String name3 = "";
    public String street = "";
    public String postcode = "";
    public String city = "";
    public String categoryKey = "Arbeitszettel";
    public String vouchernumber = "";
    public boolean ismobile = true;
}
