// Stands in for Google Play services (Wearable): sends messages to another node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class MessageApi {
    /** Status code when the node has never connected. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        String self = Wearable.nodeId(client.getContext());
        int statusCode = 0;
        // Only the registration file is checked, so a node that registered once counts as
        // connected; Play services checks the live connection.
        if (!Wearable.isConnected(nodeId)) {
            statusCode = TARGET_NODE_NOT_CONNECTED;
        } else {
            try {
                Wearable.post(nodeId, false, self, path, data);
            } catch (IOException e) {
                statusCode = 8;
            }
        }
        final Status status = new Status(statusCode);
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public interface SendMessageResult extends Result {
    }
}
