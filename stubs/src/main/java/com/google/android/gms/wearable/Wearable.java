// Stands in for Google Play services (Wearable): a data layer between the apps on this machine
// through a folder they share (system property "wearable.dir", default ${java.io.tmpdir}/wearable-link).
// Each app is a node; its id is the class name of its own WearableListenerService (the service of its
// package that answers BIND_LISTENER), else its package name. Connecting registers the node under
// nodes/; data items and messages for a node wait under inbox/<node id>/ until that node connects,
// and are then handed to its WearableListenerService.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class Wearable {
    /**
     * Only this connect step hands waiting entries to the listener; Play services delivers data
     * changes and messages to a node's listener as they arrive.
     */
    public static final Api API = new Api("Wearable.API") {
        @Override
        protected void onConnect(GoogleApiClient client) {
            connectNode(client.getContext());
        }
    };
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    static final String EXTRA_EVENTS = "com.google.android.gms.wearable.EVENTS";

    private Wearable() {
    }

    private static File linkDir(String sub) {
        String dir = System.getProperty("wearable.dir", new File(System.getProperty("java.io.tmpdir"), "wearable-link").getPath());
        File folder = new File(dir, sub);
        folder.mkdirs();
        return folder;
    }

    private static String listenerName(Context context) {
        Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        return found == null || found.isEmpty() ? null : found.get(0).serviceInfo.name;
    }

    /**
     * Ids here are the listener's class name or the package name; Play services assigns its own
     * ids to nodes.
     */
    static String nodeId(Context context) {
        String listener = listenerName(context);
        return listener != null ? listener : context.getPackageName();
    }

    static boolean isConnected(String nodeId) {
        return new File(linkDir("nodes"), nodeId).exists();
    }

    /** The nodes that have connected, but for the given one. */
    static List<String> otherNodes(String self) {
        // Every node that ever registered is listed, as nothing in this class deletes files under
        // nodes/; Play services lists only the nodes connected now.
        List<String> ids = new ArrayList<>(Arrays.asList(linkDir("nodes").list()));
        ids.remove(self);
        return ids;
    }

    /** A data item replaces the one still waiting for the same path; messages queue in time order. */
    static void post(String target, boolean isData, String source, String path, byte[] data) throws IOException {
        File inbox = linkDir("inbox/" + target);
        String name = isData
                ? "d-" + URLEncoder.encode(source + path, "UTF-8")
                : String.format("m-%013d-%s", System.currentTimeMillis(), UUID.randomUUID());
        File tmp = File.createTempFile(".new", null, inbox);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeBoolean(isData);
            out.writeUTF(source);
            out.writeUTF(path);
            out.writeInt(data.length);
            out.write(data);
        }
        Files.move(tmp.toPath(), new File(inbox, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Takes (and removes) what waits for the node: data items first, then messages. */
    private static ArrayList<Bundle> take(String self) throws IOException {
        ArrayList<Bundle> entries = new ArrayList<>();
        File inbox = linkDir("inbox/" + self);
        String[] names = inbox.list();
        Arrays.sort(names);
        for (String name : names) {
            if (name.startsWith(".")) {
                continue;
            }
            File claimed = new File(inbox, ".taken-" + UUID.randomUUID());
            try {
                Files.move(new File(inbox, name).toPath(), claimed.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                continue; // taken by another client of the same node
            }
            try (DataInputStream in = new DataInputStream(new FileInputStream(claimed))) {
                Bundle entry = new Bundle();
                entry.putBoolean("isData", in.readBoolean());
                entry.putString("source", in.readUTF());
                entry.putString("path", in.readUTF());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                entry.putByteArray("data", data);
                entries.add(entry);
            }
            claimed.delete();
        }
        return entries;
    }

    private static void connectNode(Context context) {
        String listener = listenerName(context);
        String self = listener != null ? listener : context.getPackageName();
        final ArrayList<Bundle> pending;
        try {
            new File(linkDir("nodes"), self).createNewFile();
            if (listener == null) {
                return;
            }
            pending = take(self);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (pending.isEmpty()) {
            return;
        }
        if (context instanceof WearableListenerService && context.getClass().getName().equals(listener)) {
            final WearableListenerService service = (WearableListenerService) context;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.deliver(pending);
                }
            });
        } else {
            context.startService(new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION)
                    .setComponent(new ComponentName(context, listener))
                    .putParcelableArrayListExtra(EXTRA_EVENTS, pending));
        }
    }

    static Uri itemUri(String node, String path) {
        return new Uri.Builder().scheme("wear").authority(node).path(path).build();
    }

    static final class LinkNode implements Node {
        private final String id;

        LinkNode(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        /** Every node on the shared folder is on this machine. */
        @Override
        public boolean isNearby() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LinkNode && ((LinkNode) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + id + "}";
        }
    }

    static final class Item implements DataItem, DataEvent {
        private final Uri uri;
        private final byte[] data;

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        /**
         * Each event is the item itself, reported as a change; the stub's DataEvent has no type,
         * while Play services also reports deleted items.
         */
        @Override
        public DataItem getDataItem() {
            return this;
        }
    }

    static final class Message implements MessageEvent {
        private final String path;
        private final byte[] data;

        Message(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }
}
