/*
 * Builds a list of the camera modes a CaptureSource offers and reacts to a pick by storing the
 * mode and telling an optional listener. Each item gets a localized title from a fixed table and a
 * subtitle taken from the source's own mode map. populateModes must run before a pick can happen,
 * since it builds the items that onItemSelected reads back.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.Localizer;
import app.media.PreferenceStore;

public class CameraModeSelectionView extends WrapContentView {

  public interface CameraModeListener {
    void onCameraModeSelected(CaptureSource.CameraMode mode);
  }

  /**
   * Optional receiver of picks. While it is null, a pick is only saved to preferences.
   */
  private CameraModeSelectionView.CameraModeListener cameraModeListener;

  public CameraModeSelectionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onItemSelected(ConfigurationItem item) {
    // The item data is the enum value set in populateModes, so the cast matches the items this
    // view builds. Only the ordinal is stored, so reordering the enum constants changes which mode
    // a stored number means.
    CaptureSource.CameraMode mode = (CaptureSource.CameraMode) item.getData();
    PreferenceStore.getInstance().writeInt("CameraMode", mode.ordinal());
    if (cameraModeListener != null) {
      cameraModeListener.onCameraModeSelected(mode);
    }
  }

  public void populateModes(CaptureSource cameraController) {

    // Localized titles for the four known modes. A mode that the source reports but that is
    // missing here gets a null title.
    Map<CaptureSource.CameraMode, String> modeToNamesMap = new HashMap<>();
    modeToNamesMap.put(
        CaptureSource.CameraMode.AutoContinuous, Localizer.lookup("Automatic Continuous"));
    modeToNamesMap.put(CaptureSource.CameraMode.AutoLocked, Localizer.lookup("Automatic Locked"));
    modeToNamesMap.put(CaptureSource.CameraMode.Program, Localizer.lookup("Exposure Lock"));
    modeToNamesMap.put(
        CaptureSource.CameraMode.Manual, Localizer.lookup("Manual Exposure and Focus"));

    // Only the keys of this map become items, and its values serve as subtitles.
    Map<CaptureSource.CameraMode, String> modeMap =
            cameraController.getAvailableCameraModes();

    List<CaptureSource.CameraMode> cameraModes = new ArrayList<>(modeMap.keySet());
    // Sorts by enum declaration order, so the items keep a stable order whatever order the map
    // iterates in.
    Collections.sort(cameraModes);

    ArrayList<ConfigurationItem> items = new ArrayList<>();
    for (CaptureSource.CameraMode mode : cameraModes) {
      ConfigurationItem i = new ConfigurationItem(mode);
      i.setTitle(modeToNamesMap.get(mode));
      i.setSubtitle(modeMap.get(mode));
      items.add(i);
    }

    this.setSelectionItems(items);

    // Select the current mode.
    this.setSelectedIdentifier(cameraController.getCameraMode());

    // The view's title copies the selected item's title, so this relies on the current mode being
    // one of the listed items.
    this.title = this.getSelectedItem().getTitle();
  }

  public void setCameraModeSelectionViewListener(
      CameraModeSelectionView.CameraModeListener listener) {
    this.cameraModeListener = listener;
  }
}
