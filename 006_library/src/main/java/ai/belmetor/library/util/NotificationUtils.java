package ai.belmetor.library.util;

import ai.belmetor.library.R;
import ai.belmetor.library.core.InstabugCore;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

public class NotificationUtils {

    private static final String SCREEN_RECORDING_ID = "ibg-screen-recording";


    /**
     * This removes the notification
     *
     * @param context needs a valid context
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    /**
     * This returns notificationbuilder
     *
     * @param context    needs a valid context
     * @param channelId  channel Id if the Os is API 26 or above
     * @param importance int notification importance
     * @return notificationbuilder
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {

        // On API 26 and above a notification must name an existing channel, so the channel is made
        // before the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            return new NotificationCompat.Builder(context, channelId);
        }
        // Below API 26 channels do not exist, so the builder is made without one.
        return new NotificationCompat.Builder(context);
    }

    /**
     * This prepares the channel, which API 26 and above needs
     *
     * @param context    needs a valid context
     * @param id         channel Id if the Os is API 26 or above
     * @param importance int notification importance
     */
    @TargetApi(26)
    private static void prepareChannel(Context context, String id, int importance) {
        // Every channel created here gets this same name, whatever id is passed.
        String channelName = "Screen Recording Service";

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel only when it is missing. An existing channel keeps its first
        // importance, because the importance passed later is ignored here.
        if (notificationManager != null && notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * This shows the notification and starts the service in the foreground
     *
     * @param service           the service to run in the foreground
     * @param message           the body of the notification
     * @param notificaitonId    Int notification id
     * @param foregroundService foreground service type
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void createAndShowForegroundNotification(Service service, @StringRes int message,
                                                           int notificaitonId, int foregroundService) {
        // All foreground notifications share the screen-recording channel at low importance.
        NotificationCompat.Builder builder = NotificationUtils.getNotificationBuilder(service,
                SCREEN_RECORDING_ID, NotificationManager.IMPORTANCE_LOW);
        //make sure that it does get dismissed once pressed by the user
        builder.setOngoing(false)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ibg_core_ic_instabug_logo)
                .setContentText(LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(service.getApplicationContext()), message, service.getApplicationContext()));
        // This three-argument startForeground overload, which takes the service type, needs API
        // 29, hence the Q requirement.
        service.startForeground(notificaitonId, builder.build(), foregroundService);
    }

}
