/*
 * Callback for one HttpClient download: onFailure gets the request and its IOException, and
 * onSuccess gets the finished response.
 */
package app.task;

import java.io.IOException;

/** Receives the result of an HttpClient download. */
public interface TaskListener {
    void onFailure(TaskRequest request, IOException e);

    void onSuccess(TaskResponse response);
}
