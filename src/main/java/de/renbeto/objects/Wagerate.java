/*
 * Plain data holder for one wage rate, listed and stored as JSON by WagerateViewController.
 */
package de.renbeto.objects;

public class Wagerate {
    public String wagerate = "";
    public String key = "";
    public String classification = "";
    public String group = "";
    public String quantityunit = "";
    public String caption = "";
    public String number = "";
    public boolean ismobile = true;
}
