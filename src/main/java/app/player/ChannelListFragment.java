/*
 * Shows a vertical channel list beside a program-guide list and keeps a highlighted index in step
 * with the host activity. The host context is cast to ChannelChecker, so the host decides whether
 * a channel may play; an accepted channel becomes currentChannel and its code is stored under the
 * lastChannel preference. On view creation with no accepted channel yet, the stored code picks the
 * starting row and that channel is offered to the host. Moving the highlight through
 * setCurrentChannel scrolls the list, then a posted step redraws the rows and rebuilds the guide
 * for the highlighted channel.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lantebex.tv.model.ChannelItem;
import cn.lantebex.tv.model.EpgInfo;

import com.bumptech.glide.Glide;

import java.util.List;

import app.channel.ChannelService;
import app.channel.DownloadHelper;
import cn.lantebex.tv.R;
import com.bumptech.glide.request.RequestOptions;

public class ChannelListFragment extends Fragment {

    /**
     * Channel last accepted by the host; it stays null until tryPlayChannel or switchChannel
     * succeeds, and while it is null, view creation restores and offers the stored channel.
     */
    public ChannelItem currentChannel;

    /**
     * Backing list for the channel adapter, read by position; the fragment itself does not add or
     * remove entries.
     */
    public final List<ChannelItem> channels;

    public RecyclerView channelRecycler;
    /**
     * Built in onViewCreated; refreshEpg calls notifyDataSetChanged on it so the highlighted row
     * is repainted.
     */
    public RecyclerView.Adapter channelAdapter;

    /**
     * Looked up again on every showEpg call; it is hidden by setting its width to zero.
     */
    public RecyclerView epgRecycler;
    public RecyclerView.Adapter epgAdapter;
    /**
     * Context of the created view, used for preferences and cast to ChannelChecker, so the host
     * must implement that interface or the cast throws ClassCastException.
     */
    public Context context;

    /**
     * Highlighted row; it can differ from the position of currentChannel while the user browses
     * with the d-pad before confirming.
     */
    public int currentIndex;
    public View rootView;


    /**
     * Keeps the given list itself rather than a copy, so later changes to that list appear on the
     * next bind.
     */
    public ChannelListFragment(List<ChannelItem> channels) {
        this.channels = channels;
    }

    /**
     * Implemented by the host context; every selection path here asks it before accepting a
     * channel.
     */
    public interface ChannelChecker {
        boolean canPlay(ChannelItem channel);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        context = view.getContext();
        channelRecycler = view.findViewById(R.id.channel_menu_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        channelRecycler.setLayoutManager(layoutManager);

        // Rows show the name, or the code when the name is null or empty, the current program
        // line, the logo, and a grey highlight on currentIndex.
        channelAdapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return channels.size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                bindChannel((ChannelViewHolder) holder, position);
            }

            @NonNull
            @Override
            public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View inflate = LayoutInflater.from(getHostContext(ChannelListFragment.this)).inflate(R.layout.television_menu_item, parent, false);
                return new ChannelViewHolder(inflate);
            }

            public void bindChannel(@NonNull ChannelViewHolder holder, int position) {
                TextView name = holder.itemView.findViewById(R.id.television_name);
                TextView epg = holder.itemView.findViewById(R.id.television_epg_title);
                ImageView logo = holder.itemView.findViewById(R.id.television_logo);

                ChannelItem channelItem = channels.get(position);
                // Null and empty names both fall back to the code, so no row is left blank.
                if (channelItem.getName() == null || "".equals(channelItem.getName())) {
                    name.setText(channelItem.getCode());
                } else {
                    name.setText(channelItem.getName());
                }
                epg.setText(ChannelService.getCurrentProgramText(channelItem.getEpg(), false));

                Glide.with(getHostContext(ChannelListFragment.this)).load(channelItem.getLogo()).apply(new RequestOptions()).into(logo);

                // The listener is set on every bind because recycled holders move between
                // positions; the captured position is the one at bind time.
                holder.itemView.setOnClickListener(view -> onItemClick(channelItem, position, view));

                // Only the row equal to currentIndex gets translucent grey; every other row is
                // reset to transparent, since a recycled holder may still carry an old highlight.
                if (position == currentIndex) {
                    holder.itemView.setBackgroundColor(Color.argb(240, 180, 180, 180));
                } else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            private void onItemClick(ChannelItem item, int position, View view) {
                // The highlight moves only when the host accepts the channel, so a refused click
                // leaves both the index and the list unchanged.
                if (trySelectChannel(ChannelListFragment.this, item, position)) {
                    focusChannel(ChannelListFragment.this, position);
                }
            }
        };

        channelRecycler.setAdapter(channelAdapter);

        // Restore runs only when no channel was accepted yet, so recreating the view after a
        // selection keeps that selection.
        if (currentChannel == null) {
            if (channels != null && !channels.isEmpty()) {
                String lastChannel = DownloadHelper.getPreference(context, "lastChannel", null);
                // A missing or unknown stored code yields 0, so the first channel is the fallback;
                // for example, a stored code absent from a 3-item list gives index 0.
                int indexOfChannel = indexOfChannel(lastChannel, channels);
                if (lastChannel != null) {
                    Log.i("mPlayer-cache", "获取到缓存节目：" + lastChannel + " index:" + indexOfChannel);
                }
                // The highlight is set before play is tried, so the row is highlighted even if the
                // host refuses the channel.
                setCurrentChannel(indexOfChannel);
                tryPlayChannel(channels.get(indexOfChannel), indexOfChannel);
            }
        }
    }

    /**
     * These static accessors let the anonymous adapters reach the fragment's state and actions.
     */
    public static Context getHostContext(ChannelListFragment fragment) {
        return fragment.context;
    }

    public static List<ChannelItem> getChannels(ChannelListFragment fragment) {
        return fragment.channels;
    }

    public static int getCurrentIndex(ChannelListFragment fragment) {
        return fragment.currentIndex;
    }

    /**
     * Returns the host's verdict; on true, the fragment has already stored the channel and index.
     */
    public static boolean trySelectChannel(ChannelListFragment fragment, ChannelItem item, int position) {
        return fragment.tryPlayChannel(item, position);
    }

    public static void focusChannel(ChannelListFragment fragment, int position) {
        fragment.setCurrentChannel(position);
    }

    /**
     * Compares each item's code with equals; no match, including a null argument, returns 0 rather
     * than -1, and callers use that as the default row.
     */
    public final int indexOfChannel(String channel, List<ChannelItem> channels) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getCode().equals(channel)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Handles only key-up events while visible: up and down move the highlight by one, center
     * offers the highlighted channel, and any other key returns false so the caller can handle it.
     */
    public boolean onChannelKey(KeyEvent event) {
        if (isHidden()) {
            return false;
        }
        Log.i("FragmentChannelKeyEvent", event.toString());
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // setCurrentChannel wraps -1 to the last row, so pressing up on row 0 of 5 moves
                // to row 4.
                setCurrentChannel(currentIndex - 1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                setCurrentChannel(currentIndex + 1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // On refusal, currentChannel and the stored preference stay unchanged while the
                // highlight remains where it is.
                tryPlayChannel(channels.get(currentIndex), currentIndex);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the guide only when some entry has state 0 according to ChannelService; that first
     * entry is scrolled into view a quarter of the fragment's height below the top.
     */
    public final void showEpg(List<EpgInfo> epgs) {
        epgRecycler = rootView.findViewById(R.id.channel_epg_recyclerview);

        // -1 means no entry with state 0 was found, which also covers a null list.
        int indexOfAvailable = -1;
        if (epgs != null) {
            for (int i = 0; i < epgs.size(); i++) {
                EpgInfo epgInfo = epgs.get(i);
                int programState = ChannelService.getProgramState(epgInfo);
                // Stops at the first entry with state 0, so only that position is used for
                // scrolling.
                if (programState == 0) {
                    indexOfAvailable = i;
                    break;
                }
            }
        }
        if (indexOfAvailable == -1) {
            // Width 0 collapses the guide column; the layout params are changed in place and the
            // method returns before any adapter is set.
            epgRecycler.getLayoutParams().width = 0;
            return;
        }

        // Read before the list is filled and used only for the scroll offset below.
        int height = rootView.getHeight();
        float density = getResources().getDisplayMetrics().density;

        // 240 dp converted to pixels; at density 2.0 the column is 480 px wide.
        epgRecycler.getLayoutParams().width = Math.round(240 * density);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        epgRecycler.setLayoutManager(linearLayoutManager);

        // A new adapter is built on each call, and it captures the epgs list passed here.
        epgAdapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return epgs.size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                bindEpg((EpgViewHolder) holder, position);
            }

            @NonNull
            @Override
            public EpgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View inflate = LayoutInflater.from(getHostContext(ChannelListFragment.this)).inflate(R.layout.television_epg_item, parent, false);
                return new EpgViewHolder(inflate);
            }

            public void bindEpg(@NonNull EpgViewHolder holder, int position) {
                TextView epgTitle = holder.itemView.findViewById(R.id.epg_title);

                EpgInfo epgInfo = epgs.get(position);
                String title = ChannelService.formatEpgTitle(epgInfo);
                epgTitle.setText(title);

                int programState = ChannelService.getProgramState(epgInfo);
                // State -1 is drawn light grey, 0 light blue and 1 white; any other value keeps
                // whatever color the recycled view had.
                switch (programState) {
                    case -1:
                        epgTitle.setTextColor(0xffcfcfcf);
                        break;
                    case 0:
                        epgTitle.setTextColor(0xff40c4ff);
                        break;
                    case 1:
                        epgTitle.setTextColor(Color.WHITE);
                        break;
                }
            }
        };
        epgRecycler.setAdapter(epgAdapter);

        // The offset is height / 4 in pixels; with a root height of 1080, the entry sits 270 px
        // below the top.
        linearLayoutManager.scrollToPositionWithOffset(indexOfAvailable, height / 4);
    }

    /**
     * Steps one channel and wraps at both ends: with 5 channels, next from 4 goes to 0, back from
     * 0 goes to 4. The index and the saved channel change only if the host accepts the channel;
     * the list highlight is not redrawn here.
     */
    public void switchChannel(boolean next) {
        if (channels != null) {
            // Wrapping here covers any out-of-range value, whereas setCurrentChannel only wraps -1
            // and size.
            int target = next ? (currentIndex + 1) : (currentIndex - 1);
            if (target < 0) {
                target = channels.size() - 1;
            } else if (target >= channels.size()) {
                target = 0;
            }
            ChannelItem channelItem = channels.get(target);
            if (((ChannelChecker) context).canPlay(channelItem)) {
                this.currentChannel = channelItem;
                this.currentIndex = target;
                // View creation reads this stored code back to choose the starting channel.
                DownloadHelper.putPreference(context, "lastChannel", channelItem.getCode());
            }
        }
    }

    /**
     * Asks the host; on acceptance, stores item and position and persists the item's code under
     * lastChannel, but it neither scrolls nor redraws the list.
     */
    public final boolean tryPlayChannel(ChannelItem item, int position) {
        if (((ChannelChecker) context).canPlay(item)) {
            this.currentChannel = item;
            this.currentIndex = position;
            DownloadHelper.putPreference(context, "lastChannel", item.getCode());
            return true;
        }
        return false;
    }

    /**
     * Wraps only the two values one step outside the list, -1 to the last index and size to 0; for
     * example, with 5 channels, 5 becomes 0. Other values are stored as given.
     */
    public final void setCurrentChannel(int index) {
        if (index == -1 && !channels.isEmpty()) {
            index = channels.size() - 1;
        } else if (index == channels.size()) {
            index = 0;
        }
        this.currentIndex = index;
        channelRecycler.scrollToPosition(index);
        // refreshEpg is posted to run later on the list's thread rather than inside this call.
        channelRecycler.post(() -> refreshEpg());
    }

    private void refreshEpg() {
        channelAdapter.notifyDataSetChanged();
        // Reads currentIndex when it runs, so after several quick moves the guide is built for the
        // latest index.
        showEpg(channels.get(currentIndex).getEpg());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channel_list, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, reapplies the current highlight so the list scrolls back to it and the
        // guide is rebuilt.
        if (!hidden) {
            setCurrentChannel(currentIndex);
        }
    }

    /**
     * Plain holders; the row views are looked up by id on each bind.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class EpgViewHolder extends RecyclerView.ViewHolder {

        public EpgViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
