/*
 * Static helpers for an Android app. They copy streams, hash strings, URL-encode text and load
 * asset HTML. They also show toasts and dialogs, fetch a bitmap over HTTP and map prayer-time ids
 * from PrayTime to string resources. The class also formats dates and file sizes and clears
 * notification channels. The methods share no state and can be called in any order. Most swallow
 * checked exceptions and fall back to a default return value (empty string, unchanged input), so
 * callers cannot tell failure from empty content.
 */
package com.garlelor.praytimes.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import com.garlelor.praytimes.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                // Reads up to 1024 bytes per pass and writes exactly the count read, so the last
                // short chunk is copied without padding.
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ignored) {
        }
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.reset();
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across charsets.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            String h = new BigInteger(1, messageDigest).toString(16);

            // BigInteger drops leading zero nibbles. A digest starting with byte 0x0a yields 31
            // hex digits, and one "0" is prepended to restore the 32-character form.
            while (h.length() < 32) {
                h = "0" + h;
            }

            return h;
        } catch (NoSuchAlgorithmException ignored) {
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";

    }

    public static void toast(int resourceId, Context c) {
        Toast.makeText(c, c.getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    public static String getString(int resourceId, Context c) {
        return c.getResources().getString(resourceId);
    }

    public static String URLEncode(String s) {

        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        // If UTF-8 is reported unsupported, the input is returned unencoded.
        return s;
    }

    public static String getHtml(String filename, Context c) {
        String html = "";
        InputStream is;
        try {
            is = c.getAssets().open(filename.replace("file://", ""));
            // The buffer is sized from available(), and the content is read with a single read
            // call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            html = new String(buffer);

        } catch (IOException ignored) {
        }
        // On any IOException the result is the empty string.
        return html;

    }

    public static String getHtml(String filename, String content, Context c) {
        String html = "";
        InputStream is;
        try {
            is = c.getAssets().open(filename.replace("file://", ""));
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            html = new String(buffer);

        } catch (IOException ignored) {
        }
        // Every "%body%" placeholder is replaced; if the asset could not be read, the result is
        // just "".
        return html.replace("%body%", content);

    }

    public static void messageBox(final String message, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed with back or an outside tap; only the OK button closes
        // it, via cancel().
        builder.setMessage(message).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    public static Bitmap getURLBitmap(String imgURL) throws IOException {
        URL url = new URL(imgURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connect and read each time out after 30 seconds; IOExceptions propagate to the caller.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        // BitmapFactory returns null when the data cannot be decoded, so the result may be null.
        Bitmap bm = BitmapFactory.decodeStream(bis);
        bis.close();
        is.close();

        return bm;

    }

    /**
     * Builds the title "<now_salat> <salat> <name>". Imsak, sunrise, sunset and midnight drop the
     * salat word, so fajr gives three parts and sunrise gives two. An unmatched id falls back to
     * the imsak name but keeps the salat word.
     */
    public static String getTimeMessage(final Resources r, final int timeId) {
        String strSalat = r.getString(R.string.salat);
        int msgId = R.string.imsak;

        if (timeId == PrayTime.imsak) {
            strSalat = "";
            msgId = R.string.imsak;
        } else if (timeId == PrayTime.fajr) {

            msgId = R.string.fajer;
        } else if (timeId == PrayTime.sunrise) {
            strSalat = "";
            msgId = R.string.sunrise;
        } else if (timeId == PrayTime.dhuhr) {

            msgId = R.string.dhuhr;
        } else if (timeId == PrayTime.sunset) {
            strSalat = "";
            msgId = R.string.sunset;
        } else if (timeId == PrayTime.asr) {

            msgId = R.string.asr;
        } else if (timeId == PrayTime.maghrib) {

            msgId = R.string.maghrib;
        } else if (timeId == PrayTime.isha) {

            msgId = R.string.ishaa;
        } else if (timeId == PrayTime.midnight) {
            strSalat = "";
            msgId = R.string.mid_night;
        }
        String title = r.getString(msgId);
        if (strSalat.length() != 0) {
            title = String.format("%s %s", strSalat, title);
        }
        title = String.format("%s %s", r.getString(R.string.now_salat),
                title);
        return title;
    }

    /**
     * Uses the same id-to-resource mapping as getTimeMessage without any prefix; unmatched ids
     * return the imsak resource.
     */
    public static int getSalatMsgid(final int timeId) {
        int msgId = R.string.imsak;

        if (timeId == PrayTime.imsak) {
            msgId = R.string.imsak;
        } else if (timeId == PrayTime.fajr) {

            msgId = R.string.fajer;
        } else if (timeId == PrayTime.sunrise) {

            msgId = R.string.sunrise;
        } else if (timeId == PrayTime.dhuhr) {

            msgId = R.string.dhuhr;
        } else if (timeId == PrayTime.sunset) {

            msgId = R.string.sunset;
        } else if (timeId == PrayTime.asr) {

            msgId = R.string.asr;
        } else if (timeId == PrayTime.maghrib) {

            msgId = R.string.maghrib;
        } else if (timeId == PrayTime.isha) {

            msgId = R.string.ishaa;
        } else if (timeId == PrayTime.midnight) {

            msgId = R.string.mid_night;
        }
        return msgId;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date d) {
        // Uses a 12-hour clock (hh) with an AM/PM marker (a) and fixed literal text, formatted
        // under an Arabic locale.
        String DATE_FORMAT_NOW = "yyyy/MM/dd\u0645 - \u0627\u0644\u0633\u0627\u0639\u0629 hh:mma";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, new Locale("ar"));
        return sdf.format(d);
    }

    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "Kb", "Mb", "Gb", "Tb"};
        // Computes floor(log base 1024 of size). For example, 1536 gives 1.058, which truncates to
        // 1, and then 1536/1024 = 1.5 formats as "1.5 Kb".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat fmt = new DecimalFormat("#,##0.#");
        return fmt.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void deleteAllChannels(NotificationManager notificationManager) {
        // Notification channels exist only from API 26 (O); below that, or with a null manager,
        // nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }
    }
}
