package audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.MutableBoolean;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import net.valbenor.sounds.R;
import net.valbenor.sounds.utils.SoundsFileSystem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the store's sounds to the user's Google Drive app folder and back, through the Drive REST
 * API v3 (base URL: the "drive_base_url" setting). Both transfers block; call them off the UI thread.
 */
public class BackupManager {
    private static final String PREFS = "net.valbenor.sounds";
    private static final String SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";
    /** Returned when the sign-in screen was started instead; the transfer runs again on its result. */
    public static final int SIGN_IN_STARTED = 0;

    public interface ProgressListener {
        void onStart(int numFiles);

        void onStep();
    }

    public static class Result {
        public static int UPLOADED = 1;
        public static int DOWNLOADED = 2;
        public static int FAILED = 3;
        public static int NO_NEW_FILES = 4;
    }

    /** Uploads the named store sounds that the app folder doesn't hold yet. */
    public static int upload(String[] files, Activity activity, int requestCode, GoogleSignInAccount account,
                             MutableBoolean cancelled, MutableBoolean paused, Object lock, ProgressListener listener) throws Exception {
        if (account == null) {
            return startSignIn(activity, requestCode);
        }
        String token = GoogleAuthUtil.getToken(activity, account.getAccount(), "oauth2:" + SCOPE_APPDATA);
        File dir = new File(new SoundsFileSystem(activity).getExternalDir());
        Map<String, String> remote = listRemote(activity, token);
        List<String> toSend = new ArrayList<>();
        for (String name : files) {
            if (!remote.containsKey(name) && new File(dir, name).isFile()) {
                toSend.add(name);
            }
        }
        return transfer(activity, toSend, Result.UPLOADED, cancelled, paused, lock, listener,
                name -> uploadFile(activity, token, new File(dir, name)));
    }

    /** Downloads the app folder's sounds that the store lacks into the store's folder. */
    public static int download(Activity activity, int requestCode, GoogleSignInAccount account,
                               MutableBoolean cancelled, MutableBoolean paused, Object lock, ProgressListener listener) throws Exception {
        if (account == null) {
            return startSignIn(activity, requestCode);
        }
        String token = GoogleAuthUtil.getToken(activity, account.getAccount(), "oauth2:" + SCOPE_APPDATA);
        File dir = new File(new SoundsFileSystem(activity).getExternalDir());
        Map<String, String> remote = listRemote(activity, token);
        List<String> toGet = new ArrayList<>();
        for (String name : remote.keySet()) {
            if (!new File(dir, new File(name).getName()).exists()) {
                toGet.add(name);
            }
        }
        return transfer(activity, toGet, Result.DOWNLOADED, cancelled, paused, lock, listener, name -> {
            File part = new File(dir, new File(name).getName() + ".part");
            HttpURLConnection conn = open(activity, token, "/drive/v3/files/" + URLEncoder.encode(remote.get(name), "UTF-8") + "?alt=media");
            try (InputStream in = checked(conn); OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            if (!part.renameTo(new File(dir, new File(name).getName()))) {
                throw new IOException("cannot save " + name);
            }
        });
    }

    /** One file's transfer. */
    private interface Step {
        void run(String name) throws Exception;
    }

    /**
     * Runs step on each name in turn, waiting while paused. Returns NO_NEW_FILES when there is no
     * name, FAILED on a cancel, else done, after saving the backup date.
     */
    private static int transfer(Context context, List<String> names, int done, MutableBoolean cancelled, MutableBoolean paused,
                                Object lock, ProgressListener listener, Step step) throws Exception {
        if (names.isEmpty()) {
            return Result.NO_NEW_FILES;
        }
        listener.onStart(names.size());
        for (String name : names) {
            waitWhilePaused(paused, cancelled, lock);
            if (cancelled.value) {
                return Result.FAILED;
            }
            step.run(name);
            listener.onStep();
        }
        saveBackupDate(context);
        return done;
    }

    public static String getLastBackupDate(Context context) {
        long date = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("backup_last_date", 0);
        return date == 0 ? context.getString(R.string.backup_never) : DateFormat.getDateTimeInstance().format(new Date(date));
    }

    public static void setSignedIn(Context context, boolean signedIn) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("backup_signed_in", signedIn).apply();
    }

    public static void resetSignInState(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("backup_signed_in").apply();
    }

    private static int startSignIn(Activity activity, int requestCode) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(new Scope(SCOPE_APPDATA)).build();
        Intent intent = GoogleSignIn.getClient(activity, options).getSignInIntent();
        activity.runOnUiThread(() -> activity.startActivityForResult(intent, requestCode));
        return SIGN_IN_STARTED;
    }

    /** Wakes every second too, since onResume notifies before it clears the flag, and a cancel doesn't notify. */
    private static void waitWhilePaused(MutableBoolean paused, MutableBoolean cancelled, Object lock) throws InterruptedException {
        synchronized (lock) {
            while (paused.value && !cancelled.value) {
                lock.wait(1000);
            }
        }
    }

    private static void saveBackupDate(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("backup_last_date", System.currentTimeMillis()).apply();
    }

    /** name → id of every file in the app folder. */
    private static Map<String, String> listRemote(Context context, String token) throws Exception {
        Map<String, String> files = new HashMap<>();
        String pageToken = null;
        do {
            String query = "/drive/v3/files?spaces=appDataFolder&pageSize=1000&fields=nextPageToken,files(id,name)"
                    + (pageToken == null ? "" : "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8"));
            JSONObject page = new JSONObject(readString(checked(open(context, token, query))));
            JSONArray list = page.getJSONArray("files");
            for (int i = 0; i < list.length(); i++) {
                files.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getString("id"));
            }
            pageToken = page.optString("nextPageToken", null);
        } while (pageToken != null);
        return files;
    }

    private static void uploadFile(Context context, String token, File file) throws Exception {
        String boundary = "sounds" + System.nanoTime();
        HttpURLConnection conn = open(context, token, "/upload/drive/v3/files?uploadType=multipart");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setChunkedStreamingMode(0);
        conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
        JSONObject meta = new JSONObject().put("name", file.getName()).put("parents", new JSONArray().put("appDataFolder"));
        try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
            out.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + meta
                    + "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            copy(in, out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        readString(checked(conn));
    }

    private static HttpURLConnection open(Context context, String token, String path) throws IOException {
        String base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("drive_base_url", context.getString(R.string.drive_base_url));
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        return conn;
    }

    private static InputStream checked(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code / 100 != 2) {
            throw new IOException("Drive answered " + code + " for " + conn.getURL());
        }
        return conn.getInputStream();
    }

    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            copy(input, out);
        }
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
