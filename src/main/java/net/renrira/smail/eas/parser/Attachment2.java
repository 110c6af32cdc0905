/*
 * Holds one attachment's metadata, gathered by EmailSyncParser before it becomes a header-only
 * MIME part.
 */
package net.renrira.smail.eas.parser;

class Attachment2
{
    long size;
    String name;
    String mimeType;
    boolean inline;
    String storeData;
    String contentId;
    
    final EmailSyncParser parser;

    Attachment2(EmailSyncParser parser)
    {
        this.parser = parser;
    }
}
