// Stand-in for Play Core's ReviewInfo: the permission to show one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
