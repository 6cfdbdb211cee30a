// Stand-in for the Firebase Realtime Database server and its client, which can't be had here
// (see README): one in-memory tree per process, shared by every instance, so that two activities
// in one process play each other as two devices would.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<String> listenerPaths = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();

    private FirebaseDatabase() {
    }

    /**
     * No FirebaseApp is needed here; Firebase's getInstance throws when no default app is
     * initialized.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** Stores value at path (null removes it) and tells the listeners at, below or above it. */
    synchronized void write(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            parents.add(node);
            node = (Map<String, Object>) child;
        }
        Object stored = DataSnapshot.toStored(value);
        if (stored == null) {
            node.remove(keys[keys.length - 1]);
            // Like the server, keep no empty places behind.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(keys[i]);
                node = parents.get(i);
            }
        } else {
            node.put(keys[keys.length - 1], stored);
        }
        for (int i = 0; i < listeners.size(); i++) {
            String at = listenerPaths.get(i);
            if (at.equals(path) || at.startsWith(path + "/") || path.startsWith(at + "/")) {
                deliver(at, listeners.get(i));
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listenerPaths.add(path);
        listeners.add(listener);
        deliver(path, listener);
    }

    synchronized void unlisten(ValueEventListener listener) {
        // An unknown listener gives -1 here and remove throws; Firebase ignores it.
        int i = listeners.indexOf(listener);
        listenerPaths.remove(i);
        listeners.remove(i);
    }

    /** Posts a snapshot of the place as it stands now, as the real client calls back on the main thread. */
    private void deliver(String path, final ValueEventListener listener) {
        Object value = root;
        for (String key : path.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(DataSnapshot.copy(value));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A listener removed in the meantime hears nothing more.
                if (listeners.contains(listener)) listener.onDataChange(snapshot);
            }
        });
    }
}
