/*
 * Told when a rating dialog shows over an activity and when it closes; getDuration returns a boxed
 * Long.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection;

import android.app.Activity;

public interface RatingDialogListener {
    void onRatingDialogShown(Activity activity);

    void onRatingDialogDismissed();

    Long getDuration();
}
