/*
 * Handles the events of a push server connection: connect, disconnect, idle, error and each
 * received frame. onMessage decodes every frame into a PushData and branches on its type. Push
 * requests are checked for duplicates, shown as a popup or notification or passed to
 * ServiceGateway, answered with a transaction result and stored. Token allocation responses update
 * the token request and app info tables and report the result. Keep-alive, register and push-info
 * responses update Prefs, reschedule the keep-alive alarm and move PushClientManager to its next
 * step. The last PushInfoResponse is kept in a field that onDisconnected reads.
 */
package com.wellevik.lib.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.wellevik.lib.common.Config;
import com.wellevik.lib.control.ClientEventDispatcher;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.database.DbReqToken;
import com.wellevik.lib.database.data.DataReqTokenToServer;
import com.wellevik.lib.exception.PushException;
import com.wellevik.lib.net.data.AdaptiveKeepAliveResponse;
import com.wellevik.lib.net.data.AdaptivePushRequest;
import com.wellevik.lib.net.data.AdaptiveTokenAllocationResponse;
import com.wellevik.lib.net.data.KeepAliveResponse;
import com.wellevik.lib.net.data.PushData;
import com.wellevik.lib.net.data.PushInfoResponse;
import com.wellevik.lib.net.data.PushRequest;
import com.wellevik.lib.net.data.RegisterResponse;
import com.wellevik.lib.net.data.ResponseData;
import com.wellevik.lib.net.data.TokenAllocationResponse;
import com.wellevik.lib.popup.PopupUtil;
import com.wellevik.lib.receiver.DeviceEventReceiver;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.ImageDownloader;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * Overrides the connection, disconnection, idle, error and message hooks of ChannelEventHandler.
 * Disconnect, error, adaptive keep-alive, register, push-info and decode-failure paths all end in
 * PushClientManager.finishHandling(). Push request, token allocation, plain keep-alive and
 * unknown-type paths do not call it.
 */
public class MessageHandler extends ChannelEventHandler {
	
	/**
	 * Member declaration
	 */
	private Context pushContext = PushClientManager.getContext();
	/**
	 * Null until a PUSH_INFO_RESPONSE arrives, then replaced by each later one. onDisconnected
	 * reads it to decide whether losing a load-balancer channel means the service is unavailable.
	 */
	private PushInfoResponse pushInfoResponse;
	
	@Override
	protected final void onConnected(ChannelHolder channelHolder) {
		// Only logs the remote address and the kind of server; no state changes on connect.
		Logger.d(getClass(),channelHolder.getRemoteAddress() + "");
		Logger.d(getClass(),"isLbServer=" + Utils.isLbServer(channelHolder.getChannel()));
	}
	
	@Override
	protected final void onDisconnected(ChannelHolder channelHolder) {
		Logger.d(getClass(),channelHolder.getRemoteAddress() + "");
		Logger.d(getClass(),"isLbServer=" + Utils.isLbServer(channelHolder.getChannel()));
		
		// Written to the tester log before any branch, so every disconnect is recorded, even in
		// the background.
		DbMsgLog.getInstance().putMsgLogForTester(
				pushContext, "channelDisconnected() isLbServer="
						+ Utils.isLbServer(channelHolder.getChannel()));
		
		// All reactions apply only while Prefs marks the app as foreground; in the background only
		// finishHandling below runs.
		if (Prefs.isForeground(pushContext)) {
			if (Utils.isLbServer(channelHolder.getChannel())) {				
				// The push-info branch of onMessage closes the load-balancer channel itself once a
				// list arrives. Unavailability is sent only when no response was kept or both
				// lists are empty. With 2 socket entries and 0 TLS entries the sum is 2, so no
				// notice is sent.
				if(pushInfoResponse==null || pushInfoResponse.getPushInfoList().size()
						+ pushInfoResponse.getPushInfoListForTLS().size() == 0) { 
					ServiceGateway
					.sendServiceUnavailable(pushContext);
				}
			} else {
				// Losing a push server channel fails all pending token requests first, then
				// reports unavailability, then restarts the service only if Prefs says it is
				// running.
				clearPendingTokenRequests();
				ServiceGateway
						.sendServiceUnavailable(pushContext);					
				
				if (Prefs.getServiceRunning(pushContext)) {
					PushClientManager.getInstance(pushContext).restartService();
				}
			}
		}
		
		// Runs on every disconnect, whatever branch was taken above.
		PushClientManager.getInstance(pushContext).finishHandling();
	}

	/**
	 * Matches pending requests with the same value, 3, that both token allocation branches pass
	 * when they look up a response. Each match is set to 2 and reported as NETWORK_ERROR with a
	 * null token. An empty result does nothing.
	 */
	private void clearPendingTokenRequests() {
		final ArrayList<DataReqTokenToServer> serverList = DbReqToken.ToServer.query(
				pushContext, 3);
		
		for (int i = 0; i < serverList.size(); i++) {
			final DataReqTokenToServer data = serverList.get(i);
			
			// register failed
			DbReqToken.updateTokenAllocationResponse(pushContext, data,
					2);
			
			ServiceGateway.sendRegistrationResult(pushContext, 
					data.thirdType, data.packageName, null,
					"NETWORK_ERROR");
		}
	}

	@Override
	protected final void onIdle(IdleStateEvent idleEvent) {
		// Idle events are only logged; keep-alive timing is driven by the alarm set in
		// scheduleKeepAlive, not by this hook.
		Logger.d(getClass(),"MessageHandler : channelIdle >>>> [" + idleEvent.getState() + "]");
	}
	
	@Override
	protected final void onError(Throwable e, ChannelHolder channelHolder) {
		// Logs the error and ends handling. The channel is not closed here and no unavailability
		// notice is sent.
		DbMsgLog.getInstance().putMsgLogForTester(
				pushContext, "exceptionCaught() errorMessage=" + e.getMessage());
		
		Logger.d(getClass(),channelHolder.getRemoteAddress() + "");
		Logger.d(getClass(),"isLbServer=" + Utils.isLbServer(channelHolder.getChannel()));

		PushClientManager.getInstance(pushContext).finishHandling();
	}
	
	@Override
	protected final void onMessage(MessageFrame messageFrame, ChannelHolder channelHolder) {

		// Raw frame body; it is hex-dumped before decoding, so even frames that fail to decode
		// appear in the debug log.
		byte[] receivedPacket = messageFrame.data;
		
		// RAW DATA dump
		Logger.d(getClass(),"======== Message.getBodyMessage() ========\n" + ByteUtils.bytesToHex(receivedPacket));
		
		// Current wall-clock time in milliseconds, passed to PushData.fromBlob as the sequence
		// value.
		final long receivedSeqNum = System.currentTimeMillis();
		Context context = pushContext;
		try{
			// PushException from decoding, or from any branch below without its own try, goes to
			// the catch at the end of this method. Other runtime exceptions from those branches
			// leave onMessage.
			final PushData pushData = PushData.fromBlob(context, receivedPacket, receivedSeqNum);
			
			//** be careful!!!
			Logger.e(Utils.class, "be careful!!! FORCE ERROR CODE ="+Utils.getForceError() );
			// When Utils.getForceError() returns a value, it replaces the return code of any
			// ResponseData before the switch. Every branch that reads getReturnCode then sees the
			// forced code.
			if (Utils.getForceError() != null && pushData instanceof ResponseData) {
				((ResponseData)pushData).setReturnCode(Utils.getForceError());
			}
			
			Logger.d(getClass(), "PushData : " + pushData);
			
			// Branches on the decoded type. A type whose instanceof check fails does nothing in
			// its branch and falls to break.
			switch (pushData.getType()) {
				case PUSH_REQUEST:
					if (pushData instanceof PushRequest) {
						PushRequest pr = (PushRequest) pushData;
						// Receive time, client id and STATUS_RECEIVED are set before any check.
						// The status is then overwritten by the branches below, and the final
						// value is what the insert stores.
						pr.setReceiveDate(System.currentTimeMillis());
						pr.setClientId(Prefs.getClientId(context));
						pr.setStatus(DbPushMsg.STATUS_RECEIVED);
						
						// A message counts as a duplicate when this client already holds the same
						// transaction id.
						if (!DbPushMsg.isDuplicateMessage(context, pr.getClientId(), pr.getTransactionId())) {
							// Type 2 is shown by the library itself. The payload is split at every
							// "&" and the part for data.noti_type is looked up; all other types go
							// straight to ServiceGateway.
							if(pr.getPushType() == 2) {
								// 노티바 및 팝업 띄우는 로직
								String[] payloadStr = pr.getPayloadStr().split("&");
								String payload_notiType = "data.noti_type";
								String notiType = Utils.getNoticeValue(payloadStr, payload_notiType);
								// When data.noti_type is absent, the status stays STATUS_RECEIVED.
								// That is not STATUS_SEND_SUCCESS, so the result sent below is
								// PAYLOAD_PARSING_ERROR.
								if(notiType != null) {
									if(notiType.equals("popup")) {
										// showPopup returns false when the popup activity is not
										// declared or the gateway call throws.
										boolean res = showPopup(context, pr);
										if(res) {
											pr.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
										} else {
											pr.setStatus(DbPushMsg.STATUS_SEND_FAILED_LIBAPP_NO_NOTICE);
										}
									} else if(notiType.equals("noti")) {
										// showNotification returns true as soon as its download
										// thread starts, so success here does not mean the
										// notification was built.
										boolean res = showNotification(context, pr);
										if(res) {
											pr.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
										} else {
											pr.setStatus(DbPushMsg.STATUS_SEND_FAILED_LIBAPP_NO_NOTICE);
										}
									} else {
										pr.setStatus(DbPushMsg.STATUS_SEND_FAILED_LIBAPP_NO_NOTICE);										
									}
								}
								
								boolean isDisabledPopup = false;
			                	
			                	// In verification mode, for this app id and any status other than
			                	// 2, the request is still passed to ServiceGateway.
			                	// isDisabledPopup then suppresses the transaction result and user
			                	// log below.
			                	if (ClientEventDispatcher.verificationMode && pr.getAppId().equals("0000000018") && pr.getStatus() != 2) {
			                		//코드 검증모드일때에는 에러가 발생해도 무조건 띄운다.
			                		ServiceGateway.handlePushRequest(context, pr);
			                		isDisabledPopup = true;
			                	}
		
			                	if (!isDisabledPopup) {
			                		// The transaction result follows the status: SUCCESS for
			                		// STATUS_SEND_SUCCESS, PAYLOAD_PARSING_ERROR for every other
			                		// status.
			                		if( pr.getStatus() == DbPushMsg.STATUS_SEND_SUCCESS ) {
					                	DbMsgLog.getInstance().putMsgLogForDeveloper(context, pr.toString());
					                	DbMsgLog.getInstance().putMsgLogForUser(context, "공지 메시지를 정상 처리하였습니다.");
					                	// transaction result
					                	PushClientManager.getInstance(context).
					                		sendTransactionResult(pr.getAppId(), pr.getTransactionId(), ResponseData.ReturnCode.SUCCESS);
			                		} else {
					                	DbMsgLog.getInstance().putMsgLogForDeveloper(context, pr.toString());
					                	DbMsgLog.getInstance().putMsgLogForUser(context, "공지 메시지를 비정상 처리하였습니다.");
					                	// transaction result
					                	PushClientManager.getInstance(context).
					                		sendTransactionResult(pr.getAppId(), pr.getTransactionId(), ResponseData.ReturnCode.PAYLOAD_PARSING_ERROR);
			                		}
			                	}
							} else {
								// send service gateway
			                	ServiceGateway.handlePushRequest(context, pr);
							}
							
						} else {
							// A duplicate is not shown or forwarded. It is marked
							// STATUS_SEND_FAILED_DUPLICATE_MESSAGE and answered with
							// TRANSACTION_ID_PARSING_ERROR.
							DbMsgLog.getInstance().putMsgLogForTester(context, 
									"중복 메시지로 처리 - TransactionId=" + pr.getTransactionId());
						
							pr.setStatus(DbPushMsg.STATUS_SEND_FAILED_DUPLICATE_MESSAGE);
							PushClientManager.getInstance(context).sendTransactionResult(
									pr.getAppId(), pr.getTransactionId(), ResponseData.ReturnCode.TRANSACTION_ID_PARSING_ERROR);
						}

						// Every PushRequest reaching this point is stored with its final status,
						// duplicates included.
						DbPushMsg.insert(context, pr);
					}					
					break;		
				// Same flow as PUSH_REQUEST, with a second duplicate check on the push message id
				// and the adaptive show and gateway methods.
				case ADAPTIVE_PUSH_REQUEST:
					if (pushData instanceof AdaptivePushRequest) {
						AdaptivePushRequest apr = (AdaptivePushRequest) pushData;
						apr.setReceiveDate(System.currentTimeMillis());
						apr.setClientId(Prefs.getClientId(context));
						apr.setStatus(DbPushMsg.STATUS_RECEIVED);
						
						String pushMsgId = apr.getPushMsgID();
						// An empty id is replaced by "-1", which turns off the second duplicate
						// check; a null id is left unchanged.
						if(pushMsgId != null && pushMsgId.isEmpty()){
							apr.setPushMsgID("-1");
						}
						
						boolean foundDuplicate = false;
						// The transaction id is checked first. The push message id is checked
						// through the same lookup only when the first check found nothing.
						if (DbPushMsg.isDuplicateMessage(context, apr.getClientId(), apr.getTransactionId())) {
							foundDuplicate = true;
						} else if(!apr.getPushMsgID().equals("-1")!=false){
							if(DbPushMsg.isDuplicateMessage(context, apr.getClientId(), apr.getPushMsgID())){			
								foundDuplicate = true;
							}
						} 
						
						if (!foundDuplicate) {
							// Type 2 goes through the same popup and notification selection as in
							// PUSH_REQUEST, using showAdaptivePopup and showAdaptiveNotification.
							if(apr.getPushType() == 2) {
								// 노티바 및 팝업 띄우는 로직
								String[] payloadStr = apr.getPayloadStr().split("&");
								String payload_notiType = "data.noti_type";
								String notiType = Utils.getNoticeValue(payloadStr, payload_notiType);
								if(notiType != null) {
									if(notiType.equals("popup")) {
										boolean res = showAdaptivePopup(context, apr);
										if(res) {
											apr.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
										} else {
											apr.setStatus(DbPushMsg.STATUS_SEND_FAILED_LIBAPP_NO_NOTICE);
										}
									} else if(notiType.equals("noti")) {
										boolean res = showAdaptiveNotification(context, apr);
										if(res) {
											apr.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
										} else {
											apr.setStatus(DbPushMsg.STATUS_SEND_FAILED_LIBAPP_NO_NOTICE);
										}
									} else {
										apr.setStatus(DbPushMsg.STATUS_SEND_FAILED_LIBAPP_NO_NOTICE);										
									}
								}
								
								boolean isDisabledPopup = false;
			                	
			                	// Same verification-mode override as for PushRequest, forwarding
			                	// through handleAdaptivePushRequest instead.
			                	if (ClientEventDispatcher.verificationMode && apr.getAppId().equals("0000000018") && apr.getStatus() != 2) {
			                		//코드 검증모드일때에는 에러가 발생해도 무조건 띄운다.
			                		ServiceGateway.handleAdaptivePushRequest(context, apr);
			                		isDisabledPopup = true;
			                	}
		
			                	if (!isDisabledPopup) {
			                		// Result code rule as in PUSH_REQUEST: SUCCESS only for
			                		// STATUS_SEND_SUCCESS, otherwise PAYLOAD_PARSING_ERROR.
			                		if( apr.getStatus() == DbPushMsg.STATUS_SEND_SUCCESS ) {
					                	DbMsgLog.getInstance().putMsgLogForDeveloper(context, apr.toString());
					                	DbMsgLog.getInstance().putMsgLogForUser(context, "공지 메시지를 정상 처리하였습니다.");
					                	// transaction result
					                	PushClientManager.getInstance(context).
					                		sendTransactionResult(apr.getAppId(), apr.getTransactionId(), ResponseData.ReturnCode.SUCCESS);
			                		} else {
					                	DbMsgLog.getInstance().putMsgLogForDeveloper(context, apr.toString());
					                	DbMsgLog.getInstance().putMsgLogForUser(context, "공지 메시지를 비정상 처리하였습니다.");
					                	// transaction result
					                	PushClientManager.getInstance(context).
					                		sendTransactionResult(apr.getAppId(), apr.getTransactionId(), ResponseData.ReturnCode.PAYLOAD_PARSING_ERROR);
			                		}
			                	}
							} else {
								// send service gateway
			                	ServiceGateway.handleAdaptivePushRequest(context, apr);
							}
							
						} else {
							DbMsgLog.getInstance().putMsgLogForTester(context, 
									"중복 메시지로 처리 - TransactionId=" + apr.getTransactionId());
						
							// Duplicates by transaction id or by push message id get the same
							// status and result code.
							apr.setStatus(DbPushMsg.STATUS_SEND_FAILED_DUPLICATE_MESSAGE);
							PushClientManager.getInstance(context).sendTransactionResult(
									apr.getAppId(), apr.getTransactionId(), ResponseData.ReturnCode.TRANSACTION_ID_PARSING_ERROR);
						}

						// Stored whatever the outcome, as in the PUSH_REQUEST branch.
						DbPushMsg.insert(context, apr);
					}					
					break;		
				// The response is matched to its pending request by package name and transaction
				// id with value 3. The TOKEN_ALLOCATION_RESPONSE branch matches by app id instead.
				case ADAPTIVE_TOKEN_ALLOCATION_RESPONSE:
					if (pushData instanceof AdaptiveTokenAllocationResponse) {
						final String clientId = Prefs.getClientId(pushContext);
						
						AdaptiveTokenAllocationResponse tokenAllocationResponse = (AdaptiveTokenAllocationResponse) pushData;
						DataReqTokenToServer data = DbReqToken.ToServer.queryByPackageName(
								pushContext, tokenAllocationResponse.getPackageName(),
								tokenAllocationResponse.getTransactionId(), 3);
						
						// A response with no matching request is only logged to the tester and
						// network logs, with no registration result sent.
						if (data != null) {
							// 1. set result data
							data.setValuesToResponse(tokenAllocationResponse, clientId);
							
							// 2. set result message
							String errMsg = "";
							// This switch only builds the tester log text; the return code is
							// evaluated again below for the actual handling.
							switch (tokenAllocationResponse.getReturnCode()) {
							case SUCCESS:
								errMsg = "[" + Utils.getAppName(pushContext, data.packageName)
									+ "] 앱의 토큰(" + data.token + ")을 받았습니다.";
								break;
							default:
								errMsg = "[" + Utils.getAppName(pushContext, data.packageName)
									+ "] 앱의 토큰을 받지 못했습니다.";
								break;
							}

							DbMsgLog.getInstance().putMsgLogForTester(pushContext, errMsg);
							DbMsgLog.getInstance().putMsgLogForNetwork(pushContext, pushData.getBytes());
							DbMsgLog.getInstance().putMsgLogForDeveloper(pushContext, data.toString());
							
							boolean isSuccess = false;
							boolean isConfigureError = false;
							
							// 3. handle return code                                        
							switch (tokenAllocationResponse.getReturnCode()) {
							case SUCCESS:
								if (DbAppInfo.insert(pushContext, data, clientId)) {
									isSuccess = true;
								} else {
									isConfigureError = true;
								}
								break;
							default:
								break;
							}
							
							// 4-1. update appinfo database & sendResponseResult
							if (isSuccess) {
								// The request row is set to 1 and the new token is reported with
								// the server error string, then allocation completion is sent.
								DbReqToken.updateTokenAllocationResponse(pushContext, data,
										1);
								ServiceGateway.sendRegistrationResult(pushContext,
										data.thirdType, data.packageName, data.token,
										tokenAllocationResponse.getErrorString());
								ServiceGateway.sendAllocationComplete(pushContext);
							} else if (isConfigureError) {
								// The configure-error path reports a null token with
								// "CONFIGURE_ERROR" and, unlike the other two paths, sends no
								// allocation-complete notice.
								DbReqToken.updateTokenAllocationResponse(pushContext, data,
										2);
								ServiceGateway.sendRegistrationResult(pushContext,
										data.thirdType, data.packageName, null,
										"CONFIGURE_ERROR");
							// 4-2. update appinfo database & sendResponseResult
							} else {
								// Server-side failure: the row is set to 2 and the server error
								// string is reported with a null token.
								DbReqToken.updateTokenAllocationResponse(pushContext, data,
										2);
								ServiceGateway.sendRegistrationResult(pushContext,
										data.thirdType, data.packageName, null,
										tokenAllocationResponse.getErrorString());
								ServiceGateway.sendAllocationComplete(pushContext);
							}
						} else {
							DbMsgLog.getInstance().putMsgLogForTester(pushContext,
									"확인할 수 없는 토큰 발급 응답을 받았습니다.");
							DbMsgLog.getInstance().putMsgLogForNetwork(pushContext, pushData.getBytes());
						}
					}
					break;			
				case KEEP_ALIVE_RESPONSE:
					if (pushData instanceof KeepAliveResponse) {
						KeepAliveResponse keepAliveResponse = (KeepAliveResponse) pushData;
						DbMsgLog.getInstance().putMsgLogForTester(pushContext, "KEEP-ALIVE 응답 도착");
						DbMsgLog.getInstance().putMsgLogForDeveloper(pushContext, pushData.toString());
						// The value returned by Prefs.setKeepAliveInterval, not the raw server
						// value, becomes the alarm delay in seconds.
						int secs = Prefs.setKeepAliveInterval(pushContext, keepAliveResponse.getKeepAliveInterval());
						
						// The plain keep-alive path only reschedules the alarm; it does not call
						// finishHandling.
						scheduleKeepAlive(secs, pushContext);
					}
					
					break;
				case ADAPTIVE_KEEP_ALIVE_RESPONSE:
					// The try/finally makes finishHandling run even when one of the steps below
					// throws.
					try {
						if (pushData instanceof AdaptiveKeepAliveResponse) {
							AdaptiveKeepAliveResponse akar = (AdaptiveKeepAliveResponse) pushData;
							DbMsgLog.getInstance().putMsgLogForTester(pushContext, "KEEP-ALIVE 응답 도착");
							DbMsgLog.getInstance().putMsgLogForDeveloper(pushContext, pushData.toString());
							
							int kai = akar.getKeepAliveInterval();
							
							// From here on, the returned value replaces the server value as the
							// alarm delay.
							kai = Prefs.setKeepAliveInterval(pushContext, kai);
							
							// 토큰 발급 주기
							int tokenExpireTime = akar.getTokenExpireTime();
							// A negative expire time leaves the stored value unchanged; zero is
							// stored.
							if(tokenExpireTime >= 0){
								Prefs.setTokenExpireTime(pushContext, tokenExpireTime);
							}
							
							// Client Update 체크
							checkClientUpdate(pushData, context);
							
							// 알람 등록
							scheduleKeepAlive(kai, pushContext);
							
							// Verify .mdb 파일 변경 인지 체크
							String devEnvInfoFlags = akar.getDevEnvInfoFlags();
							// checkClientUpdate and scheduleKeepAlive have already run when the
							// flags are stored; the flags are stored even when null.
							Prefs.setDevEnvInfoFlags(pushContext, devEnvInfoFlags);
							
							// 토큰 재발급 및 등록 이벤트 날리기
							if (akar.isReTokenAllocRequested()) {
								DbAppInfo.updateToAllExpired(pushContext);
								ServiceGateway.sendReRegister(pushContext);
							}
						}						
					} catch (Exception e) {
						Logger.e(getClass(), e);
					} finally {
						PushClientManager.getInstance(pushContext).finishHandling();
					}
					
					break;		
				// Exceptions in this branch are logged at debug level, and finishHandling runs in
				// every case.
				case REGISTER_RESPONSE:
					try {						
						if (pushData instanceof RegisterResponse) {
							RegisterResponse registerResponse = (RegisterResponse) pushData;
							
							switch (registerResponse.getReturnCode()) {
							case SUCCESS:							
										String curClientId = Prefs.getClientId(pushContext);
										// The new client id comes from the "Push Client-ID"
										// payload entry.
										String newClientId = pushData.getPayload().get("Push Client-ID");
										DbMsgLog.getInstance().putMsgLogForUser(pushContext,
												"클라이언트 아이디가 발급 되었습니다.");
										DbMsgLog.getInstance().putMsgLogForTester(pushContext,
												"클라이언트 아이디 (기존: " + curClientId + " 변경:" + newClientId + ")");
										DbMsgLog.getInstance().putMsgLogForNetwork(pushContext, pushData.getBytes());
		
										// A missing or empty client id closes the channel and
										// waits for the close to finish before returning.
										if (Utils.isEmpty(newClientId)) {
											channelHolder.getChannel().close().awaitUninterruptibly();
										} else {
											// On a valid id, the failure counter is reset. The
											// same id reports the service available; a different
											// id is stored and triggers re-registration.
											Prefs.setRegisterFailedCount(pushContext,0);
											if (newClientId.equals(curClientId)) {
												ServiceGateway
														.sendServiceAvailable(pushContext);
											} else {
												Prefs.setClientId(pushContext, newClientId);
												ServiceGateway
														.sendReRegister(pushContext);
											}
											// Keep-alive is scheduled and registration started on
											// both paths, whether the id changed or not.
											final int secs = Prefs.setKeepAliveInterval(pushContext, registerResponse.getKeepAliveInterval());
											scheduleKeepAlive(secs, pushContext);
											PushClientManager.getInstance(pushContext).startRegistration();
											// The USIM the client id belongs to, for the change checks at boot and SIM events.
											Prefs.saveUsimInfo(pushContext);
										}
										
									break;

								
							// Builds a Digest authorization reply from the server's
							// WWW-Authenticate header and sends it with the encoded user name.
							case REG_RESPONSE_401_UNAUTHORIZED:
								DbMsgLog.getInstance().putMsgLogForTester(pushContext, "서버에서 인증을 요청 했습니다.");
								DbMsgLog.getInstance().putMsgLogForNetwork(pushContext, pushData.getBytes());
								
								final String encUserName = PushClientManager.mEncUserName;
								String authHdrStr = pushData.getPayload().get("WWW-Authenticate");			
								LinkedHashMap<String,String> hdrHash = new LinkedHashMap<String,String>();
								// Splits the header into hdrHash using the separators passed here;
								// the nonce, "Digest algorithm" and realm entries are read from
								// it.
								Utils.parseString(authHdrStr,hdrHash,",","=","\"");

								String nonce 		= hdrHash.get("nonce");
								String authHashStr 	= null;
								
								// Without a nonce, authHashStr stays null and only the failure
								// logs below are written.
								if( Utils.isEmpty(nonce) == false )
								{								
									String aalgo 		= hdrHash.get("Digest algorithm");
									String realm 		= hdrHash.get("realm");
									String uri 	 		= "sip:tta.or.kr";
									// The response hash is built by Utils.getMD5Hash from the
									// encoded user name, nonce and realm.
									String md5Hash 		= Utils.getMD5Hash(encUserName, nonce, realm);
									
									// Any empty input leaves authHashStr null, so no auth request
									// is sent.
									if( Utils.isEmpty(aalgo)==false 
											&& Utils.isEmpty(encUserName)==false 
											&& Utils.isEmpty(realm)==false 
											&& Utils.isEmpty(uri)==false 
											&& Utils.isEmpty(md5Hash)==false ) 
									{				
										// Entries are written in the order algorithm, username,
										// realm, nonce, uri, response. Only the algorithm is
										// passed without a quote character.
										StringBuilder hdrBuffer = new StringBuilder();
										
										Utils.putKeyValuePair(hdrBuffer, "Digest algorithm", "=", null	, aalgo	 ,",");
										Utils.putKeyValuePair(hdrBuffer, "username"		, "=", "\""		, encUserName	 ,",");
										Utils.putKeyValuePair(hdrBuffer, "realm"		, "=", "\""		, realm	 ,",");
										Utils.putKeyValuePair(hdrBuffer, "nonce"		, "=", "\""		, nonce,",");
										
										Utils.putKeyValuePair(hdrBuffer, "uri"			, "=", "\""		, uri,",");
										Utils.putKeyValuePair(hdrBuffer, "response"		, "=", "\""		, md5Hash,",");
		
										authHashStr = hdrBuffer.toString(); // finish
									}
									
								}
								
								if(authHashStr != null) 
								{
									// The built header and the same encoded user name used in the
									// hash are sent together.
									PushClientManager.getInstance(pushContext).sendAuthRequest(authHashStr,
											PushClientManager.mEncUserName);						
								} 
								else 
								{
									DbMsgLog.getInstance().putMsgLogForTester(pushContext, "인증값 생성중에 문제가 발생했습니다.");
									Logger.e(getClass(), "FAILED GENERATE MD5 HASH!!!");
								}
									
								break;
							// Any other return code counts as a failed registration. The failure
							// counter is incremented and the channel is closed before returning.
							default:
								DbMsgLog.getInstance().putMsgLogForUser(pushContext,
										"클라이언트 아이디 발급을 실패했습니다.");
								DbMsgLog.getInstance().putMsgLogForDeveloper(pushContext,
										pushData.toString());
								Prefs.setRegisterFailedCountAdd1(pushContext);
								channelHolder.getChannel().close().awaitUninterruptibly();
								break;
							}
						}
					} catch (Exception e) {
						Logger.d(getClass(), e);
					} finally {
						PushClientManager.getInstance(pushContext).finishHandling();														
					}
					break;
				// Same handling as ADAPTIVE_TOKEN_ALLOCATION_RESPONSE, with the pending request
				// found by app id and transaction id.
				case TOKEN_ALLOCATION_RESPONSE:
					if (pushData instanceof TokenAllocationResponse) {
						final String clientId = Prefs.getClientId(pushContext);
						
						TokenAllocationResponse tokenAllocationResponse = (TokenAllocationResponse) pushData;
						DataReqTokenToServer data = DbReqToken.ToServer.queryByAppId(
								pushContext, tokenAllocationResponse.getAppId(),
								tokenAllocationResponse.getTransactionId(), 3);
						
						// Unmatched responses are only logged, as in the adaptive branch.
						if (data != null) {
							// 1. set result data
							data.setValuesToResponse(tokenAllocationResponse, clientId);
							
							// 2. set result message
							String errMsg = "";
							switch (tokenAllocationResponse.getReturnCode()) {
							case SUCCESS:
								errMsg = "[" + Utils.getAppName(pushContext, data.packageName)
									+ "] 앱의 토큰(" + data.token + ")을 받았습니다.";
								break;
							default:
								errMsg = "[" + Utils.getAppName(pushContext, data.packageName)
									+ "] 앱의 토큰을 받지 못했습니다.";
								break;
							}

							DbMsgLog.getInstance().putMsgLogForTester(pushContext, errMsg);
							DbMsgLog.getInstance().putMsgLogForNetwork(pushContext, pushData.getBytes());
							DbMsgLog.getInstance().putMsgLogForDeveloper(pushContext, data.toString());
							
							boolean isSuccess = false;
							boolean isConfigureError = false;
							
							// 3. handle return code                                        
							switch (tokenAllocationResponse.getReturnCode()) {
							case SUCCESS:
								if (DbAppInfo.insert(pushContext, data, clientId)) {
									isSuccess = true;
								} else {
									isConfigureError = true;
								}
								break;
							default:
								break;
							}
							
							// 4-1. update appinfo database & sendResponseResult
							if (isSuccess) {
								DbReqToken.updateTokenAllocationResponse(pushContext, data,
										1);
								ServiceGateway.sendRegistrationResult(pushContext,
										data.thirdType, data.packageName, data.token,
										tokenAllocationResponse.getErrorString());
								ServiceGateway.sendAllocationComplete(pushContext);
							} else if (isConfigureError) {
								// As in the adaptive branch, the configure-error path sends no
								// allocation-complete notice.
								DbReqToken.updateTokenAllocationResponse(pushContext, data,
										2);
								ServiceGateway.sendRegistrationResult(pushContext,
										data.thirdType, data.packageName, null,
										"CONFIGURE_ERROR");
							// 4-2. update appinfo database & sendResponseResult
							} else {
								DbReqToken.updateTokenAllocationResponse(pushContext, data,
										2);
								ServiceGateway.sendRegistrationResult(pushContext,
										data.thirdType, data.packageName, null,
										tokenAllocationResponse.getErrorString());
								ServiceGateway.sendAllocationComplete(pushContext);
							}
						} else {
							DbMsgLog.getInstance().putMsgLogForTester(pushContext,
									"확인할 수 없는 토큰 발급 응답을 받았습니다.");
							DbMsgLog.getInstance().putMsgLogForNetwork(pushContext, pushData.getBytes());
						}
					}
					break;
				case PUSH_INFO_RESPONSE:
					try {
						if(pushData instanceof PushInfoResponse) {						
							// The field is assigned before the channel is closed, so
							// onDisconnected reads this response rather than an earlier one.
							pushInfoResponse = (PushInfoResponse)pushData;							
							DbMsgLog.getInstance().putMsgLogForTester(pushContext, "Push Info 응답 도착");
							DbMsgLog.getInstance().putMsgLogForDeveloper(pushContext, pushData.toString());						
							// The load-balancer channel is closed and the close awaited before the
							// lists are examined.
							channelHolder.getChannel().close().awaitUninterruptibly();
							final int listSizeSock = pushInfoResponse.getPushInfoList().size();
							final int listSizeTls = pushInfoResponse.getPushInfoListForTLS().size();
							// Any entry in either list is handed to handlePushInfo. With both
							// lists empty, registration starts instead.
							if (listSizeSock + listSizeTls > 0) {
								PushClientManager.getInstance(pushContext).handlePushInfo(pushInfoResponse);
							} else {
								PushClientManager.getInstance(pushContext).startRegistration();
							}
						}
					} catch (Exception e) {
						Logger.d(getClass(), e);
					} finally {
						PushClientManager.getInstance(pushContext).finishHandling();										
					}
					break;
				// Unhandled types are only written to the tester log.
				default:		
					DbMsgLog.getInstance().putMsgLogForTester(pushContext,
							"서버로 부터 에러 메시지(2)를 수신 >>" + pushData.toString() + "<<");
					break;
			}
			
		} catch (PushException e) {
			// Decoding or branch failure: the message goes to the tester log and handling is
			// finished so the manager is not left waiting.
			e.printStackTrace();
			DbMsgLog.getInstance().putMsgLogForTester(pushContext,
					"서버로 부터 에러 메시지를(1) 수신 >>" + e.getMessage() + "<<");
			PushClientManager.getInstance(pushContext).finishHandling();
		}
	}

	private boolean showAdaptivePopup(Context context, AdaptivePushRequest apr) {
		// Returns false when the popup activity is not declared in the manifest or showNoticePopup
		// throws. Otherwise true once the payload string has been handed to the gateway.
		try {
			/*************************************************************************
			 * 팝업 액티비티가 AndroidManifest.xml에 등록되어 있지 않으면 처리 중단
			 *************************************************************************/
			if(!Utils.existPopupActivity(context)) return false;  

			// popup services Start
			ServiceGateway.showNoticePopup(context, apr.getPayloadStr());				
		} catch (Exception e) {
			Logger.e(getClass(), e);
			return false;
		}
		
		return true;
	}
	
	
	private boolean showPopup(Context context, PushRequest pr) {
		
		// Same checks and result as showAdaptivePopup, for a PushRequest.
		try {
			/*************************************************************************
			 * 팝업 액티비티가 AndroidManifest.xml에 등록되어 있지 않으면 처리 중단
			 *************************************************************************/
			if(!Utils.existPopupActivity(context)) return false;  

			// popup services Start
			ServiceGateway.showNoticePopup(context, pr.getPayloadStr());				
		} catch (Exception e) {
			Logger.e(getClass(), e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true once the download thread starts; image download and notification creation run
	 * later on that thread and their failures are not reported. A null payload makes split throw,
	 * which returns false.
	 */
	private boolean showAdaptiveNotification(final Context context, final AdaptivePushRequest apr){
		try {
			String[] payloadStr = apr.getPayloadStr().split("&");
			String payload_icon = "data.noti_icon";
			String payload_image = "data.noti_banner";
			
			final String notiIcon = Utils.getNoticeValue(payloadStr, payload_icon);
			final String notiImage = Utils.getNoticeValue(payloadStr, payload_image);
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					Bitmap icon = null;
					Bitmap image = null;
				
					// A null or empty URL skips the download. PopupUtil then receives a null
					// bitmap for that slot.
					if(notiIcon != null && !"".equals(notiIcon)){
						icon = ImageDownloader.downloadBitmap(notiIcon, Constant.ICON_IMAGE_WIDTH, Constant.ICON_IMAGE_HEIGHT);
					}
					
					if(notiImage != null && !"".equals(notiImage)){
						image = ImageDownloader.downloadBitmap(notiImage, Constant.NOTI_IMAGE_WIDTH, Constant.NOTI_IMAGE_HEIGHT);
					}
					
					// Runs on the worker thread after both downloads, so the notification waits
					// for the slower image.
					PopupUtil.createAdaptiveNotification(context, apr, icon, image);
				}
			}, "getImageFromURL").start();
			
		} catch (Exception e) {
			Logger.e(getClass(), e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same flow as showAdaptiveNotification, calling PopupUtil.createNotification with the
	 * PushRequest.
	 */
	private boolean showNotification(final Context context, final PushRequest pushData) {
		try {
			String[] payloadStr = pushData.getPayloadStr().split("&");
			String payload_icon = "data.noti_icon";
			String payload_image = "data.noti_banner";
			
			final String notiIcon = Utils.getNoticeValue(payloadStr, payload_icon);
			final String notiImage = Utils.getNoticeValue(payloadStr, payload_image);
			
		
			new Thread(new Runnable(){
				@Override
				public void run() {
					Bitmap icon = null;
					Bitmap image = null;
				
					// Icon and banner are fetched at separate Constant sizes. A missing entry
					// leaves its bitmap null.
					if(notiIcon != null && !"".equals(notiIcon)){
						icon = ImageDownloader.downloadBitmap(notiIcon, Constant.ICON_IMAGE_WIDTH, Constant.ICON_IMAGE_HEIGHT);
					}
					
					if(notiImage != null && !"".equals(notiImage)){
						image = ImageDownloader.downloadBitmap(notiImage, Constant.NOTI_IMAGE_WIDTH, Constant.NOTI_IMAGE_HEIGHT);
					}
					
					PopupUtil.createNotification(context, pushData, icon, image);
				}
			}, "getImageFromURL").start();
		} catch (Exception e) {
			Logger.e(getClass(), e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The first three parts, each below 1000, as one number, e.g. {"1","10","0"} gives 1010000
	 * and {"2","0"} gives 2000000, so the numbers compare as the versions do. Non-digit parts
	 * throw NumberFormatException.
	 */
	private static int parseVersion(String[] arr){
		int version = 0;
		// Parts after the third are ignored: {"1","2","3","4"} gives 1002003, the same as
		// {"1","2","3"}.
		for(int i = 0; i < 3; i++) version = version * 1000 + (i < arr.length ? Integer.parseInt(arr[i]) : 0);
		return  version;
	}
	
	/**
	 * Runs only when Config.isPushClientApp. "2" always requests the update, "1" requests it only
	 * when the server version is greater, and other values do nothing. A missing "PushClientUpdate"
	 * entry ends in the outer catch with only a log.
	 */
	private void checkClientUpdate(PushData pushData, Context context) {
		try {
			// Client Update 부분 처리
			String update = pushData.getPayload().get("PushClientUpdate");
			// Read before the Config.isPushClientApp check, so both lookups run even when nothing
			// is done with them.
			String newVersionCode = pushData.getPayload().get("PushClientLastVer");

	    	if(Config.isPushClientApp) {
	    		// update value
	    		if(update.equals("2")) {
	    			// 강제업데이트
	    			DbMsgLog.getInstance().putMsgLogForTester(pushContext, "강제 업데이트");
	    			requestForceUpdate(context);
	    		} else if(update.equals("1")){
	    			// 조건강제업데이트
	    			DbMsgLog.getInstance().putMsgLogForTester(pushContext,
	    					"조건 강제 업데이트 (" + newVersionCode + " / " + Config.versionName+ ")"
	    					);
	    			// When the server version is null or has non-digit parts, the catch compares
	    			// the raw strings with String.compareTo, character by character. A null server
	    			// version throws there as well and ends in the outer catch.
	    			try {
	    				String[] curVersionArr = Config.versionName.split("\\.");
	    				String[] newVersionArr = newVersionCode.split("\\.");
	    				
	    				int curVersion =  parseVersion(curVersionArr);
	    				int newVersion = parseVersion(newVersionArr); 
	    				// Only a strictly greater server version requests the update; equal
	    				// versions do nothing.
	    				if(newVersion > curVersion){
	    					requestForceUpdate(context);
	    				}
					} catch (Exception e) {
						Logger.e(getClass(), "서버 라스트 버전 Parse Error " + e);
						if(newVersionCode.compareTo(Config.versionName) >0){
							requestForceUpdate(context);
		    			}						
					}
	    		}
	    	} 
		} catch (Exception e) {
			Logger.e(getClass(), e);
		} 
	}
	
	// Force Update
	private void requestForceUpdate(Context context){
		// Sends the broadcast with a receiver permission, so only receivers holding that
		// permission get it. The second log entry is written as soon as sendBroadcast returns, not
		// when the download is confirmed.
		DbMsgLog.getInstance().putMsgLogForTester(pushContext, "올레 마켓에 업데이트 요청 시도");
        Intent intent = new Intent("com.kt.olleh.intent.action.FORCE_DOWNLOAD_RECEIVED");
        intent.putExtra("download_type"	, "EXT_APP");
        intent.putExtra("contents_id"	, "YOUR_CONTENTS_ID");
        intent.putExtra("package_name"	, "com.wellevik.pa");
        intent.putExtra("p_mode"		, 0);
        
        context.sendBroadcast(intent, "com.kt.olleh.permission.DOWNLOAD");
        DbMsgLog.getInstance().putMsgLogForTester(pushContext, "올레 마켓에 업데이트 요청 성공");        
	}
	
	// KEEP-ALIVE 알람 등록
	private static void scheduleKeepAlive(int secs, Context context) {
		try {
			// The intent is made explicit by naming DeviceEventReceiver and this package, with a
			// fixed keep-alive action.
			String action = "com.kpns.pa.action.KEEP_ALIVE";
			
			Intent intent = new Intent(context, DeviceEventReceiver.class);
			intent.setAction(action);
			intent.setPackage(context.getPackageName());
			
			// The same request code and intent give the same PendingIntent on every call.
			// FLAG_UPDATE_CURRENT refreshes its extras, and AlarmManager replaces any alarm
			// already set for it, so only the latest schedule stays.
			PendingIntent pi = PendingIntent.getBroadcast(context, 
					Constant.REQ_ACTION_KEEP_ALIVE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
			// Wall-clock trigger time: for secs = 300 the alarm fires 300000 ms from now, waking
			// the device under RTC_WAKEUP.
			long triggerAtTime= System.currentTimeMillis() + (1000 * secs);
			AlarmManager manager = (AlarmManager) 
					context.getSystemService(Context.ALARM_SERVICE);
			// Android 6.0 and later with the device idle uses setExactAndAllowWhileIdle. Android
			// 4.4 and later otherwise uses setExact, and older versions use set.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Utils.isDeviceIdle(context)) {
				manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
			} else {
				manager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
			}
			// The PendingIntent is passed to the manager after scheduling. Any failure in this
			// method is only logged, and no alarm is then guaranteed.
			PushClientManager.getInstance(context).registerAlarm(pi);
		} catch (Exception e) {
			Logger.e(MessageHandler.class, e);
		}
	}
}
