/*
 * Turns an incoming stream into a Message from the MessageStore service looked up in
 * ServiceRegistry. readObjectFromStream sends "text/xml" content to createStructured, which parses
 * the XML into message content. Any other content goes to createBinary, which loads the raw bytes
 * along with their content type. Both methods get a builder from the store, take the message from
 * it, and close the builder in a finally block whenever one was obtained. Each EpiBaseException is
 * rethrown as an IOException that carries only its localized message.
 */
package emds.epi.impl.adapter.orcdata;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.orchestra.marshall.StreamObjectBuilder;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;

/**
 * This StreamObjectBuilder creates a structured Message if contentType is 
 * "text/xml" or reads the data into a binary Message if not.
 * 
 */
public class MessageStreamHandler implements StreamObjectBuilder {

   /**
    * Passed to every getMessageBuilder call. It defaults to false, and nothing in this class sets
    * it.
    */
   boolean optimizeForMassData;
   
   public Object createBinary(String contentType, InputStream in) throws IOException {
      MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
      BinaryMessageBuilder builder = null;
      try {
         builder = msgStore.getMessageBuilder(new QName("dummy"), null, BinaryMessageBuilder.class, optimizeForMassData);
         builder.loadBinaryMessage(contentType, in);
         return builder.getMessage();
      }
      catch (EpiBaseException e) {
         throw new IOException(e.getLocalizedMessage());
      }
      finally {
         // An IOException thrown from close here replaces whatever the try block was returning or
         // throwing.
         try {
            if (builder != null) {
               builder.close();
            }
         }
         catch (EpiBaseException e) {
            throw new IOException(e.getLocalizedMessage());
         }
      }      
   }

   public Object createStructured(String contentType, InputStream in) throws IOException {
      MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
      MessageStreamBuilder builder = null;
      try {
         builder = msgStore.getMessageBuilder(new QName("dummy"), null, MessageStreamBuilder.class, optimizeForMassData);
         builder.buildMessageContentFromXMLStream(in);
         return builder.getMessage();
      }
      catch (EpiBaseException e) {
         throw new IOException(e.getLocalizedMessage());
      }
      finally {
         try {
            if (builder != null) {
               builder.close();
            }
         }
         catch (EpiBaseException e) {
            throw new IOException(e.getLocalizedMessage());
         }
      }      
   }

   public Object readObjectFromStream(String contentType, InputStream in) throws IOException {
      // The match is exact and case-sensitive, so "TEXT/XML" or "text/xml; charset=UTF-8" is read
      // as binary. A null contentType throws NullPointerException here.
      if (contentType.equals("text/xml")) {
         return createStructured(contentType, in);
      }
      else {
         return createBinary(contentType, in);
      }
   }

}
