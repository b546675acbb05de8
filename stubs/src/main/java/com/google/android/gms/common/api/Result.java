// Stands in for Google Play services (common API): the result of an API call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
