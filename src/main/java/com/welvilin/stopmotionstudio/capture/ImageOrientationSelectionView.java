package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;

import app.media.Localizer;

/**
 * Offers four of the eight orientations: Up, UpMirrored, DownMirrored and Down. These are the ones
 * applyOrientation transforms.
 */
public class ImageOrientationSelectionView extends WrapContentView {

  private ImageOrientable orientationTarget;

  public ImageOrientationSelectionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onItemSelected(ConfigurationItem item) {
    ImageOrientable.ImageOrientation orientation =
        (ImageOrientable.ImageOrientation) item.getData();
    // orientationTarget is set only in populateOrientations(), which must run before any
    // selection.
    orientationTarget.setOrientation(orientation);
  }

  public void populateOrientations(ImageOrientable orientable) {
    this.orientationTarget = orientable;

    ArrayList<ConfigurationItem> items = new ArrayList<>();
    ConfigurationItem i =
        new ConfigurationItem(ImageOrientable.ImageOrientation.CAImageOrientationUp);
    i.setTitle(Localizer.translate("None"));
    i.setIconRes(R.drawable.ic_none);
    items.add(i);
    ConfigurationItem i2 =
        new ConfigurationItem(ImageOrientable.ImageOrientation.CAImageOrientationUpMirrored);
    i2.setTitle(Localizer.translate("Flip Horizontal"));
    i2.setIconRes(R.drawable.ic_mirror_horizontal);
    items.add(i2);

    ConfigurationItem i3 =
        new ConfigurationItem(ImageOrientable.ImageOrientation.CAImageOrientationDownMirrored);
    i3.setTitle(Localizer.translate("Flip Vertical"));
    i3.setIconRes(R.drawable.ic_mirror_vertical);
    items.add(i3);

    ConfigurationItem i4 =
        new ConfigurationItem(ImageOrientable.ImageOrientation.CAImageOrientationDown);
    i4.setTitle(Localizer.translate("180\u02da Rotated"));
    i4.setIconRes(R.drawable.ic_rotate_left);
    items.add(i4);
    this.setSelectionItems(items);

    // A Left or Right orientation matches none of the four items.
    this.setSelectedIdentifier(orientable.getOrientation());

    this.title = Localizer.translate("Rotate");
  }
}
