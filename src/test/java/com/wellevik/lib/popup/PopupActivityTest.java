/*
 * Opens PopupActivity with a NOTI_CONTENT payload of data.key=value pairs and checks what it
 * shows: the title, the WebView content and the logo for HTML and other types, and how OK and Back
 * behave.
 */
package com.wellevik.lib.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class PopupActivityTest extends HostTestCase {

	private PopupActivity open(String content) {
		return Robolectric.buildActivity(PopupActivity.class, new Intent(app, PopupActivity.class).putExtra("NOTI_CONTENT", content))
				.setup().get();
	}

	private static ShadowWebView.LoadData loaded(PopupActivity popup) {
		return shadowOf((WebView) popup.findViewById(R.id.notice_content)).getLastLoadData();
	}

	@Test
	public void htmlNoticeShowsTitleHtmlAndTheLocalSymbol() {
		// The icon value "local" makes both the logo and the blank logo view visible.
		PopupActivity popup = open("data.title=Notice&data.type=text/html&data.content=<b>hi</b>&data.icon=local");

		assertEquals("Notice", ((TextView) popup.findViewById(R.id.notice_title)).getText().toString());
		assertEquals("<b>hi</b>", loaded(popup).data);
		assertEquals("text/html; charset=utf-8", loaded(popup).mimeType);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.notice_logo).getVisibility());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.notice_logo_blank).getVisibility());
	}

	@Test
	public void otherTypeIsEscapedAndAnIconUrlIsDownloaded() throws Exception {
		PopupActivity popup = open("data.title=Notice&data.type=text/plain&data.content=<b>hi</b>&data.icon=" + imageUrl());

		// A non-HTML type is escaped and wrapped in a bare html/body page, so <b>hi</b> becomes
		// &lt;b&gt;hi&lt;/b&gt;. For an icon URL the test polls until the logo is visible, then
		// expects it to hold a drawable.
		assertEquals("<html><body>&lt;b&gt;hi&lt;/b&gt;</body></html>", loaded(popup).data);
		ImageView icon = popup.findViewById(R.id.notice_logo);
		assertTrue(host.runUntil(() -> icon.getVisibility() == View.VISIBLE, 10000));
		assertNotNull(icon.getDrawable());
	}

	@Test
	public void okFinishesAndBackIsSwallowed() {
		PopupActivity popup = open("data.title=Notice");

		// onKeyDown returns true for Back and the screen stays open; the OK button finishes it.
		assertTrue(popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(popup.isFinishing());
		popup.findViewById(R.id.ok_button).performClick();
		assertTrue(popup.isFinishing());
	}
}
