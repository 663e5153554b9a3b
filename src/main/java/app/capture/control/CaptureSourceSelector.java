/*
 * Shows the known capture sources as a selectable strip and broadcasts the picked source's device
 * id as DidSelectCaptureSourceNotification. The strip is filled from CaptureSourceRegistry at
 * construction. Observers for the added and removed source broadcasts then keep it current,
 * matching items by the device id stored as item data. For the source given to setSource, it can
 * also fill a tab row with one tab per device and show a configure button for stored remote
 * cameras.
 */
package app.capture.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.media.BroadcastHelper;
import app.media.Localizer;
import remotecamera2.StoredRemoteCamera;

public class CaptureSourceSelector extends WrapContentView {
    private CaptureSource source;

    public CaptureSourceSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each added source arrives as an id only. The source object is fetched from the registry
        // and turned into an item the same way loadCaptureSources does it.
        BroadcastHelper.registerObserver(this, context, "NOTIFICATION_CAPTURESOURCE_ADDED", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> userData = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");
                String sourceId = (String)userData.get("source id");

                CaptureSource s = CaptureSourceRegistry.getInstance().findSource(sourceId);

                ConfigurationItem item = new ConfigurationItem(null);
                item.setTag(s);
                item.setData(s.getDeviceId());
                item.setSubtitle(s.getDeviceName());
                item.setTitle(s.getDeviceName());

                addItem(item);
            }
        });

        BroadcastHelper.registerObserver(this, context, "NOTIFICATION_CAPTURESOURCE_REMOVED", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> userData = (Hashtable<String, Object>)intent.getSerializableExtra("USER_DATA");
                String sourceId = (String)userData.get("source id");

                ConfigurationItem match = null;

                // Items carry the device id as data, so the removal broadcast's id finds its item;
                // an unknown id removes nothing.
                for (ConfigurationItem item: items) {
                    if (Objects.equals(item.getData(), sourceId)) {
                        match = item;
                        break;
                    }
                }

                if (match != null) {
                    removeItem(match);
                }
            }
        });

        loadCaptureSources();
    }

    /**
     * Each item is tagged with its source for featureIdOf and carries its device id as data for
     * selection and removal. Title and subtitle both show the device name.
     */
    private void loadCaptureSources() {
        List<CaptureSource> sources = CaptureSourceRegistry.getInstance().getSources();
        List<ConfigurationItem> items = new ArrayList<>();
        for (CaptureSource source: sources) {
            ConfigurationItem item = new ConfigurationItem(null);
            item.setTag(source);
            item.setData(source.getDeviceId());
            item.setSubtitle(source.getDeviceName());
            item.setTitle(source.getDeviceName());

            items.add(item);
        }

        setSelectionItems(items);
    }

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        // Returns no label; the device name is drawn into the thumbnail instead.
        return "";
    }

    @Override
    protected String featureIdOf(ConfigurationItem item) {
        // Relies on every item's tag being a CaptureSource, which both item-building paths set.
        CaptureSource source = (CaptureSource)item.getTag();
        return source.getDeviceModel();
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // Sends only the device id, with no device index, unlike the tab listener below.
        BroadcastHelper.sendBroadcastWithData(getContext(), "DidSelectCaptureSourceNotification", new Hashtable<String, Object>() {
            {
                put("CAPTURESOURCE", item.getData());
            }
        });
    }

    /**
     * Does nothing until setSource has been called. Otherwise it also marks the current source as
     * selected in the strip.
     */
    public void setConfigButton(CAToggleButton button) {
        if (source == null) return;
        setSelectedIdentifier(source.getDeviceId());

        if (source instanceof StoredRemoteCamera) {
            button.setVisibility(View.VISIBLE);
            button.tintAllStates = false;
            button.setTintColor(getResources().getColor(R.color.white));
            button.setText(Localizer.translate("Configure"));
            button.setOnClickListener(this::onConfigureClicked);
        }
        else {
            button.setVisibility(View.GONE);
        }
    }

    public void setMiddleTab(TabLayout layout) {
        if (source == null) return;
        // Sources with a single device get no tabs.
        if (source.getDeviceCount() < 2) return;

        for (int i = 0; i < source.getDeviceCount(); i++) {
            TabLayout.Tab tab = layout.newTab();

            String text = source.getOptionLabel(i);
            if (text != null) {
                text = Localizer.translate(text);
            }

            // Fallback when no option label exists. With exactly two devices, index 0 is Rear and
            // index 1 is Front. With more, tabs are numbered from one, so index 2 becomes "Camera
            // 3".
            if (text == null) {
                if (source.getDeviceCount() == 2) {
                    if (i == 0) {
                        text = Localizer.translate("Rear");
                    } else {
                        text = Localizer.translate("Front");
                    }
                } else {
                    text = String.format(Locale.US, Localizer.translate("Camera %d"), i + 1);
                }
            }

            tab.setText(text);
            tab.setTag(i);

            // Tabs are added unselected, and only the tab whose index equals getCameraId is
            // selected. The listener is attached after the loop, so this initial selection sends
            // no broadcast.
            layout.addTab(tab, false);

            if (i == source.getCameraId()) {
                tab.select();
            }
        }

        layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Broadcasts the source id together with the chosen tab's index, the int stored as
                // its tag.
                BroadcastHelper.sendBroadcastWithData(getContext(), "DidSelectCaptureSourceNotification", new Hashtable<String, Object>() {
                    {
                        put("CAPTURESOURCE", source.getDeviceId());
                        put("DEVICE", tab.getTag());
                    }
                });
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void onConfigureClicked(View view) {
        ((StoredRemoteCamera)source).editAddress();
    }

    @Override
    public Bitmap getThumbnail(ConfigurationItem item) {
        // Draws the item title as white text centred in a bitmap the size of one item. Text size
        // is 35% of item height, so a 100 px item gets 35 px text.
        Bitmap bitmap = Bitmap.createBitmap(getItemWidth(), getItemHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getItemHeight() * 0.35f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // With CENTER paint alignment, lines are drawn around their x origin, so translating to
        // half the width centres them horizontally. The vertical offset centres the laid-out
        // block.
        int x = canvas.getWidth() / 2;
        StaticLayout textLayout = new StaticLayout(item.getTitle(), textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        canvas.save();
        canvas.translate(x, (canvas.getHeight() - textLayout.getHeight()) / 2);
        textLayout.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    public void setSource(CaptureSource source) {
        this.source = source;
    }
}
