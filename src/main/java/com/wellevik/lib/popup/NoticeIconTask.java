/*
 * Downloads the notice icon on a background thread at the fixed icon size from Constant. When a
 * bitmap comes back, it is shown in the owning PopupActivity together with the blank spacer view.
 */
package com.wellevik.lib.popup;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.ImageDownloader;

final class NoticeIconTask extends AsyncTask
{
	private final String iconUrl;
	private PopupActivity activity;

	NoticeIconTask(PopupActivity activity, String iconUrl)
	{
		this.activity = activity;
		this.iconUrl = iconUrl;
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		return ImageDownloader.downloadBitmap(iconUrl, Constant.ICON_IMAGE_WIDTH, Constant.ICON_IMAGE_HEIGHT);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Bitmap image = (Bitmap)result;
		super.onPostExecute(image);

		// A null result, such as from a failed download, leaves both views as they were.
		if(image != null)
		{
			activity.mNoticeIconView.setImageBitmap(image);
			activity.mNoticeIconView.setVisibility(View.VISIBLE);
			activity.mNoticeIconBlankView.setVisibility(View.VISIBLE);
		}
	}
}
