package editmenu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvilin.remotecamera.R;

import java.util.List;

import menu.PopoverMenuItem;
import popover.Popover;

/**
 * The frame menu: a popover with two columns of menu items, the frame actions on the left and
 * the selection and clipboard actions on the right.
 */
public class FrameEditMenuView extends Popover {

    public FrameEditMenuView(Activity activity, int layoutRes, List<PopoverMenuItem> leftItems, List<PopoverMenuItem> rightItems) {
        super(activity);
        View content = LayoutInflater.from(activity).inflate(layoutRes, null);
        addItems((LinearLayout) content.findViewById(R.id.caframeeditmenu_left), leftItems);
        addItems((LinearLayout) content.findViewById(R.id.caframeeditmenu_right), rightItems);
        setContentView(content);
    }

    private void addItems(LinearLayout column, List<PopoverMenuItem> items) {
        for (PopoverMenuItem item : items) {
            column.addView(createItemView(item), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
