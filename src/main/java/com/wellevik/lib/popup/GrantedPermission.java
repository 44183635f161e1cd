/*
 * Shows a screen explaining why the app needs READ_PHONE_STATE, and asks for that permission when
 * the user taps the request button. The flow runs from onCreate through settingWidget, which sets
 * the text and the click listener, to requestPermission, which may raise the system dialog. The
 * answer comes back in onRequestPermissionsResult; if the permission was granted, it calls
 * Prefs.initRequestPermission and starts the push client service. Every path ends by finishing the
 * activity.
 */
package com.wellevik.lib.popup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellevik.lib.R;
import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

public class GrantedPermission  extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.kpns_granted_permission_ui);
		
		settingWidget();
	}
	
	private void settingWidget()
	{
		// Any exception while setting up the views is only printed, so the screen stays open with
		// the layout's default text and possibly no button listener.
		try
		{
			TextView bodyText = (TextView) findViewById(R.id.request_body);
			
			// When Utils does not report this app as the push client, the body text becomes the
			// app name, a fixed suffix and the request_permission_3rd_call string.
			if(!Utils.isPushClient(getApplicationContext()))
			{
				String appName = Utils.getAppName(getApplicationContext(), getPackageName()) + " 에서 ";
				appName += getResources().getString(R.string.request_permission_3rd_call);
				
				bodyText.setText(appName);
			}
			
			TextView reqBtn = (TextView) findViewById(R.id.request_btn);
			reqBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					requestPermission();
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The annotation only quiets lint; the two Activity permission methods used here exist from
	 * API 23 on.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermission()
	{
		String[] reqPermissions = getRequestPermissions();
		
		// The dialog is shown in two cases: the system says a rationale should be shown, or
		// Utils.isRequestPermission is false and the stored deny count is exactly 1. In every
		// other case the activity closes without asking.
		if(shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
		{
			// Request code 1004 must match the case handled in onRequestPermissionsResult.
			requestPermissions(reqPermissions, 1004);
		}
		else if(!Utils.isRequestPermission(getApplicationContext()) &&
				Prefs.getServiceDenyCount(getApplicationContext()) == 1)
		{
			requestPermissions(reqPermissions, 1004);
		}
		else
		{
			Utils.isRequestPermission(getApplicationContext());
			finish();
		}
	}
	
	private String[] getRequestPermissions()
	{
		String[] reqPermissions = { Manifest.permission.READ_PHONE_STATE };
		
		return reqPermissions;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case 1004 :
			if(getPermission(permissions, grantResults, Manifest.permission.READ_PHONE_STATE))
			{
				Prefs.initRequestPermission(getApplicationContext());
				ServiceGateway.startPushClientService(getApplicationContext());
			}
			else
			{
				// 다시 묻지않기 선택시, true가 되지 않음.
				if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
					Prefs.setNeverAskAgain(getApplicationContext(), true);
			}
			break;
		}
		
		// The activity finishes after every result, whatever the request code.
		finish();
	}
	
	/**
	 * Returns the grant state of the first entry equal to permissionName. A missing name, an empty
	 * result array (as when the request is cancelled) or a denial all give false.
	 */
	private boolean getPermission(String[] permissions, int[] grantResults, String permissionName) {
		boolean permitResult = false;
		
		for(int i=0; i<permissions.length; i++) {
			if(permissions[i].equals(permissionName)) {
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
					permitResult = true;
				break;
			}
		}
		return permitResult;
	}
	
	@Override
	public void onBackPressed()
	{
		// Both finish and super.onBackPressed run here, so Back always closes this screen.
		finish();
		
		super.onBackPressed();
	}
}
