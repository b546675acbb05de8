// Stand-in for the Dropbox Core SDK's HttpRequestor (2.0-beta API).
package com.dropbox.core.http;

public abstract class HttpRequestor {
}
