package com.valrotia.android.stock.connect;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.LogUtil;
import com.valrotia.android.stock.ServiceException;

public class AtpConnectUtil
{
	public static String getFavListInfo(Map<String, Object> parameters) 
	{
		try
		{
			String errorMsg = "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
			String reqParam = null;
			byte[] reqParamInBytes = null;
			
			if(BrokerConfig.tradeOptions.isEncryptionEnabled() )
				reqParamInBytes = (byte[]) parameters.get("USERPARAMINBYTE");
			else
				reqParam = (String) parameters.get("USERPARAM");
			String senderCode = (String) parameters.get("SENDER_CODE");
			
			String urlStr;
			URL url = null;
			String responseStr = "";
			String processedResponseStr = "";
			String searchStr1 = "";
			String searchStr2 = "";
			int start = -1;
			int end = -1;
			byte[] encryptedConnMsg = null;
			
			try
			{
				if(!BrokerConfig.tradeOptions.isEncryptionEnabled() )
					urlStr = "/[" + reqParam + "]Favorate?*=GetFavListInfo|+=" + senderCode + "|,=1";
				else
				{
					byte[] SHA = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
					byte[] encryptInfo = ("*=GetFavListInfo|+=" + senderCode + "|,=1").trim().getBytes("ISO-8859-1");
					encryptedConnMsg = CryptoUtils.encryptAes(encryptInfo, SHA);
					String stx = Character.toString((char)2);			//stx is (char)2
					String etx = Character.toString((char)3);			//etx is (char)3
					String l_version = "10";
					String encryptedConnMsgInB64 = ByteCodec.encode(encryptedConnMsg);		
					String ub64requestStr=URLEncoder.encode(l_version+"|"+stx+ByteCodec.encode(reqParamInBytes)+"|"+encryptedConnMsgInB64+etx+"E", "ISO-8859-1");

					url = new URL(getProtocol(), BrokerConfig.tradeOptions.getHost(), BrokerConfig.tradeOptions.getPort(), "/[0]Favorate?" + ub64requestStr);
					LogUtil.debug("[AtpConnectUtil][getFavListInfo]Url address: "+url.toString());
					
					responseStr = new String(readUrlData(url), "ISO-8859-1");
					LogUtil.debug("[AtpConnectUtil][getFavListInfo]response: "+ responseStr);
					
					// the encrypted payload sits between "10|"+stx and etx+"E"
					searchStr1 = l_version+"|"+stx;
					searchStr2 = etx+"E";
					
					try
					{
						start = responseStr.indexOf(searchStr1);
						start += searchStr1.length();
						end = responseStr.indexOf(searchStr2);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(start != -1 && end != -1)
					{
						byte[] encryptedByte_raw = ByteCodec.decode(responseStr.substring(start, end).getBytes("ISO-8859-1"));
						byte[] decryptedByte = CryptoUtils.decryptAes(encryptedByte_raw, SHA);
						processedResponseStr = new String(decryptedByte, "ISO-8859-1");
						
						if(responseStr.indexOf(searchStr1) > 0)
							responseStr = responseStr.substring(0, responseStr.indexOf(searchStr1)) + processedResponseStr;
						else
							responseStr = processedResponseStr;
					}
					
					LogUtil.debug("[AtpConnectUtil][getFavListInfo]Server decrypted response: "+ responseStr);
					
					if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr)) 
						throw new ServiceException(responseStr);
					
					if( ErrorResponseChecker.isAtpError(responseStr) )
						throw new Exception(responseStr);

					if( ErrorResponseChecker.isErrorLine(responseStr) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
					
					return responseStr;
				}
					
				url = new URL(getProtocol(),
						BrokerConfig.tradeOptions.getHost(),
						BrokerConfig.tradeOptions.getPort(),
						urlStr);
				LogUtil.debug("[AtpConnectUtil][getFavListInfo]Url address: "+url.toString());
				
				responseStr = new String(readUrlData(url), "ISO-8859-1");
				LogUtil.debug("[AtpConnectUtil][getFavListInfo]Server response: "+ responseStr);
				
				if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr))
					throw new ServiceException( responseStr );

				if( ErrorResponseChecker.isAtpError(responseStr) )
					throw new Exception( responseStr );

				if( ErrorResponseChecker.isErrorLine(responseStr) )
					throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
			catch ( ServiceException se )
			{
				se.printStackTrace();
				throw se;
			}
			catch (EOFException eof)
			{
				eof.printStackTrace();
				return null;
			}
			catch ( MalformedURLException mex )
			{
				mex.printStackTrace();
				throw (new MalformedURLException("ERROR_9996-Invalid URL Request."));
			}
			catch ( UnsupportedEncodingException ex )
			{
				ex.printStackTrace();
				return null;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				return null;
			}
			catch ( NullPointerException ne )
			{
				ne.printStackTrace();
				return null;
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				if( ErrorResponseChecker.isAtpOrQcError(ex.getMessage()) )
					throw ( ex );
				else
					throw (new Exception(errorMsg));
			}
			
			return responseStr;
		}
		catch (Throwable undeclared)
		{
			throw sneakyThrow(undeclared);
		}
	}
								
	public static String getFavListStockCode(Map<String, Object> parameters) 
	{
		try
		{
			String errorMsg = "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
			String reqParam = null;
			byte[] reqParamInBytes = null;
			if(BrokerConfig.tradeOptions.isEncryptionEnabled() )
				reqParamInBytes = (byte[]) parameters.get("USERPARAMINBYTE");
			else
				reqParam = (String) parameters.get("USERPARAM");
			String senderCode = (String) parameters.get("SENDER_CODE");
			String favorateId = (String) parameters.get("FAVORATE_ID");
			
			String urlStr;
			URL url = null;
			String responseStr = "";
			String processedResponseStr = "";
			String searchStr1 = "";
			String searchStr2 = "";
			int start = -1;
			int end = -1;
			byte[] encryptedConnMsg = null;
			
			try
			{
				if(!BrokerConfig.tradeOptions.isEncryptionEnabled() )
					urlStr = "/["+ reqParam+"]Favorate?*=GetFavListStkCodeCache|+=" + senderCode  + "|-=" + favorateId;
				else
				{
					byte[] SHA = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
					String connString = ("*=GetFavListStkCodeCache|+=" + senderCode  + "|-=" + favorateId);
					byte[] encryptInfo = (connString).trim().getBytes("ISO-8859-1");
					encryptedConnMsg = CryptoUtils.encryptAes(encryptInfo, SHA);
					
					String stx = Character.toString((char)2);			//stx is (char)2
					String etx = Character.toString((char)3);			//etx is (char)3
					String l_version = "10";
					String encryptedConnMsgInB64 = ByteCodec.encode(encryptedConnMsg);
					String ub64requestStr=URLEncoder.encode(l_version+"|"+stx+ByteCodec.encode(reqParamInBytes)+"|"
							+encryptedConnMsgInB64+etx+"E", "ISO-8859-1");

					url = new URL(getProtocol(),
							BrokerConfig.tradeOptions.getHost(),
							BrokerConfig.tradeOptions.getPort(),
							"/[0]Favorate?" + ub64requestStr);
					LogUtil.debug("[AtpConnectUtil][getFavListStockCode]Url address: "+url.toString());
					
					responseStr = new String(readUrlData(url), "ISO-8859-1");
					
					if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr))
						throw new ServiceException( responseStr );
		
					if( ErrorResponseChecker.isAtpError(responseStr) )
						throw new Exception( responseStr );
		
					if( ErrorResponseChecker.isErrorLine(responseStr) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
					
					// the encrypted payload sits between "10|"+stx and etx+"E"
					searchStr1 = l_version+"|"+stx;
					searchStr2 = etx+"E";
					
					try
					{
						start = responseStr.indexOf(searchStr1);
						start += searchStr1.length();
						end = responseStr.indexOf(searchStr2);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(start != -1 && end != -1)
					{
						byte[] encryptedByte_raw = ByteCodec.decode(responseStr.substring(start, end).getBytes("ISO-8859-1"));
						byte[] decryptedByte = CryptoUtils.decryptAes(encryptedByte_raw, SHA);
						processedResponseStr = new String(decryptedByte, "ISO-8859-1");
						
						if(responseStr.indexOf(searchStr1) > 0)
							responseStr = responseStr.substring(0, responseStr.indexOf(searchStr1)) + processedResponseStr;
						else
							responseStr = processedResponseStr;
					}
					
					LogUtil.debug("[AtpConnectUtil][getFavListStockCode]Server response: "+ responseStr);
					
					if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr))
						throw new ServiceException( responseStr );
		
					if( ErrorResponseChecker.isAtpError(responseStr) )
						throw new Exception( responseStr );
		
					if( ErrorResponseChecker.isErrorLine(responseStr) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
					
					return responseStr;
				}
					
				url = new URL(getProtocol(),
						BrokerConfig.tradeOptions.getHost(),
						BrokerConfig.tradeOptions.getPort(),
						urlStr);
				LogUtil.debug("[AtpConnectUtil][getFavListStockCode]Url address: "+url.toString());
				
				responseStr = new String(readUrlData(url), "ISO-8859-1");
				
				if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr))
					throw new ServiceException( responseStr );

				if( ErrorResponseChecker.isAtpError(responseStr) )
					throw new Exception( responseStr );

				if( ErrorResponseChecker.isErrorLine(responseStr) )
					throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
			catch (ServiceException se)
			{
				se.printStackTrace();
				throw se;
			}
			catch (EOFException eof)
			{
				eof.printStackTrace();
				return null;
			}
			catch ( MalformedURLException mex )
			{
				mex.printStackTrace();
				throw (new MalformedURLException("ERROR_9996-Invalid URL Request."));
			}
			catch ( UnsupportedEncodingException uex )
			{
				uex.printStackTrace();
				return null;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				return null;
			}
			catch ( NullPointerException ne )
			{
				ne.printStackTrace();
				return null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if( ErrorResponseChecker.isAtpOrQcError(ex.getMessage()) )
					throw ( ex );
				else
					throw (new Exception(errorMsg));
			}
			
			return responseStr;
		}
		catch (Throwable undeclared)
		{
			throw sneakyThrow(undeclared);
		}
	}
	
}
