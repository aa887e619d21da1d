/* Stand-in for Play services' Task (com.google.android.gms:play-services-tasks): an already completed result. */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<T>(result, null);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // The listener is called synchronously here, while Play services posts the callback to the
        // main thread.
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public T getResult() {
        return result;
    }
}
