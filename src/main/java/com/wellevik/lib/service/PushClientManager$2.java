package com.wellevik.lib.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.wellevik.lib.net.data.GCMPushData;
import com.wellevik.lib.popup.PopupUtil;
import com.wellevik.lib.util.ImageDownloader;

final class PushClientManager$2 implements Runnable {
	private final String iconUrl;
	private final String pictureUrl;
	private final Context context;
	private final GCMPushData gcmPushData;

	PushClientManager$2(String iconUrl, String pictureUrl, Context context, GCMPushData gcmPushData) {
		this.iconUrl = iconUrl;
		this.pictureUrl = pictureUrl;
		this.context = context;
		this.gcmPushData = gcmPushData;
	}

	@Override
	public final void run() {
			Bitmap icon = null;
			Bitmap picture = null;
					if (iconUrl != null && !"".equals(iconUrl)) {
						icon = ImageDownloader.downloadBitmap(iconUrl, 100,
								100);
					}
					if (pictureUrl != null && !"".equals(pictureUrl)) {
						picture = ImageDownloader.downloadBitmap(
								pictureUrl, 892, 394);
					}

			PopupUtil.createAdaptiveNotification(context, gcmPushData, icon, picture);
	}
}
