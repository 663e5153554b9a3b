/*
 * Runs the project browser screen, which has home, projects and ideas tabs, a sortable project
 * grid and learn content. Long-pressing a project opens a popover, and its items lead to dialogs
 * that play, export, share, rename, duplicate or delete that project. The last tab shown is saved
 * under "projectBrowserLastView" and restored in onResume. The chosen sort is saved too, so the
 * projects tab reopens with it. Project files come from the system file chooser or from the
 * launching intent's data URI; after an extension check, the nested ImportTask unpacks them off
 * the UI thread, broadcasts progress and refreshes the grid, and onStop cancels a running import.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAProjectGridView.ProjectSortOrder;
import com.welvilin.stopmotionstudio.settings.CASettingsActivity;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.CAWebView;

import explorer.ExplorerItem;
import explorer.LoginHandler;

import app.export.ExportFormat;
import app.export.RendererRegistry;

import dialog.AlertDialogBuilder;
import dialog.DialogHelper;

import app.share.DuplicateShareTarget;
import app.share.PlayMovieTarget;
import app.share.ShareView;

import analytics.AnalyticsTracker;

import app.media.AppContextHolder;
import app.media.AppLogger;
import app.media.AppUtils;
import app.media.BroadcastHelper;
import app.media.Cancelable;
import app.media.ResolutionPresets;
import app.media.DeviceInfo;
import app.media.FeedbackHelper;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.RatingPrompt;
import app.media.SyncObjectRegistry;
import app.media.WordMasker;
import app.media.ZipExtractor;

import content.ContentUriResolver;

import popover.Popover;
import menu.PopoverMenu;
import menu.PopoverMenuItem;

import properties.CanvasArray;
import properties.PropertyMap;

import stopmotion.project.LibraryManager;
import stopmotion.project.Project;

import help.HelpManagerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Most state lives in preferences and singletons, so the fields below hold only views and the
 * running import task.
 */
public class CAProjectExplorerActivity extends AppCompatActivity  {

    // Import project task.
    private AsyncTask importTask;

    // UI
    private View storeButton;

    /**
     * Tab buttons: showHomeView, showProjectsView and showLearnView each mark exactly one of these
     * three as selected and clear the other two.
     */
    private View homeButton;
    private View projectsButton;
    private View ideasButton;

    /**
     * Also read by ImportTask.onPostExecute through the activity reference, so the grid can be
     * refreshed after an import.
     */
    private CAProjectGridView projectGrid;

    /**
     * Only logs when the garbage collector finalizes the activity, which makes it visible in the
     * log when the screen has been released.
     */
    @Override
    protected void finalize() throws Throwable {
        AppLogger.log("Activity will be finalized.");
        super.finalize();
    }

    // Activity

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLogger.log("Back on project browser with code: "+requestCode);

        // Cancelled or failed results from any launched activity end here, so the import below
        // runs only for a confirmed pick.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The request codes match the ones passed to startActivityForResult further down in this
        // class.
        switch (requestCode) {
            // Result of openImportChooser; the picked document URI goes through the same import
            // path as a URI in the launching intent.
            case 2354:
                if(data != null) {
                    // Select project to import.
                    Uri uri = data.getData();
                    if(uri != null) {
                        this.importProjectFromUri(uri);
                    }
                }
                break;
            // Result of openSettings; returning from settings needs no action here.
            case 2587:
                break;
            // The project editor is started with request code 2673, so a RESULT_OK from it lands
            // here and is only logged.
            default:
                AppLogger.log("Unhandled requestCode.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is made fullscreen before the content view is set.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_caproject_explorer);
        Localizer.localizeViews((ViewGroup)this.findViewById(R.id.explorer_root));

        // Set grid layout view
        projectGrid = this.findViewById(R.id.explorer_projectsgridview);
        // Tapping a tile always opens it, while long-press opens the menu only for projects with a
        // path; openProject treats a project without a path as a request to create a new one.
        projectGrid.setCAProjectGridTabFragmentListener(new CAProjectGridView.ProjectGridListener() {
            @Override
            public void onProjectClicked(Project project) {
                CAProjectExplorerActivity.this.openProject(project);
            }

            @Override
            public void onProjectLongClicked(Project project, View view) {
                if(project.getPath() != null) {
                    CAProjectExplorerActivity.this.showProjectMenu(project,view);
                }
            }
        });

        // The sort label opens the field menu, and the arrow button next to it flips the direction
        // while keeping the field.
        this.findViewById(R.id.explorer_btn_sort).setOnClickListener(view -> CAProjectExplorerActivity.this.showSortMenu(view));
        this.findViewById(R.id.explorer_btn_sort_order).setOnClickListener(view -> CAProjectExplorerActivity.this.toggleSortOrder(view));

        // Setup bottom bar buttons.
        this.findViewById(R.id.explorer_settingsbtn).setOnClickListener(view -> CAProjectExplorerActivity.this.onSettingsClick(view));
        this.findViewById(R.id.explorer_importbtn).setOnClickListener(view -> CAProjectExplorerActivity.this.onImportClick(view));

        // These tab fields must be assigned here, because onResume, which runs after onCreate,
        // calls a show method that uses all three.
        this.homeButton = this.findViewById(R.id.explorer_homebtn);
        homeButton.setOnClickListener(view -> CAProjectExplorerActivity.this.onHomeClick(view));

        this.projectsButton = this.findViewById(R.id.explorer_projectsbtn);
        projectsButton.setOnClickListener(view -> CAProjectExplorerActivity.this.onProjectsClick(view));

        this.ideasButton = this.findViewById(R.id.explorer_ideasbtn);
        ideasButton.setOnClickListener(view -> CAProjectExplorerActivity.this.onIdeasClick(view));

        this.findViewById(R.id.explorer_btn_see_more).setOnClickListener(view -> CAProjectExplorerActivity.this.onSeeMoreClick(view));

        // Register for changes in store status.
        this.storeButton = this.findViewById(R.id.explorer_store);
        // The store button is hidden when no purchase is available; otherwise it opens the store
        // and this screen listens for purchase notifications.
        if (!StoreManager.getInstance().isPurchaseAvailable()) {
            this.storeButton.setVisibility(View.GONE);
        } else {
            storeButton.setOnClickListener(view -> CAProjectExplorerActivity.this.onStoreClick(view));

            // The receiver is registered against this activity and removed in onDestroy. When a
            // purchase makes buying unavailable, it hides the store button and rebuilds the
            // welcome header, which drops the buy item and switches the welcome color.
            BroadcastHelper.register(this,this,"NotificationItemPurchased",new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Notification for purchases.
                    if (!StoreManager.getInstance().isPurchaseAvailable()) {
                        CAProjectExplorerActivity.this.storeButton.setVisibility(View.GONE);
                        CAProjectExplorerActivity.this.loadWelcomeHeader();
                    }
                }
            });
        }

        // Handle a login callback.
        if(this.getIntent() != null) {
            Uri uri = this.getIntent().getData();
            if(uri != null) {
                if (uri.getPath() != null) {
                    // Only URIs whose path contains the login segment go to LoginHandler. The same
                    // URI still reaches the import block below, where importProjectFromUri ignores
                    // any scheme other than content or file.
                    if (uri.getPath().contains("skoletube/login")) {
                        LoginHandler loginHandler = new LoginHandler();
                        loginHandler.handleLogin(uri);
                    }
                }
            }
        }

        // Import a project passed in by another app.
        if(this.getIntent() != null) {
            Uri uri = this.getIntent().getData();
            if(uri != null) {
                // The data is cleared before importing, so later reads of this intent's data
                // return null and do not start the same import again.
                this.getIntent().setData(null);
                try {
                    AppLogger.log("Import data");
                    importProjectFromUri(uri);
                } catch (Exception e) {
                    // If the import call throws, onCreate returns here, and the purchase check,
                    // welcome screen, rating prompt, permission check and learn sections below are
                    // not run.
                    return;
                }
            }
        }

        // Check for purchases in the store.
        String isCheckedForPurchases = "isCheckedForPurchases_"+DeviceInfo.getAppVersion();
        // The flag key includes the app version, so purchases are checked once per installed
        // version. For example, version "3.1" uses the key "isCheckedForPurchases_3.1".
        if (!PreferenceStore.getInstance().isFlagSet(isCheckedForPurchases)){
            PreferenceStore.getInstance().putBoolean(isCheckedForPurchases,true);
            StoreManager.getInstance().checkPurchases();
        }

        // Welcome window
        if (!PreferenceStore.getInstance().isFlagSet("isWelcomeShown")) {
            // The welcome activity is started at most once. The flag is written right after
            // starting it, so later launches skip it even if the user leaves it early.
            Intent i = new Intent(this, CAWelcomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            PreferenceStore.getInstance().putBoolean("isWelcomeShown",true);
        }

        // Show rating prompt if we meet the condition.
        try {
            // A failing rating prompt is logged and tracked but must not stop the browser from
            // finishing setup.
            RatingPrompt.showIfNeeded(this);
        } catch (Exception e) {
            AppLogger.log(e.getMessage());
            AnalyticsTracker.getInstance().trackException("CAProjectExplorer", e);
        }

        // The return value is ignored here; the share, duplicate and play actions call the same
        // check with true and stop when it fails.
        MediaFileManager.checkStoragePermission(this,false);

        // The learn tab content is built only here. loadLearnSections appends to its container
        // without clearing it, so a second call would duplicate the sections.
        this.loadLearnSections();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the purchase receiver registered in onCreate under the same owner.
        BroadcastHelper.unregister(this,this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload the library if needed.
        if (LibraryManager.getInstance().needsReload()) {
            // The library is reloaded only when it reports that it needs a reload, before the grid
            // is shown again.
            LibraryManager.getInstance().reload();
        }

        // Saved tab: 0 is home, 1 is projects and 2 is learn. Any other value falls to the default
        // branch and shows home, which then saves 0.
        int activeView = PreferenceStore.getInstance().getInt("projectBrowserLastView",0);
        switch (activeView) {
            default:
                this.showHomeView();
                break;
            case 1:
                this.showProjectsView();
                break;
            case 2:
                this.showLearnView();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A pending import is cancelled whenever the screen stops; cancel(true) may interrupt the
        // background extraction, and failures while cancelling are only logged.
        if (this.importTask != null) {
            try {
                this.importTask.cancel(true);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        this.importTask = null;
    }

    // View management.

    private void applySavedSortOrder() {
        // The saved sort is stored as an enum ordinal and defaults to modify date. The direction
        // defaults to ascending (false).
        Integer key = PreferenceStore.getInstance().getInt("project_grid_sort_order",ProjectSortOrder.CAProjectCollectionOrderModifyDate.ordinal());
        // The stored integer indexes values() directly, so it must be a valid ProjectSortOrder
        // ordinal.
        ProjectSortOrder sortOrder = ProjectSortOrder.values()[key];
        Boolean descending = PreferenceStore.getInstance().getBoolean("project_grid_sort_order_descending",false);
        this.applySortOrder(sortOrder,descending);
    }

    private void sortProjects(ProjectSortOrder sortOrder) {
        // Changing the sort field keeps the saved direction. For example, switching from Name
        // descending to Frames gives Frames descending.
        Boolean descending = PreferenceStore.getInstance().getBoolean("project_grid_sort_order_descending",false);
        this.applySortOrder(sortOrder,descending);
    }

    /**
     * This is the single place that saves both sort preferences, updates the arrow icon and label,
     * and passes the order to the grid, so the three always agree.
     */
    private void applySortOrder(ProjectSortOrder sortOrder,Boolean descending) {
        PreferenceStore.getInstance().putInt("project_grid_sort_order",sortOrder.ordinal());
        PreferenceStore.getInstance().putBoolean("project_grid_sort_order_descending",descending);

        CAImageButton btnSortOrder = this.findViewById(R.id.explorer_btn_sort_order);
        // A down arrow means descending and an up arrow means ascending.
        btnSortOrder.setImageResource(descending ? R.drawable.ic_down :  R.drawable.ic_up);
        // Set sort string to button.
        CATextButton btnSort = this.findViewById(R.id.explorer_btn_sort);
        // The label uses Localizer.lookup with the field's display name; any value not listed
        // leaves the previous label.
        switch (sortOrder) {
            case CAProjectCollectionOrderName:
                btnSort.setText(Localizer.lookup("Name"));
                break;
            case CAProjectCollectionOrderCreatedDate:
                btnSort.setText(Localizer.lookup("Date Created"));
                break;
            case CAProjectCollectionOrderModifyDate:
                btnSort.setText(Localizer.lookup("Date Modified"));
                break;
            case CAProjectCollectionOrderFrames:
                btnSort.setText(Localizer.lookup("Frames"));
                break;
            case CAProjectCollectionOrderDuration:
                btnSort.setText(Localizer.lookup("Duration"));
                break;
        }

        // Notify grid view.
        projectGrid.setSortOrder(sortOrder, descending);
    }

    private void showSortMenu(View view) {
        CATextButton sortButton = (CATextButton)view;

        // The menu order (name, modified, created, duration, frames) is independent of the enum
        // order; each item calls sortProjects with its field.
        List<PopoverMenuItem> menuItems = new ArrayList<PopoverMenuItem>();
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Name"),
                R.drawable.ic_no_icon,
                () -> CAProjectExplorerActivity.this.sortByName()));
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Date Modified"),
                R.drawable.ic_no_icon,
                () -> CAProjectExplorerActivity.this.sortByModifyDate()));
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Date Created"),
                R.drawable.ic_no_icon,
                () -> CAProjectExplorerActivity.this.sortByCreatedDate()));
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Duration"),
                R.drawable.ic_no_icon,
                () -> CAProjectExplorerActivity.this.sortByDuration()));
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Frames"),
                R.drawable.ic_no_icon,
                () -> CAProjectExplorerActivity.this.sortByFrames()));

        RelativeLayout relativeLayout = findViewById(R.id.explorer_root);
        PopoverMenu menu = new PopoverMenu(this,menuItems);
        menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
        // The popover is anchored to the sort button's frame inside the root layout, with the
        // arrow side left to the popover.
        menu.show(relativeLayout,Popover.frameOf(view),Popover.ARROW_ANY,true);
        // The delegate is attached after show; only the dismiss callback is used, to clear the
        // button highlight set below.
        menu.setDelegate(new Popover.PopoverDelegate() {
            @Override
            public void popoverWillShow(Popover popover) {

            }

            @Override
            public void popoverDidDismiss(Popover popover) {
                sortButton.setSelected(false);
            }

            @Override
            public void popoverDidShow(Popover popover) {

            }

            @Override
            public void popoverWillDismiss(Popover popover) {

            }
        });

        // The button stays highlighted while the menu is open and is cleared in popoverDidDismiss.
        sortButton.setSelected(true);
    }

    /**
     * Re-reads both saved values and reapplies them with the direction flipped. For example, Name
     * saved as ascending (false) becomes applySortOrder(Name, true) and shows the down arrow.
     */
    private void toggleSortOrder(View view) {
        Boolean descending = PreferenceStore.getInstance().getBoolean("project_grid_sort_order_descending",false);
        this.applySortOrder(
                ProjectSortOrder.values()[PreferenceStore.getInstance().getInt("project_grid_sort_order", ProjectSortOrder.CAProjectCollectionOrderModifyDate.ordinal())],
                !descending);
    }

    /**
     * The projects tab shows the sort bar, hides the welcome and most-recent headers and the See
     * More button, and passes -1 as the grid maximum.
     */
    private void showProjectsView() {
        this.homeButton.setSelected(false);
        this.projectsButton.setSelected(true);
        this.ideasButton.setSelected(false);
        this.findViewById(R.id.explorer_view_learn).setVisibility(View.GONE);
        this.findViewById(R.id.explorer_view_projects).setVisibility(View.VISIBLE);

        this.findViewById(R.id.explorer_welcomeheaderview).setVisibility(View.GONE);
        this.findViewById(R.id.explorer_mostrecent_header).setVisibility(View.GONE);
        this.findViewById(R.id.explorer_sort_options).setVisibility(View.VISIBLE);
        this.findViewById(R.id.explorer_btn_see_more).setVisibility(View.GONE);
        projectGrid.setMaxiumProjects(-1);
        // The saved sort is reapplied here because the home tab sets the grid to its own order
        // without saving it.
        this.applySavedSortOrder();
        PreferenceStore.getInstance().putInt("projectBrowserLastView",1);
    }

    /**
     * The learn tab only swaps which container is visible; the grid's limit and sort stay as the
     * previous tab left them.
     */
    private void showLearnView() {
        this.homeButton.setSelected(false);
        this.projectsButton.setSelected(false);
        this.ideasButton.setSelected(true);
        this.findViewById(R.id.explorer_view_learn).setVisibility(View.VISIBLE);
        this.findViewById(R.id.explorer_view_projects).setVisibility(View.GONE);
        PreferenceStore.getInstance().putInt("projectBrowserLastView",2);
    }

    /**
     * The home tab shows the welcome header and a most-recent strip limited to 6 projects, sorted
     * by newest modification.
     */
    private void showHomeView() {
        this.homeButton.setSelected(true);
        this.projectsButton.setSelected(false);
        this.ideasButton.setSelected(false);
        this.findViewById(R.id.explorer_view_learn).setVisibility(View.GONE);
        this.findViewById(R.id.explorer_view_projects).setVisibility(View.VISIBLE);

        this.findViewById(R.id.explorer_welcomeheaderview).setVisibility(View.VISIBLE);
        this.findViewById(R.id.explorer_mostrecent_header).setVisibility(View.VISIBLE);
        this.findViewById(R.id.explorer_sort_options).setVisibility(View.GONE);
        View btnSeeMore =this.findViewById(R.id.explorer_btn_see_more);
        // The See More button shows only when the library holds more than the 6 projects the grid
        // is limited to. For example, 7 projects show it and 6 hide it.
        if(LibraryManager.getInstance().getProjects().size() > 6) {
            btnSeeMore.setVisibility(View.VISIBLE);
        } else {
            btnSeeMore.setVisibility(View.GONE);
        }
        projectGrid.setMaxiumProjects(6);
        // setSortOrder is called directly rather than through applySortOrder, so the projects
        // tab's saved sort and the sort buttons stay untouched.
        projectGrid.setSortOrder(ProjectSortOrder.CAProjectCollectionOrderModifyDate,true);
        PreferenceStore.getInstance().putInt("projectBrowserLastView",0);
    }

    // Import handling.

    private void openImportChooser() {
        // Asks any content provider for one openable document with an application MIME type; the
        // pick returns to onActivityResult with request code 2354.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,false);
        intent.putExtra(Intent.EXTRA_TITLE, "*.stopmotionmobile");

        this.startActivityForResult(
                Intent.createChooser(intent,Localizer.translate("Import Project")),
                2354);
    }

    /**
     * Tracks every call, but only content and file URIs are imported; other schemes fall through
     * silently. A file's display name must carry the project extension before the background task
     * starts.
     */
    private void importProjectFromUri(Uri uri) {
        // Track the import.
        AnalyticsTracker.getInstance().trackEvent("import_project_from_uri");
        String uriScheme = uri.getScheme();
        if ("content".equals(uriScheme) || "file".equals(uriScheme) ) {
            try {
                String displayName = null;
                // The display name, not the URI path, supplies the extension checked below and the
                // project name later derived in ImportTask.
                displayName = ContentUriResolver.resolve(this, uri).getDisplayName();
                AppLogger.log("Display Name: " + displayName);

                // Check extension
                String ext = MediaFileManager.getExtension(displayName);
                // The comparison ignores case, so "Trip.StopMotionStudioMobile" is accepted.
                // "trip.zip", or a name whose extension comes back null, shows the format error
                // and imports nothing.
                if (ext == null || ext.compareToIgnoreCase("stopmotionstudiomobile") != 0) {
                    AppUtils.showError(
                            CAProjectExplorerActivity.this,
                            Localizer.translate("Unknown file format. Select a Stop Motion Studio project file."),
                            "CAProjectExplorer",
                            781,
                            AlertDialogBuilder.AlertType.CAAlertViewTypeError);
                    return;
                }

                // Execute task to import the project.
                this.importTask = new ImportTask(this,uri,displayName).execute();
            } catch (Exception e) {
                AppLogger.logException(e);
                AppUtils.showException(CAProjectExplorerActivity.this, e, "CAProjectExplorer", 506);
                AnalyticsTracker.getInstance().trackException("CAProjectExplorer", e);
            }
        }
    }

    // Learn view

    private com.welvilin.stopmotionstudio.projectexplorer.LearnGridView.LearnListener createLearnListener() {
        // Shared by both header views; it sends taps to handleLearnItemAction, which acts on the
        // item's link keyword.
        return item -> CAProjectExplorerActivity.this.handleLearnItemAction(item);
    }

    /**
     * Builds the learn tab from top to bottom: a manual header, one grid per section from
     * learn.plist, then a tooltips grid; each view is added in that order.
     */
    private void loadLearnSections() {
        // The welcome header lives in its own container on the home tab, so it is built first,
        // separately from the learn stack.
        this.loadWelcomeHeader();

        List<ExplorerItem> explorerItems;
        ExplorerItem explorerItem;

        // Header help section
        explorerItems = new ArrayList<ExplorerItem>();
        explorerItem = new ExplorerItem();
        explorerItem.title = Localizer.lookup("Manuals");
        explorerItem.imageName = "hero_help.jpg";
        explorerItem.link = "manual";
        explorerItem.text = Localizer.lookup("Need more information. Let's check the manual.");
        explorerItem.iconResource = R.drawable.ic_help;
        // A fully transparent color (alpha 00) is used for the manual header.
        explorerItem.color = "#00000000";
        explorerItems.add(explorerItem);

        LearnHeaderView headerView = new LearnHeaderView(this,null,Localizer.lookup("Manuals"),explorerItems);
        LinearLayout linearLayout = this.findViewById(R.id.explorer_view_learn_stack);
        linearLayout.addView(headerView);
        headerView.setLearnListener(this.createLearnListener());

        // Learn items grid views.
        CanvasArray learnItems = (CanvasArray) MediaFileManager.getInstance().loadPlist("learn.plist").get("Items");
        for (int i = 0; i < learnItems.count(); i++) {
            PropertyMap sectionItem = (PropertyMap) learnItems.objectAt(i);
            String section = sectionItem.get("Header").toString();
            CanvasArray movies = (CanvasArray)sectionItem.get("Items");
            explorerItems = new ArrayList<ExplorerItem>();
            for (int j = 0; j < movies.count(); j++) {
                PropertyMap movie = (PropertyMap) movies.objectAt(j);
                String title = movie.get("Title").toString();
                String image = movie.get("Image").toString();

                explorerItem = new ExplorerItem();
                explorerItem.text = Localizer.lookup(title);
                explorerItem.imageName = image;
                // MovieURL and WebURL are both optional; openLinkItem prefers the web link when an
                // entry has both.
                if (movie.hasKey("MovieURL")) {
                    explorerItem.movieUrl = movie.get("MovieURL").toString();
                }
                if (movie.hasKey("WebURL")) {
                    explorerItem.link = movie.get("WebURL").toString();
                }
                explorerItems.add(explorerItem);
            }

            LearnGridView gridView = new LearnGridView(this,null,Localizer.lookup(section),explorerItems);
            linearLayout.addView(gridView);
            // Section grids open the item's web page or movie; unlike the headers, they do not go
            // through handleLearnItemAction.
            gridView.setLearnListener((ExplorerItem item) -> CAProjectExplorerActivity.this.openLinkItem(item));
        }

        // Add Quick tips section
        explorerItems = new ArrayList<ExplorerItem>();
        // Each help topic name forms both keys. For example, topic "camera" gives the title key
        // "help_info_title_camera" and the image "help_camera.jpg", and the topic itself is kept
        // as the link for showQuickTip.
        for( String topic : HelpManagerView.getHelpTopics()) {
            explorerItem = new ExplorerItem();
            explorerItem.text = Localizer.translate(String.format("help_info_title_%s",topic));
            explorerItem.imageName = String.format("help_%s.jpg",topic);
            explorerItem.link = topic;
            explorerItems.add(explorerItem);
        }
        LearnGridView gridView = new LearnGridView(this,null,Localizer.lookup("Tooltips"),explorerItems);
        linearLayout.addView(gridView);
        gridView.setLearnListener(new LearnGridView.LearnListener() {
            @Override
            public void onLearnItemSelected(ExplorerItem item) {
                CAProjectExplorerActivity.this.showQuickTip(item.link);
            }
        });

    }

    /**
     * Builds the home tab's header from the welcome item plus, while a purchase is available, a
     * feature pack item. The purchase receiver calls it again when that state changes.
     */
    private void loadWelcomeHeader() {
        List<ExplorerItem> explorerItems = new ArrayList<ExplorerItem>();

        // Welcome item always show.
        ExplorerItem explorerItem = new ExplorerItem();
        explorerItem.title = Localizer.lookup("Let's Make a Movie!");
        explorerItem.imageName = "hero_welcome.jpg";
        explorerItem.link = "welcome";
        explorerItem.text = Localizer.lookup("Create your first film with Stop Motion Studio.");
        explorerItem.iconResource = R.drawable.ic_stopmotionstudio_logo;
        // The welcome color depends on whether buying is still possible, so it changes after a
        // purchase when the header is rebuilt.
        if (StoreManager.getInstance().isPurchaseAvailable()) {
            explorerItem.color = "#00afd0";
        } else {
            explorerItem.color = "#da0cd5";
        }
        explorerItems.add(explorerItem);

        // Buy Feature pack item if not bought.
        if (StoreManager.getInstance().isPurchaseAvailable()) {
            explorerItem = new ExplorerItem();
            explorerItem.text = Localizer.lookup("store_info_featurepack");
            explorerItem.imageName = "hero_buy.jpg";
            explorerItem.link = "buy";
            explorerItem.title = Localizer.lookup("store_title_featurepack");
            explorerItem.iconResource = R.drawable.icon_premium;
            explorerItem.color = "#ffce5c";
            explorerItems.add(explorerItem);
        }

        LearnHeaderView headerView = new LearnHeaderView(this,null,null,explorerItems);
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.explorer_welcomeheaderview);
        // Old header views are removed first, so a rebuild replaces the header instead of stacking
        // a second one.
        linearLayout.removeAllViews();
        linearLayout.addView(headerView);
        headerView.setLearnListener(this.createLearnListener());
    }

    /**
     * Maps the header keywords "buy", "welcome" and "manual" to their actions; any other link does
     * nothing. The link must be non-null, which every header item built in this class ensures.
     */
    private void handleLearnItemAction(ExplorerItem item) {
        if (item.link.equals("buy")) {
            this.openFeaturePackStore();
        }
        if (item.link.equals("welcome")) {
            this.showFirstStepsTour();
        }
        if (item.link.equals("manual")) {
            this.openHelpManual();
        }
    }

    private void showFirstStepsTour() {
        String[] firstSteps =  {
                "first_steps_1",
                "first_steps_2",
                "first_steps_3",
                "first_steps_4",
                "first_steps_5",
                "first_steps_6",
                "first_steps_7",
                "first_steps_8"
        };

        // The tour is shown inside the configuration view container as an eight-step sequence
        // under the "first_steps" group.
        ViewGroup viewGroup = this.findViewById(R.id.caexplorer_configurationview);
        HelpManagerView helpManagerView = new HelpManagerView(
                this,null,viewGroup,
                "first_steps",
                Arrays.asList(firstSteps));

        // A new help view is created on each call and reset before showing; showQuickTip follows
        // the same order.
        helpManagerView.reset();
        helpManagerView.show();
    }

    /**
     * Shows a single-topic help sequence under the "project_quicktips" group for the topic chosen
     * in the tooltips grid.
     */
    private void showQuickTip(String path) {
        String[] topics =  {
                path
        };

        ViewGroup viewGroup = this.findViewById(R.id.caexplorer_configurationview);
        HelpManagerView helpManagerView = new HelpManagerView(
                this,null,viewGroup,
                "project_quicktips",
                Arrays.asList(topics));

        helpManagerView.reset();
        helpManagerView.show();
    }

    /**
     * Counts the event and then lets FeedbackHelper open the manual.
     */
    private void openHelpManual() {
        AnalyticsTracker.getInstance().trackEvent("open_help");
        FeedbackHelper helper = new FeedbackHelper();
        helper.openManual(this);
    }

    /**
     * Learn links need the network, so the offline message is shown first and nothing opens when
     * the device is offline.
     */
    private void openLinkItem(ExplorerItem item) {
        // Check if connected to the internet.
        if (!DeviceInfo.isOnline(this)) {
            AppUtils.showMessage(this, Localizer.lookup("The Internet connection appears to be offline."));
            return;
        }
        // A web link wins over a movie URL; an item with neither does nothing.
        if (item.link != null) {
            this.openWebPage(item.link);
        } else if (item.movieUrl != null) {
            this.playMovie(item.movieUrl);
        }
    }

    private void playMovie(String s) {
        // Subtitle file sits next to the movie, named after the language.
        String ccSite = s.replace(".mp4", "/" + Localizer.lookup("/en/").replace("/","") + ".srt");
        // Example: if the lookup yields "/de/", the language part is "de" and "a/clip.mp4" becomes
        // "a/clip/de.srt". String.replace changes every ".mp4" in the URL.
        Intent intent = new Intent(this, CAMovieViewActivity.class);
        intent.putExtra("url", s);
        intent.putExtra("ccURL", ccSite);
        this.startActivity(intent);
    }

    /**
     * Opens the URL in the app's own web view activity instead of an external browser.
     */
    private void openWebPage(String s) {
         Intent intent = new Intent(this, CAWebView.class);
         intent.putExtra("url", s);
         this.startActivity(intent);
    }

    // Store

    public void openFeaturePackStore() {
        // Opens the store on the feature pack product; both the store button and the "buy" header
        // item land here.
        StoreView.startStore(this, "stopmotion_featurepack");
    }

    // Actions

    public void openProject(Project project) {
        try {
            // A null project or one without a path stands for a new project: it is created, added
            // to the library and counted with the library size after the add.
            if (project == null || project.getPath() == null) {
                // Create a new project.
                project = new Project(null);
                project.create();
                LibraryManager.getInstance().add(project);
                // Track new project.
                AnalyticsTracker.getInstance().trackEventCount("new_project", LibraryManager.getInstance().getProjects().size());
            }
            AppLogger.log("Open project.");
            // The project is registered under "CAProject" before the editor starts, and the editor
            // is launched with request code 2673.
            SyncObjectRegistry.getInstance().put("CAProject", project);

            // Open the project editor.
            Intent intent = new Intent(CAProjectExplorerActivity.this, CAFrameEditorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivityForResult(intent, 2673);

        } catch (Exception e) {
            // Any failure while creating, registering or launching is shown with error code 1580.
            reportError(e, 1580);
        }
    }

    /**
     * Projects without a path are skipped; otherwise the project is deleted only after the user
     * confirms.
     */
    public void deleteProject(Project project) {
        if (project.getPath() == null) {
            return;
        }

        // Show dialog.
        String title = Localizer.translate("Delete this project?") + "\n" + project.getName();
        String info = Localizer.translate("Are you sure you want to permanently delete this project?");
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setMessage(info);
        dialog.setTitle(title);
        dialog.setType(AlertDialogBuilder.AlertType.CAAlertViewTypDelete);
        // Only the positive button deletes; Cancel runs an empty handler.
        dialog.setPositiveButton(Localizer.translate("Delete"),
                (dialogInterface, i) -> CAProjectExplorerActivity.this.deleteProjectConfirmed(project,dialogInterface,i));
        dialog.setNegativeButton(Localizer.translate("Cancel"),
                CAProjectExplorerActivity::onDeleteCancelled);
        dialog.show();
    }
    
    private void deleteProjectConfirmed(Project project, DialogInterface dialogInterface, int i) {
        // Report error while deleting.
        try {
            LibraryManager.getInstance().delete(project);
            AnalyticsTracker.getInstance().trackEvent("delete_project");
            // The grid removes the tile only after the library delete succeeded; a failure is
            // reported with code 1301 and the tile stays.
            projectGrid.onProjectRemoved(project);
        } catch (Exception e) {
            CAProjectExplorerActivity.this.reportError(e, 1301);
        }
    }

    private static void onDeleteCancelled(DialogInterface dialogInterface, int i) {}

    /**
     * Exports with the format the renderer registry holds under the id "public.mpeg-4".
     */
    private void exportMovie(Project project) {
        // Export dialog.
        RendererRegistry registry = new RendererRegistry();
        ExportFormat format = registry.findOptionById("public.mpeg-4");
        this.showShareDialog(project,format);
    }

    /**
     * Shares the project in a dialog with the given format; a null format, as passed by
     * openProjectMenu, leaves the choice to ShareView.
     */
    private void showShareDialog(Project project, ExportFormat format) {
        // Check permission to storage.
        if(!MediaFileManager.checkStoragePermission(this,true)) {
            return;
        }

        // Always reload the project.
        try {
            // A failed reload is reported with code 1580 and no dialog appears.
            project.reload();
        } catch (Exception e) {
            this.reportError(e, 1580);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ShareView shareView = new ShareView(this,null,format,project);
        builder.setView(shareView);
        // Cancelling the dialog, for example with back, stops the running share through
        // ShareView.cancelShare.
        builder.setOnCancelListener((dialog) -> CAProjectExplorerActivity.cancelShareDialog(shareView,dialog));

        final AlertDialog shareDialog = builder.create();
        shareDialog.show();
        // Outside touches do not cancel this dialog, so a share is not dropped by a stray tap.
        shareDialog.setCanceledOnTouchOutside(false);

        // On completion the dialog is dismissed unless the activity is already finishing.
        shareView.setShareViewListener(() -> CAProjectExplorerActivity.this.dismissShareDialog(shareDialog));

        AnalyticsTracker.getInstance().trackEvent("share");
    }

    private void dismissShareDialog(AlertDialog dialog) {
        if (this.isFinishing()) {
            return;
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static void cancelShareDialog(ShareView shareView, DialogInterface dialog) {
        shareView.cancelShare();
    }

    /**
     * Duplicates through the share pipeline: a ShareView with DuplicateShareTarget writes a copy
     * in the project format at the original resolution.
     */
    public void duplicateProject(Project project) {
        // Check permission to storage.
        if(!MediaFileManager.checkStoragePermission(this,true)) {
            return;
        }

        // Create a duplicate format.
        ExportFormat format =  new ExportFormat(
                Localizer.translate("Duplicate Project"),
                ResolutionPresets.original(),
                "stopmotionstudiomobile",
                "com.welvilin.stopmotion.duplicate_project");

        // The format's extension matches the one importProjectFromUri accepts.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ShareView shareView = new ShareView(this,null,project, new DuplicateShareTarget(), format);
        builder.setView(shareView);
        builder.setOnCancelListener((dialog) -> CAProjectExplorerActivity.cancelDuplicate(shareView,dialog));

        final AlertDialog duplicateDialog = builder.create();
        duplicateDialog.show();
        // When the duplicate finishes, closeDuplicateDialog dismisses the dialog and refreshes the
        // grid.
        shareView.setShareViewListener(() -> CAProjectExplorerActivity.this.closeDuplicateDialog(duplicateDialog));

        AnalyticsTracker.getInstance().trackEvent("duplicate_project");
    }

    private void closeDuplicateDialog(AlertDialog dialog) {
        dialog.dismiss();
        // null is passed instead of a particular project, the same call ImportTask makes after an
        // import.
        this.projectGrid.onProjectUpdated(null);
    }

    private static void cancelDuplicate(ShareView shareView, DialogInterface dialog) {
        shareView.cancelShare();
    }

    /**
     * Plays the project by rendering it at 720p MP4 through a ShareView with PlayMovieTarget,
     * after the same permission check and reload as sharing.
     */
    public void playProjectVideo(Project project) {

        // Check permission to storage.
        if(!MediaFileManager.checkStoragePermission(this,true)) {
            return;
        }

        // Always reload the project.
        try {
            project.reload();
        } catch (Exception e) {
            this.reportError(e, 1580);
            return;
        }

        ExportFormat format = new ExportFormat(
                Localizer.translate("HD - 720p"),
                ResolutionPresets.hd720(),
                "mp4",
                "public.mpeg-4");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ShareView shareView = new ShareView(this,null,project, new PlayMovieTarget(), format);
        builder.setView(shareView);
        builder.setOnCancelListener((dialog) -> CAProjectExplorerActivity.cancelPlayback(shareView,dialog));

        final AlertDialog playDialog = builder.create();
        playDialog.show();
        // Playback completion dismisses the dialog through a static helper, so the listener keeps
        // no reference to this activity.
        shareView.setShareViewListener(() -> CAProjectExplorerActivity.dismissDialogIfShowing(playDialog));

        AnalyticsTracker.getInstance().trackEvent("play_video");
    }

    private static void cancelPlayback(ShareView shareView,DialogInterface dialog) {
        shareView.cancelShare();
    }

    /**
     * Exceptions from dismiss are caught and tracked under "CAProjectDetail" instead of crashing.
     */
    private static void dismissDialogIfShowing(AlertDialog dialog) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                AnalyticsTracker.getInstance().trackException("CAProjectDetail", e);
            }
        }
    }

    /**
     * Share menu entry: opens the share dialog with no preselected format.
     */
    private void openProjectMenu(Project project) {
        // Share the project without a preselected format.
        showShareDialog(project,null);
    }

    /**
     * Shows a one-line editor prefilled with the current name; the event is tracked when the
     * dialog opens, whether or not a rename follows.
     */
    public void renameProject(Project project) {

        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(Localizer.lookup("Rename"));
        dialog.setIcon(R.drawable.ic_edit);

        // The padding of 30 on each side is in pixels, since EditText.setPadding takes pixel
        // values.
        EditText txt = new EditText(this);
        txt.setMaxLines(1);
        txt.setSingleLine(true);
        txt.setText(project.getName());
        txt.setPadding(30,30,30,30);
        dialog.setView(txt);

        dialog.setPositiveButton(Localizer.translate("OK"),
                (dialogInterface, i) -> CAProjectExplorerActivity.this.renameProjectConfirmed(txt, project, dialogInterface, i));
        dialog.setNegativeButton(Localizer.translate("Cancel"),
                CAProjectExplorerActivity::onRenameCancelled);

        dialog.show();

        AnalyticsTracker.getInstance().trackEvent("rename_project");
    }

    /**
     * Runs when OK is tapped; an empty name or an unchanged one returns at once. For example,
     * "Cat" renamed to "Cat" does nothing.
     */
    private void renameProjectConfirmed(EditText txt, Project project, DialogInterface dialogInterface, int i) {
        String newName = txt.getText().toString();
        if (newName.length() == 0 || newName.compareTo(project.getName()) == 0) {
            return;
        }
        
        // Mask 
        WordMasker masker = new WordMasker(this);
        // Masking runs after the unchanged-name check, so it is compared against the raw input,
        // not the masked one.
        newName = masker.mask(newName);
        
        // Rename file.
        boolean isRenamed = false;
        try {
            // A thrown error is reported with code 750; a false result means the name is taken.
            isRenamed = project.rename(newName);
        } catch (Exception e) {
            CAProjectExplorerActivity.this.reportError(e, 750);
            return;
        }

        // On a name clash the user is warned and the field is reset to the current name.
        if(!isRenamed) {
            // Project already exists.
            AppUtils.showAlert(
                    this,
                    Localizer.translate("A project with the same name already exists. Please provide a different name."),
                    AlertDialogBuilder.AlertType.CAAlertViewTypWarning);
            txt.setText(project.getName());
            return;
        }

        // Only a successful rename refreshes that project's tile.
        projectGrid.notifyProjectChanged(project);
    }

    private static void onRenameCancelled(DialogInterface dialogInterface, int i) { }

    /**
     * Builds the six-item long-press menu and highlights the project in the grid while the popover
     * is open.
     */
    private void showProjectMenu(Project project, View view) {

        List<PopoverMenuItem> menuItems = new ArrayList<PopoverMenuItem>();
        RendererRegistry registry = new RendererRegistry();
        ExportFormat format = registry.findOptionById("public.mpeg-4");
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Play"),
                R.drawable.ic_play_white,
                () -> CAProjectExplorerActivity.this.onPlayItem(project)));
        menuItems.add(new PopoverMenuItem(
                String.format(Localizer.translate("Export %@"), format.getTitle()),
                R.drawable.ic_ios_film,
                () -> CAProjectExplorerActivity.this.onExportItem(project)));
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Share"),
                R.drawable.ic_share_white,
                () -> CAProjectExplorerActivity.this.onShareItem(project)));
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Rename"),
                R.drawable.ic_edit,
                () -> CAProjectExplorerActivity.this.onRenameItem(project)));
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Duplicate"),
                R.drawable.ic_duplicate,
                () -> CAProjectExplorerActivity.this.onDuplicateItem(project)));
        menuItems.add(new PopoverMenuItem(
                Localizer.translate("Delete"),
                R.drawable.ic_ios_trash,
                () -> CAProjectExplorerActivity.this.onDeleteItem(project)));

        RelativeLayout relativeLayout = findViewById(R.id.explorer_root);
        PopoverMenu menu = new PopoverMenu(this,menuItems);
        menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
        menu.show(relativeLayout,Popover.frameOf(view),Popover.ARROW_ANY,true);
        menu.setDelegate(new Popover.PopoverDelegate() {
            @Override
            public void popoverWillShow(Popover popover) {

            }

            @Override
            public void popoverDidDismiss(Popover popover) {
                // The highlight is cleared when the popover closes, whether an item was chosen or
                // not.
                projectGrid.selectProject(null);
            }

            @Override
            public void popoverDidShow(Popover popover) {

            }

            @Override
            public void popoverWillDismiss(Popover popover) {

            }
        });

        projectGrid.selectProject(project);
    }

    /**
     * Shared error path for project actions; each caller passes its own numeric code.
     */
    private void reportError(Exception e, int code) {
        AppUtils.showException(this, e, "CAProjectExplorer", code);
    }

    // Button events.

    private void onHomeClick(View view) { this.showHomeView(); }
    /**
     * See More and the projects tab button both open the full projects view.
     */
    private void onProjectsClick(View view) { this.showProjectsView(); }
    private void onIdeasClick(View view) { this.showLearnView(); }
    private void onImportClick(View view) { this.openImportChooser(); }
    private void onSettingsClick(View view) { this.openSettings(); }
    private void onSeeMoreClick(View view) { this.showProjectsView(); }
    private void onStoreClick(View view) { this.openFeaturePackStore(); }

    /**
     * One helper per sort field; each keeps the saved direction through sortProjects.
     */
    private void sortByDuration() { this.sortProjects(ProjectSortOrder.CAProjectCollectionOrderDuration); }
    private void sortByFrames() { this.sortProjects(ProjectSortOrder.CAProjectCollectionOrderFrames); }
    private void sortByCreatedDate() { this.sortProjects(ProjectSortOrder.CAProjectCollectionOrderCreatedDate); }
    private void sortByModifyDate() { this.sortProjects(ProjectSortOrder.CAProjectCollectionOrderModifyDate); }
    private void sortByName() { this.sortProjects(ProjectSortOrder.CAProjectCollectionOrderName); }

    /**
     * Menu handlers: Export uses the registry's MP4 format, while Share passes no format.
     */
    private void onPlayItem(Project project) { this.playProjectVideo(project); }
    private void onExportItem(Project project) { this.exportMovie(project); }
    private void onShareItem(Project project) { this.openProjectMenu(project); }
    private void onRenameItem(Project project) { this.renameProject(project); }
    private void onDuplicateItem(Project project) { this.duplicateProject(project); }
    private void onDeleteItem(Project project) { this.deleteProject(project); }

    /**
     * Open Settings activity.
     */
    private void openSettings() {
        // Settings are launched with request code 2587, whose result onActivityResult ignores.
        Intent intent = new Intent(this, CASettingsActivity.class);
        this.startActivityForResult(intent, 2587);
    }

    /**
     * Import task.
     */
    private static class ImportTask extends AsyncTask<Void, Integer, Boolean> implements Cancelable {

        // Input stream.
        private InputStream is;
        /**
         * Created on the background thread and read from onCancelled on the UI thread, so it may
         * still be null there.
         */
        private ZipExtractor copier;
        private final String displayName;
        private final Uri uri;
        /**
         * Holds the first failure from opening the stream or from extraction; onPostExecute
         * reports it.
         */
        private Exception error;

        /**
         * A weak reference lets the activity be collected while the task runs; every callback
         * checks it before using the activity.
         */
        private final WeakReference<CAProjectExplorerActivity> activityRef;

        // Import dialog.
        private Dialog dialog;

        /**
         * The URI and display name come from importProjectFromUri after the extension check.
         */
        ImportTask(CAProjectExplorerActivity activity, Uri uri, String displayName) {
            super();
            this.displayName = displayName;
            this.uri = uri;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Truncates to an int for publishProgress. For example, 42.9 becomes 42.
         */
        private void reportProgress(float progress) {
            this.publishProgress((int)progress);
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            try {
                // Determinate name of imported project from filename.
                String name = this.displayName;
                // The project name is the display name without its extension, so
                // "Holiday.stopmotionstudiomobile" becomes "Holiday". Without a display name, the
                // translated "My First Movie" is used.
                if (name != null) {
                    name = MediaFileManager.removeExtension(name);
                } else {
                    name = Localizer.translate("My First Movie");
                }

                // Each import unpacks into its own temp folder named "import-" plus a unique id,
                // so two imports do not share a folder.
                File projectDir = MediaFileManager.getInstance().getTempFile(String.format(Locale.US,"import-%s", AppUtils.createUniqueId()));
                // Copy import project data to new folder.
                this.copier = new ZipExtractor();
                // Reads the stream opened in onPreExecute and forwards extractor progress to the
                // UI thread through reportProgress.
                this.copier.extract(
                        this.is,
                        projectDir.getPath(),
                        progress -> ImportTask.this.reportProgress(progress));
                // If the task was cancelled during extraction, the unpacked data is not added to
                // the library.
                if (!this.isCancelled()) {
                    LibraryManager.getInstance().importProject(name, projectDir.getPath());
                }
            } catch (Exception e) {
                // Any failure is stored for onPostExecute rather than thrown, and the result
                // becomes false.
                this.error =  e;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            //Close stream.
            try {
                // The stream is closed before the checks below, so it is released even when the
                // method returns early.
                this.is.close();
            } catch (IOException e) {
                AppLogger.logException(e);
            }

            // After a cancel the activity is not touched here; onCancelled handles cleanup.
            if (this.isCancelled()) {
                return;
            }

            // Nothing is shown if the activity was collected or is finishing.
            CAProjectExplorerActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Dismiss dialog.
            activity.projectGrid.onProjectUpdated(null);
            // The grid has already been refreshed, even after a failure, before the progress
            // dialog goes away.
            this.dialog.dismiss();

            // The stored error is shown with code 691 and tracked only after the dialog has
            // closed.
            if(this.error != null) {
                AppUtils.showException(
                        activity,
                        error,
                        "CAProjectExplorer",
                        691);
                AnalyticsTracker.getInstance().trackException("CAProjectExplorer", this.error);
            }

            super.onPostExecute(b);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the latest value is used; it is broadcast as "NotificationProgress" with the
            // key "progress", using the application context so no activity reference is needed.
            final int progress = values[0];
            BroadcastHelper.post(
                    AppContextHolder.getInstance().getContext(),
                    "NotificationProgress",
                    new Hashtable<String,Object>() {{ put("progress",progress); }});
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; the stream and progress dialog are
            // set up only while the activity is still alive.
            CAProjectExplorerActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Try to open input stream to file.
            ContentResolver resolver = activity.getContentResolver();
            try {
                // The stream is opened here, where the activity's content resolver is at hand, and
                // handed to doInBackground through the field.
                this.is = resolver.openInputStream(this.uri);
            }
            catch (FileNotFoundException e) {
                // No progress dialog is created on this path; the cancel below stops the task
                // before extraction starts.
                this.error = e;
                // Cancelling here means AsyncTask calls onCancelled instead of onPostExecute. The
                // failure is recorded in error and shown to the user here.
                AppUtils.showException(
                        activity,
                        e,
                        "CAProjectExplorer",
                        691);
                this.cancel(true);
                return;
            }

            // Show blocking import dialog.
            this.dialog = DialogHelper.showProgressDialog(
                    activity,
                    Localizer.translate("Importing..."),
                    this);

            // The progress dialog gets this task as its Cancelable, so cancelling it calls
            // onCancel.
            super.onPreExecute();
        }

        @Override
        public void onCancel() {
            // Called from the progress dialog: the task is cancelled and the dialog closed; the
            // onCancelled callback then handles the cleanup.
            this.cancel(true);
            this.dialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // Stops an extraction in progress and closes the stream; both steps are guarded
            // because either object may not exist yet.
            super.onCancelled();
            if (this.copier != null) {
                this.copier.onCancel();
            }
            // The stream is missing when it could not be opened.
            if (this.is != null) {
                try {
                    this.is.close();
                } catch (IOException e) {
                    AppLogger.logException(e);
                }
            }
        }
    }

}
