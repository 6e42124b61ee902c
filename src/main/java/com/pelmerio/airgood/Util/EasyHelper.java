/*
 * Static helpers used across the app. They export sensor readings to an XLS file in the cache
 * directory and can share such a file through a FileProvider. They turn integer readings such as
 * battery voltage, raw ppm and signal level into display values, and they build an HMAC-SHA256 hex
 * string from two random strings and an address. The methods share no state; each works only on
 * its arguments and the given Context. createXls hands its file to a WorkDone callback, and
 * shareFile can send a file on when a provider is registered under the package name plus
 * ".fileprovider".
 */
package com.pelmerio.airgood.Util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelmerio.airgood.Manager.AppData.TrafficLightData;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.Interfaces.WorkDone;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class EasyHelper {

    public static final int CREATE_CSV = 256;

    /**
     * True only when WRITE_EXTERNAL_STORAGE is currently granted; it never asks for it.
     */
    public static boolean checkForStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the DISPLAY_NAME column of the first row the content resolver returns for uri. A null
     * cursor, an empty result or a missing column throws inside the try, and the exception is
     * swallowed, so the caller gets an empty string instead of an error; the cursor is closed in
     * every case.
     */
    private static String getFileName(Context context, Uri uri) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            result = cursor.getString(nameIndex);
        } catch (Exception ignore) {
        } finally {
            if(cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * Same lookup as getFileName but for RELATIVE_PATH, with the same empty-string result on any
     * failure.
     */
    private static String getFileNameDir(Context context, Uri uri) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH);
            cursor.moveToFirst();
            result = cursor.getString(nameIndex);
        } catch (Exception ignore) {
        } finally {
            if(cursor != null) cursor.close();
        }
        return result;
    }


    /**
     * Builds an HSSF workbook with one sheet, writes it to the app cache directory and reports
     * through onDone on the calling thread. The header goes in row index 1, leaving row 0 empty,
     * and the data rows follow from index 2 in list order; an empty list gives a file with only
     * the header.
     */
    public static void createXls(Context context, List<TrafficLightData> data, WorkDone onDone) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet hssfSheet = workbook.createSheet("DataExport");
        Row row = hssfSheet.createRow(1);

        Cell c0 = row.createCell(0);
        c0.setCellValue("id");

        Cell c1 = row.createCell(1);
        c1.setCellValue("time");

        Cell c2 = row.createCell(2);
        c2.setCellValue("VOC");

        Cell c3 = row.createCell(3);
        c3.setCellValue("Temp");

        Cell c4 = row.createCell(4);
        c4.setCellValue("Humid");

        Cell c5 = row.createCell(5);
        c5.setCellValue("Press");

        // rowNr starts at the header's index and is incremented before each createRow, so the
        // first reading lands on row 2; id is a separate zero-based counter written to column 0.
        int rowNr = 1;
        int id = 0;
        for (TrafficLightData dataIntern : data) {
            rowNr++;

            Row r = hssfSheet.createRow(rowNr);
            Cell c0I = r.createCell(0);
            c0I.setCellValue(id);

            Cell c1I = r.createCell(1);
            c1I.setCellValue(dataIntern.getTimestamp());

            Cell c2I = r.createCell(2);
            c2I.setCellValue(dataIntern.getIaq());

            Cell c3I = r.createCell(3);
            c3I.setCellValue(dataIntern.getTemp());

            Cell c4I = r.createCell(4);
            c4I.setCellValue(dataIntern.getHum());

            Cell c5I = r.createCell(5);
            c5I.setCellValue(dataIntern.getPress());

            id++;
        }

        String filename = String.format("%d.xls", System.currentTimeMillis());
        File cacheFile = new File(context.getCacheDir(), filename);

        // try-with-resources closes the stream; on a write failure the caller gets (false, null)
        // and the return skips the success callback, while the finally block still closes the
        // workbook.
        try (FileOutputStream outputStream = new FileOutputStream(cacheFile.getAbsolutePath())) {
            workbook.write(outputStream);
        } catch (Exception e) {
            onDone.onWorkDone(false, null);
            return;
        } finally {
            try {
                workbook.close();
            } catch (Exception e) {
                onDone.onWorkDone(false, null);
            }
        }
        // Reached only when writing did not throw; the File passed on is the cache file just
        // written.
        onDone.onWorkDone(true, cacheFile);
    }

    /**
     * Maps a voltage linearly to a percentage, with 3100 as 0 and 4100 as 100, at 10 units per
     * percent with integer truncation. Example: 3655 gives rest 555, 555/10 = 55, so "55%". Values
     * at or below 3100 give "0 %" and values at or above 4100 give "100 %"; those two strings
     * contain a space while the in-range form does not.
     */
    public static String parseBatteryVoltage(int voltage) {
        if (voltage < 4100 && voltage > 3100) {
            int rest = voltage - 3100;
            int percent = rest/10;

            return percent + "%";
        } else if (voltage <= 3100 ) {
            return "0 %";
        } else {
            return "100 %";
        }
    }

    /**
     * Picks one of three icons by threshold: below 10 is empty, 10 to 29 is low, 30 and up is
     * full.
     */
    public static Drawable getBatteryDrawableForState(Context context, int voltage) {
        if (voltage < 10) {
            return ContextCompat.getDrawable(context, R.drawable.ic_battery_empty);
        } else if (voltage < 30) {
            return ContextCompat.getDrawable(context, R.drawable.ic_battery_low);
        } else {
            return ContextCompat.getDrawable(context, R.drawable.ic_battery_full);
        }
    }

    /**
     * Same mapping as parseBatteryVoltage but returns the bare number with no percent sign, e.g.
     * 3420 gives 320/10 = "32".
     */
    public static String parseBatteryVoltageTrimmed(int voltage) {
        if (voltage < 4100 && voltage > 3100) {
            int rest = voltage - 3100;
            int percent = rest/10;

            return String.valueOf(percent);
        } else if (voltage <= 3100 ) {
            return "0";
        } else {
            return "100";
        }
    }

    /**
     * Replaces either of two device names, compared case-insensitively through toLowerCase, with
     * the label "AIR GOOD"; any other name is returned unchanged, and a null name throws
     * NullPointerException.
     */
    public static String buildName(String name) {
        if (name.toLowerCase().equals("pismartlight") || name.toLowerCase().equals("pismart-light")) {
            return "AIR GOOD";
        }
        return name;
    }

    /**
     * Takes a colon-separated hex address and clears the two top bits of its first octet with the
     * 0x3F mask, leaving the other octets as given. Example: "C4:11:22:33:44:55" parses C4 = 196,
     * and 196 & 0x3F = 4, so the result is "04:11:22:33:44:55". A first part that is not hex
     * throws NumberFormatException.
     */
    public static String buildFotaBtAddress(String rawAddress) {
        String[] splittedAddress = rawAddress.split(":");

        int realBtAddress = Integer.parseInt(splittedAddress[0], 16);
        realBtAddress = realBtAddress & 0x3F;
        splittedAddress[0] = String.format("%02X", realBtAddress);

        String finalBtAddress = "";
        for (String part: splittedAddress) {
            finalBtAddress += part + ":";
        }

        // Each part was appended with a trailing colon, so the last character is cut off.
        return finalBtAddress.substring(0, finalBtAddress.length() - 1);
    }

    /**
     * HMAC-SHA256 where the message is localRand followed directly by remoteRand and the key is
     * the address string; swapping the two randoms changes the result.
     */
    public static String getHash(String localRand, String remoteRand, String address) {
        String messageDigest = localRand + remoteRand;
        String secretKey = address;

        return hmacSha256(messageDigest, secretKey);
    }

    /**
     * Key and message are both encoded as UTF-8, and the MAC is returned as lowercase hex, 64
     * characters for the 32-byte output. Any failure is swallowed and yields an empty string
     * rather than null.
     */
    public static String hmacSha256(String messageDigest, String secretKey) {
        String result = null;

        try {
            byte[] keyBytes = secretKey.getBytes("UTF-8");
            SecretKeySpec signKey = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signKey);
            byte[] rawHmac = mac.doFinal(messageDigest.getBytes("UTF-8"));
            result = hexStringFromData(rawHmac);

        } catch (Exception ignore) {}

        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. Masking after the shift
     * keeps negative bytes correct: -1 (0xFF) shifts to -1, and & 0x0F gives 15, so the output is
     * "ff". A null array gives an empty string.
     */
    public static String hexStringFromData(byte[] data) {
        if (data != null) {
            StringBuffer retVal = new StringBuffer();

            for (byte b : data) {
                retVal.append(Integer.toHexString((b >> 4) & 0x0F));
                retVal.append(Integer.toHexString(b & 0x0F));
            }
            return retVal.toString();
        }
        return "";
    }

    /**
     * Draws each character independently from the 62 letters and digits with SecureRandom; a
     * length of 0 or less returns an empty string.
     */
    public static String randomStringWithLength(int length) {
        Random random = new SecureRandom();

        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int charactersLength = characters.length();

        String fullString = "";
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(charactersLength);

            fullString += characters.substring(index, index + 1);
        }

        return fullString;
    }

    /**
     * Does nothing when the file is missing. Otherwise it wraps the file in a content URI from the
     * FileProvider whose authority is the package name plus ".fileprovider", grants the receiver
     * read access and shows a system chooser. FileProvider.getUriForFile throws
     * IllegalArgumentException if that authority or the file's directory is not configured.
     */
    public static void shareFile(Activity activity, File file, int flags) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        if(file.exists()) {
            final Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(intent, "Share File");
            activity.startActivity(chooser);
        }
    }

    /**
     * The gradient runs along x = 0 from y = height to y = width, clamping to the end colors
     * outside that span.
     */
    public static LinearGradient getColorGradient(int color1, int color2, int height, int width) {
        return new LinearGradient(0, height, 0, width, color1, color2, Shader.TileMode.CLAMP);
    }

    /**
     * Converts dp to pixels as dps * densityDpi / 160 in integer arithmetic; multiplying first
     * keeps precision before the truncating divide. Example: 10 dp at 480 dpi gives 4800 / 160 =
     * 30.
     */
    public static int dpToPixel(Context context, int dps) {
        return dps * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Uses two linear pieces: up to 66 the value is 400 + 4 * raw, so 66 gives 664; above that it
     * is raw * 10, so 67 gives 670.
     */
    public static int getPPMValue(int ppmRaw) {
        if (ppmRaw <= 66) {
            return 400 + 4 * ppmRaw;
        }

        return ppmRaw * 10;
    }

    /**
     * Maps a signal level linearly so that -100 or lower is 0 and -50 or higher is 100; between
     * them each unit counts 2, e.g. -75 gives 2 * 25 = 50.
     */
    public static int getSignalQuality(int signal) {
        if (signal <= -100) {
            return 0;

        } else if (signal >= -50) {
            return 100;

        } else {
            return 2 * (signal + 100);
        }
    }
}
