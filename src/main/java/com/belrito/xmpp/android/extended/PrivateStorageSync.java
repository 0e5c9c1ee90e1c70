/*
 * Runs as a thread that loads the user's address book and hands it to the scheduler's
 * applyAddressBook. It first fetches a timestamp from XMPP private storage and asks TimestampStore
 * whether the storage changed. If it has not, it reads the local file named by the JID,
 * AES-decrypts it and parses it. Otherwise, or if that fails, it downloads the contact_storage
 * element. On a first run it then subscribes to the contact-storage pubsub node, creating the node
 * once if the server reports it missing. Each remote step is tried up to ten times, and the thread
 * returns as soon as the connection drops.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import java.io.FileInputStream;

import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.Connection;
import org.xmlpull.v1.XmlPullParser;

public class PrivateStorageSync extends Thread
{
   private String jid;
   private Context context;
   /**
    * When true, the thread subscribes to the pubsub node after applying the address book.
    */
   private boolean firstTime;
   /**
    * Taken from config.getTimeout(); it is both the pause between attempts and the reply timeout
    * in sendPubSubRequest.
    */
   private long retryDelay;
   private static final String LOG_TAG = Logger.getClassTag(PrivateStorageSync.class);
   private Connection connection;
   private ConnectionConfig config;
   private String pubSubService;
   
   public PrivateStorageSync(Context context, Connection connection, ConnectionConfig config, boolean firstTime, String pubSubService)
   {
      this.jid = config.getJid();
      this.context = context;
      this.firstTime = firstTime;
      this.retryDelay = config.getTimeout();
      this.connection = connection;
      this.config = config;
      this.pubSubService = pubSubService;
   }
   
   public void run()
   {
      try
      {
         PrivateDataManager privateData = new PrivateDataManager(this.connection, jid);
         ExtendedContactStore addressBook = new ExtendedContactStore();
         // Stays true if all ten timestamp attempts fail, so the code falls through to a full
         // download.
         boolean needsDownload = true;
         
         // Up to ten attempts. After a failure, the thread waits retryDelay while connection.isConnected()
         // holds; otherwise it ends without applying any address book.
         for(int now = 0; now < 10; now++)
         {
            try
            {
               // The provider is registered by element name and namespace on the manager class;
               // registering it again on every attempt replaces the earlier one.
               PrivateDataManager.addPrivateDataProvider("timestamp", "bsft-private-storage", new TimestampParser());
               org.jivesoftware.smackx.packet.DefaultPrivateData timestamp = (org.jivesoftware.smackx.packet.DefaultPrivateData)privateData.getPrivateData("timestamp", "bsft-private-storage");
               
               String timestampString = timestamp.getValue("timestamp");
               
               // The remote timestamp is compared with what TimestampStore holds for this JID;
               // only an unchanged timestamp allows the local copy to be used.
               needsDownload = TimestampStore.isPrivateStorageChanged(context, timestampString, this.jid);
               break;
               
            }
            catch(Exception exception) 
            {
               Logger.logException(LOG_TAG, exception.getMessage(), exception);
               
               if(connection.isConnected())
               {
                  try
                  {
                     Thread.sleep(this.retryDelay);
                  }
                  catch (InterruptedException interruptedException)
                  {
                     Logger.logException(LOG_TAG, interruptedException.getMessage(), interruptedException);
                  }
               }
               else
               {
                  return;
               }
            }
         }
         if(!needsDownload)
         {
            try
            {   
               // Reads the whole app-private file named by the JID in 1 KB chunks; its content is
               // AES ciphertext, which decryptAes turns back into address book XML.
               int count = 0;
               byte[] buffer = new byte[1024];
               StringBuffer file = new StringBuffer();
               FileInputStream fis = context.openFileInput(this.jid);
               while((count = fis.read(buffer)) != -1)
               {
                   file.append(new String(buffer, 0, count));
                   buffer = new byte[1024];
               }
               fis.close();
               
               addressBook = AddressBookParser.parseAddressBook(CryptoHelper.decryptAes(context, jid, file.toString()));
               addressBook.setDownloadState(ExtendedContactStore.LOADED);
            }
            catch(Exception exception)
            {
               // Any failure to open, decrypt or parse the local copy falls back to a download
               // instead of ending the thread.
               needsDownload = true;
            }
         }
         if(needsDownload)
         {
            PrivateDataManager.addPrivateDataProvider("contact_storage", "bsft-private-storage", new ContactStorageParser());
            
            for(int now = 0; now < 10; now++)
            {
               try
               {
                  addressBook = (ExtendedContactStore)privateData.getPrivateData("contact_storage", "bsft-private-storage");
                  // A reply that parsed to nothing counts as a successful download, so the thread
                  // starts from an empty LOADED store instead of retrying.
                  if(addressBook != null)
                  {
                     break;
                  }
                  Logger.logError(LOG_TAG, "Private storage downloaded successfully, but no valid XML to be parsed => Start from fresh address book");
                  addressBook = new ExtendedContactStore();
                  addressBook.setDownloadState(ExtendedContactStore.LOADED);
                  break;
               }
               catch(Exception exception) 
               {
                  Logger.logException(LOG_TAG, exception.getMessage(), exception);
                  
                  if(connection.isConnected())
                  {
                     try
                     {
                        Thread.sleep(this.retryDelay);
                     }
                     catch (InterruptedException interruptedException)
                     {
                        Logger.logException(LOG_TAG, interruptedException.getMessage(), interruptedException);
                     }
                  }
                  else
                  {
                     return;
                  }
               }
            }
            
            // A store left IDLE is marked LOADING, so applyAddressBook takes its loading branch
            // and shows listeners a loading store instead of merging.
            if(addressBook.getDownloadState() == ExtendedContactStore.IDLE)
            {
               addressBook.setDownloadState(ExtendedContactStore.LOADING);
            }
         }
         
         // Every path that reaches this line passes exactly one store to the scheduler; a
         // disconnect during any retry loop returns earlier, without applying anything.
         ClientInfo.getInstance(this.context).getContactSyncScheduler().applyAddressBook(addressBook);
         
         if(this.firstTime)
         {
            // Limits node creation to one attempt set, so a persistent 404 ends in ordinary
            // retries instead of endless create calls.
            boolean nodeCreateTried = false;
            for(int now = 0; now < 10; now++)
            {
               try
               {
                  this.sendPubSubRequest("subscribe");
                  break;
               }
               catch(Exception exception) 
               {
                  Logger.logException(LOG_TAG, exception.getMessage(), exception);
                  
                  // A missing node is detected only by matching the error text
                  // "item-not-found(404)" in the exception message.
                  if(exception.getMessage().contains("item-not-found(404)") && !nodeCreateTried)
                  {
                     // The node does not exist yet: create it once and retry without counting the attempt
                     createWithRetry();
                     nodeCreateTried = true;
                     now--;
                  }
                  else
                  {
                     if(connection.isConnected())
                     {
                        try
                        {
                           Thread.sleep(this.retryDelay);
                        }
                        catch (InterruptedException interruptedException)
                        {
                           Logger.logException(LOG_TAG, interruptedException.getMessage(), interruptedException);
                        } 
                     }
                     else
                     {
                        return;
                     }
                  }
               }
            }
         }
      }
      catch(Exception ex)
      {
         Logger.logException(LOG_TAG, ex.getMessage(), ex);
      }
   }
   
   /**
    * Tries the create request up to ten times and returns quietly whether or not it succeeded; the
    * caller's next subscribe attempt shows the outcome.
    */
   private void createWithRetry()
   {
      for(int now = 0; now < 10; now++)
      {
         try
         {
            this.sendPubSubRequest("create");
            
            break;
         }
         catch(Exception exception) 
         {
            Logger.logException(LOG_TAG, exception.getMessage(), exception);
            
            if(connection.isConnected())
            {
               try
               {
                  Thread.sleep(this.retryDelay);
               }
               catch (InterruptedException interruptedException)
               {
                  Logger.logException(LOG_TAG, interruptedException.getMessage(), interruptedException);
               }
            }
            else
            {
               return;
            }
         }
      }
   }
   
   /**
    * Sends a pubsub element named by pubSubType for the node
    * "contact-storage-update-<user>-<service>". For user "alice" and service "example.com" the
    * node is "contact-storage-update-alice-example.com". Throws when no reply arrives within
    * retryDelay ms, or when the reply's getType() equals ERROR.
    */
   private void sendPubSubRequest(String pubSubType) throws Exception
   {
      org.jivesoftware.smack.packet.IQ privateDataSet = new org.jivesoftware.smack.packet.IQ()
      {
         public String getChildElementXML()
         {
            StringBuilder buf = new StringBuilder();
            buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
            buf.append("<" + pubSubType + " node=\"contact-storage-update-").append(config.getUser()).append("-").append(config.getService()).append("\" jid=\"").append(jid).append("\"/>");
            buf.append("</pubsub>");
            return buf.toString();
         }
      };
      
      privateDataSet.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
      privateDataSet.setTo(this.pubSubService);
      
      // The collector is created before sending and filters on this packet's id, so a fast reply
      // cannot arrive unseen.
      org.jivesoftware.smack.PacketCollector collector = this.connection.createPacketCollector( new org.jivesoftware.smack.filter.PacketIDFilter(privateDataSet.getPacketID()));

      org.jivesoftware.smack.packet.IQ result;
      try
      {
         this.connection.sendPacket(privateDataSet);

         result = (org.jivesoftware.smack.packet.IQ)collector.nextResult(this.retryDelay);
      }
      finally
      {
         // Cancelling in finally releases the collector even when sending throws.
         collector.cancel();
      }

      if(result == null)
      {
         throw new XMPPException("No response from the server.");
      }
      else if(result.getType() == org.jivesoftware.smack.packet.IQ.Type.ERROR)
      {
         throw new XMPPException(result.getError());
      }
   }

   /**
    * Parses the contact_storage element with AddressBookParser; run casts the result back to
    * ExtendedContactStore.
    */
   private static final class ContactStorageParser implements PrivateDataProvider
   {
      public PrivateData parsePrivateData(XmlPullParser parser) throws java.lang.Exception
      {
         ExtendedContactStore extendedContactList = AddressBookParser.parseAddressBook(parser);
         return extendedContactList;
      }
   }
   
   /**
    * Builds a DefaultPrivateData under the element name "timestamp", reading parser events until
    * the closing timestamp tag.
    */
   private static final class TimestampParser implements PrivateDataProvider 
   {
      public PrivateData parsePrivateData(XmlPullParser parser) throws java.lang.Exception 
      {
         org.jivesoftware.smackx.packet.DefaultPrivateData response = null;
         
         response = new org.jivesoftware.smackx.packet.DefaultPrivateData("timestamp", "bsft-private-storage");
         
         boolean done = false;
         while(!done) 
         {
            // The values 2, 3 and 4 are the XmlPullParser START_TAG, END_TAG and TEXT event codes.
            int eventType = parser.next();
            if(eventType == 2)
            {
               String elementName = parser.getName();
               if(parser.isEmptyElementTag())
               {
                  // A self-closing element is recorded with an empty value under its own name.
                  response.setValue(elementName, "");
               }
            }
            else if(eventType == 4)
            {
               // Any text event is stored under the key "timestamp", so text inside a nested
               // element would overwrite it.
               response.setValue("timestamp", parser.getText());
            }
            else if(eventType == 3)
            {
               String elementName = parser.getName();
               if(elementName.equals("timestamp"))
               {
                  done = true;
               }
            }
         }
         return response;
      }
   }
}
