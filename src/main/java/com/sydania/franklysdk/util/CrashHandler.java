/*
 * Turns an uncaught exception into a notification that, when tapped, opens an ACTION_SEND draft
 * addressed to the configured recipients. The draft holds device constants, application info and
 * the stack trace, with a logcat dump attached when one can be written. Use prepare, then any
 * chained setters, then setup, which installs a CrashReporter as the process default handler. The
 * reporter keeps a reference to the CrashHandler and reads recipients, icon and notification id
 * through its getters only when a crash happens, so setters called after setup still take effect.
 */
package com.sydania.franklysdk.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.util.Printer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

public class CrashHandler {

    /*
     * members
     */
    private static final String LOG_FILENAME = "franklysdk-crash-log.txt";

    private final Context context;
    private final ApplicationInfo appInfo;
    private final CharSequence appName;
    private final File logFile;

    private int smallIcon;
    private String[] to = null;
    private String[] cc = null;
    private String[] bcc = null;
    /**
     * A constant id makes a later crash's notification replace an earlier one that is still
     * showing, instead of stacking; setNotificationId changes it.
     */
    private int notificationId = 0xCA;

    /*
     * private
     */
    private static class CrashReporter implements Thread.UncaughtExceptionHandler {
        private CrashHandler crashHandler;
        /**
         * The handler that was the default before setup; it still receives every crash after the
         * notification is posted.
         */
        final Thread.UncaughtExceptionHandler prevDefaultUncaughtExceptionHandler;

        CrashReporter(CrashHandler crashHandler, Thread.UncaughtExceptionHandler prevDefaultUncaughtExceptionHandler) {
            this.crashHandler = crashHandler;
            this.prevDefaultUncaughtExceptionHandler = prevDefaultUncaughtExceptionHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The notification goes first because the delegate may end the process, and nothing
            // would run after it.
            addNotification(ex);
            prevDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }

        private void addNotification(Throwable ex) {
            Context context = crashHandler.getContext();
            String subject = crashHandler.getSubject();
            String content = crashHandler.generateContent(ex);
            int smallIcon = crashHandler.getSmallIcon();

            Intent reportIntent = new Intent(android.content.Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(android.content.Intent.EXTRA_EMAIL, crashHandler.getTo())
                    .putExtra(android.content.Intent.EXTRA_CC, crashHandler.getCc())
                    .putExtra(android.content.Intent.EXTRA_BCC, crashHandler.getBcc())
                    .putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
                    .putExtra(android.content.Intent.EXTRA_TEXT, content);

            // If the log dump fails, the report still goes out without the attachment. The log is
            // handed on as a content URI with a read grant; a file URI may not leave the app.
            try {
                reportIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                        context.getPackageName() + ".crashlogs", crashHandler.dumpLog()))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }

            // Auto-cancel removes the notification on tap. FLAG_ONE_SHOT lets the send intent be
            // used only once, and FLAG_IMMUTABLE keeps it as built.
            Notification crashNotification = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(subject)
                    .setContentText("Touch to send your crash report")
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, reportIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(crashHandler.getNotificationId(), crashNotification);
        }
    }

    private CrashHandler(Context context) {
        this.context = context;
        // The log lives in the external cache directory, so the FileProvider registered under the
        // package name plus .crashlogs has to cover that directory. Otherwise getUriForFile throws
        // IllegalArgumentException and the report goes out without the log.
        logFile = new File(context.getExternalCacheDir(), LOG_FILENAME);
        appInfo = context.getApplicationInfo();
        appName = appInfo.loadLabel(context.getPackageManager());
        // Defaults to the application's own icon until setIcon replaces it.
        smallIcon = appInfo.icon;
    }

    /*
     * public
     */
    public static CrashHandler prepare(Context context) {
        // The only way to build a CrashHandler; nothing is installed until setup is called.
        return new CrashHandler(context);
    }

    /**
     * Reads each static final field declared on the class by reflection and writes one
     * prefix.name=value line for it, joining array elements with a comma and a space. For example,
     * an array field FOO holding a and b under prefix Build yields Build.FOO=a, b. Fields with
     * other modifiers are ignored.
     */
    private static String dumpConstants(Class<?> clazz, String prefix) throws IllegalAccessException {
        StringBuilder result = new StringBuilder();

        if (prefix == null) {
            // Without an explicit prefix, a nested class such as Build.VERSION would print only
            // VERSION, which is why generateContent passes full prefixes.
            prefix = clazz.getSimpleName();
        }

        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers)) {
                field.setAccessible(true);
                String valueString;
                String name = field.getName();
                Object value = field.get(null);
                // The name test ignores case, so a field spelled SERIAL is caught too.
                if (field.getName().equalsIgnoreCase("serial")) {
                    // the serial number is left out of the report
                    continue;
                }
                // String.valueOf on an array prints its type and hash, not its elements;
                // java.lang.reflect.Array also handles primitive arrays.
                if (field.getType().isArray()) {
                    StringBuilder joined = new StringBuilder();
                    for (int i = 0, len = Array.getLength(value); i < len; ++i) {
                        if (joined.length() > 0) {
                            joined.append(", ");
                        }
                        joined.append(Array.get(value, i));
                    }
                    valueString = joined.toString();
                } else {
                    valueString = String.valueOf(value);
                }
                result.append(prefix).append('.').append(name).append('=').append(valueString).append('\n');
            }
        }
        return result.toString();
    }

    private int getNotificationId() { return notificationId; }

    public CrashHandler setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public CrashHandler setIcon(int resId) {
        smallIcon = resId;
        return this;
    }

    private int getSmallIcon() { return smallIcon; }

    /**
     * Locale.US keeps the format independent of the device language; an app labelled Chat gets the
     * subject Crash Report - Chat.
     */
    private String getSubject() { return String.format(Locale.US, "Crash Report - %s", appName); }

    private String[] getCc() { return cc; }

    public CrashHandler setCc(String... cc) {
        this.cc = cc;
        return this;
    }

    private String[] getBcc() { return bcc; }

    public CrashHandler setBcc(String... bcc) {
        this.bcc = bcc;
        return this;
    }

    private String[] getTo() { return to; }

    public CrashHandler setTo(String... to) {
        this.to = to;
        return this;
    }

    private Context getContext() { return context; }

    /**
     * Assembles three sections in order: system, application, stack trace. If reflection fails,
     * the system section gets a placeholder line and the rest is still built.
     */
    private String generateContent(Throwable throwable) {
        StringBuilder content = new StringBuilder();

        content.append("[System Info]\n");
        try {
            content.append(dumpConstants(Build.class, "Build"))
                    .append(dumpConstants(Build.VERSION.class, "Build.VERSION"));
        } catch (IllegalAccessException e) {
            content.append("Failed to get system information\n");
        }

        content.append("\n\n[Application Info]\n");
        appInfo.dump(new Printer() {
            @Override
            public void println(String s) {
                content.append(s).append('\n');
            }
        }, "");

        content.append("\n\n[Stack Trace]\n")
                .append(getStackTrace(throwable));

        return content.toString();
    }

    private String getStackTrace(Throwable throwable) {
        StringWriter errorStringWriter = new StringWriter();
        PrintWriter errorPrintWriter = new PrintWriter(errorStringWriter);
        // printStackTrace also writes the cause chain, so the report shows the full Caused by
        // sequence.
        throwable.printStackTrace(errorPrintWriter);
        errorPrintWriter.flush();
        return errorStringWriter.toString();
    }

    private File dumpLog() throws IOException {
        // Removing the previous file first keeps an earlier crash's log from standing in for this
        // one when logcat writes nothing.
        logFile.delete();
        try {
            // Writes the full current logcat buffer with thread and time columns to the cache
            // file, and waits until it is written.
            Runtime.getRuntime().exec("logcat -vthreadtime -d -f " + logFile.getAbsolutePath()).waitFor();
        } catch (IOException e) {
            logFile.delete();
            throw e;
        } catch (InterruptedException e) {
            // Interruption is rewrapped so that the single IOException catch in addNotification
            // covers it.
            throw new IOException(e);
        }
        return logFile;
    }

    public void setup() {
        // The current default is captured before it is replaced so the reporter can pass crashes
        // on to it; each call wraps whatever is the default at that moment.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashReporter reporter = new CrashReporter(this, defaultUncaughtExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(reporter);
    }
}
