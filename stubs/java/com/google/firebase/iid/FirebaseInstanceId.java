/*
 * Stand-in for Google's Firebase instance id (com.google.firebase:firebase-iid), which needs Google's
 * servers and the Play services app. Only the members the app calls: the token is made on this machine
 * (a random id kept until deleteInstanceId) and handed on at once through the Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = "local-" + UUID.randomUUID();
        }
        final String current = token;
        return Task.succeeded(() -> current);
    }

    public synchronized void deleteInstanceId() throws IOException {
        // This only clears the cached token, whereas the real call blocks on the network and may
        // throw IOException.
        token = null;
    }
}
