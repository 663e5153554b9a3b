/*
 * Wraps a color picker in an alert dialog with OK and Cancel buttons, starting from the given
 * color and reporting the chosen color through a listener. The constructor centers the picker in a
 * full-size layout and registers one shared click handler for both buttons.
 */
package colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.chiralcode.colorpicker.ColorPicker;

public class ColorPickerDialog extends AlertDialog {

    private final ColorSelectedListener colorListener;

    public ColorPickerDialog(final Context context, final int color, final ColorSelectedListener listener) {
        super(context);
        this.colorListener = listener;

        final ViewGroup contentView = new RelativeLayout(context);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        colorPicker = new ColorPicker(context);
        colorPicker.setColor(color);
        contentView.addView(colorPicker, params);
        // buttonListener has a field initializer, which Java runs right after super(context), so
        // it is already set here.
        this.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(android.R.string.ok),
                buttonListener);
        this.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(android.R.string.cancel),
                buttonListener);
        this.setView(contentView);
    }

    public interface ColorSelectedListener {
        public void onColorSelected(final int color);
    }

    /**
     * Assigned once in the constructor; it has no initializer, so being declared later does not
     * reset it.
     */
    private ColorPicker colorPicker;

    private android.content.DialogInterface.OnClickListener buttonListener =
            new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // OK reads the picker's current color and passes it to the listener, which
                    // must not be null; Cancel only dismisses. Other button codes are ignored.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final int color = colorPicker.getColor();
                            colorListener.onColorSelected(color);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
}
