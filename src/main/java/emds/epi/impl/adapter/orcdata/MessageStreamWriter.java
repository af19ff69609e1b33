/*
 * Serializes Message objects for the Orchestra encoder and reports their content type; any other
 * object gets a null type and writes nothing. Structured messages are written as XML from their
 * DOM representation. Binary messages are copied byte for byte from their stream representation.
 * getContentType returns "text/xml" for structured messages and the message's own Content-Type
 * property for binary ones. When that property is absent or cannot be read, it falls back to
 * "application/octet-stream".
 */
package emds.epi.impl.adapter.orcdata;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.orchestra.marshall.StreamObjectWriter;
import emds.util.LogHelper;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.OutputStream;

public class MessageStreamWriter implements StreamObjectWriter {

   /**
    * Return the "Content-Type" header for Message objects or null for anything else
    */
   public String getContentType(Object msg) {
      if (!(msg instanceof Message)) {
         return null;
      }
      Message message = (Message)msg;
      if (message.isStructured()) {
         return "text/xml";
      }
      else {
         try {
            if (!message.getProperties().containsKey("Content-Type")) {
               return "application/octet-stream";
            }
            return message.getProperties().get("Content-Type");
         }
         catch (EpiBaseException e) {
            // A failure to read the properties is logged and not propagated, so the caller still
            // gets a usable type.
            LogHelper.logError("OrchestraDataObjectChannel: Failed to obtain ContentType", e);
            return "application/octet-stream";
         }
      }
   }

   public void writeObjectToStream(Object msg, OutputStream out) throws IOException {
      if (!(msg instanceof Message)) {
         // A non-Message value is skipped silently and nothing reaches the stream.
         return;
      }
      Message message = (Message)msg;
      // Declared outside the try so the finally block can close whichever representation was
      // obtained. It stays null if getContent failed.
      ContentRepresentation rep = null;
      try {
         if (message.isStructured()) {
            rep = (DOMRepresentation)message.getContent(DOMRepresentation.class);
            XMLHelper.writeNode(out, ((DOMRepresentation)rep).getDocument());
         }
         else {
            rep = (StreamRepresentation)message.getContent(StreamRepresentation.class);
            StreamHelper.copyToStream(((StreamRepresentation)rep).getStream(), out);
         }
      }
      catch (EpiBaseException e) {
         // Only the localized message survives; the original exception is not chained.
         throw new IOException(e.getLocalizedMessage());
      }
      finally {
         ResourceHelper.close(rep);
      }
   }

}
