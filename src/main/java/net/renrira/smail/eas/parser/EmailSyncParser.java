/*
 * Parses the command and response sections of an email sync reply into local message objects.
 * Added items become full LocalMessage instances with headers, flags, bodies and attachment parts.
 * Change entries become ServerChange records of read and flagged state. Deleted entries, and
 * response items rejected with status 8, become deleted ids. parseCommands and parseResponses fill
 * these three lists, and buildResults merges them into one list, marking change and deletion
 * entries X_DELTA_ONLY. Name/code pairs from response entries go to nameCodes, and parseResponse
 * also returns true once any item body was held back as truncated.
 */
package net.renrira.smail.eas.parser;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.renrira.smail.Account;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.mime.MimeBodyPart;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.mime.MimeMultipart;
import net.renrira.smail.mail.mime.TextBody;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;
import net.renrira.smail.mail.store.SyncFolder;

public class EmailSyncParser extends BaseSyncParser{
	
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_INVALID_SYNC_KEY = 3;
	public static final int STATUS_PROTOCOL_ERROR = 4;
	public static final int STATUS_SERVER_ERROR = 5;
	public static final int STATUS_CONVERSION_ERROR = 6;
	public static final int STATUS_CONFLICT = 7;
	public static final int STATUS_OBJECT_NOT_FOUND = 8;
	public static final int STATUS_CANNOT_COMPLETE = 9;
	public static final int STATUS_HIERARCHY_CHANGED = 12;
	public static final int STATUS_INCOMPLETE_REQUEST = 13;
	public static final int STATUS_INVALID_HEARTBEAT = 14;
	public static final int STATUS_TOO_MANY_COLLECTIONS = 15;
	public static final int STATUS_RETRY = 16;
	private static final int BODY_TYPE_PLAIN = 1;
	private static final int BODY_TYPE_HTML = 2;
	private static final int BODY_TYPE_RTF = 3;
	/**
	 * Messages added by either the command or the response section, in parse order; buildResults
	 * puts them first.
	 */
	private ArrayList<LocalMessage> items = new ArrayList<LocalMessage>();
	/**
	 * Server ids to delete: from tags 9 and 33 under commands, and from response items rejected
	 * with status 8.
	 */
	private ArrayList<String> deletedIds = new ArrayList<String>();
	/**
	 * Read/flag deltas collected under tag 8; buildResults turns each one into an X_DELTA_ONLY
	 * message.
	 */
	private ArrayList<ServerChange> changes = new ArrayList<ServerChange>();
	/**
	 * Set once any item's tag-182 body follows a tag 183 equal to 1; it is never reset, so it
	 * stays true for the rest of this parser's life.
	 */
	private boolean partialDownload = false;
	/**
	 * Name-to-code pairs from parseNamedValue; a later entry with the same name overwrites the
	 * earlier code.
	 */
	private final Map<String, Integer> nameCodes = new HashMap<String, Integer>();

	public EmailSyncParser(InputStream in, SyncFolder folder,Account account) {
		super(in, folder,account);
	}

	/**
	 * Reads one item up to the closing tag that opened it (the current tag), collecting uid,
	 * status and application data. Status defaults to 1, so an item with no status tag is
	 * accepted; any other status throws SyncException carrying the uid, and the message is not
	 * added.
	 */
	private void parseAddedItems(ArrayList<LocalMessage> messages) throws IOException,SyncException, MessagingException {
		int status = 1;
		// The message is bound to the folder but has no uid until tag 13 arrives.
		LocalMessage message = new LocalMessage(null,folder);
		// The opening tag is captured here because each nextTag call overwrites tag.
		int endTag = tag;
		while (nextTag(endTag) != END) {
			switch (tag) {
			case 13:
				message.setUid(readString());
				break;
			case 14:
				status = readInt();
				break;
			case 29:
				parseApplicationData(message,tag);
				break;
			default:
				skip();
			}
		}
		if(status == 1){
			messages.add(message);
		}
		else
			throw new SyncException(status, message.getUid());
	}

	/**
	 * Adds each tag-13 string inside the block to ids, keeping duplicates, and skips every other
	 * child.
	 */
	private void parseDeletedIds(ArrayList<String> ids, int endTag) throws IOException {
		while (nextTag(endTag) != END) {
			switch (tag) {
			case 13:
				ids.add(readString());
				break;
			default:
				skip();
			}
		}
	}

	/**
	 * Reads the read and flagged deltas for one changed item. Each stays null when its tag is
	 * absent, so buildResults leaves that flag untouched. For example, a block holding only tag
	 * 149 with value 0 yields seen=false and flagged=null.
	 */
	private void parseChange(ArrayList<ServerChange> serverChanges, String serverId) throws IOException {
		Boolean readFlag = null;
		Boolean changedFlag = null;
		// Ends at tag 29, the same tag on which parseChanges dispatched here.
		while (nextTag(29) != END) {
			switch (tag) {
			case 149:
				readFlag = readInt() == 1;
				break;
			case 186:
				changedFlag = parseFlagged();
				break;
			default:
				skip();
			}
		}
		// An entry is added even when both values are null or serverId is null.
		serverChanges.add(new ServerChange(this,serverId, readFlag, changedFlag));
		return;
	}

	/**
	 * Walks one attachment container, passing each tag 133 or 1103 child to parseAttachment, which
	 * appends only complete entries.
	 */
	private void parseAttachments(ArrayList<Attachment2> attachments,
			LocalMessage message) throws IOException {
		int endTag = tag;
		while (nextTag(endTag) != END) {
			switch (tag) {
			case 133:
			case 1103:
				parseAttachment(attachments, message);
				break;
			default:
				skip();
			}
		}
	}

	/**
	 * Reads a body block's type (1094) and data (1099). The type defaults to "1" and the data to
	 * an empty string. Only the type string "2" selects text/html; any other value falls back to
	 * text/plain.
	 */
	private void parseBody(LocalMessage message) throws IOException {
		String value = "1";
		String body = "";
		while (nextTag(1098) != END) {
			switch (tag) {
			case 1094:
				value = readString();
				break;
			case 1099:
				body = readString();
				break;
			default:
				skip();
			}
		}
		if(value.equals("2"))
		{
			attachBody(message, body, "text/html");
		}else{
			attachBody(message, body, "text/plain");
		}
	}

   /**
    * Parses the whole string as a MIME message and keeps only its body. getBytes uses the platform
    * default charset, and a MessagingException is rethrown as IOException.
    */
   private static void parseEncodedBody(LocalMessage message, String body)
    	    throws IOException
    	  {
    	    try
    	    {
    	      ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
    	      message.setBody(new MimeMessage(in).getBody());
    	    }
    	    catch (MessagingException e)
    	    {
    	      throw new IOException(e);
    	    }
    	  }
    /**
     * Replaces the message body with text of the given content type and marks the message fully
     * downloaded; any exception is printed and swallowed, so callers never see it.
     */
    private void attachBody(LocalMessage message,String body,String type){
    	try {
			TextBody textBody = new TextBody(body);
			message.setHeader("Content-Type", type);
			message.setBody(textBody);
			message.setFlag(Flag.X_DOWNLOADED_FULL, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Wraps the current body and the attachment stubs into one multipart body. Each stub carries
     * only headers (type, disposition with size, an optional Content-ID and the store data), with
     * no content, so the message is switched from fully to partially downloaded. An empty list
     * leaves the message unchanged, and exceptions are printed and swallowed.
     */
    private void attachFiles(LocalMessage message,List<Attachment2> attachFiles){
		try {
		if (attachFiles.size() > 0) {
			MimeMultipart alternativeParts = new MimeMultipart();
			for (Attachment2 currentAttachment : attachFiles) {
				MimeBodyPart currentPart = new MimeBodyPart();
				if (currentAttachment.name != null) {
					// A named part gets a name parameter in Content-Type and a filename in the
					// disposition. For example, a non-inline report.pdf of 2048 bytes gives
					// attachment;\r\n filename="report.pdf";\r\n size=2048.
					currentPart.setHeader("Content-Type", String.format(
							"%s;\r\n name=\"%s\"",
							currentAttachment.mimeType,
							currentAttachment.name));
					if(currentAttachment.inline)
					{
						// Inline parts carry the Content-ID, which parseAttachment sets only when
						// the id was non-empty.
						currentPart.setHeader("Content-ID", currentAttachment.contentId);
						currentPart
								.setHeader("Content-Disposition",
										String.format(
												"%s;\r\n filename=\"%s\";\r\n size=%d",
												"inline", currentAttachment.name,
												currentAttachment.size));
					}else{
					currentPart
							.setHeader("Content-Disposition",
									String.format(
											"%s;\r\n filename=\"%s\";\r\n size=%d",
											"attachment", currentAttachment.name,
											currentAttachment.size));
				    }
				} else {
					// Without a name, only the MIME type and the size are recorded.
					currentPart.setHeader("Content-Type", currentAttachment.mimeType);
					currentPart.setHeader(
							"Content-Disposition",
							String.format("%s;\r\n size=%d", "attachment",
									currentAttachment.size));
				}
				// Keeps the attachment's store data string, the only link to its content, since no
				// bytes are stored in the part.
				currentPart.setHeader("X-Android-Attachment-StoreData",
						currentAttachment.storeData);
				alternativeParts.addBodyPart(currentPart);
			}
				if (alternativeParts.getBodyPartCount() > 0) {
				message.setFlag(Flag.X_DOWNLOADED_FULL, false);
				message
						.setFlag(Flag.X_DOWNLOADED_PARTIAL, true);
				// The existing body is wrapped with the message's MIME type before the multipart
				// replaces it, so its text survives as the last part.
				alternativeParts.addBodyPart(new MimeBodyPart(
						message.getBody(), message.getMimeType()));
				message.setBody(alternativeParts);
			}
		}
	} catch (Exception e) {
			e.printStackTrace();
	}
    }
	/**
	 * Remembers the latest tag-13 id and passes it to each following tag-29 block, so a block gets
	 * whichever id came before it, or null if none did.
	 */
	private void parseChanges(ArrayList<ServerChange> serverChanges) throws IOException {
		String str = null;
		while (nextTag(8) != END) {
			switch (tag) {
			case 13:
				str = readString();
				break;
			case 29:
				parseChange(serverChanges, str);
				break;
			default:
				skip();
			}
		}
	}

	/**
	 * Collects the fields of one attachment, accepting either of two tag numbers for store data,
	 * size and name. An entry missing its name, size or store data is dropped silently. The size
	 * must be decimal text, because Long.parseLong throws NumberFormatException otherwise; the
	 * MIME type is guessed from the file name.
	 */
	private void parseAttachment(ArrayList<Attachment2> attachments,LocalMessage message)
    	    throws IOException
    	  {
    		String name = null;
    		String size = null;
    		String storeData = null;
    		String contentId = null;
    		boolean inline = false;
    		int endTag = tag;
    	    while (nextTag(endTag) != END)
    	      switch (tag)
    	      {
    	      case 135:
    	      case 1105:
    	    	  storeData = readString();
    	        break;
    	      case 136:
    	      case 1100:
    	    	  size = readString();
    	        break;
    	      case 144:
    	      case 1104:
    	    	  name = readString();
    	        break;
    	      case 1107:
    	    	  contentId = readString();
    	        break;
    	      case 1109:
    	    	  // Only the integer 1 marks the attachment inline; any other value, including 0,
    	    	  // leaves it non-inline.
    	    	  if(readInt() == 1)
    	    		  inline = true;
    	    	  else
    	    		  inline = false;
    	    	  break;
    	      default:
    	        skip();
    	      }
    	    if(name == null || size == null || storeData == null){
    	    	return;
    	    }
    	    Attachment2 attachment2 = new Attachment2(this);
    	    attachment2.size = Long.parseLong(size);
    	    attachment2.name = name;
    	    attachment2.storeData = storeData;
    	    attachment2.mimeType = guessMimeType(name);
    	    attachment2.inline = inline;
    	    // A content id is kept only for inline attachments, and only when it is non-empty.
    	    if(inline){
    	    	if(!TextUtils.isEmpty(contentId)){
    	    		attachment2.contentId = contentId;
    	    	}
    	    }
    	    attachments.add(attachment2);
    	  }
	
    /**
     * True only for tags 5 and 16.
     */
    public static boolean isAttachmentTag(int tagy)
    {
    	if ((tagy == 5) || (tagy == 16))
        return true;
      return false;
    }
    /**
     * Reads a code (tag 14) and a name (tag 13) from one response entry and records them only when
     * both appear. Because -1 marks an absent code, a real code of -1 is also dropped.
     */
    private void parseNamedValue(int endTag)
    	    throws IOException
    	  {
    	    String name = null;
    	    int code = -1;
    	    while (nextTag(endTag) != END)
    	    {
    	      if (tag == 14){
    	    	  code = readInt();
    	      }
    	      else if (tag == 13){
    	        name = readString();
    	      }
    	      else
    	        skip();
    	    }
    	    if ((name != null) && (code != -1))
    	      nameCodes.put(name, Integer.valueOf(code));
    	  }
    
    /**
     * Returns true only when the last tag-187 status inside the block equals 2. With no status
     * tag, or with any other value, it returns false, never null.
     */
    private Boolean parseFlagged() throws IOException {
        int status = 0;
        Boolean changedFlag = Boolean.valueOf(false);
        while (nextTag(186) != END) {
          switch (tag) {
          case 187:
        	  status = readInt();
        	  changedFlag = Boolean.valueOf(status == 2);
            break;
          default:
            skip();
          }
        }
        return changedFlag;
      }
    /**
     * Derives a MIME type from the text after the last dot, lower-cased in the US locale. A
     * leading dot, a trailing dot or no dot gives application/octet-stream, and an extension
     * unknown to MimeTypeMap gives application/<ext>. For example, "Photo.JPG" looks up "jpg",
     * while "notes." and ".profile" both give octet-stream.
     */
    public String guessMimeType(String fileName){
    	 String str = null;
         int dotPos = fileName.lastIndexOf('.');
         // dotPos > 0 rejects a leading dot, and dotPos < length - 1 rejects a trailing one.
         if ((dotPos > 0) && (dotPos < -1 + fileName.length()))
           str = fileName.substring(dotPos + 1).toLowerCase(Locale.US);
         if (str == null)
           return "application/octet-stream";
         String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(str);
         return mimeType != null ? mimeType : "application/" + str;
    }
    /**
     * Fills one message from its application-data block: recipients, sender, subject, dates, flags
     * and body. Attachment stubs are gathered along the way and merged after the block ends. Order
     * matters, because tag 183 must come before tag 182 for the truncation check to apply.
     */
    public void parseApplicationData(LocalMessage message,int endTag) throws IOException, MessagingException {
        ArrayList<Attachment2> arrayList = new ArrayList<Attachment2>();
        // Records whether a preceding tag 183 equal to 1 marked the coming tag-182 body as
        // truncated.
        boolean bool = false;
        while (nextTag(endTag) != END) {
          switch (tag) {
          case 134:
          case 1102:
        	parseAttachments(arrayList, message);
            break;
          case 140:
            attachBody(message,readString(), "text/plain");
            break;
          case 147:
            readString();
            break;
          case 149:
            message.setFlag(Flag.SEEN, (readInt() == 1));
            break;
          case 150:
            message.setRecipients(RecipientType.TO, EmailAddress.parse(readString()));
            break;
          case 151:
        	message.setRecipients(RecipientType.CC, EmailAddress.parse(readString()));
            break;
          case 153:
        	message.setReplyTo(EmailAddress.parse(readString()));
            break;
          case 152:
            // Only the first parsed address becomes the sender; a null or empty result leaves the
            // sender unset.
            EmailAddress[] arrayOfEmailAddress = EmailAddress.parse(readString());
            if ((arrayOfEmailAddress != null) && (arrayOfEmailAddress.length > 0))
            	message.setFrom(arrayOfEmailAddress[0]);
            break;
          case 143:
            // The same timestamp sets both the internal date and the sent date.
            Date date = new Date(TaskCanceller.parseGmtTimestamp(readString()));
            message.setInternalDate(date);
            message.setSentDate(date);
            break;
          case 148:
        	  message.setSubject(readString());
            break;
          case 162:
            skip();
            break;
          case 181:
            readString();
            break;
          case 186:
            Boolean bool1 = parseFlagged();
            message.setFlag(Flag.FLAGGED, bool1.booleanValue());
            break;
          case 183:
            bool = (readInt() == 1);
            break;
          case 1417:
            skip();
            break;
          case 1418:
            skip();
            break;
          case 1544:
            skip();
            break;
          case 182:
            // A truncated body is read and discarded; the message is marked partial, and the
            // parser-wide flag is set so that parseResponse returns true.
            if (bool) {
            	readString();
            	message.setFlag(Flag.X_DOWNLOADED_PARTIAL, true);
            	partialDownload = true;
              break;
            }
            parseEncodedBody(message, readString());
            break;
          case 1098:
            parseBody(message);
            break;
          case 1419:
            // Values 1 and 2 set ANSWERED, 3 sets FORWARDED, and any other value sets nothing.
            int lastVerb = readInt();
            if ((lastVerb == 1) || (lastVerb == 2))
              message.setFlag(Flag.ANSWERED, true);
            else if (lastVerb == 3)
              message.setFlag(Flag.FORWARDED, true);
            break;
          default:
            skip();
          }
        }
        // Attachments are merged last so they wrap whichever body the tags above left in place.
        if (arrayList.size() > 0)
          attachFiles(message, arrayList);
      }

	@Override
	public void parseCommands() throws IOException, SyncException, MessagingException {
		while (nextTag(22) != END) {
			if (7 == tag)
				parseAddedItems(items);
			else if ((9 == tag) || (33 == tag)) {
				parseDeletedIds(deletedIds, tag);
			} else if (8 == tag) {
				Logger.e("EmailSyncParser", "sync change");
				parseChanges(changes);
			} else {
				skip();
			}
		}
	}

	@Override
	public void parseResponses() throws IOException {
		while (nextTag(6) != END) {
			if ((7 == tag) || (8 == tag)
					|| (9 == tag))
			{
				Logger.e("EmailSyncParser", "tag: %d", tag);
				parseNamedValue(tag);
			}
			else if (10 == tag) {
				try {
					parseAddedItems(items);
				} catch (SyncException ex) {
	                // Status 8 turns the failed item into a deletion; any other status fails
	                // the parse.
	                if (ex.statusCode == 8)
	                    deletedIds.add(ex.statusMessage);
	                else
	                    throw new IOException(ex);
				} catch (MessagingException e) {
					throw new IOException(e);
				}
			}
		}
	}

	@Override
	public void onSyncComplete() {
		
	}

	@Override
	public void onSyncOk() {
		// Opens the local folder read-write; failures are printed, and the finally block closes
		// the folder whenever it was obtained.
		LocalFolder localFolder = null;
		try {
			localFolder = application.getLocalStore().getFolder(folder.getName());
			localFolder.open(LocalFolder.OPEN_MODE_RW);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (localFolder != null)
				localFolder.close();
		}
	}

	@Override
	public boolean parseResponse() throws IOException, SyncException, MessagingException {
		return super.parseResponse() || hasPartialDownload();
	}

	public Map<String, Integer> getNameCodes() {
		return this.nameCodes;
	}

	public boolean hasPartialDownload() {
		return this.partialDownload;
	}

	/**
	 * Builds one list in a fixed order: added items first, then an X_DELTA_ONLY message per
	 * change, carrying SEEN or FLAGGED only where a value was recorded, then an X_DELTA_ONLY
	 * DELETED message per deleted id. For example, one item, one change and two ids give four
	 * messages. The source lists are not cleared, so a repeat call gives the same result.
	 */
	public List<LocalMessage> buildResults() throws MessagingException {
		List<LocalMessage> results = new ArrayList<LocalMessage>();
		results.addAll(this.items);
		for (ServerChange change : this.changes) {
			LocalMessage message = new LocalMessage(change.id, folder);
			message.setFlag(Flag.X_DELTA_ONLY, true);
			if (change.seen != null)
				message.setFlag(Flag.SEEN, change.seen.booleanValue());
			if (change.flagged != null)
				message.setFlag(Flag.FLAGGED, change.flagged.booleanValue());
			results.add(message);
		}
		Iterator<String> iterator = this.deletedIds.iterator();
		while (iterator.hasNext()) {
			String str = iterator.next();
			LocalMessage deleted = new LocalMessage(str, folder);
			deleted.setFlag(Flag.X_DELTA_ONLY, true);
			deleted.setFlag(Flag.DELETED, true);
			results.add(deleted);
		}
		return results;
	}

	/**
	 * True when any of the three lists read by buildResults is non-empty; nameCodes and the
	 * partial flag do not count.
	 */
	public boolean hasResults() {
		return (!this.items.isEmpty()) || (!this.changes.isEmpty())
				|| (!this.deletedIds.isEmpty());
	} 
	
	
}
