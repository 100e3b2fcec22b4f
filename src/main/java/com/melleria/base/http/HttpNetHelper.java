package com.melleria.base.http;

import com.mtl.framework.http.HttpRequest;
import com.mtl.framework.http.callback.StringCallback;

/**
 * Sends the SDK's business requests. No backup domain is set in this deployment, so a request
 * goes to the address it was built with.
 */
public class HttpNetHelper {

    private static final HttpNetHelper INSTANCE = new HttpNetHelper();

    public static HttpNetHelper getInstance() {
        return INSTANCE;
    }

    public void supportBackupDomainsRequestForBusiness(HttpRequest request, StringCallback callback) {
        request.execute(callback);
    }
}
