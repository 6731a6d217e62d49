/*
 * Starts other apps through intents: share, email, dialer, web, app settings, and opening a
 * downloaded document. Each path ends in safeLaunchActivity, which refuses while the app is in the
 * background and turns launch exceptions into false; its private overload adds a toast.
 * launchDocument maps the file extension to a MIME type and tries to unzip archives in place. It
 * then opens the file through a content URI and, failing that, opens the store page of a suggested
 * viewer.
 */
package com.galleza.intra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;

import com.galleza.intra.App;
import com.galleza.intra.BuildConfig;
import com.galleza.intra.R;
import com.galleza.intra.consts.MIME;

import java.io.File;

import timber.log.Timber;

public final class IntentUtils {
    /**
     * A blank subject or message is left out of the intent. The chooser only starts while the app
     * is in the foreground, and any exception yields false.
     */
    public static boolean launchSend(Activity activity, String title, String subject, String message) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            if (!subject.trim().isEmpty())
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            if (!message.trim().isEmpty())
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

            if (App.isForeground()) {
                activity.startActivity(Intent.createChooser(sendIntent, title));
                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return false;
    }

    public static boolean launchEmail(Activity activity, String to, String subject, String message) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});

        if (!subject.trim().isEmpty())
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (!message.trim().isEmpty())
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return safeLaunchActivity(activity, sendIntent, R.string.intent_no_email_app);
    }

    public static boolean launchDialer(Activity activity, String to) {
        // Adds the tel: scheme when it is missing; for example, 0212345678 becomes tel:0212345678.
        String prefix = "tel:";
        if (!to.startsWith(prefix))
            to = prefix + to;

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(to));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return safeLaunchActivity(activity, intent, R.string.intent_no_phone);
    }

    public static boolean launchDocument(Activity activity, File targetFile) {
        // The extension is matched in lower case, so Report.PDF is handled as pdf; rar files are
        // also given the zip type.
        String path = targetFile.getName().toLowerCase();
        String ext = StringUtils.substringAfterLast(path, ".");
        String mimeType, storePackage = null;

        if (ext.equals("zip")) {
            mimeType = MIME.ZIP;
            storePackage = "com.alphainventor.filemanager";
        } else if (ext.equals("rar")) {
            mimeType = MIME.ZIP;
            storePackage = "ru.zdevs.zarchiver";
        } else if (ext.equals("hwp")) {
            mimeType = MIME.HWP;
            storePackage = "com.tf.thinkdroid.viewer";
        } else if (ext.equals("pdf")) {
            mimeType = MIME.PDF;
            storePackage = "com.adobe.reader";
        } else {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            if (StringUtils.isNullOrWhitespace(mimeType)) {
                // FIXME unknown handler
                return false;
            }
        }

        try {
            // An archive that extracts into its own parent folder counts as opened and only shows
            // a toast naming the download folder; otherwise control falls through to the viewer
            // intent.
            if (mimeType.equals(MIME.ZIP) && IOUtils.extractToDownloads(targetFile, targetFile.getParentFile())) {
                String msg = ResUtils.getString(R.string.msg_extracted_to, PathUtils.getDownloadDirName());
                ToastUtils.show(App.i(), msg);

                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        try {
            Uri targetUri;

            // From Android N on, a file URI handed to another app throws. Older versions can
            // therefore use one for archives, and every other case goes through the FileProvider
            // authority, for example com.galleza.intra.DocProvider.
            if (mimeType.equals(MIME.ZIP) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                targetUri = Uri.fromFile(targetFile);
            } else {
                String authority = String.format("%s.DocProvider", BuildConfig.APPLICATION_ID);
                targetUri = FileProvider.getUriForFile(activity, authority, targetFile);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setFlags replaces all flags, so it must come before the addFlags calls, or the read
            // grant would be lost.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            intent.setDataAndType(targetUri, mimeType);

            if (safeLaunchActivity(activity, intent)) {
                return true;
            }

            // The store fallback is only tried while App.isBackground is false.
            if (App.isBackground())
                return false;

            if (StringUtils.isNotBlank(storePackage)) {
                String uri = activity.getString(R.string.link_store, storePackage);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                return safeLaunchActivity(activity, intent);
            }
        } catch (Exception e) {
            // Exceptions here, such as a file outside the FileProvider paths, show a toast and
            // still try the store page.
            Timber.e(e);
            ToastUtils.show(activity, R.string.intent_no_pdf_viewer);

            if (StringUtils.isNotBlank(storePackage)) {
                try {
                    String uri = activity.getString(R.string.link_store, storePackage);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    return safeLaunchActivity(activity, intent);
                } catch (Exception f) {
                    Timber.e(f);
                }
            }
        }

        return false;
    }

    public static boolean launchWeb(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/html");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return safeLaunchActivity(context, intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
     */
    public static boolean launchAppSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return safeLaunchActivity(context, intent);
    }

    /**
     * The background check runs first, so nothing launches while App.isBackground is true.
     * Exceptions, such as no activity matching the intent, are logged and give false.
     */
    public static boolean safeLaunchActivity(@NonNull Context context, @NonNull Intent baseIntent) {
        if (App.isBackground())
            return false;

        try {
            context.startActivity(baseIntent);
            return true;

        } catch (Exception e) {
            Timber.e(e);
        }

        return false;
    }

    /**
     * Shows the nomatch string as a toast when the launch fails; a value of 0 suppresses the
     * toast.
     */
    private static boolean safeLaunchActivity(Context context, @NonNull Intent baseIntent, @StringRes int nomatch) {
        if (safeLaunchActivity(context, baseIntent))
            return true;

        if (0 != nomatch) {
            ToastUtils.show(context, nomatch);
        }

        return false;
    }
}
