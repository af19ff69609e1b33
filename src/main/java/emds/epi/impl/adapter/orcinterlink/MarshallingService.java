/*
 * Serializes a map of named call variables to a binary stream through DataOutputStream, in a fixed
 * field order. After a presence flag it writes every Message the variables reference, directly or
 * inside a MessageList, each with header fields, properties and gzip-compressed content. Then it
 * writes each variable as name, type tag and value, where messages appear only as IDs of the block
 * written before. createMessageSet, exportProperties and encodeObject are the helpers marshall
 * uses for these parts.
 */
package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.RemoteContent;
import emds.util.LogHelper;
import emds.util.PagedOutputStream;
import emds.util.StreamHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Writes external call data. The reading counterpart is {@link UnMarshalling}.
 */

public class MarshallingService 
{
	
 public static void marshall( OutputStream targetStream, 
		                      Map<String,Object> vars) throws IOException
 {
	DataOutputStream out= new DataOutputStream(targetStream);
	try
	{
		// consider whether we have any data
		out.writeBoolean(vars != null);
		// A null map is encoded as the single false flag and nothing else; an empty map still
		// writes both counts, each zero.
		if (vars==null) { return; }
		
		// collect all messages referenced by the data, also those inside message lists
		 Set<Message> messages=createMessageSet(vars);
		
		// marshall all messages
		out.writeInt(messages.size());
		for(Message msg: messages)
		{
			RemoteContent remoteContent=null;
			try
			{
			   remoteContent=(RemoteContent) msg.getContent(RemoteContent.class);
			   
			   // message header, properties and the gzip compressed content
			   out.writeUTF(msg.getMessageID());
			   out.writeUTF(msg.getMessageType().toString());
			   out.writeInt(msg.getQualityOfService().ordinal());
			   out.writeBoolean(msg.isMassData());
			   out.writeBoolean(msg.isStructured());
			   out.writeBoolean(msg.isBinary());
			   exportProperties( out,msg.getProperties() );
			   // The content is gzip-compressed through a PagedOutputStream over out, with 4096 as
			   // its size argument; closing pagedOut finishes the gzip data before the next
			   // message's fields follow.
			   OutputStream  pagedOut= new GZIPOutputStream(new PagedOutputStream(out, 4096 ));
			   remoteContent.exportTo( pagedOut  );
			   pagedOut.close();
			}
			finally
			{
			  // remoteContent stays null if getContent throws, so only fetched content is closed,
			  // and it is closed even when writing fails.
			  if (remoteContent!=null) {
				  remoteContent.close();
			  }
			}
		}
		
		// marshall all objects
		out.writeInt(vars.size());
		for( Map.Entry<String, Object> entry : vars.entrySet())
		{
			// store name
			out.writeUTF(entry.getKey());
			
			// store type and value
			encodeObject( out, entry.getValue());
		}
		
		out.flush();
		
	} catch  (EpiBaseException e) {
		LogHelper.logError("Failure mashalling", e);
		// EpiBaseException is turned into an IOException that carries only its message text.
		throw new IOException(e.getMessage());
	}
	
 }
 
 /**
  * Type tags are strings: the fixed class names for Message and MessageList, the canonical class
  * name for other objects, and NULL for null. A message is written as its ID only, and a list as
  * its size followed by each entry's ID in order.
  */
 public static void encodeObject( DataOutputStream out, Object value ) throws IOException, EpiBaseException,RuntimeException
 {
	// store type and serialized value
	// special handling for messages
	if (value instanceof Message) 
	{
		out.writeUTF("emds.epi.decl.server.message.Message");
		out.writeUTF(((Message)value).getMessageID());
	}
	else
	if (value instanceof MessageList) 
	{
		out.writeUTF("emds.epi.decl.server.message.MessageList");
		MessageList messageList=(MessageList) value;
		out.writeInt(messageList.size());
		for( int i=0;i<messageList.size();i++)
		{
			out.writeUTF(messageList.get(i).getMessageID());
		}
	}
	else
	if (value!=null)
	{
		out.writeUTF(value.getClass().getCanonicalName());
		StreamHelper.writeObject(out, value);
			
	} else {
		out.writeUTF("NULL");
	}
	
 }
 
 /** exports the properties of a message */
 public static void exportProperties( DataOutputStream out,
		 MessageProperties msgProps) throws IOException
 {
	 Map<String,String> props = msgProps.getUnmodifieableMap();
	 out.writeInt(props.size());
	 for( Map.Entry<String, String> entry: props.entrySet() )
	 {
		 out.writeUTF(entry.getKey());
		 // A null property value is written as an empty string, so once written it cannot be told
		 // apart from a value that was empty.
		 if (entry.getValue()!=null)
		 {
		  out.writeUTF(entry.getValue());
		 }
		 else
		 {
		  out.writeUTF("");
		 }
	 }
 }
 
 /** creates a set of all messages within the data */
 public static Set<Message> createMessageSet(Map<String,Object> vars) throws IOException, EpiBaseException
 {
		// extract the referenced messages
		Set<Message> result= new HashSet<Message>();
		// Only top-level values are inspected; a MessageList's entries are added one by one.
		for( Map.Entry<String, Object> entry: vars.entrySet() )
		{
			if (entry.getValue() instanceof Message) 
			{
				result.add((Message) entry.getValue());
			}
			if (entry.getValue() instanceof MessageList) 
			{
				MessageList messageList= (MessageList) entry.getValue();
				for( int i=0;i<messageList.size();i++)
				{
					result.add(messageList.get(i));
				}
			}
		}
		return result;
 }
	
}
