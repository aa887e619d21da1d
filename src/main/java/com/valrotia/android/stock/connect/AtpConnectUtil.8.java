package com.valrotia.android.stock.connect;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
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
    public static String updateRDSStatus(Map<String, Object> param) throws Exception
    {
        URL					                InsCliInfoUrl   = null;
        
        int			                        startPosition   = 0;
        int			                        endPosition     = 0;
              
        String		                        response        = null;
        String		                        finalResponse   = null;
        
        byte[]                              ActualResponse  = null;
        byte[]                              encryptedOutput = null;
        byte[]                              outPutStream    = null;
        byte[]		                        key             = null;
        byte[]		                        inputText       = null;  
        
        String                              userParam       = null;
    	String                              sendercode      = null;
    	String                              brokerCode      = null;    	
    	String                              branchCode      = null;
    	String                              versionNo       = null;
    	boolean								agree          = false;
        
        byte[]                              userParamByte   = null;
            
        if (BrokerConfig.AppPreferences.isEncryptionEnabled())	        userParamByte  		= (byte[]) param.get("USERPARAMINBYTE");
     	else		        						    userParam   = (String) param.get("USERPARAM");		
     	
    	sendercode      = (String) param.get("SENDER_CODE");
    	brokerCode      = (String) param.get("BROKER_CODE");    	
    	branchCode      = (String) param.get("BRANCH_CODE");
    	versionNo       = (String) param.get("RDS_VERSIONNO");
    	agree           = (Boolean) param.get("RDS_AGREE_OR_DISAGREE");
        
        try
        {                    	            	            	
        	if (!BrokerConfig.AppPreferences.isEncryptionEnabled())
            {    	        		    
	            StringBuilder inputParam = new StringBuilder();	            
	            inputParam.append("+=");	            
	            inputParam.append(sendercode);
	            
	            inputParam.append("|,=");
	            
	            inputParam.append("|-=" + brokerCode);
	            
	            inputParam.append("|.=" + branchCode);
	            
	            inputParam.append("|/=");
	            
	            inputParam.append("|0=" + (agree ? "1" : "0"));			            
								            
	            inputParam.append("|1=" + versionNo);
	            
	            inputParam.append("|2=" + "Electronic");		            
	            inputParam.append("|5=" + "MA");
	            
	            StringBuilder url_sb = new StringBuilder();
	            url_sb.append("/[");
	            url_sb.append(userParam);
	            url_sb.append("]UpdateRDSStatus?");
	            url_sb.append(inputParam.toString());
	            
	            InsCliInfoUrl = new URL(getProtocol(), BrokerConfig.AppPreferences.getServer(), BrokerConfig.AppPreferences.getPortNo(), url_sb.toString());	              
	            ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]Url address: " + InsCliInfoUrl.toString());
	            
	            ActualResponse = readUrlData(InsCliInfoUrl);	            
	            response = new String(ActualResponse, "ISO-8859-1");	            
	            ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]Server response: " + response);
	           
	            if (ErrorResponseChecker.isSessionError(response) || ErrorResponseChecker.isServerError(response))
	            {
	                throw new ServiceException(response);
	            }

	            if (ErrorResponseChecker.isErrorResponse(response))	
	                throw new Exception(response);	            
	            
                if (ErrorResponseChecker.isBackendProcessFail(response))	            
                {
                    String tempErr = "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
                    throw new Exception(tempErr);
                }
                else
                {                    	                   	
                	return response;
                }
            }
        	else
            {   
            	// Encrypted request: the input is encrypted with a key derived from the broker code
            	// and sent between STX and ETX markers.
            	key             = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
            	StringBuilder inputParam = new StringBuilder();	            
	            inputParam.append("+=");	            
	            inputParam.append(sendercode);
	            
	            inputParam.append("|,=");
	            
	            inputParam.append("|-=" + brokerCode);
	            
	            inputParam.append("|.=" + branchCode);
	            
	            inputParam.append("|/=");
	            
	            inputParam.append("|0=" + (agree ? "1" : "0"));			            
								            
	            inputParam.append("|1=" + versionNo);
	            
	            inputParam.append("|2=" + "Electronic");		            
	            inputParam.append("|5=" + "MA");
            	inputText = inputParam.toString().trim().getBytes("ISO-8859-1");              	                
                inputText = CryptoUtils.encryptAes(inputText, key);
                String encodedInput = ByteCodec.encode(inputText);

                userParam = ByteCodec.encode(userParamByte);

                String STX	= Character.toString((char) 2);
                String ETX	= Character.toString((char) 3);
                
                String sendToServer = URLEncoder.encode("10" + "|" + STX + userParam + "|" + encodedInput + ETX + "E", "ISO-8859-1");                
            
                InsCliInfoUrl = new URL(getProtocol(), BrokerConfig.AppPreferences.getServer(), BrokerConfig.AppPreferences.getPortNo(), "/[0]UpdateRDSStatus?" + sendToServer);	                
                ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]Url address: " + InsCliInfoUrl.toString());
                ActualResponse = readUrlData(InsCliInfoUrl);	                    
                response = new String(ActualResponse, "ISO-8859-1");
                
                ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]response: " + response);
              

		        String tempREsponse  = response;
		        String Text = "10" + "|" + STX;
		        String EXT	= ETX + "E";
		        try
		        {
		        	startPosition	= response.indexOf(Text) + (Text).length();
		            endPosition		= response.indexOf(EXT);
		        }
		        catch (Exception e)
		        {
		            startPosition	= -1;
		            endPosition		= -1;
		            e.printStackTrace();
		        }
		        
		        try
		        {
			        if (startPosition != -1 && endPosition != -1)
			        {
			            // Decrypt the framed payload and keep any text that came before the frame
			            response = response.substring(startPosition, endPosition);                
                        try
                        {                        	
                            outPutStream = ByteCodec.decode(response.getBytes("ISO-8859-1"));
                        }
                        catch (IOException e)    {e.printStackTrace();}

                        encryptedOutput = CryptoUtils.decryptAes(outPutStream, key);
                        response = new String(encryptedOutput, "ISO-8859-1");
                        
                        if (tempREsponse.indexOf(Text) > 0)
                        {
                        	finalResponse	= tempREsponse.substring(0,tempREsponse.indexOf(Text)) + response;
                        }
                        else
                        {
                        	finalResponse	= response;
                        }                                                
                    }
                    else
                    {
                        finalResponse = response;
                    }

	                ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]Server decrypted response: " + finalResponse);
	            
	            
                    if (ErrorResponseChecker.isSessionError(finalResponse) || ErrorResponseChecker.isServerError(finalResponse))	
                    {                        
                        throw new ServiceException(finalResponse);
                    }
    
                    if (ErrorResponseChecker.isErrorResponse(finalResponse))
                        throw new Exception(finalResponse);
    

                    if (ErrorResponseChecker.isBackendProcessFail(finalResponse))                
                    {
                        String tempErr = "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
                        throw new Exception(tempErr);
                    }
                    else
                    {                    
                        return finalResponse;
                    }
		        }
				catch (NullPointerException e)		{e.printStackTrace(); return null;}
				catch (Exception e)
		        {
		        	throw e;
		        }
            }
        }
    	catch (NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (ServiceException e)
        {	
            e.printStackTrace();
            throw e;
        }
        catch (EOFException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();

            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");

        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (ErrorResponseChecker.isKnownError(e.getMessage()))
            {
                throw e;
            }
            else
            {
                String tempErr = "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";

                throw new Exception(tempErr);
            }
        }
    }
	
	public static String updateTncInfo(Map<String, Object> param) throws Exception
    {
        URL						        InsCliInfoUrl           = null;
        
        int								startPosition           = 0;
        int 							endPosition             = 0;
        
        byte[]							ActualResponse          = null;        
        byte[]							key                     = null;
        byte[]                          encryptedOutput         = null;
        byte[]                          outPutStream            = null;
        String                          inputText               = null;
        
        String 							response                = null;
        String							finalResponse           = null;
     	  
    	String                          userParam               = null;
    	String                          sendercode              = null;
    	String                          userName                = null;
    	String                          docType                 = null;  
    	
        byte[]                          userParamByte           = null;
        
        if (BrokerConfig.AppPreferences.isEncryptionEnabled())	        userParamByte  		= (byte[]) param.get("USERPARAMINBYTE");
     	else		        						    userParam   = (String) param.get("USERPARAM");
    	
    	sendercode = (String) param.get("SENDER_CODE");
    	userName = (String) param.get("USERNAME");
    	docType = (String) param.get("DOC_TYPE");

        String 					inputParam1     = "+=" + sendercode + "|,=" + userName + "|/=" + docType;

        try
        {
            if (!BrokerConfig.AppPreferences.isEncryptionEnabled())
            {
                InsCliInfoUrl = new URL(getProtocol(), BrokerConfig.AppPreferences.getServer(), BrokerConfig.AppPreferences.getPortNo(), "/[" +	userParam +	"]InsCliTCInfo?" + inputParam1);              
                ReferenceData.debugLog("[AtpConnectUtil][updateTncInfo]Url address: " + InsCliInfoUrl.toString());
                
                ActualResponse = readUrlData(InsCliInfoUrl);
                
                response = new String(ActualResponse, "ISO-8859-1");
                
                ReferenceData.debugLog("[AtpConnectUtil][updateTncInfo]Server response: " + response);
                            	
                return response;
            }
            else
            {                
            	// Encrypted request: the input is encrypted with a key derived from the broker code
            	// and sent between STX and ETX markers.
            	key             = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
            	ReferenceData.debugLog("[AtpConnectUtil][updateTncInfo]InputParam: " + inputParam1);
            	inputParam1 = inputParam1.trim();              
            	inputText = ByteCodec.encode(CryptoUtils.encryptAes(inputParam1.getBytes("ISO-8859-1"), key));
                                
                userParam = ByteCodec.encode(userParamByte);
                
                String STX	= Character.toString((char) 2);
                String ETX	= Character.toString((char) 3);
                String sendToServer = URLEncoder.encode("10" + "|" + STX + userParam + "|" + inputText + ETX + "E", "ISO-8859-1");
                InsCliInfoUrl = new URL(getProtocol(), BrokerConfig.AppPreferences.getServer(), BrokerConfig.AppPreferences.getPortNo(), "/[0]InsCliTCInfo?" + sendToServer);
                ReferenceData.debugLog("[AtpConnectUtil][updateTncInfo]Url address: " + InsCliInfoUrl.toString());
               
                ActualResponse = readUrlData(InsCliInfoUrl);
                
                response = new String(ActualResponse, "ISO-8859-1");                                
                
                String tempREsponse  = response;
                String Text = "10" + "|" + STX;
                String EXT = ETX + "E" ;
                try
                {
                    startPosition	= response.indexOf(Text) + (Text).length();
                    endPosition		= response.indexOf(EXT);
                }
                catch (Exception e)
                {
                    startPosition	= -1;
                    endPosition		= -1;
                    e.printStackTrace();
                }
                if (startPosition != -1 && endPosition != -1)
                {
                    // Decrypt the framed payload and keep any text that came before the frame
                    response = response.substring(startPosition, endPosition);
                    
                    try
                    {
                        outPutStream = ByteCodec.decode(response.getBytes("ISO-8859-1"));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        outPutStream 			= null;
                    }

                    encryptedOutput = CryptoUtils.decryptAes(outPutStream, key);
                    response = new String(encryptedOutput, "ISO-8859-1");
                    
                    if(tempREsponse.indexOf(Text)>0)
                        finalResponse = tempREsponse.substring(0,tempREsponse.indexOf(Text))+ response;
                    else
                        finalResponse = response;
                }
                else
                {
                    finalResponse = response;
                }
                ReferenceData.debugLog("[AtpConnectUtil][InsCliInfo]Server response: " + finalResponse);

                if (ErrorResponseChecker.isSessionError(finalResponse) || ErrorResponseChecker.isServerError(finalResponse))	
                {                        
                    throw new ServiceException(finalResponse);
                }

                if (ErrorResponseChecker.isErrorResponse(finalResponse))
                    throw new Exception(finalResponse);
                

                if (ErrorResponseChecker.isBackendProcessFail(finalResponse))                
                {
                    String tempErr = "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
                    throw new Exception(tempErr);
                }
                else
                {                    
                    return finalResponse;
                }
            }
        }        
        catch (NullPointerException e)		{e.printStackTrace(); return null;}
        catch (EOFException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();

            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");

        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (ErrorResponseChecker.isKnownError(e.getMessage()))
            {
                throw e;
            }
            else
            {
                String tempErr = "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";

                throw new Exception(tempErr);
            }
        }
    }
}
