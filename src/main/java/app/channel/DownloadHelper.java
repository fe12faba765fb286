/*
 * Streams a file from a URL to disk while showing percentage progress in a TextView. It also
 * offers helpers for the "channel_prefs" SharedPreferences file, where ChannelService caches its
 * channel list, and for a single reusable Toast.
 */
package app.channel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class DownloadHelper {

    /**
     * Only status 200 is accepted. Any other status or I/O error is logged and rethrown, and the
     * finally block closes the file and the response either way.
     */
    public static void downloadFile(Activity activity, String url, String destPath, String tip, TextView textView) throws PackageManager.NameNotFoundException, IOException {
        FileOutputStream fos = null;
        Response response = null;
        try {
            // The 120 s read timeout applies per read, so a slow but steady download is not cut
            // off.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    // 连接超时时间
                    .connectTimeout(10, TimeUnit.SECONDS)
                    // 配置读取超时间间
                    .readTimeout(120, TimeUnit.SECONDS)
                    // i/o 操作等待超时
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request.Builder requestBuilder = new Request.Builder().url(url);
            RequestHelper.addCommonHeaders(requestBuilder, activity, null);
            Request request = requestBuilder.build();
            response = okHttpClient.newCall(request).execute();
            if (response.code() == 200) {
                fos = new FileOutputStream(destPath);
                byte[] buf = new byte[1024];
                int len;
                long total = response.body().contentLength();
                InputStream is = response.body().byteStream();
                long sum = 0;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    sum += len;
                    // Rounded up, so 1 byte of 3 shows 34%. An unknown length of -1 makes the
                    // value negative.
                    int progress = (int) Math.ceil(sum * 100.0 / total);
                    // 没有长度（-1）时不显示进度
                    if (total > 0) {
                        // One UI update is posted per 1 KB chunk; progress is a fresh local each
                        // pass, so the lambda captures that chunk's value.
                        activity.runOnUiThread(() -> setProgressText(textView, tip, progress));
                    }
                }
            } else {
                Log.e("mPlayer-download", "下载出错，状态码：" + response.code());
                throw new RuntimeException("下载出错，状态码：" + response.code());
            }
        } catch (Exception e) {
            Log.e("mPlayer-download", String.valueOf(e.getMessage()));
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (response != null) {
                response.close();
            }
        }
    }

    public static void setProgressText(TextView textView, String tip, int progress) {
        textView.setText(tip + " 进度：" + progress + "%");
    }

    /**
     * Shared so a new message cancels the one still showing instead of queueing behind it.
     */
    public static Toast toast;

    /**
     * 获取sp
     */
    public static String getPreference(Context context, String key, String def) {
        SharedPreferences sp = context.getSharedPreferences("channel_prefs", Context.MODE_PRIVATE);
        return sp.getString(key, def);
    }

    /**
     * 保存sp
     */
    public static void putPreference(Context context, String key, String val) {
        // apply() writes to disk asynchronously, but getPreference sees the new value at once.
        SharedPreferences sp = context.getSharedPreferences("channel_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, val).apply();
    }

    /**
     * 显示Toast
     */
    public static void showToast(Context mContext, String message, int duration) {
        if (null != toast) {
            toast.cancel();
        }
        toast = Toast.makeText(mContext, message, duration);
        toast.show();
    }
}
