package app.layout;

public final class IntMath
{
   // Shifts value back by whole steps of 'total' per 'bounds' of distance from lowerBound
   public static int wrapValue(int value, int lowerBound, int total, int bounds)
   {
      int difference = value - lowerBound;
      if (difference == 0)
         return value;
      
      // Example: (12, 0, 10, 5) gives 12 - 10*2 = -8; division truncates.
      int wrapValue = value - total * (difference / bounds);
      
      return (total == bounds)
         ? lowerBound
         : wrapValue;
   } 
}
