/*
 * Sets a one-shot wakeup alarm that starts the given service about one minute later. If a
 * notification is given, it is attached to the intent and the alarm starts the service as a
 * foreground service. The trigger time is a reflected base time plus the delay. Any failure is
 * rethrown unchanged and undeclared rather than wrapped.
 */
package app.keystore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ServiceAlarmScheduler<T extends Service> {

    private static final int DEFAULT_DELAY_MS = 60 * 1000;

    /**
     * Passed to PendingIntent as the request code, so schedulers with different codes get separate
     * pending intents.
     */
    private int requestCode = 99;

    public ServiceAlarmScheduler() {
    }

    public ServiceAlarmScheduler(int requestCode) {
        this.requestCode = requestCode;
    }


    private void scheduleAlarm(T service, Notification notification) {
        try {
            Intent serviceIntent = new Intent(service.getApplicationContext(), service.getClass());
                // make sure we're not launching other apps
            serviceIntent.setPackage(service.getPackageName());
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (notification != null) {
                serviceIntent.putExtra(StringDecoder.decode("",
                        (char) (SeedB619.value() ^ 0xb6197194),
                        (char) (SeedC160.value() ^ 0xc160dc9d)), notification);
            }
            // From Android 12 (API level 31), a PendingIntent must state its mutability
            // explicitly, so FLAG_MUTABLE is added only there.
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                    (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE) :
                    PendingIntent.FLAG_ONE_SHOT;
            // With a notification, the foreground variant is used so the service is started in the
            // foreground.
            PendingIntent pendingService = notification != null ?  PendingIntent.getForegroundService(service, requestCode, serviceIntent, flags) :
                    PendingIntent.getService(service, requestCode, serviceIntent, flags);
            AlarmManager alarmManager = (AlarmManager) service.getSystemService(StringDecoder.decode("",
                    (char) (SeedE2AD.value() ^ 0xe2ad9201),
                    (char) (SeedE2AD.value() ^ 0xe2ad92d0)));

            // the base time comes from a static method looked up by reflection
            Method timeMethod = Class.forName(StringDecoder.decode("",
                    (char) (SeedC160.value() ^ 0xc160dcb0),
                    (char) (Seed478F.value() ^ 0x478fad16)))
                    .getMethod(StringDecoder.decode("",
                    (char) (SeedE2AD.value() ^ 0xe2ad92cd),
                    (char) (SeedE2AD.value() ^ 0xe2ad92d8)));
            Object baseTime;
            try {
                baseTime = timeMethod.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the outer handler rethrows the method's own
                // exception.
                throw e.getCause();
            }

            // With a base time of 5000, the alarm fires at 65000.
            long elapsedMillis = ((Long) baseTime).longValue() + DEFAULT_DELAY_MS;

            // ELAPSED_REALTIME_WAKEUP measures the trigger against the elapsed-realtime clock and
            // wakes the device when it fires.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedMillis, pendingService);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Behaves the same as scheduleResume: both schedule the same alarm.
     */
    public void scheduleRestart(T service, Notification notification) {
        scheduleAlarm(service, notification);
    }

    public void scheduleResume(T service, Notification notification) {
        scheduleAlarm(service, notification);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
