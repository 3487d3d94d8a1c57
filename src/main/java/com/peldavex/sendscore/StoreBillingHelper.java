/*
 * Connects the game to an in-app billing library and to a carrier store portal, and keeps a
 * checksummed table of per-id counters in a save file. init must run first: it stores the game id,
 * engine and context, registers listeners with the billing library, loads owned items and restores
 * the saved table. purchase starts a purchase and resets the outcome to pending. The billing
 * callbacks then record the outcome, and processPending polls it, gets the price through
 * queryPrice and reports it with sendBuyItem. Operator details, portal URLs, subscriber id and the
 * price list are fetched over HTTP only when needed and cached in instance fields that all these
 * methods share.
 */
package com.peldavex.sendscore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.peldavex.SpriteEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class StoreBillingHelper {
  /**
   * Null until fetchOperatorInfo parses a response. After that it is never null, because
   * getXmlValue returns "" for a missing tag. Several methods call equals on it, so they depend on
   * that fetch having run first.
   */
  public String operator;
  Context context;
  private net.robotmedia.billing.helper.b billingObserver;
  
  public static int pendingCode = 0; 
  /**
   * Set by init. It is static, so the latest init call wins for every instance.
   */
  static SpriteEngine engine = null;
  public static boolean billingReady = false;
  /**
   * Overwritten on every getResultStatus call with the string that call returns.
   */
  static String lastSuccess;

  final String version = "1.0.1";
  final boolean debug = false;
    
  // Record Config
  final int initialCount = 0;
  final int initialLevel = 0;
  final int bufferSize = 8192;
  final String saveFileName = "game_save_file";
  
  // URLs and Data
  final String uidUrl = "http://wap.shopportal.example/api_getuid.jsp";
  final String opCheckUrl = "http://api.shopportal.example/api/op.check.apps/";
  /**
   * The byte arrays below are request fragments. sendBuyItem and queryPrice turn each one into
   * text with new String(bytes) and splice field values between them in a fixed order, so the
   * order of the concatenations matters.
   */
  final byte[] xmlHeader = new byte[] {60, 63, 120, 109, 108, 32, 118, 101, 114, 115, 105, 111, 110, 61, 34, 49, 46, 48, 34, 32, 101, 110, 99, 111, 100, 105, 110, 103, 61, 34, 117, 116, 102, 45, 56, 34, 63, 62};
  final byte[] billingItemOpen = new byte[] {60, 83, 116, 111, 114, 101, 73, 110, 71, 97, 109, 101, 66, 105, 108, 108, 105, 110, 103, 62, 60, 105, 116, 101, 109, 32, 103, 97, 109, 101, 95, 99, 111, 110, 116, 101, 110, 116, 95, 105, 100, 61, 34};
  final byte[] itemIdAttr = new byte[] {34, 32, 105, 116, 101, 109, 95, 99, 111, 110, 116, 101, 110, 116, 95, 105, 100, 61, 34};
  final byte[] uidAttrPrefix = new byte[] {34, 32, 117, 105, 100, 61, 34};
  final String priceAttr = "\" price=\"";
  final String resultAttr = "\" result=\"";
  final byte[] billingItemClose = new byte[] {34, 62, 60, 47, 105, 116, 101, 109, 62, 60, 47, 83, 116, 111, 114, 101, 73, 110, 71, 97, 109, 101, 66, 105, 108, 108, 105, 110, 103, 62};
  final byte[] userInfoOpen = new byte[] {60, 83, 116, 111, 114, 101, 73, 116, 101, 109, 73, 110, 102, 111, 62, 60, 117, 115, 101, 114, 32, 111, 112, 61, 34};
  final byte[] userUidAttr = new byte[] {34, 32, 117, 105, 100, 61, 34};
  final byte[] userClose = new byte[] {34, 62, 60, 47, 117, 115, 101, 114, 62};
  final byte[] itemOpen = new byte[] {60, 105, 116, 101, 109, 32, 103, 97, 109, 101, 95, 99, 111, 110, 116, 101, 110, 116, 95, 105, 100, 61, 34};
  final byte[] itemContentIdAttr = new byte[] {34, 32, 105, 116, 101, 109, 95, 99, 111, 110, 116, 101, 110, 116, 95, 105, 100, 61, 34};
  final byte[] itemInfoClose = new byte[] {34, 62, 60, 47, 105, 116, 101, 109, 62, 60, 47, 83, 116, 111, 114, 101, 73, 116, 101, 109, 73, 110, 102, 111, 62};
  final byte[] fallbackNumber = new byte[] {43, 56, 54, 49, 51, 56, 48, 48, 48, 49, 48, 48, 48, 48};
  final byte[] gatewayName = new byte[] {119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103, 105, 110, 103, 46, 115, 109, 115, 46, 115, 109, 115, 99};
  
  final String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
  final String newsXmlOpen = "<?xml version=\"1.0\" encoding=\"utf-8\"?><content><news operator=\"";
  final String newsGameContentAttr = "\" game_content_id=\"";
  final String newsXmlClose = "\"></news></content>";
  final String userXmlOpen = "<?xml version=\"1.0\" encoding=\"utf-8\"?><content><user operator=\"";
  final String userGameContentAttr = "\" game_content_id=\"";
  final String uidAttr = "\" uid=\"";
  final String exchangeAttr = "\" exchange=\"";
  final String userXmlClose = "\"></user></content>";

  /**
   * Written only through setBillingResult: purchase writes 0 and onBillingResponse writes 1, -1 or
   * -2.
   */
  private int billingResult = 0; // 0=pending, 1=success, -1=cancel, -2=failure
  
  /**
   * Holds the price-list response from the first queryPrice that reads a non-empty body, whatever
   * its ResultCode. Once it is set, queryPrice reads prices from it and never contacts the server
   * again.
   */
  String cachedXml = null;
  boolean purchaseFlag = false;
  /**
   * Set to true when the op-check response reports the operator "HTTP"; fetchOperatorInfo then
   * returns false.
   */
  boolean httpMode = false;
  boolean loaded = false;
  boolean restored = false;
  boolean purchasesLoaded = true;

  String itemInfoUrl = null;
  String buyItemUrl = null;
  String promoCode = null;
  String gameNewsAuto = null;
  /**
   * These URL and contact fields start with defaults or null, and fetchOperatorInfo overwrites
   * them from its response.
   */
  String googleBillingUrl = null;
  int amount = 0;
  String phoneNumber = "55123";
  String keyWord = "WG";
  String storeSuffix = "-store.item";

  /**
   * init sets this to the first Google account name. loadPhoneNumber asks the carrier only while
   * it is still null, which happens only when the device has no such account.
   */
  String subscriberId = null;
  String gameContentId = null;
  String price = null;
  String result = null;
  String googleAccount = null;
  public String resultMessage = null;

  /**
   * loadPurchasedItems appends to this list without clearing it, so each refresh appends the owned
   * ids again.
   */
  final ArrayList purchasedItems = new ArrayList();
  final int maxRecords = 100;
  /**
   * Each row holds the request id, a counter, and a third value that is written as 0 on insert.
   * Only the first recordCount rows are live, but all 100 rows are saved and loaded.
   */
  int[][] records = new int[maxRecords][3];
  int recordCount = 0;
  /**
   * Read from the save file and written back unchanged; nothing here modifies it.
   */
  int saveCounter = 0;
    
  final int maxSecondaryRecords = 100;
  /**
   * Round-trips through the save file with extraCount; no method shown here changes it.
   */
  int[][] secondaryRecords = new int[maxSecondaryRecords][3];
  int extraCount = 0;

  /**
   * Posts the purchase report to buyItemUrl and follows any follow-up link in the reply. Returns 0
   * when the final ResultCode is "00000". It returns -1 for any other code or when a redirect
   * cannot be opened, and -7 when the first reply is empty. It returns -8 when the 98002 target
   * cannot be opened and -9 when no content remains after the follow-up step. The final ResultMsg
   * is left in resultMessage.
   */
  private int sendBuyItem(String itemCode) {
		Log.d("SpExSangoSP", operator +",buyitemurl:"+buyItemUrl+","+subscriberId);
		HttpURLConnection connection = openConnection(buyItemUrl, true);
		if (connection == null) {
			return -1;
		} else {
			StringBuffer responseBuffer = new StringBuffer(1024);
			String responseContent = null;
			String requestXml = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			int ch = 0;
			// Builds a form body with a single "xml" field. gameContentId, itemCode, subscriberId,
			// price and result are spliced between the fragments. price comes from the last
			// queryPrice and result from processPending, so both must be set before this call.
			requestXml = "xml=" + new String(xmlHeader)
					+ new String(billingItemOpen) + gameContentId
					+ new String(itemIdAttr) + itemCode
					+ new String(uidAttrPrefix) + subscriberId
					+ new String(priceAttr) + price + new String(resultAttr)
					+ result + new String(billingItemClose);
			// Write errors are ignored. The reply is still read, and a failed post usually shows
			// up as an empty reply, which returns -7.
			try {
				outputStream = connection.getOutputStream();
				outputStream.write(requestXml.getBytes("UTF-8"));
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
			}
			responseBuffer.delete(0, responseBuffer.length());

			try {
				inputStream = connection.getInputStream();
				while ((ch = inputStream.read()) != -1) {
					responseBuffer.append((char) ch);
				}
				// Each byte was appended as one char from 0 to 255, so encoding the text as
				// ISO-8859-1 recovers the original bytes, which are then decoded as UTF-8. For
				// example, the bytes C3 A9 are read as two chars, turned back into those two
				// bytes, and decoded as "é".
				responseContent = new String(responseBuffer.toString()
						.getBytes("iso-8859-1"), "UTF-8");
			} catch (Exception e2) {
				responseContent = null;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
				}
			}
			Log.e("SpExSangoSP", "result:" + responseContent);
			if (responseContent != null && responseContent.length() > 0) {
				// getXmlValue never returns null, so the equals calls on its result cannot throw.
				String athenticate = getXmlValue(responseContent, "ResultCode");
				String athenticateMSg = getXmlValue(responseContent,
						"ResultMsg");
				resultMessage = athenticateMSg;
				// For ResultCode 98002, the ResultMsg text is itself used as the address and
				// opened with GET.
				if (athenticate.equals("98002")) {
					connection = openConnection(resultMessage,false);
					if (connection == null) {
						return -8;
					} else {

						int code = 0;
						// follow the "Location" redirects until the server answers 200
						while (true) {
							try {
								// Any status other than 200, such as 302, leads to reading the
								// Location header and opening that address. An exception while
								// reading the status ends the loop with the connection already
								// disconnected.
								code = connection.getResponseCode();
								if (code == HttpURLConnection.HTTP_OK) {
									break;
								}
							} catch (Exception e) {
								connection.disconnect();
								break;
							}
							String newUrl;
							try {
								newUrl = connection
										.getHeaderField("Location");
								connection.disconnect();
							} catch (Exception e) {
								try {
									connection.disconnect();
								} catch (Exception e2) {
								}
								break;
							}
							// If the reply had no Location header, newUrl is null. new URL then
							// throws inside openConnection, which returns null, so this path
							// returns -1.
							connection = openConnection(newUrl,false);
							if (connection == null) {
								return -1;
							}
						}

						// Reads the body of the last connection. If the read fails,
						// responseContent keeps the 98002 reply.
						responseBuffer.delete(0, responseBuffer.length());
						try {
							inputStream = connection.getInputStream();
							while ((ch = inputStream.read()) != -1) {
								responseBuffer.append((char) ch);
							}
							responseContent = new String(responseBuffer.toString()
									.getBytes("iso-8859-1"), "UTF-8");
						} catch (Exception e2) {
							// keep the previous response
						} finally {
							try {
								if (inputStream != null) {
									inputStream.close();
								}
								if (outputStream != null) {
									outputStream.close();
								}
							} catch (Exception e) {
							}
						}
					}
				}

				if (responseContent != null && responseContent.length() > 0) {
					String notifyUrl;
					notifyUrl = null;
					int httpType = -1;
					// The reply may come in two formats: a text descriptor containing
					// "MIDlet-Jar-URL:" or a document with an <objectURI> element. indexOf > 0
					// means a marker at position 0 is not recognised, and httpType stays -1.
					if (responseContent.indexOf("MIDlet-Jar-URL:") > 0) {
						httpType = 0;
					} else if (responseContent.indexOf("<objectURI>") > 0) {
						httpType = 1;
					}

					int urlStart, urlEnd, notifyStart;

					if (httpType == 0) {
						// The URL starts one character after the marker, which skips a following
						// space, and ends before the next "MIDlet". The notify id runs from just
						// after "notify?on=" to the second-last character of the reply. The id is
						// then inserted right after "txid=". For example, "d?txid=ABC" with id
						// "N1" gives "d?txid=N1ABC".
						urlStart = responseContent.indexOf("MIDlet-Jar-URL:", 0)
								+ "MIDlet-Jar-URL:".length();
						urlEnd = responseContent.indexOf("MIDlet", urlStart + 1);
						notifyStart = responseContent.indexOf("notify?on=")
								+ "notify?on=".length();
						String notifyId = responseContent.substring(notifyStart,
								responseContent.length() - 1);
						String downloadUrl = responseContent
								.substring(urlStart + 1, urlEnd);
						int txidEnd = downloadUrl.indexOf("txid=") + "txid=".length();
						String beforeTxid = downloadUrl.substring(0, txidEnd);
						String afterTxid = downloadUrl.substring(txidEnd, downloadUrl.length());

						notifyUrl = beforeTxid + notifyId + afterTxid.trim();

					}

					if (httpType == 1) {
						// Same splice as above. Here the URL is the text inside <objectURI>, and
						// the notify id ends at the next '<'.
						urlStart = responseContent.indexOf("<objectURI>")
								+ "<objectURI>".length();
						urlEnd = responseContent.indexOf("</objectURI>",
								urlStart + 1);
						notifyStart = responseContent.indexOf("notify?on=")
								+ "notify?on=".length();
						String notifyId = responseContent.substring(notifyStart,
								responseContent.indexOf("<", notifyStart + 1));
						String downloadUrl = responseContent
								.substring(urlStart, urlEnd);
						int txidEnd = downloadUrl.indexOf("txid=") + "txid=".length();
						String beforeTxid = downloadUrl.substring(0, txidEnd);
						String afterTxid = downloadUrl.substring(txidEnd, downloadUrl.length());
						notifyUrl = beforeTxid + notifyId + afterTxid.trim();

					}

					// Reads the current connection once more and then disconnects it. If that read
					// fails, the content read earlier is kept for the ResultCode check below.
					if (httpType >= 0) {
						responseBuffer.delete(0, responseBuffer.length());
						try {
							inputStream = connection.getInputStream();
							while ((ch = inputStream.read()) != -1) {
								responseBuffer.append((char) ch);
							}
							responseContent = new String(responseBuffer.toString()
									.getBytes("iso-8859-1"), "UTF-8");
						} catch (Exception e2) {
							// keep the previous response
						} finally {
							try {
								if (inputStream != null) {
									inputStream.close();
								}
								if (outputStream != null) {
									outputStream.close();
								}
								if (connection != null) {
									connection.disconnect();
								}
							} catch (Exception e) {
							}
						}
					}
				} else {
					return -9;
				}

				// The ResultCode and ResultMsg from whichever reply is current decide the final
				// return value.
				if (responseContent != null && responseContent.length() > 0) {
					String athenticate1 = getXmlValue(responseContent,
							"ResultCode");
					String athenticateMSg1 = getXmlValue(responseContent,
							"ResultMsg");
					resultMessage = athenticateMSg1;
					if (athenticate1.equals("00000")) {
						return 0;
					} else {
						return -1;
					}
				}
			} else {
				return -7;
			}
		}
		return -8;
	}

  /**
   * Returns the trimmed text between the first <name> and the first </name>, or "" when either tag
   * is absent. Only the first occurrence counts. For example, "<A> 7 </A>" with name "A" gives
   * "7".
   */
  private static String getXmlValue(final String data, final String name) {
    final String start = new StringBuilder("<").append(name).append(">").toString();
    final String end = new StringBuilder("</").append(name).append(">").toString();
    final int i = data.indexOf(start);
    final int j = data.indexOf(end);
    if (i >= 0 && j >= 0) {
      return data.substring(start.length() + i, j).trim();
    }
    return "";
  }

  /**
   * Returns null only when the URL cannot be parsed or the connection cannot be created. If
   * connect() itself throws, for example after the 5-second connect timeout, the unconnected
   * object is still returned, and the failure surfaces on the caller's first stream call. No read
   * timeout is set.
   */
  private static HttpURLConnection openConnection(String address, boolean usePost)  {
	    HttpURLConnection connection = null;
	    try {
	    	URL url = new URL(address);
	    	connection = (HttpURLConnection) url.openConnection();
	        if (usePost) {
	            connection.setDoInput(true);
	            connection.setDoOutput(true);
	            connection.setRequestMethod("POST");
	        } else {
	            connection.setRequestMethod("GET");
	        }
	        connection.setUseCaches(false);
	        connection.setInstanceFollowRedirects(true);
	        // The form content type matches the "xml=" body that the POST callers write.
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setConnectTimeout(5 * 1000);
	        connection.connect();
	    } catch (Exception e) {
	    Log.d("SpExSangoSP", "error :"+e.toString());	
	    }
	    return connection;
	}

  /**
   * Finds the first occurrence of the tag text anywhere in xmlData and returns everything from
   * there up to, but not including, the next '>'. For example, tag "00042" in <i id="00042"
   * price_usd="1.99"/> gives the text 00042" price_usd="1.99"/ and getAttribute then reads the
   * price from that.
   */
  private static String getTagElement(final String xmlData, final String tag) {
    final int i = xmlData.indexOf(tag);
    String result;
    if (i < 0) {
      result = "";
    } else {
      final int end = xmlData.indexOf(">", i);
      if (end < 0) {
        result = "";
      } else {
        result = xmlData.substring(i, end);
      }
    }

    return result;
  }

  /**
   * Searches for the bare attribute name, skips the name plus =" and reads up to the next quote.
   * For example, price_usd="1.99" gives "1.99". It returns "" when the name or the closing quote
   * is missing.
   */
  private static String getAttribute(final String xmlData, final String attrName) {
    final String prefix = new StringBuilder(String.valueOf(attrName)).append("=\"").toString();
    final int start = xmlData.indexOf(attrName);
    String result;
    if (start < 0) {
      result = "";
    } else {
      final int end = xmlData.indexOf("\"", start + prefix.length());
      if (end < 0) {
        result = "";
      } else {
        result = xmlData.substring(start + prefix.length(), end);
      }
    }

    return result;
  }

  /**
   * Linear search over the live rows only. Returns -1 when the id is absent or when recordCount
   * exceeds the table size, which can happen only through a loaded save file.
   */
  private int findRecordIndex(int requestId) {
    if (recordCount > maxRecords) {
      return -1;
    }

    int index = -1;
    for (int i = 0; i < recordCount; i++) {
      if (records[i][0] == requestId) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * @return true if the operator is known and a billing URL was received
   */
  private boolean fetchOperatorInfo() {
    // Returns true at once when operator is already set, so the portal is asked at most until the
    // first parsed reply. Because operator is stored even when it is "HTTP" or the billing URL is
    // empty, later calls return true without retrying.
    boolean success = true;

    if (operator != null) {
      success = true;
    } else {
      String response = null;

      httpMode = false;
      HttpURLConnection connection = openConnection(opCheckUrl, true);
      if (connection == null) {
        success = false;
      } else {
        StringBuffer buffer = null;
        InputStream inputStream = null;
        int nextChar;

        buffer = new StringBuffer(1024);
        
        try {
          inputStream = connection.getInputStream();
          while ((nextChar = inputStream.read()) != -1) {
            buffer.append((char) nextChar);
          }
          response = buffer.toString();
          response = new String(response.getBytes("iso-8859-1"), "UTF-8");
        } catch (Exception e2) {
          response = null;
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (Exception e) {
            }
          }
        }

        if (response == null) {
          success = false;
        } else {
          String op = getXmlValue(response, "OP");
          googleBillingUrl = getXmlValue(response, "StoreInGameBillingItemGoogle");
          buyItemUrl = getXmlValue(response, "StoreInGameBillingItem");
          itemInfoUrl = getXmlValue(response, "StoreItemInfo");
          // The later assignment wins: itemInfoUrl ends up with the StoreItemShopListInfo value,
          // and buyItemUrl is replaced below by the StoreInGameBillingItemGoogle value.
          itemInfoUrl = getXmlValue(response, "StoreItemShopListInfo");          
          gameNewsAuto = getXmlValue(response, "GameNewsAuto");
          promoCode = getXmlValue(response, "Promo201008");
          buyItemUrl = googleBillingUrl;
          phoneNumber = getXmlValue(response, "PhoneNumber");
          keyWord = getXmlValue(response, "KeyWord");
          operator = op;
          // A missing OP tag yields "", not null, so operator is non-null from here on.
          if (operator.equals("HTTP")) {
            httpMode = true;
            success = false;
          } else if (buyItemUrl.trim().length() <= 0) {
            success = false;
          }
        }
      }
    }
    return success;
  }

  /**
   * Requests the subscriber uid through the carrier gateway.
   * @return uid, or null on failure
   */
  private static String fetchCarrierUid() {
    // Works in two steps. The first reply names the operator plus Host and Url values. For TCC,
    // VIBO and FET, a GET to host/url returns the uid tag. Returns null for CHT, for unlisted
    // operators, for empty replies and for close errors.
    HttpURLConnection connection = openConnection("http://wap.shopportal.example/api_getuid.jsp", true);
    String uid = null;
    
    if (connection == null) {
      uid = null;
    } else {
      StringBuffer buffer = new StringBuffer(256);
      InputStream inputStream = null;
      String response = null;
      
      try {
        inputStream = connection.getInputStream();
        for (int c; (c = inputStream.read()) != -1;) {
          buffer.append((char) c);
        }
        response = buffer.toString();
      } catch (Exception e) {
        return null;
      } finally {
          try {
	        if (inputStream != null) {
	          inputStream.close();
	        }
	        if (connection != null) {
	          connection.disconnect();
	        }
          } catch (Exception e) {
            return null;
          }
      }
          
      if ((response == null) || (response.length() == 0)) {
        return null;
      }

      String operator = getXmlValue(response, "operator");
      String host = getXmlValue(response, "Host");
      String url = getXmlValue(response, "Url");
      
      if (operator.equals("CHT")) {
        return null;
      } else if (operator.equals("TCC") || operator.equals("VIBO") || operator.equals("FET")) {
        Log.d("SpExSangoSP", "twm connect:http://"+host+"/"+url);
        // If this open returns null, getInputStream throws and the catch keeps the first reply, so
        // uid is then read from the first reply instead.
        connection = openConnection("http://" + host + "/" + url, false);
        buffer.delete(0, buffer.length());

        try {
          inputStream = connection.getInputStream();
          for (int c; (c = inputStream.read()) != -1; ){
            buffer.append((char) c);
          }
          response = buffer.toString();
        } catch (Exception e) {
          // keep the first response
        } finally {
          try {
	        if (inputStream != null) {
	          inputStream.close();
	        }
	        if (connection != null) {
	          connection.disconnect();
	        }
          } catch (Exception e) {
            return null;
          }
        } // finally
        
        if ((response == null) || (response.length() == 0)) {
          return null;
        }
        uid = getXmlValue(response, "uid");
        Log.d("SpExSangoSP", "get uid result:"+response);
        Log.d("SpExSangoSP", "get shopportal uid:"+uid);
      } else {
        return null;
      }
    }
    return uid;
  }
  
  /**
   * Left-pads with zeros to five characters, matching the item ids in the price list. For example,
   * 42 becomes "00042"; values with five or more digits are unchanged.
   */
  private static String padCode(int code) {
    int digits = 5;
    String codeStr = "" + code;
    int strLen = codeStr.length();
    for (int i = 0; i < digits - strLen; i++) {
      codeStr = "0" + codeStr;
    }
    return codeStr;
  }

  private static String fetchChtSubNo() throws IOException {
    // Close errors in the finally block propagate as IOException, which loadPhoneNumber catches.
    HttpURLConnection connection = openConnection("http://online.renvifen.net/membersvc/AuthCS?serviceId=cs1", false);
    String subNo = null;
    
    if (connection == null) {
      subNo = null;
    } else {
      StringBuffer buffer = new StringBuffer(256);
      InputStream inputStream = null;
      String response = null;
      
      try {
        inputStream = connection.getInputStream();
        for (int c; (c = inputStream.read()) != -1; buffer.append((char) c)) ;
        response = buffer.toString();
      } catch (Exception e) {
         response = null;
      } finally {
         if (inputStream != null) {
        	 inputStream.close();
         }
         if (connection != null) {
        	 connection.disconnect();
         }
      }
      
      // indexOf > 0 requires the word to appear after the first character of the reply. The subno
      // tag is read only then.
      if (response.indexOf("success") > 0) {
        subNo = getXmlValue(response, "subno");
      } else {
        subNo = null;
      }
    }
    
    return subNo;
  }

  /**
   * The only writer of billingResult, so every status change passes through this log line.
   */
  private void setBillingResult(int result) {
    this.billingResult = result;
    Log.d("SpExSangoSP", "" + billingResult);
  }

  /**
   * Find current phone number
   * @return true if success
   */
  private boolean loadPhoneNumber() {
    // Returns true without a request when subscriberId is already set. Otherwise it picks the
    // carrier lookup by operator, and unlisted operators leave carrierUid null and return false.
    // Any exception also leaves the result false.
    boolean success = true;
    
    if (subscriberId == null) {
      success = false;
      try {
        String carrierUid = null;
        if (operator.equals("CHT")) {
          carrierUid = fetchChtSubNo();
        } else if (operator.equals("FET")) {
          carrierUid = fetchCarrierUid();
        } else if (operator.equals("TCC") || operator.equals("TWM")) {
          carrierUid = fetchCarrierUid();
        } else if (operator.equals("VIBO")) {
          carrierUid = fetchCarrierUid();
        }

        if (carrierUid == null) {
          success = false;
        } else {
          // Keeps only the part before the first '*'. For example, "0912*x" gives "0912".
          if (carrierUid.indexOf("*") >= 0) {
            subscriberId = carrierUid.substring(0, carrierUid.indexOf("*"));
          } else {
            subscriberId = carrierUid;
          }
          success = true;
        }
      } catch (Exception e) {  }
    } // if (subscriberId == null)
    
    return success;
  }

  /**
   * The save layout is: checksum, saveCounter, recordCount, 100×3 record ints, extraCount, then
   * 100×3 secondary ints. That is 4 × 604 = 2416 bytes of the 8192-byte buffer. The checksum is
   * the byteToInt sum of bytes 4 to 8191, padding included. Returns that sum when it matches the
   * stored value; otherwise it returns 0 and leaves the arrays as they were.
   */
  private int loadSaveData() {
	int valid = 0;
	try {
		byte[] saveData = new byte[8192];
		byte[] rleData = new byte[8192];
		if (SpriteEngine.initFile(saveFileName)) {
			int i3 = rleData.length;
			SpriteEngine.loadFromFile(rleData, i3);
			SpriteEngine.unpackRle(rleData, saveData);
			int checksum = 0;
			for (int i = 4; i < saveData.length; i++) {
				checksum += SpriteEngine.byteToInt(saveData[i]);
			}
			int offset = 0;
			valid = SpriteEngine.readInt(saveData, offset);
			offset += 4;
			validation: {
				if (valid != checksum) {
					valid = 0;
					break validation;
				}
				saveCounter = SpriteEngine.readInt(saveData, offset);
				offset += 4;
				recordCount = SpriteEngine.readInt(saveData, offset);
				offset += 4;
				for (int i = 0; i < maxRecords; i++) {
					records[i][0] = SpriteEngine.readInt(saveData, offset);
					offset += 4;
					records[i][1] = SpriteEngine.readInt(saveData, offset);
					offset += 4;
					records[i][2] = SpriteEngine.readInt(saveData, offset);
					offset += 4;
				}
				extraCount = SpriteEngine.readInt(saveData, offset);
				offset += 4;
				for (int i = 0; i < maxSecondaryRecords; i++) {
					secondaryRecords[i][0] = SpriteEngine.readInt(saveData, offset);
					offset += 4;
					secondaryRecords[i][1] = SpriteEngine.readInt(saveData, offset);
					offset += 4;
					secondaryRecords[i][2] = SpriteEngine.readInt(saveData, offset);
					offset += 4;
				}
				// The arrays are overwritten only after the checksum matched, so a corrupt file
				// never reaches the tables.
				valid = checksum;
			}
		}
	} catch (Exception e) {
		valid = 0;
	}
    return valid;
  }

  /**
   * Keeps the e field of each entry whose f field equals net.robotmedia.billing.a.d.PURCHASED, and
   * then sets purchasesLoaded.
   */
  private void loadPurchasedItems() {
    List purchases;
    purchases = net.robotmedia.billing.a_2.b(this.context);
    for (Iterator iter = purchases.iterator(); iter.hasNext();) {
      net.robotmedia.billing.a.c localItemState = (net.robotmedia.billing.a.c) iter.next();
      if (localItemState.f == net.robotmedia.billing.a.d.PURCHASED) {
        this.purchasedItems.add(localItemState.e);
      }
    }
    purchasesLoaded = true;
  }
  
  /**
   * purchase
   * 
   * @param itemName Android product ID 
   * @param confirmCode item code, kept for the later report
   * @return always 0
   */
  public final int purchase(final String itemName, int confirmCode) {
    // amount keeps confirmCode so that processPending can later price and report this item. If the
    // operator lookup fails, the purchase still proceeds.
    int code = confirmCode;
    amount = code;

    if (operator == null) {
      fetchOperatorInfo();
    }
    
    Log.d("SpExSangoSP", "------billing------" + itemName);
    
    net.robotmedia.billing.a_2.b(context, itemName);
    // Resetting to 0 makes getResultStatus return "" until onBillingResponse records an outcome,
    // so processPending stays idle meanwhile.
    setBillingResult(0);
    Log.d("SpExSangoSP", "success");
    return 0;
  } //end of purchase

  /**
   * getResultStatus
   * 
   * @return "success"
   *         "failure"
   *         "cancel"
   *         ""
   */
  public final String getResultStatus()
  {
	  // Maps 1, -1 and -2 to their strings. Any other value, including the pending 0, maps to "".
	  if (billingResult == 1) 
	      lastSuccess = "success";
	  else if (billingResult == -1) 
	      lastSuccess = "cancel";
	  else if (billingResult == -2) 
	      lastSuccess = "failure";
	  else
	      lastSuccess = "";
	  return lastSuccess;
  }


  /**
   * queryPrice
   * 
   * @param confirmCode item code
   * @return "Fail:Can't get op"
   *         "Fail:Url disconnect"
   *         "Fail:Can't send xml content"
   *         "Fail:Can't read xml content"
   *         product price
   */
  public final String queryPrice(int confirmCode) {
    // Returns the price for the five-digit item id. The first successful call caches the whole
    // price list, so later ids are served from cachedXml. For example, 42 becomes "00042". If that
    // entry has price_usd="1.99", price becomes "1.99"; if the attribute is missing, price is "0".
    // Either way this.price is what sendBuyItem reports next.
    String confirmCodeStr = padCode(confirmCode);
    String priceStr = null;

    if (cachedXml != null) {
      // previously cached price!
    	String tag = getTagElement(cachedXml, confirmCodeStr);
    	String priceUsd = getAttribute(tag, "price_usd");
    	this.price = "0";
    	if (priceUsd.length() > 0) {
    		price = priceUsd;
    	}
    	priceStr = price;
    } else {
      boolean success = true;
      String response = null;
      
      // Fails only when no operator could be obtained at all. An operator of "HTTP" or an empty
      // billing URL still lets the price request proceed.
      if (!fetchOperatorInfo()) {
        if (operator == null) {
          priceStr = "Fail:Can't get op";
          success = false;
        }
      }
      if (success) {
        // Its result is ignored. The request goes out with whatever subscriberId currently holds.
        loadPhoneNumber();
        
        HttpURLConnection connection = openConnection(itemInfoUrl, true);
        if (connection == null) {
          priceStr = "Fail:Url disconnect";
          success = false;
        } else {
          StringBuffer responseBuffer = new StringBuffer(1024);
          
          String requestXml = null;
          byte[] xmlBytes = null;
          OutputStream outputStream = null;
          success = true;
          try {
            // The body splices operator, subscriberId, gameContentId and the padded item id
            // between the user-info fragments, in that order.
            requestXml = "xml=" + new String(xmlHeader) + 
                new String(userInfoOpen) + operator + 
                new String(userUidAttr) + subscriberId + 
                new String(userClose) + 
                new String(itemOpen) + gameContentId +
                new String(itemContentIdAttr) + confirmCodeStr + 
                new String(itemInfoClose);                
            xmlBytes = requestXml.getBytes("UTF-8");
          } catch (Exception e) {
            priceStr = "Fail:Can't send xml content";
            success = false;
          }
          
          if (success) {
            try {
              outputStream = connection.getOutputStream();
              outputStream.write(xmlBytes);
              outputStream.flush();
            } catch (Exception e) {
              priceStr = "Fail:Can't send xml content";
              success = false;
            }
          } // if (success) (1) 
          
          if (success) {
            InputStream inputStream = null;
            
            try {
              inputStream = connection.getInputStream();
              int ch;
              
              for (ch = 0; (ch = inputStream.read()) != -1; responseBuffer.append((char) ch)) ;
              // each byte was read as one char; decode them as UTF-8
              response = new String(responseBuffer.toString().getBytes("iso-8859-1"), "UTF-8");
            } catch (Exception e) {
              success = false;
              priceStr = "Fail:Can't read xml content";
            } finally {
              try {
                if (inputStream != null) {
                  inputStream.close();
                }
                if (outputStream != null) {
                  outputStream.close();
                }
                if (connection != null) {
                  connection.disconnect();
                }
              } catch (Exception e) {  }
            } // finally
          } // if (success) (2)
          
          if (success) {
            // response is non-null here, because any read failure already set success to false.
            if (response.length() <= 0) {
              priceStr = "Fail:Can't read xml content";
              success = false;
            } else {
              String code = getXmlValue(response, "ResultCode");
              String msg = getXmlValue(response, "ResultMsg");
              resultMessage = msg;
              cachedXml = response;
              
              String tag = getTagElement(cachedXml, confirmCodeStr);
              String priceUsd = getAttribute(tag, "price_usd");

              price = "0";
              if (priceUsd.length() > 0) {
                price = priceUsd;
              }
              priceStr = price;
            }
          } // if (success) (3)
        } // if != null
      } // if (success) (4)
    } // if !cached
    
    return priceStr;
  } // end of queryPrice

  /**
   * init
   * 
   * @param gameid game ID
   * @param se the game's sprite engine
   * @param ct context, used as the Activity
   */
  public final void init(String gameid, SpriteEngine se, Context ct) {
    
    /* Store stuff */
    gameContentId = gameid;
    // price and result get defaults so that a report built before queryPrice or processPending
    // still has values.
    price = "0";
    result = "";
    engine = se;
    context = ct;
   
    /* Billing helper stuff */ 
    Account[] accounts = AccountManager.get(context).getAccounts();
    // Account names and types are only logged here. The loop below takes the first account of type
    // com.google as googleAccount and subscriberId.
    for (Account account : accounts) {
    	Log.d("SpExSangoSP", ""+account.name+","+account.type);
    }    
    String possibleEmail = null;
    for (Account account : accounts) {
      if ("com.google".equals(account.type)) {
        possibleEmail = account.name;
        break;
      }
    }
    googleAccount = possibleEmail;
    subscriberId = googleAccount;
    Log.d("SpExSangoSP", "gmail:"+subscriberId);
        
    net.robotmedia.billing.a_2.b();
    net.robotmedia.billing.a_2.a(new BillingStateListener(this));
    // context is cast to Activity, so init needs an Activity; any other Context throws
    // ClassCastException here.
    billingObserver = new BillingHelperAdapter(this, (Activity) context);
    net.robotmedia.billing.a_2.a(billingObserver);

    // Loading purchases and the save file comes after the library calls, and the return value of
    // loadSaveData is ignored.
    net.robotmedia.billing.a_2.a((Context) context);
    
    loadPurchasedItems();
    
    loadSaveData();
    
  } // end of init
 
  /**
   * RESULT_OK becomes 1 and RESULT_USER_CANCELED becomes -1. Every other response code counts as a
   * failure, -2.
   */
  public final void onBillingResponse(net.robotmedia.billing.i localResponseCode) {
	Log.d("SpExSangoSP", "response:" + localResponseCode);
    if (localResponseCode == net.robotmedia.billing.i.RESULT_OK) {
      // purchase was ok
      setBillingResult(1);
    } else if (localResponseCode == net.robotmedia.billing.i.RESULT_USER_CANCELED) {
      setBillingResult(-1);
    } else {
      // purchase failed
      setBillingResult(-2);
    }
    
  } // onBillingResponse

  /**
   * When billing is supported and billingObserver.c() is false, it calls
   * net.robotmedia.billing.a_2.c with the context. When billing is unsupported, it shows dialog 2
   * on the Activity.
   */
  public final void onBillingChecked(boolean supported) {
	Log.d("SpExSangoSP", "-------onBillingChecked-------");
	
    if (supported) {
      Log.d("SpExSangoSP", "-------restoreTransactions-------");
      if(!billingObserver.c()){
    	  net.robotmedia.billing.a_2.c((Context)context);
      }
    } else {
      ((Activity) context).showDialog(2);
    }
  }  // onBillingChecked
 
  /* score, records & saving methods */

  /**
   * getRecordValue 查詢此遊戲的記錄 
   * @param requestId 記錄代碼（唯一數）
   * @return 記錄內容
   */
  public final int getRecordValue(final int requestId) {
    // Returns the counter column. An absent id also returns 0, so callers cannot tell it apart
    // from a stored count of 0.
    int index = findRecordIndex(requestId);
    if (index >= 0) {
      return records[index][1];
    }
    return 0;
  } // end of getRecordValue  
    
  /**
   * Returns true when there is nothing to report. Otherwise it prices amount, copies the status
   * into result and sends the report, then returns false. billingResult is not reset here, so the
   * status stays non-empty until purchase runs again, and each call repeats the report. Every
   * operator branch makes the same call, and its return value is ignored.
   */
  public final boolean processPending()
  {
	if (getResultStatus().length() > 0)	{
		queryPrice(amount);
		int rs_code = amount;
		String aresult = getResultStatus();
		String codeStr = padCode(rs_code);
		result = aresult;
		boolean success = true;
		if (operator == null) { if (!fetchOperatorInfo()) success = false; }
		if (success) {
			if (operator.equals("CHT")) {
			    sendBuyItem(codeStr);      
			} else if (operator.equals("FET")) {
			    sendBuyItem(codeStr);
			} else if (operator.equals("VIBO")) {
			    sendBuyItem(codeStr);	
			} else if (operator.equals("TCC") || operator.equals("TWM")) {
			    sendBuyItem(codeStr);
			} else {
			    sendBuyItem(codeStr);
			}
		}
		return false;
	}
	return true;
  }
  
  /**
   * Appends to purchasedItems; earlier entries are kept.
   */
  public final void refreshPurchases() {
	  loadPurchasedItems();
  }
  
  /**
   * Adds 1 to the counter for requestId, or inserts a new row with count 1, and then rewrites the
   * whole save file. The full-table check runs before the lookup, so at 100 rows even an existing
   * id returns false. For example, at 99 rows a new id fills row 99, recordCount becomes 100, and
   * the method returns true.
   */
  public final boolean incrementRecord(final int requestId) {
	    if (recordCount >= maxRecords) {
	      return false;
	    }
	    int index = findRecordIndex(requestId);
	    if (index >= 0) {
	      records[index][1]++;

	      // A count of zero or less after the increment can arise only from overflow or a
	      // nonpositive value loaded from the save file. That row is removed by shifting the
	      // following rows down.
	      if (records[index][1] <= 0) {
	        for (int i = index; i < recordCount; i++) {
	          records[i][0] = records[i + 1][0];
	          records[i][1] = records[i + 1][1];
	          records[i][2] = records[i + 1][2];
	        }
	        recordCount--;
	      }
	    }

	    if (index < 0) {
	      records[recordCount][0] = requestId;
	      records[recordCount][1] = 1;
	      records[recordCount][2] = 0;
	      recordCount++;
	    }

	    int errorCode = -9;
	    try {
	      byte[] buffer = new byte[bufferSize];
	      byte[] saveData = new byte[bufferSize];
	      int sum = 0;
	      
	      SpriteEngine.initFile(this.saveFileName);

	      // Slot 0 is first written as 0 so that the layout matches loadSaveData. It is replaced
	      // with the checksum once the other fields are in place.
	      errorCode = 0;
	      int offset = 0;
	      SpriteEngine.writeInt(errorCode, saveData, offset);
	      offset += 4;
	      SpriteEngine.writeInt(saveCounter, saveData, offset);
	      offset += 4;
	      SpriteEngine.writeInt(recordCount, saveData, offset);
	      offset += 4;

	      for (int i = 0; i < maxRecords; i++) {
	        SpriteEngine.writeInt(records[i][0], saveData, offset);
	        offset += 4;
	        SpriteEngine.writeInt(records[i][1], saveData, offset);
	        offset += 4;
	        SpriteEngine.writeInt(records[i][2], saveData, offset);
	        offset += 4;
	      }

	      SpriteEngine.writeInt(extraCount, saveData, offset);
	      offset += 4;
	      for (int i = 0; i < maxSecondaryRecords; i++) {
	        SpriteEngine.writeInt(secondaryRecords[i][0], saveData, offset);
	        offset += 4;
	        SpriteEngine.writeInt(secondaryRecords[i][1], saveData, offset);
	        offset += 4;
	        SpriteEngine.writeInt(secondaryRecords[i][2], saveData, offset);
	        offset += 4;
	      }
	      // The 2416-byte layout always fits the 8192-byte buffer, so this block always runs. The
	      // sum covers bytes 4 onward, including the zero padding, matching the check in
	      // loadSaveData.
	      if (offset < saveData.length) {
	        for (int i = 4; i < saveData.length; i++) {
	          sum += SpriteEngine.byteToInt(saveData[i]);
	        }

	        errorCode = sum;
	        SpriteEngine.writeInt(errorCode, saveData, 0);

	        SpriteEngine.packRle(saveData, buffer);
	        SpriteEngine.saveToFile(buffer, bufferSize);
	      }
	    } catch (Exception localException) {
	      // Save failures are swallowed. The return value reflects only the table bound, not
	      // whether the file was written.
	      errorCode = -9;
	    }
	    
	    return recordCount <= maxRecords;
  } // end of incrementRecord
  
}
