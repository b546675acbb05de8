// Stands in for Google Play services (Wearable): the nodes that have connected to the shared folder.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    NodeApi() {
    }

    /** The other nodes that have connected; this node is not among them. */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = new ArrayList<>();
        for (String id : Wearable.otherNodes(Wearable.nodeId(client.getContext()))) {
            nodes.add(new Wearable.LinkNode(id));
        }
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return new Status(0);
            }
        });
    }

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }
}
