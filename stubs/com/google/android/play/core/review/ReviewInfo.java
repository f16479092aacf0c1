// Stand-in for Play Core 1.x (an app-store service, not served).
package com.google.android.play.core.review;

public final class ReviewInfo {}
