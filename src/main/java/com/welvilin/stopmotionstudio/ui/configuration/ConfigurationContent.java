/*
 * Base class for the content shown inside ConfigurationView. Subclasses override the tab count,
 * icons, tab views, identifier and the done or cancel hooks. ConfigurationView fills the public
 * button fields and installs a listener. Through that listener the content can close the sheet,
 * switch or reload tabs, or change the sheet's alpha. The defaults here give no tabs and no icons.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.google.android.material.tabs.TabLayout;

public class ConfigurationContent extends LinearLayout {

    protected ConfigurationContentListener contentListener = null;

    public ConfigurationContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ConfigurationView.populateTabs assigns these from its own layout, and they are null until
     * then.
     */
    public CAToggleButton leftButton;
    public CAToggleButton rightButton;
    public CAToggleButton leftMiddleButton;
    public CAToggleButton rightMiddleButton;
    public TabLayout middleTabLayout;
    public Button doneButton;

    public boolean hasCancelButton() {
        return true;
    }

    public void onDone() {
    }

    public void onCancel() {
    }

    /** Called once the sheet holding this content has closed. */
    public void onDetach() {
    }

    /**
     * getTabCount, getTabIconRes and getTabContent hand off to getItemCount, getItemIcon and
     * getItemView, so a subclass may override either set. Overriding a tab method bypasses its
     * item counterpart.
     */
    public int getTabCount() {
        return getItemCount();
    }

    /** Older name of getTabCount. */
    public int getItemCount() {
        return 0;
    }

    /** Older name of getTabIconRes. */
    public int getItemIcon(int position) {
        return 0;
    }

    /** Older name of getTabContent. */
    public ViewGroup getItemView(int position) {
        return null;
    }

    /**
     * ConfigurationView uses this only when getTabIconRes returns 0.
     */
    public Drawable getTabIcon(int position) {
        return null;
    }

    /**
     * Prefix of the preference key "<id>-last_tab_index" that stores the last selected tab.
     * Subclasses keeping this default share one stored index.
     */
    public String getConfigurationID() {
        return "Configuration-Default";
    }

    public int getTabIconRes(int position) {
        return getItemIcon(position);
    }

    public ViewGroup getTabContent(int position) {
        return getItemView(position);
    }

    public void setConfigurationContentViewListener(ConfigurationContentListener listener) {
        contentListener = listener;
    }

    public interface ConfigurationContentListener {
        void onClose();
        void selectTab(int index);
        void onAlphaChanged(float alpha);
        void reloadTabs();

        /** Same as onClose. */
        default void dismiss() {
            onClose();
        }

        /** Same as onClose. */
        default void onDetach() {
            onClose();
        }
    }

}
