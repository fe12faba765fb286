/*
 * Fetches the channel list from the service and falls back to a copy cached in the "channel_prefs"
 * SharedPreferences file; it also formats EPG entries, downloads and installs app upgrades,
 * uploads encrypted play logs and probes stream URLs. In fetchChannelList, the request gets its
 * headers from RequestHelper and its body is decrypted by PayloadCodec, then parsed, cached and
 * returned. A 406 or 409 answer hands control to upgradeApp, which streams the APK through
 * DownloadHelper. The network methods block and post UI changes through runOnUiThread, so they
 * must run off the main thread.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.lantebex.tv.MainActivity;
import cn.lantebex.tv.model.ChannelItem;
import cn.lantebex.tv.model.ChannelResource;
import cn.lantebex.tv.model.EpgInfo;
import cn.lantebex.tv.model.PlayLogInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ChannelService {
    /**
     * Cleared when the log endpoint answers 403 and checked first by uploadPlayLog; nothing in
     * this class sets it back to true, so uploads stay off for the rest of the process.
     */
    public static boolean uploadEnabled = true;
    /**
     * Reset to false before the 406 wait and read after the 5 s sleep; the upgrade starts only if
     * it has become true during that window.
     */
    public static boolean upgradeConfirmed = false;
    public static List channels;

    public static List defaultChannelList() {
        return null;
    }

    /**
     * Prefers a freshly downloaded list, then the cached list, then defaultChannelList(). It
     * returns null after a 409, or after a 406 that leads to an upgrade. Exceptions in the network
     * part are only logged, including those thrown by upgradeApp, so the cache fallback still
     * runs.
     */
    public static List fetchChannelList(MainActivity activity, TextView textView, boolean showAll, boolean upgradeDeclined) {
        List channelList = null;
        String cachedList = null;
        SharedPreferences sp = null;
        try {
            sp = activity.getSharedPreferences("channel_prefs", Context.MODE_PRIVATE);
            // Read before the request so the TVAPP-FLAG header can tell the server whether a
            // cached list exists, and so it can serve as the fallback below.
            cachedList = sp.getString("channel_list_str", null);

            Request.Builder requestBuilder = new Request.Builder().url("http://tv.example/tvapp-service/channel");
            Map<String, String> headers = new HashMap<>();
            // 标记本地是否已有缓存列表
            headers.put("TVAPP-FLAG", (cachedList == null || cachedList.isEmpty()) ? "0" : "1");
            if (upgradeDeclined) {
                headers.put("TVAPP-UPGRADE-FLAG", "0");
            } else {
                headers.put("TVAPP-UPGRADE-FLAG", "1");
            }
            RequestHelper.addCommonHeaders(requestBuilder, activity, headers);
            Request request = requestBuilder.build();
            Response response = new OkHttpClient().newCall(request).execute();

            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                if (!responseBody.isEmpty()) {
                    Log.i("HttpGet success", responseBody);
                    // The body is compressed and encrypted with a key built from the installed
                    // version name, so a version mismatch with the server makes this throw.
                    String decrypted = PayloadCodec.decryptWithAppVersion(responseBody, activity);
                    Log.i("HttpGet success", decrypted);
                    channelList = parseChannelList(decrypted);
                }
            } else if (response.code() == 409) {
                String errorBody = response.body().string();
                Log.w("HttpGetChannel 409", errorBody);
                Map map = new Gson().fromJson(errorBody, Map.class);
                Object msgObj = map.get("msg");
                String msgStr = msgObj == null ? null : msgObj.toString();
                activity.runOnUiThread(() -> showMessage(textView, msgStr));
                Object latestUrlObj = map.get("latestUrl");
                if (latestUrlObj != null) {
                    upgradeApp(activity, textView, latestUrlObj.toString(), msgStr);
                }
                return null;
            } else if (response.code() == 406) {
                String errorBody = response.body().string();
                Log.w("HttpGetChannel 406", errorBody);
                Map map = new Gson().fromJson(errorBody, Map.class);
                Object msgObj = map.get("msg");
                String msgStr = msgObj == null ? null : msgObj.toString();
                upgradeConfirmed = false;
                activity.runOnUiThread(() -> showWarningText(textView, msgStr));
                Thread.sleep(5000);
                if (upgradeConfirmed) {
                    Object latestUrlObj = map.get("latestUrl");
                    if (latestUrlObj != null) {
                        upgradeApp(activity, textView, latestUrlObj.toString(), msgStr);
                        return null;
                    }
                }
                return fetchChannelList(activity, textView, showAll, true);
            } else if (response.code() == 401) {
                String errorBody = response.body().string();
                Log.w("HttpGetChannel 401", errorBody);
                Map map = new Gson().fromJson(errorBody, Map.class);
                Object msgObj = map.get("msg");
                String msgStr = msgObj == null ? null : msgObj.toString();
                activity.runOnUiThread(() -> showErrorText(textView, msgStr));
                Thread.sleep(10000);
                System.exit(0);
                return null;
            } else {
                Log.e("HttpGet fail", response.toString());
                response.close();
            }
        } catch (Exception e) {
            Log.e("HttpGet Exception", String.valueOf(e.getMessage()));
        }
        try {
            // A null or empty download result counts as failure, so the cache is tried next.
            if (channelList == null || channelList.isEmpty()) {
                // 尝试缓存
                if (cachedList == null) {
                    Log.i("mPlayer-cache", "本地缓存列表为空，返回默认列表");
                    return defaultChannelList();
                } else {
                    channelList = ChannelItem.parseChannel(cachedList);
                    if (channelList == null || channelList.isEmpty()) {
                        Log.i("mPlayer-cache", "本地缓存列表解析为空，返回默认列表");
                        return defaultChannelList();
                    }
                    Log.i("mPlayer-cache", "读取本地缓存列表");
                }
            }
            // 缓存未移除[]的完整列表
            String listJson = new Gson().toJson(channelList);
            // 移除[]
            if (!showAll) {
                // Runs after listJson was taken, so the returned list and the stored copy differ
                // only when showAll is false.
                removeBracketedResources(channelList);
            }
            // 缓存节目列表
            SharedPreferences.Editor editor = sp.edit();
            // The cache is rewritten on every successful path, even when the list itself came from
            // the cache.
            editor.putString("channel_list_str", listJson);
            editor.apply();
            Log.i("mPlayer-cache", "缓存节目列表");
            return channelList;
        } catch (Exception e) {
            Log.e("mPlayer-cache-exception", String.valueOf(e.getMessage()));
            // Any failure here ends in the default list, including a cache string that does not
            // parse.
            return defaultChannelList();
        }
    }

    /**
     * Gives each item a new list without any resource whose URL contains both "[" and "]" in any
     * order: "a[1]" and "x]y[" are dropped, while "a[1" is kept. The old list object is replaced,
     * not edited.
     */
    public static void removeBracketedResources(List<ChannelItem> items) {
        for (ChannelItem item : items) {
            List<ChannelResource> filtered = new ArrayList<>();
            for (ChannelResource resource : item.getResources()) {
                if (resource.getUrl().contains("[") && resource.getUrl().contains("]")) {
                    continue;
                }
                filtered.add(resource);
            }
            item.setResources(filtered);
        }
    }

    /**
     * 解析节目列表
     */
    public static List parseChannelList(String data) {
        // Expects a JSON object whose "cctv" member holds the channels. That member is
        // re-serialized so ChannelItem.parseChannel can read it, and null comes back when it is
        // absent.
        Map map = new Gson().fromJson(data, Map.class);
        Object cctvObj = map.get("cctv");
        if (cctvObj != null) {
            String cctvJson = new Gson().toJson(cctvObj);
            return ChannelItem.parseChannel(cctvJson);
        }
        return null;
    }

    /**
     * Picks the first entry that getProgramState reports as playing. The result is "HH:mm-HH:mm
     * title" when fullFormat is true and the bare title otherwise; it is an empty string when no
     * entry is current.
     */
    public static String getCurrentProgramText(List<EpgInfo> epgInfoList, boolean fullFormat) {
        if (epgInfoList == null ||
                epgInfoList.isEmpty()) {
            return "";
        }
        EpgInfo epgInfo = null;
        for (EpgInfo epg : epgInfoList) {
            if (getProgramState(epg) == 0) {
                epgInfo = epg;
                break;
            }
        }
        if (epgInfo != null) {
            return fullFormat ? formatEpgTimeRange(epgInfo) : epgInfo.getTitle();
        }
        return "";
    }

    /**
     * Reads start as yyyyMMddHHmm…, so characters 4-5, 6-7, 8-9 and 10-11 become month, day, hour
     * and minute, giving "MM-dd HH:mm  title" with two spaces. A missing or shorter start yields
     * only the title.
     */
    public static String formatEpgTitle(EpgInfo epgInfo) {
        if (epgInfo.getStart() != null &&
                epgInfo.getStart().length() >= 12) {
            return epgInfo.getStart().substring(4, 6) +
                    "-" +
                    epgInfo.getStart().substring(6, 8) +
                    " " +
                    epgInfo.getStart().substring(8, 10) +
                    ":" +
                    epgInfo.getStart().substring(10, 12) +
                    "  " +
                    epgInfo.getTitle();
        }
        return epgInfo.getTitle();
    }

    /**
     * Uses only characters 8-11 of each stamp: a start whose characters 8-11 are 1930 and a stop
     * with 2000 give "19:30-20:00 title".
     */
    public static String formatEpgTimeRange(EpgInfo epgInfo) {
        if (epgInfo.getStart() != null &&
                epgInfo.getStart().length() >= 12 &&
                epgInfo.getStop() != null &&
                epgInfo.getStop().length() >= 12) {
            return epgInfo.getStart().substring(8, 10) +
                    ":" +
                    epgInfo.getStart().substring(10, 12) +
                    "-" +
                    epgInfo.getStop().substring(8, 10) +
                    ":" +
                    epgInfo.getStop().substring(10, 12) +
                    " " +
                    epgInfo.getTitle();
        }
        return epgInfo.getTitle();
    }

    /**
     * 获取节目状态
     */
    public static int getProgramState(EpgInfo epgInfo) {
        // -1-已结束或无时间，0-正在播放，1-即将播放
        if (epgInfo.getStart() == null ||
                epgInfo.getStop() == null) {
            return -1;
        }
        // Builds the current time as 14 digits, yyyyMMddHHmm plus "00" seconds, in the device time
        // zone. States then come from plain string comparison, which orders correctly only when
        // start and stop use the same digit layout. Start is inclusive and stop exclusive.
        String currentTime = new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA)
                .format(new Date()) +
                "00";
        if (currentTime.compareTo(epgInfo.getStart()) < 0) {
            return 1;
        } else if (currentTime.compareTo(epgInfo.getStart()) >= 0 &&
                currentTime.compareTo(epgInfo.getStop()) < 0) {
            return 0;
        } else {
            return -1;
        }
    }

    public static void showMessage(TextView textView, String text) {
        textView.setText(text);
    }

    /**
     * The 5 s hint matches the Thread.sleep(5000) in the 406 branch of fetchChannelList.
     */
    public static void showWarningText(TextView textView, String text) {
        textView.setText(text + "\n 5秒内按1次【返回键】立即升级");
        textView.setTextColor(Color.GREEN);
    }

    public static void showErrorText(TextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(Color.RED);
    }

    /**
     * Shown by upgradeApp when the downloaded file is missing or its signature does not match.
     */
    public static void showManualDownloadFallback(TextView textView, String url) {
        textView.setText("下载失败，请手动下载安装，地址：" + url);
        textView.setTextColor(Color.RED);
    }

    /**
     * Shown by upgradeApp when the download itself throws.
     */
    public static void showManualDownloadFailure(TextView textView, String url) {
        textView.setText("下载失败，请手动下载安装，地址：" + url);
        textView.setTextColor(Color.RED);
    }

    /**
     * 安装包须与已安装的应用签名一致
     */
    public static boolean isSignedLikeThisApp(Context context, String apkPath) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        Signature[] installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        return archive != null && installed != null && installed.length > 0 && Arrays.equals(installed, archive.signatures);
    }

    /**
     * Every path that returns normally ends in System.exit(0), including a null url, which only
     * waits 3 s. Exceptions from the signature check or from FileProvider propagate to the caller
     * instead.
     */
    public static void upgradeApp(MainActivity activity, TextView textView, String url, String msg) throws InterruptedException, PackageManager.NameNotFoundException {
        if (url != null) {
            String fileName = "tvapp-" + System.currentTimeMillis() + ".apk";
            // From Android N the file goes to internal storage and is shared through FileProvider
            // below; older versions write to external storage and pass a plain file URI.
            String savePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? activity.getFilesDir() + "/" + fileName
                    : new File(Environment.getExternalStorageDirectory(), fileName).getAbsolutePath();
            String progressMsg = msg + "\n 请耐心等待，开始下载：" + url;
            activity.runOnUiThread(() -> showProgressText(textView, progressMsg));
            // Gives the user 3 s to read the message before progress text replaces it.
            Thread.sleep(3000);
            try {
                DownloadHelper.downloadFile(activity, url, savePath, progressMsg, textView);
            } catch (Exception e) {
                activity.runOnUiThread(() -> showManualDownloadFailure(textView, url));
                Thread.sleep(5000);
                System.exit(0);
            }
            File apkFile = new File(savePath);
            if (apkFile.exists() && isSignedLikeThisApp(activity, savePath)) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                Uri apkUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover the files directory, or getUriForFile throws.
                    apkUri = FileProvider.getUriForFile(
                            activity,
                            activity.getPackageName() + ".fileProvider",
                            apkFile
                    );
                } else {
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    apkUri = Uri.fromFile(apkFile);
                }
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                activity.startActivity(installIntent);
                // 启动安装后退出进程
                System.exit(0);
            } else {
                activity.runOnUiThread(() -> showManualDownloadFallback(textView, url));
            }
        }
        Thread.sleep(3000);
        System.exit(0);
    }

    public static void showProgressText(TextView textView, String text) {
        textView.setText(text);
    }

    /**
     * Sends the already encrypted log string; failures are only logged.
     */
    public static void sendPlayLog(String info, Context context) {
        try {
            RequestBody requestBody = RequestBody.create(info, MediaType.parse("text/html"));
            Request.Builder requestBuilder = new Request.Builder().url("http://tv.example/tvapp-service/channel/log");
            RequestHelper.addCommonHeaders(requestBuilder, context, null);
            requestBuilder.addHeader("content-type", "application/json").post(requestBody);
            Request request = requestBuilder.build();
            Response response = new OkHttpClient().newCall(request).execute();
            if (response.code() == 403) {
                uploadEnabled = false;
            }
            response.close();
        } catch (Exception e) {
            Log.e("uploadPlayLog", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Builds a success record when msg is empty, otherwise an error record from msg[0] with msg[1]
     * as an optional second value; further elements are ignored.
     */
    public static void uploadPlayLog(Context context, ChannelItem channelItem, ChannelResource channelResource, long startTime, String... msg) {
        try {
            ExecutorService singleThreadExecutor;
            if (channelItem == null || channelResource == null || !uploadEnabled) {
                return;
            }
            String channelCode = channelItem.getCode();
            String resourceUrl = channelResource.getUrl();
            PlayLogInfo playLogInfo;
            if (msg == null || msg.length == 0) {
                playLogInfo = PlayLogInfo.ok(channelCode, resourceUrl, startTime);
            } else {
                playLogInfo = PlayLogInfo.error(channelCode, resourceUrl, msg[0], msg.length >= 2 ? msg[1] : null, startTime);
            }
            // HTML escaping is off so characters such as <, > and = in URLs reach the JSON
            // unchanged. Encryption runs on the caller's thread.
            String info = PayloadCodec.encryptWithAppVersion(
                    new GsonBuilder().disableHtmlEscaping().create().toJson(playLogInfo)
                    , context);
            // A new executor per call; shutdown() still lets the queued send finish, and the
            // caller does not wait for it.
            singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.execute(() -> {
                sendPlayLog(info, context);
            });
            singleThreadExecutor.shutdown();
        } catch (Exception e) {
            Log.e("uploadPlayLog", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Checks every resource with a non-empty URL on up to 10 threads and blocks until all checks
     * finish. Results are written into the resources, so the same item comes back; per-check
     * exceptions are ignored.
     */
    public static ChannelItem testAllResources(ChannelItem channelItem, Context context) {
        ExecutorService executor = Executors.newFixedThreadPool(10);
        List<Future<?>> futures = new ArrayList<>();
        for (ChannelResource resource : channelItem.getResources()) {
            if (resource.getUrl() != null && !resource.getUrl().isEmpty()) {
                Future<?> future = executor.submit(() -> checkResourceActive(resource, context, channelItem));
                futures.add(future);
            }
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
            }
        }
        executor.shutdown();
        return channelItem;
    }

    public static ChannelResource checkResourceActive(ChannelResource resource, Context context, ChannelItem item) {
        long start = System.currentTimeMillis();
        try {
            // URLs containing the service's own host are marked active with a fixed 800 ms relay
            // time, without a request.
            if (resource.getUrl().contains("tv.example")) {
                resource.setActive(true);
                resource.setRelayTime(800);
                return resource;
            }
            // 设置源可用性，响应时间
            Request request = new Request.Builder()
                    // 移除默认请求头
                    .removeHeader("User-Agent")
                    // 添加自定义请求头
                    .addHeader("User-Agent", WebSettings.getDefaultUserAgent(context))
                    .url(resource.getUrl()).build();
            // Short timeouts keep a dead source from holding a pool thread: 2 s to connect and 5 s
            // between reads.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    // 连接超时时间
                    .connectTimeout(2, TimeUnit.SECONDS)
                    // i/o 操作等待超时
                    .writeTimeout(1, TimeUnit.SECONDS)
                    // 读取数据超时时间
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Response response = httpClient.newCall(request).execute();
            // execute() returns once response headers arrive, so this measures time to the first
            // response, not the whole stream.
            long interval = System.currentTimeMillis() - start;
            Log.i("mPlayer-urlTest", item.getCode() + " cost:" + interval + "ms,response:" + response.code() + ",url:" + resource.getUrl());
            resource.setActive(response.isSuccessful());
            resource.setRelayTime(interval);
            response.close();
        } catch (Exception e) {
            Log.i("mPlayer-urlTest", item.getCode() + " exception:" + e.getMessage() + ",url:" + resource.getUrl());
            // On failure relayTime keeps its earlier value; only active is reset.
            resource.setActive(false);
        }
        return resource;
    }
}
