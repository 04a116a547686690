package com.elravan.mjx.util;

import java.io.UnsupportedEncodingException;

import app.layout.ByteDecoder;

public class URLCodec
{
  /**
   * Decodes a <code>application/x-www-form-urlencoded</code> string using
   * the named encoding to determine what 8bit sequences %DD sequences map to
   * and '+' as a representation of space.
   * @param s the string to decode
   * @param enc The name of a supported character encoding.
   * @return the newly decoded <code>String</code>
   * @exception UnsupportedEncodingException 	the named encoding is 
   *   not supported.
   */
  public static String decode(String s, String enc)
  	throws UnsupportedEncodingException
  {
		boolean needToChange = false;
		int numChars = s.length();
		// Long inputs reserve half their length, because each escape shrinks three chars to one.
		// For example, 1000 chars reserves 500.
		StringBuffer sb = new StringBuffer(numChars > 500 ? numChars / 2 : numChars);
		int i = 0;
	
		// An empty encoding name is rejected before any decoding.
		if (enc.length() == 0) {
		    throw new UnsupportedEncodingException ("URLDecoder: empty string enc parameter");
		}
	
		char c;
		byte[] bytes = null;
		while (i < numChars) {
		    c = s.charAt(i);
		    
		    switch (c) {
			case '+'	:
			    sb.append(' ');
			    i++;
			    needToChange = true;
			    break;
			    
			case '%'	:
			/*
			 * Starting with this instance of %, process all
			 * consecutive substrings of the form %xy. Each
			 * substring %xy will yield a byte. Convert all
			 * consecutive  bytes obtained this way to whatever
			 * character(s) they represent in the provided
			 * encoding.
			 */
			
			try {
			    
			    // (numChars-i)/3 is an upper bound for the number
			    // of remaining bytes
			    if (bytes == null)
				bytes = new byte[(numChars-i)/3];
			    // bytes is sized once, at the first '%'. Later runs start further right and need
			    // fewer slots, so it still fits. For example, "%41%42" gives (6-0)/3 = 2 slots.
			    int pos = 0;
			    
			    // Needs two characters after '%'. A shorter tail leaves the loop with c still '%',
			    // and it is rejected below.
			    while ( ((i+2) < numChars) && 
			    		(c=='%')) {
					bytes[pos++] = (byte) Integer.parseInt(s.substring(i+1,i+3),16);
					i+= 3;
					if (i < numChars)
					    c = s.charAt(i);
			    }
			    
			    // A trailing, incomplete byte encoding such as
			    // %x will cause an exception to be thrown
			    
			    if ((i < numChars) && (c=='%'))
					throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
			    
			    // The whole run is passed together, so a character spread over several escapes is
			    // decoded from one array.
			    sb.append(ByteDecoder.decode(bytes, 0, pos,  enc));
			} catch (NumberFormatException e) {
			    throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " +   e.getMessage());
			}
			needToChange = true;
			break;
			
		    default:
				sb.append(c);
				i++;
				break;
		    }
		}
		
		// Without any '+' or '%', the input itself is returned.
		return (needToChange? sb.toString() : s);
  }
    
  /**
   * Translates a string into <code>x-www-form-urlencoded</code> format. This
   * method uses the supplied encoding scheme to obtain the bytes for unsafe
   * characters.
   * @param s <code>String</code> to be translated.
   * @param enc The name of a supported character encoding.
   * @return the translated <code>String</code>.
   * @exception UnsupportedEncodingException 
   *   The named encoding is not supported.
   */
   
    public static String encode(String s, String enc) throws UnsupportedEncodingException {
	
	int length = s.length();
	int safeCodes2Encode = 0;
	int i = 0;
	StringBuffer out = new StringBuffer(length);
	
	while (true) {
	    // skip over the run of characters that need no encoding
	    if (i < length && isUnreserved(s.charAt(i))) {
	    	i++;
	    	continue;
	    }
	    
	    // Flushes the pending run of unreserved characters.
	    out.append(s.substring(safeCodes2Encode, i));
	    
	    if (i >= length)
	    	return out.toString();
	    
	    if (s.charAt(i) == ' ') {
	    	// blank shall be encoded to '+'
	    	out.append('+');
	    	i++;
	    } else {
	    	int unsafeCodes2EncodeStart = i;
	    	
	    	// Gathers all consecutive characters needing escapes, so one getBytes call covers
	    	// them.
	    	while (i < length) {
	    	   char c = s.charAt(i);
	    	   
	    	   if (c == ' ') break;
	    	   if (isUnreserved(c)) break;
	    	   i++;
	    	}
	    	
	    	String string2Encode = s.substring(unsafeCodes2EncodeStart, i);
	    	byte[] bytes = string2Encode.getBytes(enc);
	    	for (int j = 0; j < bytes.length; j++) {
	    	    out.append('%');
	    	    byte b = bytes[j];
	    	    // Masking after promotion drops the sign bits. Byte -23 (0xE9) gives 14 and 9,
	    	    // written as "%E9".
	    	    out.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
	    	    out.append("0123456789ABCDEF".charAt(b & 0xF));
	    	}
	    }
	    
	    safeCodes2Encode = i;
	}
    }
    
    /**
     * Letters, digits and "-_.*" pass through unescaped.
     */
    private static boolean isUnreserved(char c){
    	if ((c >= 'a' && c <='z') ||
    		(c >= 'A' && c <='Z') || 
    		(c >= '0' && c <='9') ||
    		(c == '-') || (c == '_') ||
    		(c == '.') || (c == '*')){
    		return true;
    	}
    	return false;
    }
}
