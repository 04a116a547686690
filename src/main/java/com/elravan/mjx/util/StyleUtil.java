/*
 * Turns a style property string into a number and a unit code. getValue strips the '#' or the unit
 * suffix and parses the rest. getUnit runs the same checks in the same order to pick a UNIT_
 * constant, so the two calls agree on how a string is read.
 */
package com.elravan.mjx.util;

public class StyleUtil
{
	/** Units */
	public final static int UNIT_PIXEL  = 0;
	public final static int UNIT_EM		= 1;
	public final static int UNIT_PERCENT = 2;
	public final static int UNIT_COLOR   = 3;	
	
  public static  int getValue(String property)
  {
    int result = -1;
        
    if (property == null)
      return result;
    
    if (property.startsWith("#"))  // color 
    {
      // The text after '#' is read as hex; for example "#ff0000" gives 16711680.
      result = Integer.parseInt(property.substring(1),16);
    }
    else if ( property.endsWith("px") ) // pixel
    {
      result = Integer.parseInt(property.substring(0, property.length()-2));
    }
    else if ( property.endsWith("em") ) // em
    {
      result = Integer.parseInt(property.substring(0, property.length()-2));
    }
    else if ( property.endsWith("%") ) // %
    {
        result = Integer.parseInt(property.substring(0, property.length()-1));
    }
    else if ( property.equals("transparent")) // transparent
    {
        // -1 is also the null result, so the value alone does not tell the two apart; getUnit
        // reports UNIT_COLOR here.
        result = -1;
    }
    else // none
    {
      // A bare number such as "12" is parsed as it stands; any other text throws
      // NumberFormatException.
      result = Integer.parseInt(property);
    }
    
    return result;
  }  

  public static  int getUnit(String property)
  {
    int result = -1;
        
    if (property == null)
      return result;
    
    if (property.startsWith("#"))  // color 
    {
      result = UNIT_COLOR;
    }
    else if ( property.endsWith("px") ) // pixel
    {
      result = UNIT_PIXEL;
    }
    else if ( property.endsWith("em") ) // em
    {
      result = UNIT_EM;
    }
    else if ( property.endsWith("%") ) // %
    {
    	result = UNIT_PERCENT;
    }
    else if ( property.equals("transparent")) // transparent
    {
        result = UNIT_COLOR;
    }
    else // none
    {
      // A unitless value counts as pixels.
      result = UNIT_PIXEL;
    }
    
    return result;
  }  
}
