/*
 * Runs the startup screen: onCreate sets up Umeng analytics with the distribution channel from the
 * manifest metadata. Each onStart probes the network in the background, shows whether IPv6 appears
 * to work, and reads the analytics device id, retrying once if it is missing. With an id,
 * loadChannels fetches the channel list in the background and hands it to VideoPlayerActivity.
 * onPause schedules finish one second later and onResume cancels it, and two back presses within a
 * second exit.
 */
package cn.lantebex.tv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.commonsdk.UMConfigure;

import java.util.List;

import base.BaseActivity;
import cn.lantebex.tv.model.ChannelItem;
import app.channel.ChannelService;
import app.channel.DownloadHelper;
import app.channel.RequestHelper;

public class MainActivity extends BaseActivity {
    /**
     * Set at the start of onCreate and read by loadChannels to decide how long to wait before
     * opening the player.
     */
    public long startTime;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    public long lastBackPressTime;
    /**
     * Holds the delayed finish posted by onPause, so onResume can cancel it through the same
     * handler.
     */
    public final Handler handler = new Handler();

    public static long getStartTime(MainActivity mainActivity) {
        return mainActivity.startTime;
    }

    /**
     * Returns false and shows the toast when more than 1000 ms have passed since the recorded
     * press; otherwise finishes and returns true. Example: a press at t=5000 with the field at 0
     * shows the toast and records 5000, and a press at 5600 (600 ms later) finishes. A press at
     * exactly 6000 also finishes, because 1000 is not greater than 1000.
     */
    public final boolean handleBackPress() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastBackPressTime > 1000) {
            this.lastBackPressTime = currentTime;
            DownloadHelper.showToast(getApplicationContext(), "再按一次退出晨星电视", Toast.LENGTH_SHORT);
            return false;
        }
        finish();
        return true;
    }

    /**
     * Fetches the channel list off the main thread; a null list shows a red error in textView, any
     * other list opens the player after a delay.
     */
    public void loadChannels(final TextView textView, final boolean ipv6Supported) {
        new AsyncTask<String, Void, List<ChannelItem>>() {

            private void startPlayer(List<ChannelItem> list) {
                Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                // The list reaches the player through the static ChannelService.channels, set just
                // before the activity starts.
                ChannelService.channels = list;
                startActivity(intent);
            }

            protected List<ChannelItem> doInBackground(String... params) {
                return ChannelService.fetchChannelList(MainActivity.this, textView, ipv6Supported, false);
            }


            protected void onPostExecute(List<ChannelItem> list) {
                showChannels(list);
            }

            private void showChannels(List<ChannelItem> list) {
                if (list != null) {
                    // Aims to open the player 800 ms after onCreate, but never sooner than 500 ms
                    // from now. Example: 200 ms elapsed gives 600 ms; 700 ms elapsed gives 100,
                    // raised to 500; more than 800 ms elapsed gives a negative value, also raised
                    // to 500.
                    long delay = 800 - (System.currentTimeMillis() - MainActivity.getStartTime(MainActivity.this));
                    if (delay < 500) {
                        delay = 500;
                    }
                    new Handler().postDelayed(() -> startPlayer(list), delay);
                    return;
                }
                textView.setText("没有获取到直播源，请稍后再试！");
                textView.setTextColor(Color.RED);
            }
        }.execute();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Only a back key-down is handled and consumed; the first press of a pair sets
        // ChannelService.upgradeConfirmed. Every other event returns false without reaching super.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (handleBackPress()) {
                super.onBackPressed();
            } else {
                ChannelService.upgradeConfirmed = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Recorded before super.onCreate so the player delay counts from the very start of
        // creation.
        startTime = System.currentTimeMillis();
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        String channel = "default";
        try {
            // If the app has no metadata or no CHANNEL key, the exception or the default argument
            // leaves the channel as "default".
            channel = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CHANNEL", "default");
        } catch (Exception e) {
            Log.i("mPlayer-mainpage", "获取渠道异常" + e.getMessage());
        }
        UMConfigure.init(getApplicationContext(), "YOUR_UMENG_APP_KEY", channel, 1, "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume removes the posted finish, so an activity that returns within that second stays.
        handler.postDelayed(this::finish, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null token removes every pending callback, including the finish posted by onPause.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        final TextView versionText = findViewById(R.id.app_version_text);
        final TextView ipv6Text = findViewById(R.id.support_ipv6_text);
        ipv6Text.setText("正在检测当前网络是否支持IPV6 ...");
        new AsyncTask<String, Void, String>() {

            // Retry path for a missing device id: if the id is still empty it shows a red
            // troubleshooting message and stops, with no further retry. Exceptions here are
            // swallowed.
            private void showVersion(TextView view, String version, boolean ipv6Supported) {
                try {
                    String umidString = UMConfigure.getUMIDString(getApplicationContext());
                    if (umidString == null || umidString.isEmpty()) {
                        view.setText("当前版本：v" + version + "   未获取到设备信息，请重启APP重试。如仍然不行请按照如下步骤排查：\n1、是否已经联网或者切换网络\n2、是否网络有DNS拦截，请手动放行umeng.com\n3、设备信息权限是否授权");
                        view.setTextColor(Color.RED);
                        return;
                    }
                    view.setText("当前版本：v" + version + "   id:" + umidString);
                    loadChannels(view, ipv6Supported);
                } catch (Exception ignored) {
                }
            }


            protected String doInBackground(String... params) {
                return RequestHelper.fetchPublicIp(getApplicationContext());
            }

            // A null address means no IPv6. An empty address is shown in yellow as "may support"
            // and a non-empty one in green, and both count as supported for the channel fetch.
            protected void onPostExecute(String address) {
                boolean ipv6Supported = false;
                if (address != null) {
                    if (address.isEmpty()) {
                        ipv6Text.setText("您的网络可能支持IPV6，请手动检查确认");
                        ipv6Text.setTextColor(Color.YELLOW);
                    } else {
                        ipv6Text.setText("您的网络已支持IPV6       " + address);
                        ipv6Text.setTextColor(Color.GREEN);
                    }
                    ipv6Supported = true;
                } else {
                    ipv6Text.setText("您的网络不支持IPV6，开启IPV6体验更佳！");
                    ipv6Text.setTextColor(Color.RED);
                }
                String umidString = UMConfigure.getUMIDString(getApplicationContext());
                // Stays null if the package lookup fails, so the label then shows "vnull".
                String versionName = null;
                try {
                    versionName = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                if (umidString == null || umidString.isEmpty()) {
                    // Copied into effectively final locals so the lambda can capture them.
                    String version = versionName;
                    boolean supported = ipv6Supported;
                    // The device id may not be available yet, so try again later.
                    new Handler().postDelayed(() -> showVersion(versionText, version, supported), 2000);
                    return;
                }
                versionText.setText("当前版本：v" + versionName + "   id:" + umidString);
                loadChannels(versionText, ipv6Supported);
            }
        }.execute();
    }



}
