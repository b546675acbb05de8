// Stand-in for the Dropbox Core SDK's StandardHttpRequestor (2.0-beta API).
package com.dropbox.core.http;

public class StandardHttpRequestor extends HttpRequestor {
    public static final StandardHttpRequestor Instance = new StandardHttpRequestor();
}
