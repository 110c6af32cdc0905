package com.velrolor;

/**
 * Static callbacks for engine events. Both bodies are empty, so these notifications have no effect
 * here.
 */
public class SecurityEngineEvent
{	
	/**
	 * NTLS中断事件
	 * @param _unitId
	 *            设备句柄
	 * @param _connectId
	 *            NTLS 连接句柄
	 */
	public static void NtlsBroken(long _unitId, long _connectId)
	{
		
	}

	/**
	 * 获取路由结果通知
	 * @param _result
	 *            获取路由结果
	 * @param _pId
	 *            设备PID号
	 */
	public static void RouteSetEx(long _result, int _pId)
	{
	
	}

}
