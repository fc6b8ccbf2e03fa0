// Stand-in (stubs/) for AppsFlyer's CreateOneLinkHttpTask: only its ResponseListener, which
// receives the invite link built by LinkGenerator.
package com.appsflyer;

public final class CreateOneLinkHttpTask {
    private CreateOneLinkHttpTask() {
    }

    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }
}
