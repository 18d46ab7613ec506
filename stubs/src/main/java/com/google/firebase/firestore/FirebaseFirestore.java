// Stand-in for Firebase Firestore: a small in-memory store for this process; no server.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Documents keyed by path ("collection/document"). */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private boolean failNextRead;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** For tests: makes the next DocumentReference.get() return a failed task. */
    public static void failNextRead() {
        synchronized (INSTANCE) {
            INSTANCE.failNextRead = true;
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Task<Void> write(String path, Map<String, Object> data, boolean merge) {
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = (Map<String, Object>) copy(data, new Date());
        Map<String, Object> stored = documents.get(path);
        if (merge && stored != null) {
            // Only top-level fields are merged: a nested map replaces the stored map whole, while
            // Firestore's merge merges nested fields.
            stored.putAll(fields);
        } else {
            documents.put(path, fields);
        }
        // The task is already complete, while Firestore's completes only once the server accepts
        // the write.
        return Task.forResult(null);
    }

    synchronized Task<DocumentSnapshot> read(String path) {
        if (failNextRead) {
            failNextRead = false;
            return Task.forException(new Exception("Read failed"));
        }
        Map<String, Object> stored = documents.get(path);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = stored == null ? null : (Map<String, Object>) copy(stored, null);
        return Task.forResult(new DocumentSnapshot(data));
    }

    /**
     * Deep copy of a value: maps and lists become new HashMap/ArrayList, whole numbers become
     * Long, fractional numbers Double, and server timestamp sentinels become writeTime.
     */
    private static Object copy(Object value, Date writeTime) {
        if (value instanceof FieldValue) {
            return new Date(writeTime.getTime());
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item, writeTime));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue(), writeTime));
            }
            return map;
        }
        return value;
    }
}
