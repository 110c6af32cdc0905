/*
 * Wraps a single SecurityEngine instance for an Android app. initSecurityEngine loads error
 * messages from assets, derives the app data directory, initializes the engine and can also start
 * its proxy. freeSecurityEngine releases the engine again. The other methods forward to the engine
 * held in mSecurityEngine and turn each SecurityEngineException into a SecEngineException with the
 * same status, logged under TAG before it is rethrown. The login methods chain several engine
 * calls, falling back to a local login plus a verify-code request or a key download. Apart from
 * the few null-checked methods, everything dereferences mSecurityEngine directly, so
 * initSecurityEngine must have succeeded first.
 */
package com.velrolor;

import android.content.Context;
import android.util.Log;

import com.velrolor.api.SecEngineException;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance keeps its own engine reference, but initialization is serialized on the class
 * object.
 */
public class SecurityEngineParent {
	
	/**
	 * Tag for every log line below; it is public, static and not final, so any caller can reassign
	 * it.
	 */
	public static String TAG = "SecurityEngine_Method";
	public SecurityEngine mSecurityEngine;
	public final int ERROR_REMOTE_EXCEPTION = -101;//错误：远程服务异常
	/**
	 * Returned by setIBCServer and by the login methods; those login methods return 2 instead when
	 * a verify code was requested rather than a login or key download completing.
	 */
	public final int RET_SUCCESS = 1;

	/**
	 * Accepts exactly eleven digits starting with 1, so "13800000000" matches but "+8613800000000"
	 * or a ten-digit string does not; the pattern is compiled on every call and null input throws
	 * from matcher.
	 */
	public static boolean isMobileNO(String mobiles){  
        Pattern p = Pattern.compile("^1\\d{10}$");  
        Matcher m = p.matcher(mobiles);  
        System.out.println(m.matches());  
        return m.matches();  
    } 
	// HTTP 代理端口号
	/** @deprecated */
	@Deprecated
	private int		m_HttpProxyPort = 0;
	// SOCKS 代理端口号
	/** @deprecated */
	@Deprecated
	private int		m_SocksProxyPort = 0;
	/**
	 * Same as the two-argument form with the proxy started.
	 */
	public void initSecurityEngine(Context context)
	{
		initSecurityEngine(context,true);
	}
	public void initSecurityEngine(Context context,boolean bNeedProxy) 
	{
		// Check, lock, then check again, so that within one instance Init runs only on the first
		// call, or the first one after freeSecurityEngine. The lock is the class object, so it is
		// shared by all instances.
		if (mSecurityEngine == null) 
		{
			synchronized (SecurityEngineParent.class) 
			{
				if (mSecurityEngine == null) 
				{
					
					try {
						// The error-message table comes from the asset ErrorMsg.xml; an
						// IOException is only printed, so engine initialization still goes ahead
						// without it.
						InputStream  input  = context.getAssets().open("ErrorMsg.xml");
						SecurityEngineExceptionData.getInstance().init(input);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Drops the last path segment of the files directory, e.g.
					// "/data/data/app/files" becomes "/data/data/app", and hands that to the
					// engine.
					String sPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
					if ( null != sPath )
					{
						sPath = sPath.substring(0,sPath.lastIndexOf("/"));
					}
					
					
					try {
						// mSecurityEngine is assigned only after Init succeeds, so a failed Init
						// leaves it null and the next call retries the whole block.
						SecurityEngine.Init(sPath);
						mSecurityEngine = SecurityEngine.getInstance();
						if(bNeedProxy){
							mSecurityEngine.ProxyInit();
							// The handle read from attribute 16 is kept on the engine because
							// addNTLSProxyModule reads it back later; attributes 17 and 18 fill
							// the port fields.
							mSecurityEngine.m_proxyHandle = mSecurityEngine.GetEngineIntegerAttribute(16);
							m_HttpProxyPort = mSecurityEngine.GetEngineIntegerAttribute(17);
							m_SocksProxyPort = mSecurityEngine.GetEngineIntegerAttribute(18);
						}					
						Log.i(TAG, "initSecurityEngine...");
					} catch (SecurityEngineException ex) {
						// The status code is the only thing carried over; callers see
						// SecEngineException, never SecurityEngineException, and every wrapper
						// below follows this pattern.
						int nErrCode = ex.getStatus();
						SecEngineException nre = new SecEngineException(nErrCode);
						Log.e(TAG,"initSecurityEngine",nre);
						throw nre;
					}
				}
			}
		}
	}

	public void freeSecurityEngine() 
	{
		if (mSecurityEngine != null)
		{
			try {
				// The field is cleared only after exitInstance returns, so if it throws, the
				// reference stays set and freeSecurityEngine can be called again.
				mSecurityEngine.exitInstance();
				mSecurityEngine = null;
				Log.i(TAG, "freeSecurityEngine...");
			} catch (SecurityEngineException ex) {
				int nErrCode = ex.getStatus();
				SecEngineException nse = new SecEngineException(nErrCode);
				Log.e(TAG,"freeSecurityEngine",nse);
				throw nse;
				
			
			}
		}
	}
	
	public void registerMailId(String strMailId, String strPIN) 
	{
		try {
			mSecurityEngine.RegisterMailId(strMailId, strPIN);
			Log.i(TAG, "registerMailId...");
		} catch (SecurityEngineException ex) {
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"registerMailId",nse);
			throw nse;
		}
	}

	/**
	 * String attribute 7 is passed to ModifyServerPassword as the server argument. The server-side
	 * password changes first and the local one second, so a local failure can be undone with the
	 * arguments swapped. If that rollback call throws too, the outer catch reports the rollback's
	 * status instead of the local failure's.
	 */
	public void changePassword( String pwd, String newPwd) 
	{
		String server = null;
		try {
			server = mSecurityEngine.GetEngineStringAttribute(7);
			mSecurityEngine.ModifyServerPassword(server, pwd, newPwd);
			try {
				mSecurityEngine.ChangePassword(pwd, newPwd);
			} catch (SecurityEngineException ex) {
				// roll back the server-side password change
				mSecurityEngine.ModifyServerPassword(server, newPwd, pwd);
				int nErrCode = ex.getStatus();
				SecEngineException nse = new SecEngineException(nErrCode);
				Log.e(TAG,"changePassword",nse);
				throw nse;
			}
			Log.i(TAG,"changePassword done");
		} catch (SecurityEngineException ex) {
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"changePassword",nse);
			throw nse;
		}
	}

	public String getPrivateInfo(String key) 
	{
		String retStr = null;
		try {
			retStr = mSecurityEngine.GetPrivateInfo(key);
			Log.i(TAG, "getPrivateInfo done");
		} catch (SecurityEngineException ex) {
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"getPrivateInfo",nse);
			throw nse;
		}
		return retStr;
	}

	/**
	 * Results come back through the caller-supplied out and eabytes arrays; the offsets index into
	 * the caller's buffers.
	 */
	public void CryptPBEncrypt(byte[] pbPlainData, int iPlainDataOffset, byte[] pbPassword, int iPasswordOffset, int iPasswordLen,
			int iAlgID, byte[] pbSalt, int iSaltOffset, byte[] out, int[] eabytes, byte[] pbInitVector, int iInitVectorOffset) 
	{
		try {
			mSecurityEngine.CryptPBEncrypt(pbPlainData, iPlainDataOffset, pbPassword, iPasswordOffset, iPasswordLen, iAlgID, pbSalt, iSaltOffset, out,
					eabytes, pbInitVector, iInitVectorOffset);
			Log.i(TAG, "CryptPBEncrypt...");
		} catch (SecurityEngineException ex) 
		{
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"CryptPBEncrypt",nse);
			throw nse;
		}
	}

	public void CryptPBDecrypt( byte[] pbPlainData, int iPlainDataOffset, byte[] pbPassword, int iPasswordOffset, int iPasswordLen, int iAlgID,
			byte[] pbSalt, int iSaltOffset, byte[] out, int[] eabytes, byte[] pbInitVector, int iInitVectorOffset) 
	{
		try {
			mSecurityEngine.CryptPBDecrypt(pbPlainData, iPlainDataOffset, pbPassword, iPasswordOffset, iPasswordLen, iAlgID, pbSalt, iSaltOffset, out, eabytes, pbInitVector, iInitVectorOffset);
			Log.i(TAG, "CryptPBDecrypt...");
		} catch (SecurityEngineException ex) {
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"CryptPBDecrypt",nse);
			throw nse;
		}
	}

	public void getVerifyCode(String szPhoneNumber, String szNISCSecurity) 
	{
		try {
			mSecurityEngine.GetVerifyCode(szPhoneNumber, szNISCSecurity);
			Log.i(TAG,"getVerifyCode...");
		} catch (SecurityEngineException ex) {
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"getVerifyCode",nse);
			throw nse;
		}
	}

	/**
	 * Returns null instead of throwing when the engine was never initialized or has been freed,
	 * which enumUsers relies on.
	 */
	public String getDevicePrivateInfo()
	{
		String retStr = null;
		
		try
		{
			if (mSecurityEngine != null)
			{
				retStr = mSecurityEngine.GetDevicePrivateInfo();
				Log.i(TAG,"getDevicePrivateInfo done");
			}
		}
		catch (SecurityEngineException ex) 
		{
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"getDevicePrivateInfo",nse);
			throw nse;
		}
		
		return retStr;
	}

	/**
	 * Parses the device info as semicolon-separated fields: field 0 must be at least 1 or status
	 * -2013 is thrown, and field 2 gives the user count. For example "1;x;2;Alice;Bob" yields
	 * {"alice","bob"}, while a count of 0 yields the single entry "". A null info string returns
	 * null. Too few fields, or non-numeric counts, throw unchecked exceptions that are not
	 * converted.
	 */
	public String[] enumUsers()
	{
		String strUserList = null;
		String cuserId[] = null;
		strUserList = getDevicePrivateInfo();
		if ( null == strUserList )
		{
			return cuserId;
		}
		String[] values = strUserList.split(";");
		int nUserNum = Integer.parseInt(values[0]);
		if( nUserNum < 1)
		{
			Log.i(TAG,"enumUsers["+"请初始化设备"+"]");
			throw new SecEngineException(-2013);
		}
		// user ids start at field 3, field 2 holds their count
		int nOffset = 3;
		int nCnt = Integer.parseInt(values[2]);
		if( nCnt < 1 )
		{
			cuserId = new String[1];
			cuserId[0] = "";
		}
		else
		{
			cuserId = new String[nCnt];
			for(int i = 0;i < nCnt;i++)
			{
				cuserId[i] = values[i+nOffset].toString().toLowerCase();
			}
		}
		Log.i(TAG,"enumUsers["+cuserId+"]");
		return cuserId;
	}
	
	//单用户登录
	public int loginLocalDevice(String user, String pwd)
	{
		try {
			int nRet = RET_SUCCESS;
			boolean bFoundUser = false;
			String[] user_s = enumUsers();
			if ( null != user_s )
			{
				for ( int idx = 0; idx<user_s.length;idx++)
				{
					if ( user_s[idx].equals(user.toLowerCase()))
					{
						bFoundUser = true;
						break;
					}
				}
			}
			if ( bFoundUser )
			{
				try {
					
					mSecurityEngine.LoginLocalDeviceMulti(1,user,pwd);
					int[] nPeriod = {0};
					try
					{
						mSecurityEngine.CheckPrivatePeriod("", nPeriod);
					}
					catch(Exception e){ 
						e.printStackTrace();
					}
				} 
				catch (SecurityEngineException ex) 
				{
					// Any other login status is converted and rethrown without falling back.
					if ( -2002 != ex.getStatus() && -93 != ex.getStatus() &&
							-49 != ex.getStatus() )
					{
						int nErrCode = ex.getStatus();
						SecEngineException nse = new SecEngineException(nErrCode);
						Log.e(TAG,"loginDevice",nse);
						throw nse;
					}

					try {
						// A failure of this reset login is only printed so the fallback always
						// continues.
						mSecurityEngine.LoginLocalDevice(1,"","");
					}
					catch(Exception e){ 
						e.printStackTrace();
					}
					int nStatus = ex.getStatus();
					if ( isMobileNO(user) ){
						// Errors from GetVerifyCode or DownloadMailKey reach the outer catch and
						// are converted there.
						mSecurityEngine.GetVerifyCode(user, pwd);
						return 2;
					}else {
						mSecurityEngine.DownloadMailKey(user, pwd);
						return RET_SUCCESS;
					}
				}
			}
			else
			{
				try {
					mSecurityEngine.LoginLocalDevice(1,"","");
				}
				catch(Exception e){ 
					e.printStackTrace();
				}
				if ( isMobileNO(user) ){
					mSecurityEngine.GetVerifyCode(user, pwd);
					return 2;
				}else {
					mSecurityEngine.DownloadMailKey(user, pwd);
				}
			}
			Log.i(TAG, "loginDevice...");
			return nRet;
		}
		catch (SecurityEngineException ex)
		{
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"loginDevice",nse);
			throw nse;
		}
	}
	//多用户登录
	public int loginLocalDeviceMultiEx(String user, String pwd, String authCode, int nBizType)
	{
		try {
			try {
				mSecurityEngine.LoginLocalDeviceMultiEx(1,user,pwd,authCode,nBizType);
				int[] nPeriod = {0};
				try
				{
					mSecurityEngine.CheckPrivatePeriod("", nPeriod);
				}
				catch(Exception e){ 
					e.printStackTrace();
				}
				Log.i(TAG, "loginDevice...");
			} 
			catch (SecurityEngineException ex) 
			{
				if ( -2002 != ex.getStatus() && -93 != ex.getStatus() &&
						-45 != ex.getStatus() )
				{
					int nErrCode = ex.getStatus();
					SecEngineException nse = new SecEngineException(nErrCode);
					Log.e(TAG,"loginDevice",nse);
					throw nse;
				}

				try {
					mSecurityEngine.LoginLocalDevice(1,"","");
				}
				catch(Exception e){ 
					e.printStackTrace();
				}
				int nStatus = ex.getStatus();
				if ( isMobileNO(user) ){
					mSecurityEngine.GetVerifyCode(user, pwd);
					return 2;
				}else {
					mSecurityEngine.DownloadMailKeyEx(user, pwd,authCode,nBizType);
				}
			}
		}
		catch (SecurityEngineException ex)
		{
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"loginDevice",nse);
			throw nse;
		}
		return RET_SUCCESS;
	}
	//单用户登出
	public void logoutDevice() 
	{
		// Does nothing when the engine is not initialized.
		if ( null != mSecurityEngine )
		{
			try {
				mSecurityEngine.Logout();
				Log.i(TAG, "logoutDevice...");
			} catch (SecurityEngineException e) 
			{
				int nErrCode = e.getStatus();
				SecEngineException nse = new SecEngineException(nErrCode);
				Log.e(TAG,"logoutDevice",nse);
				throw nse;
			}
		}
	}

	public void activeMobileIdAndDownloadKey(String phoneNum, String authCode, String token) 
	{
		//单用户登出
		try {
				// A logout failure is only printed, so activation proceeds even when no user was
				// logged in.
				mSecurityEngine.Logout();
		} catch (SecurityEngineException e) 
		{
			e.printStackTrace();
		}
		//单用户登录
		try {
			// Local login with mode 0 and empty credentials precedes the activation call.
			mSecurityEngine.LoginLocalDevice(0,"","");
			mSecurityEngine.ActiveMobileIdAndDownloadKey(phoneNum,authCode,token);
			Log.i(TAG, "activeMobileIdAndDownloadKey...");
		} 
		catch (SecurityEngineException e) 
		{
			int nErrCode = e.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"activeMobileIdAndDownloadKey",nse);
			throw nse;
		}
	}
	public void downloadMailKey(String mailId, String password) 
	{
		try {
			// Same logout-then-login sequence as activeMobileIdAndDownloadKey, ending in a mail
			// key download.
			mSecurityEngine.Logout();
	} catch (SecurityEngineException e) 
	{
		e.printStackTrace();
	}
	
	//单用户登录
	try {
		mSecurityEngine.LoginLocalDevice(0,"","");
		mSecurityEngine.DownloadMailKey(mailId,password);
		Log.i(TAG, "downloadMailKey...");
	} 
	catch (SecurityEngineException e) 
	{
		int nErrCode = e.getStatus();
		SecEngineException nse = new SecEngineException(nErrCode);
		Log.e(TAG,"downloadMailKey",nse);
		throw nse;
	}
	}

	public void resetDevicePin(int nType,String oldPwd, String newPwd) 
	{
		try {
			mSecurityEngine.ResetDevicePin(nType,oldPwd, newPwd);
			Log.i(TAG, "resetDevicePin done");
		} catch (SecurityEngineException ex) 
		{
			int nErrCode = ex.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"resetDevicePin",nse);
			throw nse;
		}
	}

	public int getM_HttpProxyPort() 
	{
		int nPort;
		try {
			// Reads the attribute live instead of returning the field set during init; -1 signals
			// that the read failed.
			nPort = mSecurityEngine.GetEngineIntegerAttribute(17);
		} catch (SecurityEngineException e) {
			e.printStackTrace();
			nPort = -1;
		}
		return nPort;
	}

	public int getM_SocksProxyPort() 
	{
		int nPort;
		try {
			nPort = mSecurityEngine.GetEngineIntegerAttribute(18);
		} catch (SecurityEngineException e) {
			e.printStackTrace();
			nPort = -1;
		}
		return nPort;
	}

	public void addNTLSProxyModule(int nPort)
	{
		// Uses the handle stored by initSecurityEngine when bNeedProxy was true; nothing here
		// catches or converts engine errors.
		int m_handle = mSecurityEngine.m_proxyHandle;
		mSecurityEngine.AddNTLSProxyModuleEx2(m_handle, 0, 5, "", 0, 0, 0,nPort,"");
	}
	public int setIBCServer(String szIBCServer)
	{
		try 
		{
			mSecurityEngine.SetIBCServer(szIBCServer);
			Log.i(TAG, "setIBCServer...");
		} 
		catch (SecurityEngineException nre)
		{
			// The original exception is logged at info level and the converted one at error level.
			Log.i(TAG, "setIBCServer",nre);
			int nErrCode = nre.getStatus();
			SecEngineException nse = new SecEngineException(nErrCode);
			Log.e(TAG,"setIBCServer",nse);
			throw nse;
		}
		return RET_SUCCESS;
	}
	
	public String GetGlobalRouteAttribute(int nRouteID)
	{
		// Reads attribute 36 for the given route id; no exception conversion is done here.
		return mSecurityEngine.GetStringGlobalStringAttributeNew(36,nRouteID);
	}
	public String GetGlobalAddressAttribute(int nAddrID)
	{
		// Same call with attribute 37 for an address id.
		return mSecurityEngine.GetStringGlobalStringAttributeNew(37,nAddrID);
	}
	public int DeletePrivate(String szKey)
	{
		// The engine's return code is passed through unchanged rather than turned into an
		// exception.
		int nRet = mSecurityEngine.DeletePrivate(szKey);
		Log.i(TAG, "DeletePrivate...");
		return nRet;
	}
}
