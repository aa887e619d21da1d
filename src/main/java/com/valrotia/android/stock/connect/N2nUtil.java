/*
 * Static helpers for the client. They read device and network details, map symbols and exchange
 * codes against the reference-data alias lists, compute fees from configured formulas, parse
 * signal JSON, and pull fields out of raw server responses and decode them. The symbol helpers
 * read ReferenceData's two parallel lists, where the name at index i pairs with the id at index i.
 * The fee methods read BrokerConfig.exchangeRates, and evaluateFee rewrites a formula's
 * placeholders into numbers before evaluateExpression computes it. The extract methods share one
 * scan: find a marker, take the bytes up to the next carriage return, then decode them by nibbles
 * or as hex.
 */
package com.valrotia.android.stock.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.push.RegistrationApi;
import com.valrotia.android.stock.model.DtiResult;
import com.valrotia.android.stock.model.Holding;
import com.valrotia.android.stock.model.StockQuote;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class N2nUtil {
	public static String getOsVersion(){
	    return Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns the default display's width and height in pixels, joined as text such as
	 * "1080x1920".
	 */
	public static String getScreenResolution(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
		return display.getWidth() + "x" + display.getHeight();
	}
	
	/**
	 * Returns the text after the last dot with one trailing D removed, e.g. "1155.KLD" gives "KLD"
	 * and then "KL"; text without a dot is taken whole. split drops trailing empty strings, so
	 * "A." gives "A", while "..." gives an empty array whose lookup throws. That throw, and one
	 * from a null input, are both caught and turned into an empty string.
	 */
	public static String getLastSegment(String _text){
		String _split_text = "";
		try{
			String[] eStr = _text.split("\\.");
			_split_text = eStr[eStr.length-1];
		}catch(Exception e){
			_split_text = "";
		}
		
		if(_split_text.endsWith("D")){
			_split_text = _split_text.substring(0,_split_text.length()-1);
		}
		
		return _split_text;
	}
	
	/**
	 * Walks every interface and address in enumeration order and returns the first non-loopback
	 * address of the wanted family; a colon in the text marks IPv6. IPv6 results are upper-cased
	 * with any zone suffix from % onwards cut, e.g. "fe80::1%wlan0" becomes "FE80::1". Returns an
	 * empty string when nothing matches or the interface lookup throws.
	 */
	public static String getIpAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':')<0;

						if (useIPv4) {
							if (isIPv4) 
								return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Looks up the country record for the currency symbol and turns its MAPPED_EXCHG name into the
	 * paired id through resolveSymbol, so the result is null when that name is not listed.
	 */
	public static String getMappedExchange(String baseCurrencySymbol){
		Map _cInfoMap = ReferenceData.getCountryInfo(baseCurrencySymbol);
		
		return resolveSymbol((String) _cInfoMap.get("MAPPED_EXCHG"));
	}
	
	/**
	 * Parses a yyyy-MM-dd date, adds the days through Calendar and formats the result in the same
	 * pattern. A negative count moves back, and month and year roll over, so the last day of a
	 * month plus 1 gives the first of the next month.
	 */
	public static String addDays(String _date, int numberOfDays){
		Date _dateObj = StockFormatter.parseDateStrict(_date, "yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(_dateObj);
		cal.add(Calendar.DATE, numberOfDays);
		
		return StockFormatter.formatDate(cal.getTime(), "yyyy-MM-dd");
	}
	
	/**
	 * True when the market of a symbol (its trailing D, the delayed feed, dropped) is one of the
	 * user's subscribed exchanges, which the web chart server draws; e.g. "KL" or "KLD".
	 */
	public static boolean isSupportedExchange(String exchangeCode){
		if (exchangeCode == null)
			return false;
		String code = exchangeCode.endsWith("D") ? exchangeCode.substring(0, exchangeCode.length() - 1) : exchangeCode;
		// The code is accepted whether it appears among the names or among the ids.
		return ReferenceData.getPendingNames().contains(code) || ReferenceData.getPendingIds().contains(code);
	}

	/**
	 * Finds the first name that matches case-insensitively and returns the id at the same index. A
	 * matching name whose index has no id is passed over and the search goes on. Returns null when
	 * nothing matches, so callers must check for it.
	 */
	public static String resolveSymbol(String requestedSymbol){
		List<String> _actualKeys = ReferenceData.getPendingIds();
		List<String> _aliasNames = ReferenceData.getPendingNames();
		
		String _matchingKey = null;
		for(int i=0; i < _aliasNames.size(); i++){
			if (_aliasNames.get(i).equalsIgnoreCase(requestedSymbol)) {
				if(i < _actualKeys.size()){
					_matchingKey = _actualKeys.get(i);
					break;
				}
			}
		}
		
		return _matchingKey;
	}
	
	/**
	 * Returns the SIM operator name as TelephonyManager reports it; the manager is fetched from
	 * the given context on every call.
	 */
	public static String getSimOperator(Context ctx) {
		String CARRIER_NAME = "";
		
		TelephonyManager manager = (TelephonyManager) ctx
				.getSystemService(Activity.TELEPHONY_SERVICE);
		
		String carrierName = manager.getSimOperatorName();

		CARRIER_NAME = carrierName;
		return CARRIER_NAME;
	}
	
	/**
	 * Seconds since the epoch as decimal text; the integer division drops the milliseconds.
	 */
	public static String getTimestamp(){
		return Long.toString(System.currentTimeMillis() / 1000);
	}
	
	/**
	 * Prefers SID over SI when the id list holds both, and returns null when it holds neither.
	 */
	public static String getSessionParamName(){
		String _sessionParam = null;
		
		List<String> _idList = ReferenceData.getPendingIds();
		if(_idList.contains("SID")){
			_sessionParam = "SID";
		}else if(_idList.contains("SI")){
			_sessionParam = "SI";
		}
		
		return _sessionParam;
	}
	
	/**
	 * Copies each quote's symbol into an array in list order; a null list gives an empty array
	 * rather than null.
	 */
	public static String[] toCodeArray(List<StockQuote> trades){
		if(trades == null)
			return new String[0];
		
		String[] codeArray = new String[trades.size()];
		
		int pos = 0;
		for(Iterator<StockQuote> it = trades.iterator();it.hasNext();pos++){
			StockQuote stock = it.next();
			
			codeArray[pos] = stock.getSymbol();
		}
		
		return codeArray;
	}
	
	public static String getCurrentDate(String dtPattern){
		String currentDate = "";
		String DATE_FORMAT_NOW = dtPattern;
		
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		// The text comes from StockFormatter with the caller's pattern applied to the current
		// time.
		currentDate = StockFormatter.formatDate(new Date(), dtPattern);
		
		return currentDate;
	}
	
	/**
	 * Inverse of resolveSymbol: finds the first id that matches case-insensitively and returns the
	 * name at the same index, or null. The name list is indexed without a length check, so it must
	 * be at least as long as the id list.
	 */
	public static String getAliasFor(String actualKey)
	{
		List<String> _actualKeys = ReferenceData.getPendingIds();
		List<String> _aliasNames = ReferenceData.getPendingNames();
		
		String _matchingName = null;
		for(int i=0; i < _actualKeys.size(); i++){
			if (_actualKeys.get(i).equalsIgnoreCase(actualKey)) {
				_matchingName = _aliasNames.get(i);
				break;
			}
		}
		
		return _matchingName;
	}
	
	/**
	 * Decodes the bitmap text with ByteCodec and tests one bit, counting bytes from the start and
	 * bits from the low end of each byte. For bitPos 10 the byte index is 1 and the mask is 1<<2 =
	 * 4. A position beyond the decoded bytes gives false rather than an error.
	 */
	public static boolean isBitSet(String _bitmapString, int bitPos) throws IOException
	{
		boolean isSet = false;
		int _bytePosIndx = (int)Math.floor(bitPos/8);
		int _bitPosInByte = bitPos % 8;
		
		int _testBit = 1;
		
		/* Shift bit 1 to the left by the correct number of places.
		 * Bit position 0 within a byte is the lowest-order bit. */
		_testBit = _testBit << _bitPosInByte;
		
		/* Convert your bitmap string to a byte array */
		byte[] _b = ByteCodec.decode(_bitmapString);
		if(_b.length > _bytePosIndx){
			
			int _bitByteVal = (int) _b[_bytePosIndx] & 0xFF;
			isSet = true;
			if((_bitByteVal & _testBit) != _testBit){
				/* If the binary operation does not equal the same value as testBit,
				 * at least one bit was not set, so return false */
				isSet = false;
			}
		}
		
		return isSet;
	}
	
	/**
	 * Reads the one character just before the first dot and returns true only for C or c; P and
	 * any other letter give false. The code must contain a dot with at least one character before
	 * it, or substring throws.
	 */
	public static boolean isCall(String optionCode){
		boolean isCall = false;
		
		//IOI.C5250.BMT
		String _callOrPut = optionCode.substring(optionCode.indexOf(".")-1, optionCode.indexOf("."));
		if(_callOrPut.equalsIgnoreCase("C")){
			isCall = true;
		}else if(_callOrPut.equalsIgnoreCase("P")){
			isCall = false;
		}
		
		return isCall;
	}
	
	/**
	 * Case-insensitive linear search of BrokerConfig's sector code list; a null code gives false.
	 */
	public static boolean isKnownSymbol(String _code){
		boolean _isKnown = false;
		
		if(_code != null){
			List<String> _codes = BrokerConfig.getSectorCodes();
			for(String indexCode : _codes){
				if(_code.equalsIgnoreCase(indexCode)){
					_isKnown = true;
					break;
				}
			}
		}
		
		return _isKnown;
	}
	
	/**
	 * Drops one trailing D unless the code is just "D", then checks the bare symbol against the
	 * list from tradeOptions.getUserInfo() with exact, case-sensitive matching.
	 */
	public static boolean isHoldingSymbol(String _code){
		boolean _isHolding = false;
		String _symbol = "";
		
		if(_code.length() > 1 && _code.endsWith("D")){
			_symbol = _code.substring(0,_code.length()-1);
		}else{
			_symbol = _code;
		}
		
		/* Get current holdings*/
		List<String> _holdings = BrokerConfig.tradeOptions.getUserInfo();
		if(_holdings.size()!=0){
			if(_holdings.contains(_symbol)){
				_isHolding = true;
			}
		}
		
		return _isHolding;
	}
	
	/**
	 * Reads the pri object and, when its status is ok, turns each list entry into a DtiResult. Any
	 * status other than ok throws with the server's status in the message. A missing pri, status
	 * or list gives an empty result. Any JSON error, including a required field missing from any
	 * one entry, discards the whole response and throws a generic exception.
	 */
	public static ArrayList<DtiResult> parseDtiResponse(String _data)throws Exception {
		ArrayList<DtiResult> _signals = new ArrayList<DtiResult>();
		try{
		JSONObject _r_data = new JSONObject(_data);
		if(_r_data.has("pri")){
			_r_data = _r_data.getJSONObject("pri");
			if(_r_data.has("status")){
				String _statusMsg = _r_data.getString("status");
				if(_statusMsg.equalsIgnoreCase("ok")){
					if(_r_data.has("list") && _r_data.get("list") != JSONObject.NULL){
						/*Success*/
						JSONArray _signalsArray = _r_data.getJSONArray("list");
						for(int i=0; i < _signalsArray.length(); i++)
						{
							DtiResult _aSignal = new DtiResult();
							JSONObject _sData = _signalsArray.getJSONObject(i);
							_aSignal.setId(_sData.getString("id"));
							_aSignal.setStockName(_sData.getString("class"));
							_aSignal.setHeadline(_sData.getString("event_type_name"));
							try{
								// A missing or non-numeric move becomes 0 instead of failing the
								// whole parse.
								_aSignal.setScore(_sData.getDouble("expected_percentage_move"));
							}catch(JSONException e){
								_aSignal.setScore(0d);
							}
							// Only the first letter of trade_type and trading_horizon is kept. An
							// empty value throws StringIndexOutOfBoundsException, which passes the
							// JSON handler below unchanged.
							_aSignal.setEventType(_sData.getString("trade_type").charAt(0));
							_aSignal.setTermType(_sData.getString("trading_horizon").charAt(0));
							
							JSONObject _inst = _sData.getJSONObject("instrument");
							// exchange_symbol lands in the summary, which sortByExchange matches
							// against the exchange list.
							_aSignal.setSummary(_inst.getString("exchange_symbol"));
							_aSignal.setRank(_inst.getInt("id"));
							_aSignal.setDetail(_inst.getString("currency_symbol"));
							_aSignal.setDate(_inst.getString("isin"));
							_aSignal.setSource(_inst.getString("name"));
							_aSignal.setCategory(_inst.getString("symbol_COMMON"));
							
							JSONObject _pricing = _sData.getJSONObject("pricing");
							// Pricing fields default to the text "0", so entries missing close,
							// high or volume still carry a value.
							_aSignal.setTrend("0");
							_aSignal.setStatus("0");
							_aSignal.setPeriod("0");
							
							if(_pricing.has("close")){ _aSignal.setTrend(_pricing.getString("close")); }
							if(_pricing.has("high")){ _aSignal.setStatus(_pricing.getString("high")); }
							if(_pricing.has("volume")){ _aSignal.setPeriod(_pricing.getString("volume")); }
							
							_signals.add(_aSignal);
						}
					}
				}else{
					throw new Exception("Error parsing data, status from server: " + _statusMsg);
				}
			}
		}
		}catch(JSONException e){
			e.printStackTrace();
			throw new Exception("Error parsing data. Please try again later.");
		}
		
		/* Order signals by exchange; signals from other exchanges are dropped */
		_signals = sortByExchange(_signals);
		return _signals;
	}
	
	/**
	 * Builds a new list grouped by the fixed exchange order and keeps the original order within
	 * each group. For example, entries NYSE a, MYX b and LSE c come out as b, a. Entries whose
	 * summary matches none of the names are dropped, and a null summary throws.
	 */
	private static ArrayList<DtiResult> sortByExchange(ArrayList<DtiResult> dtiResultList){
		ArrayList<DtiResult> tempList = new ArrayList<DtiResult>();
		String[] orderedExchange = {"MYX", "SGX-ST", "HKG", "SET", "JKT", "NYSE", "NASDAQ", "AMEX"};  
		for(int i=0; i<orderedExchange.length; i++){
			String exchange = orderedExchange[i];
			for(int j=0; j<dtiResultList.size();j++){
				DtiResult signal = dtiResultList.get(j);
				if(signal.getSummary().equalsIgnoreCase(exchange)){
					tempList.add(signal);
					
				}
			}
		}
		return tempList;
	}
	
	/**
	 * Shows the exception message in a one-button alert. The two-character text backslash-n is
	 * split out and rejoined with real line breaks, so "A\nB" written literally shows A and B on
	 * separate lines. The context must be an Activity, the dialog is skipped while that activity
	 * is finishing, and a BadTokenException from a window that is already gone is only logged.
	 */
	public static void showErrorDialog( final Exception e, final Context context){
		try{
			String msg = e.getMessage();
			if(msg.contains("\\n")){
				String[] splitStr = msg.split("\\\\n");
				if(splitStr.length >0){
					for(int i=0; i<splitStr.length; i++){
						if(i==0){
							msg = splitStr[i];
						}else{
							msg += "  \n"+splitStr[i];
						}
					}
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           @Override
					public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			            }
			        });
			AlertDialog dialog = builder.create();
			if(!((Activity)context).isFinishing()){
				dialog.show();
			}
		} catch (WindowManager.BadTokenException ex) {
	         ex.printStackTrace();
	    }
	}
	
	/**
	 * Strips every { and }, e.g. "{BuyTrxFee}" gives "BuyTrxFee", which is how evaluateFee turns a
	 * placeholder into an exchangeRates key.
	 */
	public static String removeBraces(String expression){
		return expression.replaceAll("[{}]", "");
	}
	
	/**
	 * Drops one trailing D; unlike isHoldingSymbol, it also turns "D" itself into an empty string.
	 */
	public static String removeDSuffix(String symbol){
		String _symbol = symbol;
		if(_symbol.endsWith("D")){
			_symbol = _symbol.substring(0,_symbol.length() - 1);
		}
		
		return _symbol;
	}
	
	/**
	 * Lower-case hex with two digits per byte, e.g. bytes 0x0A, 0xFF give "0aff"; the 0xFF mask
	 * makes negative bytes print as 80 to ff instead of with a minus sign.
	 */
	private static String bytesToHex( byte[] data )
	{
		StringBuffer buf = new StringBuffer( data.length * 2 );
		for ( int i = 0; i < data.length; ++i )
		{
			if ( ( data[i] & 0x000000FF ) < 0x10 )
			{
				// padd a 0 when length is 1
				buf.append( "0" );
			}
			buf.append( Long.toString( data[i] & 0x000000FF, 16 ) );
		}
		return buf.toString();
	}
	
	/*Convert byte array to hex value*/
	public static String toHex(byte[] data, boolean urlencoded)
	  {
	    StringBuffer buf = new StringBuffer( data.length * 2 );
	    for ( int i = 0; i < data.length; ++i )
	    {
	    	if(urlencoded){
	    		buf.append("%");
	    	}
	      if ( ( data[i] & 0x000000FF ) < 0x10 )
	      {
	        // padd a 0 when length is 1
	        buf.append( "0" );
	      }
	      buf.append( Long.toString( data[i] & 0x000000FF, 16 ) );
	    }
	    return buf.toString();
	  }
	
	public static double calculateBuyFee(double principal){
		double fee = 0;
		// When any fee records are loaded, the configured BuyTrxFee formula wins and the fixed
		// scale below is not used.
		if(BrokerConfig.exchangeRates.size() > 0){
			fee = evaluateFee("BuyTrxFee", principal);
		}else{
			/* Commission = .25% of principal, at least 20, plus 12% of the commission
			 * Clearing & Settlement Fee = .01% of principal 
			 * Stamp Duty = .005% of principal */
			
			double _commission = principal * 0.0025;
			// The !(x > 20) form also raises a NaN commission to the minimum of 20.
			if(!(_commission > 20)){
				_commission = 20;
			}
			
			double _cns = principal * 0.0001;
			double _stampDuty = principal * 0.00005;
			
			// For principal 10000: commission 25, plus 3 at 12%, stamp duty 0.5 and clearing 1, a
			// total of 29.5.
			double _total = _commission + (_commission * 0.12) + _stampDuty + _cns;
			fee = _total;
		}
		
		return fee;
	}
	
	/**
	 * Resolves a fee by name from BrokerConfig.exchangeRates, whose record name holds a formula.
	 * Each braced term is evaluated recursively and written back as a number, then
	 * evaluateExpression computes the text. {Amount} stands for the principal itself. A positive
	 * quantity on the record acts as a minimum. A name with no record throws NullPointerException.
	 */
	public static double evaluateFee(String isinCode, double principal){
		double feeValue = 0;
		
		if(!isinCode.equals("{Amount}")){
			Holding fee = BrokerConfig.exchangeRates.get(removeBraces(isinCode));
			String formulaName = fee.getName();
			
			// Splitting on + - * / leaves the operands, so "{Amount}*0.0025" yields "{Amount}" and
			// "0.0025", and only terms containing a brace are resolved.
			String[] split = formulaName.split("[+/*\\-]");
			
			for(int i=0; i<split.length; i++){
				String _split = split[i];
				if(_split.contains("{")){
					/* Check to see if the formula/isin is a defined fee within the record */
					
					double computedValue = evaluateFee(_split, principal);
					// Locale.US keeps a dot as the decimal separator that the parser reads;
					// replace swaps every occurrence. With principal 10000, "{Amount}*0.0025"
					// becomes "10000.0000*0.0025", which evaluates to 25.
					formulaName = formulaName.replace(_split, String.format(Locale.US, "%.4f", computedValue));
					
				}
			}
			
			feeValue = evaluateExpression(formulaName); 
			// With quantity 20 and a computed 12.5, the fee becomes 20; a quantity of 0 or less
			// leaves the result as computed.
			if(fee.getQuantity() > 0){
				if(!(feeValue > fee.getQuantity())){
					feeValue = fee.getQuantity();
				}
			}
		}else{
			feeValue = principal;
		}
		
		return feeValue;
	}
	
	/**
	 * Uses the SellTrxFee formula when fee records exist; otherwise the fee is 0.6% of principal
	 * on top of the buy-side fee, e.g. 10000 gives 60 + 29.5 = 89.5.
	 */
	public static double calculateSellFee(double principal){
		double fee = 0;
		
		if(BrokerConfig.exchangeRates.size() > 0){
			fee = evaluateFee("SellTrxFee", principal);
		}else{
			fee = principal * 0.006;
			fee = fee + calculateBuyFee(principal);
		}
		
		return fee;
	}

	/**
	 * Scales density-independent pixels by densityDpi / 160 (DENSITY_MEDIUM), e.g. 10 dp at 480
	 * dpi gives 30 px.
	 */
	public static float toPixels(float dps, Context context) {
		Resources r = context.getResources();
		
		float px = dps * (r.getDisplayMetrics().densityDpi / ((float) DisplayMetrics.DENSITY_MEDIUM));
		return px;
	}

	/**
	 * Only the exact text "1" counts as enabled; "0" and any other text give false, and null
	 * throws.
	 */
	public static boolean isEnabledFlag (String flag) {
		if(flag.equals("1"))
		{
			return true;
		}
		else if (flag.equals("0")) {
			return false;
		}
		return false;
	}
	
	/**
	 * Splits at the last dot into a prefix and a code, then rewrites the code. When the portfolio
	 * delayed feed is shown and lists the code, D is appended. Otherwise a matching name is
	 * swapped for its paired id, or the code stays as is. E.g. "A.KL" gives "A.KLD" when KL is
	 * delayed. Null or empty input is returned unchanged; input without a dot makes substring(0,
	 * -1) throw.
	 */
	public static String toInternalCode (String symbolWithExchange) {
		if(symbolWithExchange==null || symbolWithExchange.length()<=0)
			return symbolWithExchange;
		
		int pos = symbolWithExchange.lastIndexOf(".");
		String exchange = symbolWithExchange.substring(0, pos);
		String code = symbolWithExchange.substring(symbolWithExchange.lastIndexOf(".") + 1, symbolWithExchange.length());
		
		List<String> _actualKeys = ReferenceData.getPendingIds();
		List<String> _aliasNames = ReferenceData.getPendingNames();
		
		List marketStatuses = BrokerConfig.tradeOptions.getPortfolioDelayFeedExchanges();
		boolean _isMyxOpen = false;
		/* Check to see if there is trading allowed */
		if(BrokerConfig.tradeOptions.isShowPortfolioDelayFeed()){
			if(marketStatuses.contains(code))
				_isMyxOpen = true;
		}
		
		String _matchingKey = code;
		if(_isMyxOpen){
			_matchingKey = code+"D";
		}else{
			/* Do matching */
			int size = _actualKeys.size() <= _aliasNames.size() ? _actualKeys.size() : _aliasNames.size();
			for(int i=0; i < size; i++){
				if (code.equalsIgnoreCase(_aliasNames.get(i))) {
					_matchingKey = _actualKeys.get(i);
					break;
				}
			}
		}
		
		String retVal = exchange+"."+_matchingKey;
		
		return retVal;
	}
	
	/**
	 * Inverts each character's bits, then reads its high and low 4 bits as two digits. Nibbles 0
	 * to 9 become '0' to '9', nibble 10 lands on ':' and marks the value negative while adding
	 * nothing, and 11 to 15 become spaces. E.g. 0xED inverts to 0x12 and yields "12". Any ':'
	 * nibble puts a single '-' in front of the whole text.
	 */
	public static String nibbleToText(String input){
		String parsedText = "";
		
		boolean found = false;
		int size = input.length();
		int i=0;
		for(i=0; i<size; i++)
		{
			char ch = (char)input.charAt(i);
			// Inverting the 16-bit char sets the upper byte too, but only bits 0 to 7 are read
			// below.
			ch = (char)~ch;
			char high = (char) (((int) (ch>>4 & 0xf)) + '0');
			char low = (char) (((int) (ch & 0xf)) + '0');

			if(Character.isDigit(high))
				parsedText += String.valueOf(high);
			else if ((byte)high==':')
				found= true;
			else
				parsedText += String.valueOf(' ');
			
			if(Character.isDigit(low))
				parsedText += String.valueOf(low);
			else if ((byte)low==':')
				found=true;
			else
				parsedText += String.valueOf(' ');
		}
		
		if(found)
			parsedText = "-"+parsedText;
		
		return parsedText;
	}
	
	/**
	 * Same decoding as nibbleToText, applied to raw bytes. The sign extension in the cast to char
	 * does not change the result, since only the low eight bits are read; e.g. byte 0xC7 yields
	 * "38".
	 */
	public static String nibbleBytesToText(byte[] inputBytes){
		
		String parsedText = "";
		boolean found = false;
		int size = inputBytes.length;
		int i=0;
		for(i=0; i<size; i++)
		{
			char ch = (char)inputBytes[i];
			ch = (char)~ch;
			char high = (char) (((int) (ch>>4 & 0xf)) + '0');
			char low = (char) (((int) (ch & 0xf)) + '0');

			if(Character.isDigit(high))
				parsedText += String.valueOf(high);
			else if ((byte)high==':')
				found= true;
			else
				parsedText += String.valueOf(' ');
			
			if(Character.isDigit(low))
				parsedText += String.valueOf(low);
			else if ((byte)low==':')
				found=true;
			else
				parsedText += String.valueOf(' ');
		}
		
		if(found)
			parsedText = "-"+parsedText; 
		
		return parsedText;
	}
	
	/**
	 * Encodes the text as ISO-8859-1 bytes and keeps only ASCII letters as they are. Every other
	 * byte, digits and spaces included, becomes % and two upper-case hex digits, e.g. "a1 " gives
	 * "a%31%20". The formatter prints bytes above 127 unsigned, so é gives "%E9". Characters
	 * outside ISO-8859-1 become '?' before encoding.
	 */
	public static String urlEncode(String input){
		String str = "";
		byte[] bytes = new byte[0];
		
		try {
			bytes = input.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		for(byte b : bytes){
			// remain non-encoded characters in Uppercase or Lowercase
			if((b > 64 && b < 91) || (b > 96 && b < 123)){ 
				str += (char) b;
			}else{
				str += "%" + String.format("%1$02X", b);
			}
	    }
		
		return str;
	}
	
	/**
	 * Encrypts the default-charset bytes of clear with AES in ECB mode without padding. The clear
	 * text must therefore fill whole 16-byte blocks, or doFinal throws IllegalBlockSizeException.
	 * The key must be 16, 24 or 32 bytes long.
	 */
	public static byte[] aesEncrypt(byte[] raw, String clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear.getBytes());
	    
		return encrypted;
		
	}
	
	/* Scramble input characters and URL-encode the result:
	 *  Split the input into two halves (the first half takes the extra character of an odd length).
	 *  For each pair of characters, one from each half (a missing second character counts as 0):
	 *    First result: the upper nibble of the first character with the lower nibble of the second.
	 *    Second result: the lower nibble of the first character with the upper nibble of the second.
	 *    XOR both results with 0xf8 and append them, first result first. */
	public static String scrambleAndEncode(String input){
		String str = "";
		
		int len = input.length();
		if(len > 0){
			// i is the size of the first half, rounded up; length 5 gives 3, pairing positions 0
			// with 3 and 1 with 4, and 2 with a zero.
			int i = len / 2 + (len % 2);
			for(int x=0; x<i; x++){
				char firstByte = input.charAt(x);
				char secondByte;
				// Only an odd length runs past the end, and only on the last pair.
				if((i + x) > len-1){
					secondByte = (char)0;
				}else{
					secondByte = input.charAt(i + x);
				}

				// combine the lower nibbles of the first byte and the higher nibbles of the second byte
				int result1 =  (firstByte & 0x0f) | (secondByte & 0xf0);

				// combine the higher nibbles of the first byte and the lower nibbles of the second byte
				int result2 =  (firstByte & 0xf0) | (secondByte & 0x0f);

				// xor above results with 0xf8
				result1 = result1 ^ 0xf8;
				result2 = result2 ^ 0xf8;

				str += (char) result2;
				str += (char) result1;
			}
		}
		
		// Each pair adds two characters, so an odd input grows by one; the whole result then
		// passes through urlEncode, which escapes everything except ASCII letters.
		return urlEncode(str);
	}
	
	/**
	 * Recursive-descent evaluator over the formula text. An anonymous object keeps the cursor pos
	 * and the current character ch, parseExpression starts it, and each level calls the one below
	 * it for higher precedence. Spaces between tokens are skipped. Leftover text, an unknown
	 * function or an unexpected character throws RuntimeException. E.g. "2+3*4^2" computes 4^2 and
	 * then 3*16 before the addition, giving 50.
	 */
	public static double evaluateExpression(final String str) {
		return new Object() {
	        int pos = -1, ch;
	        
	        boolean consume(int charToEat) {
	        	while (ch == ' ') nextChar();
	        	if (ch == charToEat) {
	        		nextChar();
	        		return true;
	            }
	        	
	            return false;
	        }
	        
	        void nextChar() {
	        	// -1 marks the end of input and matches no character test.
	        	ch = (++pos < str.length()) ? str.charAt(pos) : -1;
	        }
	        
	        double parseExpression() {
	        	nextChar();
	        	double x = parseAddSub();
	            // pos short of the length means text was left unparsed, e.g. "2)" stops after the
	            // 2 and throws.
	            if (pos < str.length()) throw new RuntimeException("Unexpected: " + (char)ch);
	            return x;
	        }
	        
	        // Grammar:
	        // expression = term | expression `+` term | expression `-` term
	        // term = factor | term `*` factor | term `/` factor
	        // factor = `+` factor | `-` factor | `(` expression `)` | number
	        //        | functionName `(` expression `)` | functionName factor
	        //        | factor `^` factor

	        double parseAddSub() {
	            double x = parseMulDiv();
	            for (;;) {
	                if      (consume('+')) x += parseMulDiv(); // addition
	                else if (consume('-')) x -= parseMulDiv(); // subtraction
	                else return x;
	            }
	        }
	        
	        double parseFactor() {
	        	if (consume('+')) return  parseFactor(); // unary plus
	            // Unary minus applies to the whole factor, power included, so "-2^2" gives -4.
	            if (consume('-')) return -parseFactor(); // unary minus

	            double x;
	            int startPos = this.pos;
	            if (consume('(')) { // parentheses
	                x = parseAddSub();
	                consume(')');
	            } else if ((ch >= '0' && ch <= '9') || ch == '.') { // numbers
	                while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
	                // Digits and dots are taken greedily, so text such as "1.2.3" reaches
	                // Double.parseDouble and throws NumberFormatException.
	                x = Double.parseDouble(str.substring(startPos, this.pos));
	            } else if (ch >= 'a' && ch <= 'z') { // functions
	                while (ch >= 'a' && ch <= 'z') nextChar();
	                String func = str.substring(startPos, this.pos);
	                x = parseFactor();
	                // Function names must be lower case, and the trig functions take degrees, so
	                // "sin 90" and "sin(90)" both give 1.
	                if (func.equals("sqrt")) x = Math.sqrt(x);
	                else if (func.equals("sin")) x = Math.sin(Math.toRadians(x));
	                else if (func.equals("cos")) x = Math.cos(Math.toRadians(x));
	                else if (func.equals("tan")) x = Math.tan(Math.toRadians(x));
	                else throw new RuntimeException("Unknown function: " + func);
	            } else {
	                throw new RuntimeException("Unexpected: " + (char)ch);
	            }

	            // The exponent is itself a parseFactor, so ^ groups right to left: 2^3^2 is 2^9 =
	            // 512.
	            if (consume('^')) x = Math.pow(x, parseFactor()); // exponentiation

	            return x;
	        }
	        
	        double parseMulDiv() {
	            double x = parseFactor();
	            for (;;) {
	                // Loops left to right, so 8/4/2 gives 1.
	                if      (consume('*')) x *= parseFactor(); // multiplication
	                else if (consume('/')) x /= parseFactor(); // division
	                else return x;
	            }
	        }
	    }.parseExpression();
	}
	
	/**
	 * Returns the text between the first "ERROR," and the next space, e.g. "ERROR,1234 Bad" gives
	 * "1234". A space must follow the code. Without "ERROR," the search starts at index 5.
	 */
	public static String parseErrorCode(String errorResponse){
		String errorCode = "";
		int errorCodeStart = errorResponse.indexOf("ERROR,")+6;
		int errorCodeEnd = errorResponse.indexOf(" ", errorCodeStart);
		errorCode = errorResponse.substring(errorCodeStart, errorCodeEnd);
		
		return errorCode;
	}
	
	/**
	 * Finds the marker in the response read as ISO-8859-1, where each byte is one character, so
	 * the string index doubles as a byte offset. The value runs to the next carriage return and is
	 * nibble-decoded. If no carriage return follows, the length is negative and the array
	 * allocation throws.
	 */
	public static String extractTrimmedValue(byte[] _rawResponse, String paramNameStartSeq, boolean rawMode){
		String _value = "";
		int _paramIndxStart = -1;
		String _temp = null;
		
		try{
			_temp = new String(_rawResponse, "ISO-8859-1");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		_paramIndxStart = _temp.indexOf(paramNameStartSeq) + paramNameStartSeq.length();
		
		int _paramLen = (_temp.indexOf("\r", _paramIndxStart) - _paramIndxStart);
		byte[] _x = new byte[_paramLen];
		System.arraycopy(_rawResponse, _paramIndxStart, _x, 0, _x.length);

		try {
			_value = nibbleToText(new String(_x,"ISO-8859-1"));
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		// Each byte decodes to two characters, so dropping one removes the final nibble's digit or
		// space; an empty decoded value makes substring throw.
		return _value.substring(0, _value.length()-1).trim();
	}
	
	/**
	 * String form of extractTrimmedValue: the string index is used as an offset into its
	 * ISO-8859-1 bytes, which match one to one, and the decoding and trimming are the same.
	 */
	public static String extractValue(String _rawResponse, String paramNameStartSeq, boolean rawMode){
		String _value = "";
		int _paramIndxStart = -1;
		
		_paramIndxStart = _rawResponse.indexOf(paramNameStartSeq) + paramNameStartSeq.length();
		
		int _paramLen = (_rawResponse.indexOf("\r", _paramIndxStart) - _paramIndxStart);
		byte[] _x = new byte[_paramLen];
		try {
			System.arraycopy(_rawResponse.getBytes("ISO-8859-1"), _paramIndxStart, _x, 0, _x.length);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			_value = nibbleToText(new String(_x,"ISO-8859-1"));
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		return _value.substring(0, _value.length()-1).trim();
	}
	
	/**
	 * Takes the same carriage-return-terminated span after the marker and returns it as %-prefixed
	 * lower-case hex, e.g. bytes 0x01 0xAB give "%01%ab".
	 */
	public static String extractHexValue(byte[] _rawResponse, String paramNameStartSeq, boolean rawMode){
		String _value = "";
		int _paramIndxStart = -1;
		String _temp = null;
		
		try{
			_temp = new String(_rawResponse, "ISO-8859-1");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		_paramIndxStart = _temp.indexOf(paramNameStartSeq) + paramNameStartSeq.length();
		
		int _paramLen = (_temp.indexOf("\r", _paramIndxStart) - _paramIndxStart);
		byte[] _x = new byte[_paramLen];
		System.arraycopy(_rawResponse, _paramIndxStart, _x, 0, _x.length);

		_value = toHex(_x, true);
		
		return _value;
	}
	
	/**
	 * Takes the same span as extractHexValue. When the global tradeOptions setting reports raw
	 * mode, the bytes come back as text in the default charset; otherwise they come back as
	 * %-prefixed hex.
	 */
	public static String extractValueByMode(byte[] _rawResponse, String paramNameStartSeq, boolean rawMode){
		String _value = "";
		int _paramIndxStart = -1;
		String _temp = null;
		
		try{
			_temp = new String(_rawResponse, "ISO-8859-1");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		_paramIndxStart = _temp.indexOf(paramNameStartSeq) + paramNameStartSeq.length();
		
		int _paramLen = (_temp.indexOf("\r", _paramIndxStart) - _paramIndxStart);
		byte[] _x = new byte[_paramLen];
		System.arraycopy(_rawResponse, _paramIndxStart, _x, 0, _x.length);

		if(BrokerConfig.tradeOptions.isRawMode()){
			_value = new String(_x);
		}else{
			_value = toHex(_x, true);
		}
		
		return _value;
	}
	
	/**
	 * String form of extractValueByMode; the ISO-8859-1 bytes keep string index and byte offset in
	 * step.
	 */
	public static String extractStringValue(String _rawResponse, String paramNameStartSeq, boolean rawMode){
		String _value = "";
		int _paramIndxStart = -1;
		
		_paramIndxStart = _rawResponse.indexOf(paramNameStartSeq) + paramNameStartSeq.length();
		
		int _paramLen = (_rawResponse.indexOf("\r", _paramIndxStart) - _paramIndxStart);
		byte[] _x = new byte[_paramLen];
		System.arraycopy(_rawResponse.getBytes(Charset.forName("ISO-8859-1")), _paramIndxStart, _x, 0, _x.length);

		if(BrokerConfig.tradeOptions.isRawMode()){
			_value = new String(_x);
		}else{
			_value = toHex(_x, true);
		}

		return _value;
	}
	
	/**
	 * Returns a copy of the bytes between the marker and the next carriage return, undecoded;
	 * marker "K=" in "K=ab\r" gives the two bytes a and b.
	 */
	public static byte[] extractBytes(byte[] _rawResponse, String paramNameStartSeq, boolean rawMode){
		int _paramIndxStart = -1;
		String _temp = null;
		
		try{
			_temp = new String(_rawResponse, "ISO-8859-1");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		_paramIndxStart = _temp.indexOf(paramNameStartSeq) + paramNameStartSeq.length();
		
		int _paramLen = (_temp.indexOf("\r", _paramIndxStart) - _paramIndxStart);
		byte[] _x = new byte[_paramLen];
		System.arraycopy(_rawResponse, _paramIndxStart, _x, 0, _x.length);
		
		return _x;
	}
	
	/**
	 * Skips past the first blank line of the response and nibble-decodes the rest into digit text.
	 * That text, with "00" appended, is the clear text. Its first eight characters, repeated, form
	 * a 16-byte AES key. The encrypted block is returned as lower-case hex. Any failure is
	 * rethrown unchecked, with the method name and the cause in the message.
	 */
	public static String generateAesKey(byte[] inputBytes){
		String paddedKey = null;
		String encryptedPaddedKey = null;
		try{
			//Skip everything up to and including the first CR LF CR LF sequence
			int dCount = 0;
			int j = -1;
			
			// Any byte other than CR or LF resets the count, and a stray LF with no CR before it
			// leaves it at zero. The scan ends on the LF that brings the count to 4, so CR CR CR
			// LF ends it as well.
			for(int i=0, len=inputBytes.length; i < len; i++){
				if(inputBytes[i] == 0x0D)
				{
					dCount++;
				}else if (inputBytes[i] == 0x0A)
				{
					if(dCount != 0)
					{
						dCount++;
						if(dCount == 4)
						{
							// j points just past that LF, at the first byte of the body.
							j = ++i;
							break;
						}
					}
				}else{
					dCount = 0;
				}
			}
			
			// Without a blank line, the whole input is decoded.
			if(j != -1)
			{
				// New byte[]
				int size = inputBytes.length-j;
				byte[] tmp = new byte[size];
				System.arraycopy(inputBytes, j, tmp, 0, size);
				inputBytes = tmp;
			}else{
				//Start at pos 0
				byte[] tmp = new byte[inputBytes.length];
				System.arraycopy(inputBytes, 0, tmp, 0, inputBytes.length);
				inputBytes = tmp;
			}
			
			String subStr = nibbleBytesToText(inputBytes);
			
			if(subStr != null){
				// Drops the first and the last decoded characters.
				String finalStrKey = subStr.substring(1,subStr.length()-1);
				// The trimmed text needs at least eight characters. For the clear text plus "00"
				// to fill whole 16-byte blocks, it must be 14 characters long, or 14 plus a
				// multiple of 16.
				String paddedRef = finalStrKey.substring(0,8);
				String paddedInit = paddedRef+paddedRef;
				paddedKey = finalStrKey+"00";
				
				encryptedPaddedKey = bytesToHex(aesEncrypt(paddedInit.getBytes(), paddedKey));
			}
		}catch(Exception ex){
			// The throw keyword lets the compiler see that this path ends, although sneakyThrow
			// itself never returns.
			throw N2nUtil.<RuntimeException>sneakyThrow(new Exception("N2NUtil:generateAESKey:"+ex.toString()));
		}
		
		return encryptedPaddedKey;
	}
	
	/**
	 * Reads versionName from this app's own package info; a failed package lookup gives an empty
	 * string.
	 */
	public static String getAppVersionName(Context context) {
	    PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {}
	    return pInfo == null ? "" : pInfo.versionName;
	}
	
	/**
	 * Returns the active network's type name, plus a bracketed "[extra - subtype]" suffix when
	 * either part is non-blank. E.g. type MOBILE with subtype LTE and no extra info gives "MOBILE[
	 * - LTE]". Extra info that is null, or the literal text "null", counts as empty. With no
	 * active network the result is an empty string.
	 */
	public static String getNetworkInfo(Context context){
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(manager.getActiveNetworkInfo() == null) return "";
		String networkInfo = manager.getActiveNetworkInfo().getTypeName();
		String wifiName = manager.getActiveNetworkInfo().getExtraInfo();
		
		if(wifiName == null || (wifiName != null && wifiName.equalsIgnoreCase("null")))
		{
			wifiName = "";
		}
		
		if(wifiName.length() > 0 || (manager.getActiveNetworkInfo().getSubtypeName() != null && manager.getActiveNetworkInfo().getSubtypeName().trim().length() > 0))
		{
			networkInfo += "["+wifiName+" - "+manager.getActiveNetworkInfo().getSubtypeName()+"]";
		}
		
		return networkInfo;
	}
	
	public static String getDeviceIdentifier(Context context){
		// The push registration id from RegistrationApi serves as the device identifier.
		return RegistrationApi.getGcmRegistrationId(context);
	}
	
	/**
	 * Leaves out the maker when the model text already starts with it, a case-sensitive test.
	 * capitalize upper-cases the first letter of each space-separated word, so maker "abc" and
	 * model "X1" give "Abc X1".
	 */
	public static String getDeviceModel(){
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return org.apache.commons.lang.WordUtils.capitalize(model);
	    } else {
	        return org.apache.commons.lang.WordUtils.capitalize(manufacturer) + " " + model;
	    }
	}
	
	public static String getPlatformName(){
		return "ANDROID";
	}

	/* Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
