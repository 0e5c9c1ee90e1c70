/*
 * Holds a dialable phone number with its type, source, sequence and two optional PINs. Equality
 * treats a null field and an empty one as equal, and the hash is built to agree with that.
 * toDialString joins the number and any PINs into a single dial string.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

public final class PhoneNumber
{
   private String number;
   private String type;      
   private String source;
   private String sequence;
   private String pinOne;
   private String pinTwo;
   
   public final String getNumber()
   {
      return number;
   }
   
   public final void setNumber(String number)
   {
      this.number = number;
   }
   
   public final String getType()
   {
      return type;
   }
   
   public final void setType(String type)
   {
      this.type = type;
   }
   
   public final String getSource()
   {
      return source;
   }
   
   public final void setSource(String source)
   {
      this.source = source;
   }
   
   public final String getSequence()
   {
      return sequence;
   }
   
   public final void setSequence(String sequence)
   {
      this.sequence = sequence;
   }
   
   public final String getPinOne()
   {
      return pinOne;
   }
   
   public final void setPinOne(String pinOne)
   {
      this.pinOne = pinOne;
   }
   
   public final String getPinTwo()
   {
      return pinTwo;
   }
   
   public final void setPinTwo(String pinTwo)
   {
      this.pinTwo = pinTwo;
   }
   
   /**
    * Two numbers are equal when all six fields match under fieldEquals.
    */
   @Override
   public boolean equals(Object o)
   {
      if(this == o)
      {
         return true;
      }
      if(!(o instanceof PhoneNumber))
      {
         return false;
      }
      PhoneNumber otherPhone = (PhoneNumber)o;
      if(!fieldEquals(this.number, otherPhone.number) || 
         !fieldEquals(this.type, otherPhone.type) ||
         !fieldEquals(this.source, otherPhone.source) ||
         !fieldEquals(this.sequence, otherPhone.sequence) ||
         !fieldEquals(this.pinOne, otherPhone.pinOne) ||
         !fieldEquals(this.pinTwo, otherPhone.pinTwo))
      {
         return false;
      }
      return true;
   }
   
   private static boolean fieldEquals(String thisField, String otherField)
   {
      // Both null/empty counts as equal: null against "" is true, "12" against "12" is true, and
      // "12" against null is false.
      if((TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField)) || (!TextUtils.isEmpty(thisField) && thisField.equals(otherField)))
      {
         return true;
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      int result = 13;
      // This is the same arithmetic as the lines below (result * 13 + hash), starting from 13 and
      // folding in the fields in the same order equals compares them.
      result = fieldHash(number) + result * 13;
      result = result * 13 + fieldHash(type);
      result = result * 13 + fieldHash(source);
      result = result * 13 + fieldHash(sequence);
      result = result * 13 + fieldHash(pinOne);
      result = result * 13 + fieldHash(pinTwo);
      
      return result;
   }
   
   // A null field hashes like an empty one, as fieldEquals treats them alike.
   private static int fieldHash(String field)
   {
      return field == null ? 0 : field.hashCode();
   }
   
   /**
    * PINs are appended after ';', and a PIN ending in a digit also gets '#': number "5551234",
    * pinOne "42", pinTwo "7*" gives "5551234;42#;7*".
    */
   public String toDialString()
   {
      StringBuffer numberToBeDialed = new StringBuffer();
      numberToBeDialed.append(number);
      if(!TextUtils.isEmpty(pinOne))
      {
         numberToBeDialed.append(";").append(pinOne);
         // Only a trailing digit triggers the terminator, so a PIN that already ends in '#' or '*'
         // is left unchanged.
         if(Character.isDigit(pinOne.charAt(pinOne.length() - 1)))
         {
            numberToBeDialed.append("#");
         }
      }
      if (!TextUtils.isEmpty(pinTwo))
      {
         numberToBeDialed.append(";").append(pinTwo);
         if(Character.isDigit(pinTwo.charAt(pinTwo.length() - 1)))
         {
            numberToBeDialed.append("#");
         }
      }
      
      return numberToBeDialed.toString();
   }
}
