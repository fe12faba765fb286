/*
 * Plays live TV channels full-screen with ExoPlayer and lets a remote, mouse or touch screen pick
 * channels and sources through two fragments. Key events and touch gestures become actions: show
 * or hide the channel list or the source list, step to the next or previous channel, or skip to
 * the next source. The fragments call back through canPlay to change channel or start a source
 * URL. playUrl prepares the player, and player errors or three consecutive buffering ticks of a
 * 3-second timer report the attempt and advance to the next source. reportPlayback uploads at most
 * one log per playUrl attempt, and the lifecycle methods show the list, report, pause, replay or
 * release around it.
 */
package cn.lantebex.tv;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import app.channel.ChannelService;
import app.channel.DownloadHelper;
import app.channel.RequestHelper;
import app.player.ChannelListFragment;
import app.player.SourceListFragment;

import cn.lantebex.tv.model.ChannelItem;
import cn.lantebex.tv.model.ChannelResource;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The two fragments call back into this activity through the two canPlay overloads, one for a
 * chosen channel and one for a chosen source.
 */
public class VideoPlayerActivity extends AppCompatActivity implements ChannelListFragment.ChannelChecker, SourceListFragment.ResourceChecker {

    /**
     * Built in initPlayer, shared with the listeners and the stall timer, and released in
     * onDestroy.
     */
    public ExoPlayer player;
    /**
     * Reset to false only by playUrl, so each playback attempt gets at most one upload from
     * reportPlayback.
     */
    public boolean errorReported = false;
    /**
     * Stamped by playUrl and sent with the play log as the start of the attempt.
     */
    public long playStartTime;
    // -1 表示尚未收到播放器状态
    public volatile int playbackState = -1;
    /**
     * Counts consecutive stall-timer ticks spent buffering; it is -1 after playback ended and 0
     * after each playUrl.
     */
    public volatile int stallCount = 0;
    /**
     * hideChannelListIfIdle treats any non-zero value here or in lastChannelKeyTime as user
     * activity.
     */
    public long lastBackPressTime;
    /** Set when a key is routed to the channel list. */
    public long lastChannelKeyTime;
    /**
     * Taken from ChannelService in onCreate and handed to ChannelListFragment; while it is null,
     * toggleChannelList does nothing.
     */
    public List channels;
    public ChannelItem currentChannel;
    public ChannelListFragment channelListFragment;
    public SourceListFragment sourceListFragment;
    public ChannelResource currentResource;
    public Context appContext;
    public Timer stallTimer;
    /**
     * Created during construction on the main thread, so posted callbacks run there; onStop clears
     * everything queued on it.
     */
    public final Handler handler = new Handler();

    /**
     * 处理遥控器按键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        //返回键上一级菜单，特殊处理
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // BACK goes straight to the framework, which ends in onBackPressed, so the lists never
            // receive BACK through the routing below.
            return super.dispatchKeyEvent(event);
        }

        // 在抬起的时候处理，避免长按触发多次
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Only key-up runs these shortcuts; key-down events skip the switch and fall to the
            // fragment routing below.
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // toggleChannelList returns true only when it reveals a hidden list, so when
                    // it creates or hides the list the event continues to the routing below.
                    if (sourceListFragment == null || sourceListFragment.isHidden()) {
                        //展示频道列表
                        if (toggleChannelList()) {
                            return true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (sourceListFragment == null || sourceListFragment.isHidden()) {
                        //切换源
                        if (channelListFragment == null || channelListFragment.isHidden()) {
                            reportAndPlayNextSource();
                            return true;
                        }

                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    //展示源列表
                    if (sourceListFragment == null || sourceListFragment.isHidden()) {
                        if (currentChannel != null) {
                            showSourceList(currentChannel, false);
                            showChannelInfo(currentChannel, null);
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    //展示上一个频道
                    if (channelListFragment != null && channelListFragment.isHidden() && (sourceListFragment == null || sourceListFragment.isHidden())) {
                        channelListFragment.switchChannel(false);
                        return true;
                    }

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (channelListFragment != null && channelListFragment.isHidden() && (sourceListFragment == null || sourceListFragment.isHidden())) {
                        channelListFragment.switchChannel(true);
                        return true;
                    }
                    break;
            }
        }
        // Any event not consumed above, down or up, goes to whichever list is visible, channel
        // list first. Stamping the time marks user activity so hideChannelListIfIdle leaves the
        // list open.
        if (channelListFragment != null && channelListFragment.isVisible()) {
            lastChannelKeyTime = System.currentTimeMillis();
            return channelListFragment.onChannelKey(event);
        }
        if (sourceListFragment != null && sourceListFragment.isVisible()) {
            return sourceListFragment.onSourceKey(event);
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Returns whether a hide was committed, so onBackPressed can stop after closing a list instead
     * of counting an exit press.
     */
    public final boolean hideChannelList() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.channel_list_view);
        if (fragment != null && fragment.isVisible()) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.hide(fragment);
            transaction.commit();
            return true;
        }
        return false;
    }

    /**
     * onBackPressed short-circuits, so this runs only when the channel list was not visible.
     */
    public final boolean hideSourceList() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.source_list_view);
        if (fragment != null) {
            if (fragment.isVisible()) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.hide(fragment);
                transaction.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * 返回键：先关闭已显示的列表，再按两次退出
     */
    @Override
    public void onBackPressed() {

        //先关闭已显示的列表
        if (hideChannelList() || hideSourceList()) {
            return;
        }

        //点击两次回退键退出频道直播间
        if (handleExitPress()) {
            super.onBackPressed();
        }

    }

    /**
     * lastBackPressTime starts at 0, so the first press always toasts. Example: a press at 10000
     * ms stores the time; a second at 10800 ms is 800 ms later, at most 1000, so the activity
     * finishes.
     */
    public final boolean handleExitPress() {
        long now = System.currentTimeMillis();
        //间隔时间1秒以内认为是二次点击退出
        if (now - lastBackPressTime <= 1000) {
            finish();
            return true;
        } else {
            lastBackPressTime = now;
            DownloadHelper.showToast(appContext, "再按一次退出示例电视", Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Reports the old attempt before replacing currentResource, so the log pairs the previous
     * resource with its own start time. The source list closes only if playUrl accepted the URL.
     */
    @Override
    public boolean canPlay(ChannelResource resource) {
        Log.i("mPlayer.CallBack", resource.toString());
        reportPlayback();
        currentResource = resource;
        if (playUrl(resource.getUrl())) {
            hideSourceList();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refreshes or creates the source list while keeping it hidden and shows the channel overlay.
     * It always returns true and does not call playUrl itself.
     */
    @Override
    public boolean canPlay(ChannelItem channel) {
        Log.i("mPlayer.CallBack", channel.toString());
        reportPlayback();
        currentChannel = channel;
        showSourceList(channel, true);
        showChannelInfo(channel, null);
        return true;
    }

    /**
     * hidden is true when a channel is picked, so the source list exists but stays out of view;
     * false shows it. If the fragment exists and isHidden() is false, only hide() is applied and the channel
     * is not updated.
     */
    public final void showSourceList(ChannelItem channel, boolean hidden) {
        // 这里创建多个声明周期比较长的 Fragment，每个 Fragment 表示希望显示出来的一个列表
        if (channel.getResources() == null || channel.getResources().isEmpty()) {
            DownloadHelper.showToast(appContext, "没有可用的源", Toast.LENGTH_SHORT);
            return;
        }
        hideChannelList();
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.source_list_view);
        FragmentTransaction transaction = fm.beginTransaction();
        // 如果已经存在这个 fragment 了，我们简单地通过 fm 框架来决定是显示还是隐藏，而不需要手工设置标记。
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Assumes sourceListFragment is the fragment held in the container, since the hidden
        // branch updates the field rather than the found fragment.
        if (fragment == null) {
            sourceListFragment = new SourceListFragment(channel);
            transaction.add(R.id.source_list_view, sourceListFragment);
            if (hidden) {
                transaction.hide(sourceListFragment);
            }

        } else if (fragment.isHidden()) {
            sourceListFragment.setChannel(channel);
            if (!hidden) {
                transaction.show(fragment);
            }
        } else {
            transaction.hide(fragment);
        }
        transaction.commit();
    }

    /**
     * Creating the fragment for the first time returns false even though the list appears, and so
     * does hiding it. Only showing an existing hidden list returns true.
     */
    public final boolean toggleChannelList() {
        if (channels == null) {
            return false;
        }
        boolean shown = false;
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.channel_list_view);
        FragmentTransaction transaction = fm.beginTransaction();
        // 如果已经存在这个 fragment 了，我们简单地通过 fm 框架来决定是显示还是隐藏，而不需要手工设置标记。
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (fragment == null) {
            channelListFragment = new ChannelListFragment(channels);
            transaction.add(R.id.channel_list_view, channelListFragment);
        } else if (fragment.isHidden()) {
            transaction.show(fragment);
            shown = true;
        } else {
            transaction.hide(fragment);
        }
        transaction.commit();
        return shown;
    }

    /**
     * An empty or null URL is rejected before any state changes. Otherwise the start time and
     * report flag are reset, so the next report describes this attempt.
     */
    public final boolean playUrl(String url) {
        if (url == null || url.isEmpty()) {
            DownloadHelper.showToast(appContext, "无效地址", Toast.LENGTH_SHORT);
            return false;
        }
        playStartTime = System.currentTimeMillis();
        errorReported = false;
        Log.i("mPlayer-play", "准备播放：" + url);

        try {

            //判断url是否包含多个url
            if (url.contains("media.example") && url.contains("url=") && url.contains("referer=")) {

                // For wrapped URLs the real stream address and the Referer header come from the
                // url and referer query parameters. URLDecoder turns escapes such as %3A%2F%2F
                // back into ://.
                Map urlQuery = RequestHelper.parseQuery(url);
                if (urlQuery.get("url") != null) {
                    url = URLDecoder.decode((String) urlQuery.get("url"),"UTF-8");
                }

                //HTTP数据源工厂
                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();

                //用于改变默认的http特征码
                Map requestProperties = new HashMap<>();
                //设置UA标识
                requestProperties.put("User-Agent", WebSettings.getDefaultUserAgent(appContext));
                //指定请求资源来源于host
                if (urlQuery.get("referer") != null) {
                    requestProperties.put("Referer", URLDecoder.decode((String) urlQuery.get("referer"), "UTF-8"));
                }
                dataSourceFactory.setDefaultRequestProperties(requestProperties);

                // This path builds its own HlsMediaSource so the HTTP factory carrying the
                // User-Agent and Referer headers does the fetching.
                MediaItem mediaItem = new MediaItem.Builder()
                        .setMimeType("application/x-mpegURL")
                        .setUri(url)
                        .build();
                //根据请求数据源创建HLS媒体资源对象
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
                player.setMediaSource(hlsMediaSource);
            } else {
                // Both paths force the HLS MIME type, so every URL is treated as an HLS playlist.
                MediaItem mediaItem = new MediaItem.Builder()
                        .setMimeType("application/x-mpegURL")
                        .setUri(url)
                        .build();
                player.setMediaItem(mediaItem);
            }

            //开始缓冲
            player.prepare();
            player.play();
            // Restarts the stall count so the timer measures buffering of this attempt only.
            stallCount = 0;
            return true;
        } catch (Exception exception) {
            // Any failure, such as a bad encoding, is logged and returns false, so canPlay leaves
            // the source list open.
            Log.e("mPlayer-prepare", String.valueOf(exception.getMessage()));
            return false;
        }
    }

    /**
     * channel must not be null. Example: title of length 4 gets 30 dp on [0,4); with format
     * sampleMimeType=video/avc, width=1280, height=720 the next line reads "avc 1280x720" at 20 dp.
     */
    public void showChannelInfo(ChannelItem channel, Format format) {
        // end marks where the title stops, so the 20 dp span covers only the programme and format
        // lines. If neither was appended, no second span is set.
        TextView textView = findViewById(R.id.channel_info_text);
        String title = channel.getName();
        // 第一步：拼接标题
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(title);
        ssb.setSpan(new AbsoluteSizeSpan(30, true), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // onVideoInputFormatChanged also calls this with currentChannel, so a format change before
        // a channel is chosen reaches channel.getName() with null.
        int end = ssb.length();

        // 第二步：拼接节目
        String epg = ChannelService.getCurrentProgramText(channel.getEpg(), true);
        if (epg != null && !epg.isEmpty()) {
            ssb.append("\n");
            ssb.append(epg);
        }

        //第三步：拼接视频格式
        if (format != null) {
            ssb.append("\n");
            ssb.append(format.sampleMimeType.replace("video/", "")
                    + " " + format.width + "x" + format.height);
        }

        //第四步：文字大小
        if (ssb.length() != end) {
            ssb.setSpan(new AbsoluteSizeSpan(20, true), end, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //第五步：设置文字
        if (textView != null) {
            textView.setText(ssb);
            //动画：消失
            ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "alpha", 1.0f, 0.0f);
            // Each call starts a new 8-second fade from fully opaque, so fresh info restarts the
            // fade.
            animator.setDuration(8000);
            animator.start();

        }
    }

    /**
     * appContext must be set before initPlayer, which passes it to the renderers factory and the
     * player builder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        //FLAG_FULLSCREEN 禁用系统头
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        initPlayer();
        // Read after the player is built; a null channel list only disables toggleChannelList.
        channels = ChannelService.channels;
    }

    public final void initPlayer() {
        //播放器
        PlayerView view = findViewById(R.id.video_view);

        //解码器数组
        DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(appContext) {
            // The FFmpeg audio renderer is added ahead of the default audio renderers, so it is
            // tried first for audio formats it supports.
            @Override
            protected void buildAudioRenderers(Context context,
                          int extensionRendererMode,
                          MediaCodecSelector mediaCodecSelector,
                          boolean enableDecoderFallback,
                          AudioSink audioSink,
                          Handler eventHandler,
                          AudioRendererEventListener audioRendererEventListener,
                          ArrayList out) {
                // 创建自定义解码器
                // 添加到渲染器列表
                out.add(new FfmpegAudioRenderer());
                super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, audioSink, eventHandler, audioRendererEventListener, out);
            }
        };

        // 扩展渲染器模式 1：启用
        defaultRenderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // With playWhenReady set, playback starts as soon as prepare has buffered enough.
        player = new ExoPlayer.Builder(appContext, defaultRenderersFactory).build();
        player.setPlayWhenReady(true);

        // Errors report the attempt with an ERROR label and the code:message text, then advance
        // the source. State changes are copied into the volatile field that the timer thread
        // reads.
        player.addListener(new Player.Listener() {

            //播放器错误信息
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("mPlayer-onPlayerError", error.getErrorCodeName() + " " + error.getMessage());
                reportAndPlayNextSource("ERROR", error.getErrorCodeName() + ":" + error.getMessage());
            }

            //播放器状态变更
            @Override
            public void onPlaybackStateChanged(int state) {
                Log.i("mPlayer-PlaybackChanged", state + "");
                playbackState = state;
            }
        });

        player.addAnalyticsListener(new AnalyticsListener() {

            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                Log.i("onVideoInputFormat", Format.toLogString(format));
                // Every change of video input format rewrites the overlay with the codec and
                // resolution.
                showChannelInfo(currentChannel,format);
            }

        });

        //播放器视频
        view.setPlayer(player);
        // With the built-in controller off, touches reach the listener below.
        view.setUseController(false);
        //鼠标遥控器操作
        view.setOnTouchListener(new View.OnTouchListener() {

            // downX = -1 marks a gesture as already handled, so the following ACTION_UP does not
            // also tap; the next ACTION_DOWN resets it.
            private float downY = 0;
            private float downX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = event.getY();
                    downX = event.getX();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // A vertical swipe opens the source list. Example: down at (500,800), move to
                    // (510,400): dy 400 > 300 and dx 10 < 30, so the source list shows.
                    if (downX != -1 && Math.abs(downY - event.getY()) > 300 && Math.abs(downX - event.getX()) < 30) {
                        downX= -1;
                        if(currentChannel != null){
                            showSourceList(currentChannel, false);
                            showChannelInfo(currentChannel, null);
                        }
                        return true;
                    }
                    // A horizontal swipe of over 300 px with under 30 px vertical drift skips to
                    // the next source unless the source list is open.
                    if (downX != -1 && Math.abs(downX - event.getX()) > 300 && Math.abs(downY - event.getY()) < 30) {
                        downX= -1;
                        if(sourceListFragment == null || sourceListFragment.isHidden()){
                            reportAndPlayNextSource();
                        }
                        return true;
                    }
                }
                // A plain tap hides a visible source list, otherwise it toggles the channel list.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (downX != -1) {
                        if (sourceListFragment != null && sourceListFragment.isVisible()) {
                            hideSourceList();
                        } else {
                            toggleChannelList();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // Started after the player exists, because startStallMonitor returns without scheduling
        // when player is null.
        startStallMonitor();

    }

    public final void startStallMonitor() {
        //卡顿探测
        if (player == null) {
            return;
        }
        // Ticks are 3000 ms apart, so three buffering ticks in a row reach the threshold. The
        // count keeps rising while buffering, so each later tick fires again until a new playUrl
        // resets it.
        TimerTask timerTask = new TimerTask() {

            private void reportBufferingTimeout() {
                reportAndPlayNextSource("ABORT", "BufferingTimeout:" + stallCount);
            }

            // 播放状态 4：已结束，2：缓冲中
            private void updateStallCount() {
                if (playbackState == Player.STATE_ENDED) {
                    // Starting from -1, it takes four buffering ticks (0, 1, 2, 3) to report a
                    // stall after playback has ended.
                    stallCount = -1;
                } else if (playbackState == Player.STATE_BUFFERING) {
                    stallCount++;
                } else {
                    stallCount = 0;
                }
            }

            @Override
            public void run() {
                //探测卡顿
                updateStallCount();

                //启动超时检测
                if (stallCount >= 3) {
                    // The report and source switch are posted to the UI thread, since the
                    // fragments and player are used there.
                    Log.i("mPlayer-timer", "检测到卡顿，自动切源" + stallCount);
                    //如果主线程阻塞，将无法执行
                    runOnUiThread(this::reportBufferingTimeout);
                }
            }
        };
        // The scheduled task is shown with its own comment below; this Timer is the handle that
        // onDestroy cancels.
        stallTimer = new Timer();
        // First run at once, then every 3000 ms on the Timer thread, which reads playbackState and
        // stallCount while the UI thread writes them; onDestroy cancels it.
        stallTimer.schedule(timerTask, 0, 3000);
    }

    /**
     * Reports first, with the labels marking it as a failure, then asks the source list to
     * advance. With no source list yet it only reports.
     */
    public final void reportAndPlayNextSource(String... errorLabels) {
        reportPlayback(errorLabels);
        if (sourceListFragment != null) {
            sourceListFragment.playNextSource();
        }
    }

    /**
     * The flag is set even when no upload happens. So a switch made while not READY consumes the
     * one report, and a later error in the same attempt is not uploaded.
     */
    public final void reportPlayback(String... errorLabels) {
        if (!errorReported) {
            errorReported = true;

            //以下两种条件允许上传日志
            //1.发生了错误
            //2.正在播放（播放状态 3：就绪）
            if ((errorLabels == null || errorLabels.length == 0) && playbackState != Player.STATE_READY) {
                // Without error labels a log is uploaded only when the player is READY; with
                // labels it is always uploaded.
                return;
            }
            ChannelService.uploadPlayLog(appContext, currentChannel, currentResource, playStartTime, errorLabels);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //释放播放器资源
        if (player != null) {
            // Releases the player, then stops the stall timer so no further ticks are scheduled.
            player.release();
        }
        if (stallTimer != null) {
            stallTimer.cancel();
        }
    }

    /**
     * Reports before pausing, so a READY stream is logged as played. Then the screen is allowed to
     * sleep.
     */
    @Override
    public void onPause() {

        //上报播放记录
        reportPlayback();
        super.onPause();
        if (player != null) {
            player.pause();
        }

        //播放时屏幕保持亮屏状态，暂停时关闭屏幕的亮屏状态
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * A paused stream is restarted through playUrl, which prepares again and resets the attempt
     * state. It does nothing while no resource has been chosen.
     */
    @Override
    public void onResume() {
        super.onResume();
        //从后台跳转回来，由后台播放模式转成前台播放模式
        if (player != null && !player.isPlaying()) {
            if (currentResource != null) {
                // Restarts the current resource; the screen is kept on again below.
                playUrl(currentResource.getUrl());
            }
        }
        //播放时屏幕保持亮屏状态，暂停时关闭屏幕的亮屏状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * On first start this creates the channel list. On later starts it toggles, so a visible list
     * would be hidden. The delayed call then hides it after 5000 ms unless the user interacted.
     */
    @Override
    public void onStart() {
        super.onStart();
        //初始化页面的时候显示频道列表
        toggleChannelList();

        //5秒后隐藏频道列表
        handler.postDelayed(this::hideChannelListIfIdle, 5000);
    }

    @Override
    public void onStop() {
        // 离开后不再提交隐藏列表的事务，onStart 会重新安排
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Neither timestamp is ever reset to zero, so after any back press or channel-list key, later
     * delayed hides are skipped for the activity's lifetime.
     */
    private void hideChannelListIfIdle() {
        if (lastBackPressTime == 0 && lastChannelKeyTime == 0) {
            hideChannelList();
        }
    }
}
