/*
 * Finds the current process and device context and sends agent data to the collector over HTTP.
 * buildHeader fills the token, device IP, device summary and SDK version, and both buildRequest
 * and sendConfigRequest use it. buildUploadData turns a request into a merged, gzipped payload
 * with the help of regroupUploadData. send posts queued UploadEntry items in order and parses the
 * last response body. The static context and handler are created lazily and shared by all
 * instances, and failures in send and sendConfigRequest are caught and returned as null.
 */
package com.ixreza.agent.android.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.handler.misc.ToastHandler;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.IxreZa;
import com.ixreza.agent.android.comm.transfer.ConfigRequestBean;
import com.ixreza.agent.android.comm.transfer.SDKProtoHeaderBean;
import com.ixreza.agent.android.comm.transfer.SDKRequestBean;
import com.ixreza.agent.android.comm.transfer.SDKResponseBean;
import com.ixreza.agent.android.comm.upload.UploadEntry;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.config.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.http.HttpClient;
import com.ixreza.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.GenericSignatureFormatError;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class ApmDataSender {
	/**
	 * Source of the token, network info, upload and config URLs and device info that the instance
	 * methods read.
	 */
	public AgentContext agentContext;
	/**
	 * Shared across instances and created on first use by getHandler.
	 */
	public static Handler handler;

	public Logger logger = Log2.getLogger();

	/**
	 * Cache filled by getContext; once it is non-null, later calls skip the lookup entirely.
	 */
	public static Context context;

	public ApmDataSender(AgentContext agentContext) {
		this.agentContext = agentContext;
	}

	/**
	 * Resolves the context once and caches it. It first tries ActivityThread.currentApplication by
	 * reflection, then falls back to IxreZa's stored context, and can still end up null.
	 */
	public static Context getContext() {
		if (context == null) {
			Object currentApplication = invokeStaticMethod(
					"android.app.ActivityThread", "currentApplication", null,
					null);
			if (currentApplication != null) {
				context = ((Application) currentApplication)
						.getApplicationContext();
			}
			if (context == null) {
				context = IxreZa.getApplicationContext();
			}
		}
		return context;
	}

	/**
	 * Tries three sources in order and stops at the first non-empty name: the ActivityManager
	 * entry whose pid matches ours, the first line of /proc/<pid>/cmdline, then
	 * ActivityThread.currentPackageName. It returns null if all three fail.
	 */
	public static String getProcessName() {
		String processName = null;
		int pid = android.os.Process.myPid();
		// A null context skips the ActivityManager lookup and goes straight to the fallbacks.
		Context ctx = getContext();
		ActivityManager am = ctx == null ? null : (ActivityManager) ctx.getSystemService(
				Context.ACTIVITY_SERVICE);
		if (am != null) {
			List<RunningAppProcessInfo> runningAppProcesses = am
					.getRunningAppProcesses();
			if (runningAppProcesses != null) {
				Iterator<RunningAppProcessInfo> iterator = runningAppProcesses
						.iterator();
				while (iterator.hasNext()) {
					ActivityManager.RunningAppProcessInfo procInfo = iterator
							.next();
					if (procInfo.pid == pid) {
						processName = procInfo.processName;
						break;
					}
				}
			}
		}

		if (TextUtils.isEmpty(processName)) {
			processName = readProcessCmdline(pid);
		}

		if (TextUtils.isEmpty(processName)) {
			Object currentPackageName = invokeStaticMethod(
					"android.app.ActivityThread", "currentPackageName", null,
					null);
			if (null != currentPackageName) {
				processName = (String) currentPackageName;
			}
		}
		return processName;
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two ToastHandler instances.
	 */
	public static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new ToastHandler();
		}
		return handler;
	}

	/**
	 * Builds a request holding only the client-side header (isServer false). When the
	 * CrashSafeGuard flag is set, it also stores that header as JSON under
	 * CrashRequestHead/crashHead in shared preferences.
	 */
	public SDKRequestBean buildRequest() {
		SDKProtoHeaderBean sdkProtoHeader = buildHeader(false);
		if (sdkProtoHeader != null) {
			SDKRequestBean sdkRequestBean = new SDKRequestBean();
			sdkRequestBean.mSdkProtoHeader = sdkProtoHeader;
			boolean sharedPreferenceBoolean = ActivityHandler
					.getSharedPreferenceBoolean(this.agentContext.getAgentInfo()
							.getContext(), "CrashSafeGuard", "safeGuard");
			if (sharedPreferenceBoolean) {
				String headerJson = GsonHelper.getInstance().toJson(
						sdkProtoHeader);
				ActivityHandler.putSharedPreferenceString(this.agentContext
						.getAgentInfo().getContext(), "CrashRequestHead",
						"crashHead", headerJson);
			}
			return sdkRequestBean;
		}
		return null;
	}

	/**
	 * cmdline holds NUL-separated arguments. readLine reads up to a newline, and trim strips
	 * trailing NULs because they are below the space character. Any read error is printed and
	 * gives null, and the reader is closed in every case.
	 */
	public static String readProcessCmdline(int pid) {
		BufferedReader cmdlineReader = null;
		try {
			cmdlineReader = new BufferedReader(new FileReader("/proc/" + pid
					+ "/cmdline"));
			String processName = cmdlineReader.readLine();
			if (!TextUtils.isEmpty(processName)) {
				processName = processName.trim();
			}
			return processName;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			if (cmdlineReader != null) {
				try {
					cmdlineReader.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Appends the object stored under key to dst; a missing or non-object value is swallowed and
	 * leaves dst unchanged.
	 */
	public static void copyJsonObject(JSONObject src, JSONArray dst, String key) {
		try {
			dst.put(src.getJSONObject(key));
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the class by name, finds the declared method with no parameters and invokes it with a
	 * null receiver, so it only suits static no-argument methods. Any reflection failure is
	 * printed and returns null.
	 */
	public static Object invokeStaticMethod(String name, String function,
			Class<?>[] argClasses, Object[] argumentValues) {
		try {
			Class<?> refClass = Class.forName(name);
			Method methodCaller = refClass.getDeclaredMethod(function,
					(Class<?>[]) null);
			return methodCaller.invoke((Object) null, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * With isServer false, the device IP comes from the stored network info. With isServer true, a
	 * non-empty local IP is needed and the remote IP is fetched with retries. An empty local IP, a
	 * -1 result or an exception returns null, so callers must check for null.
	 */
	private SDKProtoHeaderBean buildHeader(boolean isServer) {
		SDKProtoHeaderBean sdkProtoHeaderBean = new SDKProtoHeaderBean();
		sdkProtoHeaderBean.mApplicationToken = agentContext.getAgentInfo()
				.getAgentConfig().getToken();
		if (!isServer) {
			sdkProtoHeaderBean.mDeviceIp = agentContext.getNetworkInfo().getIpLong();
		} else {
			String localIp = this.agentContext.getNetworkInfo().getLocalIp();
			if (localIp == null || localIp.length() == 0) {
				return null;
			} else {
				try {
					long result = ActivityHandler
							.fetchRemoteIpWithRetry(localIp);
					if (result == -1) {
						if (AgentConfig.getInstance().debugEnabled.get()) {
							logger.info("deviceip error");
						}
						return null;
					} else {
						sdkProtoHeaderBean.mDeviceIp = result;
					}
				} catch (Exception e) {
					return null;
				}
			}
		}
		sdkProtoHeaderBean.mDeviceInfo = agentContext.getAgentInfo().getDeviceInfo()
				.getSummary();
		sdkProtoHeaderBean.mSdkVersion = Agent.getAgentVersion();
		return sdkProtoHeaderBean;
	}

	/**
	 * Posts entries from the head of the queue until it is empty or a post gets no body. The
	 * result is parsed only when the final post succeeded; after a failed post the method returns
	 * null even if earlier entries were sent.
	 */
	public SDKResponseBean send(Queue<UploadEntry> queue) {
		byte[] uploadResponse = null;
		String httpurl = "";
		String logInfo = "";
		try {
			if (queue == null || queue.isEmpty()) {
				if (AgentConfig.getInstance().debugEnabled.get()) {
					logger.error("Error! No data can be sended! return null!");
				}
				return null;
			}
			httpurl = this.agentContext.getNetworkInfo().getUploadUrl();
			while (!queue.isEmpty()) {
				// peek rather than poll: an entry leaves the queue only after a body comes back,
				// so a failed entry and everything behind it stay queued for a later call.
				UploadEntry uploadRequestInfo = queue.peek();
				if(AgentConfig.getInstance().debugEnabled.get()) {
					logger.info("Start send uploadRequestInfo...");
				}
				// For an upload URL U and entry key k, the posted URL is "U?key=k".
				String bodyKey = "?key=" + uploadRequestInfo.getKey();
				String url = httpurl + bodyKey;
				HttpResponse response = HttpClient.getInstance().post(
						uploadRequestInfo.getData(), url,
						uploadRequestInfo.getHeaders());
				if (response != null) {
					uploadResponse = response.body;
				} else {
					uploadResponse = null;
				}
				if (uploadResponse != null) {
					if (AgentConfig.getInstance().requestResponseLogEnabled.get()) {
						logger.info("Send success, remove the last of this list");
					}
					queue.poll();
				} else {
					if (AgentConfig.getInstance().requestResponseLogEnabled.get()) {
						logger.info("Send failed, break!");
					}
					// Leaves uploadResponse null, which skips the parsing below and makes the
					// method return null.
					break;
				}
			}
			if (uploadResponse != null) {
				String responseString = new String(uploadResponse);
				SDKResponseBean uploadResponseBean = CommonUtils.fromJson(
						responseString, SDKResponseBean.class);
				if(uploadResponseBean !=null){
					logInfo = uploadResponseBean.toString();
				}
				if(AgentConfig.getInstance().requestResponseLogEnabled.get()){
					logger.info("Response : \n"
							+ CommonUtils.formatJson(uploadResponseBean
									.toString()));
				}else{
					logger.info("Upload response ok");
				}
				return uploadResponseBean;

			}
		} catch (Throwable e) {
			// The response text is reported only when parsing had already produced a printable
			// bean, since logInfo is set only at that point.
			if (e instanceof GenericSignatureFormatError) {
				if (!TextUtils.isEmpty(logInfo)) {
					Statistics.setUserException("GenericSignatureFormatError",
							"responseString", "response.toString()\n"
									+ logInfo);
				}
			}
			logger.exception("WiseAPMSDK-Sender", e);
		}
		return null;
	}

	/**
	 * The header side is chosen by isServer, and a null header ends the call before any
	 * serialization. The request is serialized with CommonUtils.toBytes, gzipped only when the SDK
	 * is ready, and posted to the config URL without extra headers. A serialization failure, a
	 * missing body or any thrown error returns null.
	 */
	public SDKResponseBean sendConfigRequest(ConfigRequestBean configRequest,
			boolean isServer) {
		SDKRequestBean sdkRequestBean = new SDKRequestBean();
		SDKProtoHeaderBean sdkProtoHeaderBean = buildHeader(isServer);

		if (sdkProtoHeaderBean == null) {
			return null;
		} else {
			sdkRequestBean.mSdkProtoHeader = sdkProtoHeaderBean;
			logger.info("Config request ...\n"+AgentConfig.getInstance().toString());
			sdkRequestBean.mConfigRequest = configRequest;
			byte[] configRequestStream = null;
			try {
				configRequestStream = CommonUtils.toBytes(sdkRequestBean);
			} catch(Throwable e){
				e.printStackTrace();
			}
			if(AgentConfig.getInstance().requestResponseLogEnabled.get()){
				logger.info("Config data : \n"+CommonUtils.formatJson(sdkRequestBean.toString()));
			}
			if (configRequestStream == null) {
				return null;
			} else {
				try {
					// Before the SDK is ready the config body goes out uncompressed.
					if(AgentConfig.getInstance().getSdkReady()) {
						configRequestStream = ActivityHandler.gzipBytes(configRequestStream);
					}
					String configUrl = this.agentContext.getAgentInfo()
							.getAgentConfig().getConfigUrl();
					HttpResponse httpResponse = HttpClient.getInstance().post(
							configRequestStream, configUrl, null);
					byte[] responseData = null;
					if (httpResponse != null) {
						responseData = httpResponse.body;
					} else {
						responseData = null;
					}

					if (responseData == null) {
						return null;
					} else {
						String responseString = new String(responseData);
						SDKResponseBean responseBean = CommonUtils.fromJson(
								responseString, SDKResponseBean.class);

						if(AgentConfig.getInstance().requestResponseLogEnabled.get()){
							logger.info("Response : \n"
									+ CommonUtils.formatJson(responseBean
											.toString()));
						}else{
							logger.info("Config response ok");
						}
						
						return responseBean;
					}

				} catch (Throwable e) {
					logger.info("Server's configResponse appears:"
							+ e.toString());
				}
			}
			return null;
		}
	}

	/**
	 * Order matters: Gson JSON first, then compactUploadData, then regroupUploadData merges the
	 * entries, and the result is gzipped last. A null from any step, including a regroup failure,
	 * ends in the catch and returns null.
	 */
	public byte[] buildUploadData(SDKRequestBean requestData) {
		try {
			logger.info("Upload request ...");
			String reqString=GsonHelper.getInstance().toJson(requestData);
			String uploadData = ActivityHandler.compactUploadData(reqString);
			uploadData = regroupUploadData(uploadData);
			if(AgentConfig.getInstance().requestResponseLogEnabled.get()){
				logger.info("Upload data : \n"+CommonUtils.formatJson(requestData.toString()));
				logger.info("parsed upload data : \n"+CommonUtils.formatJson(uploadData));
			}
			byte[] sendData = uploadData.getBytes();
			sendData = ActivityHandler.gzipBytes(sendData);
			
			if(AgentConfig.getInstance().requestResponseLogEnabled.get()){
				// Sizes are whole kilobytes by integer division, so 2500 bytes logs as
				// "2500B(2KB)".
				logger.info("After compress, size : "+sendData.length+"B("+sendData.length/1024+"KB)");
			}
			return sendData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Merges every entry of udr.d into one object and puts it back as a single-element d. For list
	 * keys, the first entry contributes all of its rows; for wr, wi, we, wa and nr, later entries
	 * drop their row 0. For example, wr [[a],[b]] then [[c],[d]] becomes [[a],[b],[d]]. Any parse
	 * error, including a missing cmt, mt or si, returns null.
	 */
	public static String regroupUploadData(String srcString) {
		JSONArray dArray;
		JSONObject resultJO;
		JSONArray wc,ar,wr,wi,we,wa,dci,i,dl,nr,s,aar,aet;
		String si="";
		long cmt=0;long mt=0;
		try{
			JSONObject reqjo=new JSONObject(srcString);
			JSONObject udrjo = reqjo.getJSONObject("udr");
	
			JSONArray datas = udrjo.getJSONArray("d");
			JSONObject data;
			int size = datas.length();
	
			dArray = new JSONArray();
			
			resultJO=new JSONObject();
			// append data
			wc=new JSONArray();
			ar=new JSONArray();
			wr=new JSONArray();
			wi=new JSONArray();
			we=new JSONArray();
			wa=new JSONArray();
			dci=new JSONArray();
			i=new JSONArray();
			dl=new JSONArray();
			nr=new JSONArray();
			s=new JSONArray();
			aar=new JSONArray();
			aet=new JSONArray();
			JSONObject ci=null;
			
			for (int indata = 0; indata < size; indata++) {
				data = datas.getJSONObject(indata);
				copyJsonArray(data,wc,"wc");
				copyJsonObject(data,ar,"ar");
				copyJsonArrayFiltered(data,wr,"wr",indata);
				copyJsonArrayFiltered(data,wi,"wi",indata);
				copyJsonArrayFiltered(data,we,"we",indata);
				copyJsonArrayFiltered(data,wa,"wa",indata);
				copyJsonArray(data,dci,"dci");
				copyJsonObject(data,i,"i");
				copyJsonArray(data,dl,"dl");
				
				try {
					JSONArray nrjas=data.getJSONArray("nr");
					for(int k=0;k<nrjas.length();k++){
						JSONArray nrja=nrjas.getJSONArray(k);
						// Rows from later entries are kept only if they are not row 0 and their
						// first string is non-empty; the first entry keeps every row.
						if(indata==0||(k!=0&&(nrja.getString(0)!=null&&nrja.getString(0)!=""&&nrja.getString(0).length()>0))){
							nr.put(nrja);
						}
					}
				} catch (Exception e){}
				
				copyJsonArray(data,s,"s");
				copyJsonArray(data,aar,"aar");
				copyJsonObject(data,aet,"aet");
				// Scalars are overwritten on each pass, so the last entry's cmt, mt and si end up
				// in the result.
				cmt=data.getLong("cmt");
				mt=data.getLong("mt");
				si=data.getString("si");
				try{
					// If an entry has no ci, the value from an earlier entry is kept.
					ci=data.getJSONObject("ci");
				}catch(Exception e){}
			}
			resultJO.put("cmt",cmt);
			resultJO.put("wc",wc);
			resultJO.put("ar",ar);
			resultJO.put("wr",wr);
			resultJO.put("wi",wi);
			resultJO.put("we",we);
			resultJO.put("wa",wa);
			resultJO.put("dci",dci);
			resultJO.put("i",i);
			resultJO.put("dl",dl);
			resultJO.put("nr",nr);
			resultJO.put("s",s);
			resultJO.put("si",si);
			// org.json removes the key when the value is null, so ci is left out when no entry had
			// one.
			resultJO.put("ci",ci);
			resultJO.put("aar",aar);
			resultJO.put("mt",mt);
			// Only the first collected aet object is sent, or an empty string when none exists.
			resultJO.put("aet",aet.length()>0?aet.get(0):"");

			udrjo.remove("d");
			dArray.put(resultJO);
			udrjo.put("d", dArray);
	
			reqjo.remove("udr");
			reqjo.put("udr", udrjo);
			return reqjo.toString();
		} catch(Exception e){
		}
		return null;
	}

	/**
	 * Copies the elements of the array under key as objects. A missing key copies nothing, and the
	 * first element that is not an object stops the copy, keeping the elements already added.
	 */
	public static void copyJsonArray(JSONObject data, JSONArray dst,
			String key) {
		try {
			JSONArray srcja = data.getJSONArray(key);
			for (int i = 0; i < srcja.length(); i++) {
				JSONObject src = srcja.getJSONObject(i);
				dst.put(src);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies nested arrays under key; when index is not 0, the element at position 0 is skipped.
	 * Like copyJsonArray, it stops silently at the first error.
	 */
	public static void copyJsonArrayFiltered(JSONObject data, JSONArray dst,
			String key, int index) {
		try {
			JSONArray srcja = data.getJSONArray(key);
			for (int i = 0; i < srcja.length(); i++) {
				JSONArray src = srcja.getJSONArray(i);
				if (index == 0) {
					dst.put(src);
				} else {
					if (i != 0) {
						dst.put(src);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
