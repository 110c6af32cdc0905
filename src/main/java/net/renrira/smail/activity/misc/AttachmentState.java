package net.renrira.smail.activity.misc;

/**
 * 附件加载状态
 */
public enum AttachmentState {
    /**
     * 只有URI
     */
    URI_ONLY,

    /**
     * Attachment object has URI and meta data
     */
    METADATA,

    /**
     * 加载完成状态
     */
    COMPLETE,

    /**
     * 加载失败状态
     */
    CANCELLED
}
