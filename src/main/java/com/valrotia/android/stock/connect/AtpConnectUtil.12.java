package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.LogUtil;
import com.valrotia.android.stock.ServiceException;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class AtpConnectUtil 
{
    private static final int delta = 0xF8;

	public static boolean deleteFavListStock( Map<String, Object> mapData )
	{
		try
		{
			String userParam = null;
			byte[] userParamInByte;

			if ( BrokerConfig.AppPreferences.isEncryptionEnabled() )
				userParamInByte = ( byte[] ) mapData.get( "USERPARAMINBYTE" );
			else
			{
				userParam = ( String ) mapData.get( "USERPARAM" );
				userParamInByte = null;
			}
			final String senderCode = ( String ) mapData.get( "SENDER_CODE" );
			final String favoriteId = ( String ) mapData.get( "FAVORATE_ID" );
			final String symbolCode = ( String ) mapData.get( "SYMBOL_CODE" );
			String exchangeCode = ( String ) mapData.get( "EXCHANGE_CODE" );

			if ( exchangeCode.contains( "D" ) )
				exchangeCode = exchangeCode.substring( 0, 2 );

			try
			{
				if ( !BrokerConfig.AppPreferences.isEncryptionEnabled() )
				{
					final String deleteUrlPath = "/[" + userParam + "]Favorate?*=DelFavListStk|+=" + senderCode
							+ "|-=" + favoriteId + "|1=" + symbolCode + "|2=" + exchangeCode;

					final URL url = new URL( getProtocol(),
											 BrokerConfig.AppPreferences.getConnectHost(),
											 BrokerConfig.AppPreferences.getConnectPort(),
											 deleteUrlPath );

					LogUtil.logDebug( "[AtpConnectUtil][deleteFavListStock]Url address: " + url.toString() );

					final byte[] data = readUrlData( url );
					final String serverResponse = new String( data, "ISO-8859-1" );

					LogUtil.logDebug( "[AtpConnectUtil][deleteFavListStock]Server response: " + serverResponse );

					if ( ErrorResponseChecker.isError401Atp( serverResponse ) || ErrorResponseChecker.isError500Atp1116( serverResponse ) )
						throw new ServiceException( serverResponse );

					if ( ErrorResponseChecker.isAtpError( serverResponse ) )
						throw new Exception( serverResponse );

					if ( ErrorResponseChecker.isErrorLine( serverResponse ) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );

					return true;
				}

				final byte[] hashedBrokerCode = CryptoUtils.sha256( BrokerConfig.getBrokerCode() );
				final byte[] encryptedInputParam = CryptoUtils.encryptAes( ( "*=DelFavListStk|+=" + senderCode + "|-=" + favoriteId
						+ "|1=" + symbolCode + "|2=" + exchangeCode ).trim().getBytes( "ISO-8859-1" ), hashedBrokerCode );

				final String stx = Character.toString( '\u0002' );
				final String etx = Character.toString( '\u0003' );

				// Encrypted request: user param and input param are wrapped between STX and ETX
				final String deleteUrlKey = URLEncoder.encode( "10|" + stx + ByteCodec.encode( userParamInByte ) + "|"
						+ ByteCodec.encode( encryptedInputParam ) + etx + "E", "ISO-8859-1" );

				final URL url = new URL( getProtocol(),
										 BrokerConfig.AppPreferences.getConnectHost(),
										 BrokerConfig.AppPreferences.getConnectPort(),
										 "/[0]Favorate?" + deleteUrlKey );

				LogUtil.logDebug( "[AtpConnectUtil][deleteFavListStock]Url address: " + url.toString() );

				final byte[] data = readUrlData( url );
				String serverResponse = new String( data, "ISO-8859-1" );

				LogUtil.logDebug( "[AtpConnectUtil][deleteFavListStock]response: " + serverResponse );

				final String dataIdentifier = "10|" + stx;
				final String endMarker = etx + "E";

				int startIndex = 0;
				int endIndex;
				try
				{
					startIndex = serverResponse.indexOf( dataIdentifier ) + dataIdentifier.length();
					endIndex = serverResponse.indexOf( endMarker );
				}
				catch( Exception e )
				{
					e.printStackTrace();
					endIndex = -1;
				}

				if ( startIndex != -1 && endIndex != -1 )
				{
					final byte[] responseDecrypted = CryptoUtils.decryptAes( ByteCodec.decode( serverResponse
							.substring( startIndex, endIndex ).getBytes( "ISO-8859-1" ) ), hashedBrokerCode );

					final String responseDecryptedStr = new String( responseDecrypted, "ISO-8859-1" );

					if ( serverResponse.indexOf( dataIdentifier ) > 0 )
						serverResponse = serverResponse.substring( 0, serverResponse.indexOf( dataIdentifier ) ) + responseDecryptedStr;
					else
						serverResponse = responseDecryptedStr;
				}

				LogUtil.logDebug( "[AtpConnectUtil][deleteFavListStock]decrypted response: " + serverResponse );

				if ( serverResponse != null )
				{
					if ( ErrorResponseChecker.isError401Atp( serverResponse ) || ErrorResponseChecker.isError500Atp1116( serverResponse ) )
						throw new ServiceException( serverResponse );

					if ( ErrorResponseChecker.isAtpError( serverResponse ) )
						throw new Exception( serverResponse );

					if ( ErrorResponseChecker.isErrorLine( serverResponse ) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
				}

				return true;
			}
			catch( ServiceException e )
			{
				e.printStackTrace();
				throw e;
			}
			catch( EOFException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
				throw new MalformedURLException( "ERROR_9996-Invalid URL Request." );
			}
			catch( UnsupportedEncodingException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( IOException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( NullPointerException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( final Exception e )
			{
				e.printStackTrace();

				if ( ErrorResponseChecker.isErrorAtpOrQc( e.getMessage() ) )
					throw e;

				throw new Exception( "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
		}
		catch( Throwable e )
		{
			// the method declares no checked exceptions, so they are rethrown unchecked
			throw rethrowUnchecked( e );
		}
	}
	
	public static String mixNibbles(final String aStringValue)
	{
		int len = aStringValue.length();
		String result = "";

		if (len > 0) 
		{
			int halflen = (len / 2) + (len % 2);
			for ( int i = 0; i < halflen; i++ )
			{
				final char baseChar = aStringValue.charAt(i);

				final char selectedChar;
				if ( ( halflen + i ) > ( len - 1 ) )
					selectedChar = '\0';
				else
					selectedChar = aStringValue.charAt( halflen + i );

				// high nibble of the first half joined with low nibble of the second half, and the reverse
				final int character1 = baseChar & 0xF0 | selectedChar & 0x0F;
				final int character2 = baseChar & 0x0F | selectedChar & 0xF0;

				result += (char) ( character1 ^ delta );
				result += (char) ( character2 ^ delta );
			}
		}
		return result;
	}

	public static String getAccountInfo( Map<String, Object> aMap ) throws Exception
	{
		final String adminKey  = (String) aMap.get( "ADMIN_KEY" );
		final String userName = (String) aMap.get( "USERNAME" );
		
		try
		{
			try
			{
				if ( !BrokerConfig.AppPreferences.isEncryptionEnabled() )
				{
					final URL urlString = new URL( getProtocol(),
							 BrokerConfig.AppPreferences.getConnectHost(),
							 BrokerConfig.AppPreferences.getConnectPort(),
							 "/[" + adminKey + "]GetAccountInfo?.=" + userName );
					
					LogUtil.logDebug("[AtpConnectUtil][getAccountInfo]Url address: " + urlString.toString());
					
					final byte[] urlData = readUrlData( urlString );
					final String serverResponse = new String( urlData, "ISO-8859-1" );
					
					LogUtil.logDebug( "[AtpConnectUtil][getAccountInfo]Server response: " + serverResponse );
					
					if ( ErrorResponseChecker.isError401Atp( serverResponse ) || ErrorResponseChecker.isError500Atp1116( serverResponse ) )
						throw new ServiceException( serverResponse );
					
					if ( ErrorResponseChecker.isAtpError( serverResponse ) )
						throw new Exception( serverResponse );
					
					if ( ErrorResponseChecker.isErrorLine( serverResponse ) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
					
					return serverResponse;
				}
				return getHintInfo( aMap );
			}
			catch( ServiceException e )
			{
				e.printStackTrace();
				throw e;
			}
			catch( EOFException e )
			{
				e.printStackTrace();
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
				throw new MalformedURLException( "ERROR_9996-Invalid URL Request." );
			}
			catch( UnsupportedEncodingException e )
			{
				e.printStackTrace();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			catch( NullPointerException e )
			{
				e.printStackTrace();
			}
			catch( final Exception e )
			{
				e.printStackTrace();
				
				if ( ErrorResponseChecker.isErrorAtpOrQc( e.getMessage() ) )
					throw e;
				
				throw new Exception( "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
			return null;
		}
		catch( Throwable e )
		{
			throw e;
		}
	}
	
	public static String getProtocol()
	{
		return ( BrokerConfig.AppPreferences.isSslEnabled() && BrokerConfig.isAlertEnabled ) ? "https" : "http";
	}
	
	public static String getClientBalance( Map<String, Object> map ) throws Exception
	{
		byte[] userParamInByte = null;
		String userParam = null;
		
		if ( BrokerConfig.AppPreferences.isEncryptionEnabled() )
			userParamInByte = ( byte[] ) map.get( "USERPARAMINBYTE" );
		else
			userParam = ( String ) map.get( "USERPARAM" );
		
		final String senderCode = ( String ) map.get( "SENDER_CODE" );
		final String branchCode = ( String ) map.get( "BRANCH_CODE" );
		final String accountNo = ( String ) map.get( "ACCOUNT_NO" );
		final String exchangeCode = ( String ) map.get( "EXCHANGE_CODE" );
		final String brokerCode = ( String ) map.get( "BROKER_CODE" );
		
		final String inputParamTR = new StringBuffer().append( "'" )
								 .append( "=" )
								 .append( senderCode )
								 .append( "|-" )
								 .append( "=" )
								 .append( branchCode )
								 .append( "|" )
								 .append( "+" )
								 .append( "=" )
								 .append( accountNo )
								 .append( "|" )
								 .append( "." )
								 .append( "=" )
								 .append( exchangeCode )
								 .append( "|" )
								 .append( "," )
								 .append( "=" )
								 .append( brokerCode ).toString();
		
		try 
		{
			try
			{
				if ( !BrokerConfig.AppPreferences.isEncryptionEnabled() )
				{
					final URL urlString = new URL( getProtocol(),
												 BrokerConfig.AppPreferences.getConnectHost(),
												 BrokerConfig.AppPreferences.getConnectPort(),
												 "/[" + userParam + "]GetClientBalance?" + inputParamTR );
					
					LogUtil.logDebug("[AtpConnectUtil][GetClientBalance]Url address: " + urlString.toString());
					
					final byte[] urlData = readUrlData( urlString );
					final String serverResponse = new String( urlData, "ISO-8859-1" );
					
					LogUtil.logDebug( "[AtpConnectUtil][GetClientBalance]Server response: " + serverResponse );
					
					return serverResponse;
				}
				
				final byte[] keyBytes = CryptoUtils.sha256( BrokerConfig.getBrokerCode() );
				
				LogUtil.logDebug( "[AtpConnectUtil][GetClientBalance]InputParam: " + inputParamTR );
				
				final String inputParamEncrypted
					= ByteCodec.encode( CryptoUtils.encryptAes( inputParamTR
							.trim()
							.getBytes( "ISO-8859-1" ),
							keyBytes ) );
				
				final String userParamEncrypted
					= ByteCodec.encode( userParamInByte ); 
				
				final String stx = Character.toString( '\u0002' );
				final String etx = Character.toString( '\u0003' );
				
				// Encrypted request: user param and input param are wrapped between STX and ETX
				final String encodedRequest = 
					URLEncoder.encode( 
						"10|"
						+ stx
						+ userParamEncrypted
						+ "|"
						+ inputParamEncrypted
						+ etx
						+ "E",
						"ISO-8859-1" );
					
				final URL url = new URL( getProtocol(),
										 BrokerConfig.AppPreferences.getConnectHost(),
										 BrokerConfig.AppPreferences.getConnectPort(),
										 "/[0]GetClientBalance?" + encodedRequest );
				
				LogUtil.logDebug( "[AtpConnectUtil][GetClientBalance]Url address: " + url.toString() );
				
				final byte[] urlData = readUrlData( url );
				String serverResponse = new String( urlData, "ISO-8859-1" );
				
				final String dataIdentifer = "10|" + stx;
				final String dataIdentifer2 = etx + "E";
				
				int startIndex = 0;
				int endIndex;
				try
				{
					startIndex = serverResponse.indexOf( dataIdentifer ) + dataIdentifer.length();
					endIndex = serverResponse.indexOf( dataIdentifer2 );
				}
				catch( Exception e )
				{
					e.printStackTrace();
					endIndex = -1;
				}
				
				if( startIndex != -1 && endIndex != -1 )
				{
					final String encryptedResponse = 				
						serverResponse.substring( startIndex, endIndex );

					byte[] data;
					try
					{
						data = ByteCodec.decode( encryptedResponse.getBytes( "ISO-8859-1" ) );
					}
					catch( IOException e )
					{
						e.printStackTrace();
						data = null;
					}
					
					final byte[] responseDecrypted =
						CryptoUtils.decryptAes( data, keyBytes );
				
					final String responseDecryptedStr
						= new String( responseDecrypted, "ISO-8859-1" );
					
					if( (serverResponse.indexOf( dataIdentifer )) > 0 )
						serverResponse = 
						serverResponse.substring( 0, (serverResponse.indexOf( dataIdentifer )) )
							+ responseDecryptedStr;
					else
						serverResponse = responseDecryptedStr;
				}
				
				LogUtil.logDebug( "[AtpConnectUtil][GetClientBalance]Server response: " + serverResponse );
				
				if ( ErrorResponseChecker.isError401Atp( serverResponse ) || ErrorResponseChecker.isError500Atp1116( serverResponse ) )
					throw new ServiceException( serverResponse );
				
				if ( ErrorResponseChecker.isAtpError( serverResponse ) )
					throw new Exception( serverResponse );
				
				if ( ErrorResponseChecker.isErrorLine( serverResponse ) )
					throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
				
				return serverResponse;
			}
			catch( EOFException e )
			{
				e.printStackTrace();
				return null;
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
				throw new MalformedURLException( "ERROR_9996-Invalid URL Request." );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				return null;
			}
			catch( NullPointerException e )
			{
				e.printStackTrace();
				return null;
			}
			catch( final Exception e )
			{
				e.printStackTrace();
				
				if ( ErrorResponseChecker.isErrorAtpOrQc( e.getMessage() ) )
					throw e;
				
				throw new Exception( "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
		} 
		catch (final Throwable e) 
		{
			throw e;
		}
	}
}
