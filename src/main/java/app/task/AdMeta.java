/*
 * Plain holder for a message, status, id, URL and name, with no behavior.
 */
package app.task;

public class AdMeta {
    public String message;
    public String status;


    public String id;
    public String url;
    public String name;
}
