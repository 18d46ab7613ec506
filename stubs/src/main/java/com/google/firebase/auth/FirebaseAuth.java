// Stand-in for Firebase Auth: anonymous sign-in within this process; no server.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static boolean failNextSignIn;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For tests: makes the next signInAnonymously() fail without setting a user. */
    public static synchronized void failNextSignIn() {
        failNextSignIn = true;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        synchronized (FirebaseAuth.class) {
            if (failNextSignIn) {
                failNextSignIn = false;
                return Task.forException(new Exception("Anonymous sign-in failed"));
            }
        }
        // Unlike Firebase, which gives back the anonymous user already signed in, every call here
        // makes a new random uid.
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString());
        synchronized (this) {
            currentUser = user;
        }
        return Task.forResult(new AuthResult(user));
    }
}
