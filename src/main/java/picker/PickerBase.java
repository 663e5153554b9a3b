package picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import widget.BaseChooserView;

/**
 * Chooser holding a stack of screens: pushView shows a screen over the previous one, popView goes
 * back. The back key pops the top screen; on the first screen it calls release(), which
 * subclasses use to report a cancel. dismiss() never calls release().
 */
public class PickerBase extends BaseChooserView {

    private final List<View> stack = new ArrayList<>();

    public PickerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
        setOnKeyListener((v, keyCode, event) -> onBackKey(keyCode, event));
    }

    public void pushView(View view) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).setVisibility(GONE);
        }
        stack.add(view);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void popView(View view) {
        if (!stack.remove(view)) {
            return;
        }
        removeView(view);
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).setVisibility(VISIBLE);
        }
    }

    @Override
    public void show() {
        super.show();
        requestFocus();
    }

    public void close() {
        dismiss();
    }

    /** Called when the user leaves the first screen with the back key. */
    protected void release() {
    }

    private boolean onBackKey(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (stack.size() > 1) {
                popView(stack.get(stack.size() - 1));
            } else {
                release();
            }
        }
        return true;
    }
}
