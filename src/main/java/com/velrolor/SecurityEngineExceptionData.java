/*
 * Holds the error table loaded from XML and answers code-to-text lookups for
 * SecurityEngineException. init must be given the XML stream before getChineseDesc can return
 * anything but an empty string.
 */
package com.velrolor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SecurityEngineExceptionData
{
	private static SecurityEngineExceptionData mSecurityEngineExceptionData = null;
	private List<ErrorMsg> errorMsgs;

	private SecurityEngineExceptionData()
	{

	}

	/**
	 * The second null check inside the class lock keeps two threads from each creating an
	 * instance.
	 */
	public static SecurityEngineExceptionData getInstance()
	{
		if (mSecurityEngineExceptionData == null)
		{
			synchronized (SecurityEngineExceptionData.class)
			{
				if (mSecurityEngineExceptionData == null)
				{
					mSecurityEngineExceptionData = new SecurityEngineExceptionData();
				}
			}
		}

		return mSecurityEngineExceptionData;
	}

	public String getChineseDesc(int error)
	{
		String strError = "";

		if (errorMsgs != null)
		{
			for (int i = 0; i < errorMsgs.size(); i++)
			{
				// The decimal form of the code, for example "-2001", must equal the item text
				// exactly with no trimming; the first match wins.
				if (String.valueOf(error).equals(
						errorMsgs.get(i).getErrorCode()))
				{
					strError = errorMsgs.get(i).getErrorChinese();
					break;
				}
			}
		}

		return strError;
	}

	/**
	 * Parse failures are printed and not rethrown; the list then keeps its previous value, which
	 * is null on the first call.
	 */
	public void init(InputStream inputStream)
	{
		try
		{
			errorMsgs = SAXErrorService.getErrors(inputStream);
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		}
	}

}
