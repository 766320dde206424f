/*
 * Talks to a license server. getUrlData builds the request as key:value lines. doServerChecker
 * encodes that text with JNISDK_LITE.UrlEasyEncodeEx_Bin, sends it by POST to the given URL and
 * turns the reply into a single int. A reply starting with "ng" gives the server's own code. Any
 * other reply must be an even-length hex string, which is turned into bytes and decoded by
 * JNISDK_LITE.ServerEasyDecodeEx_Bin with the caller's path and key. getWifiMacAddress and
 * getMACAddress produce an uppercase hardware address with the separators removed.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class PPLicenseChecker {
	private static final String TAG				= "PPLicenseChecker";
	public static final String URL		= "http://license-server.example/Register/LicenseManage.dll?v=100&dt=YOUR_DT_TOKEN";	
	private Context mContext = null;
	
	/**
	 * Passed to both the encoder and the decoder, so outgoing and incoming data use the same
	 * product id.
	 */
	public static final short ENCODE_DECODE_PRODUCT_ID = 0x0a;
	
	public PPLicenseChecker(Context aContext)
	{
		mContext = aContext;
	}

	/*********************************************	初階設定參數	*********************************************/
	/** 送出請求命令的Field */
	private static final String PARAM_CMD	= "cmd";
	/** 送出請求命令 – 查詢是否為合法授權用戶 */
	public static final String PARAM_CMD_QUERY	= "query";
	/** 送出請求命令 – 為新用戶註冊建立紀錄 */
	public static final String PARAM_CMD_REGISTER	= "register";
	
	/** 送出請求資料 - 用戶授權序號 */
	private static final String PARAM_SNID	= "snid";
	
	/** 送出請求資料 - 用戶裝置資訊 */
	private static final String PARAM_HWID	= "hwid";
	
	/** 送出請求資料 - 用戶所使用的裝置類別，共分為四類： */
	private static final String PARAM_DTYPE	= "dtype";
	
	/** 送出請求資料 - 送出登錄表單時所填寫的EMAIL資料 */
	private static final String PARAM_EMAIL	= "email";
	
	/*********************************************	接收到結果後	*********************************************/
	/** 接收到結果 - 回傳代碼 */
	private static final String PARAM_RET_CODE	= "code";
	
	/** 接收到結果 - 用戶裝置資訊 */
	private static final String PARAM_RET_HWID	 = "hwid";
	
	
	/*********************************************	註冊命令	*********************************************/
	/** 成功註冊完成 */
	public static final int RET_REGISTER_OK	= 1;
	
	/** 成功查詢到已註冊過  */
	public static final int RET_QUERY_ACTIVED	= 3;
	
	/** 查詢錯誤訊息  */
	/** 送出參數錯誤  */
	public static final int RET_PARAM_ERR		= -2;
	/** 合法序號或價格代碼錯誤 */
	public static final int RET_SNID_ERR		= -3;
	/** 已註冊登錄超過註冊名額 */
	public static final int RET_QUOTA_ERR		= -4;
	/** 登錄的合法序號或價格代碼不符合  */
	public static final int RET_REGISTER_SN_ERR	= -21;
	/** 伺服器錯誤 */
	public static final int RET_CODE_REGISTER_SVR_ERR	= -24;
	/** 找不到該裝置 */
	public static final int RET_DEVID_NOFOUND	= -25;
	
	/** 未知錯誤 */
	public static final int RET_UNKNOW_ERR		= -1;
	/** 沒找到資料 */
	public static final int RET_NOFOUND			= -11;
	
	/**
	 * Values for the dtype field; each one is a distinct power of two.
	 */
	public static final int PARAM_DTYPE_IPHONE		= 1;
	public static final int PARAM_DTYPE_ANDROID		= 2;
	public static final int PARAM_DTYPE_WP7			= 4;
	public static final int PARAM_DTYPE_WP8			= 8;
	
	
	/**
	 * Returns uppercase hex with no separators, or an empty string when neither WifiManager nor
	 * the wlan0 and eth0 interfaces give an address.
	 */
	public static String getWifiMacAddress(Context context) {
		String storedMac;
		WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiMan!= null) {
            storedMac = wifiMan.getConnectionInfo().getMacAddress();
        } else 
            storedMac = "";
		
		// A null or all-placeholder address from WifiManager counts as unusable, so the network
		// interfaces are read directly, trying wlan0 first and eth0 only if that gives an empty
		// string.
		if(storedMac == null || "02:00:00:00:00:00".equalsIgnoreCase(storedMac)) {
			storedMac = getMACAddress("wlan0");
			PPLog.debugLog("Debug20180410", "get wlan0");
			if(storedMac.length() == 0) {
				PPLog.debugLog("Debug20180410", "get eth0");
				storedMac = getMACAddress("eth0");
			}
		} else {
			// A usable address is read again and uppercased, so both paths return the same case;
			// when WifiManager is null the value stays as an empty string.
			if(wifiMan != null)
				storedMac = wifiMan.getConnectionInfo().getMacAddress().toUpperCase();
		}
		PPLog.debugLog("Debug20180410", "getWifiMacAddress = " + storedMac);
		storedMac = storedMac.replace(":", "");
		return  storedMac;
	}
	
	/**
	 * Matches interface names ignoring case, and with a null name the first interface listed is
	 * used; returns an empty string on no match, on a null hardware address, or on any exception.
	 */
	public static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
				   if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
				}
			  byte[] mac = intf.getHardwareAddress();
			  // Returns on the first matching interface, so a match without a hardware address
			  // ends the search instead of moving on.
			  if (mac==null) return "";
			  StringBuilder buf = new StringBuilder();
			  // %02X prints a negative byte as two unsigned digits, so -1 gives FF and six bytes
			  // always give twelve characters once the colons are gone.
			  for (byte aMac : mac) buf.append(String.format("%02X:",aMac));  
			  if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
			  String resultMacAddress = buf.toString();
			  resultMacAddress = resultMacAddress.replace(":", "");
			  return resultMacAddress;
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Values are concatenated without escaping, so a null becomes the text "null" and a newline
	 * inside a value adds a line; for example aType PARAM_DTYPE_ANDROID gives the line "dtype:2".
	 */
	public static String getUrlData(String aCmd, String aSnid, String aDevice, int aType, String aEmail)
	{
		String sendData = "";
		sendData += PARAM_CMD;
		sendData += ":";
		sendData += aCmd;
		sendData += "\n";
		
		sendData += PARAM_SNID;
		sendData += ":";
		sendData += aSnid;
		sendData += "\n";
		
		sendData += PARAM_HWID;
		sendData += ":";
		sendData += aDevice;
		sendData += "\n";
		
		sendData += PARAM_DTYPE;
		sendData += ":";
		sendData += aType;
		sendData += "\n";
		
		sendData += PARAM_EMAIL;
		sendData += ":";
		sendData += aEmail;
		sendData += "\n";
		return sendData;
	}

	/**
	 * Produced locally and kept well below the server's codes, so callers can tell a transport or
	 * parse failure from a server answer.
	 */
	public static final int RET_LICENSE_CHECKER_UNKNOW_ERROR = -5000;
	public static final int RET_LICENSE_CHECKER_DATA_NULL_ERROR = -5001;
	public static final int RET_LICENSE_CHECKER_DATA_LENGTH_ERROR = -5002;
	public static final int RET_LICENSE_CHECKER_TIMEOUT_ERROR = -5003;
	public static final int RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR = -5004;
	public static final int RET_LICENSE_CHECKER_URL_NULL_ERROR = -5005;
	
	
	/**
	 * Result is RET_LICENSE_CHECKER_DATA_NULL_ERROR or RET_LICENSE_CHECKER_DATA_LENGTH_ERROR for
	 * null or empty input, RET_LICENSE_CHECKER_TIMEOUT_ERROR on a socket timeout, and
	 * RET_LICENSE_CHECKER_URL_NULL_ERROR when encoding gives no bytes.
	 * RET_LICENSE_CHECKER_UNKNOW_ERROR covers other exceptions and bad replies. Otherwise it is
	 * the server's "ng" code or the decoder's result.
	 */
	public int doServerChecker(String aURL, String aSendData, String aKey, String aPath)
	{
		PPLog.debugLog(TAG, "PPLicenseChecker/doServerChecker : aURL = " + aURL);
		PPLog.debugLog(TAG, "PPLicenseChecker/doServerChecker : aSendData = " + aSendData);
		// Only whether a key was given is logged, never its value.
		PPLog.debugLog(TAG, "PPLicenseChecker/doServerChecker : aKey = " + (aKey != null ? "<hidden>" : null));
		PPLog.debugLog(TAG, "PPLicenseChecker/doServerChecker : aPath = " + aPath);
		
		int doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
		
		if((aURL != null) && (aSendData != null))
		{
			int nURLSize = aURL.length();
			int nDataSize = aSendData.length();
			if((nURLSize > 0) && (nDataSize > 0))
			{
				// Only the connect timeout is set; a timeout while connecting becomes
				// RET_LICENSE_CHECKER_TIMEOUT_ERROR through the SocketTimeoutException handler.
				int timeout = 5000;
				try
				{
					HttpURLConnection conn = (HttpURLConnection)new URL(aURL).openConnection();
					if(conn != null)
					{
						int retCode;
						int retCode_zeroed;
						
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setUseCaches(false);
						conn.setConnectTimeout(timeout);
						
						// Sized at twice the character count plus 10, so a 40-character request
						// gets a 90-byte buffer; the encoder's return value, not the buffer size,
						// gives the real length.
						byte pData[] = new byte[nDataSize * 2 + 10];
						PPLog.releaseLog("Debug20181022", "要確保資料陣列的大小是否足夠? 預期大小 = " + (nDataSize * 2 + 10) + ", nDataSize = " + nDataSize);
						retCode = JNISDK_LITE.UrlEasyEncodeEx_Bin(
								aSendData.getBytes(),
								aSendData.getBytes().length,
								pData,
								ENCODE_DECODE_PRODUCT_ID);
						

						
						PPLog.releaseLog("Debug20181022", "要確保資料陣列的大小是否足夠? 預期大小 = " + (nDataSize * 2 + 10) + ", nDataSize = " + nDataSize);
						// The same input is encoded again into a buffer that is explicitly
						// zero-filled; its result is only logged, and both buffers are written to
						// notzeroed.bin and zeroed.bin under Const.ROOT_DIR, with write errors
						// only logged.
						byte pData2[] = new byte[nDataSize * 2 + 10];
						for(int i = 0; i < pData2.length; i++)
							pData2[i] = 0;
						
						retCode_zeroed = JNISDK_LITE.UrlEasyEncodeEx_Bin(
								aSendData.getBytes(),
								aSendData.getBytes().length,
								pData2,
								ENCODE_DECODE_PRODUCT_ID);
						

						try {
							File file = new File(Const.ROOT_DIR + "notzeroed.bin");
							BufferedOutputStream bos;
							FileOutputStream os;
								os = new FileOutputStream(file);
								bos = new BufferedOutputStream(os);
								bos.write(pData);
								bos.flush();
								bos.close();
							
							file = new File(Const.ROOT_DIR + "zeroed.bin");
								os = new FileOutputStream(file);
								bos = new BufferedOutputStream(os);
								bos.write(pData2);
								bos.flush();
								bos.close();
								
						} catch (Exception e) {
							PPLog.releaseLog("Debug20181022", e.getMessage(), e);
						}

						
						

						PPLog.releaseLog(TAG, "PPLicenseChecker : aSendData = " + aSendData);
						
						PPLog.releaseLog(TAG, "PPLicenseChecker : query encode result, retCode = " + retCode);
						PPLog.releaseLog(TAG, "PPLicenseChecker : query encode result, retCode_zeroed = " + retCode_zeroed);
	                    // A positive encoder result is the number of valid bytes in pData; zero or
	                    // a negative result skips the request and gives
	                    // RET_LICENSE_CHECKER_URL_NULL_ERROR.
	                    if(retCode > 0)
	                    {
	                    	int i;
	                    	
	        				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	                        conn.setRequestProperty("Content-Length", String.valueOf(retCode));
	                        
	                        // Only the first retCode bytes are sent, matching the Content-Length
	                        // header set just above.
	                        byte[] datas = new byte[retCode];
	                        for(i=0;i<datas.length;i++){
	                        	datas[i] = pData[i];
	                        }
	                        
	        				try {
								File file = new File(Const.ROOT_DIR + "senddata.bin");
								BufferedOutputStream bos;
								FileOutputStream os;
									os = new FileOutputStream(file);
									bos = new BufferedOutputStream(os);
									bos.write(datas);
									bos.flush();
									bos.close();
								
	        				} catch (Exception e) {
								PPLog.releaseLog("Debug20181022", e.getMessage(), e);
							}
								
							try
							{
								OutputStream os = conn.getOutputStream();
								DataOutputStream dos = new DataOutputStream(os);
								dos.write(datas);
								// Reply lines are read as UTF-8 and joined with no separator, so a
								// hex body split over several lines is checked as one string.
								BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF8"));
								String getReceiveData = "";
								String inputLine;
								while ((inputLine = in.readLine()) != null)
								{
									getReceiveData = getReceiveData + inputLine;
								}
								
								PPLog.debugLog(TAG, "PPLicenseChecker : getReceiveData = " + getReceiveData);
								
								receive:
								{
                    			// The character at index 2 is skipped and the rest is parsed as an
                    			// int, so a reply "ng:-25" gives -25, RET_DEVID_NOFOUND. Text that
                    			// is not a number leaves RET_LICENSE_CHECKER_UNKNOW_ERROR. An
                    			// empty reply makes charAt throw, which the outer generic handler
                    			// logs with the same result.
                    			if(getReceiveData.charAt(0) == 'n' && getReceiveData.charAt(1) == 'g') {
                    				
                    				int length = getReceiveData.length();
                    			
									String ret_detail = "";
									for(int j = 3; j < length; j++)
                    					ret_detail += getReceiveData.charAt(j);
                    				
                    				try {
                    					doSuccess = Integer.valueOf(ret_detail);
                    				}catch(NumberFormatException er) {
                    					PPLog.debugLog(TAG, " length = " + length, er);
                    				}
                    				
                    				PPLog.releaseLog("Debug20181022", "Server 檢查授權記錄失敗, doSuccess = " + doSuccess);
                					PPLog.releaseLog("Debug20181022", "Server 檢查授權記錄失敗, 資料長度 = " + retCode);
                					
                    				// On an "ng" reply every sent byte is logged in hex to show
                    				// what the server rejected.
                    				for(int ai = 0; ai < retCode; ai++)
                    					PPLog.releaseLog("Debug20181022", "i = " + ai + ", data = 0x" + Integer.toHexString(datas[ai]));
                    				
                    				in.close();
                    				break receive;
                    			}
                    			
								if(getReceiveData == null)
								{
									doSuccess = RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR;
									in.close();
									break receive;
								}
									
								
								// Two hex digits make one byte, so an odd length cannot be
								// converted and gives RET_LICENSE_CHECKER_UNKNOW_ERROR.
								int l = getReceiveData.getBytes().length;
								boolean doDataVaild = true;
								if(l % 2 != 0)
								{
									doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
									in.close();
									break receive;
								}
								
								// Each byte must be 0-9, a-f or A-F; a single other character
								// marks the whole reply invalid.
								for(i = 0; i < l; i++)
								{
									int x = getReceiveData.getBytes()[i];
									if(((x >= 0x61) && (x <= 0x66)) || ((x >= 0x41) && (x <= 0x46)) || ((x >= 0x30) && (x <= 0x39)))
									{	
									}
									else
									{
										doDataVaild = false;
										break;
									}
								}
								PPLog.debugLog(TAG, "PPLicenseChecker : after getReceiveData, doDataVaild = " + doDataVaild);
								if(doDataVaild)
								{
									// Each pair becomes one byte, high digit first, so "3F" gives
									// (3 << 4) | 15 = 0x3F.
									byte pReceiveData[] = new byte[l * 2 + 10];
									for(i = 0; i < l; i = i + 2)
									{
										pReceiveData[i / 2] = (byte)((Hex2Value(getReceiveData.getBytes()[i]) << 4) & 0xf0);
										pReceiveData[i / 2] = (byte)((Hex2Value(getReceiveData.getBytes()[i + 1]) & 0x0f) | pReceiveData[i / 2]);
									}
									// After the step-2 loop i equals l, so i / 2 is the number of
									// bytes converted; a 64-digit reply passes 32.
									int decodeResult = JNISDK_LITE.ServerEasyDecodeEx_Bin(
											aPath.getBytes(),
											pReceiveData,
											i / 2,
											aKey.toCharArray(),
											ENCODE_DECODE_PRODUCT_ID);
									PPLog.debugLog(TAG, "PPLicenseChecker : after doDataVaild, decode result = " + decodeResult);
									doSuccess = decodeResult;
								}
								else
								{
									doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
								}
								
								in.close();
								}
								
							}catch(SocketTimeoutException e){
								e.printStackTrace();
								// A read timeout also ends here, since no separate read timeout is
								// set and SocketTimeoutException is used for both.
								doSuccess = RET_LICENSE_CHECKER_TIMEOUT_ERROR;
							}
	            		}
	            		else
	            		{
	            			doSuccess = RET_LICENSE_CHECKER_URL_NULL_ERROR;
	            		}
	            	}
				}catch(IOException e){
					// Any other I/O failure, including an HTTP error status when the input stream
					// is opened, leaves the result at RET_LICENSE_CHECKER_UNKNOW_ERROR.
					PPLog.releaseLog(TAG, "PPLicenseChecker IOException, " + e.getMessage(), e);
				}catch(Exception e){
					PPLog.releaseLog(TAG, "PPLicenseChecker 其他之前沒有攔截到的 Exception, " + e.getMessage(), e);
				}
			}
			else
			{
				doSuccess = RET_LICENSE_CHECKER_DATA_LENGTH_ERROR;
			}
		}
		else
		{
			doSuccess = RET_LICENSE_CHECKER_DATA_NULL_ERROR;
		}
		
		PPLog.debugLog(TAG, "PPLicenseChecker : final, duSuccess = " + doSuccess);
		return doSuccess;
		
	}
	
	/**
	 * Digits map to 0-9 and letters to 10 upward in either case, so 'F' gives 15; any other byte
	 * is returned unchanged, and the caller only passes characters that already passed its hex
	 * check.
	 */
	private int Hex2Value(byte x)
	{
		int output = x;
		
		if((x >= 0x30) && (x <= 0x39))
		{
			output = x - 0x30;
		}
		else if((x >= 0x61) && (x <= 0x7a))
		{
			output = x - 0x61 + 0x0a;
		}
		else if((x >= 0x41) && (x <= 0x5a))
		{
			output = x - 0x41 + 0x0a;
		}
		
		return output;
	}

}
