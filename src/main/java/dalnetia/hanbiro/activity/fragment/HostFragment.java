/*
 * Runs a two-pane folder browser: the parent list shows the folders of one level and the child
 * list shows the contents of the folder selected in it, filled either from the shared Cache or
 * from server XML replies. Every request goes through HTTPController with a request id and a body
 * array kept in currentRequest. doneHTTPRequest drops any reply whose body is not that exact
 * array, then parses the rest by id and updates the models, offsets and views. onActivityCreated
 * reads the arguments and picks the home, favorite or search setup by kind. On the home tab the
 * child list is loaded only after the parent list is ready, and each child list reply then sends a
 * notification count query. Copy, move, delete, rename, favorite, new folder, empty trash and
 * restore all reload the child list from offset zero when they succeed.
 */
package dalnetia.hanbiro.activity.fragment;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalnetia.hanbiro.activity.BaseActivity;
import dalnetia.hanbiro.activity.CloudiskApp;
import dalnetia.hanbiro.activity.HistoryActivity;
import dalnetia.hanbiro.activity.HomeActivity;
import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.controller.DownloadUploadService;
import dalnetia.hanbiro.activity.controller.FileFolderManager;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.ActivityUtils;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.infrastructure.Toast;
import dalnetia.hanbiro.activity.infrastructure.Utilities;
import dalnetia.hanbiro.activity.listview.LoadMoreAdapter;
import dalnetia.hanbiro.activity.listview.LoadMoreListView;
import dalnetia.hanbiro.activity.listview.RefreshableListView;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FolderItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.view.ICellListener;
import dalnetia.hanbiro.activity.view.ParentSubFolderFileCell;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;
import dalnetia.hanbiro.activity.xmlparser.XMLCommonParser;
import dalnetia.hanbiro.activity.xmlparser.XMLCommonParserExt;
import dalnetia.hanbiro.activity.xmlparser.XMLEmptyTrashParser;
import dalnetia.hanbiro.activity.xmlparser.XMLFileInfoParser;
import dalnetia.hanbiro.activity.xmlparser.XMLFileListParser;
import dalnetia.hanbiro.activity.xmlparser.XMLHistoryListParser;
import dalnetia.hanbiro.activity.xmlparser.XMLNewFolderParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;
import dalnetia.hanbiro.activity.xmlparser.XMLRecoverTrashParser;
import dalnetia.hanbiro.activity.xmlparser.XMLRenameParser;
import dalnetia.hanbiro.activity.xmlparser.XMLSetNotificationParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * The fragment is its own listener for HTTP replies, cell events, pull-to-refresh, load-more and
 * row clicks on both lists, so each callback has to check which list view or request id it was
 * given.
 */
@SuppressLint("NewApi")
public class HostFragment extends BaseHostFragment implements HTTPListener,
        ICellListener, LoadMoreListView.OnLoadMoreListener, RefreshableListView.OnRefreshListener,
        AdapterView.OnItemClickListener {
    /**
     * Bundle keys: newInstance writes them and onActivityCreated reads them back. PARENT_PATH is
     * also rewritten when a parent list reply carries the MyFolder entry.
     */
    private static String PARENT_KEY = "parent_key";
    private static String CHILD_KEY = "child_key";
    private static String PARENT_POSITION = "parent_position";
    private static String PARENT_PATH = "parent_path";
    private static String KIND = "kind";
    /**
     * Compared against tabHome, tabFavorite and tabSearch to choose the setup in onActivityCreated
     * and the request that onRefresh and onLoadMore send. Any other value runs no setup, which
     * leaves the adapters null.
     */
    public int kind;
    public static int tabHome = 0;
    public static int tabFavorite = 1;
    public static int tabSearch = 2;

    /**
     * Server keys of the folder listed in the parent pane and of the folder listed in the child
     * pane. They double as Cache keys. When the two are equal on the favorite or search tab, the
     * parent pane holds a single built entry instead of a server listing.
     */
    public String mParentKey;
    public String mChidKey;
    /**
     * mParentRoot and path hold the displayed path. root is that path without its last segment,
     * and a clicked parent row's name is appended to root to form the new path.
     */
    String mParentRoot;
    private String mParentPath;
    private String path;
    private TextView pathTextView;

    public RefreshableListView parent_listview, child_listview;
    public SubAdapter subAdapter;
    /**
     * The models the two adapters read. The reply branches clear them or append to them, and a
     * cache load replaces them outright.
     */
    public ListFileFolderModel mListFolderParent, mListFolderChild;

    /**
     * Paging state. mTotalDownloaded* is the row count of the last page received, and
     * mCurrentOffset* is the number of rows held, which is sent as the offset of the next page. A
     * page of exactly DIR_LIMIT rows keeps load-more on, and a shorter page ends it.
     */
    private int mTotalDownloadedParent = 0;
    private int mTotalDownloadedChild = 0;
    public int mCurrentOffsetParent = 0, mCurrentOffsetChild;
    /**
     * Tells the reply branches which pull-to-refresh spinner to stop. onRefesh is set for every
     * refresh. onParentRefesh is cleared in the child branch, and onChildListRefesh is cleared in
     * the parent branch.
     */
    private boolean onRefesh = false;
    private boolean onChildListRefesh = false;
    private boolean onParentRefesh = false;

    /**
     * The body of the latest request. doneHTTPRequest compares it by reference, so a reply to any
     * earlier request is ignored, even one with identical content. Every send method overwrites
     * it.
     */
    protected byte[] currentRequest;

    /**
     * Index of the highlighted row in the parent list. It starts from the arguments and changes
     * when a parent row is clicked.
     */
    private int mParentPosition;

    /**
     * The host activity, cast in each init method. It receives child folder clicks so that the
     * next level can be opened.
     */
    OnListViewChildSelectedListener callback;
    FragmentTransaction fragmentTransaction;

    protected HomeAdapter homeAdapter;
    private ProgressBar parentProgressBar, childProgressBar;

    /**
     * Separator used both for joining display paths and for splitting them in rootOf.
     */
    private String separetor = "/";
    public int ActionItemId = 0;
    /**
     * The parent row drawn as selected. onItemClick clears its highlight before marking a new row.
     */
    SubFolderFileCell selected_cell;
    /**
     * While true, child rows show checkboxes and a click toggles the row's selection instead of
     * opening it. A parent click and onRefreshChildList both reset it to false.
     */
    public boolean isEditMode;
    String root;

    /**
     * Formats the bounds of the notification window as year, month, day digits.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private String startTime, endTime;
    /**
     * Offset sent with the notification count query. It is reset to zero after each parent list
     * reply.
     */
    private int notificationCurrentOffset;

    /**
     * Packs every value into the arguments Bundle so they survive the fragment being recreated.
     * position is the parent row to highlight, and path is the text shown above the lists.
     */
    public static HostFragment newInstance(int kind, String parent, String subKey,
            String path, int position) {
        HostFragment fragment = new HostFragment();
        Bundle b = new Bundle();

        b.putString(PARENT_KEY, parent);
        b.putString(CHILD_KEY, subKey);
        b.putInt(PARENT_POSITION, position);
        b.putString(PARENT_PATH, path);
        b.putInt(KIND, kind);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only looks up the views here. Listeners, adapters and loading wait for
        // onActivityCreated, which needs both the arguments and the activity.
        View view = inflater.inflate(R.layout.host_fragment, container, false);
        parent_listview = (RefreshableListView) view
                .findViewById(R.id.parent_pull_to_refesh);
        child_listview = (RefreshableListView) view
                .findViewById(R.id.child_pull_to_refesh);
        parentProgressBar = (ProgressBar) view
                .findViewById(R.id.parent_loading_progress_bar);
        childProgressBar = (ProgressBar) view
                .findViewById(R.id.child_loading_progress_bar);
        pathTextView = (TextView) view.findViewById(R.id.path);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The search flag is cleared first, and only initSearch sets it back to true.
        getCloudiskApp().setSearch(false);
        kind = getArguments().getInt(KIND);
        mParentKey = getArguments().getString(PARENT_KEY);
        mParentPosition = getArguments().getInt(PARENT_POSITION);
        mChidKey = getArguments().getString(CHILD_KEY);
        mParentPath = getArguments().getString(PARENT_PATH);
        // All three path fields start from the argument. root is kept so that a parent click can
        // append a folder name: with path "/a/b/" and root "/a/", clicking "c" shows "/a/c/".
        mParentRoot = mParentPath;
        root = rootOf(mParentPath);
        path = mParentPath;
        pathTextView.setText(path);
        // The kind chooses which listeners and loads are set up.
        if (kind == tabHome) {
            initHome();
        } else if (kind == tabFavorite) {
            initFavorite();
        } else if (kind == tabSearch) {
            initSearch();
        }
        // Adds a divider footer below each list once its adapter is in place.
        AddFooter(child_listview);
        AddFooter(parent_listview);
        
        // notification window: the last five days
        Calendar cal = Calendar.getInstance();
        endTime = dateFormat.format(cal.getTime());
        // Calendar.add carries across month and year boundaries, so five days before the 2nd of a
        // month falls in the month before. The window is fixed when the fragment is created.
        cal.add(Calendar.DAY_OF_YEAR, -5);        
        startTime = dateFormat.format(cal.getTime());
        
    }

    /**
     * The path minus its last segment. String.split drops trailing empty strings, so "/a/b/"
     * splits into "", "a", "b". The last segment "b" is found from the end at index 3, and the
     * root is "/a/". For "/a/b/c" it is "/a/b/", and for "/a/a", "/a/". A path of separators only,
     * such as "/", has no segment and is its own root.
     */
    private String rootOf(String path) {
        int count = path.split(separetor).length;
        int last = count == 0 ? path.length()
                : path.lastIndexOf(path.split(separetor)[count - 1]);
        return path.substring(0, last);
    }
    
    /**
     * Inflates a separate divider view for each call, because one view cannot be the footer of two
     * lists.
     */
    private void AddFooter(RefreshableListView refreshableListView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.divider, null, false);
        refreshableListView.addFooterView(footerView);
    }

    /**
     * On the search tab, equal parent and child keys mean the search is run from the top. The
     * parent pane then gets one entry named "Search", and the child pane shows cached results or a
     * search with mChidKey as the search text. Otherwise both panes list folders, each taken from
     * Cache when present. This method needs the root listing cached under the empty key.
     */
    private void initSearch() {
        callback = (OnListViewChildSelectedListener) getActivity();
        
        // The options menu is rebuilt so that it reflects the search flag just set.
        getCloudiskApp().setSearch(true);
        getActivity().supportInvalidateOptionsMenu();
        homeAdapter = new HomeAdapter(getActivity().getApplicationContext());
        subAdapter = new SubAdapter(getActivity());
        mListFolderParent = new ListFileFolderModel();
        mListFolderChild = new ListFileFolderModel();
        parent_listview.setOnItemClickListener(this);
        parent_listview.setOnRefreshListener(this);
        parent_listview.setOnLoadMoreListener(this);

        child_listview.setOnItemClickListener(this);
        child_listview.setOnRefreshListener(this);
        child_listview.setOnLoadMoreListener(this);

        setAdapters(parent_listview, homeAdapter);
        setAdapters(child_listview, subAdapter);
        
        // The built parent entry is the favorite item taken from a copy of the cached root list.
        // Its name, size and time are overwritten for display.
        if (TextUtils.equals(mParentKey, mChidKey)) {
            mListFolderParent.clear();
            FolderItemModel item;
            item = ((ListFileFolderModel) Cache.getInstance().get("")).copy()
                    .getFavorite();
            ListFileFolderModel tmp = new ListFileFolderModel();
            item.mName = "Search";
            item.mSize = "-1";
            item.mTime = "";
            tmp.addItem(item);
            mListFolderParent.add(tmp);
            homeAdapter.notifyDataSetChanged();
            hideLoading(parentProgressBar);
            // Cached results are loaded by AsyncLoadData with the child spinner. With no cache
            // entry, a search request goes out, and its reply fills the child list through the
            // search branch.
            if (Cache.getInstance().get(mChidKey) != null) {
                AsyncLoadData asyncLoadData = new AsyncLoadData(childProgressBar);
                asyncLoadData.execute(mChidKey);
            } else
                apiSearchFileList(mChidKey, "name", "", mCurrentOffsetChild, Constant.DIR_LIMIT);
        } else {
            // When the folder is not cached, InitParentListView requests the parent list from
            // offset zero.
            if (Cache.getInstance().get(mParentKey) != null) {
                AsyncLoadData asyncLoadData = new AsyncLoadData(parentProgressBar);
                asyncLoadData.execute(mParentKey);
            } else {
                InitParentListView();
            }
            if (Cache.getInstance().get(mChidKey) == null)
                loadSubFileList(mChidKey, 0, Constant.DIR_LIMIT);
            else {
                AsyncLoadData asyncLoadData = new AsyncLoadData(childProgressBar);
                asyncLoadData.execute(mChidKey);
            }            
        }
    }

    /**
     * Same flow as the search setup, but the parent entry is named "Favorite". While the app is
     * frozen, the child list gets no refresh or load-more listener.
     */
    private void initFavorite() {
        callback = (OnListViewChildSelectedListener) getActivity();
        homeAdapter = new HomeAdapter(getActivity()
                .getApplicationContext());
        subAdapter = new SubAdapter(getActivity());
        mListFolderParent = new ListFileFolderModel();
        mListFolderChild = new ListFileFolderModel();
        parent_listview.setOnItemClickListener(this);
        parent_listview.setOnRefreshListener(this);
        parent_listview.setOnLoadMoreListener(this);

        child_listview.setOnItemClickListener(this);
        // While frozen, pulling or scrolling the child list sends no request.
        if (!getHomeActivity().getApp().isFreeze) {
            child_listview.setOnRefreshListener(this);
            child_listview.setOnLoadMoreListener(this);
        }
        setAdapters(parent_listview, homeAdapter);
        setAdapters(child_listview, subAdapter);


        // A single built favorite entry stands in for a parent listing when both keys are equal.
        if (TextUtils.equals(mParentKey, mChidKey)) {
            mListFolderParent.clear();
            FolderItemModel item;
            item = ((ListFileFolderModel) Cache.getInstance().get("")).copy()
                    .getFavorite();
            ListFileFolderModel tmp = new ListFileFolderModel();
            tmp.addItem(item);
            item.mName = "Favorite";
            item.mSize = "-1";
            item.mTime = "";
            mListFolderParent.add(tmp);
            parentProgressBar.setVisibility(View.GONE);
        } else if (Cache.getInstance().get(mParentKey) != null && !mParentKey.equals(""))  {
            AsyncLoadData asyncLoadData = new AsyncLoadData(parentProgressBar);
            asyncLoadData.execute(mParentKey);
        } else {
            InitParentListView();
        }
        
        // Cached child rows are shown through AsyncLoadData. Otherwise the first page is requested
        // at offset zero.
        if (Cache.getInstance().get(mChidKey) == null)
            loadSubFileList(mChidKey, 0, Constant.DIR_LIMIT);
        else {
            AsyncLoadData asyncLoadData = new AsyncLoadData(childProgressBar);
            asyncLoadData.execute(mChidKey);
        }
    }

    /**
     * Loads only the parent list. The child list follows in onParentListComplete, which runs after
     * either the server reply or the cache load.
     */
    private void initHome() {
        callback = (OnListViewChildSelectedListener) getActivity();
        homeAdapter = new HomeAdapter(getActivity().getApplicationContext());
        subAdapter = new SubAdapter(getActivity());
        mListFolderParent = new ListFileFolderModel();
        mListFolderChild = new ListFileFolderModel();
        parent_listview.setOnItemClickListener(this);
        parent_listview.setOnRefreshListener(this);
        parent_listview.setOnLoadMoreListener(this);

        child_listview.setOnItemClickListener(this);
        child_listview.setOnRefreshListener(this);
        child_listview.setOnLoadMoreListener(this);
        setAdapters(parent_listview, homeAdapter);
        setAdapters(child_listview, subAdapter);
        // A missing cache entry sends the parent request. Its reply then triggers the child load.
        if (Cache.getInstance().get(mParentKey) == null)
            InitParentListView();
        else {
            AsyncLoadData asyncLoadData = new AsyncLoadData(parentProgressBar);
            asyncLoadData.execute(mParentKey);
        }
    }

    /**
     * Requests one page of the folder with the child-list id, so the reply lands in the child
     * branch. The branch clears the list only when mCurrentOffsetChild is zero, so callers set
     * that offset before calling.
     */
    private void loadSubFileList(String key, int offset, int limit) {
        CancelAllCurrentRequest();
        String details = RequestBuilder.createPostFileList(getCloudiskApp()
                .getCurrentLanguage(), key, "ALL", offset, limit, "", "ASC",
                "");
        byte[] data = details.getBytes();
        currentRequest = data;
        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_SUB_FILE_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
    }

    private void CancelAllCurrentRequest() {
    }

    /**
     * Zeroes the parent offset so that the reply replaces the parent list rather than appending to
     * it.
     */
    private void InitParentListView() {
        CancelAllCurrentRequest();
        mCurrentOffsetParent = 0;
        // It is the child spinner that is shown here. It is hidden later, when the child list
        // reply arrives.
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostFileList(getCloudiskApp()
                .getCurrentLanguage(), mParentKey, "ALL",
                mCurrentOffsetParent, Constant.DIR_LIMIT, "", "ASC", "");
        byte[] data = details.getBytes();
        currentRequest = data;
        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_FILE_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")),
                currentRequest, this);
    }

    /**
     * Uses whatever mCurrentOffsetChild holds: zero for a fresh folder or a refresh, or the count
     * already held for the next page. Callers set the offset first.
     */
    private void loadMoreSubFileListChild(String key) {
        String details = RequestBuilder.createPostFileList(getCloudiskApp()
                .getCurrentLanguage(), key, "ALL", mCurrentOffsetChild, Constant.DIR_LIMIT, "",
                "ASC", "");

        byte[] data = details.getBytes();
        currentRequest = data;
        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_SUB_FILE_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);

    }

    /**
     * Handles every reply. A null stream shows an error alert. Otherwise the body is read to a
     * string, checked for an expired session, and handed to the branch for its id. Models and
     * views are changed inside runOnUiThread.
     */
    @Override
    @SuppressLint("NewApi")
    public void doneHTTPRequest(int id, String url, byte[] data,
            InputStream response) {
        if (response == null) {
            getHomeActivity().showAlertOnUIThread(getString(R.string.http_error));
        } else {
            // Reference comparison: only the reply to the most recently sent body is processed.
            if (data == currentRequest) {
                String strXml = Utilities.stringFromInputStream(response);

                // The stream is closed after reading. If closing throws, the reply is dropped.
                try {
                    response.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                Log.v(strXml);

                // A body that is only a number equal to HTTP_SESSION_EXPIRED shows an alert whose
                // button logs in again. An XML body makes parseInt throw, and the empty catch lets
                // it fall through to parsing. Other numbers also fall through.
                try {
                    int nCode = Integer.parseInt(strXml);

                    if (nCode == Constant.HTTP_SESSION_EXPIRED)
                    {
                        getHomeActivity().showAlertOnUIThread(
                                getString(R.string.err_session_expired),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        getHomeActivity().reLogin();
                                    }
                                });
                        return;
                    }
                } catch (Exception ex) {
                }

                ListFileFolderModel list;
                XMLFileListParser udhandler;
                XMLParserFactory pf;

                // The request id given to HTTPController.request picks the branch below. Each api*
                // method uses a fixed id, for example 2 for the parent list, 3 for the child list,
                // 8 and 153 for search. Model fields are updated here in the callback; the lists
                // the adapters show and the views are changed through runOnUiThread.
                switch (id) {

                // The parent list reply. If nothing is held and nothing came back, the app's exit
                // dialog is shown and the views are left as they are.
                case Constant.HTTP_REQUEST_FILE_LIST: { // parent file list
                    udhandler = new XMLFileListParser();
                    pf = new XMLParserFactory();
                    pf.parserXML(strXml, udhandler);
                    list = udhandler.getList();
                    mTotalDownloadedParent = list.getCount();
                    if(mListFolderParent.getCount() == 0 && mTotalDownloadedParent == 0)
                    {
                        getHomeActivity().showDialogAndExit();
                        break;
                    }
                    
                    // The lists the adapters show are changed on the UI thread, like the views.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // An offset of zero means a first load or a refresh, so the page replaces the
                    // list instead of being appended.
                    if (mCurrentOffsetParent == 0)
                        mListFolderParent.clear();

                    mListFolderParent.add(list);

                    // When the reply contains the HomeActivity.MyFolder entry, its name becomes
                    // the displayed path and is stored in Prefs under the same key. root is
                    // rebuilt from it by rootOf, as in onActivityCreated.
                    for (BaseItem baseItem : mListFolderParent.getList()) {
                        if (baseItem.mKey.equals(HomeActivity.MyFolder)) {
                            Log.v(baseItem.mName);
                            mParentPath = baseItem.mName;
                            mParentRoot = mParentPath;
                            root = rootOf(mParentPath);
                            path = mParentPath;
                            // Kept in the arguments, which rebuild this level after Back.
                            getArguments().putString(PARENT_PATH, path);
                            Prefs.setPreferren(getHomeActivity(), HomeActivity.MyFolder, baseItem.mName);
                        }
                    }

                    
                    // The whole accumulated list, not just this page, is cached under mParentKey,
                    // so reopening this level restores every page loaded so far.
                    Cache.getInstance().put(mParentKey,
                            mListFolderParent.copy());

                    // After two full pages of DIR_LIMIT rows each, the offset is twice DIR_LIMIT,
                    // and the next load-more asks for rows from there.
                    mCurrentOffsetParent = mListFolderParent.getCount();
                            pathTextView.setText(path);
                            // Only a page of exactly DIR_LIMIT rows suggests more rows may exist.
                            if (mTotalDownloadedParent == Constant.DIR_LIMIT)
                                parent_listview.setShowLoadMore(true);
                            else
                                parent_listview.setShowLoadMore(false);
                            parent_listview.onLoadMoreCompleted();
                            // Stops whichever pull spinner was waiting on this reply. A child
                            // refresh in the home tab also stops here, because the child flag is
                            // cleared in this branch.
                            if (onRefesh) {
                                parent_listview.completeRefreshing();
                                onRefesh = false;
                            }
                            if (onChildListRefesh) {
                                child_listview.completeRefreshing();
                                onChildListRefesh = false;
                            }
                            homeAdapter.notifyDataSetChanged();
                            parentProgressBar.setVisibility(View.GONE);
                            // The child list is loaded only now, so on the home tab it always
                            // follows a finished parent list.
                            onParentListComplete();
                            // Resets the notification offset before the child branch sends the
                            // next count query.
                            notificationCurrentOffset =0;
                        }
                    });

                    break;
                }

                // The child list reply. It follows the same replace-or-append rule as the parent
                // list, keyed on mCurrentOffsetChild.
                case Constant.HTTP_REQUEST_SUB_FILE_LIST: { // child file list
                    udhandler = new XMLFileListParser();
                    pf = new XMLParserFactory();
                    pf.parserXML(strXml, udhandler);
                    ListFileFolderModel childList = udhandler.getList();
                    mTotalDownloadedChild = childList.getCount();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // Zero means a new folder or a refresh, so the old rows are dropped.
                    if (mCurrentOffsetChild == 0)
                        mListFolderChild.clear();

                    // With nothing held and nothing received, the emptied list is redrawn and the
                    // spinners are stopped. The cache entry and offset keep their previous values.
                    if (mListFolderChild.getCount() == 0
                            && mTotalDownloadedChild == 0) {
                                subAdapter.notifyDataSetChanged();
                                childProgressBar.setVisibility(View.GONE);
                                child_listview.completeRefreshing();
                        return;
                    }
                    // The appended list is cached under mChidKey, and the offset moves to the new
                    // total for the next page.
                    mListFolderChild.add(childList);
                    Cache.getInstance().put(mChidKey,
                            mListFolderChild.copy());
                    mCurrentOffsetChild = mListFolderChild.getCount();
                            if (mTotalDownloadedChild == Constant.DIR_LIMIT)
                                child_listview.setShowLoadMore(true);
                            else
                                child_listview.setShowLoadMore(false);

                            child_listview.onLoadMoreCompleted();
                            if (onRefesh) {
                                child_listview.completeRefreshing();
                                onRefesh = false;
                            }
                            if (onParentRefesh) {
                                parent_listview.completeRefreshing();
                                onParentRefesh = false;
                            }
                            subAdapter.notifyDataSetChanged();
                            // Each child list reply sends a notification count query over the
                            // five-day window. That query replaces currentRequest, so a reply
                            // still pending for an earlier request is then ignored.
                            apiLoadNotification(startTime, endTime, getHomeActivity().getApp().getCurrentLanguage(), notificationCurrentOffset, 20);
                            childProgressBar.setVisibility(View.GONE);
                            
                        }
                    });

                    break;
                }

                // Delete reply. If every item succeeded, the child list is reloaded from offset
                // zero with its spinner shown. Otherwise the spinner is hidden and the server's
                // message is shown as an alert. The favorite, copy and move branches follow the
                // same pattern.
                case Constant.HTTP_REQUEST_DELETE_FILE_LIST: {
                    XMLCommonParser handler = new XMLCommonParser();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    if(handler.isOKAll()){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(childProgressBar);
                                onRefreshChildList();
                            }
                        });
                    }else{
                        hideLoading(childProgressBar);
                        getHomeActivity().showAlertOnUIThread(handler.getMessageErr());
                    }
                    break;
                }
                // Same pattern as delete, using the extended common parser.
                case Constant.HTTP_REQUEST_FAVORITE_FILE_LIST: {
                    final XMLCommonParserExt handler = new XMLCommonParserExt();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    if(handler.isOKAll()){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(childProgressBar);
                                onRefreshChildList();
                            }
                        });
                    }else{
                        hideLoading(childProgressBar);
                        getHomeActivity().showAlertOnUIThread(handler.getMessageErr());
                    }
                    break;
                }
                // On success the child list is reloaded so the new folder appears. On failure only
                // the alert is shown.
                case Constant.HTTP_REQUEST_NEW_FOLDER: {

                    XMLNewFolderParser handler = new XMLNewFolderParser();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    if (handler.status == Constant.HTTP_OK) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onRefreshChildList();
                            }
                        });
                    } else
                        getHomeActivity().showAlertOnUIThread(handler.msgErr);

                    break;
                }

                // The keyboard opened for the new name is hidden before the list reloads.
                case Constant.HTTP_REQUEST_RENAME: {
                    XMLRenameParser handler = new XMLRenameParser();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    if (handler.status == Constant.HTTP_OK) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getHomeActivity().hideSoftKeyboard(getActivity());                          
                                onRefreshChildList();
                            }
                        });
                    } else{
                        hideLoading(childProgressBar);
                        getHomeActivity().showAlertOnUIThread(handler.msgErr);
                    }

                    break;

                }

                // Child search results. Load-more is switched off, since search replies are never
                // paged here, and both list states and the spinner are reset whatever the row
                // count.
                case Constant.HTTP_REQUEST_SEARCH_FILE_LIST: { // search results for the child list

                    udhandler = new XMLFileListParser();
                    pf = new XMLParserFactory();
                    pf.parserXML(strXml, udhandler);

                    final ListFileFolderModel tmp = udhandler.getList();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // Offset zero clears the list, so a refreshed search replaces the earlier
                    // results.
                    if (mCurrentOffsetChild == 0)
                        mListFolderChild.clear();

                    mTotalDownloadedChild = tmp.getCount();
                    mListFolderChild.add(tmp);

                    mCurrentOffsetChild = mListFolderChild.getCount();
                            child_listview.setShowLoadMore(false);
                            subAdapter.notifyDataSetChanged();
                            Cache.getInstance().put(mChidKey,
                                    mListFolderChild.copy());
                            child_listview.onLoadMoreCompleted();
                            child_listview.completeRefreshing();
                            hideLoading(childProgressBar);

                        }
                    });
                    break;
                }

                // File info reply. The parsed full path is stored on the app's current item, the
                // one set when the row was clicked, and then that item is opened or downloaded.
                case Constant.HTTP_REQUEST_FILE_INFO: {
                    // apiFileInfo
                    XMLFileInfoParser infoHandler = new XMLFileInfoParser();
                    pf = new XMLParserFactory();
                    pf.parserXML(strXml, infoHandler);

                    // Writing the path onto the current item means a later click on the same item
                    // skips this request, because the item's fullPath is no longer empty.
                    getHomeActivity().getApp().getItem().fullPath = infoHandler.getFile().fullPath;

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            
                            doStartItemDetail(getHomeActivity().getApp().getItem(), getHomeActivity().getApp().getItem().fullPath);                         
                            hideLoading(childProgressBar);
                        }
                    });
                    break;
                }
                // Copy reply: a toast, then a reload of the child list, or an alert on failure.
                case Constant.HTTP_REQUEST_COPY: {
                    XMLCommonParserExt handler = new XMLCommonParserExt();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    if(handler.isOKAll()){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.showToast(getActivity(), getActivity().getString(R.string.copy_sucess));
                                onRefreshChildList();
                            }
                        });
                    }else{
                        hideLoading(childProgressBar);
                        getHomeActivity().showAlertOnUIThread(handler.getMessageErr());
                    }
                    break;
                }
                case Constant.HTTP_REQUEST_MOVE: {
                    XMLCommonParserExt handler = new XMLCommonParserExt();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    if(handler.isOKAll()){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.showToast(getActivity(), getActivity().getString(R.string.move_sucess));
                                onRefreshChildList();
                            }
                        });
                    }else{
                        hideLoading(childProgressBar);
                        getHomeActivity().showAlertOnUIThread(handler.getMessageErr());
                    }
                    break;
                }
                // Empty trash and restore both compare handler.status with HTTP_OK instead of
                // checking isOKAll.
                case Constant.HTTP_REQUEST_EMPTY_TRASH: {
                    XMLEmptyTrashParser handler = new XMLEmptyTrashParser();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    if (handler.status == Constant.HTTP_OK) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.showToast(getActivity(), getActivity().getString(R.string.empty_success));
                                onRefreshChildList();
                            }
                        });
                        
                    } else {
                        hideLoading(childProgressBar);
                        getHomeActivity().showAlertOnUIThread(handler.getMessageErr());
                    }
                    
                    break;
                }
                case Constant.HTTP_REQUEST_RESTORE: {
                    XMLRecoverTrashParser handler = new XMLRecoverTrashParser();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    if (handler.status == Constant.HTTP_OK) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.showToast(getActivity(), getActivity().getString(R.string.restore_success));
                                onRefreshChildList();
                            }
                        });
                        
                    } else {
                        hideLoading(childProgressBar);
                        getHomeActivity().showAlertOnUIThread(handler.getMessageErr());
                    }                 
                    break;
                }

                // A result of "1" counts as success and shows a toast. Anything else shows the
                // server's message.
                case Constant.HTTP_REQUEST_SET_NOTIFICATION: {
                    XMLSetNotificationParser handler = new XMLSetNotificationParser();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    // The spinner is hidden on the UI thread in both outcomes.
                    if (handler.result.equals("1")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading(childProgressBar);
                                getHomeActivity().showToastOnUIThread(
                                        getString(R.string.toast_set_notification_success));
                            }
                        });                
                        
                    }else {
                        hideLoading(childProgressBar);
                        getHomeActivity().showToastOnUIThread(handler.message);
                    }
                    break;
                }                
                // Compares the server's row count with the count stored under "rows", which
                // defaults to 0. With 10 stored and 13 returned, diff is 3, 13 is stored and a
                // notification reports 3. An equal or smaller count does nothing and leaves the
                // stored value alone.
                case Constant.HTTP_REQUEST_LOAD_NOTIFICATION: {
                    XMLHistoryListParser handler = new XMLHistoryListParser();
                    XMLParserFactory factory = new XMLParserFactory();
                    factory.parserXML(strXml, handler);
                    final int rows = Integer.parseInt(handler.count);
                    // The stored count is only raised. A smaller reply never lowers it, so diff
                    // stays zero until the count exceeds the old peak.
                    final long diff = rows - Prefs.getPreferren(getActivity(), "rows", 0L);
                    if (diff > 0L) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Prefs.setPreferren(getActivity().getApplicationContext(), "rows", rows);
                                startNotification(diff);
                            }
                        }); 
                    }                  
                    break;
                    
                }     
                // Parent search results: the child search branch applied to the parent list, its
                // offset and its cache key.
                case Constant.HTTP_REQUEST_SEARCH_FILE_PARENT_LIST: { // search results for the parent list
                    udhandler = new XMLFileListParser();
                    pf = new XMLParserFactory();
                    pf.parserXML(strXml, udhandler);
                    
                    final ListFileFolderModel tmp = udhandler.getList();
                    // The list the adapter shows is changed on the UI thread, like the views.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    if (mCurrentOffsetParent == 0)
                        mListFolderParent.clear();
                    
                    mTotalDownloadedParent = tmp.getCount();
                    mListFolderParent.add(tmp);
                    mCurrentOffsetParent = mListFolderParent.getCount();
                            parent_listview.setShowLoadMore(false);
                            homeAdapter.notifyDataSetChanged();
                            Cache.getInstance().put(mParentKey,
                                    mListFolderParent.copy());
                            parent_listview.onLoadMoreCompleted();
                            parent_listview.completeRefreshing();
                            hideLoading(parentProgressBar);
                            
                        }
                    });
                    break;
                }
                }
            }
        }
    }

    /**
     * Shows the child folder from Cache through AsyncLoadData when present, otherwise requests its
     * first page.
     */
    private void onParentListComplete() {
        if (Cache.getInstance().get(mChidKey) == null)
            loadSubFileList(mChidKey, 0, Constant.DIR_LIMIT);
        else {
            AsyncLoadData asyncLoadData = new AsyncLoadData(childProgressBar);
            asyncLoadData.execute(mChidKey);
        }
    }

    /**
     * Implemented by the host activity to open a child folder as the next level. It receives the
     * clicked item, the tab kind, the item's key as the new child key, the current child key as
     * the new parent key, the joined path and the item's row index.
     */
    public interface OnListViewChildSelectedListener {
        public void onChildListViewSelected(BaseItem item, int kind, String key,
                String keyChild, String path, int position);
    }

    /**
     * Serves the parent list through trimFileItem on every call, so positions always refer to the
     * trimmed list, which is the same list onItemClick reads through getItem.
     */
    class HomeAdapter extends LoadMoreAdapter {
        private Context context;

        public HomeAdapter(Context c) {

            context = c;
        }

        @Override
        public int getCount() {
            // trimFileItem is called again on each call, so the count follows any change to
            // mListFolderParent.
            return mListFolderParent.trimFileItem().getCount();
        }

        @Override
        public Object getItem(int position) {
            return mListFolderParent.trimFileItem().getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when the list hands one back, otherwise builds a new one.
            ParentSubFolderFileCell parentSubFolderFileCell = (ParentSubFolderFileCell) convertView;
            if (parentSubFolderFileCell == null) {
                parentSubFolderFileCell = new ParentSubFolderFileCell(getActivity());
            }
            BaseItem fileFolder = mListFolderParent.trimFileItem().getItem(
                    position);
            // The item keeps a reference to the cell it is currently drawn in.
            fileFolder.mCell = parentSubFolderFileCell;

            // An empty parent key marks the top level: size, time, progress and waiting text are
            // hidden and the title is centred. mParentKey is fixed for this fragment, so every row
            // takes the same branch.
            if (mParentKey.equals("")) {
                LinearLayout lnFileSizeCreateTime = (LinearLayout) parentSubFolderFileCell
                        .findViewById(R.id.lnFileSizeCreateTime);
                ProgressBar progressBar = (ProgressBar) parentSubFolderFileCell
                        .findViewById(R.id.progressBarDownloading);
                TextView tv_waiting_download = (TextView) parentSubFolderFileCell
                        .findViewById(R.id.tv_waiting_download);
                lnFileSizeCreateTime.setVisibility(View.GONE);
                tv_waiting_download.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                TextView tv_title = (TextView) parentSubFolderFileCell
                        .findViewById(R.id.tv_title);
                tv_title.setGravity(Gravity.CENTER_VERTICAL);
            }

            parentSubFolderFileCell.setFileItemData(fileFolder, downloader,
                    HostFragment.this, ActionItemId, path);

            // Drawing the last row asks the list to load more. That request is dropped while the
            // app is frozen.
            if (position == getCount() - 1) {
                parent_listview.onLoadMore();
            }

            // The highlight is set or cleared on every bind, so a recycled cell never keeps a
            // stale highlight.
            if (mParentPosition == position) {
                selected_cell = parentSubFolderFileCell;
                parentSubFolderFileCell.setCellSelected(true);
            } else {
                parentSubFolderFileCell.setCellSelected(false);
            }

            return parentSubFolderFileCell;
        }
    }

    /**
     * Serves the child list untrimmed, with each row's checkbox state following isEditMode.
     */
    public class SubAdapter extends LoadMoreAdapter {
        private Context context;

        public SubAdapter(Context c) {

            context = c;
        }

        @Override
        public int getCount() {
            return mListFolderChild.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mListFolderChild.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when available.
            SubFolderFileCell subFolderFileCell = (SubFolderFileCell) convertView;
            if (subFolderFileCell == null) {
                subFolderFileCell = new SubFolderFileCell(getActivity());
            }
            // Edit mode is applied before binding so the cell draws its checkbox state for this
            // item.
            subFolderFileCell.setEditMode(isEditMode);

            BaseItem fileFolder = mListFolderChild.getItem(position);
            subFolderFileCell.setFileItemData(fileFolder, downloader,
                    HostFragment.this, ActionItemId, path);
            // onItemClick uses this reference in edit mode to toggle the checkbox of the cell
            // showing the item.
            fileFolder.mCell = subFolderFileCell;

            if (position == getCount() - 1) {
                getListView().onLoadMore();

            }
            return subFolderFileCell;
        }
    }

    /**
     * Prepares the quick-action popup for the tapped item and the current child folder, and makes
     * it the app's current item so later actions apply to it.
     */
    @Override
    public void onDetailFileFolderClick(View anchor, final BaseItem fileFolder) {
        getHomeActivity().initPopup(mChidKey, fileFolder);
        getCloudiskApp().setItem(fileFolder);
        getHomeActivity().quickActionPopup.setData(fileFolder);
        getHomeActivity().quickActionPopup.show(anchor);
    }

    /**
     * The download flags are checked first, so an item flagged for both download and upload only
     * has its download removed.
     */
    @Override
    public void onRemoveDownloadUpload(final BaseItem item) {
        // Either an active or a waiting transfer is removed.
        if (item.mDownloadToSDCard || item.mWaitingDownloadToSDCard) {
            getHomeActivity().sendHandler(DownloadUploadService.SERVICE_REMOVE_DOWNLOAD,
                    item);
        } else if (item.mUploadToSDCard || item.mWaitingUploadToSDCard) {
            getHomeActivity().sendHandler(DownloadUploadService.SERVICE_REMOVE_UPLOAD,
                    item);
        }
    }
    
    /**
     * Posts an auto-cancelling notification with the default sound, reporting diff new updates.
     * Tapping it opens HistoryActivity with the boolean extra "key" set to true.
     */
    private void startNotification(long diff){
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getHomeActivity())
                .setSmallIcon(R.drawable.ic_nofication)
                .setContentTitle(getString(R.string.notification))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentText(getString(R.string.notification) + " "+diff + " "+getString(R.string.new_updates));
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(getHomeActivity(), HistoryActivity.class);
        // The extra is read by HistoryActivity when it is opened from the notification.
        Bundle bundle = new Bundle();
        bundle.putBoolean("key", true);
        resultIntent.putExtras(bundle);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getHomeActivity());
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(HistoryActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                    getHomeActivity(),
                    0,
                    resultIntent,
                    0
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
            (NotificationManager)getHomeActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Zeroing the offsets makes the replies replace the lists. onRefesh lets the matching response
     * branch stop the pull-to-refresh spinner. While frozen, no request is sent, so the offsets
     * and flag are kept and the pull just ends.
     */
    @Override
    public void onRefresh(LoadMoreListView loadMoreListView) {
        if (!getHomeActivity().getApp().isFreeze) {
        mCurrentOffsetParent = 0;
        mTotalDownloadedParent = 0;
        mCurrentOffsetChild = 0;
        mTotalDownloadedChild = 0;
        onRefesh = true;
            // In the search tab the request depends on whether each pane holds search results or a
            // folder listing.
            if (kind == tabSearch) {
                if (loadMoreListView.equals(parent_listview)) {
                    // When the search key matches the parent key, the parent list holds search
                    // results, so it is refreshed with a parent-list search.
                    if(TextUtils.equals(getHomeActivity().getSearchKey(), mParentKey)) {
                        hideLoading(parentProgressBar);
                        apiSearchFileListForParentListView(mParentKey, "name", "", mCurrentOffsetParent, Constant.DIR_LIMIT);
                    }else
                        ParentRefreshFileList(mParentKey);
                } else {
                    // Equal keys mean the child pane holds search results, so the search is sent
                    // again. Otherwise the folder is reloaded from the zero offset set above.
                    if (TextUtils.equals(mChidKey, mParentKey)) {
                        hideLoading(childProgressBar);
                        apiSearchFileListNoProgressBar(mChidKey, "name", "", mCurrentOffsetChild, Constant.DIR_LIMIT);
                    } else
                        loadMoreSubFileListChild(mChidKey);
                }
            } else {
                if (loadMoreListView.equals(parent_listview)) {
                    // In a parent refresh, the parent reply stops the parent spinner through
                    // onRefesh and then loads the child list. The child reply sees onParentRefesh,
                    // stops the parent spinner again and clears the flag.
                    onParentRefesh = true;
                    ParentRefreshFileList(mParentKey);
                } else {
                    onChildListRefesh = true;
                    loadMoreSubFileListChild(mChidKey);
                }
            }
        } else
            ((RefreshableListView) loadMoreListView).completeRefreshing();
    }

    /**
     * Requests the next page at the offset currently held. While frozen nothing is sent, and the
     * list's load-more state is not completed.
     */
    @Override
    public void onLoadMore(LoadMoreListView loadMoreListView) {
        if (!getHomeActivity().getApp().isFreeze) {
            if (kind == tabSearch) {
                 if (loadMoreListView.equals(parent_listview)) {
                     // Parent search results are never paged, so load-more is simply marked done.
                     if(TextUtils.equals(getHomeActivity().getSearchKey(), mParentKey)) { 
                         ((RefreshableListView)loadMoreListView).onLoadMoreCompleted();
                     }else
                         ParentRefreshFileList(mParentKey);
                } else {
                    if (TextUtils.equals(mChidKey, mParentKey)) {
                        hideLoading(childProgressBar);
                        apiSearchFileListNoProgressBar(mChidKey, "name", "", mCurrentOffsetChild, Constant.DIR_LIMIT);
                    } else
                        loadMoreSubFileListChild(mChidKey);
                }
            } else {
                if (loadMoreListView.equals(parent_listview)) {
                    ParentRefreshFileList(mParentKey);
                } else {
                    loadMoreSubFileListChild(mChidKey);
                }
            }
        }
    }

    /**
     * Requests the parent list at mCurrentOffsetParent: zero replaces the list, and a larger value
     * appends the next page.
     */
    private void ParentRefreshFileList(String parentKey) {
        CancelAllCurrentRequest();
        String details = RequestBuilder.createPostFileList(getCloudiskApp()
                .getCurrentLanguage(), parentKey, "ALL", mCurrentOffsetParent,
                Constant.DIR_LIMIT, "", "ASC", "");
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_FILE_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")),
                currentRequest, this);

    }

    /**
     * A parent row click switches the child pane to that folder. A child row click toggles
     * selection in edit mode, does nothing while frozen or in trash, opens a folder as the next
     * level, or opens or downloads a file.
     */
    @Override
    public void onItemClick(AdapterView<?> listview, View cell, int position,
            long id) {
        // Compared by reference to tell which of the two lists fired the event.
        if (parent_listview == listview) {
            childProgressBar.setVisibility(View.VISIBLE);
            isEditMode = false;
            // Clicking the already highlighted row keeps the highlight and only reloads.
            if (cell != selected_cell) {
                if (selected_cell != null)
                    selected_cell.setCellSelected(false);
                SubFolderFileCell subFolderFileCell = (SubFolderFileCell) cell;
                subFolderFileCell.setCellSelected(true);
                selected_cell = subFolderFileCell;
                mParentPosition = position;
            }
            ((HomeActivity) getActivity()).closeActionMode();
            // & get data: the row the adapter shows, from the folders-only list
            BaseItem fileFolder = (BaseItem) homeAdapter.getItem(position);
            // Only folders change the child pane. A click on a file row just moves the highlight.
            if (fileFolder instanceof FolderItemModel) {
                mChidKey = fileFolder.mKey;
                mParentRoot = root + fileFolder.mName + separetor;
                path = mParentRoot;
                pathTextView.setText(path);
                mCurrentOffsetChild = 0;
                loadMoreSubFileListChild(fileFolder.mKey);
                // The folder kind sets the app's trash and share flags. Only ordinary folders turn
                // on the full dropdown, and the menu is rebuilt to match.
                if (((FolderItemModel) fileFolder).mKind.equals("TRASH")) {
                    getCloudiskApp().setTrash(true);
                    getCloudiskApp().setShare(false);
                    getCloudiskApp().setSearch(false);
                } else if (((FolderItemModel) fileFolder).mKind.equals("PUBLIC")
                        || ((FolderItemModel) fileFolder).mKind.equals("COMPANY")) {
                    getCloudiskApp().setShare(true);
                    getCloudiskApp().setTrash(false);
                    getCloudiskApp().setSearch(false);
                } else {
                    getCloudiskApp().setTrash(false);
                    getCloudiskApp().setShare(false);
                    getCloudiskApp().setSearch(false);
                    getCloudiskApp().showFullDropdown = true;
                }
                getActivity().supportInvalidateOptionsMenu();

            }

        } else if (child_listview == listview) {
            // Both offsets are zeroed before acting on the child click.
            mCurrentOffsetChild = 0;
            mCurrentOffsetParent = 0;

            final BaseItem fileFolder = mListFolderChild.getItem(position);
            getHomeActivity().getApp().setItem(fileFolder);
            // In edit mode the row's checkbox toggles. When no item is left selected, the action
            // mode is closed and cleared. Otherwise it is opened if not already showing.
            if (isEditMode) {
                SubFolderFileCell subFolderFileCell = (SubFolderFileCell) fileFolder.mCell;
                subFolderFileCell.doCheckedBoxEvent(fileFolder);
                // isBack is set before finishing, so the action mode's close handler can tell this
                // case apart.
                if (mListFolderChild.isEmptySelection()) {
                    getHomeActivity().isBack = true;
                    getHomeActivity().actionMode.finish();
                    getHomeActivity().actionMode = null;
                } else if (getHomeActivity().actionMode == null) {
                    getHomeActivity().ShowActionMode();
                }
            } else if(getCloudiskApp().isFreeze || getHomeActivity().getApp().isTrash)
            {
                // Child rows do nothing when clicked while the app is frozen or the trash is open.
                return;
            }else {
                // The path is mParentRoot, the separator and the name, with doubled separators
                // collapsed: "/a/docs/" and "x" give "/a/docs//x", which becomes "/a/docs/x". The
                // index is taken in the trimmed list that the next level shows as its parent pane.
                if (fileFolder instanceof FolderItemModel) {
                    callback.onChildListViewSelected(
                            fileFolder,
                            kind,
                            fileFolder.mKey,
                            mChidKey,
                            (mParentRoot + separetor + fileFolder.mName)
                                    .replace(separetor + separetor, separetor),
                            // The next level shows this list, folders only, as its parent list.
                            mListFolderChild.trimFileItem().getList().indexOf(fileFolder));

                } else {
                    String full_path;
                    // On the home tab the file path is built locally. Other tabs ask the server
                    // for it when the item has none yet, and the file info branch then continues
                    // with doStartItemDetail.
                    if (getHomeActivity().getApp().getCurrentTab() == CloudiskApp.HomeTab) {
                        full_path = path + separetor + fileFolder.mName;
                        fileFolder.fullPath = path + separetor + fileFolder.mName;
                        doStartItemDetail(fileFolder, full_path);
                        
                    } else {
                        // The current item was set to this file above, so this tests the clicked
                        // file's own fullPath.
                        if (getHomeActivity().getApp().getItem().fullPath.equals(""))
                            apiFileInfo(fileFolder.mKey);
                        else
                            doStartItemDetail(getHomeActivity().getApp().getItem(), getHomeActivity().getApp().getItem().fullPath);
                    }                    
                }
            }
        }
    }

    /**
     * Opens the local copy when a file exists at full_path with a byte size equal to the item's
     * mSize. Otherwise the file is queued for download.
     */
    private void doStartItemDetail(BaseItem fileFolder, String full_path) {
        FileFolderManager.getInstance(getHomeActivity()).setDefault();
        // Matching sizes is the only check that the local copy is current. A partial or different
        // file of another size is downloaded again.
        if (FileFolderManager.getInstance(getHomeActivity()).isExist(full_path)
                && FileFolderManager.getInstance(getHomeActivity()).getSizeFile(
                        full_path) == Long.parseLong(fileFolder.mSize)) {
            Toast.showToast(
                    getActivity(),
                    "Open file ...    " + path
                            + separetor + fileFolder.mName);
            getHomeActivity().doOpenFile(fileFolder);
        } else
            doDownloadOneFile(fileFolder);
    }
    
        
    private void doOpenFile(BaseItem fileFolder) {
        FileFolderManager.getInstance(getActivity()).setPath(
                fileFolder.fullPath);

        ActivityUtils.startExecuteFile(
                getActivity(),
                FileFolderManager.getInstance(getActivity()).getPath()
                        + "/" + fileFolder.mName);
    }

    /**
     * Clears the item's local path and check mark, flags it as waiting to download, and sends it
     * to the service inside a one-item list.
     */
    private void doDownloadOneFile(BaseItem fileFolder) {
        ListFileFolderModel listModel = new ListFileFolderModel();
        fileFolder.fullPath = "";
        fileFolder.isChecked = false;
        fileFolder.mWaitingDownloadToSDCard = true;
        listModel.addItem(fileFolder);
        Toast.showToast(getActivity(), "Starting download ...    " + path + separetor
                + fileFolder.mName);
        getHomeActivity().sendHandler(DownloadUploadService.SERVICE_DOWNLOAD,
                listModel);
    }

    /**
     * Takes a cached parent list in place of a server reply. Offset and count become its size, so
     * the next load-more asks for rows after the cached ones. The list then moves on to the child
     * load, as a server reply would.
     */
    @Override
    public void OnParentListViewLoadFromCacheComplete(
            ListFileFolderModel dataList) {
        mListFolderParent = dataList;
        mCurrentOffsetParent = dataList.getCount();
        mTotalDownloadedParent = dataList.getCount();
        parent_listview.onLoadMoreCompleted();
        // The list scrolls to the saved row only when that row index is within the cached rows.
        if (mParentPosition < mCurrentOffsetParent)
            parent_listview.setSelection(mParentPosition);
        homeAdapter.notifyDataSetChanged();
        onParentListComplete();
        BaseActivity.hideSoftKeyboard(getHomeActivity());
    }

    /**
     * Takes a cached child list. Load-more is offered only when its size equals DIR_LIMIT exactly.
     */
    @Override
    public void OnChildListViewLoadFromCacheComplete(
            ListFileFolderModel dataList) {
        mListFolderChild = dataList;
        mCurrentOffsetChild = dataList.getCount();
        mTotalDownloadedChild = dataList.getCount();
        // A cached size equal to DIR_LIMIT means the cached data was one full page.
        if (mTotalDownloadedChild == Constant.DIR_LIMIT)
            child_listview.setShowLoadMore(true);
        else
            child_listview.setShowLoadMore(false);
        child_listview.onLoadMoreCompleted();

        subAdapter.notifyDataSetChanged();
    }
    
    /**
     * Runs on the calling thread, so callers must be on the UI thread. isShown is also false while
     * an ancestor is hidden.
     */
    private void showLoading(ProgressBar progressBar)
    {
        if(!progressBar.isShown()){
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Posts to the UI thread, so it can be called from the HTTP callback.
     */
    private void hideLoading(final ProgressBar progressBar)
    {
        getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if(progressBar.isShown()){
                    progressBar.setVisibility(View.GONE);
                }
                
            }
        });
       
    }

    /**
     * Creates the folder inside the folder shown in the child pane. The new folder branch reloads
     * the list on success.
     */
    public void NewFolder(String text) {
        String details = RequestBuilder.createPostNewFolder(text, mChidKey);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_NEW_FOLDER,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")),
                currentRequest, this);

    }

    /**
     * Leaves edit mode and reloads the child pane from offset zero. The success branches of every
     * write action call it.
     */
    public void onRefreshChildList() {
        mCurrentOffsetChild = 0;
        mTotalDownloadedChild = 0;
        isEditMode =false;
        loadSubFileList(mChidKey, 0, Constant.DIR_LIMIT);
    }

    /**
     * Redraws the child rows so they pick up the current isEditMode.
     */
    public void editModeComplete() {
        subAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Any checkbox click opens the action mode for the selection.
     */
    @Override
    public void onCheckBoxClickListener(BaseItem item, boolean isCheck) {
        getHomeActivity().ShowActionMode();
    }

    /**
     * The api methods share one pattern: show the child spinner, build the body, store it as
     * currentRequest, and send it with the id whose branch handles the reply.
     */
    public void apiDeleteFile(Vector<String> keysArray, String isTrashDelete) {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostDelete(keysArray,
                isTrashDelete);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_DELETE_FILE_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
    }

    public void apiFavoriteFile(Vector<String> keysArray,
            String isFavoriteFile) {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostFavorite(keysArray,
                isFavoriteFile);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_FAVORITE_FILE_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
    }
    
    public void apiCopyFile(Vector<String> keysArray, String copyParentKey) {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostCopyFile(keysArray,
                copyParentKey);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_COPY,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
    }

    public void apiMoveFile(Vector<String> keysArray, String newParentKey) {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostMoveFile(keysArray, newParentKey);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_MOVE,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
        
    }

    public void apiRename(String key, String name) {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostRename(name, key);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_RENAME,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
        
        
    }

    private void apiFileInfo(String key) {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostFileInfo(key, getHomeActivity().getApp().getCurrentLanguage());
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_FILE_INFO,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
        
    }
    
    /**
     * Search with the child spinner shown. The reply fills the child list.
     */
    public void apiSearchFileList(String keySearch, String mode, String key, int offset, int cout){
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostSearch(keySearch, key, mode);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_SEARCH_FILE_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
        
    }
    
    /**
     * Used by refresh and load-more, where the pull spinner already shows progress.
     */
    public void apiSearchFileListNoProgressBar(String keySearch, String mode, String key, int offset, int cout){
        String details = RequestBuilder.createPostSearch(keySearch, key, mode);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_SEARCH_FILE_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);        
    }
    /**
     * Its reply is routed to the parent search branch, which fills the parent list instead of the
     * child list.
     */
    public void apiSearchFileListForParentListView(String keySearch, String mode, String key, int offset, int cout){
        String details = RequestBuilder.createPostSearch(keySearch, key, mode);
        byte[] data = details.getBytes();
        currentRequest = data;
        
        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_SEARCH_FILE_PARENT_LIST,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);        
    }

    public void apiEmptyTrash() {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostEmptyTrash();
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_EMPTY_TRASH,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
    
    }

    public void apiRecoverTrash(String destKey, String key) {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostRecoverTrash(destKey, key);
        byte[] data = details.getBytes();
        currentRequest = data;

        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_RESTORE,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
    }


    /**
     * Sends the chosen minute value for the given key. The reply is handled in the
     * set-notification branch.
     */
    public void apiSetNotification(String key, int minuteChosen) {
        showLoading(childProgressBar);
        String details = RequestBuilder.createPostSetNofication(key, minuteChosen);
        byte[] data = details.getBytes();
        currentRequest = data;
        
        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_SET_NOTIFICATION,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
        
    }

    /**
     * Shows no spinner. Because it replaces currentRequest, a reply still pending for an earlier
     * request is ignored.
     */
    public void apiLoadNotification(String startTime, String endTime, String language, int offsize, int pageSize) {
        String details = RequestBuilder.createPostLoadNofication(startTime, endTime, language, offsize, pageSize);
        byte[] data = details.getBytes();
        currentRequest = data;
        
        HTTPController.getInstance().request(
                Constant.HTTP_REQUEST_LOAD_NOTIFICATION,
                RequestBuilder.getURL(Prefs.getPreferren(getActivity()
                        .getApplicationContext(), "cloudisk_domain")), data,
                this);
       
    }

    /**
     * Assumes the host activity is a HomeActivity.
     */
    private HomeActivity getHomeActivity() {

        return (HomeActivity) getActivity();
    }

    /**
     * Returns the parent list entry whose key is mChidKey, the folder shown in the child pane, or
     * null when no entry matches.
     */
    public BaseItem getCurrentItem() {
        Iterator<BaseItem> iterator = mListFolderParent.getList().iterator();
        while (iterator.hasNext()) {
            BaseItem item = iterator.next();
            if (item.mKey.equals(mChidKey))
                return item;
        }
        return null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("path", path);
        super.onSaveInstanceState(outState);
    }

}
