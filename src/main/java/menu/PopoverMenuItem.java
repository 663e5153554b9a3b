package menu;

/**
 * One entry of a popover menu: title, icon resource (0 for none) and the action run on a tap.
 */
public class PopoverMenuItem {

    public interface PopupItemAction {
        void run();
    }

    private final String title;
    private final int iconRes;
    private final PopupItemAction action;
    private boolean enabled = true;

    public PopoverMenuItem(String title, int iconRes, PopupItemAction action) {
        this.title = title;
        this.iconRes = iconRes;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public PopupItemAction getAction() {
        return action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
