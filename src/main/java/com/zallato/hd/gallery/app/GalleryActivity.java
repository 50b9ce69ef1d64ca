/*
 * Runs the main gallery screen for a remote-controlled display: a GL root view hosts page states
 * (all photos, month albums, custom albums), with a tab bar, a side list of media filters, a
 * settings panel and a sliding edit dock around it. The current MediaFilter in the MediaDataStore
 * singleton is the state that the filter list, tab handlers, edit dock and delete dialog all read
 * and replace, while tabMode records which tab page is shown. dispatchKeyEvent moves D-pad focus
 * between these areas by making only the target view focusable before asking for focus. In the
 * background a Handler reposts a sync every three minutes and debounces a DCIM media scan,
 * broadcast receivers react to token, connectivity, launcher and storage events, and EventBus
 * handlers retry failed network requests after a delay. Services are set up in onCreate before any
 * view, EventBus registration and the sync loop start in onStart, and everything is torn down in
 * onDestroy.
 */
package com.zallato.hd.gallery.app;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.data.DataEventBus;
import com.zallato.hd.gallery.data.DatabaseManager;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.data.filter.AlbumFilter;
import com.zallato.hd.gallery.data.filter.AllFilter;
import com.zallato.hd.gallery.data.filter.ExternalStorageFilter;
import com.zallato.hd.gallery.data.filter.FavouriteFilter;
import com.zallato.hd.gallery.data.filter.MediaFilter;
import com.zallato.hd.gallery.data.filter.TagFilter;
import com.zallato.hd.gallery.data.filter.VideoFilter;
import com.zallato.hd.gallery.database.network.NetworkStateManager;
import com.zallato.hd.gallery.entity.Media;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.Tag;
import com.zallato.hd.gallery.entity.UploadInfo;
import com.zallato.hd.gallery.entity.UploadMomentInfo;
import com.zallato.hd.gallery.entity.net.NetPushMoment;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.log.MediaLibrary;
import com.zallato.hd.gallery.log.TokenManager;
import com.zallato.hd.gallery.network.event.AppEvent;
import com.zallato.hd.gallery.network.request.CreateOrUpdateTagRequest;
import com.zallato.hd.gallery.network.request.CreateReviewForMomentRequest;
import com.zallato.hd.gallery.network.request.CreateVoteForMediaRequest;
import com.zallato.hd.gallery.network.request.CreateVoteForMomentRequest;
import com.zallato.hd.gallery.network.request.GetMomentByIdRequest;
import com.zallato.hd.gallery.network.request.UpdateTagNameRequest;
import com.zallato.hd.gallery.network.request.UploadMomentRequest;
import com.zallato.hd.gallery.network.service.AppManager;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.gallery.widget.ScrollBar;
import com.zallato.hd.gallery.widget.SettingsItem;
import com.zallato.hd.glui.app.AbstractGalleryActivity;
import com.zallato.hd.glui.app.ActivePage;
import com.zallato.hd.glui.app.AllPhotosPage;
import com.zallato.hd.glui.app.AlbumListPage;
import com.zallato.hd.glui.data.DataManager;
import com.zallato.hd.glui.data.MediaDataSource;
import com.zallato.hd.glui.data.MediaItem;
import com.zallato.hd.glui.data.SelectionItem;
import com.zallato.hd.glui.ui.GLRootView;
import com.zallato.hd.remote.service.RemoteService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnCancelListener only with an empty onCancel; all dialog work is done by per-dialog
 * click and dismiss listeners.
 */
public final class GalleryActivity extends AbstractGalleryActivity implements OnCancelListener {
    private static final String TAG = "GalleryActivity";
    private LayoutInflater inflater;
    private PhotoPageController photoPageController;
    private ListView buddyList;
    private BuddyListAdapter buddyAdapter;
    private List<Map<String, Object>> buddyItems;
    private RelativeLayout buddyPanel;
    private Button toolButton;
    private RelativeLayout editPanel;
    private Button editDeleteButton;
    private Button editRenameButton;
    private Button editBackButton;
    private RelativeLayout topPanel;
    private LinearLayout backButton;
    private TextView titleView;
    private LinearLayout topTabHost;
    private TextView defaultTab;
    private TextView monthTab;
    private TextView customTab;
    private ScrollBar scrollBar;
    private RelativeLayout emptyPanel;
    private TextView emptyNoView;
    private ImageView wxQrCodeView;
    private TextView wxNoticeView;
    private GLRootView glRootView;
    /**
     * Tab index: 0 is the all-photos page, 1 the month album list and 2 the custom album list;
     * showDefaultPage, showMonthPage and showCustomPage set it, and the filter list, edit dock and
     * key handling branch on it.
     */
    private int tabMode;
    private Context context;
    /**
     * Set when storage is unmounted and cleared on the next mount, so a mount reloads media only
     * if an unmount came before it.
     */
    private boolean mediaUnmounted = false;
    /**
     * True only while showTabHost rewrites the tab selection; the tab focus listeners test it and
     * skip switching pages during that time.
     */
    private AtomicBoolean tabSwitching = new AtomicBoolean(false);
    /**
     * Start position handed to AllPhotosPage; initFromIntent fills it from the intent and resets
     * it to 0 right after, so later default-page starts open at position 0.
     */
    private int mediaPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the overlay feature lets the
        // action bar float over the content instead of pushing it down.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // dismiss the keyguard if requested and leave full screen
        final Intent intent = getIntent();
        // The "dismiss-keyguard" extra defaults to false, so the keyguard is dismissed only when
        // the caller asks for it.
        if (intent.getBooleanExtra("dismiss-keyguard", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears just the fullscreen bit with a mask and writes the attributes back, leaving every
        // other window flag as it was.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        setContentView(R.layout.activity_gallery);

        // initServices runs first because it assigns context and handler and initialises
        // MediaLibrary, which the view setup, the sync and scan runnables and
        // startPhotoPageIfNeeded all rely on.
        initServices();
        initViews(savedInstanceState);
        startPhotoPageIfNeeded();
    }

    private void startPhotoPageIfNeeded() {
        // Opens PhotoActivity on top of this screen unless the caller passes the extra as false;
        // it defaults to true. The total counts local library items plus database Media rows whose
        // local_deleted is false, so 0 local and 2 remote items (2 > 0) still launch it, while an
        // empty gallery stays here.
        boolean needStartPhoto = getIntent().getBooleanExtra("extra_need_start_photo", true);
        int localMediaCount = MediaLibrary.getInstance().getCount();
        int remoteMediaCount = new Select().from(Media.class).where("local_deleted=?", false).count();
        if (needStartPhoto && (localMediaCount + remoteMediaCount) > 0) {
            // Before launching, the remote service is started and a resume is reported to
            // analytics, the same pair that onResume performs.
            startService(new Intent(this, RemoteService.class));
            MobclickAgent.onResume(this);
            Intent photoIntent = new Intent();
            photoIntent.setClass(this, PhotoActivity.class);
            startActivity(photoIntent);
        }
    }

    private void initServices() {
        context = this;

        // miscellaneous services
        handler = new Handler();
        // The store is obtained here with the context before any of the no-argument getInstance
        // calls elsewhere in this class; the returned instance is not kept.
        MediaDataStore.getInstance(context);
        // Observers registered on the content resolver here are removed in onDestroy through
        // peekInstance.
        DatabaseManager.getInstance(context).registerObservers(getContentResolver());
        MediaLibrary.getInstance().init(context);
        DataEventBus.getInstance().reloadMedia();

        // The token listener is installed before the receivers register, so a token gained after a
        // connectivity broadcast already has its sync handler in place.
        initTokenListener();
        registerTokenReceiver();
        registerNetReceiver();
        registerMediaReceiver();
        registerLauncherReceiver();
        // Queues the first DCIM scan one second from now through the debounced scanRunnable.
        schedulePhotoScan();
    }

    private Handler handler;
    /**
     * Self-rescheduling sync loop: each run syncs from the network with true and posts itself
     * again after 3 * 60 * 1000 = 180000 ms. It stops only when removeCallbacks is called, from
     * schedulePhotoSync or onDestroy.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log(TAG, "running PhotoSyncTask");
            DatabaseManager.peekInstance().syncGalleryFromNet(true);
            handler.postDelayed(syncRunnable, 3 * 60 * 1000);
        }
    };

    private void initViews(Bundle savedInstanceState) {
        initTopViews();
        setupGlRootView(savedInstanceState);
    }

    private void setupGlRootView(Bundle savedInstanceState) {
        // get the root view
        glRootView = (GLRootView) findViewById(R.id.gl_root_view);
        glRootView.setFocusable(true);
        // Forwards ordinary view focus changes to the GL root as window focus changes, so the GL
        // content sees focus whenever the root view holds it.
        glRootView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                glRootView.dispatchWindowFocusChanged(hasFocus);
            }
        });

        // restore the state
        Logger.log(TAG, "setupGlViews:" + savedInstanceState);
        // A saved state restores the page stack directly and skips initFromIntent, so no default
        // page is started and the intent position is not read.
        if (savedInstanceState != null) {
            getStateManager().restoreFromState(savedInstanceState);
        } else {
            initFromIntent();
        }
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        Logger.log(TAG, "initializeByIntent:" + intent.getAction());
        // The extra defaults to 0 when absent; it is kept only long enough for showDefaultPage to
        // copy it into the bundle.
        mediaPosition = intent.getIntExtra("extra_key_position", 0);
        showDefaultPage();
        mediaPosition = 0;
    }

    public void showDefaultPage() {
        showDefaultPage(true);
    }

    public void showDefaultPage(boolean bootAnim) {
        Bundle data = new Bundle();
        // The page receives a fixed media path through SelectionItem.fromPath, and its parent path
        // is the data manager's top set built with both image and video flags combined by bitwise
        // OR.
        data.putString("media-path", SelectionItem.fromPath("/local/all/-1051127226").toString());
        data.putString("parent-media-path",
                getDataManager().getTopSetPath(DataManager.INCLUDE_IMAGE | DataManager.INCLUDE_VIDEO));
        data.putBoolean("label_render", true);
        data.putInt("media-position", mediaPosition);
        data.putBoolean("boot-anim", bootAnim);
        Logger.log(TAG, "startDefaultPage data " + data);
        // After the page is started the tab state is forced to 0 with the default tab selected, so
        // tabMode and the tab highlights match whatever was shown.
        getStateManager().startState(AllPhotosPage.class, data);

        tabMode = 0;
        defaultTab.setSelected(true);
        monthTab.setSelected(false);
        customTab.setSelected(false);
    }

    /**
     * Starts the album list for the month path without touching the current filter; selecting this
     * tab therefore leaves any filter from the side list in place.
     */
    public void showMonthPage() {
        Bundle data = new Bundle();
        data.putString("media-path", "/zallato/month");
        getStateManager().startState(AlbumListPage.class, data);

        tabMode = 1;
        monthTab.setSelected(true);
        defaultTab.setSelected(false);
        customTab.setSelected(false);
    }

    /**
     * Same as showMonthPage but for the custom album path, with tabMode set to 2.
     */
    public void showCustomPage() {
        Bundle data = new Bundle();
        data.putString("media-path", "/zallato/custom");
        getStateManager().startState(AlbumListPage.class, data);

        tabMode = 2;
        customTab.setSelected(true);
        defaultTab.setSelected(false);
        monthTab.setSelected(false);
    }

    private void initTopViews() {
        inflater = getLayoutInflater();
        topPanel = (RelativeLayout) findViewById(R.id.photo_list_top_panel);
        backButton = (LinearLayout) findViewById(R.id.btn_back);
        titleView = (TextView) findViewById(R.id.top_panel_title);
        scrollBar = (ScrollBar) findViewById(R.id.scroll_bar);
        emptyPanel = (RelativeLayout) findViewById(R.id.empty);
        emptyNoView = (TextView) findViewById(R.id.empty_no);
        wxQrCodeView = (ImageView) findViewById(R.id.wx_qrcode);
        wxNoticeView = (TextView) findViewById(R.id.wx_notice);

        initTabViews();
        initBuddyList();
        initEditDock();
        initSettingsPanel();
        initPhotoFilter();
    }

    public void showTopTitle(String title) {
        // The title panel and tab host are swapped only when the title panel is hidden; if it is
        // already visible only the text changes.
        if (topPanel.getVisibility() != View.VISIBLE) {
            topPanel.setVisibility(View.VISIBLE);
            topTabHost.setVisibility(View.GONE);
        }
        titleView.setText(title);
    }

    private void setBackButtonVisible(boolean visible){
        if(visible){
            backButton.setVisibility(View.GONE);
        }else {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * In selection mode the title shows the selected count, for example a count of 3 is formatted
     * into the select_some_photo string, and a count of 0 shows the edit-mode text. Otherwise the
     * current filter decides: no title brings back the tab host for tabMode, a title is shown in
     * place of the tabs. The filter's title is read directly, so the store must hold a filter
     * whenever this runs outside selection mode.
     */
    public void updateTopView() {
        // edit mode, updating top view content
        ActivePage page = getStateManager().getTopState();
        if (page != null && page.isInSelectionMode()) {
            Logger.log(TAG, "updateTopView count " + page.getSelectedCount());
            if (page.getSelectedCount() > 0) {
                showTopTitle(String.format(
                        getResources().getString(R.string.select_some_photo),
                        page.getSelectedCount()));
            } else {
                showTopTitle(getResources().getString(R.string.edit_mode));
            }
            setBackButtonVisible(false);
        } else {
            MediaFilter filter = MediaDataStore.getInstance().getFilter();
            // gallery mode, update the tab host or the album title
            Logger.log(TAG, "updateTopView filter " + filter);
            if (filter.title == null) {
                // show tab host
                showTabHost(tabMode);
            } else {
                // user selected one album, update top view
                showTopTitle(filter.title);
                setBackButtonVisible(false);
            }
        }
    }

    /**
     * Each tab acts on focus gain: it marks itself selected and the other two not, and if it was
     * not selected already it starts its page, exits selection mode and logs an analytics click.
     * An already selected tab returns early, skipping resetToolButton.
     */
    private void initTabViews() {
        topTabHost = (LinearLayout) findViewById(R.id.photo_list_top_tab_host);
        defaultTab = (TextView) findViewById(R.id.photo_top_tab_default);
        defaultTab.setSelected(true);
        // Only the default tab resets the filter to AllFilter before showing its page; the month
        // and custom tabs keep the current filter.
        defaultTab.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.log(TAG, "mDefaultBtn onFocusChange " + hasFocus);
                if (hasFocus) {
                    if (!tabSwitching.get()) {
                        boolean isSelected = defaultTab.isSelected();
                        defaultTab.setSelected(true);
                        monthTab.setSelected(false);
                        customTab.setSelected(false);
                        if (isSelected) {
                            return;
                        }
                        MediaDataStore.getInstance().setFilter(new AllFilter());
                        showDefaultPage();
                        clearSelection();
                        CommonUtils.sendClickEvent(GalleryActivity.this, "默认");
                    }
                }
                resetToolButton();
            }
        });

        monthTab = (TextView) findViewById(R.id.photo_top_tab_month);
        monthTab.setSelected(false);
        monthTab.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.log(TAG, "mMonthBtn onFocusChange " + hasFocus);
                if (hasFocus) {
                    if (!tabSwitching.get()) {
                        boolean isSelected = monthTab.isSelected();
                        monthTab.setSelected(true);
                        defaultTab.setSelected(false);
                        customTab.setSelected(false);
                        if (isSelected) {
                            return;
                        }
                        showMonthPage();
                        clearSelection();
                        CommonUtils.sendClickEvent(GalleryActivity.this, "月份");
                    }
                }

                resetToolButton();
            }
        });

        customTab = (TextView) findViewById(R.id.photo_top_tab_custom);
        customTab.setSelected(false);
        customTab.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.log(TAG, "mCustomBtn onFocusChange " + hasFocus);
                if (hasFocus) {
                    if (!tabSwitching.get()) {
                        boolean isSelected = customTab.isSelected();
                        customTab.setSelected(true);
                        defaultTab.setSelected(false);
                        monthTab.setSelected(false);
                        if (isSelected) {
                            return;
                        }
                        showCustomPage();
                        clearSelection();
                        CommonUtils.sendClickEvent(GalleryActivity.this, "相簿");
                    }
                }
                resetToolButton();
            }
        });
    }

    public void showTabHost(int tabIndex) {
        // Shows the tabs and highlights the one matching tabIndex, with tabSwitching raised
        // meanwhile so the focus listeners do not start pages. A negative index resets both the
        // local index and tabMode to 0, and an index above 2 leaves the highlights unchanged.
        Logger.log(TAG, "showTopTabHost " + tabIndex);
        topPanel.setVisibility(View.GONE);
        topTabHost.setVisibility(View.VISIBLE);

        tabSwitching.set(true);
        if (tabIndex < 0) {
            tabIndex = tabMode = 0;
        }

        switch (tabIndex) {
            case 0:
                defaultTab.setSelected(true);
                monthTab.setSelected(false);
                customTab.setSelected(false);
                break;
            case 1:
                defaultTab.setSelected(false);
                monthTab.setSelected(true);
                customTab.setSelected(false);
                break;
            case 2:
                defaultTab.setSelected(false);
                monthTab.setSelected(false);
                customTab.setSelected(true);
                break;
        }
        tabSwitching.set(false);
    }

    private void initBuddyList() {
        // The filter list starts non-focusable; dispatchKeyEvent makes it focusable only when the
        // D-pad moves into it, so focus search cannot land on it by itself.
        buddyPanel = (RelativeLayout) findViewById(R.id.main_buddy_list);
        buddyList = (ListView) findViewById(R.id.buddy_list);
        buddyList.setFocusable(false);
        if (buddyItems == null) {
            buddyItems = new ArrayList<Map<String, Object>>();
        } else {
            buddyItems.clear();
        }
        buddyAdapter = new BuddyListAdapter();
        buddyList.setAdapter(buddyAdapter);
        // On gaining focus the row matching the current filter is selected: AllFilter 0,
        // FavouriteFilter 1, VideoFilter 2, ExternalStorageFilter 3 only when the adapter has at
        // least 4 rows, and any other or null filter 0. The settings panel is hidden and the
        // adapter redrawn in the focused style.
        buddyList.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.log(TAG, "mBuddyList onFocusChange " + hasFocus);
                if (hasFocus) {
                    buddyAdapter.setFocusState(BuddyListAdapter.BUDDY_FOCUSED);
                    hideSettingsPanel();
                    resetToolButton();
                    MediaFilter filter = MediaDataStore.getInstance().getFilter();
                    Logger.log(TAG, "mBuddyList onFocused filter " + filter);
                    // focus the buddy item matching the current filter
                    if (filter != null) {
                        if (filter instanceof AllFilter) {
                            buddyList.setSelection(0);
                        } else if (filter instanceof FavouriteFilter) {
                            buddyList.setSelection(1);
                        } else if (filter instanceof VideoFilter) {
                            buddyList.setSelection(2);
                        } else if (filter instanceof ExternalStorageFilter) {
                            if (buddyAdapter.getCount() >= 4) {
                                buddyList.setSelection(3);
                            }
                        } else {
                            buddyList.setSelection(0);
                        }
                    } else {
                        buddyList.setSelection(0);
                    }
                } else {
                    buddyAdapter.setFocusState(BuddyListAdapter.BUDDY_LOST_FOCUS);
                }
                buddyAdapter.notifyDataSetChanged();
            }
        });
        // Row 0 while the month or custom tab is active sends focus back to that tab instead of
        // changing the filter. Any other case sets the filter for the row; then a top page other
        // than AllPhotosPage is replaced by the default page with its boot animation, and an
        // AllPhotosPage showing a TagFilter is restarted without it. Example: tabMode 1 and row 2
        // gives a VideoFilter and, since the top page is an AlbumListPage, the default page, which
        // also sets tabMode to 0.
        buddyList.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.log(TAG, "mBuddyList onItemSelected " + position);
                buddyAdapter.setSelectedIndex(position);
                buddyAdapter.notifyDataSetChanged();
                hideSettingsPanel();
                resetToolButton();
                clearSelection();
                if (position == 0 && tabMode == 1) {
                    monthTab.setFocusable(true);
                    monthTab.requestFocus();
                } else if (position == 0 && tabMode == 2) {
                    customTab.setFocusable(true);
                    customTab.requestFocus();
                } else {
                    MediaFilter filter = MediaDataStore.getInstance().getFilter();
                    Logger.log(TAG, "mBuddyList onItemSelected filter " + filter);
                    boolean isInAlbum = filter instanceof TagFilter;
                    switch (position) {
                        case 0:
                            MediaDataStore.getInstance().setFilter(new AllFilter());
                            break;
                        case 1:
                            MediaDataStore.getInstance().setFilter(new FavouriteFilter());
                            break;
                        case 2:
                            MediaDataStore.getInstance().setFilter(new VideoFilter());
                            break;
                        case 3:
                            MediaDataStore.getInstance().setFilter(new ExternalStorageFilter());
                            break;
                    }
                    if (!(getStateManager().getTopState() instanceof AllPhotosPage)) {
                        showDefaultPage();
                    } else if (isInAlbum) {
                        showDefaultPage(false);
                    }
                }
                // The analytics label is the row's display name taken from its buddy_name entry.
                CommonUtils.sendClickEvent(GalleryActivity.this, (String) buddyItems.get(position).get("buddy_name"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger.log(TAG, "mBuddyList onNothingSelected ");
            }
        });
        // Click handling repeats the selection logic so a click or centre press applies the filter
        // even when the row was already selected and no selection event fires.
        buddyList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.log(TAG, "mBuddyList onItemClick " + position);
                buddyAdapter.setSelectedIndex(position);
                buddyAdapter.notifyDataSetChanged();
                hideSettingsPanel();
                resetToolButton();
                clearSelection();
                if (position == 0 && tabMode == 1) {
                    monthTab.setFocusable(true);
                    monthTab.requestFocus();
                } else if (position == 0 && tabMode == 2) {
                    customTab.setFocusable(true);
                    customTab.requestFocus();
                } else {
                    MediaFilter filter = MediaDataStore.getInstance().getFilter();
                    Logger.log(TAG, "mBuddyList onItemClick filter " + filter);
                    boolean isInAlbum = filter instanceof TagFilter;
                    switch (position) {
                        case 0:
                            MediaDataStore.getInstance().setFilter(new AllFilter());
                            break;
                        case 1:
                            MediaDataStore.getInstance().setFilter(new FavouriteFilter());
                            break;
                        case 2:
                            MediaDataStore.getInstance().setFilter(new VideoFilter());
                            break;
                        case 3:
                            MediaDataStore.getInstance().setFilter(new ExternalStorageFilter());
                            break;
                    }
                    if (!(getStateManager().getTopState() instanceof AllPhotosPage)) {
                        showDefaultPage();
                    } else if (isInAlbum) {
                        showDefaultPage(false);
                    }
                }
                CommonUtils.sendClickEvent(GalleryActivity.this, (String) buddyItems.get(position).get("buddy_name"));
            }
        });

        toolButton = (Button) findViewById(R.id.tool_button);
        // The tool button also starts non-focusable and is reached only through D-pad moves in
        // dispatchKeyEvent.
        toolButton.setFocusable(false);
        toolButton.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.log(TAG, "mToolBtn onFocusChange " + hasFocus);
                if (hasFocus) {
                    toolButton.setBackgroundColor(getResources().getColor(R.color.orange));
                    toolButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.buddy_more_selected), null, null);
                    if (CommonUtils.isDisabled()) {
                        if (photoPageController.getItemCount() != 0) {
                            showToolPressed();
                            onDialogDismissed();
                        }
                    } else {
                        showSettingsPanel();
                    }
                    buddyAdapter.setFocusState(BuddyListAdapter.TOOL_FOCUSED);
                    buddyAdapter.notifyDataSetChanged();
                    CommonUtils.sendClickEvent(GalleryActivity.this, "菜单");
                } else {
                    toolButton.setBackgroundColor(getResources().getColor(R.color.alpha));
                    toolButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_buddy_tool_selector), null, null);
                }
            }
        });
        // A click follows the focus branch without the colour change, then marks the adapter as
        // tool-focused so no filter row is drawn highlighted.
        toolButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isDisabled()) {
                    if (photoPageController.getItemCount() != 0) {
                        showToolPressed();
                        onDialogDismissed();
                    }
                } else {
                    showSettingsPanel();
                }
                buddyAdapter.setFocusState(BuddyListAdapter.TOOL_FOCUSED);
                buddyAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds the rows from scratch: photos, favourites and videos always, plus an external
     * storage row only outside an album and only when that storage holds media. The highlighted
     * row then follows the current filter; a storage filter with only 3 rows, or a null filter,
     * leaves the previous index.
     */
    public void refreshBuddyList(boolean isInAlbum) {
        if (buddyItems == null) {
            buddyItems = new ArrayList<Map<String, Object>>();
        } else {
            buddyItems.clear();
        }
        addAllPhotoBuddy();
        addFavouriteBuddy();
        addAllVideoBuddy();
        if (!isInAlbum) {
            addExternalStorageBuddy();
        }
        MediaFilter filter = MediaDataStore.getInstance().getFilter();
        // select the buddy item matching the current filter
        if (filter != null) {
            if (filter instanceof AllFilter) {
                buddyAdapter.setSelectedIndex(0);
            } else if (filter instanceof FavouriteFilter) {
                buddyAdapter.setSelectedIndex(1);
            } else if (filter instanceof VideoFilter) {
                buddyAdapter.setSelectedIndex(2);
            } else if (filter instanceof ExternalStorageFilter) {
                if (buddyAdapter.getCount() >= 4) {
                    buddyAdapter.setSelectedIndex(3);
                }
            } else {
                buddyAdapter.setSelectedIndex(0);
            }
        }
        buddyAdapter.notifyDataSetChanged();
    }

    private void addAllPhotoBuddy() {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("buddy_icon", getResources().getDrawable(R.drawable.buddy_list_photo_icon_selector));
        item.put("buddy_name", getResources().getString(R.string.all_photo));
        buddyItems.add(item);
    }

    private void addFavouriteBuddy() {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("buddy_icon", getResources().getDrawable(R.drawable.buddy_list_favour_icon_selector));
        item.put("buddy_name", getResources().getString(R.string.favorite_photo));
        buddyItems.add(item);
    }

    private void addAllVideoBuddy() {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("buddy_icon", getResources().getDrawable(R.drawable.buddy_list_video_icon_selector));
        item.put("buddy_name", getResources().getString(R.string.all_video));
        buddyItems.add(item);
    }

    /**
     * queryMedias runs on every refresh just to decide whether the storage row exists; an empty
     * result hides the row, which makes row index 3 unavailable.
     */
    private void addExternalStorageBuddy() {
        // add external storage item only if it holds media
        if (!CollectionUtils.isEmpty(MediaDataStore.getInstance().queryMedias(new ExternalStorageFilter()))) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("buddy_icon", getResources().getDrawable(R.drawable.buddy_list_storage_icon_selector));
            item.put("buddy_name", getResources().getString(R.string.external_storage));
            buddyItems.add(item);
        }
    }

    private void initEditDock() {
        editPanel = (RelativeLayout) findViewById(R.id.edit_list_panel);
        editDeleteButton = (Button) findViewById(R.id.edit_delete);
        editRenameButton = (Button) findViewById(R.id.edit_rename);
        editBackButton = (Button) findViewById(R.id.edit_back);

        // The delete button's action depends on its current label, which updateEditDock sets: the
        // confirm label moves the selected media into albumName and slides the dock away, while
        // the delete or remove label opens the confirmation dialog. Any other label does nothing
        // apart from the analytics event.
        editDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String label = editDeleteButton.getText().toString();
                if (getResources().getString(R.string.confirm).equals(label)) {
                    uploadSelectedMedia();
                    hideEditDock();
                } else if (getResources().getString(R.string.edit_delete).equals(label) || getResources().getString(R.string.edit_remove).equals(label)) {
                    showDeleteDialog();
                }
                CommonUtils.sendClickEvent(GalleryActivity.this, "删除（编辑模式）");
            }
        });
        editRenameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlbumNameDialog(false);
                CommonUtils.sendClickEvent(GalleryActivity.this, "重命名（编辑模式）");
            }
        });
        editBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditDock();
                CommonUtils.sendClickEvent(GalleryActivity.this, "返回（编辑模式）");
            }
        });
        // Kept hidden at start; showEditDock makes it visible at the start of its slide.
        editPanel.setVisibility(View.GONE);
    }

    /**
     * With removeAlbumPage the delete button becomes a confirm button and rename is hidden.
     * Otherwise it reads remove under a FavouriteFilter or a TagFilter that is not an AlbumFilter,
     * and delete elsewhere; it is focusable with its normal icon only when at least one item is
     * selected, greyed at zero.
     */
    public void updateEditDock(boolean removeAlbumPage) {
        // update the edit dock buttons for the current selection
        ActivePage page = getStateManager().getTopState();
        int count = page == null ? 0 : page.getSelectedCount();
        Logger.log(TAG, "updateEditDock count " + count);
        Resources res = getResources();
        if (removeAlbumPage) {
            editDeleteButton.setText(res.getString(R.string.confirm));
            if (count > 0) {
                editDeleteButton.setFocusable(true);
                editDeleteButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.btn_edit_confirm_icon_selector), null, null);
                editDeleteButton.setTextColor(getResources().getColor(R.color.buddy_list_txt_selector));
            } else {
                editDeleteButton.setFocusable(false);
                editDeleteButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.edit_confirm_noclick), null, null);
                editDeleteButton.setTextColor(getResources().getColor(R.color.btn_noclick));
            }
            editRenameButton.setVisibility(View.GONE);
        } else {
            MediaFilter filter = MediaDataStore.getInstance().getFilter();
            if (filter instanceof FavouriteFilter
                    || (filter instanceof TagFilter && !(filter instanceof AlbumFilter))) {
                editDeleteButton.setText(res.getString(R.string.edit_remove));
                if (count > 0) {
                    editDeleteButton.setFocusable(true);
                    editDeleteButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.btn_edit_remove_icon_selector), null, null);
                    editDeleteButton.setTextColor(getResources().getColor(R.color.buddy_list_txt_selector));
                } else {
                    editDeleteButton.setFocusable(false);
                    editDeleteButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.edit_remove_noclick), null, null);
                    editDeleteButton.setTextColor(getResources().getColor(R.color.btn_noclick));
                }
            }
            else {
                editDeleteButton.setText(res.getString(R.string.edit_delete));
                if (count > 0) {
                    editDeleteButton.setFocusable(true);
                    editDeleteButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.btn_edit_delete_icon_selector), null, null);
                    editDeleteButton.setTextColor(getResources().getColor(R.color.buddy_list_txt_selector));
                } else {
                    editDeleteButton.setFocusable(false);
                    editDeleteButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.edit_delete_noclick), null, null);
                    editDeleteButton.setTextColor(getResources().getColor(R.color.btn_noclick));
                }
            }

            editRenameButton.setVisibility(View.VISIBLE);
            // Rename is enabled only on the custom tab, outside a TagFilter, with exactly one item
            // selected: 1 selected album enables it, while 0 or 2 leave it greyed and
            // non-focusable.
            if(tabMode == 2 && !(filter instanceof TagFilter)){
                if (count == 1) {
                    editRenameButton.setFocusable(true);
                    editRenameButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.btn_edit_rename_icon_selector), null, null);
                    editRenameButton.setTextColor(getResources().getColor(R.color.buddy_list_txt_selector));
                } else {
                    editRenameButton.setFocusable(false);
                    editRenameButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.edit_rename_noclick), null, null);
                    editRenameButton.setTextColor(getResources().getColor(R.color.btn_noclick));
                }
            }else{
                editRenameButton.setFocusable(false);
                editRenameButton.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.edit_rename_noclick), null, null);
                editRenameButton.setTextColor(getResources().getColor(R.color.btn_noclick));
            }
        }
    }

    /**
     * Told true once the dock has finished sliding in, and false both when the slide out starts
     * and when it ends; it is called without a null check, so it must be set before the dock
     * moves.
     */
    public interface DockVisibilityListener {
        void onDockVisibilityChanged(boolean dockVisibility);
    }

    private DockVisibilityListener dockListener;

    public void setDockListener(DockVisibilityListener listener) {
        dockListener = listener;
    }

    public void showEditDock() {
        // Slides the dock in from one dock width to the left over 200 ms with deceleration. When
        // the slide ends the filter panel becomes invisible and the list non-focusable, so a left
        // key from the GL view reaches the dock's buttons instead of the list.
        final int moveDist = getResources().getDimensionPixelSize(R.dimen.photo_list_dock_width);
        ValueAnimator anim = ObjectAnimator.ofFloat(editPanel, "translationX", -moveDist, 0);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                glRootView.requestFocus();
                editPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                glRootView.requestFocus();
                editPanel.setVisibility(View.VISIBLE);
                buddyList.setFocusable(false);
                buddyPanel.setVisibility(View.INVISIBLE);
                dockListener.onDockVisibilityChanged(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.start();
    }

    private void hideEditDock() {
        // The reverse slide: the filter panel is shown as soon as the slide starts so it is
        // visible behind the dock, and the dock is set to GONE only once it has moved fully off
        // screen.
        final int moveDist = getResources().getDimensionPixelSize(R.dimen.photo_list_dock_width);
        ValueAnimator anim = ObjectAnimator.ofFloat(editPanel, "translationX", 0, -moveDist);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                buddyPanel.setVisibility(View.VISIBLE);
                glRootView.requestFocus();
                dockListener.onDockVisibilityChanged(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                editPanel.setVisibility(View.GONE);
                buddyPanel.setVisibility(View.VISIBLE);
                glRootView.requestFocus();
                dockListener.onDockVisibilityChanged(false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.start();
    }

    private LinearLayout settingsPanel;

    private SettingsItem friendItem;
    private SettingsItem bindItem;
    private SettingsItem upgradeItem;
    private SettingsItem musicItem;
    private SettingsItem aboutItem;
    private SettingsItem helpItem;

    /**
     * The settings panel starts hidden. Each item is made focusable and clickable, swaps to its
     * pressed icon and selected text colour on focus, restores both on blur, and starts its screen
     * or action on click.
     */
    private void initSettingsPanel() {
        settingsPanel = (LinearLayout) findViewById(R.id.settings);
        settingsPanel.setFocusable(true);
        settingsPanel.setVisibility(View.GONE);

        Resources res = getResources();
        friendItem = (SettingsItem) findViewById(R.id.settings_item_friend);
        friendItem.setIcon(res.getDrawable(R.drawable.btn_settings_friend_icon_selector));
        friendItem.setName(res.getString(R.string.settings_friend));
        friendItem.setFocusable(true);
        friendItem.setClickable(true);
        friendItem.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    friendItem.setIconResource(R.drawable.settings_friend_pressed);
                    friendItem.setNameColor(getResources().getColor(R.color.common_txt_selected));
                } else {
                    friendItem.setIconResource(R.drawable.btn_settings_friend_icon_selector);
                    friendItem.setNameColor(getResources().getColor(R.color.dialog_list_text));
                }
            }
        });
        friendItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GalleryActivity.this, FriendListActivity.class));
                CommonUtils.sendClickEvent(GalleryActivity.this, "用户管理");
            }
        });

        bindItem = (SettingsItem) findViewById(R.id.settings_item_bind);
        bindItem.setIcon(res.getDrawable(R.drawable.btn_settings_bind_icon_selector));
        bindItem.setName(res.getString(R.string.settings_bind));
        bindItem.setFocusable(true);
        bindItem.setClickable(true);
        bindItem.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    bindItem.setIconResource(R.drawable.settings_bind_pressed);
                    bindItem.setNameColor(getResources().getColor(R.color.common_txt_selected));
                } else {
                    bindItem.setIconResource(R.drawable.btn_settings_bind_icon_selector);
                    bindItem.setNameColor(getResources().getColor(R.color.dialog_list_text));
                }
            }
        });
        bindItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GalleryActivity.this, BindQrCodeActivity.class));
                CommonUtils.sendClickEvent(GalleryActivity.this, "绑定");
            }
        });

        upgradeItem = (SettingsItem) findViewById(R.id.settings_item_upgrade);
        upgradeItem.setIcon(res.getDrawable(R.drawable.btn_settings_upgrade_icon_selector));
        upgradeItem.setName(res.getString(R.string.settings_upgrade));
        upgradeItem.setFocusable(true);
        upgradeItem.setClickable(true);
        upgradeItem.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    upgradeItem.setIconResource(R.drawable.settings_upgrade_pressed);
                    upgradeItem.setNameColor(getResources().getColor(R.color.common_txt_selected));
                } else {
                    upgradeItem.setIconResource(R.drawable.btn_settings_upgrade_icon_selector);
                    upgradeItem.setNameColor(getResources().getColor(R.color.dialog_list_text));
                }
            }
        });
        // Shows a toast that an update check is running, then asks the update agent for a forced
        // check.
        upgradeItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GalleryActivity.this, getResources().getString(R.string.checking_update), Toast.LENGTH_LONG).show();
                UmengUpdateAgent.forceUpdate(GalleryActivity.this);
                CommonUtils.sendClickEvent(GalleryActivity.this, "检测升级");
            }
        });

        musicItem = (SettingsItem) findViewById(R.id.settings_item_music);
        musicItem.setIcon(res.getDrawable(R.drawable.btn_settings_music_icon_selector));
        musicItem.setName(res.getString(R.string.settings_music));
        musicItem.setFocusable(true);
        musicItem.setClickable(true);
        musicItem.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    musicItem.setIconResource(R.drawable.settings_music_pressed);
                    musicItem.setNameColor(getResources().getColor(R.color.common_txt_selected));
                } else {
                    musicItem.setIconResource(R.drawable.btn_settings_music_icon_selector);
                    musicItem.setNameColor(getResources().getColor(R.color.dialog_list_text));
                }
            }
        });
        musicItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GalleryActivity.this, MusicListActivity.class));
                CommonUtils.sendClickEvent(GalleryActivity.this, "背景音乐");
            }
        });

        aboutItem = (SettingsItem) findViewById(R.id.settings_item_about);
        aboutItem.setIcon(res.getDrawable(R.drawable.btn_settings_about_icon_selector));
        aboutItem.setName(res.getString(R.string.settings_about));
        aboutItem.setFocusable(true);
        aboutItem.setClickable(true);
        aboutItem.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    aboutItem.setIconResource(R.drawable.settings_about_pressed);
                    aboutItem.setNameColor(getResources().getColor(R.color.common_txt_selected));
                } else {
                    aboutItem.setIconResource(R.drawable.btn_settings_about_icon_selector);
                    aboutItem.setNameColor(getResources().getColor(R.color.dialog_list_text));
                }
            }
        });
        aboutItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAboutDialog();
                CommonUtils.sendClickEvent(GalleryActivity.this, "关于");
            }
        });

        helpItem = (SettingsItem) findViewById(R.id.settings_item_help);
        helpItem.setIcon(res.getDrawable(R.drawable.btn_settings_help_icon_selector));
        helpItem.setName(res.getString(R.string.settings_help));
        helpItem.setFocusable(true);
        helpItem.setClickable(true);
        helpItem.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    helpItem.setIconResource(R.drawable.settings_help_pressed);
                    helpItem.setNameColor(getResources().getColor(R.color.common_txt_selected));
                } else {
                    helpItem.setIconResource(R.drawable.btn_settings_help_icon_selector);
                    helpItem.setNameColor(getResources().getColor(R.color.dialog_list_text));
                }
            }
        });
        helpItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the guide screen; unlike the other items it sends no analytics click.
                startActivity(new Intent(GalleryActivity.this, GuideActivity.class));
            }
        });
    }

    /**
     * While the panel is open the GL view cannot take focus, so focus stays in the panel;
     * hideSettingsPanel makes it focusable again. The tool button's selected state marks the panel
     * as open, which the back key tests.
     */
    public void showSettingsPanel() {
        toolButton.setSelected(true);
        glRootView.setFocusable(false);
        settingsPanel.setVisibility(View.VISIBLE);
    }

    public void hideSettingsPanel() {
        toolButton.setSelected(false);
        glRootView.setFocusable(true);
        settingsPanel.setVisibility(View.GONE);
    }

    private void initPhotoFilter() {
        // The controller is created at the end of the top view setup, after the tool button
        // exists, and resetToolButton then refreshes its menu.
        photoPageController = new PhotoPageController(this);
        resetToolButton();
    }

    public PhotoPageController getPhotoPageController() {
        return photoPageController;
    }

    public void onDialogDismissed() {
    }

    public void onPageRefreshed() {
    }

    @SuppressLint("NewApi")
    public void showToolPressed() {
        if (toolButton.getVisibility() == View.VISIBLE) {
            toolButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.buddy_more_pressed), null, null);
            if (photoPageController != null) {
                photoPageController.setMenuVisible(false);
            }
        }
    }

    @SuppressLint("NewApi")
    public void resetToolButton() {
        toolButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_buddy_tool_selector), null, null);
        if (photoPageController != null) {
            photoPageController.refreshMenu();
        }
    }

    public void requestGlFocus() {
        glRootView.requestFocus();
    }

    /**
     * With more than one page state the filter is reset to AllFilter and the top state finished,
     * returning to the list below it. At the root an AlbumFilter returns to the month list and
     * anything else to the custom list.
     */
    public void goBack() {
        // from photo(full screen) to photo list in filtered album
        if (getStateManager().getStateCount() > 1) {
            MediaDataStore.getInstance().setFilter(new AllFilter());
            getStateManager().finishState(getStateManager().getTopState());
        }
        // from photo list in filtered album to album list
        else {
            if (MediaDataStore.getInstance().getFilter() instanceof AlbumFilter) {
                showMonthPage();
            } else {
                showCustomPage();
            }
        }
        onDialogDismissed();
    }

    public ScrollBar getScrollBar() {
        return scrollBar;
    }

    public RelativeLayout getEmptyPanel() {
        return emptyPanel;
    }

    public TextView getEmptyNoView() {
        return emptyNoView;
    }

    public ImageView getWxQrCodeView() {
        return wxQrCodeView;
    }

    public TextView getWxNoticeView() {
        return wxNoticeView;
    }

    public int getTabMode() {
        return tabMode;
    }

    public void setTabMode(int tabMode) {
        this.tabMode = tabMode;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(TAG, "onStart");

        // miscellaneous services
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        schedulePhotoSync();
    }

    private void schedulePhotoSync() {
        // Removing any pending run first means repeated onStart calls restart the loop one second
        // later instead of running two loops in parallel.
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The remote service is started on every resume, together with the analytics resume report
        // paired with onPause.
        startService(new Intent(this, RemoteService.class));
        MobclickAgent.onResume(this);
        getLifecycleManager().resume();
        resumeViews();
    }

    /**
     * Limits the edit-mode hint toast to the first window focus of this activity instance.
     */
    private boolean firstFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.log(TAG, "onWindowFocusChanged " + hasFocus);
        if (hasFocus) {
            if (firstFocus) {
                firstFocus = false;
                Toast.makeText(this, getResources().getString(R.string.notice_edit_mode), Toast.LENGTH_LONG).show();
            }
            // While settings are hidden, regaining window focus, for example after a dialog or
            // another activity, clears the focused view and hands focus to the GL view.
            if (settingsPanel.getVisibility() != View.VISIBLE) {
                Logger.log(TAG, "currentFocus " + getCurrentFocus());
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                glRootView.requestFocus();
            }
        }
    }

    /**
     * Top bar and filter list are refreshed only while settings are hidden; with the panel open
     * they are left untouched. The edit dock labels are recomputed when the top page is in
     * selection mode, since the selection may have changed while away.
     */
    public void resumeViews() {
        Logger.log(TAG, "resumeGuideViews");
        if (settingsPanel.getVisibility() != View.VISIBLE) {
            updateTopView();
            refreshBuddyList(false);
            resetToolButton();
        }
        // check if edit panel needs to be updated
        ActivePage page = getStateManager().getTopState();
        if (page != null) {
            if (page.isInSelectionMode()) {
                updateEditDock(false);
            }
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Ending an action mode shows the tool button again before the base class handles the end.
        toolButton.setVisibility(View.VISIBLE);
        super.onActionModeFinished(mode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both Handler loops are removed first, so neither a sync nor a scan runs after
        // destruction; then EventBus, content observers and all four receivers are released.
        handler.removeCallbacks(syncRunnable);
        handler.removeCallbacks(scanRunnable);
        // miscellaneous services
        EventBus.getDefault().unregister(this);
        DatabaseManager.peekInstance().unregisterObservers(getContentResolver());
        unregisterTokenReceiver();
        unregisterNetReceiver();
        unregisterLauncherReceiver();
        unregisterMediaReceiver();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        //do nothing
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled;

        // Sources in the position class, such as a touchpad, report absolute pad coordinates that
        // are scaled to the window. Example: a pad maximum of 1000 on X, a decor width of 1920 and
        // an event at x 500 give 500 * (1920 / 1000) = 960.
        boolean isTouchPad = (event.getSource() & InputDevice.SOURCE_CLASS_POSITION) != 0;

        if (isTouchPad) {
            float rangeX = event.getDevice().getMotionRange(MotionEvent.AXIS_X).getMax();
            float rangeY = event.getDevice().getMotionRange(MotionEvent.AXIS_Y).getMax();

            View decor = getWindow().getDecorView();

            float newX = event.getX() * (decor.getWidth() / rangeX);
            float newY = event.getY() * (decor.getHeight() / rangeY);

            // A new touch event with the scaled coordinates and the original times, action and
            // meta state is sent through the normal touch path; other sources go to the base
            // class.
            handled = dispatchTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                    event.getAction(), newX, newY, event.getMetaState()));
        } else {
            handled = super.onGenericMotionEvent(event);
        }

        return handled;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only ACTION_DOWN gets custom handling. result starts as true, so any branch that does not
     * call a dispatch counts the key as consumed. Focus moves are done by making only the target
     * focusable, requesting focus, and making the neighbours non-focusable, which keeps the
     * system's focus search from jumping elsewhere.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        Logger.log(TAG, "dispatchKeyEvent keyCode " + keyCode + " keyAction " + action);

        switch (action) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (glRootView.isFocused()) {
                            // Left on the GL view goes to it first; only if it does not consume
                            // the key does focus leave, to the filter list when that panel is
                            // visible, else to the first focusable edit dock button in the order
                            // delete, rename, back, else to the default handling.
                            if (!glRootView.dispatchKeyEvent(event)) {
                                if (buddyPanel.getVisibility() == View.VISIBLE) {
                                    buddyList.setFocusable(true);
                                    buddyList.requestFocus();
                                } else if (editPanel.getVisibility() == View.VISIBLE) {
                                    if (editDeleteButton.isFocusable()) {
                                        editDeleteButton.requestFocus();
                                    } else if (editRenameButton.isFocusable()) {
                                        editRenameButton.requestFocus();
                                    } else {
                                        editBackButton.requestFocus();
                                    }
                                } else {
                                    result = super.dispatchKeyEvent(event);
                                }
                            }
                        } else {

                            // With no items in the controller, keys outside the GL view go to the
                            // controller instead of the tab and settings navigation.
                            if (photoPageController.getItemCount() == 0) {
                                result = photoPageController.handleKey(event);
                            } else {

                                // Left walks the tabs from custom to month to default, and from
                                // the default tab on to the filter list when its panel is visible;
                                // from the bind or upgrade settings items it returns to the tool
                                // button.
                                if (customTab.isFocused()) {
                                    monthTab.setFocusable(true);
                                    monthTab.requestFocus();
                                    defaultTab.setFocusable(false);
                                    customTab.setFocusable(false);
                                } else if (monthTab.isFocused()) {
                                    defaultTab.setFocusable(true);
                                    defaultTab.requestFocus();
                                    monthTab.setFocusable(false);
                                    customTab.setFocusable(false);
                                } else if (defaultTab.isFocused()) {
                                    boolean buddyFocused = false;
                                    if (buddyPanel.getVisibility() == View.VISIBLE) {
                                        buddyList.setFocusable(true);
                                        buddyList.requestFocus();
                                        buddyFocused = true;
                                    }
                                    defaultTab.setFocusable(false);
                                    monthTab.setFocusable(false);
                                    customTab.setFocusable(false);
                                    if (buddyFocused)
                                        return result;
                                    result = super.dispatchKeyEvent(event);
                                } else if(bindItem.isFocused() || upgradeItem.isFocused()){
                                    toolButton.setFocusable(true);
                                    toolButton.requestFocus();
                                    return result;
                                } else {
                                    result = super.dispatchKeyEvent(event);
                                }
                            }

                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right moves from the filter list into the GL view, walks the tabs from
                        // default to month to custom, and from the tool button into the settings
                        // panel at the bind item.
                        if (buddyList.isFocused()) {
                            glRootView.requestFocus();
                            buddyList.setFocusable(false);
                        } else if (glRootView.isFocused()) {
                            result = glRootView.dispatchKeyEvent(event);
                        } else {
                            if (photoPageController.getItemCount() == 0) {
                                result = photoPageController.handleKey(event);
                            } else {

                                if (defaultTab.isFocused()) {
                                    monthTab.setFocusable(true);
                                    monthTab.requestFocus();
                                    defaultTab.setFocusable(false);
                                    customTab.setFocusable(false);
                                } else if (monthTab.isFocused()) {
                                    customTab.setFocusable(true);
                                    customTab.requestFocus();
                                    defaultTab.setFocusable(false);
                                    monthTab.setFocusable(false);
                                } else if(toolButton.isFocused()){
                                    bindItem.requestFocus();
                                    toolButton.setFocusable(false);
                                } else {
                                    result = super.dispatchKeyEvent(event);
                                }
                            }

                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Down from any tab drops into the GL view. From the filter list it moves
                        // to the tool button only when the selected row is the last visible one:
                        // with 4 rows all shown, last visible 3 and selected 3 match.
                        if (defaultTab.isFocused() || monthTab.isFocused() || customTab.isFocused()) {
                            glRootView.requestFocus();
                            defaultTab.setFocusable(false);
                            monthTab.setFocusable(false);
                            customTab.setFocusable(false);
                        } else if (glRootView.isFocused()) {
                            result = glRootView.dispatchKeyEvent(event);
                        } else {
                            if (buddyList.getLastVisiblePosition() == buddyList.getSelectedItemPosition()
                                    && buddyList.isFocused()) {
                                toolButton.setFocusable(true);
                                toolButton.requestFocus();
                                buddyList.setFocusable(false);
                                return result;
                            }
                            result = super.dispatchKeyEvent(event);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Up from the GL view, when it does not consume the key and the tabs are
                        // showing, focuses the currently selected tab, or the default tab if none
                        // is selected. Up from the tool button returns to the filter list.
                        if (glRootView.isFocused()) {
                            if (!glRootView.dispatchKeyEvent(event)) {
                                if (topTabHost.getVisibility() == View.VISIBLE) {
                                    if (defaultTab.isSelected()) {
                                        defaultTab.setFocusable(true);
                                        defaultTab.requestFocus();
                                        monthTab.setFocusable(false);
                                        customTab.setFocusable(false);
                                    } else if (monthTab.isSelected()) {
                                        monthTab.setFocusable(true);
                                        monthTab.requestFocus();
                                        defaultTab.setFocusable(false);
                                        customTab.setFocusable(false);
                                    } else if (customTab.isSelected()) {
                                        customTab.setFocusable(true);
                                        customTab.requestFocus();
                                        defaultTab.setFocusable(false);
                                        monthTab.setFocusable(false);
                                    } else {
                                        defaultTab.setFocusable(true);
                                        defaultTab.requestFocus();
                                        monthTab.setFocusable(false);
                                        customTab.setFocusable(false);
                                    }
                                    return result;
                                }
                                result = super.dispatchKeyEvent(event);
                            }
                        } else if (toolButton.isFocused()) {
                            buddyList.setFocusable(true);
                            buddyList.requestFocus();
                            toolButton.setFocusable(false);
                            return result;
                        } else {
                            result = super.dispatchKeyEvent(event);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Centre and Enter go straight to the GL view when it has focus, bypassing
                        // the activity's default dispatch.
                        if (glRootView.isFocused()) {
                            result = glRootView.dispatchKeyEvent(event);
                        } else {
                            result = super.dispatchKeyEvent(event);
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        // Back is handled in priority order: an open edit dock lets the GL view
                        // handle the key and then slides the dock away; a showing action bar lets
                        // the GL view handle it; an empty controller just refocuses the GL view;
                        // an open settings panel asks to quit. Otherwise a page above the root
                        // under an AlbumFilter or TagFilter resets the filter and pops the page,
                        // and any other case asks to quit.
                        if (editPanel.getVisibility() == View.VISIBLE) {
                            glRootView.requestFocus();
                            result = glRootView.dispatchKeyEvent(event);
                            hideEditDock();
                            return result;
                        } else if (getActionBar().isShowing()) {
                            glRootView.requestFocus();
                            result = glRootView.dispatchKeyEvent(event);
                            onDialogDismissed();
                            resetToolButton();
                            return result;
                        } else if(photoPageController.getItemCount() == 0){
                            glRootView.requestFocus();
                            resetToolButton();
                        }else if(toolButton.isSelected())
                        {
                            showQuitDialog();
                        }
                        else {
                            // from photo(full screen) to photo list in filtered album
                            if (getStateManager().getStateCount() > 1) {
                                if (MediaDataStore.getInstance().getFilter() instanceof AlbumFilter
                                        || MediaDataStore.getInstance().getFilter() instanceof TagFilter) {
                                    MediaDataStore.getInstance().setFilter(new AllFilter());
                                    getStateManager().finishState(getStateManager().getTopState());
                                } else {
                                    showQuitDialog();
                                }
                            } else {
                                showQuitDialog();
                            }
                        }
                        // The analytics event is not sent for the edit dock and action bar cases,
                        // which return early.
                        CommonUtils.sendClickEvent(this, "返回（物理按键）");
                        break;
                    case KeyEvent.KEYCODE_A:
                        // The A key toggles the edit dock. It opens only while settings and the
                        // empty panel are hidden, and not for the month list with AllFilter, where
                        // no album is open: tabMode 1 with AllFilter shows nothing, tabMode 1 with
                        // an AlbumFilter shows the dock.
                        if (editPanel.getVisibility() == View.VISIBLE) {
                            glRootView.requestFocus();
                            dockListener.onDockVisibilityChanged(false);
                            hideEditDock();
                        } else if (settingsPanel.getVisibility() != View.VISIBLE && getEmptyPanel().getVisibility() != View.VISIBLE) {
                            MediaFilter filter = MediaDataStore.getInstance().getFilter();
                            if (tabMode != 1 || !(filter instanceof AllFilter)) {
                                updateEditDock(false);
                                showEditDock();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        // When CommonUtils.isDisabled() is true, Menu shows the tool button as
                        // pressed, first pulling focus from the tabs and list back to the GL view;
                        // with no items or no visible tool button it refocuses the GL view
                        // instead. Otherwise Menu toggles the edit dock exactly as the A key does.
                        if (CommonUtils.isDisabled()) {
                            if(photoPageController.getItemCount() == 0){
                                glRootView.requestFocus();
                                resetToolButton();
                            }else if (toolButton.getVisibility() == View.VISIBLE) {
                                if (!glRootView.isFocused()) {
                                    glRootView.requestFocus();
                                    buddyList.setFocusable(false);
                                    defaultTab.setFocusable(false);
                                    monthTab.setFocusable(false);
                                    customTab.setFocusable(false);
                                }
                                showToolPressed();
                            } else {
                                glRootView.requestFocus();
                                resetToolButton();
                            }
                        } else {
                            if (editPanel.getVisibility() == View.VISIBLE) {
                                glRootView.requestFocus();
                                dockListener.onDockVisibilityChanged(false);
                                hideEditDock();
                            } else if (settingsPanel.getVisibility() != View.VISIBLE
                                    && getEmptyPanel().getVisibility() != View.VISIBLE) {
                                MediaFilter filter = MediaDataStore.getInstance().getFilter();
                                if (tabMode != 1 || !(filter instanceof AllFilter)) {
                                    updateEditDock(false);
                                    showEditDock();
                                }
                            }
                        }
                        CommonUtils.sendClickEvent(this, "菜单（物理按键）");
                        break;
                    default:
                        result = super.dispatchKeyEvent(event);
                        break;
                }
                break;
            case KeyEvent.ACTION_UP:
                // Key releases always go to the default dispatch, even when the matching press was
                // handled here.
                result = super.dispatchKeyEvent(event);
                break;
            default:
                result = super.dispatchKeyEvent(event);
                break;
        }
        return result;
    }

    /**
     * Leaves selection mode on the top page if it is in it; used whenever a tab, filter or dialog
     * action changes what is shown.
     */
    private void clearSelection() {
        ActivePage currentPage = getStateManager().getTopState();
        if (currentPage != null && currentPage.isInSelectionMode()) {
            currentPage.exitSelectionMode();
        }
    }

    /**
     * Draws the filter rows from buddyItems. The selected row gets the focused background and
     * pressed icon under BUDDY_FOCUSED, or the selected icon under BUDDY_LOST_FOCUS; TOOL_FOCUSED
     * matches neither branch, so every row is then drawn with its own selector icon and no arrow.
     */
    private class BuddyListAdapter extends BaseAdapter {
        private static final int BUDDY_FOCUSED = 1;
        private static final int BUDDY_LOST_FOCUS = 2;
        private static final int TOOL_FOCUSED = 3;
        /**
         * Defaults to 0, so the first row is the selected row until the filter or a selection sets
         * it.
         */
        private int selectedIndex;
        private int focusState = BUDDY_LOST_FOCUS;

        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        public void setFocusState(int state) {
            focusState = state;
        }

        @Override
        public int getCount() {
            return buddyItems == null ? 0 : buddyItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return buddyItems == null ? null : buddyItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        private class BuddyViewHolder {
            LinearLayout background;
            ImageView icon;
            TextView name;
            ImageView arrow;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            BuddyViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_buddy, parent, false);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Row height scales with screen height as 145/768 of it, multiplied before
                // dividing so integer division loses little: 1080 * 145 / 768 = 156600 / 768 = 203
                // pixels.
                layoutParams.height = GalleryApp.getInstance().getScreenHeight() * 145 / 768;
                view.setLayoutParams(layoutParams);
                holder = new BuddyViewHolder();
                holder.background = (LinearLayout) view.findViewById(R.id.buddy_bg);
                holder.icon = (ImageView) view.findViewById(R.id.buddy_icon);
                holder.name = (TextView) view.findViewById(R.id.buddy_name);
                holder.arrow = (ImageView) view.findViewById(R.id.buddy_select_arrow);
                view.setTag(holder);
            } else {
                holder = (BuddyViewHolder) view.getTag();
            }

            if (selectedIndex == pos && focusState == BUDDY_FOCUSED) {
                holder.background.setBackgroundResource(R.color.common_bg_focused);
                // Only positions 0 to 3 have highlight icons; a row past 3 would keep the icon
                // left in the recycled view.
                switch (pos) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.buddy_all_photo_pressed);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.buddy_favour_pressed);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.buddy_video_pressed);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.buddy_external_storage_pressed);
                        break;
                }
                holder.name.setTextColor(getResources().getColor(R.color.common_txt_focused));
                holder.arrow.setVisibility(View.VISIBLE);
            } else if (selectedIndex == pos && focusState == BUDDY_LOST_FOCUS) {
                holder.background.setBackgroundResource(R.color.buddy_list_bg);
                switch (pos) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.buddy_all_photo_selected);
                        break;
                    case 1:
                        holder.icon.setImageResource(R.drawable.buddy_favour_selected);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.buddy_video_selected);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.buddy_external_storage_selected);
                        break;
                }
                holder.name.setTextColor(getResources().getColor(R.color.common_txt_selected));
                holder.arrow.setVisibility(View.VISIBLE);
            } else {
                holder.background.setBackgroundResource(R.color.buddy_list_bg);
                // Unselected rows use the selector drawable stored in the row's map, so their look
                // still follows pressed and focused states.
                holder.icon.setImageDrawable((Drawable) buddyItems.get(pos).get("buddy_icon"));
                holder.name.setTextColor(getResources().getColor(R.color.buddy_list_txt_selector));
                holder.arrow.setVisibility(View.INVISIBLE);
            }
            holder.name.setText((String) buddyItems.get(pos).get("buddy_name"));
            return view;
        }
    }

    /**
     * Collects the Media of every selected media item, skipping other selection types, and moves
     * them into the tag named by albumName, which setAlbumName must supply beforehand. No
     * selection shows a toast and moves nothing.
     */
    private void uploadSelectedMedia() {
        ActivePage page = getStateManager().getTopState();
        if (page == null)
            return;
        List<SelectionItem> selection = page.getSelectedItems();

        if (selection == null || selection.size() == 0) {
            Toast.makeText(context, getResources().getString(R.string.notice_select_none), Toast.LENGTH_SHORT).show();
            return;
        }

        List<Media> medias = new ArrayList<>();

        for (SelectionItem item : selection) {
            if (item.getData() instanceof MediaItem) {
                MediaItem mi = (MediaItem) item.getData();
                medias.add(mi.mediaInfo.media);
            }
        }
        DatabaseManager.peekInstance().moveMediaIntoTag(medias, albumName);
    }

    private String albumName;

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    private void showDeleteDialog() {
        ActivePage page = getStateManager().getTopState();
        if (page == null)
            return;
        final List<SelectionItem> selection = page.getSelectedItems();

        if (selection == null || selection.size() == 0) {
            Toast.makeText(context, getResources().getString(R.string.notice_select_none), Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown before its texts are filled in; the message, notice and button
        // labels are set once the selection has been inspected.
        final Dialog dlg = new Dialog(GalleryActivity.this, R.style.DialogActivity);
        dlg.setContentView(R.layout.dialog_photo_delete);
        TextView messageView = (TextView) dlg.findViewById(R.id.message);
        TextView noticeView = (TextView) dlg.findViewById(R.id.notice);
        Button deleteBtn = (Button) dlg.findViewById(R.id.delete);
        Button cancelBtn = (Button) dlg.findViewById(R.id.cancel);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.show();
        deleteBtn.requestFocus();

        String typeName = null;
        int deleteMode = 0;
        String message = null;

        // The delete mode comes from the selection: the first media item that has a photo or is
        // PREBUILT ends the loop with photo mode 0, a MediaDataSource sets album mode 1 while the
        // loop continues, and any other data type leaves the method.
        for (SelectionItem item : selection) {
            if (item.getData() instanceof MediaItem) {
                MediaItem mi = (MediaItem) item.getData();
                MediaInfo info = mi.mediaInfo;
                if (info.media.photo != null || info.type == MediaInfo.MediaType.PREBUILT) {
                    MediaFilter filter = MediaDataStore.getInstance().getFilter();
                    if (filter instanceof FavouriteFilter
                            || (filter instanceof TagFilter && !(filter instanceof AlbumFilter))) {
                        message = String.format(getResources().getString(R.string.remove_image_confirm), selection.size());
                    } else {
                        message = String.format(getResources().getString(R.string.delete_image_confirm), selection.size());
                    }
                    typeName = getResources().getString(R.string.photo);
                    deleteMode = 0;
                    break;
                }
            } else if (item.getData() instanceof MediaDataSource) {
                message = String.format(getResources().getString(R.string.delete_album_confirm), selection.size());
                typeName = getResources().getString(R.string.album);
                deleteMode = 1;
            } else {
                return;
            }
        }
        // An empty message after the loop means every media item was neither a photo nor prebuilt,
        // so video mode 2 is used. Example: 3 selected videos never hit the break, giving mode 2
        // and a message formatted with 3.
        if (TextUtils.isEmpty(message)) {
            deleteMode = 2;
            MediaFilter filter = MediaDataStore.getInstance().getFilter();
            if (filter instanceof FavouriteFilter
                    || (filter instanceof TagFilter && !(filter instanceof AlbumFilter))) {
                message = String.format(getResources().getString(R.string.remove_video_confirm), selection.size());
            } else {
                message = String.format(getResources().getString(R.string.delete_video_confirm), selection.size());
            }
            typeName = getResources().getString(R.string.video);
        }

        messageView.setText(message);
        // Under a FavouriteFilter or a non-album TagFilter the dialog speaks of removing rather
        // than deleting, matching the label updateEditDock gave the dock button.
        MediaFilter filter = MediaDataStore.getInstance().getFilter();
        if (filter instanceof FavouriteFilter
                || (filter instanceof TagFilter && !(filter instanceof AlbumFilter))) {
            noticeView.setText(getResources().getString(R.string.remove_notice) + typeName);
            deleteBtn.setText(getResources().getString(R.string.edit_remove));
        } else {
            noticeView.setText(getResources().getString(R.string.delete_notice) + typeName);
            deleteBtn.setText(getResources().getString(R.string.edit_delete));
        }

        // The mode is copied into a final local so the click listener can read it.
        final int finalDeleteMode = deleteMode;
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CollectionUtils.isEmpty(selection)) {
                    // Photo and video modes act by filter; AlbumFilter is tested before TagFilter,
                    // so the tag branch only handles tag filters that are not album filters.
                    // Either way, confirming clears the selection and closes the dialog, while
                    // cancel only closes it and keeps the selection.
                    switch (finalDeleteMode) {
                        case 0:
                        case 2:
                            MediaFilter filter = MediaDataStore.getInstance().getFilter();
                            if (filter instanceof AlbumFilter) {
                                // delete the selected media
                                hideSelectedFromBuddy(selection);
                            } else if (filter instanceof FavouriteFilter) {
                                // remove the selected media from favourites
                                deleteSelectedMedia(selection);
                            } else if (filter instanceof TagFilter) {
                                // remove the selected media from the album
                                removeSelectedFromMoment(selection);
                            } else {
                                // delete the selected media
                                hideSelectedFromBuddy(selection);
                            }
                            break;
                        case 1:
                            // delete the selected albums
                            deleteSelectedAlbums(selection);
                            break;
                    }
                }
                clearSelection();
                dlg.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Gathers the MediaInfo of each selected media item and passes them to the store's
     * deleteMedias in a single call.
     */
    private void hideSelectedFromBuddy(List<SelectionItem> selection) {
        List<MediaInfo> medias = new ArrayList<>();
        for (SelectionItem item : selection) {
            if (item.getData() instanceof MediaItem) {
                MediaItem mi = (MediaItem) item.getData();
                medias.add(mi.mediaInfo);
            }
        }
        MediaDataStore.getInstance().deleteMedias(medias);
    }

    /**
     * Calls voteMedia once per selected media item; non-media entries are skipped.
     */
    private void deleteSelectedMedia(List<SelectionItem> selection) {
        for (SelectionItem item : selection) {
            if (item.getData() instanceof MediaItem) {
                MediaItem mi = (MediaItem) item.getData();
                DatabaseManager.peekInstance().voteMedia(mi.mediaInfo);
            }
        }
    }

    /**
     * Removes the selected media from the tag named by the current filter; if the filter is no
     * longer a TagFilter when this runs, nothing is sent.
     */
    private void removeSelectedFromMoment(List<SelectionItem> selection) {
        List<Media> medias = new ArrayList<>();
        for (SelectionItem item : selection) {
            if (item.getData() instanceof MediaItem) {
                MediaItem mi = (MediaItem) item.getData();
                medias.add(mi.mediaInfo.media);
            }
        }
        MediaFilter filter = MediaDataStore.getInstance().getFilter();
        if (filter instanceof TagFilter) {
            DatabaseManager.peekInstance().removeMediaFromTag(medias,
                    ((TagFilter) filter).tag.name);
        }
    }

    /**
     * Deletes the Tag of each selected MediaDataSource one at a time; other selection entries are
     * ignored.
     */
    private void deleteSelectedAlbums(List<SelectionItem> selection) {
        for (SelectionItem item : selection) {
            if (item.getData() instanceof MediaDataSource) {
                Tag tag = ((MediaDataSource) item.getData()).getTag();
                DatabaseManager.peekInstance().deleteTag(tag);
            }
        }
    }

    /**
     * With isNew true it names a new album; with false it renames the single selected album and
     * needs exactly one selection, showing a none-selected toast at zero and a too-many toast
     * above one.
     */
    public void showAlbumNameDialog(final boolean isNew) {
        final ActivePage page = getStateManager().getTopState();
        final List<SelectionItem> selection = page == null ? null : page.getSelectedItems();
        if (!isNew) {
            if (page == null) {
                return;
            }
            if (selection == null || selection.size() == 0) {
                Toast.makeText(context, getResources().getString(R.string.notice_select_none), Toast.LENGTH_SHORT).show();
                return;
            } else if (selection.size() > 1) {
                Toast.makeText(context, getResources().getString(R.string.notice_select_more), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            CommonUtils.sendClickEvent(this, "新建相簿");
        }

        final Dialog dialog = new Dialog(GalleryActivity.this, R.style.Dialog_NoTitle);
        dialog.setContentView(R.layout.dialog_new_album_name_edit);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final EditText albumNameEdit = (EditText) dialog.findViewById(R.id.album_name_edit);
        final TextView editCount = (TextView) dialog.findViewById(R.id.edit_count);
        Button cancelButton = (Button) dialog.findViewById(R.id.new_album_cancel_button);
        Button sendButton = (Button) dialog.findViewById(R.id.new_album_send_button);

        // setup edit framework
        albumNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    String inputStr = s.toString();
                    // Tabs, carriage returns and newlines are stripped and the text rewritten,
                    // which calls this watcher again with the clean text. The counter shows how
                    // many of 8 characters remain, floored at 0: "abc" shows 5 and a 10-character
                    // name shows 0.
                    if (inputStr.contains("\n") || inputStr.contains("\r") || inputStr.contains("\t")) {
                        Pattern pattern = Pattern.compile("\t|\r|\n");
                        Matcher matcher = pattern.matcher(inputStr);
                        inputStr = matcher.replaceAll("");
                        albumNameEdit.setText(inputStr);
                        albumNameEdit.setSelection(inputStr.length());
                    }
                    int left = 8 - inputStr.length();
                    if (left < 0) {
                        left = 0;
                    }
                    editCount.setText(left + "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    String inputStr = editable.toString();
                    // Text longer than 8 characters is cut to its first 8 with the cursor at the
                    // end; the rewrite triggers the watcher once more, but at length 8 it makes no
                    // further change.
                    if (inputStr.length() > 8) {
                        inputStr = inputStr.substring(0, 8);
                        albumNameEdit.setText(inputStr);
                        albumNameEdit.setSelection(8);
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // onDialogDismissed is posted 200 ms later rather than called at once, after the
                // dialog has been dismissed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDialogDismissed();
                    }
                }, 200);

                photoPageController.refresh();
                glRootView.requestFocus();
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed, so an all-space name counts as empty and keeps the dialog
                // open; the duplicate check compares the URL-encoded name with the store's tags.
                String name = albumNameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(GalleryActivity.this, R.string.check_notnull, Toast.LENGTH_SHORT).show();
                    return;
                } else if (MediaDataStore.getInstance().hasTag(CommonUtils.urlEncode(name))) {
                    Toast.makeText(GalleryActivity.this, R.string.photo_list_album_name_exsit, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    clearSelection();
                    dialog.dismiss();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDialogDismissed();
                        }
                    }, 200);

                    // A new album is created in the local database and then sent to the server
                    // with an empty media id list.
                    if (isNew) {
                        DatabaseManager.peekInstance().createTag(name);
                        createTag(name, "");
                    } else {
                        if (selection != null && selection.size() == 1 && selection.get(0) != null) {
                            // The single selected entry is cast to MediaDataSource, so a rename
                            // expects an album to be selected. The old name is read before the
                            // local rename so the server request can name the tag it replaces.
                            MediaDataSource mediaData = (MediaDataSource) selection.get(0).getData();
                            if (mediaData == null)
                                return;
                            Tag tag = mediaData.getTag();
                            String oldName = tag.name;
                            DatabaseManager.peekInstance().renameTag(tag, name);
                            renameTag(oldName, name);
                            photoPageController.refresh();
                        } else {
                            return;
                        }
                    }
                    glRootView.requestFocus();
                }
            }
        });
        // Only the rename path refreshes the page and refocuses the GL view on dismiss.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isNew) {
                    photoPageController.refresh();
                    glRootView.requestFocus();
                }
            }
        });
        dialog.show();
        // Focus starts on the send button after the dialog is shown.
        sendButton.requestFocus();
    }

    private void showAboutDialog() {
        Dialog aboutDlg = new Dialog(this, R.style.DialogActivity);
        aboutDlg.setContentView(R.layout.dialog_about);
        TextView versionView = (TextView) aboutDlg.findViewById(R.id.about_version);
        String version;
        try {
            // The version name comes from this package's info; if the lookup fails, the
            // about_version_failed string is shown instead, still after the " v" prefix.
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pkg.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            version = getResources().getString(R.string.about_version_failed);
        }
        versionView.setText(String.format(getResources().getString(R.string.about_version), " v" + version));
        aboutDlg.show();
    }

    private void showQuitDialog() {
        // The GL view takes focus first unless the settings panel is open, so focus is not pulled
        // out of the panel.
        if (settingsPanel.getVisibility() != View.VISIBLE)
            glRootView.requestFocus();
        final Dialog dialog = new Dialog(GalleryActivity.this, R.style.Dialog_NoTitle);
        dialog.setContentView(R.layout.dialog_quit);
        final Button confirmBtn = (Button) dialog.findViewById(R.id.btn_quit);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);

        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming dismisses the dialog, finishes the activity and then ends the whole
                // process with System.exit(0).
                dialog.dismiss();
                finish();
                System.exit(0);
            }
        });

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window dialogWin = dialog.getWindow();
        WindowManager.LayoutParams winParams = dialogWin.getAttributes();
        // The quit dialog is pinned to the bottom at full width and a fixed height from resources,
        // with the content behind it dimmed.
        winParams.gravity = Gravity.BOTTOM;
        winParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        winParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        winParams.height = getResources().getDimensionPixelSize(R.dimen.dialog_quit_height);
        dialogWin.setAttributes(winParams);

        // Focus on the confirm button is requested once the dialog is shown, making it focusable
        // in touch mode as well.
        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                confirmBtn.setFocusable(true);
                confirmBtn.setFocusableInTouchMode(true);
                confirmBtn.requestFocus();
            }
        });

        dialog.show();
    }

    /**
     * Sends a create-or-update tag request through AppManager with the name URL-encoded; results
     * arrive as the create-or-update tag events.
     */
    private void createTag(String name, String mediaIds) {
        AppManager manager = AppManager.getInstance(this);
        CreateOrUpdateTagRequest request = new CreateOrUpdateTagRequest(CommonUtils.urlEncode(name), mediaIds);
        manager.action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, request));
    }

    /**
     * The old tag name is passed as given while only the new name is URL-encoded.
     */
    private void renameTag(String tagName, String newTagName) {
        AppManager manager = AppManager.getInstance(this);
        UpdateTagNameRequest request = new UpdateTagNameRequest(tagName, CommonUtils.urlEncode(newTagName));
        manager.action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, request));
    }

    public void onEventMainThread(AppEvent.SucCreateOrUpdateTagEvent event) {
    }

    public void onEventMainThread(AppEvent.FailCreateOrUpdateTagEvent event) {
    }

    public void onEventMainThread(AppEvent.SucUpdateTagNameEvent event) {
    }

    public void onEventMainThread(AppEvent.FailUpdateTagNameEvent event) {
    }

    private BroadcastReceiver tokenReceiver;

    /**
     * Refreshes the account token whenever the invalidation action is broadcast; the receiver
     * stays registered until onDestroy.
     */
    private void registerTokenReceiver() {
        IntentFilter filter = new IntentFilter("com.zenlevan.pad.token_invalidated");
        tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log("DATA", "TokenReceiver:onReceive");
                GalleryApp.getInstance().getAccount().refreshToken();
            }
        };
        registerReceiver(tokenReceiver, filter);
    }

    private void unregisterTokenReceiver() {
        if (tokenReceiver != null) {
            unregisterReceiver(tokenReceiver);
        }
    }

    /**
     * When a token is gained with the network up, the same four sync calls as the connectivity
     * receiver are made: gallery sync with false, contacts, business ads and business music.
     */
    private void initTokenListener() {
        // listening for token gain
        GalleryApp.getInstance().getAccount().setTokenListener(new TokenManager.TokenListener() {
            @Override
            public void onTokenGain() {
                Logger.log("DATA", "TokenListener:onTokenGain");
                if (CommonUtils.isNetworkConnected(context)) {
                    synchronized (this) {
                        DatabaseManager.peekInstance().syncGalleryFromNet(false);
                        DatabaseManager.peekInstance().syncContacts();
                        DatabaseManager.peekInstance().requestBusinessAd();
                        DatabaseManager.peekInstance().loadBusinessMusic();
                    }
                }
            }
        });
    }

    private BroadcastReceiver netReceiver;

    /**
     * On connectivity changes a CONNECTED network notifies NetworkStateManager, then either asks
     * for a token when none is held or runs the four sync calls at once; a DISCONNECTED or missing
     * network reports disconnection, and other states change nothing.
     */
    private void registerNetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log("DATA", "NetStatReceiver:onReceive");

                ConnectivityManager manager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();

                if (info != null && info.isAvailable()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        NetworkStateManager.getInstance().onNetworkConnected();

                        // try to refresh token
                        if (TextUtils.isEmpty(GalleryApp.getInstance().getAccount().getToken())) {
                            GalleryApp.getInstance().getAccount().refreshToken();
                        } else {
                            synchronized (this) {
                                DatabaseManager.peekInstance().syncGalleryFromNet(false);
                                DatabaseManager.peekInstance().syncContacts();
                                DatabaseManager.peekInstance().requestBusinessAd();
                                DatabaseManager.peekInstance().loadBusinessMusic();
                            }
                        }

                    } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                        NetworkStateManager.getInstance().onNetworkDisconnected();
                    }
                } else {
                    NetworkStateManager.getInstance().onNetworkDisconnected();
                }
            }
        };
        registerReceiver(netReceiver, filter);
    }

    private BroadcastReceiver launcherReceiver;

    private void registerLauncherReceiver() {
        // Three launcher actions are registered, but only photoupdate acts, by reloading the local
        // library and announcing a data change; the other two fall through.
        IntentFilter filter = new IntentFilter("com.zallato.launcher.photoupdate");
        filter.addAction("com.zallato.launcher.setwallpaper");
        filter.addAction("com.zallato.launcher.setcover");

        launcherReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                } else if (action.equals("com.zallato.launcher.photoupdate")) {
                    MediaLibrary.getInstance().init(GalleryActivity.this.context);
                    DataEventBus.getInstance().notifyDataChanged();
                }
            }
        };
        registerReceiver(launcherReceiver, filter);
    }

    private void unregisterNetReceiver() {
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
    }

    private void unregisterLauncherReceiver() {
        if (launcherReceiver != null) {
            unregisterReceiver(launcherReceiver);
        }
    }

    private BroadcastReceiver mediaReceiver;

    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Storage mount broadcasts carry file URIs, so without the file data scheme the filter
        // would not match them.
        filter.addDataScheme("file");

        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log(TAG, "receive intent:" + intent.getAction());

                if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                    // A mount after an unmount reloads the media, and every mount queues a fresh
                    // DCIM scan.
                    if (mediaUnmounted) {
                        mediaUnmounted = false;
                        DataEventBus.getInstance().reloadMedia();
                    }
                    schedulePhotoScan();
                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                    // Local media are dropped from the store right away so no entries point at
                    // removed storage; the library is read again so that it holds none either.
                    mediaUnmounted = true;
                    // remove local medias from media store
                    MediaDataStore.getInstance().clearLocalMedias();
                    MediaLibrary.getInstance().init(GalleryActivity.this.context);
                    // notify data changed
                    DataEventBus.getInstance().notifyDataChanged();
                } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
                    // scanning finished, notify data changed
                    DataEventBus.getInstance().notifyDataChanged();
                }
            }
        };
        registerReceiver(mediaReceiver, filter);
    }

    /**
     * Starts one background scan task on the main thread when the Handler runs it.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            new MediaScanTask().execute();
        }
    };

    /**
     * Debounces scans: each call drops the pending run and posts a new one 1000 ms out, so mounts
     * at 0 ms and 500 ms lead to a single scan at 1500 ms.
     */
    private void schedulePhotoScan() {
        // ignore repeated scan
        handler.removeCallbacks(scanRunnable);
        handler.postDelayed(scanRunnable, 1000);
    }

    /**
     * Off the main thread it collects DCIM and all its subdirectories and hands them to
     * MediaScannerConnection with no MIME types. The completion callback runs once per scanned
     * path, re-reading the library and announcing a change each time, so n paths cause n reloads;
     * without a DCIM folder nothing is scanned.
     */
    class MediaScanTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String dcimPath = Environment.getExternalStorageDirectory() + File.separator + "DCIM";
            File dcimDir = new File(dcimPath);
            if (dcimDir != null && dcimDir.exists()) {
                final List<String> pathList = collectDirectories(dcimDir);

                MediaScannerConnection.scanFile(context,
                        pathList.toArray(new String[pathList.size()]), null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String path, Uri uri) {
                                Logger.log(TAG, "onScanCompleted:" + path);
                                MediaLibrary.getInstance().init(GalleryActivity.this.context);
                                DataEventBus.getInstance().notifyDataChanged();
                            }
                        });
            }

            return null;
        }
    }

    /**
     * Breadth-first walk with a FIFO queue: each dequeued directory adds its path and queues its
     * child directories, so parents are listed before their children and plain files are skipped.
     */
    private List<String> collectDirectories(File startDir) {
        final List<String> pathList = new ArrayList<String>();
        final LinkedList<File> queue = new LinkedList<File>();
        pathList.add(startDir.getAbsolutePath());
        queue.add(startDir);

        while (!CollectionUtils.isEmpty(queue)) {
            final File dir = queue.removeFirst();
            if (dir.isDirectory()) {
                pathList.add(dir.getAbsolutePath());
                for (final File f : dir.listFiles()) {
                    if (f.isDirectory())
                        queue.add(f);
                }
            }
        }

        return pathList;
    }

    private void unregisterMediaReceiver() {
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
        }
    }

    /**
     * Success events are logged; each failure handler re-sends the same request after a delay, and
     * each repeat failure schedules one more attempt.
     */
    public void onEventMainThread(AppEvent.SucCreateReviewForMomentEvent event) {
        Logger.log(TAG, "SucCreateReviewForMomentEvent");
    }

    /**
     * Re-sends the review for the same moment and text 10 s after the failure.
     */
    public void onEventMainThread(final AppEvent.FailCreateReviewForMomentEvent event) {
        Logger.log(TAG, "FailCreateReviewForMomentEvent");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST,
                        new CreateReviewForMomentRequest(event.momentId, event.review)));
            }
        }, 10000);
    }

    public void onEventMainThread(AppEvent.SucUploadFileEvent event) {
        Logger.log(TAG, "SucUploadFileEvent");
    }

    /**
     * Retries the moment upload with the pre-upload info carried by the failure event after 10 s.
     */
    public void onEventMainThread(final AppEvent.FailNetUploadPhotoEvent event) {
        Logger.log(TAG, "FailNetUploadPhotoEvent");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new UploadMomentRequest(
                        event.mPreUploadInfo)));
            }
        }, 10000);
    }

    /**
     * Rebuilds an upload job from the event: a one-entry list holding its upload info, the last
     * body string and the audio comment type, then issues an upload-file command after 10 s.
     */
    public void onEventMainThread(final AppEvent.FailGetQNUploadTokenEvent event) {
        Logger.log(TAG, "FailGetQNUploadTokenEvent");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UploadMomentInfo uploadMomentInfo = new UploadMomentInfo();
                List<UploadInfo> uploadInfoList = new ArrayList<UploadInfo>();
                uploadInfoList.add(event.mUploadInfo);
                uploadMomentInfo.mUploadInfoList = uploadInfoList;
                uploadMomentInfo.mLastBodyStr = event.bodyStr;
                uploadMomentInfo.mUploadMomentType = UploadMomentInfo.UPLOAD_COMMENT_TYPE_AUDIO;
                AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_UPLOAD_FILE_REQUEST, uploadMomentInfo));
            }
        }, 10000);
    }

    /**
     * A successful moment vote fetches that moment again by id, so its stored copy is refreshed
     * through the moment success handler.
     */
    public void onEventMainThread(AppEvent.SucCreateVoteForMoment event) {
        Logger.log(TAG, "SucCreateVoteForMoment");
        AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new GetMomentByIdRequest(
                event.momentId)));
    }

    public void onEventMainThread(final AppEvent.FailCreateVoteForMoment event) {
        Logger.log(TAG, "FailCreateVoteForMoment");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new CreateVoteForMomentRequest(
                        event.momentId, event.voteType)));
            }
        }, 10000);
    }

    /**
     * A media vote success also fetches the moment that contains the media, by the event's moment
     * id.
     */
    public void onEventMainThread(final AppEvent.SucCreateVoteForMedia event) {
        Logger.log(TAG, "SucCreateVoteForMedia:" + event.mediaId);
        AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new GetMomentByIdRequest(
                event.momentId)));
    }

    public void onEventMainThread(final AppEvent.FailCreateVoteForMedia event) {
        Logger.log(TAG, "FailCreateVoteForMedia:" + event.mediaId);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new CreateVoteForMediaRequest(
                        event.momentId, event.mediaId, event.voteType)));
            }
        }, 10000);
    }

    /**
     * Moments with source type 4 are only logged. For others, when updatePushMoment returns null,
     * the duration from the event is copied in and the moment handed to handlePushMoment with
     * true; a null moment deletes the local copy by id.
     */
    public void onEventMainThread(AppEvent.SucGetMomentByIdEvent event) {
        Logger.log(TAG, "SucGetMomentByIdEvent:" + event.getMoment());

        NetPushMoment netPushMoment = event.getMoment();
        if (netPushMoment != null && netPushMoment.source.type == 4) {
            Logger.log("GalleryActivitySSIOT-YB", "收到了服务器的PUSH : slug : " + netPushMoment.slug);
        } else {
            if (netPushMoment != null) {
                if (DatabaseManager.peekInstance().updatePushMoment(netPushMoment) == null) {
                    netPushMoment.duration = event.getDuration();
                    DatabaseManager.peekInstance().handlePushMoment(netPushMoment, true);

                }
            } else {
                Logger.log(TAG, "SucGetMomentByIdEvent:deleteMoment:" + event.getMomentId());
                DatabaseManager.peekInstance().deletePushMomentById(event.getMomentId());
            }
        }
    }

    public void onEventMainThread(final AppEvent.FailGetMomentByIdEvent event) {
        Logger.log(TAG, "FailGetMomentByIdEvent:" + event.getMomentId());

        // A status code of 801 deletes the local moment by id; any other failure, or a failure
        // with no error object, retries the fetch after 30 s.
        if (event.getRetrofitError() != null
                && CommonUtils.netStatusFromError(event.getRetrofitError()).status_code == 801) {
            Logger.log(TAG, "FailGetMomentByIdEvent:deleteMoment:" + event.getMomentId());
            DatabaseManager.peekInstance().deletePushMomentById(event.getMomentId());
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new GetMomentByIdRequest(
                            event.getMomentId())));
                }
            }, 30000);
        }
    }

    /**
     * Delete-media results are only logged here.
     */
    public void onEventMainThread(AppEvent.SucDelMediaEvent event) {
        Logger.log(TAG, "SucDelMediaEvent");
    }

    public void onEventMainThread(AppEvent.FailDelMediaEvent event) {
        Logger.log(TAG, "FailDelMediaEvent");
    }
}
