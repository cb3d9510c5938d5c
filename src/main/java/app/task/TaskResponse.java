/*
 * Immutable result of one download: the originating request, the HTTP status code and the raw
 * body, read by TaskDownManager and other download callbacks.
 */
package app.task;

/** A finished download: the request, the HTTP status and the body bytes. */
public class TaskResponse {
    private final TaskRequest request;
    private final int code;
    private final byte[] bytes;

    public TaskResponse(TaskRequest request, int code, byte[] bytes) {
        this.request = request;
        this.code = code;
        this.bytes = bytes;
    }

    public TaskRequest getRequest() {
        return request;
    }

    public String getUrl() {
        // Delegates to the request passed to the constructor.
        return request.getUrl();
    }

    public int getCode() {
        return code;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
