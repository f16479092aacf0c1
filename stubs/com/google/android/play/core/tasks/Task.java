// Stand-in for Play Core 1.x (an app-store service, not served): a task that is already complete.
package com.google.android.play.core.tasks;

public class Task<T> {
    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        // A failed task gives its stored result here, unlike Play Core, where getResult throws.
        return result;
    }
}
