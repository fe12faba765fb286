/*
 * Adds the identifying headers every service request carries, looks up the device's public address
 * through an external lookup service, and splits a URL's query string into a map.
 */
package app.channel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

import com.google.gson.Gson;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class RequestHelper {

    /**
     * Sends the version name, the id from UMConfigure.getUMIDString and the manifest CHANNEL
     * meta-data as separate headers and as a " tvapp/version-id-channel" suffix on the WebView
     * user agent. CHANNEL falls back to "default" only when the meta-data bundle exists but lacks
     * it. Extra headers are added, not replaced, and null values are skipped.
     */
    public static void addCommonHeaders(Request.Builder requestBuilder, Context context, Map<String, String> headers) throws PackageManager.NameNotFoundException {
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        String mUniqueId = UMConfigure.getUMIDString(context);
        String channel = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CHANNEL", "default");
        requestBuilder
                // 移除默认请求头
                .removeHeader("User-Agent")
                // 添加自定义请求头
                .addHeader("User-Agent", WebSettings.getDefaultUserAgent(context) + " tvapp/" + version + "-" + mUniqueId + "-" + channel)
                .addHeader("TVAPP-VERSION", version)
                .addHeader("TVAPP-ID", mUniqueId)
                .addHeader("APP-CHANNEL", channel);
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                if (value == null) {
                    continue;
                }
                requestBuilder.addHeader(key, value);
            }
        }
    }


    /**
     * Returns the "ip" field of the JSON answer, or "" when the status fails or the answer has no
     * ip. Any exception gives null, so callers can tell the two failures apart.
     */
    public static String fetchPublicIp(Context context) {
        try {
            Request request = new Request.Builder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", WebSettings.getDefaultUserAgent(context))
                    .url("http://ipv6.lookup.test-ipv6.com/ip/?asn=1&testdomain=test-ipv6.com&testname=test_asn6").build();
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .writeTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build();
            Response response = httpClient.newCall(request).execute();
            String res;
            if (response.isSuccessful()) {
                res = response.body().string();
                Map resp = new Gson().fromJson(res, HashMap.class);
                Object ip = resp.get("ip");
                if (ip != null) {
                    return ip.toString();
                }
            }
            response.close();
            return "";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Values are kept without URL decoding, and a later duplicate key overwrites an earlier one.
     */
    public static Map parseQuery(String url) {
        Map<String, String> map = new HashMap<>();
        if (!url.contains("?")) {
            return map;
        }
        String queryString = url.substring(url.indexOf("?") + 1);
        // 定义正则表达式的模式
        String patternString = "([^=]+)=([^&]+)";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(queryString);
        // 循环查找并存储键值对
        while (matcher.find()) {
            // Each match after the first starts at the "&", so the key includes it: "a=1&b=2"
            // yields "a" and then "&b", which the replace turns into "b". A pair with an empty
            // value such as "a=" cannot match and is skipped.
            String key = matcher.group(1);
            String value = matcher.group(2);
            // key 有时会把&也带上
            map.put(key.replace("&", ""), value);
        }
        return map;
    }
}
