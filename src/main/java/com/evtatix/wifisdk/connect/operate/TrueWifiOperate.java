package com.evtatix.wifisdk.connect.operate;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evtatix.wifisdk.common.AppLog;
import com.evtatix.wifisdk.common.CommonUtils;
import com.evtatix.wifisdk.connect.AuthCancelToken;
import com.evtatix.wifisdk.connect.HttpClient;
import com.evtatix.wifisdk.connect.UrlBuilder;
import com.evtatix.wifisdk.connect.WifiConnector;
import com.evtatix.wifisdk.entity.Accounts;
import com.evtatix.wifisdk.entity.ApAccount;
import com.evtatix.wifisdk.entity.ClientAccount;
import com.evtatix.wifisdk.sdknet.NetConnection;
import com.evtatix.wifisdk.tools.Log;
import com.evtatix.wifisdk.tools.WiFiinPreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TrueWifiOperate
{
	private static final String TAG = TrueWifiOperate.class.getSimpleName();
	String hotName;
	private String account;
	private String password;
	private int accountId;
	private String formAction = null;
	private List<ApAccount> apAccounts = new ArrayList<ApAccount>();
	private int clientIndex = 0;
	private int accountIndex = 0;
	private int loginStatus = 0;
	private int errorCode = 0;
	private String message = "";
	public final static String LOGOUT_URL_KEY = "TRUEWIFI_LOGOUT_URL";
	public final static String LOGOUT_PARAMS_KEY = "TRUEWIFI_LOGOUT_PARAMS";

	HttpClient http = null;

	public boolean loginSuccess = false;
	private String lastPage = null;
	private AuthCancelToken cancelChecker;
    private Network network;

	public TrueWifiOperate(Context context)
	{
		this(context, null , null);
	}

	public TrueWifiOperate(Context context, AuthCancelToken cancelChecker, Network network)
	{
		http = new HttpClient(context, network);
		this.cancelChecker = cancelChecker;
        this.network = network;
	}

	private int submitLogin(Context context, String hotName, String loginUrl, Map<String, String> params)
	{
		int ret = 0;
		//do login------------------------------------------------
		String result = http.postForm(loginUrl, http.toFormBody(params), 0);
		//-------------------------------------------------------
		AppLog.info(TAG, "Auth Result refreshPge:" + result);
		String url = UrlBuilder.findRefreshUrl(http.lastUrl, result);
		//if the response is redirect to new page
		if (url != null)
		{
			result = http.getPage(url, 0);
			AppLog.info(TAG, "request refershUrl and get login status page ：" + result);
			lastPage = result;

			if (!TextUtils.isEmpty(result))
			{
				FormBean formBean = UrlBuilder.findForm(result, "form");
				if (formBean != null)
				{
					String loginPageUrl = UrlBuilder.resolveUrl(formBean.getAction(), http.lastUrl);
					Map<String, String> logoutPara = formBean.getParams();
					WiFiinPreferences.setPreferenceString(context, LOGOUT_PARAMS_KEY, CommonUtils.encode(new JSONObject(logoutPara).toString(), false));
					WiFiinPreferences.setPreferenceString(context, LOGOUT_URL_KEY, CommonUtils.encode(loginPageUrl, false));

				}
			}
			loginSuccess = false;
		}
		int hotNameRet = verifyHotName(context, hotName);
		if (hotNameRet == 1)
		{
			NetConnection net = new NetConnection(cancelChecker, 10, network);
			ret = net.checkNetworkConnection();
		} else
		{
			ret = hotNameRet;
		}
		return ret;
	}

	private void fillCredentials(Map<String, String> params, String user, String pwd)
	{
		if (params.containsKey("username"))
		{ //如果有帐号数据项
			params.put("username", user);
		}
		if (params.containsKey("password"))
		{ //如果有密码数据项
			params.put("password", pwd);
		}
		AppLog.info(TAG, "login params：" + params.keySet().toString());
	}

	private Map<String, String> fetchLoginForm(Context context, String hotName)
	{
		Map<String, String> params = null;
		String result = http.getPage(System.getProperty("wifisdk.probe", "http://connectivity.example") + "/ping/check.html", 0);
		AppLog.info(TAG, "1:the response from ping：" + result);

		if (result == null || result.length() <= 0)
		{
			loginStatus = -3;
		} else
		{
			String tem = result;
			if (tem != null && tem.trim().equalsIgnoreCase("{\"result\":\"success\"}"))
			{
				AppLog.info(TAG, "Already loginned!~");
				loginStatus = 3;
				return null;
			} else
			{
				//get portal url from response, the url is maybe relative url
				//if the url is relative, the database url will be contained
				String loginPageUrl = UrlBuilder.findRefreshUrl(http.lastUrl, result);
				if (loginPageUrl != null && loginPageUrl.length() > 0)
				{
					result = http.getPage(loginPageUrl, 0);
					AppLog.info(TAG, "portal web page：" + result);
					if (TextUtils.isEmpty(result))
					{
						loginStatus = -3;
						return null;
					}
					FormBean formBean = UrlBuilder.findForm(result, "form");

					if (formBean == null)
					{
						// with no url but web, i think it's a wrong url
						loginStatus = -1;
						return null;
					}
					params = formBean.getParams();
					if (params == null || params.size() <= 0)
					{
						CommonUtils.openBrowser(context, result, hotName,
								"browser");
						return null;
					}
					formAction = formBean.getAction();
					AppLog.info(TAG, "get params from portal:" + params.toString());
				} else
				{
					loginStatus = -3;
					return null; //try next time
				}
			}
		}
		return params;
	}

	/**
	 * wifi login, try to get portal login form before login request,
	 * then try the accounts one by one
	 *
	 * @return int, login status, -9 when cancelled
	 */
	public int login(Context context, int connectAttempts, String hotName, List<Accounts> accountList, List<ClientAccount> clientAccountList, boolean retryFinish)
	{
		int status = 0;
		if (cancelChecker != null && cancelChecker.isCancelled())
		{
			status = -9;
			Log.e(TAG, "认证被取消1");
			return status;
		}
		Map<String, String> params = fetchLoginForm(context, hotName);
		if (params == null || params.size() <= 0)
		{
			//check if the poral need auth
			if (loginStatus == 3)
			{
				AppLog.info(TAG, "Already Logined");
				status = verifyHotName(context, hotName);
				if (status == 1)
				{
					status = loginStatus;
				}
				return status;
			}
			// 重试一次
			params = fetchLoginForm(context, hotName);
			if (params == null || params.size() <= 0)
			{
				status = loginStatus;
				return status;
			}
		}
		if (cancelChecker != null && cancelChecker.isCancelled())
		{
			status = -9;
			Log.e(TAG, "认证被取消2");
			return status;
		}
		String loginUrl = UrlBuilder.resolveUrl(formAction, http.lastUrl);
		AppLog.info(TAG, "loginUrl:" + loginUrl);
		//if login form found
		if (accountList != null && accountList.size() > 0)
		{
			// if default account list is not empty,try to login automatically
			long t1 = System.currentTimeMillis();
			accountIndex = 0;
			for (Accounts account : accountList)
			{
				// 判断任务是否被取消
				if (cancelChecker != null && cancelChecker.isCancelled())
				{
					status = -9;
					Log.e(TAG, "认证被取消3");
					return status;
				}
				// 判断任务是否被取消

				this.account = account.getAccount();
				this.password = account.getPassword();
				this.accountId = account.getId();
				accountIndex++;

				fillCredentials(params, this.account, this.password);
				//每一步尝试一个帐号,使用原有配置进行登陆
				status = submitLogin(context, hotName, loginUrl, params);
				if (status > 0)
				{
					return status;
				}
				ApAccount apAccount = new ApAccount();
				apAccount.setAccount(this.account);
				apAccount.setAccountId(this.accountId);
				apAccount.setPassword(this.password);
				apAccount.setError(this.errorCode + "");
				apAccount.setMsg(this.message);
				this.apAccounts.add(apAccount);
				long newTime = System.currentTimeMillis();
				if (newTime - t1 > 30 * 1000)
					break;
			}
			this.account = "";
			this.password = "";
			this.accountId = 0;
			accountIndex = 0;
		} else if (clientAccountList != null && clientAccountList.size() > 0)
		{
			// if default account list is empty,try to login with client account
			clientIndex = 0;
			long t1 = System.currentTimeMillis();
			while (true)
			{
				// 判断任务是否被取消
				if (cancelChecker != null && cancelChecker.isCancelled())
				{
					status = -9;
					Log.e(TAG, "认证被取消4");
					return status;
				}
				// 判断任务是否被取消
				clientIndex++;
				ClientAccount ca = null;
				if (clientIndex - 1 < clientAccountList.size())
				{
					ca = clientAccountList.get(clientIndex - 1);
				}
				if (ca == null)
				{
					break;
				}

				this.account = ca.getAccount();
				this.password = ca.getPassword();
				this.accountId = ca.getId();

				fillCredentials(params, this.account, this.password);
				//每一步尝试一个帐号,使用原有配置进行登陆
				status = submitLogin(context, hotName, loginUrl, params);
				if (status > 0)
				{
					break;
				}
				if (clientAccountList.size() <= clientIndex)
				{ // 保证每一个客户端帐号有尝试一次
					break;
				}
				long newTime = System.currentTimeMillis();
				if (newTime - t1 > 30 * 1000)
					break;
				if (retryFinish)
				{
					break;
				}
			}
		}
		return status;
	}

	public int verifyHotName(Context context, String hotName)
	{
		int ret = 0;
		String curHotName;
		if (network == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			curHotName = WifiConnector.getCurrentNetType(context);
		} else {
			curHotName = WifiConnector.getCurrentSsid(context);
		}
		//if wifi connection's hot name is not the one we need
		if (hotName != null && hotName.equalsIgnoreCase(curHotName))
		{
			ret = 1;
		} else
		{
			Log.i(TAG, "Wrong hot name :" + curHotName);
			ret = -5;
		}
		return ret;

	}

	public String getHotName()
	{
		return hotName;
	}

	/**
	 * 注销，使用登录后保存的注销地址和参数
	 */
	public boolean logout(Context context)
	{
		boolean ret = false;
		AppLog.info(TAG, "=========turewifi logout==============");
		String loginPageUrl = WiFiinPreferences.getPreferenceString(context, LOGOUT_URL_KEY);
		String logoutPara = WiFiinPreferences.getPreferenceString(context, LOGOUT_PARAMS_KEY);
		if (!TextUtils.isEmpty(loginPageUrl) && !TextUtils.isEmpty(logoutPara))
		{
			loginPageUrl = CommonUtils.decode(loginPageUrl, false);
			try
			{
				logoutPara = CommonUtils.decode(logoutPara, false);
			} catch (Exception e)
			{
				e.printStackTrace();
				return ret;
			}
			Gson gson = new Gson();
			Type tt = new ParamsTypeToken(TrueWifiOperate.this).getType();
			Map<String, String> params = gson.fromJson(logoutPara, tt);
			if (params != null && params.size() >= 0)
			{
				String result = http.postForm(loginPageUrl, http.toFormBody(params), 0);
				AppLog.info(TAG, "logout response:" + result);
				lastPage = result;
				if (lastPage != null)
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	// =======================get or set=============================

	public int getClientIndex()
	{
		return clientIndex;
	}

	public int getAccountIndex()
	{
		return accountIndex;
	}

	public List<ApAccount> getApAccounts()
	{
		return apAccounts;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public String getLastPage()
	{
		return lastPage;
	}

}
