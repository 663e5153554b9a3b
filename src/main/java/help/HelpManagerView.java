/*
 * Shows a full-screen overlay that steps through an ordered list of help topics, one at a time,
 * each as a looping, muted video with a translated description. The current position is stored in
 * PreferenceStore under "HELP_MANAGER_INDEX_" plus the scope, so progress persists between runs
 * and each scope keeps its own. The caller calls shouldShow and then show: show adds this view to
 * the container, inflates the layout, binds the current topic, slides the dialog in and sizes it
 * after layout. Next advances and rebinds in place, while a tap on the background advances,
 * animates out, then empties and hides the container and calls the listener.
 */
package help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.CAVideoPlaybackView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import analytics.MatomoTracker;
import app.media.AppLogger;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.PreferenceStore;

/**
 * The constructors take extra arguments beyond the standard (Context, AttributeSet) pair, so this
 * view can only be created in code.
 */
@SuppressLint("ViewConstructor")
public class HelpManagerView extends RelativeLayout {
    /**
     * Called after a background tap, once the fade-out ends and the container has been cleared;
     * the Next button never triggers it.
     */
    public interface HelpManagerListener {
        void onFinished();
    }

    private CAVideoPlaybackView playbackView;
    protected HelpManagerListener listener;
    /**
     * show adds this view here, and finishDismiss removes every child and hides it, including any
     * children other than this one.
     */
    private final ViewGroup container;
    /**
     * Used as a suffix of the index key; for example, the default "FrameEditor" scope reads and
     * writes "HELP_MANAGER_INDEX_FrameEditor".
     */
    private final String scope;
    private final List<String> topics;

    public HelpManagerView(Context context, AttributeSet attrs, ViewGroup container) {
        super(context, attrs);
        this.container     = container;
        this.scope         = "FrameEditor";
        this.topics        = getHelpTopics();
    }

    public HelpManagerView(Context context, AttributeSet attrs, ViewGroup container,  String scope, List<String> topics) {
        super(context, attrs);
        this.container = container;
        this.scope     = scope;
        this.topics    = topics;
    }

    /**
     * Advances first, so the topic being dismissed is not shown again next time. The dialog slides
     * 3000 px down and the background fades to 0 at the same time, both over 250 ms. The overlay
     * is removed only in the background's end action.
     */
    private void animateOut() {
        this.advanceIndex();
        this.playbackView.releasePlayer();

        int t = 250;
        var dialogView = this.findViewById(R.id.cahelpmanager_dialog);
        dialogView.animate().setInterpolator(new AccelerateInterpolator())
                .translationY(3000f).setDuration((long)t).start();

        var bgView = findViewById(R.id.cahelpmanager_bg);
        bgView.animate().setDuration((long)t).alpha(0f).withEndAction(() -> this.finishDismiss()).start();
    }

    /**
     * The listener is notified only after the container is emptied and hidden.
     */
    private void finishDismiss() {
        this.container.removeAllViews();
        this.container.setVisibility(GONE);
        if ( listener != null )
        {
            listener.onFinished();
        }
    }

    public void setHelpManagerListener( HelpManagerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Each name forms the asset "help_<name>.mp4" and the text key "help_info_<name>";
     * Arrays.asList returns a fixed-size list.
     */
    public static List<String> getHelpTopics() {
        return Arrays.asList(
                "timeline",
                "onion",
                "media",
                "speed",
                "hold",
                "sound",
                "paint",
                "select",
                "themes",
                "effects",
                "greenscreen",
                "face",
                "remote",
                "timelapse",
                "rotoscoping",
                "guides",
                "keypad");
    }

    /**
     * Disabled against repeated taps; bindTopic re-enables it if another topic follows. The index
     * is advanced first because bindTopic reads it; the overlay stays, unlike animateOut.
     */
    private void onNextClicked(CAImageButton sender, View view) {
        sender.setEnabled(false);
        this.advanceIndex();
        this.playbackView.releasePlayer();

        this.bindTopic();
        this.animateIn();
    }

    /**
     * Requires the stored index to be below topics.size(), or topics.get throws. For example, with
     * 17 topics and index 16, 17 > 17 is false, so Next is disabled and hidden. No code path makes
     * Next visible again.
     */
    private void bindTopic() {
        var index = PreferenceStore.getInstance().readInt("HELP_MANAGER_INDEX_" + this.scope, 0);

        var nextButton = (CAImageButton) this.findViewById(R.id.cahelpmanager_nextbutton);
        var enableNext = (this.topics.size() > (index + 1));
        nextButton.setEnabled(enableNext);
        if (!enableNext) {
            nextButton.setVisibility(View.INVISIBLE);
        }

        // A new player is set up on every bind; the caller releases the previous one first.
        this.playbackView = this.findViewById(R.id.cahelpmanager_playbackview);
        this.playbackView.initPlayerView();
        this.playbackView.setLooping(true);
        this.playbackView.setMuted(true);

        var topic = this.topics.get(index);
        var description = (TextView)this.findViewById(R.id.cahelpmanager_description);
        // For the topic "onion" this gives the key "help_info_onion" and the file
        // "help_onion.mp4".
        var descKey = String.format("help_info_%s", topic);
        var descValue = Localizer.translate(descKey);
        description.setText(descValue);

        var name = String.format("help_%s", topic);
        var fileName = String.format(Locale.US, "%s.mp4", name);

        File resourcePath = MediaFileManager.getInstance().findAssetFile(fileName);
        // If the asset is missing, the description is still shown but no video is loaded, and the
        // error is logged.
        if (null != resourcePath) {
            this.playbackView.loadVideo(resourcePath.getPath());
        } else {
            var matomo = MatomoTracker.getInstance();
            matomo.logError("CAStoreView",new Exception(String.format(Locale.US, "File not found %s", fileName)));
        }
    }

    /**
     * The dialog first jumps 3000 px below and then decelerates back to 0 over 250 ms, while the
     * background fades to 0.25 alpha.
     */
    private void animateIn() {
        var dialogView = this.findViewById(R.id.cahelpmanager_dialog);
        dialogView.setTranslationY(3000f);
        long delay = this.playbackView == null ? 1000 : 0;
        dialogView.animate().setInterpolator(new DecelerateInterpolator()).setStartDelay(delay)
                .translationY(0f).setDuration(250).start();
        dialogView = findViewById(R.id.cahelpmanager_bg);
        dialogView.animate().setDuration(250).alpha(0.25f).start();
    }

    /**
     * Reads the index, adds one and writes it back. It also stamps the current time in
     * milliseconds as a float, which shouldShow reads back as a long.
     */
    private void advanceIndex() {
        var index = 1 + PreferenceStore.getInstance().readInt("HELP_MANAGER_INDEX_" + this.scope, 0);
        PreferenceStore.getInstance().writeInt("HELP_MANAGER_INDEX_" + this.scope, index);
        PreferenceStore.getInstance().writeFloat("HELP_MANAGER_LAST_SHOWN_DATE", new Date().getTime());
    }

    /**
     * positionDialog is posted so that it runs after layout, when the root has a measured width
     * and height; before that, both are 0.
     */
    private void inflateLayout() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.cahelpmanager, this);

        ((Button)this.findViewById(R.id.cahelpmanager_bg)).setOnClickListener((v)
                -> this.onBackgroundClicked(v));
        var nextbutton = (CAImageButton)this.findViewById(R.id.cahelpmanager_nextbutton);
        nextbutton.setOnClickListener((v)
                -> this.onNextClicked(nextbutton, v));
        this.bindTopic();
        this.animateIn();

        this.findViewById(R.id.cahelpmanager_root).post(
                () -> this.positionDialog());
    }

    /**
     * Only the index goes back to 0; the last-shown time is kept, so shouldShow still applies its
     * waiting period.
     */
    public void reset() {
        PreferenceStore.getInstance().writeInt("HELP_MANAGER_INDEX_" + this.scope, 0 );
    }

    /**
     * For a 1000x600 root with a 60 px label: proposed height is 600*0.9*2 = 1080, width is
     * min(1080, 800) = 800, and height is 800*370/800 + 60 = 430, which is under the 540 cap. For
     * 2000x500: width is min(900, 1600) = 900 and height is 416.25 + 60 = 476.25, which is over
     * 450, so height becomes 450 and width becomes (450-60)*800/370 ≈ 843.
     */
    private void positionDialog() {
        var root = findViewById(R.id.cahelpmanager_root);
        var rWidth = root.getWidth();
        var rHeight = root.getHeight();
        var tView = findViewById(R.id.cahelpmanager_viewLabel);
        var proposedHeight = rHeight * 0.9 * 2.0;
        var proposedWidth = Math.min(proposedHeight, rWidth * 0.8);
        var dialogHeight = (proposedWidth * (370.0 / 800.0)) + tView.getHeight();
        if (dialogHeight > root.getHeight() * 0.9) {
            dialogHeight = root.getHeight() * 0.9;
            // 2.1621621621621623 is 800/370, the inverse of the ratio above, so the video area
            // keeps its proportions.
            proposedWidth = (dialogHeight - tView.getHeight()) * 2.1621621621621623;
        }

        CardView dialogView = findViewById(R.id.cahelpmanager_dialog);
        dialogView.getLayoutParams().width = (int)proposedWidth;
        dialogView.getLayoutParams().height = (int)dialogHeight;

        root.requestLayout();
    }

    private void onBackgroundClicked(View sender) {
        // Disabling the background stops a second tap from advancing the index again during the
        // fade.
        sender.setEnabled(false);
        this.animateOut();
    }
    
    /**
     * Because this view is added to the container, calling show again while it still has a parent
     * would make addView throw.
     */
    public void show() {
        this.container.addView(this);
        this.container.setVisibility(VISIBLE);
        this.inflateLayout();
    }

    /**
     * The checks run in order: all topics already seen, help disabled (enabled by default), then
     * the time gate.
     */
    public boolean shouldShow() {
        var index = PreferenceStore.getInstance().readInt("HELP_MANAGER_INDEX_" + this.scope, 0);
        if ( index >= this.topics.size() ) {
            return false;
        }
        if ( !PreferenceStore.getInstance().readBooleanOr("isHelpManagerEnabled", true)) {
            return false;
        }

        var lastDate = (long) PreferenceStore.getInstance().readFloat("HELP_MANAGER_LAST_SHOWN_DATE", 0.0f);
        // On the first check, the stamp is set 15 minutes ahead and false is returned. Together
        // with the 20-minute gate, the first topic appears about 35 minutes later: at T+30 the
        // difference is 15, and at T+35 it is 20.
        if ( lastDate == 0 ) {
            AppLogger.logError("First time start.");
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add( Calendar.MINUTE, 15);
            var lastShownTime = c.getTime().getTime();
            PreferenceStore.getInstance().writeFloat("HELP_MANAGER_LAST_SHOWN_DATE", lastShownTime);
            return false;
        }

        var newDate = new Date();
        var oldDate  = new Date(lastDate);

        // toMinutes truncates, and a stamp still in the future gives a negative difference, which
        // also fails the check below.
        var deltaMinutes = TimeUnit.MILLISECONDS.toMinutes(newDate.getTime() - oldDate.getTime());
        if ( deltaMinutes < 20 )
        {
            AppLogger.logErrorf("No the time yet. [%d]", deltaMinutes);
            return false;
        }

        return true;
    }
}
