// Stands in for Google Play services (Wearable): puts data items for the other nodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class DataApi {
    DataApi() {
    }

    /** The item's uri is wear://<this node>/<path>; every other connected node gets it. */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        String self = Wearable.nodeId(client.getContext());
        String path = request.getUri().getPath();
        final DataItem item = new Wearable.Item(Wearable.itemUri(self, path), request.getData());
        int statusCode = 0;
        try {
            // Unlike Play services, this writes to each other registered node's inbox before
            // returning, and nodes that register later never get the item from this call.
            for (String node : Wearable.otherNodes(self)) {
                Wearable.post(node, true, self, path, request.getData());
            }
        } catch (IOException e) {
            statusCode = 8;
        }
        final Status status = new Status(statusCode);
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }
}
