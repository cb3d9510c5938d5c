/*
 * Background task that fetches the remote IP into RequestParams and logs it. It always clears the
 * fetching flag at the end, even when the request throws.
 */
package app.task;

final class RemoteIpFetcher implements Runnable {
    @Override
    public void run() {
        try {
            RequestParams.remoteIp = HttpClient.getInstance().get(Constants.remoteIpUrl);
            AdLog.info("Statistics RequestParams getRemoteIp: " + RequestParams.remoteIp);
        } catch (Exception e) {
            AdLog.logException(e);
        }
        RequestParams.remoteIpFetching = false;
    }
}
