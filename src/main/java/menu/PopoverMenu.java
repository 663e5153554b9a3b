/*
 * Builds a popover menu in which each item becomes a full-width row of fixed height in a vertical
 * list inside a ScrollView. The requested popover size is worked out from the item count.
 */
package menu;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import popover.Popover;

/**
 * Popover holding a vertical list of menu items, one 48 dp row each.
 */
public class PopoverMenu extends Popover {

    private final List<PopoverMenuItem> items;

    public PopoverMenu(Context context, List<PopoverMenuItem> items) {
        super(context);
        this.items = items;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(4), 0, dp(4));
        for (PopoverMenuItem item : items) {
            list.addView(createItemView(item), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        setContentView(scroll);
        // The height is one dp(48) row per item plus dp(8) for the dp(4) padding at top and
        // bottom; three items ask for 3 × dp(48) + dp(8). A longer list scrolls if the popover
        // ends up smaller.
        setContentSizeForViewInPopover(new Point(dp(240), items.size() * dp(48) + dp(8)));
    }

    public List<PopoverMenuItem> getItems() {
        return items;
    }
}
