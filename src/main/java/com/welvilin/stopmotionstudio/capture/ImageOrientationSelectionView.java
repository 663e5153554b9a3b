/*
 * Offers four image orientations as items with icons: unchanged, horizontal flip, vertical flip
 * and 180 degree turn. A pick is forwarded to an ImageOrientable target. populateOrientations must
 * run first, because it stores the target that onItemSelected writes to.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;

import app.media.Localizer;

public class ImageOrientationSelectionView extends WrapContentView {

  /**
   * Set by populateOrientations and null until then.
   */
  private ImageOrientable orientationTarget;

  public ImageOrientationSelectionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onItemSelected(ConfigurationItem item) {
    // The data is one of the four enum values added in populateOrientations.
    ImageOrientable.ImageOrientation orientation =
        (ImageOrientable.ImageOrientation) item.getData();
    orientationTarget.setOrientation(orientation);
  }

  public void populateOrientations(ImageOrientable orientable) {
    this.orientationTarget = orientable;

    ArrayList<ConfigurationItem> items = new ArrayList<>();
    // Only four of the eight orientations are offered; the left and right values are never
    // produced here.
    ConfigurationItem upItem =
        new ConfigurationItem(ImageOrientable.ImageOrientation.CAImageOrientationUp);
    upItem.setTitle(Localizer.translate("None"));
    upItem.setIconRes(R.drawable.ic_none);
    items.add(upItem);
    ConfigurationItem upMirroredItem =
        new ConfigurationItem(ImageOrientable.ImageOrientation.CAImageOrientationUpMirrored);
    upMirroredItem.setTitle(Localizer.translate("Flip Horizontal"));
    upMirroredItem.setIconRes(R.drawable.ic_mirror_horizontal);
    items.add(upMirroredItem);

    ConfigurationItem downMirroredItem =
        new ConfigurationItem(ImageOrientable.ImageOrientation.CAImageOrientationDownMirrored);
    downMirroredItem.setTitle(Localizer.translate("Flip Vertical"));
    downMirroredItem.setIconRes(R.drawable.ic_mirror_vertical);
    items.add(downMirroredItem);

    ConfigurationItem downItem =
        new ConfigurationItem(ImageOrientable.ImageOrientation.CAImageOrientationDown);
    downItem.setTitle(Localizer.translate("180\u02da Rotated"));
    downItem.setIconRes(R.drawable.ic_rotate_left);
    items.add(downItem);
    this.setSelectionItems(items);

    // Marks the item whose data equals the target's current orientation.
    this.setSelectedIdentifier(orientable.getOrientation());

    // Unlike the camera mode view, the title is a fixed label rather than the selected item's
    // name.
    this.title = Localizer.translate("Rotate");
  }
}
