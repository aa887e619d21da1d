/*
 * Static helpers that turn market numbers into display strings, decode a compressed binary feed,
 * and handle RSA keys, hashing and dates. The number formatters pick a DecimalFormat pattern from
 * a market code: JK/JKD show whole numbers or three decimals, PH/PHD show four, and other codes
 * show two or three. Most of them also return a caller's placeholder string instead of formatting
 * zero. decodeSegments walks the feed using the marker table segmentMarkers. It reads each segment
 * length through decodeNibbles and parseScaledNumber, unpacks the payload with inflateBytes, and
 * renders the text through decodeTextSegments, which consults separatorCodes to switch fields to
 * UTF-8. Besides those two public arrays, the only shared input is BrokerConfig.defaultExchange,
 * which the volume helpers read.
 */
package com.valrotia.android.stock.connect;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.model.StockInfo;

/**
 * Every member is static; the class keeps no per-instance state.
 */
public class StockFormatter{
	
	/**
	 * The decimal choice comes from BrokerConfig.defaultExchange, not from marketCode. marketCode
	 * only serves as the zero placeholder. Under JK/JKD, 2,345,678 gives "2M". Under any other
	 * exchange it gives "2.35M".
	 */
	public static String formatVolumeByMarket(long volume, String marketCode) {
		String h_volume = "";
		
		if(BrokerConfig.defaultExchange.equalsIgnoreCase("JK") || BrokerConfig.defaultExchange.equalsIgnoreCase("JKD")){
			h_volume = formatVolumeWithDefault(volume, false, marketCode);
		}else{
			h_volume = formatVolumeWithDefault(volume, true, marketCode);
		}
		return h_volume;
	}

	/**
	 * Passes a null placeholder, so a zero volume is formatted as a number rather than replaced.
	 */
	public static String formatVolumeCompact(long volume, boolean g) {
		String h_volume = "";
		
		h_volume = formatVolumeWithDefault(volume, g, null);
			
		return h_volume;
	}
	
	/**
	 * Volume display with "M" notation from 1M.
	 * @param volume
	 * @param g
	 * @param marketCode
	 * @return
	 */
	public static String formatVolumeWithDefault(long volume, boolean g, String marketCode){
		String h_volume = "";
	
		// zero value: return the given placeholder
		if(volume==0 && marketCode != null)
		{
			return marketCode;
		}
				
		// From one million up, the value is shown in millions. With g set, at most two decimals
		// are shown and trailing zeros are dropped: 1,500,000 gives "1.5M". Without g, 12,345,678
		// gives "12M". A negative volume is always below this threshold, so it is printed in full.
		if (volume >= 1000000L)
		{
			DecimalFormat decimalTwo = g ? new DecimalFormat("###,###.##") : new DecimalFormat("###,###");
			// The volume is widened to double before dividing, so the fractional millions survive.
			return (decimalTwo.format(((double)Long.valueOf(volume)/1000000.0)) + "M");
		}
		
		// Below a million the value is printed grouped with no decimals, for example 999,999 gives
		// "999,999".
		DecimalFormat decimal = new DecimalFormat("###,###");
		h_volume = decimal.format(volume);
		
		return h_volume;
	}

	/**
	 * Formats a positive value by market; "-" for zero, negative or DVT.
	 * @param value
	 * @param marketCode
	 * @return Formatted value
	 */
	public static String formatDecimalByMarket(BigDecimal value, String marketCode)
	{
		DecimalFormat decimalTwo;
		int rounding = 2;
		
		// Zero, negative values and the DVT code all give "-". A non-null marketCode is required.
		if (!(value.compareTo(BigDecimal.ZERO) > 0) || marketCode.equalsIgnoreCase("DVT"))  
			return "-";
		else if(marketCode.equalsIgnoreCase("JK") || marketCode.equalsIgnoreCase("JKD"))
		{
			// Locale.US fixes the separators as comma grouping and a dot decimal. Formatters here
			// that pass no symbols use the device's default locale instead.
			decimalTwo = new DecimalFormat("###,###", new DecimalFormatSymbols(Locale.US));
			rounding = 0;
		}else{
			decimalTwo = new DecimalFormat("###,##0.00", new DecimalFormatSymbols(Locale.US));
		}

		
		// ROUND_UP rounds away from zero before formatting. So 1.231 becomes "1.24" in a
		// two-decimal market, and 1234.1 becomes "1,235" for JK/JKD.
		return decimalTwo.format(value.setScale(rounding, BigDecimal.ROUND_UP));
	}
	
	/**
	 * Negative input returns null instead of a string.
	 */
	public static String formatPercentage(double value){
		String temp = "";
		DecimalFormat df = new DecimalFormat("##0.00");
		if(value >=0.0){
			// Exactly 0 and exactly 100 print with no decimals ("0", "100"). Every other
			// non-negative value keeps two decimals, so 45.5 gives "45.50" and 150 gives "150.00".
			if(value == 0 || value == 100.0){
				temp = String.valueOf(Math.round(value));
			}else{
				temp = df.format(value);
			}
		}else{
			temp = null;
		}

		return temp;
	}

	/**
	 * Uses a null placeholder, so zero formats as "0.000".
	 */
	public static String formatFloat(float value) {
		return formatFloatWithDefault(value, null);
	}
	
	public static String formatFloatWithDefault(float value, String marketCode){
		// zero value: return the given placeholder
		if(value == 0 && marketCode != null)
		{
			return marketCode;
		}
		
		// Values under 1000, including all negatives, get three decimals: 12.5 gives "12.500".
		// From 1000 up there are two: 1234.5 gives "1,234.50".
		if (value < 1000)
		{
			DecimalFormat decimal = new DecimalFormat("###,##0.000");
			return decimal.format(value);
		}
		
		DecimalFormat decimal = new DecimalFormat("###,##0.00");
		return decimal.format(value);
	}

	/**
	 * mktType chooses the pattern and marketCode is only the zero placeholder. JK/JKD print whole
	 * numbers, PH/PHD four decimals, and others go through formatFloatWithDefault.
	 */
	public static String formatPriceByMarket(float price, String marketCode, String mktType) {
		String h_price;	
		
		if(mktType.equalsIgnoreCase("JK") || mktType.equalsIgnoreCase("JKD"))
		{
			h_price = formatIntegerWithDefault(price, marketCode);
		}
		else if(mktType.equalsIgnoreCase("PH") || mktType.equalsIgnoreCase("PHD"))
		{
			h_price = formatPriceFourDecimals(price, marketCode);
		}
		else
			h_price = formatFloatWithDefault(price, marketCode);

		return h_price;
	}
	
	public static String formatIntegerWithDefault(float value, String marketCode){
		String result = "";
		
		// zero value: return the given placeholder
		if(value == 0 && marketCode != null)
		{
			result = marketCode;
		}
		else
		{
			// The pattern rounds half-even to a whole number, so 1234.5f gives "1,234" and 1235.5f
			// gives "1,236".
			DecimalFormat decimal = new DecimalFormat("###,##0");
			result = decimal.format(value);
		}
		
		return result;
	}

	/**
	 * @param value
	 * @param marketCode
	 * @return result Format float value to 4 decimals
	 */
	public static String formatPriceFourDecimals(float value, String marketCode)
	{
		String result = "";
		
		// zero value: return the given placeholder
		if(value == 0 && marketCode != null)
		{
			result = marketCode;
		}
		else
		{
			// Always four decimals, for example 1.5f gives "1.5000".
			DecimalFormat decimal = new DecimalFormat("###,##0.0000");
			result = decimal.format(value);
		}
		
		return result;
	}
	
	/**
	 * Here marketCode picks the pattern and there is no zero placeholder. JK/JKD use whole
	 * numbers, PH/PHD four decimals, and others three.
	 */
	public static String formatSignedPriceByMarket(float value, String marketCode)
	{
		String format = "";
		String result = "";
		
		if(marketCode.equalsIgnoreCase("JK") || marketCode.equalsIgnoreCase("JKD"))
		{
			format = "###,##0";
		}
		else if(marketCode.equalsIgnoreCase("PH") || marketCode.equalsIgnoreCase("PHD"))
		{
			format = "###,##0.0000";
		}
		else
			format = "###,##0.000";
		
		DecimalFormat decimal = new DecimalFormat(format);
		
		// The sign is added by hand. Positive values get "+", zero gets no sign, and negatives
		// format the absolute value after "-". For a non-JK/PH code, -0.25 gives "-0.250".
		if(value >= 0)
		{
			result = decimal.format(value);
			
			if(value != 0)
				result = "+" + result;
		}
		else
			result = "-" + decimal.format(Math.abs(value));
		
		return result;
	}

	public static String formatWholeAmount(double value, String marketCode) {
		String result = "";
		
		// zero value: return the given placeholder
		if(value == 0 && marketCode != null)
			result = marketCode;
		else
		{
			// Rounds half-even to a whole number with grouping, for example 1,234,567.5 gives
			// "1,234,568".
			DecimalFormat decimal = new DecimalFormat("###,##0");
			result = decimal.format(value);
		}
		
		return result;
	}

	/**
	 * Format a ratio as a signed percentage.
	 */
	public static String formatSignedPercent(float value)
	{
		// The input is a ratio and is scaled to percent first. So 0.25 gives "+25.00%", 0 gives
		// "0.00%" and -0.1 gives "-10.00%".
		value *= 100;
		String result = "";
		DecimalFormat decimal = new DecimalFormat("##0.00");
		
		if(value >= 0)
		{
			result = decimal.format(value);
			
			if(value != 0)
				result = "+" + result + "%" ;
			else
				result = result + "%";
		}
		else
			result = "-" + decimal.format(Math.abs(value)) + "%";
		
		return result;
	}

	/**
	 * Format long value to contain comma
	 */
	public static String formatLongGrouped(long value)
	{
		// Groups digits in threes with no decimals, for example 1234567 gives "1,234,567".
		DecimalFormat lotFormat = new DecimalFormat("###,###");
		return lotFormat.format(value);
	}

	/**
	 * Using for Date field.
	 * e.g value 20130301123456253 -> 20130301123456.253
	 */
	public static String formatFractionalTimestamp(String recvDate){
		// Input shorter than 14 characters gives an empty string. The head drops the last three
		// characters while the tail starts at index 14, so the split matches the example only for
		// a 17-character input.
		if(recvDate.length()<14){
			return "";
		}
		return recvDate.substring(0, recvDate.length()-3)+"."+recvDate.substring(14, recvDate.length());
	}
	
	/***
	 * Format amount to "T","B","M"
	 * @param value
	 * @param temp
	 * @return
	 */
	public static final String formatCompactAmount(final long value, final String temp) {
		// The threshold is tested on the absolute value, but the division uses the signed value,
		// so the sign is kept. For example, -1,234,567 gives "-1.23M".
		long amount;
		double doubleAmount;
		String result;
		
		// zero value: return the given placeholder
		if (value == 0 && temp != null)
			return temp;
		
		final DecimalFormat df1 = new DecimalFormat("#,##0.00",new DecimalFormatSymbols(Locale.US));
		final DecimalFormat df2 = new DecimalFormat("#,###",new DecimalFormatSymbols(Locale.US));
		
		amount = Math.abs(value);
		
		if (amount < 1000000)
			result = df2.format(value);
		else {
			
			// Suffixes are T from 10^12, B from 10^9 and M from 10^6. For example, 2,500,000,000
			// divides to 2.5 and becomes "2.50B".
			if (amount>=1000000000000L) {
				doubleAmount = (double) value / 1000000000000.0;
				result = "T";
			} else if (amount>=1000000000) {
				doubleAmount = (double) value / 1000000000.0;
				result = "B";
			} else {
				doubleAmount = (double) value / 1000000.0;
				result = "M";
			}
			
			// A whole quotient drops its decimals, so 3,000,000 gives "3M" rather than "3.00M".
			if (doubleAmount % 1 == 0) {
				result = df2.format(doubleAmount) + result;
			} else {
				result = df1.format(doubleAmount) + result;
			}
		}
		
		return result;
	}

	/**
	 * Return true if c is a separator. eg 0x82 (130)
	 * @param c
	 * @return
	 */
	public static boolean isSeparatorCode(final int c) {
		// Linear scan of the public separatorCodes array, so the decoders' notion of a separator
		// follows whatever that array holds.
		for (int j=0; j<separatorCodes.length; j++) {
			if (c == separatorCodes[j])
				return true;
		}
		return false;	
	}

	/**
	 * Decodes the text with jose4j's base64url decoder and parses the bytes as a PKCS#8 RSA
	 * private key. Each failure is replaced by a new exception of the same type that carries a
	 * fixed message code.
	 */
	public static RSAPrivateKey loadPrivateKey(String key64)
		throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		byte[] clear;
		
		try {
			clear = org.jose4j.base64url.Base64.decode(key64);
			toHex(clear);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			RSAPrivateKey priv = (RSAPrivateKey) fact.generatePrivate(new PKCS8EncodedKeySpec(clear));
			return(priv);
		} catch(NoSuchAlgorithmException nsae) {
			throw new NoSuchAlgorithmException("ERROR_9989-Fail to Get Initial Data.\nPlease try again.\nThanks.");
		} catch(InvalidKeySpecException e) {
			throw new InvalidKeySpecException("ERROR_9990-Fail to Get Initial Data.\nPlease try again.\nThanks.");
		}
	}

   /**
    * Reads the bytes from ByteCodec.decode as an X.509 SubjectPublicKeyInfo RSA key. No checked
    * exceptions are declared, yet the outer catch passes any of them to the caller through
    * sneakyThrow.
    */
   public static PublicKey loadPublicKey(String pubKeyStr)
   {
	   try {
		byte[] clear;
		
		try {
			clear = ByteCodec.decode(pubKeyStr);
		    toHex(clear);
		    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(clear);
	
		    KeyFactory fact = KeyFactory.getInstance("RSA");
			RSAPublicKey pub = (RSAPublicKey) fact.generatePublic(keySpec);
			return(pub);
		} catch(FileNotFoundException fnf) {
			throw new FileNotFoundException("ERROR_9987-Fail to Get Initial Data.\nPlease try again.\nThanks.");
		} catch(IOException io) {
			throw new IOException("ERROR_9988-Fail to Get Initial Data.\nPlease try again.\nThanks.");
		} catch(NoSuchAlgorithmException nsae) {
			throw new NoSuchAlgorithmException("ERROR_9989-Fail to Get Initial Data.\nPlease try again.\nThanks.");
		} catch(InvalidKeySpecException e) {
			throw new InvalidKeySpecException("ERROR_9990-Fail to Get Initial Data.\nPlease try again.\nThanks.");
		}
	   } catch(Throwable t) {
		   // checked exceptions are passed on without being declared
		   throw sneakyThrow(t);
	   }
   }
    
    /**
     * Builds an RSA public key from the hex of the decoded modulus and exponent.
     * The first value is decoded but not used.
     */
    public static PublicKey buildPublicKey(String keyStr, String modStr, String expStr)
        throws Exception
    {
		try {
		    toHex(ByteCodec.decode(keyStr));    
		    // Going through hex makes BigInteger read the bytes as an unsigned big-endian
		    // magnitude. A leading byte 0x80 becomes 128, not -128, so the modulus cannot turn
		    // negative.
		    String strM = toHex(ByteCodec.decode(modStr));    
		    String strE = toHex(ByteCodec.decode(expStr));    
		    
		    BigInteger modules = new BigInteger(strM,16);
		    BigInteger publicExp = new BigInteger(strE,16);
		    
		    KeyFactory fact = KeyFactory.getInstance("RSA");
		    RSAPublicKey pkey = (RSAPublicKey) fact.generatePublic(new RSAPublicKeySpec(modules, publicExp));
		    return pkey;
		} catch(FileNotFoundException fnf) {
			// Each checked failure becomes a plain Exception with a fixed message. Other runtime
			// failures, such as the cast, pass through as they are.
			throw new Exception("unable to find public key");
		} catch(IOException io) {
			throw new Exception("public key file read error");
		} catch(NoSuchAlgorithmException nsae) {
			throw new Exception("no such algorithm");
		} catch(InvalidKeySpecException ise) {
			throw new Exception("Invalid public key");
		}
    }
    
    public static String maskSuffix(String str, int maskNo) {
    	// Keeps the last maskNo characters and replaces the leading part with "x". For example,
    	// "12345678" with 4 gives "xxxx5678". A string shorter than maskNo is returned unchanged,
    	// and a maskNo of 0 masks every character.
    	if (str.length() >= maskNo) {
    		String suffix = str.substring(0,str.length()-maskNo);
        	str = str.replace(suffix, org.apache.commons.lang.StringUtils.repeat("x", suffix.length()));
    	}
    	return str;
    }

    public static Date parseDate(final String dateStr, final String dateFormat) {
		DateFormat dtFormatter = new SimpleDateFormat(dateFormat);
		
		Date result = null;
		try
		{
			// Null or empty input gives null without parsing. A parse failure prints its stack
			// trace and also gives null. The pattern is read in the default locale and parsing is
			// lenient.
			if (dateStr != null && dateStr.length() > 0)
				result = dtFormatter.parse(dateStr);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static String formatDate(final Date date, final String format) {
		// Locale.US keeps month and day names in English whatever the device locale. The date must
		// not be null.
		final SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		
		return formatter.format(date);
	}

	/***
	 * @param dateStr
	 * @param dateFormat
	 * @return
	 */
	public static Date parseDateStrict(final String dateStr, final String dateFormat) {
		DateFormat dtFormatter = new SimpleDateFormat(dateFormat);
		
		Date result = null;
		try
		{
				// Unlike parseDate there is no null or empty check. An empty string fails to
				// parse, prints the stack trace and returns null.
				result = dtFormatter.parse(dateStr);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Format amount with two decimals, "M" notation from 1M.
	 * @param value
	 * @return
	 */
	public static String formatAmount(double value) {
		// Passes a null placeholder, so zero prints as "0.00".
		return formatAmountWithDefault(value, null);
	}
	
	public static String formatAmountWithDefault(double value, String marketCode) {
		String result;
		if(value == 0 && marketCode != null)
			return marketCode;
		
		final DecimalFormat twoDecimal = new DecimalFormat("###,##0.00");
		// From one million up the value is divided and suffixed, so 2,500,000 gives "2.50M". Below
		// that there are two decimals, so 1234.5 gives "1,234.50".
		if(value >= 1000000)
		{
			value /= 1000000;
			result = twoDecimal.format(value) + "M";
		}	
		else
		{
			result = twoDecimal.format(value);
		}
		
		return result;
	}
	
	public static String formatAvg(double value, String marketCode) {
		String result;
		if(value == 0 && marketCode != null)
			return marketCode;
		
		final DecimalFormat decimal = new DecimalFormat("###,##0");
		// Millions are rounded half-even with no decimals. So 2,600,000 gives "3M", while
		// 2,500,000 gives "2M".
		if(value >= 1000000)
		{
			value /= 1000000;
			result = decimal.format(value) + "M";
		}	
		else
		{
			result = decimal.format(value);
		}
		
		return result;
	}

	/**
	 * dec formatter
	 * @param value
	 * @return
	 */
	public static String formatDouble(double value)
	{
		// Null placeholder, so zero formats as "0.00".
		return formatDoubleWithDefault(value, null);
	}

	public static String formatDoubleWithDefault(double value, String marketCode)
	{
		String result;
		
		if(value == 0 && marketCode != null)
			return marketCode;
		
		// Shows two or three decimals. For example, 1.5 gives "1.50", 1.125 gives "1.125", and
		// 3,250,000 gives "3.25M".
		final DecimalFormat twoDecimal = new DecimalFormat("###,##0.00#");
		if(value >= 1000000)
		{
			value /= 1000000;
			result = twoDecimal.format(value) + "M";
		}	
		else
		{
			result = twoDecimal.format(value);
		}
		
		return result;	
	}

	public static String formatFineAmount(double value, String marketCode) {
		String result = "";
		
		if(value == 0 && marketCode != null)
			return marketCode;
		
		// Never scaled to millions. For example, 12,345,678.9 gives "12,345,678.90".
		DecimalFormat decimal = new DecimalFormat("###,###,###,##0.00");	
		result = decimal.format(value);
		
		return result;
	}

	/**
	 * Drops one trailing "D" (the delayed-feed form of a code), e.g. "1155.KLD" gives "1155.KL".
	 */
	public static String stripTrailingD(String code) {
		// The test is case-sensitive and only one "D" is removed, so "ABDD" gives "ABD". Null is
		// returned as null.
		if (code != null && code.endsWith("D"))
			return code.substring(0, code.length() - 1);
		return code;
	}

	public static String formatFloatTwoDecimals(float value) {
		// Null placeholder, so zero formats as "0.00".
		return formatFloatTwoDecimalsWithDefault(value, null);
	}

	public static String formatFloatTwoDecimalsWithDefault(float value, String marketCode){
		String result = "";
		DecimalFormat decimalTwo = new DecimalFormat("###,##0.00");
		
		// zero value: return the given placeholder
		if(value == 0 && marketCode != null)
		{
			result = marketCode;
		}
		else
			result = decimalTwo.format(value);
		
		return result;
	}
	
	public static String formatFloatGrouped(float value) {
		String result = "";
		// Always two decimals with grouping and no zero placeholder, for example 0 gives "0.00".
		DecimalFormat decimalTwo = new DecimalFormat("###,###,##0.00");		
		
		result = decimalTwo.format(value);
			
		return result;
	}
	
	public static String formatPrice(double value, String marketCode, String mktType)
	{
		String h_price = "";	
		String format = "###,##0.0000";
		
		// zero value: return the given placeholder
		if (value == 0 && marketCode != null)
			return marketCode;
		
		// Four decimals is the default and survives only for PH/PHD below a million. JK/JKD below
		// a million use whole numbers. Every other case, and any value from a million up, uses two
		// decimals. For example, PH 1.23456 gives "1.2346", JK 1500 gives "1,500", and JK
		// 2,500,000 gives "2.50M".
		if ((mktType.equalsIgnoreCase("JK") || mktType.equalsIgnoreCase("JKD")) && value < 1000000)
			format = "###,##0";
		else if (!(mktType.equalsIgnoreCase("PH") || mktType.equalsIgnoreCase("PHD")) || value >= 1000000)
			format = "###,##0.00";
		
		DecimalFormat decimalTwo = new DecimalFormat(format);

		if(value >= 1000000)
		{
			value /= 1000000;
			h_price = decimalTwo.format(value) + "M";
		}	
		else
		{
			h_price = decimalTwo.format(value);
		}
		
		return h_price;
	}

	public static String formatPriceByMarketDouble(double value, String marketCode, String mktType) {
		String h_price = "";	
		String format = "###,##0.0000";
		
		// zero value: return the given placeholder
		if (value == 0 && marketCode != null)
			return marketCode;
		
		// Differs from formatPrice in one way. JK/JKD always get three decimals, even in millions:
		// 2,500,000 gives "2.500M". PH/PHD get four decimals below a million, and everything else
		// gets two.
		if (mktType.equalsIgnoreCase("JK") || mktType.equalsIgnoreCase("JKD"))
			format = "###,##0.000";
		else if (!(mktType.equalsIgnoreCase("PH") || mktType.equalsIgnoreCase("PHD")) || value >= 1000000)
			format = "###,##0.00";
		
		DecimalFormat decimalTwo = new DecimalFormat(format);

		if(value >= 1000000)
		{
			value /= 1000000;
			h_price = decimalTwo.format(value) + "M";
		}	
		else
		{
			h_price = decimalTwo.format(value);
		}
		
		return h_price;
	}
	
	public static String formatSignedPrice(float value, String marketCode)
	{
		String format = "";
		String result = "";
		
		// Same sign handling as formatSignedPriceByMarket with other decimal counts. JK/JKD use
		// three, so 5 gives "+5.000". PH/PHD use four. Others use two, so -1.5 gives "-1.50".
		if(marketCode.equalsIgnoreCase("JK") || marketCode.equalsIgnoreCase("JKD"))
		{
			format = "###,##0.000";
		}
		else if(marketCode.equalsIgnoreCase("PH") || marketCode.equalsIgnoreCase("PHD"))
		{
			format = "###,##0.0000";
		}
		else
			format = "###,##0.00";
		
		DecimalFormat decimal = new DecimalFormat(format);
		
		if(value >= 0)
		{
			result = decimal.format(value);
			
			if(value != 0)
				result = "+" + result;
		}
		else
			result = "-" + decimal.format(Math.abs(value));
		
		return result;
	}

	/**
	 * Format integer
	 */
	public static String formatIntCount(int value)
	{
		// Null placeholder, so zero is always formatted as a number.
		return formatIntWithDefault(value, null);
	}

	public static String formatIntWithDefault(int value, String marketCode){
		String result = "";

		// zero value: return the given placeholder
		if (value == 0 && marketCode != null)
		{
			result = marketCode;
		}
		else
		{
			// Integers are grouped in threes, for example 1234567 gives "1,234,567".
			DecimalFormat decimal = new DecimalFormat("###,###");
			result = decimal.format(value);
		}
		
		return result;
	}
	
	public static String formatDateWithPattern(Date date, String style) {
	    // A null date gives an empty string. The pattern uses the device's default locale.
	    if (date != null) {
	          SimpleDateFormat dateFormat;
	          dateFormat = new SimpleDateFormat(style);
	          return dateFormat.format(date);
	    }
	    else {
	          return "";
	    }
	} 

	/**
	 * Re-formats a date string from one pattern to another.
	 */
	public static String convertDateFormat(String dateStr, String fromFormat, String toFormat) {
		// Both patterns use the default locale, so any text fields in fromFormat, such as month
		// names, must match it.
		DateFormat parser = new SimpleDateFormat(fromFormat);
		SimpleDateFormat formatter = null;
		Date date = null;
		try {
			date = parser.parse(dateStr);
			formatter = new SimpleDateFormat(toFormat);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatter.format(date).toString();
	}

	/**
	 * e.g. 20130301123456 -> 2013-03-01 12:34:56
	 */
	public static String reformatTimestamp(String dateStr) {
		// Parsing is lenient, so fields out of range roll over. For example, "20131301000000"
		// gives "2014-01-01 00:00:00".
		DateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat formatter = null;
		Date date = null;
		try {
			date = parser.parse(dateStr);
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatter.format(date).toString();
	}

	public static String formatVolumeByFlag(long volume) {
		String h_volume = "";

		// Behaves like formatVolumeByMarket, but with a null placeholder, so zero is formatted as
		// a number. The non-short-circuit "|" evaluates both comparisons and yields the same
		// result as "||".
		if(BrokerConfig.defaultExchange.equalsIgnoreCase("JK") | BrokerConfig.defaultExchange.equalsIgnoreCase("JKD")){
			h_volume = formatVolumeCompact(volume, false);	
		}else{
			h_volume = formatVolumeCompact(volume, true);	
		}

		return h_volume;
	}

	public static String sha256Hex(final String data) {
		StringBuffer hexString = null;
		
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			// getBytes uses the platform default charset, so non-ASCII input hashes the bytes of
			// that encoding.
			digester.update(data.getBytes());
			final byte[] hexBytes = digester.digest();
			hexString = new StringBuffer();

			for (int i = 0; i < hexBytes.length; i++) {
				// Adding 0x100 and dropping the first character forces two hex digits per byte.
				// Byte 0x0a becomes "10a" and then "0a", giving 64 lowercase hex characters in
				// total.
				hexString.append(Integer
						.toString((hexBytes[i] & 0xff) + 0x100, 16).substring(1));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return hexString.toString();
	}

	/**
	 * Decompress a compressed segment.
	 * @param byteArr
	 * @param offset
	 * @param length
	 * @return
	 */
	public static byte[] inflateBytes(final byte[] byteArr, final int offset, final int length) {
		try {
			// Decompress the bytes
			final Inflater decompresser = new Inflater();
			decompresser.setInput(byteArr, offset, length);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			final byte[] buf = new byte[1024];
			
			// Inflates in 1 KB chunks until the stream ends. If a pass yields nothing while the
			// inflater wants more input or a preset dictionary, the segment is truncated and
			// DataFormatException is thrown rather than spinning forever.
			while (!decompresser.finished()) {			
				final int count = decompresser.inflate(buf);
				if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
					throw new DataFormatException("Incomplete compressed segment");
			    bos.write(buf, 0, count);
			}
			
			bos.close();
			decompresser.end();
			// Any exception, including DataFormatException, leaves through sneakyThrow without
			// being declared.
			return bos.toByteArray();
		} catch (Throwable t) {
			// checked exceptions are passed on without being declared
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Decode the string to scaled number; the last digit is the number of decimals.
	 * eg "9932" returns "9.93"
	 * @param str
	 * @return
	 */
	public static String parseScaledNumber(String str) {
		str = str.trim();
		int maxDec;
		// An empty or blank string comes back empty after trimming.
		if (str.compareTo("") == 0)
			return str;

		try {
			// The last character is the decimal count. A non-digit there throws
			// NumberFormatException, which is caught and yields "0".
			maxDec = Integer.parseInt(str.substring(str.length()-1));
			str = str.substring(0, str.length()-1);
			// With zero decimals, leading zeros are stripped but one character is kept. So "00120"
			// becomes "0012" and then "12".
			if (maxDec==0) {// return integer result.
				if (str.length() >1)
					while (str.indexOf('0')==0)
						str = str.substring(1, str.length());
				return str;
			}
			// Pads on the left until there is at least one digit before the point. For example,
			// "52" has 2 decimals on "5", pads to "005", and gives "0.05".
			while (str.length() <= maxDec) {
				str = "0"+str;
			}
			str = str.substring(0,str.length()-maxDec)+"."+str.substring(str.length()-maxDec);
			// Strips leading zeros only while more than one digit precedes the point, so "0.05"
			// keeps its single zero.
			while (str.indexOf('.')>1 && str.indexOf('0')==0)
				str = str.substring(1, str.length());
			return str;
		} catch (StringIndexOutOfBoundsException e1) {
			e1.printStackTrace();
		} catch	(Exception ex) {
			ex.printStackTrace();
		}
		return "0";
	}
	
	/**
	 * Convert byte array into Hexadecimal numbers.
	 * @param bArray
	 * @return
	 */
	public static String toHex(final byte[] bArray) {
		// Produces two lowercase hex digits per byte, padding small values with a leading zero:
		// 0x05 gives "05".
		final StringBuffer buf = new StringBuffer(bArray.length * 2);
		
		for (int j=0; j < bArray.length; j++) {
			if ((bArray[j] & 0xff) < 0x10)
				buf.append("0");
			buf.append(Long.toString(bArray[j] & 0xff, 16));
		}
		
		return buf.toString();
	}
	
	
	/**
	 * Decode a text segment into a String; fields after a separator code are read as UTF-8.
	 * @param compressedBytes
	 * @param maxIdLength comma separated field codes for array data, else the hex code that starts a line
	 * @param dataFormat "a" for array data, else the hex code of the stop character
	 * @return
	 */
	public static String decodeTextSegments(final byte[] compressedBytes, final String maxIdLength, final String dataFormat) {
		final StringBuffer newStrBuff = new StringBuffer();
		
		final byte[] buf = new byte[4096];
		
		String stopChar = dataFormat;
		String lineMarker;
		int[] maxDec;

		// In array mode the comma list becomes one code per field, and any token that is not a
		// number becomes -1. The stop character is fixed to a comma (hex "2c"), and there is no
		// line marker.
		if (dataFormat.equals("a") && maxIdLength.length() > 0) {
			StringTokenizer sz = new StringTokenizer(maxIdLength, ",");
			maxDec = new int[sz.countTokens()];
			for (int i=0;i < maxDec.length;i++) {
				try {
					maxDec[i]=  Integer.valueOf(sz.nextToken());
				} catch (final NumberFormatException e) {
					maxDec[i] = -1;
				}
			}
			stopChar="2c";	// Array data
			lineMarker = "";
		} else {
			// Outside array mode both arguments are compared with Integer.toHexString, so they
			// must be lowercase with no leading zero. For example, use "a" for 0x0a, not "0a".
			lineMarker = maxIdLength;
			maxDec = null;
		}
		
		try {
			String startWrite = "";
			int dataIdx = 0;
			boolean beginLine;
			int j=0;
			int k=0;
			beginLine = false;
			for (int i=0; i<compressedBytes.length;i++) {
				int nextChar = compressedBytes[i];
				if (nextChar < 0) {
					nextChar += 256;
				}

				// Zero bytes are dropped entirely.
				if (nextChar != 0) {
					// In mode k=0 each byte is appended as the char with that code. In mode k=1
					// raw bytes are buffered until a 0x1e or the stop character. The buffer is
					// then decoded as UTF-8, the terminator is appended, and the mode returns to
					// 0.
					if (k==0)
						newStrBuff.append((char)nextChar);
					else {
						if (Integer.toHexString(nextChar).compareTo("1e")== 0
								|| Integer.toHexString(nextChar).compareTo(stopChar)==0) {
							try {
								newStrBuff.append(new String(buf,0, j, "UTF8"));
								newStrBuff.append((char)nextChar);
								k=0;
								j=0;
							} catch (final Exception e) {
								e.printStackTrace();
							}
						} else
							buf[j++] = compressedBytes[i];
					}
					
					// The check comes after the append, so the separator byte itself is emitted as
					// a char and only the bytes after it are buffered as UTF-8.
					if (beginLine) {
						if (isSeparatorCode(nextChar))
							k=1;
						beginLine=false;
					}

					// A line-marker byte or 0x1e arms the next non-zero byte to be tested as a
					// separator code.
					if (Integer.toHexString(nextChar).compareTo(lineMarker)==0
							|| Integer.toHexString(nextChar).compareTo("1e") == 0)
						beginLine = true;
					
					// Array mode tracks the field index. CR followed by LF starts a new row at
					// field 0, and each comma advances the index. When the code listed for the
					// current field is a separator code, that field is read as UTF-8. For example,
					// "0,130,0" makes the second field of each row UTF-8.
					if (maxDec != null) {
						if (nextChar == 0x0d)
							startWrite = "oRh";	// dummy string as found a CR
						else if (nextChar == 0x0a && startWrite.length() > 0) {
							startWrite = "";
							dataIdx = 0;
						} else if(Integer.toHexString(nextChar).compareTo(stopChar)==0) {
							dataIdx ++;
						} 
						if (dataIdx < maxDec.length && isSeparatorCode(maxDec[dataIdx]))
							k=1;
					}
				}
			}
		} catch (final Exception ex12) {
				ex12.printStackTrace();
		}

		return newStrBuff.toString();
	}

	/**
	 * Decode and parse stock data.
	 * @param compressedBytes
	 * @param maxDecimals
	 * @param dataFormat
	 * @return
	 */
	public static StringBuffer decodeSegments(final byte[] compressedBytes, final String maxDecimals, final String dataFormat) throws DataFormatException {
		final StringBuffer parsedStr = new StringBuffer();
		
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		String segLen = "";
		
		int j = 0;
		int segStartPos = 0;
		boolean firstSegment = true;
		
		int segmentLength = 0;


		// process the incoming data line by line
		for (int i = 0; i < compressedBytes.length; i++) {
			int nextChar = compressedBytes[i];

			// treat the byte as unsigned
			if (nextChar < 0) {
				nextChar += 256;
			}

			// A 0x0d byte is always tested against the next byte, whatever the current state. When
			// the pair matches, any bytes before the first header are decoded once as plain text,
			// the 0x81 is skipped, and the state moves on to reading a length.
			if (segmentMarkers[0] == nextChar) {	// Handle 0x0d
				if (i+1 < compressedBytes.length) {
					if (segmentMarkers[j+1] == (compressedBytes[i+1]&0xff)) { // look for 0x81 in next char
						if (firstSegment) {
							final byte[] text = new byte[i];
							for (int iArr = 0; iArr < i; iArr++)
								text[iArr] = compressedBytes[iArr];
							
							final String parsedText = decodeTextSegments(text, maxDecimals, dataFormat);
							parsedStr.append(parsedText);
							firstSegment = false;
						}
						i = i+1; // skip the 0x81
						j = j + 2;
						segLen = "";
					}
				}
			} else if (segmentMarkers[j] == -1) {
				if (segmentMarkers[j+1] == nextChar) {
					segLen = parseScaledNumber(decodeNibbles(segLen.trim()));
	
					segmentLength = Integer.valueOf(segLen);
					segStartPos =  i+1;
					// The payload must lie within the array. If it does not, all output gathered
					// so far is discarded and an empty buffer is returned.
					if (segmentLength < 0 || segmentLength >= compressedBytes.length - i) {
						parsedStr.delete(0, parsedStr.length());
						break;
					}
					// Jumps over the payload, so the loop's increment lands on the byte just after
					// it.
					i += segmentLength;
					j = j + 2;
				} else {
					segLen = segLen +(char) nextChar;
				}
			} else if (segmentMarkers[j] == -2) {
				j++;
				if (segmentMarkers[j] == nextChar) {
	
					final byte[] output = inflateBytes(compressedBytes,segStartPos,segmentLength);
					final String parsedText = decodeTextSegments(output, maxDecimals, dataFormat);
					parsedStr.append(parsedText);
				}
				j=0;
			}
		}
		
		return parsedStr;
	}

	/**
	 * Decode number field in segment header
	 * @param nibbleStr
	 * @return
	 */
	public static String decodeNibbles(final String nibbleStr) {
		boolean negative=false;
		String result="";

		for (int i=0; i< nibbleStr.length(); i++) {
			// Each character is bit-inverted, and its two nibbles are read high first. Nibbles 0
			// to 9 become digits. Nibble 10 (':') sets the negative flag and adds nothing. Nibbles
			// 11 to 15 become blanks. For example, a char whose inverted low byte is 0x12 yields
			// "12".
			final byte ch = (byte)~nibbleStr.charAt(i);
			
			char ch2 =(char) (((ch >> 4) & 0x0f) + '0');
			
			// ':' marks a negative number, other non-digits become blanks
			if (!Character.isDigit(ch2) && (byte)ch2 == 0x3a)
				negative = true;
			else if (!Character.isDigit(ch2) && (byte)ch2 != 0x3a)
				result += (char)' ';
			else
				result += String.valueOf(ch2);

			ch2 = (char) ((ch & 0x0f) + '0');
			if (!Character.isDigit(ch2) && (byte)ch2 == 0x3a)
				negative = true;
			else if (!Character.isDigit(ch2) && (byte)ch2 != 0x3a)
				result += (char)' ';
			else
				result +=ch2;

		}
		if (negative)
			return "-"+result;
		else
			return result;		
	}

	/***
	 * Encrypt string using the model's name and code
	 * @param msg
	 */
    public static String encryptWithModel(StockInfo stockInfo, String msg){
    	String result = null;
    	try {
    		// Passes the model's name and code, plus msg, to method d of a new d.b.a.b.a instance.
    		// Any exception is printed and null is returned.
    		d.b.a.b.a stringEncoder = new d.b.a.b.a();
    		result = stringEncoder.d(stockInfo.getName(), stockInfo.getCode(), msg);
    	} catch (Exception e) {
			e.printStackTrace();
		} 
    	
    	return result;
    }
	
	/***
	 * Encrypt string with public key to cipher stream 
	 * @param key
	 * @param msg
	 */
    public static String encryptWithPublicKey(PublicKey key, String msg) {
    	String result = null;
    	
    	try {
        	byte[] inBuffer, buffer;
        	// The message must fit one RSA block, which is the modulus size minus 11 bytes of
        	// PKCS#1 padding, for example 245 bytes for a 2048-bit key. Longer input fails and
        	// yields null.
        	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");      	        	
        	cipher.init(Cipher.ENCRYPT_MODE, key);

            // ISO-8859-1 maps each char to one byte, and characters above 0xFF are replaced with
            // '?'.
            inBuffer = msg.getBytes("ISO-8859-1");
            buffer = new byte[cipher.getOutputSize(inBuffer.length)];
            int len = cipher.update(inBuffer, 0, inBuffer.length, buffer, 0);

            // doFinal writes the rest after whatever update produced. The buffer is sized by
            // getOutputSize, so the hex result is twice the modulus length in bytes.
            cipher.doFinal(buffer, len);
            
            result = toHex(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;    
	}

	public static char toChar(int inByte) {
	    // The cast keeps only the low 16 bits, so 0x10041 gives 'A'.
	    return (char) inByte;
	}
	
	public static String stripBalanceSuffix(String balanceStr)
	{
		// A trailing "d" or "D" is dropped in any case, but a one-character string is left as is.
		// So "100d" gives "100" and "D" stays "D". The input must not be null.
		if(balanceStr.length() > 1)
		{
			if (balanceStr.toUpperCase().endsWith("D"))
			{
				balanceStr = balanceStr.substring(0, balanceStr.length()-1);
			}
		}
		return balanceStr;
	}

	/**
	 * The cast to T is erased at run time, so a checked throwable is rethrown unchecked. The
	 * method never returns. Its RuntimeException return type lets callers write "throw
	 * sneakyThrow(t)" so the compiler sees that the path ends.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Pairs of entries read by decodeSegments: 0x0d then 0x81 opens a header, -1 then 0x1e ends
	 * the length field, and -2 then 0x0a follows the payload. Because bytes are compared as
	 * unsigned values from 0 to 255, -1 and -2 can only act as state tags, never as byte values.
	 */
	public static int[] segmentMarkers = { 0x0d, 0x81, (byte) -1, 0x1e, (byte) -2, 0x0a };
	
	/**
	 * Byte values that switch decodeTextSegments into UTF-8 reading, looked up through
	 * isSeparatorCode.
	 */
	public static int[] separatorCodes = { 0x82 };
	
}
