/*
 * Plain data holder for one time booking linking a wage rate, employees, voucher, place and work
 * times; wagerate starts as "Lohnart", status at 1, id and classification at 0.
 */
package de.renbeto.objects;

public class TimeRecording {
    public int id;
    public String wagerate = "Lohnart";
    public String wagerateClassification = "";
    public String wagerateNumber = "";
    public String key = "";
    public int classification;
    public String employees = "";
    public String quantity = "";
    public String vouchernumber = "";
    public String voucherCaption = "";
    public String carryoutdate = "";
    public String startofwork = "";
    public String endofwork = "";
    public String time = "";
    public String images = "";
    public String place = "";
    public String placeLatLng = "";
    public int status = 1;
    public boolean checked = false;
}
