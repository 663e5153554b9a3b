/*
 * Shows the project's frames as a horizontal thumbnail carousel that both follows and moves the
 * playhead and holds a range selection. When scrolling settles on an index, onCarouselIndexChanged
 * and showPlayhead write that frame into the frame list as playhead and broadcast
 * NotificationDidMovePlayhead. A tap on the playhead frame broadcasts NotificationDidSelectFrame
 * with the range at once. A tap on any other frame parks that broadcast in pendingAction until the
 * scroll to the frame lands. The range runs from selectionAnchor to the playhead index and is
 * marked only on attached items. Insert and remove callbacks patch the adapter for runs of
 * adjacent indexes and otherwise reload. FrameAdapter binds thumbnails from FrameImageProducer and
 * routes every item's touches through one gesture detector.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselLayoutManager;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import app.media.AppLogger;
import app.media.BroadcastHelper;
import app.media.DeviceInfo;
import app.media.FrameRange;
import app.media.Size2;

import stopmotion.project.Frame;
import stopmotion.project.FrameList;
import stopmotion.project.Project;

import popover.Popover;
import recycler.ClickableAdapter;
import recycler.ItemClickListener;
import recycler.ItemSpacingDecoration;

/**
 * Horizontal carousel showing the thumbnails of the animation frames.
 */
public class CAFrameByFrameView extends FrameLayout {
    /**
     * Null until setProject. refresh and getItemCount check for null, but the selection and
     * playhead methods assume it is set.
     */
    private FrameList frames;

    /**
     * Produces the thumbnail images of the frames
     */
    private FrameImageProducer frameImageProducer;
    /**
     * Horizontal RecyclerView whose selected item position selectPlayheadFrame reads as the
     * playhead index.
     */
    private final CACaruselView carousel;
    private final FrameAdapter adapter;
    /**
     * Shows the one-based playhead position over the frame count, as written by showPlayhead.
     */
    private final TextView playheadText;
    /**
     * The one deferred tap broadcast, and a newer tap replaces it. It runs and is cleared by the
     * first onScrolled callback or by scrollToIndex, whichever comes first.
     */
    private Runnable pendingAction;

    public CAFrameByFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as the root puts the layout's views inside it, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.caframebyframeview, this);

        playheadText = findViewById(R.id.frame_by_frame_view_textPlayhead);

        this.carousel = findViewById(R.id.framebyframelistview);
        ItemSpacingDecoration spacingDecoration = new ItemSpacingDecoration(0, 0);

        // Horizontal and not reversed, so adapter position 0 is the first frame.
        CACaruselLayoutManager lm = new CACaruselLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        carousel.setLayoutManager(lm);
        carousel.addItemDecoration(spacingDecoration);
        carousel.setContinousUpdate(true);

        adapter = new FrameAdapter(getContext());
        carousel.setAdapter(adapter);
        // The shared gesture detector calls this listener with the touched item's adapter
        // position. That position can be -1 when the holder is not bound, and the range check
        // below drops such taps.
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppLogger.logError("Click on item " + position);

                // Sanity check.
                if (position < 0 || position >= frames.getFrameCount()) return;

                // Notify that we click the current frame
                final Frame frame = frames.getFrame(position);

                // Get the position of the playhead to move the popover anchor
                Rect ph = Popover.getViewRect(findViewById(R.id.frame_by_frame_view_playhead));
                // The popover anchor is the playhead marker's rectangle cut to its top 10 pixels,
                // so the popover points at the playhead rather than at the tapped item.
                final Rect viewRect = new Rect(ph.left, ph.top, ph.right, ph.top + 10);

                // Get the current selection.
                FrameRange selection = getSelection();
                // A tap inside the current range keeps it, and a tap outside drops the anchor and
                // selects just that frame. With a range at location 3, length 4 (frames 3 to 6), a
                // tap on 5 keeps it and a tap on 8 yields location 8, length 1.
                if (selection == null || ! selection.contains(position)) {
                    // We have a selection but the selected frame
                    // is not in the selected range.
                    // Change the selection.
                    clearSelection();
                    selection = new FrameRange(position, 1);
                }

                // Create a copy of the frame range.
                final FrameRange frange = new FrameRange(selection.getLocation(), selection.getLength());

                // The frame, anchor rectangle and range are captured now because the broadcast may
                // only run after the scroll, when the playhead and selection have moved.
                pendingAction = () -> { notifyFrameSelected(frame, viewRect, frange); };
                // A tap on the playhead frame needs no scroll, so the broadcast goes out at once
                // and nothing is left pending.
                if (position == frames.getPlayheadIndex()) {
                    pendingAction.run();
                    pendingAction = null;
                }
                else {
                    // The scroll is posted, and the pending broadcast then runs from onScrolled or
                    // from scrollToIndex.
                    scrollToFrame(frame, true);
                }

            }

            @Override
            public void onItemDoubleTap(View view, int position) {
                AppLogger.logError("Double Tap.");
                // Double taps are broadcast without a payload, so receivers get no frame or
                // position.
                BroadcastHelper.sendBroadcast(
                        getContext(),
                        "NotificationFrameByFrameViewDoubleTapped");
            }

            private void notifyFrameSelected(final Frame frame, final Rect viewRect, final FrameRange frange) {
                // Receivers read FRAME, VIEWRECT and SELECTION from this payload.
                BroadcastHelper.sendBroadcastWithData(
                        getContext(),
                        "NotificationDidSelectFrame",
                        new Hashtable<String,Object>() {{
                            put("FRAME", frame);
                            put("VIEWRECT", viewRect);
                            put("SELECTION", frange);
                        }});
            };
        });

        carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    CACaruselView caruselView = (CACaruselView) recyclerView;
                    caruselView.setOffset(caruselView.getSelectedItemPosition(), true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The stored tap action runs on the first scroll callback, before the scroll
                // finishes. It is then cleared so it fires only once.
                if (pendingAction != null) {
                    pendingAction.run();
                }
                pendingAction = null;
            }
        });
        // Every index change the carousel reports passes through onCarouselIndexChanged, which
        // moves the playhead.
        carousel.setCaruselViewListener(selectedIndex -> onCarouselIndexChanged(selectedIndex));

        // Refresh on the next pass of the UI loop.
        // Posted so the first refresh runs after the view is attached and laid out.
        post(() -> refresh());
    }

    /**
     * Store the last active frame index
     */
    int lastPlayhead = -1;
    /**
     * -1 means no range; otherwise it is the adapter index where the range starts, and the other
     * end is the playhead index. selectFrame sets it; resetSelection, clearSelection and taps
     * outside the range clear it.
     */
    int selectionAnchor = -1;

    /**
     * lastPlayhead filters repeated reports of the same index, so only a real change moves the
     * playhead. That path broadcasts NotificationDidMovePlayhead itself and again inside
     * showPlayhead. While an anchor is set, the range highlight is redrawn on every report,
     * because the playhead end of the range moves with the index.
     */
    private void onCarouselIndexChanged(int selectedIndex) {
        AppLogger.logErrorf("Index:%d", selectedIndex);

        // Get the index of the current visible item
        final int index = selectedIndex;
        // Indexes outside 0 to count - 1 leave the playhead unchanged.
        if (index != lastPlayhead && index >= 0 && index < frames.getFrameCount()) {
            lastPlayhead = index;

            // Read the frame at the current selected index
            final Frame frame = frames.getFrame(index);
            if (frame != null) {
                frames.setPlayhead(frame);

                // Notify to the playhead to move
                BroadcastHelper.sendBroadcastWithData(
                        getContext(),
                        "NotificationDidMovePlayhead",
                        new Hashtable<String,Object>() {{
                            put("FRAME", frame);
                        }});

                // Show the playhead
                showPlayhead(index);
            }
        }

        if (selectionAnchor != -1) {
            AppLogger.logError("OnItemSelectedListener");
            updateSelectionHighlight();
        }
    }

    /**
     * Runs posted from scrollToFrame. The carousel is aligned to the index, and the playhead is
     * set from that same index rather than from the carousel's reported selection.
     */
    private void scrollToIndex(int index) {
        carousel.alignToOffset(index);
        showPlayhead(index);
        // The range highlight follows the playhead, as it does on a finger scroll.
        updateSelectionHighlight();
        // The jump sends no scroll event when the visible items stay the same, so a tapped frame's
        // action runs here once its playhead is set.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * scrollToFrame only posts the alignment, so the showPlayhead call here uses the carousel's
     * selected position from before it. The posted scrollToIndex then sets the playhead to the
     * model's playhead frame again.
     */
    private void selectPlayheadFrame() {
        Frame current = frames.getPlayhead();
        scrollToFrame(current, false);
        showPlayhead(carousel.getSelectedItemPosition());
    }

    /**
     * Before setProject, frames is null and only invalidate runs. Otherwise every item is rebound,
     * and the playhead frame is brought into view from the carousel's queue after this call
     * returns.
     */
    private void refresh() {
        if (frames != null) {
            adapter.notifyDataSetChanged();
            carousel.post(() -> selectPlayheadFrame());
        }
        invalidate();
    }

    /**
     * Out-of-range indexes are logged and ignored. The label is one-based: index 0 of 12 frames
     * shows "1/12". The frame then becomes the playhead in the model, and its move is broadcast.
     */
    private void showPlayhead(int atIndex) {
        int frameIndex = atIndex;
        if (frameIndex >= frames.getFrameCount()
                || frameIndex < 0) {
            AppLogger.logErrorf("WARNING: Frame number is out of bounds. [%d]", frameIndex);
            return;
        }

        // Update the text at the view in the bottom area
        String playheadLabel = String.format(Locale.US, "%d/%d", frameIndex + 1, frames.getFrameCount());
        playheadText.setText(playheadLabel);

        // Update the model to reflect the current selectd
        final Frame selectedFrame = frames.getFrame(frameIndex);
        frames.setPlayhead(selectedFrame);
        if (selectedFrame == null) {
            AppLogger.logError("No frame here!!!");
            return;
        }

        // Send a broadcast to reflect the new playhead position.
        BroadcastHelper.sendBroadcastWithData(
            getContext(),
            "NotificationDidMovePlayhead",
            new Hashtable<String,Object>() {{
                put("FRAME", selectedFrame);
            }});
    }

    /**
     * Update the selection markers of the visible items
     * without reloading the whole data set.
     */
    private void updateSelectionHighlight() {
        // Only attached children are updated; items bound later have their marker hidden by
        // onBindViewHolder until this runs again. With anchor 2 and playhead 5, positions 2 to 5
        // are marked. With anchor 7 and playhead 4, the second condition marks positions 4 to 7.
        int from = selectionAnchor;
        int to = frames.getPlayheadIndex();

        for (int i=0; i < carousel.getChildCount(); i++)
        {
            View view = carousel.getChildAt(i);
            int pos = carousel.getChildAdapterPosition(view);

            if ((selectionAnchor != -1 && pos >= from && pos <= to)
                    || (pos <= from && pos >= to)) {
                View selectIcon = view.findViewById(R.id.thumbselect);
                selectIcon.setVisibility(VISIBLE);
            }
            else {
                View selectIcon = view.findViewById(R.id.thumbselect);
                selectIcon.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * The range comes out in order whichever side of the anchor the playhead is on. Playhead 4
     * with no anchor gives location 4, length 1. Anchor 7 with playhead 4 gives location 4, length
     * 7 + 1 - 4 = 4. Anchor 2 with playhead 5 gives location 2, length 4. It returns null when the
     * frame list has no playhead.
     */
    public FrameRange getSelection() {
        int from = selectionAnchor;
        int to = frames.getPlayheadIndex();

        if (to < 0) {
            AppLogger.logError("Something went wrong we do not have a playhead!");
            return null;
        }

        if (from == -1) {
            return new FrameRange(to, 1);
        }
        else if (from > to) {
            return new FrameRange(to, from + 1 - to);
        }
        else {
            return new FrameRange(from, to + 1 - from);
        }
    }

    /**
     * Drops the anchor, so getSelection shrinks to the playhead frame alone; clearSelection does
     * the same.
     */
    public void resetSelection() {
        this.selectionAnchor = -1;
        updateSelectionHighlight();
    }

    public void clearSelection() {
        this.selectionAnchor = -1;
        updateSelectionHighlight();
    }

    /**
     * Anchors a range at the frame's index without moving the playhead. A frame not in the list
     * gives -1, which removes any range.
     */
    public void selectFrame(Frame frame) {
        selectionAnchor = frames.indexOf(frame);
        updateSelectionHighlight();
    }

    /**
     * Both lists pair up by position and must have equal, nonzero sizes. The indexes count as one
     * run when last minus first equals size minus one. For 4, 5, 6 that gives 6 - 4 = 2 = 3 - 1,
     * so three items are inserted at 4; for 4, 6 it gives 2 against 1, so everything reloads. The
     * frames parameter shadows the field, so the scroll goes to the last frame of the inserted
     * list.
     */
    public void onFramesInserted(List<Frame> frames, List<Integer> frameIndexes) {
        if (frames.size()  != frameIndexes.size()) {
            AppLogger.logError("Something went wrong. Frames indexes are not equal.");
            return;
        }

        if (frames.size() == 0) {
            AppLogger.logError("Something went wrong. No frames.");
            return;
        }

        // Contiguous indexes only update the affected items.
        int frameIndex = frameIndexes.get(0);
        int frameIndexEnd = frameIndexes.get(frameIndexes.size()-1);

        if ((frameIndexEnd - frameIndex) == (frameIndexes.size() - 1))
        {
            adapter.notifyItemRangeInserted(frameIndex, frameIndexes.size());
            // The items that become or stop being the first or the last get their end space anew.
            carousel.invalidateItemDecorations();
            scrollToFrame(frames.get(frames.size()-1), false);
        }
        else {
            reloadAll();
        }
    }

    /**
     * Swaps in the project's frame list and a new thumbnail producer without rebinding. The
     * constructor's posted refresh picks them up if it has not run yet; otherwise reloadAll is
     * needed.
     */
    public void setProject(Project as) {
        frameImageProducer = new FrameImageProducer(as);
        frames = as.getFrameList();
    }

    /**
     * Uses the same run test as onFramesInserted. After a run is removed, the carousel returns to
     * the model's current playhead frame.
     */
    public void onFramesRemoved(List<Integer> frameIndexes) {
        if (frameIndexes.size() == 0) {
            AppLogger.logError("Something went wrong. No frames.");
            return;
        }

        // Contiguous indexes only update the affected items.
        int frameIndex = frameIndexes.get(0);
        int frameIndexEnd = frameIndexes.get(frameIndexes.size()-1);

        if ((frameIndexEnd - frameIndex) == (frameIndexes.size() - 1))
        {
            adapter.notifyItemRangeRemoved(frameIndex, frameIndexes.size());
            carousel.invalidateItemDecorations();
            scrollToFrame(this.frames.getPlayhead(), false);
        }
        else {
            reloadAll();
        }
    }

    /**
     * Does nothing before setProject or when the frame is not in the list; otherwise the alignment
     * is posted to the carousel's queue.
     */
    public void scrollToFrame(final Frame frame, boolean selectAtFinishedScroll) {
        if (frames == null) return;

        final int index = frames.indexOf(frame);
        if (index == -1) return;

        carousel.post(() -> scrollToIndex(index));
    }

    /**
     * Rebinds only that frame's item, so its thumbnail and badges are produced again. Frames not
     * in the list are ignored.
     */
    public void onFrameChanged(Frame frame) {
        int index = frames.indexOf(frame);
        if (index != -1) {
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Up to 10 frames are rebound one by one, and 11 or more reload the whole list.
     */
    public void onFramesChanged(List<Frame> frames) {
        if (frames.size() > 10) {
            // Many changes: reload everything instead of single items.
            reloadAll();
            return;
        }

        for (Frame frame: frames) {
            onFrameChanged(frame);
        }
    }

    /**
     * Thumbnails are square, 90 dp on each side, converted to pixels for the device.
     */
    public int getThumbHeight() {
        return DeviceInfo.dpToPx(90);
    }

    public int getThumbWitdth() {
        return DeviceInfo.dpToPx(90);
    }

    /**
     * A full reload is a refresh: every item is rebound and the playhead frame is brought back
     * into view.
     */
    public void reloadAll() {
        this.refresh();
    }

    /**
     * The object containing all the touch state data
     */
    private class TouchGestureDetector extends GestureDetector {
        /**
         * One detector serves all items. Before each event, the touched item's view and adapter
         * position are stored here, because the gesture callbacks only receive the MotionEvent.
         */
        View touchedView;
        int touchedPosition;

        TouchGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
        }

        public boolean handleTouch(MotionEvent event, View view, int position) {
            touchedView = view;
            touchedPosition = position;
            return super.onTouchEvent(event);
        }
    }

    /**
     * The item count follows the frame list and is 0 before setProject.
     */
    public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> implements ClickableAdapter {
        private final TouchGestureDetector touchDetector;
        private ItemClickListener itemClickListener;
        private final LayoutInflater inflater;

        /**
         * Each holder forwards its touches to the shared detector along with its current adapter
         * position.
         */
        public class FrameViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
            ImageView thumbImage;
            TextView holdLabel;
            ImageView holdImage;
            View audioIcon;
            View selectIcon;

            FrameViewHolder(View itemView)
            {
                super(itemView);
                thumbImage = itemView.findViewById(R.id.thumbimage);
                holdLabel = itemView.findViewById(R.id.frameitem_thumbHold);
                holdImage = itemView.findViewById(R.id.frameitem_thumbHold_image);
                audioIcon = itemView.findViewById(R.id.thumbAudio);
                selectIcon = itemView.findViewById(R.id.thumbselect);
                itemView.setOnTouchListener(this);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchDetector.handleTouch(event, v, getAdapterPosition());
            }
        }

        public FrameAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // The detector is built with the outer view's context.
            touchDetector = new TouchGestureDetector(getContext(), new FrameGestureListener());
        }

        /**
         * Each bind sets every badge, so a recycled holder shows nothing left over from the frame
         * it held before.
         */
        @Override
        public void onBindViewHolder(FrameAdapter.FrameViewHolder holder, int position) {
            // This method requests an image at the given position in the animation.
            if (position >= frames.getFrameCount()) {
                // Sanity check. Should never happen.
                return;
            }

            Frame frame = frames.getFrame(position);
            // Placeholder frames show an empty holder.
            if (frame.getType() != Frame.FrameType.FrameTypePlaceholder)
            {
                // Produce image for this frame.
                Size2 thumbSize = new Size2(holder.thumbImage.getWidth(), holder.thumbImage.getHeight());
                if (frameImageProducer != null) {
                    Bitmap thumbImage = frameImageProducer.produce(
                            frame,
                            FrameImageProducer.ImageProducerType.ImageProducerTypeThumb,
                            thumbSize);
                    holder.thumbImage.setImageBitmap(thumbImage);
                }
                // The hold badge depends on duration: 1 shows none, 2 to 99 show the number (such
                // as "5"), and above 99 an icon replaces the number.
                if (frame.getDuration() > 1) {
                    if (frame.getDuration() > 99)
                    {
                        holder.holdImage.setVisibility(VISIBLE);
                        holder.holdLabel.setVisibility(INVISIBLE);
                    }
                    else {
                        holder.holdLabel.setText(String.format(Locale.US, "%d", frame.getDuration()));
                        holder.holdLabel.setVisibility(VISIBLE);
                        holder.holdImage.setVisibility(INVISIBLE);
                    }
                }
                else {
                    holder.holdImage.setVisibility(INVISIBLE);
                    holder.holdLabel.setVisibility(INVISIBLE);
                }

                holder.audioIcon.setVisibility(frame.getAudio() != null ? VISIBLE : INVISIBLE);
                // The range marker starts hidden, and updateSelectionHighlight sets it for
                // attached items.
                holder.selectIcon.setVisibility(INVISIBLE);
            }
            else {
                // Placeholder frames clear the image and hide every badge.
                holder.thumbImage.setImageBitmap(null);
                holder.holdImage.setVisibility(INVISIBLE);
                holder.holdLabel.setVisibility(INVISIBLE);
                holder.audioIcon.setVisibility(INVISIBLE);
                holder.selectIcon.setVisibility(INVISIBLE);
            }
        }

        // inflates the row layout from xml when needed
        @Override
        public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.caframeitemview, parent, false);
            return new FrameViewHolder(view);
        }

        // total number of rows
        @Override
        public int getItemCount() {
            if (frames != null)
                return frames.getFrameCount();
            else {
                return 0;
            }
        }

        // allows clicks events to be caught
        @Override
        public void setOnItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        private final class FrameGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                // don't return false here or else none of the other
                // gestures will work
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                AppLogger.logError("Double Tap on Frame.");

                if (itemClickListener != null) {
                    itemClickListener.onItemDoubleTap(touchDetector.touchedView, touchDetector.touchedPosition);
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                AppLogger.logError("Single Tap on Frame.");

                if (itemClickListener != null) {
                    // GestureDetector confirms a single tap only after the double-tap timeout
                    // passes without a second tap, so a double tap never also counts as a click.
                    itemClickListener.onItemClick(touchDetector.touchedView, touchDetector.touchedPosition);
                }
                return super.onSingleTapConfirmed(e);
            }
        }
    }
}
