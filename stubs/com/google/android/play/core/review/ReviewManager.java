// Stand-in for Play Core 1.x (an app-store service, not served): there is no store here, so the
// review flow fails ("no review") unless a test's own call to setReviewAvailable makes it succeed.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    private static boolean reviewAvailable;

    public static void setReviewAvailable(boolean available) {
        reviewAvailable = available;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return reviewAvailable ? new Task<>(true, new ReviewInfo()) : new Task<>(false, null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(true, null);
    }
}
