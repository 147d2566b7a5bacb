package net.valbenor.sounds;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Play Store for the in-app review: Play's real review manager needs the Play Store app, so Play
 * Review's own FakeReviewManager answers instead (robolectric.properties lists this shadow).
 */
@Implements(ReviewManagerFactory.class)
public class PlayStore {
    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
