package com.elravan.mjx.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the tokens in a String, as delimited by a set of delimiting characters
 */
public class StringTokenizer implements Enumeration
{
   // Current position in the string
   private int		position;
   private int		nextTokenStart;
   private int		length;
   private String	str;
   private String	delimiters;
   private boolean	returnDelimiters;
   private boolean	stale;
   /**
    * Any character above this cannot be a delimiter, which skips the indexOf search for most text.
    */
   private char		maxDelimiterChar;

   /**
    * Initializes a new StringTokenizer with the given string
    */
   public StringTokenizer(String str)
   {
      setup(str, " \t\n\r\f", false);
   }

   /**
    * Initializes a new StringTokenizer with the given string
    */
   public StringTokenizer(String str, String delimiters)
   {
      setup(str, delimiters, false);
   }

   /**
    * Initializes a new StringTokenizer with the given string
    */
   public StringTokenizer(String str, String delimiters, boolean returnDelimiters)
   {
      setup(str, delimiters, returnDelimiters);
   }

   /**
    * Setup the tokenizer
    */
   private void setup(String str, String delimiters, boolean returnDelimiters)
   {
      this.position   = 0;
      this.nextTokenStart = -1;
      this.stale      = false;
      this.str        = str;
      this.length     = str.length();
      this.delimiters = delimiters;
      this.returnDelimiters = returnDelimiters;
	  computeMaxDelimiterChar();
   }

   /**
    * Computes the maximum delimiter character; this is used when
    * checking characters for delimiter status
    */
   private void computeMaxDelimiterChar()
   {
	   // Short-circuit on null delimiters
	   if (this.delimiters == null)
	   {
		   // With null delimiters the maximum is 0, and skipDelimiters throws
		   // NullPointerException.
		   this.maxDelimiterChar = 0;
		   return;
	   }

	   // Iterate over the delimiters and pick out the largest char
	   char maxChar = 0;
	   for (int i = 0; i < delimiters.length(); i++)
	   {
		   char chr = delimiters.charAt(i);
		   if (maxChar < chr)
		   {
			   maxChar = chr;
		   }
	   }

	   this.maxDelimiterChar = maxChar;
   }

   private int skipDelimiters(int pos)
   {
		// Check for null delimiters
		if (delimiters == null)
		{
			throw new NullPointerException();
		}

		char chr;
		// When delimiters are returned they are not skipped; each one becomes a token of its own.
		while (!returnDelimiters && pos < length  &&
			   (chr = str.charAt(pos)) <= maxDelimiterChar &&
			   delimiters.indexOf(chr) >= 0)
		{
			pos++;
		}
		return pos;
   }

   private int scanToken(int pos)
   {
	   char chr;
	   while (pos < length &&
			((chr = str.charAt(pos)) > maxDelimiterChar ||
			delimiters.indexOf(chr) < 0))
	   {
		   pos++;
	   }

	   // Return the delimiter if we're returning them
	   if (returnDelimiters && position == pos &&
			(chr = str.charAt(pos)) <= maxDelimiterChar &&
			delimiters.indexOf(chr) >= 0)
	   {
		   pos++;
	   }

	   return pos;
   }

   /**
    * Determines if there's still another token in the string
    */
   public boolean hasMoreTokens()
   {
      // Caches the position after skipped delimiters so nextToken does not scan them again.
      nextTokenStart = skipDelimiters(position);

	  if (nextTokenStart < length)
	  {
		return true;
	  }
	  else
	  {
		return false;
	  }
   }

   /**
    * Returnse the next token in the string
    */
   public String nextToken()
   {
      // Uses the position cached by hasMoreTokens if there is one; otherwise it skips delimiters
      // itself.
      position = (nextTokenStart >= 0 && !stale) ? nextTokenStart : skipDelimiters(position);

      stale = false;
      // Clears the cache so the next nextToken without a hasMoreTokens call rescans from position.
      nextTokenStart = -1;

      if (position >= length)
      {
         throw new NoSuchElementException();
      }

      int start = position;
      position = scanToken(position);
      return str.substring(start, position);
   }

   /**
    * Determines if there are any more elements
    */
   public boolean hasMoreElements()
   {
      return hasMoreTokens();
   }

   /**
    * Returns the next element in the enumeration
    */
   public Object nextElement()
   {
      return nextToken();
   }

}
