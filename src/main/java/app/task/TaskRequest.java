/*
 * Holds the url of one download request; TaskResponse and the failure callback carry it back to
 * the caller.
 */
package app.task;

/** A download request: its URL. */
public class TaskRequest {
    private final String url;

    public TaskRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
