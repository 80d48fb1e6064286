/*
 * Downloads a JSON server list, caches it for a configured time and picks the server this client
 * should use. matchServer stamps a start time, then either downloads on a new thread when the
 * cache has expired or goes straight to matching against the list already held. A downloaded body
 * equal to the previous one skips parsing; otherwise it is parsed into serverList and then
 * matched. In publish mode the match is automatic, and the chosen id is saved in shared
 * preferences and reported to the delegate; in develop mode the saved or current server is
 * preselected and a selector dialog is shown. The static helpers act on one shared instance, which
 * the constructor also sets.
 */
package com.netease.betasdk.serverlist;

import android.content.SharedPreferences;
import android.util.Log;

import com.netease.betasdk.data.NtGameData;
import com.netease.betasdk.utils.NtBetaUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NtServerList
{
	static String TAG = "NtServerList";

	/**
	 * Set by the constructor as well as by getInstance, so the most recently constructed object is
	 * the one the static helpers use.
	 */
	public static NtServerList instance = null;

	/**
	 * May be null, in which case match results are dropped; on success it gets ServerListMatchData
	 * with the id and then code 200, and -1 when nothing matched.
	 */
	public NtServerListDelegate delegate;

	//从运营平台或使用其他方式，读入服务器列表配置
	//当前选中的服务器信息
	public ServerInfo selectedServer = null;
	public List<ServerInfo> serverList = new ArrayList<ServerInfo>();
	public String developUrl;
	public String publishUrl;
	/**
	 * Held in milliseconds although initConfig takes seconds.
	 */
	public int cacheTime;//ms
	/**
	 * Wall-clock milliseconds of the last download that returned 200; 0 means the next matchServer
	 * downloads.
	 */
	public long updateTime;
	/**
	 * Last accepted response body, compared with each new download to skip parsing when nothing
	 * changed.
	 */
	public String configString;
	public boolean enableSystem;
	public boolean isDevelopMode;
	/**
	 * Read by onMatchServer to log the total time since matchServer was called.
	 */
	public long taskStartTime;//记录从更新列表到匹配结束运行的总时间

	public NtServerList()
	{
		instance = this;
	}

	public static NtServerList getInstance()
	{
		if (instance == null)
		{
			instance = new NtServerList();
		}

		return instance;
	}

	public static void ShowLog(String tag, String msg)
	{
		System.out.println("[Betasdk][" + tag + "]" + msg);
	}

	public void initConfig(String test_url, String release_url, int cacheTime, boolean isDevelopMode)
	{
		ShowLog(TAG, "init:" + test_url + "," + release_url + ",cacheTime:" + cacheTime + ",mode:" + (isDevelopMode ?
				"dev" :
				"pub"));
		this.developUrl = test_url;
		this.publishUrl = release_url;
		// Seconds become milliseconds, e.g. 300 gives 300000; the int product overflows for inputs
		// above 2147483.
		this.cacheTime = cacheTime * 1000;
		this.isDevelopMode = isDevelopMode;
		// Forces the first matchServer after configuration to download.
		this.updateTime = 0;
	}

	public String getServerConfig(String key)
	{
		if (selectedServer != null)
			return selectedServer.getServerConfig(key, null);
		else
			return null;
	}

	//========static 

	public static void resetServerList()
	{
		getInstance()._resetServerList();
	}

	public static void showServerSelector()
	{
		getInstance()._showServerSelector();
	}

	public static void setNeedUpdate()
	{
		// Only forces a download; serverList and configString stay, so an unchanged body still
		// skips parsing.
		getInstance().updateTime = 0;
	}

	//---------------------------

	public void _resetServerList()
	{
		ShowLog(TAG, "_resetServerList:");

		updateTime = 0;
		selectedServer = null;

		SharedPreferences.Editor editor = NtBetaUtil.GetSharedPreferencesEditor();
		// Saving -1 makes getSelectedServerId return -1 instead of its default 1, and since
		// parsing keeps only ids above 0, getServerById then finds nothing.
		editor.putInt("key_ntserverlist", -1);
		editor.commit();
	}

	public void matchServer()
	{
		taskStartTime = System.currentTimeMillis();
		if (needUpdate())
		{
			NtBetaUtil.ShowLog(TAG, "call downloadServerList");
			// Download and matching then run on the new thread, so delegate callbacks arrive
			// there; the cached path below runs on the caller's thread.
			downloadServerListInThread();
		}
		else
		{
			runMatchServer();
		}
	}

	//---------------------------------------------
	public boolean needUpdate()
	{
		if (updateTime <= 0)
		{ //第一次加载
			return true;
		}

		// Example: cacheTime 60000 and a download 10000 ms ago give times 10000, which is below
		// 60000, so no download and the log shows 50000.
		long times = System.currentTimeMillis() - updateTime;
		NtBetaUtil.ShowLog(TAG, "needUpdate after:" + (cacheTime - times));
		if (times < cacheTime)
		{ //缓存期间，不再下载。
			return false;
		}

		// Clearing the stamp keeps every later call downloading until a download succeeds again.
		updateTime = 0;
		return true;
	}

	private void downloadServerListInThread()
	{
		Thread td = new Thread()
		{
			@Override
			public void run()
			{
				downloadServerList();
			}
		};
		td.start();
	}

	private void downloadServerList()
	{
		//download config from address
		String downurl;
		if (isDevelopMode)
			downurl = developUrl;
		else
			downurl = publishUrl;

		NtBetaUtil.ShowLog(TAG, "downloadServerList:" + downurl + "<");
		long startTime = System.currentTimeMillis();

		int rcode = 0;
		String ret = "";
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(downurl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("connection", "Keep-Alive");
			// Only a read timeout is set here; no connect timeout is configured.
			conn.setReadTimeout(30000);// milliseconds
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-type", "application/octet-stream");
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setUseCaches(false);
			conn.connect();

			InputStream inputStream;

			inputStream = new DataInputStream(conn.getInputStream());
			// getInputStream runs first; for statuses of 400 and above it throws, so the catch
			// runs and rcode keeps 0.
			rcode = conn.getResponseCode();

			if (rcode != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG, "0-->网络错误异常:" + rcode);
				ret = "";
			}
			else
			{
				ret = InputStreamTOString(inputStream);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// The body becomes the exception text, which can be null.
			ret = e.getLocalizedMessage();
			Log.e(TAG, "3-->网络错误异常:" + e);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		long endTime = System.currentTimeMillis();
		NtBetaUtil.ShowLog(TAG, "serverlist cost time: downloadServerList:" + (endTime - startTime));

		// The stamp is set before parsing, so a body that parses is cached for cacheTime;
		// onDownloadServerList clears it again on a parse failure.
		if ((rcode == HttpURLConnection.HTTP_OK) && ret != null)
		{
			//缓存表格
			updateTime = System.currentTimeMillis();
			this.onDownloadServerList(rcode, ret);
		}
		else
		{
			if (delegate != null)
				delegate.ServerListMatchResult(rcode, ret);
		}
	}

	private void onDownloadServerList(int code, String ret)
	{

		NtBetaUtil.ShowLog(TAG, "onDownloadServerList:" + code + ",ret=" + ret);
		// An empty 200 body is reported like a failure, but updateTime stays stamped, so no new
		// download happens until the cache expires.
		if (code != HttpURLConnection.HTTP_OK || ret == null || ret.length() == 0)
		{
			//下载列表失败
			//通知使用者
			if (delegate != null)
				delegate.ServerListMatchResult(code, ret);

			return;
		}

		if (configString != null && configString.equals(ret))
		{
			//内容与缓存一致
			//完成匹配
			this.runMatchServer();
			return;
		}
		// Stored before parsing, so a later identical response goes straight to matching; a list
		// that does not parse clears it again.
		configString = ret;

		// Cleared before parsing, so a parse failure leaves whatever entries were added before the
		// bad key.
		serverList.clear();
		try
		{
			JSONObject json = new JSONObject(ret);
			Iterator<String> iter = json.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				Object value = json.get(key);

				// Each key must be a decimal integer and each value a JSON object, otherwise the
				// catch below runs; entries with id 0 or below are dropped.
				ServerInfo si = new ServerInfo(Integer.parseInt(key), (JSONObject) value);
				if(si.serverId>0)
					serverList.add(si);
			}

		}
		catch (JSONException | NumberFormatException | ClassCastException e)
		{
			e.printStackTrace();
			// A list that does not parse is not kept: the next call downloads it again, and the
			// delegate gets code 0 and the message, as for a failed download.
			configString = null;
			updateTime = 0;
			if (delegate != null)
				delegate.ServerListMatchResult(0, e.getLocalizedMessage());
			return;
		}

		//完成匹配
		this.runMatchServer();
		return;
	}

	//------------------------------------------------------
	//匹配服务器
	private void runMatchServer()
	{
		// Any-case "ios" maps to 1, every other platform string to 2.
		int platformId = NtGameData.Instance().platform.equalsIgnoreCase("ios")?1:2;
		String channel = NtGameData.Instance().channel;
		String version = NtBetaUtil.getVersionName();
		runMatchServer(platformId, channel, version);
	}

	private void runMatchServer(int platformId, String channel, String version)
	{
		// Automatic matching runs only in publish mode, so the develop-server check below always
		// skips servers flagged as develop.
		boolean systemMatch = !isDevelopMode;
		NtBetaUtil.ShowLog(TAG, "runMatchServer-0:" + platformId + "," + channel + "," + version + "," + (systemMatch ?
				"autoMatchMode" :
				"by use"));

		long startTime = System.currentTimeMillis();
		if (systemMatch)
		{
			ServerInfo selectServer = null;
			ServerInfo commonServer = null;
			ServerInfo platformServer = null;
			ServerInfo channelServer = null;

			// Priority is: a version-limited server on the client's own platform, which stops the
			// scan; else the last channel server; else the last common server. Example: a server
			// open to all versions and channels followed by a version-limited one on this platform
			// selects the second.
			for (ServerInfo info : serverList)
			{
				if (isDevelopMode == false && info.isDevelopMode)
				{
					//非测试模式下，忽略测试服
					continue;
				}
				
				NtBetaUtil.ShowLog(TAG, "runMatchServer-1:" + info.toString());
				if (info.enablePlatform(platformId) && info.enableVersion(version) && info.enableChannel(channel))
				{
					//关键核心匹配代码：当前客户端符合条件的服务器列表
					NtBetaUtil.ShowLog(TAG, "runMatchServer-2:" + info.toShowString());

					if (info.isFullVersionEnabled() && info.isFullChannelEnabled())
					{
						//公用服
						commonServer = info;
						NtBetaUtil.ShowLog(TAG, "runMatchServer-commonServer:" + info.toShowString());
					}
					else
					{
						NtBetaUtil.ShowLog(TAG, "runMatchServer-3:" + info.toShowString());
						//特定ios/android的匹配服
						if (platformId != info.platform)
						{
							// Reached when enablePlatform accepted the client but the server's
							// platform field differs from the client's id.
							channelServer = info;
							NtBetaUtil.ShowLog(TAG, "runMatchServer-channelServer:" + info.toShowString());
						}
						else
						{
							if (info.isFullVersionEnabled() == false)
							{
								platformServer = info;
								NtBetaUtil.ShowLog(TAG, "runMatchServer-platformServer:" + info.toShowString());
								// Stopping here means later entries, including later common
								// servers, are never looked at.
								break;//单独版本服 优先级最高
							}
							else
							{
								// 只有平台范围限制的，优先级最低
								commonServer = info;
							}
						}
					}
				}
			}

			//查找结束
			selectServer = commonServer;
			// commonServer is only the fallback and may be null, which onMatchServer reports as
			// -1.
			if (platformServer != null)
			{
				selectServer = platformServer;
			}
			else if (channelServer != null)
			{
				selectServer = channelServer;
			}

			long endTime = System.currentTimeMillis();
			NtBetaUtil.ShowLog(TAG, "serverlist cost time: runMatchServer-1:" + (endTime - startTime));
			onMatchServer(selectServer);
			endTime = System.currentTimeMillis();
			NtBetaUtil.ShowLog(TAG, "serverlist cost time: runMatchServer-2:" + (endTime - startTime));
		}
		else
		{
			//开发人工模式
			selectedServer = getServerById(getSelectedServerId());
			// In develop mode selectedServer is looked up by the saved id, default 1, before the
			// dialog opens; no result goes to the delegate from here.
			_showServerSelector();
		}
	}

	/**
	 * 实现匹配结束流程
	 * @param selectServer
	 */
	public void onMatchServer(ServerInfo selectServer)
	{
		long startTime = System.currentTimeMillis();
		if (selectServer != null)
		{
			SharedPreferences.Editor editor = NtBetaUtil.GetSharedPreferencesEditor();
			this.selectedServer = selectServer;
			// commit writes synchronously, so the id is stored before the delegate hears of it;
			// the data callback precedes the result callback.
			editor.putInt("key_ntserverlist", selectServer.serverId);
			editor.commit();

			if (delegate != null)
			{
				delegate.ServerListMatchData("" + selectServer.serverId);
				delegate.ServerListMatchResult(selectServer == null ?
						-1 :
						HttpURLConnection.HTTP_OK, "");
			}
		}
		else if (delegate != null)
		{
			// No server matches this client's platform, version and channel.
			delegate.ServerListMatchResult(-1, "no server matches this client");
		}
		long endTime = System.currentTimeMillis();
		NtBetaUtil.ShowLog(TAG, "serverlist cost time: onMatchServer-1:" + (endTime - startTime));
		endTime = System.currentTimeMillis();
		NtBetaUtil.ShowLog(TAG, "serverlist cost time: onMatchServer-2:" + (endTime - startTime));
		endTime = System.currentTimeMillis();
		NtBetaUtil.ShowLog(TAG, "serverlist cost time: total cost:" + (endTime - taskStartTime));
	}

	public int getSelectedServerId()
	{
		// Falls back to the saved id, 1 if none was ever saved and -1 after a reset.
		if (selectedServer == null)
			return NtBetaUtil.GetSharedPreferences().getInt("key_ntserverlist", 1);
		else
			return selectedServer.serverId;
	}

	public ServerInfo getServerById(int id)
	{
		for (ServerInfo si : serverList)
		{
			if (si.serverId == id)
				return si;
		}
		return null;
	}
	
	//-------------------------------------
	public void _showServerSelector()
	{
		ServerInfo current = this.selectedServer;
		// Preselects the first entry when nothing is selected; with an empty list the dialog gets
		// null.
		if (current==null && this.serverList.size()>0) {
			current = this.serverList.get(0);
		}
		
		ServerListDialog.ShowServerListDialog(serverList, current);
	}
	
    public static String InputStreamTOString(InputStream in) throws Exception  
    {    
  
       ByteArrayOutputStream outStream = new ByteArrayOutputStream();    
       byte[] data = new byte[1024];    
       int count = -1;    
       // Bytes are gathered in 1024-byte chunks and decoded as UTF-8 only at the end, so multibyte
       // characters split across chunks decode intact; the stream is not closed here.
       while((count = in.read(data, 0, 1024)) != -1)    
           outStream.write(data, 0, count);    
  
       return new String(outStream.toByteArray(),"UTF-8");    
    }  
}
