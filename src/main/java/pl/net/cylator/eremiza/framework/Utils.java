package pl.net.cylator.eremiza.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.map.SynchronizedTwoLevelTileCache;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.SyncKind;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

public class Utils {
    private static final String TAG = "eRemiza";

    public static boolean isStringNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    // The error log shares the Cylator folder on external storage with the offline maps.
    private static File getLogFile() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Cylator", "error_log.txt");
    }

    public static void log(String message) {
        write(message);
    }

    public static void log(Exception e) {
        log(e, "");
    }

    public static void log(Exception e, String prefix) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // A null prefix counts as empty; the trace follows the prefix with no separator.
        write((prefix != null ? prefix : "") + trace);
    }

    // Writes to logcat and appends to the log file, which is started afresh once past the size limit.
    private static synchronized void write(String text) {
        // Synchronized so lines from several threads neither interleave nor race on the
        // truncation.
        try {
            // String.valueOf turns a null message into "null", as Log.e does not accept null.
            Log.e(TAG, String.valueOf(text));
            File file = getLogFile();
            // If the folder cannot be made, opening the file below throws and the line goes only
            // to logcat.
            file.getParentFile().mkdirs();
            // A missing file has length 0, so it is created in append mode; at or past the limit
            // append is off and opening truncates it.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, file.length() < Constants.MAX_LOG_FILE_SIZE), "UTF-8")) {
                // Locale.US keeps the timestamp digits ASCII whatever the device locale.
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + text + "\n");
            }
        } catch (Exception ignored) {
            // Logging must never throw.
        }
    }

    public static String convertStreamToString(InputStream stream) throws IOException {
        // A null stream gives null, not an empty string.
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The whole body is decoded as UTF-8, whatever charset the source declares.
        return out.toString("UTF-8");
    }

    // HS256 JWT carrying the login and the issue time (epoch seconds), keyed with the password hash.
    public static String createJwtHeader(String login, String passwordHash) throws Exception {
        // JWT segments are URL-safe base64 with no padding and no line breaks.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        JSONObject payload = new JSONObject();
        payload.put("login", login);
        // Seconds, not milliseconds: 1,234,567 ms becomes 1234.
        payload.put("iat", System.currentTimeMillis() / 1000);
        String content = Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes("UTF-8"), flags)
                + "." + Base64.encodeToString(payload.toString().getBytes("UTF-8"), flags);
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the hash string's UTF-8 bytes (64 for a hex SHA-256), not the 32 decoded
        // digest bytes.
        mac.init(new SecretKeySpec(passwordHash.getBytes("UTF-8"), "HmacSHA256"));
        // The signature covers "header.payload"; the result is the three dot-joined parts.
        return content + "." + Base64.encodeToString(mac.doFinal(content.getBytes("UTF-8")), flags);
    }

    public static ServiceConfiguration createConfig(SharedPreferences prefs, Resources resources, User user) {
        ServiceConfiguration config = new ServiceConfiguration();
        String apiPath = prefs.getString(resources.getString(R.string.API_PATH_SETTING), resources.getString(R.string.DEFAULT_API_PATH));
        if (!apiPath.endsWith("/")) {
            // Guarantees a trailing slash so relative paths can be appended, e.g. "api" becomes
            // "api/".
            apiPath += "/";
        }
        config.setApiPath(apiPath);
        config.setShowErrors(prefs.getBoolean(resources.getString(R.string.SHOW_ERRORS_SETTING), false));
        // A null user, as at login, leaves the credentials and unit fields unset.
        if (user != null) {
            config.setApiUserLogin(user.getLogin());
            config.setApiPasswordHash(user.getPasswordHash());
            config.setUserBsisId(user.getBsisId());
            config.setUserBsisOuId(user.getBsisOuId());
            config.setUserBsisOuLatitude(user.getBsisOuLatitude());
            config.setUserBsisOuLongitude(user.getBsisOuLongitude());
        }
        return config;
    }

    // The sync kinds RequestProcessorThread handles, as their numbers (serialized as a JSON array).
    public static List<Integer> createUserNotificationConfig() {
        return Arrays.asList(SyncKind.ALARM.getNumber(), SyncKind.ALARM_STATUS.getNumber(), SyncKind.ALARM_DELIVERY.getNumber());
    }

    public static AlertDialog showDialogAbout(final Activity activity, final HttpFileUploadResponse callback) {
        String version = "";
        try {
            // On failure the version shows empty and the dialog still opens.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            log(e);
        }
        final User user = Operations.getInstance().getCurrentUser();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage("Wersja: " + version + "\nJednostka: " + user.getBsisOuName() + "\nKonto: " + user.getLogin())
                .setPositiveButton("Wyślij log błędów", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File file = getLogFile();
                        if (!file.exists()) {
                            Toast.makeText(activity, "Brak logu błędów do wysłania", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Uploaded on its own thread; for login abc the file is sent as
                        // "abc_error_log.txt".
                        new Thread(new HttpFileUpload(Constants.LOG_SERVER_URL, file, user.getLogin() + "_" + file.getName(), user.getLogin(), user.getPasswordHash(), callback)).start();
                        // This only reports the start; the outcome goes to callback.
                        Toast.makeText(activity, "Wysyłanie logu błędów...", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Zamknij", null)
                .show();
    }

    public static double round(double value, int places) {
        // BigDecimal.valueOf uses the double's shortest decimal form, so 2.675 at 2 places gives
        // 2.68, where Math.round(2.675 * 100) / 100.0 gives 2.67.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    // Great-circle distance in metres.
    public static int calculateDistance(LatLong from, LatLong to) {
        // Rounded to the nearest metre.
        return (int) Math.round(from.sphericalDistance(to));
    }

    public static String capitalizeFully(String text, char... delimiters) {
        // Lower-cases first, so "ABC-DEF" with '-' as delimiter becomes "Abc-Def".
        char[] chars = text.toLowerCase().toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < chars.length; i++) {
            // Only a letter takes the capital; a digit or mark after a delimiter leaves the flag
            // set, so "(abc" becomes "(Abc".
            if (capitalizeNext && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                capitalizeNext = false;
            }
            for (char delimiter : delimiters) {
                if (chars[i] == delimiter) {
                    capitalizeNext = true;
                }
            }
        }
        return new String(chars);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY parses as the one-argument form does on older versions.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isUrlCorrect(String url) {
        try {
            URL parsed = new URL(url);
            // Only http or https with a non-empty host passes; malformed input gives false instead
            // of throwing.
            return ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol())) && !isStringNullOrEmpty(parsed.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    // Memory cache sized for the screen in front of a file cache in the app's external cache folder.
    public static TileCache createTileCache(Context context, String id, int tileSize, float screenRatio, double overdrawFactor) {
        // Memory cache size in tiles, enough to cover the screen with the given overdraw.
        int memorySize = AndroidUtil.getMinimumCacheSize(context, tileSize, overdrawFactor, screenRatio);
        File directory = new File(context.getExternalCacheDir(), id);
        directory.mkdirs();
        // File cache size in tiles, bounded by the space free in the folder.
        int fileSize = AndroidUtil.estimateSizeOfFileSystemCache(directory.getAbsolutePath(), memorySize, tileSize);
        return new SynchronizedTwoLevelTileCache(new InMemoryTileCache(memorySize),
                new FileSystemTileCache(fileSize, directory, AndroidGraphicFactory.INSTANCE));
    }

    // The round marker with the short text in its middle and, for a known course, a mark on its rim.
    public static Drawable getMarkerIcon(Resources resources, Integer course, int drawableId, String text) {
        // This two-argument getDrawable needs API 21.
        Drawable drawable = resources.getDrawable(drawableId, null);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (course != null) {
            // The mark is a triangle of base and height width / 5, tip on the top rim: 12 px for a
            // 60 px icon.
            float size = width / 5f;
            Path mark = new Path();
            mark.moveTo(width / 2f, 0);
            mark.lineTo(width / 2f - size / 2, size);
            mark.lineTo(width / 2f + size / 2, size);
            mark.close();
            canvas.save();
            // Clockwise degrees around the centre: course 0 puts the mark at the top, 90 at the
            // right.
            canvas.rotate(course, width / 2f, height / 2f);
            paint.setColor(Color.BLACK);
            canvas.drawPath(mark, paint);
            // Restored so the text below is drawn upright.
            canvas.restore();
        }
        if (!isStringNullOrEmpty(text)) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(height * 0.4f);
            // ascent is negative, so this offset puts the middle of the glyphs on the icon's
            // centre line.
            float y = height / 2f - (paint.descent() + paint.ascent()) / 2;
            // A dark outline under white text keeps it readable on every marker colour.
            paint.setStyle(Paint.Style.STROKE);
            // Stroke first, fill over it, so the outline shows only outside the glyphs; a 48 px
            // icon gets 19.2 px text and a 3 px stroke.
            paint.setStrokeWidth(height / 16f);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, width / 2f, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, width / 2f, y, paint);
        }
        return new BitmapDrawable(resources, bitmap);
    }
}
