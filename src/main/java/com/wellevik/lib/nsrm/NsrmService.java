/*
 * A started-only service that takes one intent action ("register", "kpod-down", "ack" or
 * "setservice") and runs the matching request against the KPOD server. Each request's callback
 * either schedules a retry alarm, starts the next step, or sends a result message to
 * mResponseHandler, which logs it and stops the service. A successful register can lead to
 * actionAfterRegister, then downloadPolicy, then makeFile, then requestAck, before the handler
 * stops the service. The static PHONENUMBER set in onCreate gates every action, and the retry
 * alarm built in setAlarmManager must match the one rebuilt in cancelAlarmManage.
 */
package com.wellevik.lib.nsrm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellevik.lib.a.b;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.nsrm.http.KPODHttpClient;
import com.wellevik.lib.nsrm.http.KPODPolicyJSON;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.util.Logger;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NsrmService extends Service {

	/**
	 * Written by onCreate through setPhoneNumber and read by onStartCommand; null makes every
	 * start request stop the service at once.
	 */
	public static String PHONENUMBER = "";
	/**
	 * Only this value (2) enables debugMessage output; it is separate from Logger.mLogLevel, which
	 * drives the forced-failure checks below.
	 */
	public static int LOGGER_LEVEL = 0;
	/**
	 * When true and Logger.mLogLevel is 2, register logs a forced-failure line and isRertyConnect
	 * always asks for a retry.
	 */
	public static boolean ERROR_CODE = false;

	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAIL = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Normalises the line number before validation, e.g. "+821012345678" becomes
			// "01012345678" (replaceFirst swaps only the first "+82").
			String phoneNumber = telephonyManager.getLine1Number();
			if(phoneNumber != null && phoneNumber.contains("+82")) {
				phoneNumber = phoneNumber.replaceFirst("\\+82", "0");
			}

			// Any exception (e.g. no telephony service) leaves PHONENUMBER unchanged from its
			// previous static value.
			setPhoneNumber(phoneNumber);
		} catch(Exception e) {
			Logger.e(getClass(), e);
		}
	}

	private void setPhoneNumber(String phoneNumber) {

		// Accepts only numbers starting with "010" and longer than 10 characters: "01012345678"
		// (11) is kept, while "0101234567" (10) or "0212345678" become null.
		if(TextUtils.isEmpty(phoneNumber)) {
			PHONENUMBER = null;
		} else {
			if(phoneNumber.startsWith("010") && phoneNumber.length() > 10) {
				PHONENUMBER = phoneNumber;
			} else {
				PHONENUMBER = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);

		// USIM 없는 단말일 경우는 NSRM 서비스 사용하지 않는다.
		if(PHONENUMBER == null) {
			debugMessage(getApplicationContext(),"NO USIM 단말은 NSRM을 연동하지 않습니다.");
			stopSelf();
			return START_NOT_STICKY;
		}

		final String intentAction;

		// A null intent or missing action leaves nothing to dispatch, so the service stops
		// immediately.
		if(intent == null || (intentAction = intent.getAction()) == null) {
			stopSelf();
			return START_NOT_STICKY;
		}

		try {
			
			// c() runs before any request; onDestroy calls d() on the same PushClientManager
			// instance.
			PushClientManager.getInstance(getApplicationContext()).c();
			
			debugMessage(getApplicationContext(),"NSRM 서비스가 기동되었습니다. intentAction (" + intentAction + ")");

			if(intentAction.equals("register")) {
				requestRegisterKpod(getApplicationContext());
			} else if(intentAction.equals("kpod-down")) {
				downloadPolicy(getApplicationContext());
			} else if(intentAction.equals("ack")) {
				requestAck(getApplicationContext());
			} else if(intentAction.equals("setservice")) {
				// The flag defaults to true when the extra is absent.
				boolean isOnService = intent.getBooleanExtra("setservice", true);
				b.a(getApplicationContext(), isOnService);
				requestSetServiceKPOD(getApplicationContext());
			}

		} catch(Exception e) {
			Logger.d(getClass(), e);
		}
		return START_NOT_STICKY;
	}

	// KPOD 서버 응답 결과를 기록하고 서비스를 종료한다.
	final Handler mResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// stopSelf sits in finally, so the service stops even when the message carries no
			// "response_msg" and the method returns early.
			try {
				String responseMsg = msg.getData().getString("response_msg");
				if(responseMsg == null)
					return;

				if(responseMsg.equals("KPOD_RESPONSE_ERROR")) {
					debugMessage(getApplicationContext(), "KPOD 서버 전송 결과 API_KPOD_RESPONSE_ERROR");
				}  else if(responseMsg.equals("register")) {
					debugMessage(getApplicationContext(), "KPOD 서버로 등록요청을 완료하였습니다.");
				} else if(responseMsg.equals("ack")) {
					debugMessage(getApplicationContext(), "KPOD 서버로 ACK 전송을 완료하였습니다.");
				} else if(responseMsg.equals("setservice")) {
					debugMessage(getApplicationContext(), "KPOD 서버로 서비스 설정을 완료하였습니다.");
				} else if(responseMsg.equals("kpod-down")) {
					debugMessage(getApplicationContext(), "KPOD 서버로 다운로드 요청 완료하였습니다.");
				}

				debugMessage(getApplicationContext(), "NSRM 서비스가 종료 되었습니다.");

			} catch(Exception e) {
				Logger.d(getClass(), e);
			} finally {
				stopSelf();
			}
		}
	};

	// KPOD 서버로 서비스대상자 등록요청
	/**
	 * KPOD 서버로 서비스대상자 등록요청
	 *
	 */
	private void requestRegisterKpod(Context context) {
		debugMessage(getApplicationContext(), "KPOD 서버로 서비스 등록을 요청합니다.");

		b.a(context, 0); //is use ack
		b.c(context, "");

		// Clears any pending retry alarm so a fresh register does not leave an older scheduled
		// retry behind.
		cancelAlarmManage(getApplicationContext());

		h request = new h(context,
				new a() {

					@Override
					public void a(com.wellevik.lib.nsrm.http.a response) {

						Message msg = mResponseHandler.obtainMessage();
						Bundle data = new Bundle();

						// A missing response or body is reported to the handler as an error, which
						// then stops the service.
						if(response == null || response.a() == null) {
							data.putString("response_msg", "KPOD_RESPONSE_ERROR");
							msg.setData(data);
							mResponseHandler.sendMessage(msg);
						} else {	
							
							debugMessage(getApplicationContext(), "API_KPOD_REGISTER Result Check..." + response.b());
							// On 408 or 504 no handler message is sent; setAlarmManager schedules
							// the retry and stops the service itself.
							if(response.b() == 408 || response.b() == 504){
								debugMessage(getApplicationContext(), "서버 접속 시 Timeout이 발생하여 재기동 로직을 수행합니다.");
								setAlarmManager(getApplicationContext());
								return;
							}
							
							if(response.b() == 200 || response.b() == 204) {
								String strBody = (String) response
										.a();
								if(Logger.mLogLevel == 2 && ERROR_CODE){
									debugMessage(getApplicationContext(), "API_KPOD_REGISTER responseBody : 가상으로 서버 등록 실패 케이스"); //가상 실패케이스
								}else if(Logger.mLogLevel == 2 && KPODHttpClient.ERROR_CODE){
									debugMessage(getApplicationContext(), "API_KPOD_REGISTER responseBody : 가상으로  헤더 분류 실패 케이스"); //가상 실패케이스
								} else {
									debugMessage(getApplicationContext(), "API_KPOD_REGISTER responseBody : " + strBody);
								}
								// 응답 받은 내용의 code 값으로 재시도를 결정한다.
								if(strBody != null && !"".equals(strBody)) {
									KPODPolicyJSON responseResult = getPolicyResponseResultFromJson(strBody);
									if(isRertyConnect(responseResult)) {
										// 일정 시간 후 에 재 접속을 다시 시도함.
										setAlarmManager(getApplicationContext());
										return;
									}
								} 

								// With Logger.mLogLevel 2 and KPODHttpClient.ERROR_CODE set,
								// registration is ended as an error before the body is stored.
								if(Logger.mLogLevel == 2 && KPODHttpClient.ERROR_CODE){
									data.putString("response_msg", "KPOD_RESPONSE_ERROR");
									msg.setData(data);
									mResponseHandler.sendMessage(msg);
									return;
								} else { 
									b.b(getApplicationContext(), 0);
								}

								b.e(getApplicationContext(), strBody);

								data.putString("response_msg", "register");
								msg.setData(data);

								// The message is not sent here; actionAfterRegister either sends
								// it or continues with downloadPolicy.
								actionAfterRegister(getApplicationContext(), msg, strBody);
							}
						}
					}
				});
		request.a("register");
		request.a();
	}

	/**
	 * KPOD 서버에 정책파일 다운로드를 요청한다.
	 * @param context
	 */
	private void downloadPolicy(Context context) {
		debugMessage(getApplicationContext(), "KPOD 서버에 정책파일 다운로드를 요청합니다");

		h request = new h(context, new a() {

			@Override
			public void a(com.wellevik.lib.nsrm.http.a response) {
				Message msg = mResponseHandler.obtainMessage();
				Bundle data = new Bundle();

				if(response == null || response.a() == null) {
					data.putString("response_msg", "KPOD_RESPONSE_ERROR");
					msg.setData(data);
					mResponseHandler.sendMessage(msg);
				} else {
					
					// A timed-out download skips policy installation and goes straight to sending
					// the ACK, passing 0 to b.a first.
					if(response.b() == 408 || response.b() == 504){
						debugMessage(getApplicationContext(), "정책 다운로드 요청 결과 TIME OUT 발생 하였습니다.");
						b.a(getApplicationContext(), 0);
						requestAck(getApplicationContext());
						return;
					}
					
					if(response.b() == 200 || response.b() == 204) {
						String policyBody = (String) response.a();

						//debug용 로컬 저장
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("nsrm_prefs",MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("policyFile", policyBody);
						edit.commit();

						debugMessage(getApplicationContext(), policyBody);

						data.putString("response_msg", "kpod-down");
						msg.setData(data);

						// makeFile ends by calling requestAck, whose handler message is the one
						// that finally stops the service.
						makeFile(getApplicationContext(), policyBody, msg);
					}
				}
			}
		});
		request.a("kpod-down");
		request.a();
	}

	/**
	 * KPOD 서버로 서비스 설정을 요청한다.
	 * @param context
	 */
	private void requestSetServiceKPOD(Context context) {
		debugMessage(getApplicationContext(), "KPOD 서버로 서비스 설정을 요청합니다");

		h request = new h(context,
				new a() {

					@Override
					public void a(com.wellevik.lib.nsrm.http.a response) {

						Message msg = mResponseHandler.obtainMessage();
						Bundle data = new Bundle();

						if(response == null || response.a() == null) {
							data.putString("response_msg", "KPOD_RESPONSE_ERROR");

							msg.setData(data);
							mResponseHandler.sendMessage(msg);
						} else {
							
							debugMessage(getApplicationContext(), "API_KPOD_REGISTER Result Check..." + response.b());
							// A timeout here returns without sending any handler message.
							if(response.b() == 408 || response.b() == 504){
								return;
							}
							
							if(response.b() == 200 || response.b() == 204) {

								String strBody = (String) response.a();

								debugMessage(getApplicationContext(), "API_KPOD_SETSERVICE responseBody : " + strBody);
								if(Logger.mLogLevel == 2 && KPODHttpClient.ERROR_CODE){
								data.putString("response_msg", "KPOD_RESPONSE_ERROR");
								msg.setData(data);
								mResponseHandler.sendMessage(msg);
								return;
								}
								
								b.e(getApplicationContext(), strBody);

								data.putString("response_msg", "setservice");
								msg.setData(data);

								actionAfterRegister(getApplicationContext(), msg, strBody);
							}
						}
					}
				});
		request.a("setservice");
		request.a();
	}

	/**
	 * KPOD 서버에 ACK를 전송한다.
	 * @param context
	 */
	private void requestAck(Context context) {
		debugMessage(getApplicationContext(), "KPOD 서버로 ACK를 전송합니다.");

		h request = new h(context, new a() {

			@Override
			public void a(com.wellevik.lib.nsrm.http.a response) {
				Message msg = mResponseHandler.obtainMessage();
				Bundle data = new Bundle();

				if(response == null || response.a() == null) {
					data.putString("response_msg", "KPOD_RESPONSE_ERROR");
					msg.setData(data);
					mResponseHandler.sendMessage(msg);
				} else {
					// The Bundle is attached before its key is added; the handler still sees
					// "response_msg" because it reads the same Bundle object.
					msg.setData(data);

					String responseDebug = "ACK 전송 결과" + response.b();

					data.putString("response_msg", "ack");

					debugMessage(getApplicationContext(), responseDebug);

					mResponseHandler.sendMessage(msg);
				}
			}
		});
		request.a("ack");
		request.a();
	}

	/**
	 * 정책 파일을 생성한다.
	 * @param context
	 * @param body
	 */
	private void makeFile(final Context context, String body, final Message msg) {

		boolean netspotInstall = false;

		try {
			debugMessage(getApplicationContext(), "정책 파일 생성합니다. (" + context.getFilesDir() + "/NsrmConfiguration.xml)");

			// MODE_PRIVATE replaces any previous NsrmConfiguration.xml in the app's files
			// directory.
			FileOutputStream fos = openFileOutput("NsrmConfiguration.xml", Context.MODE_PRIVATE);
			fos.write(body.getBytes());
			fos.flush();
			fos.close();

			// Waits one second on the callback thread before NsrmApi.updatePolicy reads the file
			// it was given.
			Thread.sleep(1000);

			// Any exception in writing or applying leaves netspotInstall false, which is then
			// reported as a failed install.
			netspotInstall = NsrmApi.updatePolicy(getApplicationContext(), context.getFilesDir() + "/NsrmConfiguration.xml");

		} catch (Exception e) {
			Logger.e(getClass(), e);
		}

		String debug = "정책 파일 적용 " + (netspotInstall == true ? "성공하였습니다." : "실패 하였습니다.");

		debugMessage(getApplicationContext(), debug);

		// Passes 1 for a successful install and 0 otherwise; the ACK is sent in both cases.
		b.a(context, (netspotInstall == true ? 1 : 0));
		
		requestAck(context);
	}
	
	// 응답 받는 값을 리스트 형태로 파싱 하여 리턴함.
	private ArrayList getPolicyListFromJson(String response) {
		// Parses only the inner KPODPolicyJSON.a part of the JSON and returns the list from its
		// a() method.
		KPODPolicyJSON policyResponseResult = new KPODPolicyJSON();
		GsonBuilder builder = new GsonBuilder();
		final Gson gson = builder.disableHtmlEscaping().create();
		policyResponseResult.response = gson.fromJson(response, KPODPolicyJSON.a.class);

		return policyResponseResult.response.a();
	}

	// 응답받는 값을 Bean 형태로 파싱 하여 리턴함.
	private KPODPolicyJSON getPolicyResponseResultFromJson(String response) {
		GsonBuilder builder = new GsonBuilder();
		final Gson gson = builder.disableHtmlEscaping().create();
		// HTML escaping is disabled so characters such as < and > in the body are not turned into
		// escape sequences.
		return gson.fromJson(response, KPODPolicyJSON.class);
	}
	
	// 응답받은 값의 코드값을 확인하여 재시도를 결정함.
	private boolean isRertyConnect(KPODPolicyJSON responseResult) {

		if(responseResult.code != null) {
			// && binds tighter than ||, so the forced-failure test (mLogLevel 2 and ERROR_CODE) is
			// checked as one unit before the code values.
			if(Logger.mLogLevel == 2 && ERROR_CODE || responseResult.code.equals("10") || responseResult.code.equals("20") || responseResult.code.equals("40")){
				return true;
			} else if(Logger.mLogLevel == 2 && KPODHttpClient.ERROR_CODE){
				debugMessage(getApplicationContext(), "31 오류 로 재시도 하지 않음");
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private void setAlarmManager(final Context context){

		// "regi_retry" in "nsrm_prefs" counts the scheduled retries and defaults to 0 on a first
		// failure.
		int nRetry = context.getSharedPreferences("nsrm_prefs", MODE_PRIVATE).getInt("regi_retry", 0);
		int addTime = 1;

		// Trace: count 0 passes 1 to b.b and waits 1 hour; counts 1 to 5 pass count+1 to b.b and
		// wait 24 hours; count 6 or more stops with no alarm.
		if(nRetry > 5){
			debugMessage(getApplicationContext(), "재 시도 5회 이상 진행하여 재 시도 하지 않습니다.");
			stopSelf();
			return;
		}
		else if(nRetry > 0)
		{
			addTime = 1 * 24;
			b.b(context, ++nRetry);
		} else {
			b.b(context, 1);
		}

		// Delay is 3,600,000 ms per hour, so the 24-hour case adds 86,400,000 ms, which still fits
		// in an int.
		long afterTimer = System.currentTimeMillis() + (1000 * 60 * 60 * addTime);

		Intent i = new Intent(context, NsrmBroadCastReceiver.class);
		i.setAction("ACTION_RETRY_REGISTER");
		// Request code 0, the receiver class and the action must stay identical to
		// cancelAlarmManage, or that method cannot find and cancel this alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the retry time arrives.
		am.set(AlarmManager.RTC_WAKEUP, afterTimer, sender);

		stopSelf();
	}

	/**
	 * 정책 등록 후 작업 ( 응답값에 다양하게 들어오는 경우 처리 )
	 * @param context
	 * @param msg
	 * @param strBody
	 */
	private void actionAfterRegister(final Context context, final Message msg, final String strBody) {
		boolean isUse = false;
		String id_vers = "";

		try{
			// A body that is not JSON, or has no "polList" array, jumps to the catch block, so
			// isUse stays false and the result message goes straight to the handler.
			JSONObject obj = new JSONObject(strBody);
			JSONArray arr = null;
			if((arr = obj.getJSONArray("polList")) != null) {
				for(int i=0; i<arr.length(); ++i) {
					JSONObject c = arr.getJSONObject(i);
					String type = null;
					String url = null;
					try {
						type = c.getString("subtype");
					} catch(Exception e) {
						e.printStackTrace();
						// An entry without "subtype" is treated as "nsrm".
						type = "nsrm"; //default 값 넣어 주기
					}
					try {
						url = c.getString("url");
					} catch(Exception e) {
						e.printStackTrace();
					}

					// Each matching entry (subtype "nsrm" in any case, with a url) passes its url
					// to b.d in list order and marks that a download is needed.
					if(type != null && type.toLowerCase().equals("nsrm") && url != null) {
						b.d(context, url);
						isUse = true;
						if(!id_vers.equals("")){
							id_vers += ",";
						}
						try{
							// Entries id "p1" ver "2" and id "p2" ver "5" build "p1:2,p2:5".
							id_vers += c.getString("id") + ":" + c.getString("ver");
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			b.b(context, id_vers);

		} catch(JSONException e) {
			e.printStackTrace();
		}

		// With no usable entry the result is reported now; otherwise the flow continues with
		// downloadPolicy, which passes through makeFile to requestAck.
		if(!isUse) {
			mResponseHandler.sendMessage(msg);
		} else {
			downloadPolicy(context);
		}

	}

	public static void cancelAlarmManage(final Context context)
	{
		Intent intent = new Intent(context, NsrmBroadCastReceiver.class);
		intent.setAction("ACTION_RETRY_REGISTER");
		// Rebuilds the same PendingIntent identity used in setAlarmManager so AlarmManager can
		// match and cancel it.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	// Test를 위한 로그 추가
	private void debugMessage(final Context context, final String message) {
		// Tester messages are stored only when LOGGER_LEVEL is exactly 2; any other value drops
		// them.
		if(LOGGER_LEVEL == 2) {
			DbMsgLog.getInstance().putMsgLogForTester(context, message);
		}
	}

	@Override
	public void onDestroy() {
		// Runs after every stopSelf path above, pairing with the c() call made in onStartCommand.
		PushClientManager.getInstance(getApplicationContext()).d();
		super.onDestroy();
	}
}
