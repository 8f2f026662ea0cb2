/*
 * A list row that shows either a folder or a file, with an icon, title, size, time and optional
 * checkbox, share and notification marks. Each time the row is reused, setFileItemData binds a new
 * item and picks which controls show from the edit mode and the chosen action. For files it either
 * shows a cached thumbnail or passes the row to an ImageDownloader, which works with it through
 * the IImageCell methods such as getBitmapData. getBitmapData fetches a missing thumbnail over
 * HTTP, stores it in FileThumbManager and falls back to an icon chosen by file extension. Clicks
 * are sent to the ICellListener together with the item read from the view tags.
 */
package dalnetia.hanbiro.activity.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.controller.ExtMapping;
import dalnetia.hanbiro.activity.controller.FileFolderManager;
import dalnetia.hanbiro.activity.controller.FileThumbManager;
import dalnetia.hanbiro.activity.controller.IImageCell;
import dalnetia.hanbiro.activity.controller.ImageDownloader;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.GraphicsUtil;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.infrastructure.TextUtils;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FileItemModel;
import dalnetia.hanbiro.activity.model.FolderItemModel;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;
import dalnetia.hanbiro.activity.xmlparser.XMLThumbnailParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SubFolderFileCell extends RelativeLayout implements IImageCell,
		View.OnClickListener {
	public ImageView imvIcon;
	public TextView tvTitle;// title
	public TextView tvSizeFile; // size
	public TextView tvCreateTimeFile; // time
	public ProgressBar progressBar;// download
	public ProgressBar progressBarDownloadUpload;
	public ImageView imvArrow;// detail
	public ImageView imvArrowDelete;
	public ImageView imvCheckBox;// check box
	public ImageView imvNotification;
	public ImageView imvShare;

	public RelativeLayout cell;

	public TextView tvWaitingDownloadUpload;

	public Activity activity;

	/**
	 * Read only while setFileItemData runs, so a change takes effect at the next bind.
	 */
	protected boolean bEditMode = false;

	/**
	 * Replaced on every setFileItemData call and receives every click from this row.
	 */
	private ICellListener listener;

	public void setEditMode(boolean bEditMode) {
		this.bEditMode = bEditMode;
	}

	public boolean isEditMode() {
		return bEditMode;
	}

	/**
	 * An Activity is required, not a plain Context, because the icon resize helpers post their
	 * work through its runOnUiThread.
	 */
	public SubFolderFileCell(Activity activity) {
		super(activity);
		this.activity = activity;
		init();
	}

	public void setCellSelected(boolean isSelected) {
		cell.setSelected(isSelected);
	}

	/**
	 * Inflating with attachToRoot true makes this RelativeLayout the parent of the layout, so
	 * findViewById works on this view directly; this row then handles clicks for the two arrows
	 * and the checkbox.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) super.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sub_folder_file_item_cell, this, true);

		cell = (RelativeLayout) findViewById(R.id.cell_folder);
		imvIcon = (ImageView) findViewById(R.id.imv_icon);
		imvArrow = (ImageView) findViewById(R.id.imv_arrow);
		imvArrowDelete = (ImageView) findViewById(R.id.imv_arrow_delete);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvSizeFile = (TextView) findViewById(R.id.tv_file_size);
		tvCreateTimeFile = (TextView) findViewById(R.id.tv_file_create_time);

		progressBar = (ProgressBar) findViewById(R.id.processBar);
		imvCheckBox = (ImageView) findViewById(R.id.imv_checkbox);
		imvNotification = (ImageView) findViewById(R.id.imv_notification);

		progressBarDownloadUpload = (ProgressBar) findViewById(R.id.progressBarDownloading);
		tvWaitingDownloadUpload = (TextView) findViewById(R.id.tv_waiting_download);
		imvShare = (ImageView) findViewById(R.id.image_view_share);

		imvArrow.setOnClickListener(this);
		imvArrowDelete.setOnClickListener(this);
		imvCheckBox.setOnClickListener(this);

		setEditMode(false);
		mCurrentBaseItem = null;
	}

	/**
	 * Turns the row into a back entry: every control except the icon and title is hidden, and the
	 * title shows the back string.
	 */
	public void setUpFolder() {
		progressBarDownloadUpload.setVisibility(View.GONE);
		tvWaitingDownloadUpload.setVisibility(View.GONE);
		imvCheckBox.setVisibility(View.GONE);
		imvArrow.setVisibility(View.GONE);
		imvArrowDelete.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		tvCreateTimeFile.setVisibility(View.GONE);
		tvSizeFile.setVisibility(View.GONE);

		tvTitle.setTextColor(0xFF838994);
		tvTitle.setText(super.getContext().getString(R.string.main_back));
		imvShare.setVisibility(View.GONE);
		imvNotification.setVisibility(View.GONE);
		doResizeImageViewWithIconResource();
	}

	/**
	 * isShown is true only when the checkbox and all its ancestors are visible, so the checked
	 * flag does not toggle while the box is hidden; otherwise this does the same work as the
	 * checkbox branch of onClick.
	 */
	public void doCheckedBoxEvent(BaseItem item) {
		if (imvCheckBox.isShown()) {
			item.isChecked = !item.isChecked;
			if (item.isChecked) {
				imvCheckBox.setImageResource(R.drawable.main_chech_box);
			} else {
				imvCheckBox.setImageResource(R.drawable.main_un_chech_box);
			}
			listener.onCheckBoxClickListener(item, item.isChecked);
		}
	}

	public void setFileItemData(BaseItem item, ImageDownloader imageDownloader,
			ICellListener listener, int actionButtonId, String fullPath) {
		if (item instanceof FolderItemModel
				&& ((FolderItemModel) item).mShare == FolderItemModel.SHARED) {
			imvShare.setVisibility(View.VISIBLE);
		} else {
			imvShare.setVisibility(View.GONE);
		}
		if (item.isNotification()) {
			imvNotification.setVisibility(View.VISIBLE);
		} else {
			imvNotification.setVisibility(View.GONE);
		}

		this.listener = listener;
		if (isEditMode()) {
			imvCheckBox.setVisibility(View.VISIBLE);
			if (item.isChecked) {
				imvCheckBox.setImageResource(R.drawable.main_chech_box);
			} else {
				imvCheckBox.setImageResource(R.drawable.main_un_chech_box);
			}
			// During a download selection the checkbox is hidden for a file already on the device
			// at full size. Example: fullPath "/sd/docs", mName "a.txt" and an empty item path
			// give "/sd/docs/a.txt"; if a file of exactly Long.parseLong(mSize) bytes exists
			// there, the box is GONE.
			if (actionButtonId == R.id.sub_action_download
					&& BaseItem.canDownload(item) && (item instanceof FileItemModel)) {
				boolean isAddName = false;
				// The path is written back into the item, so the name is appended only on the bind
				// that filled it in; an item that already had a path keeps it unchanged on later
				// binds.
				if (item.fullPath == null || item.fullPath.equals("")) {
					item.fullPath = fullPath;
					isAddName = true;
				}

				if (item.fullPath == null || item.fullPath.equals("")) {
					imvCheckBox.setVisibility(View.VISIBLE);
				} else {
					if(isAddName){
						item.fullPath = item.fullPath + "/" + item.mName;
					}
					FileFolderManager.getInstance(super.getContext()).setDefault();
					if (FileFolderManager.getInstance(super.getContext()).isExist(item.fullPath) 
							&& FileFolderManager.getInstance(super.getContext()).getSizeFile(item.fullPath) == Long.parseLong(item.mSize)) {
						imvCheckBox.setVisibility(View.GONE);
					} else {
						imvCheckBox.setVisibility(View.VISIBLE);
					}
				}
			} else if (actionButtonId == R.id.sub_action_delete
					&& BaseItem.canDelete(item)) {
				imvCheckBox.setVisibility(View.VISIBLE);
			} else if (actionButtonId == R.id.sub_action_copy
					&& BaseItem.canCopy(item)) {
				imvCheckBox.setVisibility(View.VISIBLE);
			} else if (actionButtonId == R.id.sub_action_move
					&& BaseItem.canMove(item)) {
				imvCheckBox.setVisibility(View.VISIBLE);
			} else if (actionButtonId == R.id.sub_action_favorite) {
				imvCheckBox.setVisibility(View.VISIBLE);
			} else if (actionButtonId == R.id.sub_action_un_favorite) {
				imvCheckBox.setVisibility(View.VISIBLE);
			} else {
				imvCheckBox.setVisibility(View.GONE);
			}
		} else {
			imvCheckBox.setVisibility(View.GONE);
		}

		// Sets the title color again because setUpFolder may have given a reused row a different
		// one.
		tvTitle.setTextColor(0xFF051257);
		// onClick reads the item from these tags, so they must be reset on every bind or a
		// recycled row would act on its previous item.
		imvArrow.setTag(item);
		imvArrowDelete.setTag(item);
		imvCheckBox.setTag(item);
		if (item instanceof FolderItemModel) {
			imvArrow.setVisibility(View.VISIBLE);
			imvArrowDelete.setVisibility(View.GONE);
			FolderItemModel folderItem = (FolderItemModel) item;
			String type = folderItem.checkFolderType();
			// Any type not listed here gets the same icon as "MY".
			if (type.equals("CLOUD")) {
				imvIcon.setImageResource(R.drawable.main_folder_cloud);
			} else if (type.equals("MY")) {
				imvIcon.setImageResource(R.drawable.main_folder_my);
			} else if (type.equals("COMPANY")) {
				imvIcon.setImageResource(R.drawable.main_folder_company);
			} else if (type.equals("PUBLIC")) {
				imvIcon.setImageResource(R.drawable.main_folder_shared);
			} else if (type.equals("TRASH")) {
				imvIcon.setImageResource(R.drawable.main_folder_trash);
			} else {
				imvIcon.setImageResource(R.drawable.main_folder_my);
			}
			doResizeImageViewWithIconResource();

			tvTitle.setText(folderItem.mName);
			tvSizeFile.setText(TextUtils.getKBFromByte(item.mSize));
			tvCreateTimeFile.setText(TextUtils.getTimeOfString(folderItem.mTime));

			progressBar.setVisibility(View.GONE);
			progressBarDownloadUpload.setVisibility(View.GONE);
			tvWaitingDownloadUpload.setVisibility(View.GONE);
			tvCreateTimeFile.setVisibility(View.VISIBLE);
			tvSizeFile.setVisibility(View.VISIBLE);
		} else {
			FileItemModel fileItem = (FileItemModel) item;
			// Set only for files; doUpdateUI and getBitmapData both read this field.
			mCurrentBaseItem = item;
			Bitmap bm = null;

			// get the bitmap data
			FileThumbManager thub = FileThumbManager.getInstance(super
					.getContext());
			// A cached thumbnail is shown at once; if reading it gives null, the extension icon is
			// used instead. On a cache miss the progress bar shows while the downloader fetches
			// the image, with this row as the target.
			if (thub.isExist(mCurrentBaseItem.mKey)) {
				bm = thub.readFile(mCurrentBaseItem.mKey);
				if (bm == null) {
					doResizeImageViewWithIconResource();
					bm = BitmapFactory
							.decodeResource(getResources(), ExtMapping
									.getResourceExt(mCurrentBaseItem.mName));
				} else {
					doResizeImageViewWithBitmapServer();
				}

				progressBar.setVisibility(View.GONE);
				imvIcon.setImageBitmap(bm);
			} else {
				doResizeImageViewWithIconResource();
				progressBar.setVisibility(View.VISIBLE);
				imageDownloader.download(mCurrentBaseItem.mKey, this);
			}

			tvTitle.setText(fileItem.mName);
			tvSizeFile.setText(TextUtils.getKBFromByte(item.mSize));
			tvCreateTimeFile.setText(TextUtils.getTimeOfString(fileItem.mTime));
			// Must come after mCurrentBaseItem is set above, since it reads the transfer flags
			// from that field.
			doUpdateUI();
		}
	}

	@Override
	public ImageView getImageView() {
		return imvIcon;
	}

	@Override
	public ProgressBar getLoadingView() {
		return progressBar;
	}

	/**
	 * The bar is visible only while doUpdateUI finds an active transfer.
	 */
	public void setProgressDownloadUpload(int progress) {
		progressBarDownloadUpload.setProgress(progress);
	}

	/**
	 * Picks one of three layouts. An active transfer is checked first, so an item flagged both
	 * transferring and waiting shows the progress bar. INVISIBLE keeps the detail arrow's space in
	 * the layout while the delete arrow takes its place.
	 */
	public void doUpdateUI() {
		if (mCurrentBaseItem.mDownloadToSDCard
				|| mCurrentBaseItem.mUploadToSDCard) {
			imvArrow.setVisibility(View.INVISIBLE);
			imvArrowDelete.setVisibility(View.VISIBLE);
			progressBarDownloadUpload.setVisibility(View.VISIBLE);
			tvWaitingDownloadUpload.setVisibility(View.GONE);
			tvCreateTimeFile.setVisibility(View.GONE);
			tvSizeFile.setVisibility(View.GONE);
		} else if (mCurrentBaseItem.mWaitingDownloadToSDCard
				|| mCurrentBaseItem.mWaitingUploadToSDCard) {
			imvArrow.setVisibility(View.INVISIBLE);
			imvArrowDelete.setVisibility(View.VISIBLE);
			progressBarDownloadUpload.setVisibility(View.GONE);
			tvWaitingDownloadUpload.setVisibility(View.VISIBLE);
			tvCreateTimeFile.setVisibility(View.GONE);
			tvSizeFile.setVisibility(View.GONE);

			if (mCurrentBaseItem.mWaitingDownloadToSDCard) {
				tvWaitingDownloadUpload.setText(super.getContext().getString(
						R.string.download_waiting));
			} else {
				tvWaitingDownloadUpload.setText(super.getContext().getString(
						R.string.upload_waiting));
			}
		} else {
			imvArrow.setVisibility(View.VISIBLE);
			imvArrowDelete.setVisibility(View.GONE);
			progressBarDownloadUpload.setVisibility(View.GONE);
			tvWaitingDownloadUpload.setVisibility(View.GONE);
			tvCreateTimeFile.setVisibility(View.VISIBLE);
			tvSizeFile.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The file item bound last; folders do not change it.
	 */
	private BaseItem mCurrentBaseItem;

	@Override
	public Bitmap getBitmapData() {
		// The row may be bound to another item while this runs on a background thread, so the
		// item it was asked for is used throughout.
		BaseItem mCurrentBaseItem = this.mCurrentBaseItem;
		Bitmap bm = null;
		// An item without a key has nothing to ask the server for, so the extension icon is
		// returned without a network call.
		if (mCurrentBaseItem == null || mCurrentBaseItem.mKey == null
				|| mCurrentBaseItem.mKey.equals("")) {
			doResizeImageViewWithIconResource();
			bm = BitmapFactory.decodeResource(getResources(), ExtMapping
					.getResourceExt(mCurrentBaseItem.mName));
			return bm;
		}

		// get the bitmap data
		FileThumbManager thub = FileThumbManager
				.getInstance(super.getContext());
		if (thub.isExist(mCurrentBaseItem.mKey)) {
			bm = thub.readFile(mCurrentBaseItem.mKey);
		} else {
			// mIsDownloading is set only after a fetch succeeds, so later calls for the same item
			// make no new request; a later cache miss then ends in the extension icon.
			if (!mCurrentBaseItem.mIsDownloading) {
				try {
					String data = RequestBuilder
							.createPostThumnail(mCurrentBaseItem.mKey);
					// The thumbnail request is sent as a POST body to the URL built from the
					// "cloudisk_domain" preference, and the reply is read in full as XML text.
					InputStream in = HTTPController.getInstance()
							.requestDirectly(
									RequestBuilder.getURL(Prefs.getPreferren(
											super.getContext(),
											"cloudisk_domain")),
									data.getBytes());
					String strXML = HTTPUtils.stringFromInputStream(in);
					Log.v(strXML);
					try {
						in.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// The thumbnail bytes from the parsed XML are stored in the cache and read
					// back, so a fetched image is decoded the same way as one already cached.
					XMLThumbnailParser parser = new XMLThumbnailParser();
					XMLParserFactory factory = new XMLParserFactory();
					factory.parserXML(strXML, parser);

					ByteArrayInputStream bis = new ByteArrayInputStream(
							parser.getThumdata());
					thub.storeFile(mCurrentBaseItem.mKey, bis);
					bm = thub.readFile(mCurrentBaseItem.mKey);
					mCurrentBaseItem.mIsDownloading = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// The frame is sized for whichever image is returned: the icon frame for the fallback, the
		// thumbnail frame for a server bitmap.
		if (bm == null) {
			doResizeImageViewWithIconResource();
			bm = BitmapFactory.decodeResource(getResources(), ExtMapping
					.getResourceExt(mCurrentBaseItem.mName));
		} else {
			doResizeImageViewWithBitmapServer();
		}

		return bm;
	}

	/**
	 * The delete arrow asks the listener to cancel the item's pending or running transfer; the
	 * checkbox toggles the item's checked flag and reports the new value.
	 */
	@Override
	public void onClick(View v) {
		if (v == imvArrow) {
			if (listener != null) {
				listener.onDetailFileFolderClick(imvArrow,
						(BaseItem) imvArrow.getTag());
			}
		} else if (v == imvArrowDelete) {
			if (listener != null) {
				listener.onRemoveDownloadUpload((BaseItem) imvArrowDelete
						.getTag());
			}
		} else if (v == imvCheckBox) {
			BaseItem item = (BaseItem) v.getTag();
			item.isChecked = !item.isChecked;
			if (item.isChecked) {
				imvCheckBox.setImageResource(R.drawable.main_chech_box);
			} else {
				imvCheckBox.setImageResource(R.drawable.main_un_chech_box);
			}
			listener.onCheckBoxClickListener(item, item.isChecked);
		}
	}

	private Activity getActivity() {
		return activity;
	}

	/**
	 * Posted through runOnUiThread because getBitmapData may call it off the UI thread; called on
	 * the UI thread, runOnUiThread runs it at once. Icons use a 50 by 35 dp frame.
	 */
	private void doResizeImageViewWithIconResource() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imvIcon.setBackgroundResource(R.drawable.frame_image_view_default);
				imvIcon.getLayoutParams().width = GraphicsUtil.dpToPixel(
						getActivity(), 50);
				imvIcon.getLayoutParams().height = GraphicsUtil.dpToPixel(
						getActivity(), 35);
			}
		});

	}

	/**
	 * Server thumbnails get a square 50 by 50 dp frame with their own background.
	 */
	private void doResizeImageViewWithBitmapServer() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imvIcon.getLayoutParams().width = GraphicsUtil.dpToPixel(
						getActivity(), 50);
				imvIcon.getLayoutParams().height = GraphicsUtil.dpToPixel(
						getActivity(), 50);
				imvIcon.setBackgroundResource(R.drawable.frame_image_view);
			}
		});
	}
}
