/*
 * Shows a horizontal strip of sources for one channel and tracks which source is highlighted and
 * which one the host accepted. The host context may implement ResourceChecker; selectResource asks
 * it and, on acceptance, stores the source URL under a per-channel preference key. applyResources
 * moves the stored source to the front on first load, highlights it, offers it to the host and
 * schedules a delayed background test of the sources through UrlTestTask, whose result returns
 * through applyResources. setChannel switches channel and clears the accepted source, so that
 * channel's stored source is restored.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lantebex.tv.model.ChannelItem;
import cn.lantebex.tv.model.ChannelResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.channel.ChannelService;
import app.channel.DownloadHelper;
import cn.lantebex.tv.R;

public class SourceListFragment extends Fragment {

    /**
     * Channel whose sources are listed; applyResources replaces its resource list and may swap
     * entries in it.
     */
    public ChannelItem currentChannel;

    public Context context;

    public RecyclerView sourceRecycler;
    public RecyclerView.Adapter sourceAdapter;
    public TextView nowPlayUrl;

    /**
     * Highlighted source position, moved by the d-pad and wrapped by setSelectedSource.
     */
    public int selectedSourceIndex;
    /**
     * Source last accepted by the host; null makes the next applyResources restore from
     * preferences instead of keeping the current choice.
     */
    public ChannelResource currentResource;
    /**
     * Keyed by channel code; true once a URL test was started for that channel, so later schedule
     * requests for it are skipped.
     */
    public final Map<String, Boolean> urlTestResults = new HashMap<>();


    /**
     * Optional for the host: selectResource checks instanceof first, so a host without it refuses
     * every source.
     */
    public interface ResourceChecker {
        boolean canPlay(ChannelResource resource);
    }

    public SourceListFragment(ChannelItem channel) {
        this.currentChannel = channel;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nowPlayUrl = view.findViewById(R.id.now_play_url);
        sourceRecycler = view.findViewById(R.id.source_list_recyclerview);
        // Gives each tile a 6 dp gap on the left, top and bottom and none on the right; at density
        // 1.5 that is 9 px.
        sourceRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pixel = (int) (6 * getHostContext(SourceListFragment.this).getResources().getDisplayMetrics().density);
                outRect.left = pixel;
                outRect.right = 0;
                outRect.top = pixel;
                outRect.bottom = pixel;
            }
        });

        // Host context, read by the decoration, the adapter and every preference call.
        context = view.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        sourceRecycler.setLayoutManager(layoutManager);

        sourceAdapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                // Reads the channel's list on each call, so a replaced or reordered list shows
                // after notifyDataSetChanged.
                return currentChannel.getResources().size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                bindSource((SourceViewHolder) holder, position);
            }

            @NonNull
            @Override
            public SourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View inflate = LayoutInflater.from(getHostContext(SourceListFragment.this)).inflate(R.layout.source_item, parent, false);
                return new SourceViewHolder(inflate);
            }

            public void bindSource(@NonNull SourceViewHolder holder, int position) {
                TextView textView = holder.itemView.findViewById(R.id.source_item_name);

                ChannelResource resource = getCurrentChannel(SourceListFragment.this).getResources().get(position);
                // Labels are 1-based and gain the relay time when it is above zero; for example,
                // position 1 with relay time 120 gives the label for source 2 followed by 120ms.
                if (resource.getRelayTime() > 0) {
                    textView.setText("源" + (position + 1) + " " + resource.getRelayTime() + "ms");
                } else {
                    textView.setText("源" + (position + 1));
                }

                textView.setOnClickListener(view -> onResourceClick(resource, position, view));

                // The highlighted tile is opaque with black text and the others are translucent
                // with white text; in both cases green marks active sources and red marks inactive
                // ones.
                if (position == getSelectedIndex(SourceListFragment.this)) {
                    if (resource.isActive()) {
                        holder.itemView.setBackgroundColor(Color.argb(250, 50, 240, 50));
                    } else {
                        holder.itemView.setBackgroundColor(Color.argb(250, 240, 50, 50));
                    }
                    textView.setTextColor(Color.BLACK);
                } else {
                    if (resource.isActive()) {
                        holder.itemView.setBackgroundColor(Color.argb(110, 40, 160, 40));
                    } else {
                        holder.itemView.setBackgroundColor(Color.argb(110, 160, 40, 40));
                    }
                    textView.setTextColor(Color.WHITE);
                }
            }

            private void onResourceClick(ChannelResource resource, int position, View view) {
                // The highlight follows a click only when the host accepts the source.
                if (trySelectResource(SourceListFragment.this, resource)) {
                    focusSource(SourceListFragment.this, position);
                }
            }
        };
        sourceRecycler.setAdapter(sourceAdapter);

        applyResources(currentChannel.getResources());
    }

    /**
     * Static accessors used by the anonymous adapter and by UrlTestTask to read state and trigger
     * actions.
     */
    public static Context getHostContext(SourceListFragment fragment) {
        return fragment.context;
    }

    public static ChannelItem getCurrentChannel(SourceListFragment fragment) {
        return fragment.currentChannel;
    }

    public static int getSelectedIndex(SourceListFragment fragment) {
        return fragment.selectedSourceIndex;
    }

    public static boolean trySelectResource(SourceListFragment fragment, ChannelResource resource) {
        return fragment.selectResource(resource);
    }

    public static void focusSource(SourceListFragment fragment, int position) {
        fragment.setSelectedSource(position);
    }

    public static Map<String, Boolean> getUrlTestResults(SourceListFragment fragment) {
        return fragment.urlTestResults;
    }

    public static void applySources(SourceListFragment fragment, List<ChannelResource> resources) {
        fragment.applyResources(resources);
    }

    /**
     * Matches by reference, not equals, so an equal but different object is not found and 0 is
     * returned.
     */
    public final int indexOfResource(ChannelResource resource, List<ChannelResource> resources) {
        int i = 0;
        for (ChannelResource r : resources) {
            if (r == resource) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Returns the first source whose URL equals the argument; a null or unknown URL gives 0, which
     * applyResources treats as nothing to move.
     */
    public final int indexOfUrl(String url, List<ChannelResource> resources) {
        for (int i = 0; i < resources.size(); i++) {
            if (resources.get(i).getUrl().equals(url)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Installs the list on the channel, then picks the highlight: with no accepted source, it
     * swaps the stored URL's source into slot 0 and highlights 0; otherwise it highlights the
     * accepted source. Unless that source is already accepted, it is then offered to the host and
     * a test is scheduled.
     */
    public final void applyResources(List<ChannelResource> resources) {
        currentChannel.setResources(resources);
        if (currentResource == null) {
            // 获取缓存视频源
            String lastUrl = DownloadHelper.getPreference(context, "lastUrl:" + currentChannel.getCode(), null);
            int lastSourceIndex = indexOfUrl(lastUrl, resources);
            // Only a stored source found beyond slot 0 is swapped; for example, stored index 3
            // swaps slots 0 and 3 and leaves the others in place.
            if (lastSourceIndex > 0) {
                // 将缓存源置前
                ChannelResource first = currentChannel.getResources().get(0);
                ChannelResource cachedResource = currentChannel.getResources().get(lastSourceIndex);
                currentChannel.getResources().set(0, cachedResource);
                currentChannel.getResources().set(lastSourceIndex, first);
            }
            selectedSourceIndex = 0;
            if (lastUrl != null) {
                Log.i("mPlayer-cache", currentChannel.getCode() + " 获取到缓存地址：" + lastUrl + " index:" + lastSourceIndex);
            }
        } else {
            // If the accepted source is not in the new list, indexOfResource gives 0 and the first
            // source is highlighted.
            selectedSourceIndex = indexOfResource(currentResource, resources);
        }
        setSelectedSource(selectedSourceIndex);

        // Requires a non-empty list, since the slot at selectedSourceIndex is read directly.
        ChannelResource resource = resources.get(selectedSourceIndex);
        // When the highlighted source is already the accepted one, re-applying neither re-offers
        // it nor schedules another test.
        if (resource == currentResource) {
            return;
        }
        selectResource(resource);
        // The test is scheduled whether or not the host accepted the source.
        scheduleUrlTest(currentChannel);
    }

    /**
     * Handles key-up only while visible: left and right move the highlight with wrapping, center
     * offers the highlighted source, and other keys are left to the caller.
     */
    public boolean onSourceKey(KeyEvent event) {
        if (isHidden()) {
            return false;
        }
        Log.i("FragmentSourceKeyEvent", event.toString());
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    setSelectedSource(selectedSourceIndex - 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    setSelectedSource(selectedSourceIndex + 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    selectResource(currentChannel.getResources().get(selectedSourceIndex));
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    public final boolean selectResource(ChannelResource resource) {
        if ((context instanceof ResourceChecker) && ((ResourceChecker) context).canPlay(resource)) {
            // The key is lastUrl: plus the channel code, the same key applyResources reads, so
            // each channel remembers its own source.
            DownloadHelper.putPreference(context, "lastUrl:" + currentChannel.getCode(), resource.getUrl());
            currentResource = resource;
            return true;
        }
        return false;
    }

    /**
     * Moves the highlight one to the right, wrapping from the last source to 0, then offers it;
     * for example, with 3 sources, index 2 goes to 0.
     */
    public void playNextSource() {
        setSelectedSource(selectedSourceIndex + 1);
        selectResource(currentChannel.getResources().get(selectedSourceIndex));
    }


    /**
     * Wraps only -1 and size, since the d-pad steps by one; it then smooth-scrolls and redraws
     * every tile so the colors follow the new highlight.
     */
    public final void setSelectedSource(int index) {
        if (index == -1 && !currentChannel.getResources().isEmpty()) {
            index = currentChannel.getResources().size() - 1;
        } else if (index == currentChannel.getResources().size()) {
            index = 0;
        }
        selectedSourceIndex = index;
        sourceRecycler.smoothScrollToPosition(index);
        sourceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_source_list, container, false);
    }

    public void setChannel(ChannelItem channel) {
        // Clearing currentResource only for a different channel makes applyResources restore that
        // channel's stored URL; for the same channel, the accepted source is kept.
        if (this.currentChannel != channel) {
            this.currentChannel = channel;
            this.currentResource = null;
        }
        applyResources(channel.getResources());
    }

    public void scheduleUrlTest(ChannelItem item) {
        // Skips channels already marked true; otherwise the test runs after 3000 ms on the looper
        // of the calling thread.
        if (urlTestResults.get(item.getCode()) != null && Boolean.TRUE.equals(urlTestResults.get(item.getCode()))) {
            return;
        }
        // The code captured now is compared again inside the task, so a channel change during the
        // delay stops the test.
        String requestCode = currentChannel.getCode();
        new Handler().postDelayed(() -> runUrlTest(requestCode, item), 3000);
    }

    private void runUrlTest(String requestCode, ChannelItem item) {
        new UrlTestTask(this, requestCode, item).execute();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On show, repaints the highlight and sets the header line to the channel name followed by
        // the current program text.
        if (!hidden) {
            setSelectedSource(selectedSourceIndex);
            nowPlayUrl.setText(currentChannel.getName() + "    " + ChannelService.getCurrentProgramText(currentChannel.getEpg(), true));
        }
    }

    public static class SourceViewHolder extends RecyclerView.ViewHolder {

        public SourceViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
