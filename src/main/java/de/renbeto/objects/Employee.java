/*
 * Plain data holder for an employee record with name, address and contact fields, all strings
 * starting empty, plus a checked flag starting false.
 */
package de.renbeto.objects;

public class Employee {
    public String key = "";
    public String name1 = "";
    public String name2 = "";
    public String name3 = "";
    public String street = "";
    public String postcode = "";
    public String city = "";
    public String number = "";
    public String label = "";
    public String phone = "";
    public String fax = "";
    public String sex = "";
    public String email = "";
    public String group = "";
    public boolean checked = false;
}
