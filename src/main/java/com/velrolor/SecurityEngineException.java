/*
 * Carries a numeric status from the security engine, an optional extra int and a readable message.
 * The int constructors derive the message from the status through errnum2str, which checks a fixed
 * chain of codes, then a 1101 to 1199 network range, and finally the XML-loaded table in
 * SecurityEngineExceptionData. That table must be initialised before these exceptions are built if
 * its texts are to be used. The String constructor keeps the given message as it is.
 */
package com.velrolor;

public class SecurityEngineException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Fields are protected so subclasses can read and set them directly.
	 */
	protected int m_status;
	protected String  m_message;
	protected int m_errdata;

	/**
	 * Leaves status and errdata at 0 and the message null, so getMessage returns null.
	 */
	public SecurityEngineException(){
	}
	
	/**
	 * errnum2str is called from the constructor, so an override in a subclass runs before that
	 * subclass's own fields are initialised.
	 */
	public SecurityEngineException(int _status) {
		m_status  = _status;
		m_message  = errnum2str(m_status);
		m_errdata = 0;
	}
	
	/**
	 * Same mapping as the one-argument form, but also keeps an extra value that only getErrdata
	 * exposes.
	 */
	public SecurityEngineException(int _status, int _errdata){
		m_status  = _status;
		m_errdata = _errdata;
		m_message = errnum2str(m_status);
	}

	/**
	 * Uses the caller's text instead of the lookup; errdata keeps its default of 0.
	 */
	public SecurityEngineException(int _status, String _message){
		m_status   = _status;
		m_message  = _message;
	}

	/**
	 * Maps a status code to a message that starts with the code itself, for example -2009 yields
	 * the text beginning with -2009. Branches are tested from the top and the first equal code
	 * wins.
	 */
	protected String errnum2str(int _status) {
		String strError;
		if(_status == -3001) {
			strError = "-3001 VPNService初始化失败";
		}
		else if(_status == -3002) {
			strError = "-3002 隧道建立存在异常";
		}   
		else if(_status == -3003) {
			strError = "-3003 IP地址解析错误";
		}        
		else if(_status == -3004) {
			strError = "-3004 VPN路由配置失败";
		}       
		else if(_status == -3005) {
			strError = "-3005 设备异常,请重启";
		}       
		else if(_status == -3006) {
			strError = "-3006 设备关闭错误";
		}       
		else if(_status == -3007) {
			strError = "-3007 请先调用GlobalSecurityEngine类中的initSecurityEngine接口";
		}  
		else if(_status == -2001) {
			strError = "-2001 找不到指定的设备";
		}                                                                  
		else if(_status == -2002) {
			strError = "-2002 找不到指定的标识";
		}                                                                   
		else if(_status == -2003) {
			strError = "-2003 找不到指定的引擎";
		}                                                                   
		else if(_status == -2004) {
			strError = "-2004 必须先登录";
		}                                                                   
		else if(_status == -2005) {
			strError = "-2005 必须使用设备中的用户先进行登录";
		}                                                                   
		else if(_status == -2006) {
			strError = "-2006 设备已经打开，不允许进行此项操作";
		}                                                                   
		else if(_status == -2007) {
			strError = "-2007 不能够对登录的设备进行此项操作";
		}                                                                   
		else if(_status == -2008) {
			strError = "-2008 错误的编码";
		}                                                                   
		else if(_status == -2009) {
			strError = "-2009 传入的参数为空";
		}                                                                   
		else if(_status == -2010) {
			strError = "-2010 缓冲区不能为空";
		}                                                                   
		else if(_status == -2011) {
			strError = "-2011 输入的密码长度不正确";
		}                                                                   
		else if(_status == -2012) {
			strError = "-2012 当前平台不支持此操作";
		}                                                                   
		else if(_status == -2014) {
			strError = "-2014 当前模式下不支持此操作";
		}
		else if(_status == -2015) {
			strError = "-2015 使用之前必须使用 InitSecurityEngine 进行初始化, " +
					"仅在SYMBIAN中";
		}
		else if(_status == -2016) {
			strError = "-2016 产品试用时间已过";
		}
		else if(_status == -2017) {
			strError = "-2017 本地时间与服务器时间相差超过一天，请更改本地时间";
		}
		else if(_status == -2018) {
			strError = "-2018 不支持指定的用途";
		}
		else if(_status == -2019) {
			strError = "-2019 未设置应用的ID，对于公网的私钥，您必须设置此值。";
		}
		else if(_status == -2020) {
			strError = "-2020 应用程序的类型设置错误";
		}
		else if(_status == -2021) {
			strError = "-2021 没有相应的数据";
		}

        else if(_status == -1234) {
			strError = "-1234 参数错误";
		}
        else if(_status == -24) {
			strError = "-24 设备操作失败";
		}      
        else if(_status == -93 || _status == -49) {
			strError = _status + " 密码错误";
		}
		
		
		else if(_status == 10) {
			strError = "10 安全应用的Id非法";
		}
		else if(_status == 11) {
			strError = "11 安全应用的密码错误";
		}
		else if(_status == 12) {
			strError = "12 enterpriseId或enterprisePassword错误";
		}
		else if(_status == 13) {
			strError = "13 transactionId错误";
		}
		
		
		else if(_status == 20) {
			strError = "20 用户不存在";
		}
		else if(_status == 21) {
			strError = "21 用户已存在";
		}
		else if(_status == 22) {
			strError = "22 用户密码错误";
		}
		else if(_status == 23) {
			strError = "23 密钥有效期错误";
		}
		else if(_status == 24) {
			strError = "24 密钥用途非法";
		}
		else if(_status == 25) {
			strError = "25 密钥生成错误";
		}
		else if(_status == 26) {
			strError = "26 用户已被禁用";
		}
		else if(_status == 27) {
			strError = "27 设置用户状态失败";
		}
		else if(_status == 28) {
			strError = "28 获取系统参数失败";
		}
		else if(_status == 29) {
			strError = "29 密钥可生产次数非法";
		}
		else if(_status == 33) {
			strError = "33 用户未经验证";
		}
		else if(_status == 34) {
			strError = "34 用户私钥已过期";
		}
		else if(_status == 35) {
			strError = "35 服务器端未设置随机数或SESSION已经过期";
		}
		else if(_status == 36) {
			strError = "36 服务器端取得签名属性失败";
		}
		else if(_status == 37) {
			strError = "37 服务器端检查签名数据失败";
		}
		else if(_status == 38) {
			strError = "38 服务器验证签名数据失败";
		}
		else if(_status == 39) {
			strError = "39 操作员不存在";
		}
		else if(_status == 40) {
			strError = "40 操作员状态不合法";
		}
		else if(_status == 41) {
			strError = "41 此平台已经取消此WEBSERVICE";
		}
		else if(_status == 60) {
			strError = "60 非法手机号码标识";
		}
		else if(_status == 61) {
			strError = "61 未获取手机验证码";
		}
		else if(_status == 62) {
			strError = "62 手机验证码错误";
		}
		else if(_status == 63) {
			strError = "63 私钥可下载次数为零";
		}
		else if(_status == 64) {
			strError = "64 非法的私钥标识";
		}
		else if(_status == 65) {
			strError = "65 手机标识已验证成功,请收取验证码,并下载私钥";
		}
		else if(_status == 66) {
			strError = "66 私钥已挂失";
		}
		else if(_status == 67) {
			strError = "67 非法私钥下载介质";
		}
		else if(_status == 68) {
			strError = "68 设备序列号不合法或为空";
		}
		else if(_status == 86) {
			strError = "86 密码超过指定的错误次数，将被锁定十分钟";
		}
		else if(_status == 107) {
			strError = "107 连接被拒绝";
		}
		else if(_status == -501) {
			strError = "-501 密钥设备已满";
		}
		else if(_status == 1004) {
			strError = "1004 SOAP接口协议出错";
		}
		else if(_status == -36) {
			strError = "-36 恢复数据错误，找不到指定的文件。";
		}
        else if(_status == -100) {
			strError = "-100 Could not load system library";
		}                                                                               
        else if(_status == -101) {
			strError = "-101 调用远程服务失败";
		}                                                                   
        else if(_status == -102) {
			strError = "-102 无效的远程调用返回值";
		}                                                                   
        else if(_status == -103) {
			strError = "-103 安全服务不可用";
		}
        else if(_status == 10049) {
			strError = "10049 请求的地址无效";
		}                                                                   
        else if(_status == 10035) {
			strError = "10035 无法立即完成一个非阻挡性套接字操作";
		}           
        else if(_status == 11165) {
			strError = "11165 套接字操作尝试一个无法连接的主机";
		}            
        else if(_status == 1007) {
			strError = "1007 InternetConnect错误,请查看手机网络设置";
		} 
        else if(_status == -55) {
			strError = "-55 私钥不正确，请重新选择私钥进行登录";
		} 
        else if(_status == 1215) {
			strError = "1215 网络不通，请检查网络连接";
		} 
        else if(_status == 1201) {
			strError = "1201 网络不通，请检查网络连接";
		} 
        else if(_status == -512) {
			strError = "-512 请检查SD卡是否被占用";
		} 
        else if(_status == 1008) {
			strError = "1008 连接超时，请检查网络。";
		} 
        else if(_status == 11135) {
			strError = "11135 无法立即完成一个非阻挡性套接字操作！";
		}
        else if(_status == -2000) {
			strError = "-2000 网络连接失败！";
		}                               
        else if(_status == -2018) {
			strError = "-2018 不支持指定产品!";
		}                                                
        else if(_status == 1214) {
			strError = "1214 网络不通，请检查网络连接";
		}     
        else if(_status == 1204) {
			strError = "1204 网络不通，请检查网络连接";
		}     
        else if(_status == 1001) {
			strError = "1001 网络不通，请检查网络连接";
		}     
        else if(_status == -2013) {
			strError = "-2013 请初始化设备";
		}
        else if(_status == -2014) {
			strError = "-2014 私钥获取失败";
		}
        else if(_status == -6) {
			strError = "-6 快过期";
		}
		else if(_status == -2017) {
			strError = "-2017 本地时间与服务器时间相差超过一天";
		}
		else if(_status == -7) {
			strError = "-7 已经过期";
		}
		else if ((_status > 1100) &&(_status < 1200)) {
			strError = "网络不给力，详细原因：" + _status;
		}                                          
		else
			{
				// Any code not matched above is looked up in the shared table, which returns an
				// empty string when it was never loaded or has no entry for the code.
				strError = SecurityEngineExceptionData.getInstance().getChineseDesc(_status);
				// An empty result becomes a generic error text followed by the code, for example
				// 999 with no table entry ends in ": 999".
				if(strError.length() <= 0)
				{
					strError = "发生错误 : " + _status;
				}
			}
			
		
		return strError;	
	}

	/**
	 * Extra integer from the two-int constructor; 0 after every other constructor.
	 */
	public int getErrdata(){
		return m_errdata;
	}
	
	/**
	 * Overrides Throwable.getMessage with the mapped or supplied text; these constructors never
	 * pass a detail message to the superclass, so this field is the only source.
	 */
	public String getMessage(){
		return m_message;
	}
	
	public int getStatus(){
		return m_status;
	}
	

}
