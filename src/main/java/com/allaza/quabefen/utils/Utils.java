package com.allaza.quabefen.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 160 dpi is one pixel per dp: 10 dp at 480 dpi gives 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * @return the permissions of the list that the app does not hold yet
     */
    public static String[] extractNotGrantedPermissions(Context context, String[] permissions) {
        List<String> notGranted = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        return notGranted.toArray(new String[notGranted.size()]);
    }

    /**
     * @return the name of the Wi-Fi network the device is on, or null when it is on none
     */
    public static String getCurrentSsid(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }
        WifiInfo connectionInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ssid = connectionInfo == null ? null : connectionInfo.getSSID();
        // The name is returned without its quotes: "\"Home\"" gives Home.
        return ssid == null || ssid.isEmpty() ? null : ssid.replace("\"", "");
    }

    /**
     * Blurs a copy of the bitmap: each pixel becomes the mean of the square of the given radius
     * around it (a horizontal and a vertical box pass).
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        // The input is left unchanged; the blur works on a mutable copy.
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // First pass along rows, second along columns with the roles of width and height swapped.
        boxBlur(pix, w, h, radius, w, 1);
        boxBlur(pix, h, w, radius, 1, w);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One box pass along lines of the given length; step walks a line, lineStep to the next one. */
    private static void boxBlur(int[] pix, int length, int lines, int radius, int lineStep, int step) {
        // The line is copied first, so the sums read the original pixels, not ones this pass
        // already blurred.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pix[l * lineStep + i * step];
            }
            // running sums over the window [i - radius, i + radius], cut at the line's ends
            int a = 0, r = 0, g = 0, b = 0, n = 0;
            // Primes the window with the first radius pixels. At i 0 the window then covers 0 to
            // radius, so with radius 2 the divisor is 3, and 5 in the middle.
            for (int j = 0; j < Math.min(length, radius); j++) {
                a += line[j] >>> 24; r += (line[j] >> 16) & 0xff; g += (line[j] >> 8) & 0xff; b += line[j] & 0xff; n++;
            }
            for (int i = 0; i < length; i++) {
                // The pixel entering on the right and the one leaving on the left keep the window
                // at most 2 * radius + 1 wide.
                int in = i + radius, out = i - radius - 1;
                if (in < length) {
                    a += line[in] >>> 24; r += (line[in] >> 16) & 0xff; g += (line[in] >> 8) & 0xff; b += line[in] & 0xff; n++;
                }
                if (out >= 0) {
                    a -= line[out] >>> 24; r -= (line[out] >> 16) & 0xff; g -= (line[out] >> 8) & 0xff; b -= line[out] & 0xff; n--;
                }
                // The divisor n is at least 1, since pixel i itself is always in the window.
                pix[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    /**
     * @return the SHA-256 of the text's UTF-8 bytes, as lower-case hex
     */
    public static String calcSha256(String text) {
        // Every Java platform must support SHA-256, so a missing algorithm is turned into an
        // unchecked error.
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each byte gives two digits, negatives too: 0x0a and 0xff give "0aff".
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
