/*
 * Plain holder for one ad's type, text, image URL, brand and click URL.
 */
package app.task;

public class AdRecord {
    public String type;
    public String description;
    public String title;
    public String imageUrl;
    public String brand;
    public String clickUrl;
}
