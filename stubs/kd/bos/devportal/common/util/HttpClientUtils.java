/*
 * Stand-in for the platform's HttpClientUtils: a GET request for a URL and an Apache HttpClient that
 * sends it for real.
 */
package kd.bos.devportal.common.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

public class HttpClientUtils {

    public static HttpGet wrapperHttpGet(String url) {
        return new HttpGet(url);
    }

    public static HttpClient wrapperHttpClient(HttpGet get) {
        return HttpClients.createDefault();
    }
}
