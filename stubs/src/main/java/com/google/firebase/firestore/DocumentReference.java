// Stand-in for Firebase Firestore: a document in the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** With SetOptions.merge() the fields are merged into the stored document, else it is replaced. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return firestore.write(path, data, options != null && options.isMerge());
    }

    public Task<DocumentSnapshot> get() {
        return firestore.read(path);
    }
}
